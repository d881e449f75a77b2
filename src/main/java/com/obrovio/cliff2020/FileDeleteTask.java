/*
 * Deletes the file at the first path given to execute() on a background thread, and hands
 * File.delete's result to the listener on the UI thread; that result is false when nothing was
 * deleted.
 */
package com.obrovio.cliff2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told on the UI thread whether the file was deleted
     */
    public interface DeleteListener
    {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;


    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }


    @Override
    protected Boolean doInBackground(String... paths)
    {
        return(new File(paths[0]).delete());
    }


    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onComplete(success);
    }
}
