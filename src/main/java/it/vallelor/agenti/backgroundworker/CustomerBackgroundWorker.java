/*
 * Loads one customer by code from the local database off the UI thread, fills in its payment and
 * last-year article count, and hands it to ManageOrdersActivity on the UI thread.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.ManageOrdersActivity;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Customer;

public class CustomerBackgroundWorker extends AsyncTask<String, Void, Customer> {

    ManageOrdersActivity activity;

    public CustomerBackgroundWorker(ManageOrdersActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Customer customer)
    {
        try
        {
            super.onPostExecute(customer);
            activity.onCustomerBackgroundWorkerFinish(customer);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected Customer doInBackground(String... params)
    {

        try
        {
            CustomerAdapter adapter = new CustomerAdapter(activity);
            adapter.open();

            // params[0] is the customer code. If this lookup or either setter below throws, the
            // exception is printed and the activity receives null.
            Customer customer = adapter.findByCode(params[0]);

            customer.setPayment(activity);

            customer.setCustomerArticleLastYearCount(activity);

            return customer;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
