/*
 * Sends a password change through RequestHandler.changePassword off the main thread. It passes the
 * response string, or null on any exception, to the activity's
 * onChangePasswordBackgroundWorkerFinish.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.library.RequestHandler;

public class ChangePasswordBackgroundWorker extends AsyncTask<String, Void, String> {

    AbstractActivity activity;

    public ChangePasswordBackgroundWorker(AbstractActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(String result) {
        try {
            super.onPostExecute(result);
            activity.onChangePasswordBackgroundWorkerFinish(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String doInBackground(String... values) {
        try {
            // Needs four string arguments from execute; with fewer, the index throws and the
            // result is null.
            return RequestHandler.changePassword(values[0], values[1], values[2], values[3]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
