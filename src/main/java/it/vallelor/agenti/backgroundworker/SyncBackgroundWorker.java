/*
 * Refreshes the app's local copy of the remote database and the session data that depends on it.
 * doInBackground asks the server for updates, downloads the returned file to a temporary file
 * while publishing progress to SyncActivity, and replaces the stored database with its
 * gzip-decompressed contents. It then looks up the session user in the new data to set employee or
 * customer details in SessionManager. message gathers a step-by-step log that onPostExecute hands
 * to the activity with the boolean outcome; on an exception the log also receives the error text
 * and stack frames.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;

import it.vallelor.agenti.SyncActivity;
import it.vallelor.agenti.database.RemoteDbHelper;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.EmployeeAdapter;
import it.vallelor.agenti.database.adapter.UserAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.Employee;
import it.vallelor.agenti.database.entity.User;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.FileRequestResult;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SyncBackgroundWorker extends AsyncTask<Boolean, Integer, Boolean> {

    SyncActivity activity;
    /**
     * Starts empty and gains a line per step; whatever has accumulated is passed to the activity
     * on success and on failure alike.
     */
    String message;

    public SyncBackgroundWorker(SyncActivity activity)
    {
        this.activity = activity;
        this.message = "";
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        try
        {
            super.onPostExecute(result);
            // Runs on the UI thread with the outcome and the accumulated log, including after a
            // 403 or a failed download.
            activity.onSyncBackgroundWorkerFinish(result, message);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Boolean... params)
    {

        try
        {

            FileRequestResult frs = null;

            message += "\neseguo la chiamata getUpdates";

            // A negative role selects the guest updates call; both calls pass the access token and
            // params[0] unchanged.
            if(SessionManager.getUser(activity).getRole() < 0){
                frs = RequestHandler.getUpdatesGuest(SessionManager.getUser(activity).getAccessToken(), params[0]);
            }else{
                frs = RequestHandler.getUpdates(SessionManager.getUser(activity).getAccessToken(), params[0]);
            }

            // A 403 ends the sync with false before any local file is touched; any other code is
            // treated as usable and its file is downloaded.
            if(frs.getCode() == HttpURLConnection.HTTP_FORBIDDEN)
            {
                return false;
            }
            else
            {

                File databaseDir = new File(Constant.getInstance().getDatabasePath(activity));

                message += "\ncontrollo se esiste la directory del database " + databaseDir.getAbsolutePath();

                if(!databaseDir.exists())
                {
                    message += "\n - non esiste la creo";
                    databaseDir.mkdirs();
                }

                message += "\nscarico il database remoto in un file temporaneo";
                // totalTypes 1 and visualFeedback true make every buffer read publish progress. A
                // null return means the download failed, and the existing database is then left in
                // place.
                File tmpSourceFile = downloadFile(frs, 1, true);

                if(tmpSourceFile == null)
                {
                    message += "\n - database remoto non scaricato, restituisco false";
                    return false;

                }
                else
                {

                    message += "\nelimino il vecchio database remoto dall'app";
                    // Deletion happens only once a downloaded file is in hand.
                    activity.getApplicationContext().deleteDatabase(RemoteDbHelper.DATABASE_NAME);

                    message += "\ncreo il nuovo file di destinazione del database remoto " + activity.getApplicationContext().getDatabasePath(RemoteDbHelper.DATABASE_NAME).getAbsolutePath();
                    File tmpDestinationFile = new File(activity.getApplicationContext().getDatabasePath(RemoteDbHelper.DATABASE_NAME).getAbsolutePath());

                    if(tmpDestinationFile.exists())
                    {
                        message += "\nil nuovo file di destinazione del database remoto esiste già";
                    }
                    else
                    {
                        message += "\nil nuovo file di destinazione del database remoto non esiste, lo creo";
                        // createNewFile gives decompressGzipFile an existing, empty target to
                        // write into.
                        tmpDestinationFile.createNewFile();
                    }

                    message += "\ninserisco il nuovo database remoto, scaricato nel file temporaneo " + tmpSourceFile.getAbsolutePath() + ", nel nuovo file " + tmpDestinationFile.getAbsolutePath();

                    Util.decompressGzipFile(tmpSourceFile, tmpDestinationFile);

                    if(tmpDestinationFile.exists())
                    {
                        message += "\nil nuovo file di destinazione del database remoto adesso esiste";
                    }
                    else
                    {
                        message += "\nil nuovo file di destinazione del database remoto continua a non esistere";
                    }

                    message += "\ncerco l'utenza a db per la username: " + SessionManager.getUsername(activity);

                    // Called after the new file is in place and before the adapters below read it.
                    RemoteDbHelper.destroyInstance();

                    UserAdapter userAdapter = new UserAdapter(activity.getApplicationContext());
                    userAdapter.open();
                    // The user is matched by the session username; if none is found, session data
                    // is left unchanged and the sync still returns true.
                    User remoteDbUser = userAdapter.findByUsername(SessionManager.getUsername(activity));
                    userAdapter.close();

                    if(remoteDbUser != null)
                    {
                        message += "\nesiste l'utenza a db con id: " + remoteDbUser.getId();
                        message += "\n il suo token a db coincide con quello in sessione: " + String.valueOf(remoteDbUser.getAuthToken()).equals(SessionManager.getAccessToken(activity));

                        // role 10: agent, role 0: customer
                        if(SessionManager.getUser(activity).getRole() == 10)
                        {
                            EmployeeAdapter employeeAdapter = new EmployeeAdapter(activity);
                            employeeAdapter.open();
                            Employee employee = employeeAdapter.findByUserId(remoteDbUser.getId());
                            employeeAdapter.close();

                            // For an employee found by user id, the id, code, user entity, sync
                            // time, discount privileges and employee object are all stored in the
                            // session; when none is found, only the privileges and employee are
                            // cleared.
                            if(employee != null)
                            {
                                message += "\ntrovato, setto in sessione i privilegi sugli sconti " + employee.getDiscountPrivileges();
                                SessionManager.setEmployeeId(activity, employee.getId());
                                SessionManager.setEmployeeCode(activity, employee.getCode());
                                SessionManager.setUserEntity(activity, remoteDbUser);
                                SessionManager.setLastSyncTimestamp(activity, System.currentTimeMillis());
                                SessionManager.setEmployeePrivileges(activity, employee.getDiscountPrivileges());
                                SessionManager.setEmployee(activity, employee);
                            }
                            else
                            {
                                SessionManager.removeEmployeePrivileges(activity);
                                SessionManager.removeEmployee(activity);
                            }

                        }
                        else if (SessionManager.getUser(activity).getRole() == 0)
                        {

                            // Employee data is cleared first, and the user entity and sync time
                            // are stored whether or not a customer is found.
                            SessionManager.removeEmployeePrivileges(activity);
                            SessionManager.removeEmployee(activity);

                            CustomerAdapter customerAdapter = new CustomerAdapter(activity);
                            List<Customer> customers = customerAdapter.getByUserId(remoteDbUser.getId());

                            SessionManager.setUserEntity(activity, remoteDbUser);
                            SessionManager.setLastSyncTimestamp(activity, System.currentTimeMillis());

                            // Only exactly one linked customer becomes the selected customer; zero
                            // or several leave the selected-customer session values as they were.
                            // Example: a user with two customers skips this block.
                            if(customers != null && customers.size() == 1)
                            {
                                Customer customer = customers.get(0);

                                message += "\ntrovato customer";
                                SessionManager.setSelectedCustomerId(activity, customer.getId());
                                SessionManager.setSelectedCustomerCode(activity, customer.getCode());
                                SessionManager.setSelectedCustomerName(activity, customer.getFirstName());
                                SessionManager.setSelectedCustomerLastYearArticlesCount(activity, customer.getCustomerArticleLastYearCount());
                                // The discounts are stored as a three-element list in the order
                                // first, second, third.
                                List<Integer> discounts = new ArrayList<Integer>();
                                discounts.add(customer.getDiscountFirst());
                                discounts.add(customer.getDiscountSecond());
                                discounts.add(customer.getDiscountThird());
                                SessionManager.setSelectedCustomerDiscounts(activity, discounts);
                            }

                        }

                    }

                    message += "\nprendo tutti gli attachments per scaricarli";
                }

            }

            return true;
        }
        catch(Exception ex)
        {
            // The exception text and every stack frame are appended, so the activity receives them
            // in message; RequestHandler.error gets the log before the frames are added.
            message += "\n\n" + ex.getMessage();

            RequestHandler.error(message, ex.getStackTrace());

            StackTraceElement[] stElements = ex.getStackTrace();

            for (int i=0; i<stElements.length; i++) {

                message += "\n at " + stElements[i].getClassName() + "." + stElements[i].getMethodName() + " (" + stElements[i].getFileName() + ":" + stElements[i].getLineNumber() + ")";

            }
            ex.printStackTrace();
        }

        // Reached only after an exception; every normal path returns earlier.
        return false;
    }

    /**
     * Streams frs's file into a new temporary file and returns it, or returns null on any
     * exception. The name is split at the last dot: "remote.db.gz" gives the prefix "remote.db"
     * and the suffix ".gz". A name without a dot fails at substring(0, -1), and a prefix shorter
     * than three characters is rejected by File.createTempFile; both cases return null.
     */
    private File downloadFile(FileRequestResult frs, int totalTypes, boolean visualFeedback)
    {

        try
        {

            int count=0;

            String ext = frs.getFileName().substring(frs.getFileName().lastIndexOf(".") + 1);
            String name = frs.getFileName().substring(0, (frs.getFileName().lastIndexOf(".")));

            File tmpFile = File.createTempFile(name, "." + ext);

            FileOutputStream output = new FileOutputStream(tmpFile);
            try {
                byte data[] = new byte[1024];

                int downloaded = 0;
                // Each read adds the full buffer size, 1024, to downloaded: after three reads,
                // progress reports 3072 against totalLength.
                int totalLength = frs.getContentLength();
                while ((count = frs.getFileStream().read(data)) != -1) {
                    downloaded += 1024;

                    if (visualFeedback) {
                        // publishProgress sends totalLength, downloaded and totalTypes, in that
                        // order, to onProgressUpdate on the UI thread.
                        publishProgress(totalLength, downloaded, totalTypes);
                    }

                    output.write(data, 0, count);
                }
            } finally {
                // Both streams are closed even when a read or write throws; the exception then
                // reaches the outer catch and null is returned.
                output.close();
                frs.getFileStream().close();
            }

            return tmpFile;

        }
        catch(Exception ex)
        {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // The values arrive as total length, bytes downloaded and number of types, as published by
        // downloadFile.
        activity.updateDownloadStatus(progress[0], progress[1], progress[2]);
    }
}
