/*
 * Background task that finishes with no result; its doInBackground ignores the File arguments it
 * is given and returns null at once.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import java.io.File;

public class InitDiskCacheBackgroundWorker extends AsyncTask<File, Void, Void> {

    public InitDiskCacheBackgroundWorker()
    {
    }

    @Override
    protected Void doInBackground(File... params)
    {
        try
        {
            return null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
