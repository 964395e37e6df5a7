/*
 * Checks the current session with the server and gives the answer to
 * onCheckSessionBackgroundWorkerFinish. The raw response string, or null after an exception, goes
 * through ResultMapper.getResult in onPostExecute.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;

public class CheckSessionBackgroundWorker extends AsyncTask<Void, Void, String> {

    AbstractActivity activity;

    public CheckSessionBackgroundWorker(AbstractActivity activity) {
        this.activity = activity;
    }


    protected void onPostExecute(String result) {
        try {
            super.onPostExecute(result);
            activity.onCheckSessionBackgroundWorkerFinish(ResultMapper.getResult(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String doInBackground(Void... values) {
        try {
            // A role of 0 or more sends the user's access token. A negative role uses the guest
            // check with the device's Android id instead.
            if (SessionManager.getUser(activity).getRole() >= 0) {
                return RequestHandler.checkSession(SessionManager.getUser(activity).getAccessToken());
            } else {
                return RequestHandler.checkSessionGuest(Constant.getInstance().getAndroidId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
