/*
 * Deletes the given paths on a background thread, then tells the optional callback on the main
 * thread whether every file is gone.
 */
package com.mivorio.dev27966.app202103;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteCallback
    {
        void onComplete(boolean ok);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A delete that fails still counts as success when the file is absent, so a path that
            // never existed does not make the result false.
            if (!file.delete() && file.exists())
            {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        if (callback != null)
        {
            callback.onComplete(ok);
        }
    }
}
