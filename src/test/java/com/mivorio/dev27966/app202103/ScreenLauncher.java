/*
 * Renders one screen in a 360x640 dp xhdpi window with native graphics, so the decor view has a
 * real size and real pixels to capture.
 */
package com.mivorio.dev27966.app202103;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen through its launcher entry (-Dscreen=Audio19342, the default, Audio19630 or
 * Audio19631), prints its visible texts and writes target/screens/&lt;screen&gt;.png. Not part of
 * the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher
{
    @Test
    public void launch() throws Exception
    {
        String screen = System.getProperty("screen", "Audio19342");
        ScreenSession session = new ScreenSession();
        MivorioActivity activity = session.start(screen);
        View window = activity.getWindow().getDecorView();
        for (String text : ScreenSession.visibleTexts(window))
        {
            System.out.println(text);
        }
        // The bitmap takes the decor view's laid-out size, so the whole window, system decor
        // included, is drawn.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        // Creates target/screens if needed; PNG is lossless, so the quality value of 100 has no
        // effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
        // Shuts down the activity and then the services the session created.
        session.finish();
    }
}
