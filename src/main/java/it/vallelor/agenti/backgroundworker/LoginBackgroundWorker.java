/*
 * Logs in against the server off the UI thread and passes the parsed outcome to LoginActivity.
 * doInBackground forwards its three params to RequestHandler.login and returns the raw response;
 * onPostExecute extracts the result, session user, error, update flag and password-expiry flag
 * from it.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;

public class LoginBackgroundWorker extends AsyncTask<String, Void, String> {

    LoginActivity activity;

    public LoginBackgroundWorker(LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);
            activity.onLoginBackgroundWorkerFinish(ResultMapper.getResult(result),
                    ResultMapper.getSessionUser(result),
                    ResultMapper.getError(result),
                    ResultMapper.getAppUpdateAvailable(result),
                    ResultMapper.getPasswordExpired(result));    }
        catch(Exception ex)
        {
            // A failure while parsing is passed to RequestHandler.error with its stack trace, and
            // the activity callback is not reached.
            RequestHandler.error(ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params)
    {

        try
        {
            return RequestHandler.login(params[0], params[1], params[2]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
