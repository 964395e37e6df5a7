/*
 * Records an outgoing remote call in the local RemoteCall table off the UI thread and reports back
 * to any AbstractActivity. params[0] is the dispatch action and params[1] its JSON payload. Order
 * actions are dispatched at once when the device is online and stored with their sent flag. Other
 * actions, and orders sent while offline, are stored through insertRow, and a customer discount
 * action also updates the local customer's discounts.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;

import org.json.JSONObject;

public class InsertRemoteCallBackgroundWorker extends AsyncTask<String, Void, String> {

    AbstractActivity activity;

    public InsertRemoteCallBackgroundWorker(AbstractActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(String jsonReturn)
    {
        try
        {
            super.onPostExecute(jsonReturn);
            activity.onInsertRemoteCallWorkerFinish(jsonReturn);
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
            RemoteCallAdapter adapter = new RemoteCallAdapter(activity);
            adapter.open();
            JSONObject jo = new JSONObject(params[1]);
            // Only this copy carries dispatchAction; the rows below store params[1] unchanged,
            // while onPostExecute receives this copy's text.
            jo.put("dispatchAction", params[0]);

            // orders are sent immediately when online, everything else is queued
            if((params[0].equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_ORDER) || params[0].equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_ORDER_SUSPENDED)) && activity.hasInternet())
            {
                RemoteCall rc = new RemoteCall();
                rc.setAction(params[0]);
                rc.setJson(params[1]);

                // The sent flag is whatever ResultMapper.getResult makes of the dispatch response,
                // and the row is inserted whichever value it takes.
                rc.setSent(ResultMapper.getResult(RequestHandler.dispatch(SessionManager.getUser(activity).getAccessToken(), rc)));

                adapter.insertFromRemoteCall(rc);
            }
            else
            {
                adapter.insertRow(params[0], params[1]);

                // Matched case-sensitively, unlike the order actions above. The payload must hold
                // customerCode and a discountsNew object with first, second and third, or the JSON
                // getters throw and the task returns null after the row was already inserted.
                if (params[0].equals(RemoteCall.DISPATCH_ACTION_CUSTOMER_DISCOUNT))
                {
                    JSONObject discountsNew = jo.getJSONObject("discountsNew");

                    CustomerAdapter adapterCustomer = new CustomerAdapter(activity);
                    adapterCustomer.open();
                    adapterCustomer.updateDiscount(jo.getString("customerCode"), "discount_first", discountsNew.getString("first"));
                    adapterCustomer.updateDiscount(jo.getString("customerCode"), "discount_second", discountsNew.getString("second"));
                    adapterCustomer.updateDiscount(jo.getString("customerCode"), "discount_third", discountsNew.getString("third"));
                    adapterCustomer.close();
                }
            }


            return jo.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
