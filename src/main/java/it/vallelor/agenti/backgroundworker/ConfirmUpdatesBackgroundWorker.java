/*
 * Confirms received updates to the server off the UI thread, then notifies SyncActivity.
 * doInBackground returns the raw response, and onPostExecute runs it through ResultMapper before
 * calling the finish callback.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.SyncActivity;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;

public class ConfirmUpdatesBackgroundWorker extends AsyncTask<String, Void, String> {

    SyncActivity activity;

    public ConfirmUpdatesBackgroundWorker(SyncActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);

            // The return value is unused; if this throws, the finish callback below is skipped and
            // the stack trace is only printed.
            ResultMapper.getResponse(result);

            activity.onConfirmUpdatesBackgroundWorkerFinish();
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
            // A negative role takes the guest call, identified by the device's Android id; other
            // roles authenticate with the session access token.
            if(SessionManager.getUser(activity).getRole() < 0){
                return RequestHandler.confirmUpdatesGuest(Constant.getInstance().getAndroidId());
            }else{
                return RequestHandler.confirmUpdates(SessionManager.getUser(activity).getAccessToken());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
