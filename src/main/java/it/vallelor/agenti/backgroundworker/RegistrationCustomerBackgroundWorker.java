/*
 * Runs the customer registration request off the main thread through AsyncTask. doInBackground
 * forwards the string arguments to RequestHandler.registerCustomer, and onPostExecute passes the
 * returned string to the CustomerRegistration callback on the main thread.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.customView.CustomerRegistration;
import it.vallelor.agenti.library.RequestHandler;

/**
 * Sends the customer registration form (34 params, in RequestHandler.registerCustomer order).
 * CustomerRegistration gets the raw response, or null when the request throws.
 */
public class RegistrationCustomerBackgroundWorker extends AsyncTask<String, Void, String> {

    CustomerRegistration customerRegistration;

    public RegistrationCustomerBackgroundWorker(CustomerRegistration customerRegistration)
    {
        this.customerRegistration = customerRegistration;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            super.onPostExecute(result);

            // Any exception thrown by the callback is caught and only printed.
            customerRegistration.onRegisterCustomerBackgroundWorkerFinish(result);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... p)
    {
        try
        {
            // Needs at least 34 arguments; with fewer, p[n] throws ArrayIndexOutOfBoundsException,
            // which the catch turns into a null result.
            return RequestHandler.registerCustomer(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16],
                    p[17], p[18], p[19], p[20], p[21], p[22], p[23], p[24], p[25], p[26], p[27], p[28], p[29], p[30], p[31], p[32], p[33]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
