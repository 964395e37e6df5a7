/*
 * Validates a password recovery with two params off the UI thread and gives the raw server
 * response, unparsed, to the RecoveryPassword view's validation callback.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.customView.RecoveryPassword;
import it.vallelor.agenti.library.RequestHandler;

public class ValidateRecoveryPasswordBackgroundWorker extends AsyncTask<String, Void, String> {

    RecoveryPassword recoveryPassword;

    public ValidateRecoveryPasswordBackgroundWorker(RecoveryPassword recoveryPassword)
    {
        this.recoveryPassword = recoveryPassword;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);
            recoveryPassword.onValidateRecoveryPasswordBackgroundWorkerFinish(result);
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
            // On an exception the callback still runs, receiving null.
            return RequestHandler.validateRecoveryPassword(params[0], params[1]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
