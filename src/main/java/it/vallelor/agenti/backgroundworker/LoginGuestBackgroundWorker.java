/*
 * Logs in as a guest identified by the device's Android id, off the UI thread, and ignores any
 * params. Its response is parsed exactly as in the regular login and delivered to the same
 * LoginActivity callback, which receives the same five values.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;

public class LoginGuestBackgroundWorker extends AsyncTask<String, Void, String> {

    LoginActivity activity;

    public LoginGuestBackgroundWorker(LoginActivity activity)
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
            // Parsing failures go to RequestHandler.error with the stack trace, and the activity
            // is then not called.
            RequestHandler.error(ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params)
    {

        try
        {
            return RequestHandler.loginGuest(Constant.getInstance().getAndroidId());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
