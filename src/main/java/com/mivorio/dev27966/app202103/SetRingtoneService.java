/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the item, folder
 * and type extras, save copies the audio into MediaStore and returns its content URI, and that URI
 * becomes the default for the type. From Android 10 the file is created through the content
 * resolver; before that it is written to the public folder by path and then registered. Exactly
 * one local broadcast follows every request, RINGTONE_SET on success or ERROR when anything along
 * the way throws.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared sounds folder of a RingtoneManager type (1, 2 or 4), registers it
 * with MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = "com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET";
        try
        {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_FOLDER");
            // A missing type reads as 0, which matches none of the three types, so save throws and
            // ERROR is sent.
            int type = intent.getIntExtra("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_TYPE", 0);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch(Exception e)
        {
            e.printStackTrace();
            // Catching every Exception means a missing item, a failed download or a refused
            // MediaStore insert all end as the ERROR broadcast instead of escaping the worker.
            action = "com.mivorio.dev27966.app202103.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private Uri save(AudioItem item, String folder, int type) throws IOException
    {
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if(item == null || item.source.isLiveStream() || directory == null)
            throw new IllegalArgumentException("Cannot set " + item + " as sound type " + type);
        // The URL's last path segment names the file and backs the title and MIME type; for a URL
        // ending in song.mp3 the name is song.mp3 and the MIME type is looked up for the extension
        // mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Asset items are opened from the app's assets, under the folder when one is given: folder
        // sounds and URL bell.ogg open sounds/bell.ogg; other items are fetched from their URL.
        String asset = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
        try
        {
            // From Android 10 MediaStore places the file itself, in the same shared folder.
            if(Build.VERSION.SDK_INT >= 29)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(table, values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if(!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Any earlier row for the same path is removed first, so saving a name twice leaves
            // one row carrying the new values.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            return insert(table, values);
        } finally
        {
            // The input is closed here in every case; copy closes the output stream itself.
            in.close();
        }
    }

    private Uri insert(Uri table, ContentValues values)
    {
        Uri uri = getContentResolver().insert(table, values);
        if(uri == null)
            throw new IllegalStateException("MediaStore did not take " + values);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally
        {
            out.close();
        }
    }
}
