/*
 * Builds, off the UI thread, the list of addresses a CartActivity can ship to for one customer. It
 * loads the customer by code, resolves its payment, country and tax residence, then loads the
 * customer's stored shipping addresses and links each one back to it. The customer type decides
 * whether the customer's own address is prepended, the stored list is used alone, or nothing is
 * returned, and onPostExecute passes the result to the activity.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.CustomerShippingAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.CustomerShipping;

import java.util.ArrayList;
import java.util.List;

public class CustomerShippingsBackgroundWorker extends AsyncTask<String, Void, List<CustomerShipping>> {

    CartActivity activity;

    public CustomerShippingsBackgroundWorker(CartActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(List<CustomerShipping> customerShippings)
    {
        try
        {
            super.onPostExecute(customerShippings);
            activity.onCustomerShippingsBackgroundWorkerFinish(customerShippings);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected List<CustomerShipping> doInBackground(String... params)
    {

        try
        {
            CustomerAdapter adapter = new CustomerAdapter(activity);
            adapter.open();

            Customer customer = adapter.findByCode(params[0]);

            customer.setPayment(activity);

            customer.setCountryEntity(activity);

            customer.setTaxResidenceEntity(activity);

            // The customer adapter is closed before the shipping adapter opens, so only one of
            // them is open at a time.
            adapter.close();

            CustomerShippingAdapter shippingAdapter = new CustomerShippingAdapter(activity);
            shippingAdapter.open();

            List<CustomerShipping> storedShippings = shippingAdapter.getByCustomerId(customer.getId());

            shippingAdapter.close();

            // Each stored shipping gets the customer object and its own country and tax residence
            // entities, so callers receive them already resolved.
            for(int i = 0; i < storedShippings.size(); i++)
            {

                storedShippings.get(i).setCustomer(customer);
                storedShippings.get(i).setCountryEntity(activity);
                storedShippings.get(i).setTaxResidenceEntity(activity);

            }

            // Any customer type other than 3 or 2 leaves this list empty, so the activity gets no
            // addresses.
            List<CustomerShipping> shippings = new ArrayList<CustomerShipping>();

            // type 3: the customer's own address comes first, followed by its shipping addresses
            if(customer.getType() == 3)
            {
                CustomerShipping ownAddress = new CustomerShipping();
                // The own-address entry carries only id 0 and the customer. Example: two stored
                // shippings give three entries, the first with id 0.
                ownAddress.setId(0);
                ownAddress.setCustomer(customer);

                shippings.add(ownAddress);

                for(CustomerShipping shipping : storedShippings)
                {
                    shippings.add(shipping);
                }
            }
            else if (customer.getType() == 2)
            {
                shippings = storedShippings;
            }

            return shippings;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
