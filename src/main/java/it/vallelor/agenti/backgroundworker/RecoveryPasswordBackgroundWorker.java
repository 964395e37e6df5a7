/*
 * Sends a password recovery request built from three params off the UI thread and hands the raw
 * response string, unparsed, to the RecoveryPassword view.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.customView.RecoveryPassword;
import it.vallelor.agenti.library.RequestHandler;

public class RecoveryPasswordBackgroundWorker extends AsyncTask<String, Void, String> {

    RecoveryPassword recoveryPassword;

    public RecoveryPasswordBackgroundWorker(RecoveryPassword recoveryPassword)
    {
        this.recoveryPassword = recoveryPassword;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);
            recoveryPassword.onRecoveryPasswordBackgroundWorkerFinish(result);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params)
    {

        try
        {
            // If the request throws, the view's callback still runs, with null.
            return RequestHandler.recoveryPassword(params[0], params[1], params[2]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
