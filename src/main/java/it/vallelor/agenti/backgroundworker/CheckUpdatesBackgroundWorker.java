/*
 * Asks the server whether an update is needed and reports a boolean to
 * onCheckUpdatesBackgroundWorkerFinish. It uses the access token for a role of 0 or more, and the
 * guest call with the Android id for a negative role.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;

import org.json.JSONObject;

public class CheckUpdatesBackgroundWorker extends AsyncTask<String, Void, String> {

    AbstractActivity activity;

    public CheckUpdatesBackgroundWorker(AbstractActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(String result) {
        try {
            super.onPostExecute(result);
            JSONObject response = ResultMapper.getResponse(result);
            // The result is true only when "result" is true and "needUpdate" equals "1", ignoring
            // case; a false result reports false. If parsing throws, for example on a null
            // response or a missing key, the catch swallows it and the callback is not called.
            if (response.getBoolean("result")) {
                activity.onCheckUpdatesBackgroundWorkerFinish(response.getString("needUpdate").equalsIgnoreCase("1"));
            } else {
                activity.onCheckUpdatesBackgroundWorkerFinish(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String doInBackground(String... values) {
        try {
            if (SessionManager.getUser(activity).getRole() < 0) {
                return RequestHandler.checkUpdatesGuest(Constant.getInstance().getAndroidId());
            } else {
                return RequestHandler.checkUpdates(SessionManager.getUser(activity).getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
