/*
 * Asks the server to check a VAT number for customer registration, off the UI thread, passing
 * three params through, and returns the raw response to the CustomerRegistration view.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.customView.CustomerRegistration;
import it.vallelor.agenti.library.RequestHandler;

public class RegistrationCheckVatBackgroundWorker extends AsyncTask<String, Void, String> {

    CustomerRegistration customerRegistration;

    public RegistrationCheckVatBackgroundWorker(CustomerRegistration customerRegistration)
    {
        this.customerRegistration = customerRegistration;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);

            customerRegistration.onCheckVatBackgroundWorkerFinish(result);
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
           // An exception here makes the task return null, which onPostExecute still delivers to
           // the view.
           return RequestHandler.checkVat(params[0], params[1], params[2]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
