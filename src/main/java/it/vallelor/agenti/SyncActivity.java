/*
 * Runs the sync screen in one of two ways: a full sync through SyncBackgroundWorker, or, when the
 * loadAttachments extra is set, only the media download step. After a successful sync, customers
 * created offline are copied with their price lists and payment terms into the main tables, sent
 * remote calls are deleted, and files already in the images folder mark their attachments as done.
 * Users with role 10 then download the remaining attachments, while other users go straight to
 * ConfirmUpdatesBackgroundWorker. Each download reports to the onComplete receiver, which counts
 * it, writes finished ids in batches and starts the confirm worker once all are in. When that
 * worker finishes, the timer and receiver are released and CatalogActivity opens.
 */
package it.vallelor.agenti;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.ConfirmUpdatesBackgroundWorker;
import it.vallelor.agenti.backgroundworker.SyncBackgroundWorker;
import it.vallelor.agenti.customView.Settings;
import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.CustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.CustomerPriceListAdapter;
import it.vallelor.agenti.database.adapter.EmployeeCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPriceListAdapter;
import it.vallelor.agenti.database.adapter.LocalPaymentAdapter;
import it.vallelor.agenti.database.adapter.LocalPriceListAdapter;
import it.vallelor.agenti.database.adapter.PaymentAdapter;
import it.vallelor.agenti.database.adapter.PriceListAdapter;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.Attachment;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.CustomerPayment;
import it.vallelor.agenti.database.entity.CustomerPriceList;
import it.vallelor.agenti.database.entity.Payment;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.DownloadImageTask;
import it.vallelor.agenti.library.DownloadManager;
import it.vallelor.agenti.library.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * updateDownloadStatus and onInsertRemoteCallWorkerFinish override methods of AbstractActivity, so
 * code that holds this screen as an AbstractActivity can reach them.
 */
public class SyncActivity extends AbstractActivity
{
    /**
     * Step codes for updateDownloadStatus: STEP1 selects the database label text, STEP2 the media
     * label, and any other value leaves both labels as they are.
     */
    public static final int STEP1 = 1;
    public static final int STEP2 = 2;
    
    /**
     * The four bitmaps are decoded only in downloadAttachemnts, so they stay null on the plain
     * sync path; the animation itself sets drawables by resource id.
     */
    public Bitmap bm1;
    public Bitmap bm2;
    public Bitmap bm3;
    public Bitmap bm4;
    
    /**
     * Created only in downloadAttachemnts; a non-null value is how
     * onConfirmUpdatesBackgroundWorkerFinish knows that the media step ran.
     */
    public Timer bgTimer;
    public View progressBar;
    
    /**
     * Attachments queued in this run; its size is the total that the receiver compares its counter
     * against.
     */
    private List<Attachment> attachments;
    /**
     * Ids of finished downloads not yet written back with updateIds; the receiver empties it in
     * batches and at the end.
     */
    public List<Integer> downloadedAttachmentIds;
    /**
     * Counts every non-close broadcast, including ones with no id or a repeated id, so it can
     * reach the total even when the id list is shorter.
     */
    int downloadedAttachments = 0;
    /**
     * Animation step. It is raised before each use and reset to 0 after 4, so the switch sees 2,
     * 3, 4, 1, 2 and so on.
     */
    int bg = 1;
    /**
     * Set when the receiver starts the confirm worker, so the receiver starts it at most once.
     */
    boolean closed = false;
    /**
     * Read from the force extra and passed as the execute argument of SyncBackgroundWorker.
     */
    boolean force;
    
    /**
     * Used only inside the receiver for batch writes; startImageDownload and
     * onSyncBackgroundWorkerFinish use local adapters of their own.
     */
    private AttachmentAdapter aa;
    /**
     * Checked before each download is queued; while it stays false, every downloadable attachment
     * is queued.
     */
    public boolean stopMultimedia = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the title removal
        // and the fullscreen flag come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        Intent intent = getIntent();
        // Chooses between the media-only path and a full sync; if the extra is absent, a full sync
        // runs.
        boolean loadAttachments = intent.getBooleanExtra( "loadAttachments", false );
        
        try
        {
            // Package info is stored in the Constant singleton; a failure is only printed and the
            // screen still loads.
            Constant.getInstance().setPackageInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        setContentView(R.layout.activity_sync);

        // Kept in a field because the timer runnable recolours it and updateDownloadStatus resizes
        // it.
        progressBar = findViewById( R.id.progressBar );
        
        if( loadAttachments )
        {
            downloadAttachemnts();
        }
        else
        {
            // A full sync has no known total, so the indeterminate indicator is shown instead of
            // the percentage bar.
            findViewById( R.id.progressIndeterminateContainer ).setVisibility( View.VISIBLE );
            findViewById( R.id.progressBarContainer ).setVisibility( View.GONE );
    
            force = intent.getBooleanExtra("force", false);
    
            // The worker gets this activity; its completion is handled in
            // onSyncBackgroundWorkerFinish.
            SyncBackgroundWorker sbw = new SyncBackgroundWorker(this);
            sbw.execute(force);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Sospendo il click sul tasto back
    }
    
    /**
     * Switches to the percentage bar, starts the background animation and then the downloads; it
     * is called from onCreate on the media-only path and after a successful sync for role 10
     * users.
     */
    private void downloadAttachemnts()
    {
        findViewById( R.id.progressIndeterminateContainer ).setVisibility( View.GONE );
        findViewById( R.id.progressBarContainer ).setVisibility( View.VISIBLE );

        bm4 = BitmapFactory.decodeResource( getResources(), R.drawable.progress_bg_4 );
        bm3 = BitmapFactory.decodeResource( getResources(), R.drawable.progress_bg_3 );
        bm2 = BitmapFactory.decodeResource( getResources(), R.drawable.progress_bg_2 );
        bm1 = BitmapFactory.decodeResource( getResources(), R.drawable.progress_bg_1 );

        bgTimer = new Timer();
        // Fires every 1300 ms after an initial 1300 ms delay on the Timer's own thread, so it only
        // posts work to the main thread instead of touching views.
        bgTimer.scheduleAtFixedRate( new TimerTask()
        {
            @Override
            public void run()
            {
                changeProgressBarBackground();
            }
        }, 1300, 1300 );

        // Created before startImageDownload registers the receiver, because onReceive adds to this
        // list.
        downloadedAttachmentIds = new ArrayList<>();

        startImageDownload();
    }

    /**
     * Questo avviene nel thread principale
     */
    private void changeProgressBarBackground()
    {
        // Called on the Timer thread; posting to handler_interact moves the view change onto the
        // looper that the handler was bound to when the activity was built.
        handler_interact.post( runnable_interact );
    }

    /**
     * @see SyncActivity#changeProgressBarBackground
     */
    final Handler handler_interact = new Handler();
    /**
     * Cycles the bar background from progress_bg_4 down to progress_bg_1. For example, bg goes
     * from 1 to 2 and sets progress_bg_3, then 3 and 4 follow, after which bg resets to 0 so the
     * next tick sets progress_bg_4.
     */
    final Runnable runnable_interact = new Runnable()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void run()
        {
            try
            {
                bg++;

                switch( bg )
                {
                    case 1:
                        progressBar.setBackgroundResource( R.drawable.progress_bg_4 );
                        break;

                    case 2:
                        progressBar.setBackgroundResource( R.drawable.progress_bg_3 );
                        break;

                    case 3:
                        progressBar.setBackgroundResource( R.drawable.progress_bg_2 );
                        break;

                    case 4:
                        progressBar.setBackgroundResource( R.drawable.progress_bg_1 );
                        break;
                }
            }
            catch( Exception e )
            {
                // A failure is only printed; the wrap-around check below still runs, so the cycle
                // keeps its order.
                e.printStackTrace();
            }

            // Reset after the switch rather than before it, so case 4 is drawn once before the
            // cycle restarts at 1.
            if( bg == 4 )
                bg = 0;
        }
    };

    /**
     * Registers the completion receiver before any download is queued, so no broadcast arrives
     * unheard; it then queues every downloadable attachment, or with none goes straight to the
     * confirm worker.
     */
    private void startImageDownload()
    {
        // From API 33, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(this.onComplete, new IntentFilter(INTENT_FILTER_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(this.onComplete, new IntentFilter(INTENT_FILTER_DOWNLOAD_COMPLETE));
        
        AttachmentAdapter aa = new AttachmentAdapter( getApplicationContext() );
        aa.open();
        
        // Counts first, so the full list is loaded only when there is something to fetch.
        if (aa.getAllDownloadableCount() > 0)
        {
            attachments = aa.getAllDownloadable();
    
            aa.close();
    
            // Shows 0% with the media label before the first broadcast; with 8 attachments the bar
            // then moves in steps of 12 or 13 points (12, 25, 37, 50 and so on).
            updateDownloadStatus( attachments.size(), 0, STEP2 );
    
            for (Attachment a : attachments)
            {
                if( !stopMultimedia )
                {
                    // Lancio il download dell'allegato
                    DownloadImageTask dit = new DownloadImageTask(a, this, null, -1, false);
                    // Only queues the download on the shared DownloadManager; each result comes
                    // back later as a broadcast to onComplete.
                    DownloadManager.getDownloadManager().runDownloadFile(dit);
                }
            }
        }
        else
            new ConfirmUpdatesBackgroundWorker(this).execute();
    }

    /**
     * BroadcastReceiver che riceve un messaggio ogni volta viene scaricata una immagine
     */
    BroadcastReceiver onComplete = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctxt, Intent intent)
        {
            // A message with close set to 1 starts the confirm worker at once, unless it has
            // already started; any other message is treated as one finished download.
            if (intent.getIntExtra("close", 0) == 1 && !closed)
            {
                closed = true;
                new ConfirmUpdatesBackgroundWorker(SyncActivity.this).execute();
            }
            else
            {
                downloadedAttachments++;
    
                int id = intent.getIntExtra("attachmentId", 0);
                // Id 0 means the attachmentId extra was missing; zero and ids already pending are
                // not added again.
                if( id != 0 && !downloadedAttachmentIds.contains( id ) )
                    downloadedAttachmentIds.add(id);
    
                // When the pending ids reach 501, they are copied out and the copy is written with
                // updateIds(…, 0), the same call used for files already on disk.
                if (downloadedAttachmentIds.size() > 500)
                {
                    List<Integer> localAttachmentIds = new ArrayList<>();
                    for (Integer an : downloadedAttachmentIds)
                        localAttachmentIds.add(an);
                    // The field restarts empty, so later broadcasts collect the next batch while
                    // the copy is written.
                    downloadedAttachmentIds = new ArrayList<>();
    
                    aa = new AttachmentAdapter(SyncActivity.this);
                    aa.open();
                    aa.updateIds(localAttachmentIds, 0);
                    aa.close();
                }
    
                // Progress uses the raw counter, so a broadcast without an id still moves the bar.
                updateDownloadStatus( attachments.size(), downloadedAttachments, STEP2 );
    
                // When the count reaches the total, any ids left below the 500 batch size are
                // written. The confirm worker then runs, once: the closed flag keeps later
                // broadcasts, and a "close" message, from starting it again.
                if (attachments.size() <= downloadedAttachments && !closed)
                {
                    closed = true;
                    if (downloadedAttachmentIds.size() > 0)
                    {
                        aa = new AttachmentAdapter(SyncActivity.this);
                        aa.open();
                        aa.updateIds( downloadedAttachmentIds, 0 );
                        aa.close();
                    }
    
                    new ConfirmUpdatesBackgroundWorker(SyncActivity.this).execute();
                }
            }
        }
    };

    /**
     * Si aggancia al finish del lavoro in background di <code>SyncBackgroundWorker</code>
     *
     * @see it.vallelor.agenti.backgroundworker.SyncBackgroundWorker
     */
    public void onSyncBackgroundWorkerFinish(boolean success, String log)
    {
        // On success, local records are merged and media are mapped; any exception along the way
        // lands in the recovery branch below.
        if (success)
        {
            try
            {
                // Runs before updateSessionOrder, so customers created offline already exist in
                // the main tables.
                populateFromLocalDatabase();
        
                // The order is refreshed only when the selected customer code is non-empty and the
                // cart total is positive.
                if( SessionManager.getSelectedCustomerCode( this ) != null
                        && SessionManager.getSelectedCustomerCode( this ).length() > 0
                        && SessionManager.getCartTotal(this) > 0 )
                    updateSessionOrder();
        
                RemoteCallAdapter sra = new RemoteCallAdapter(getApplicationContext());
                sra.open();
                // Remote calls already marked as sent are deleted only after the sync has
                // succeeded.
                sra.deleteAllSent();
                sra.close();
        
                // Mappatura dei media già sul device
                File file = new File(getFilesDir().getAbsolutePath() + File.separator + "images");
                // The folder is created if missing, so the existence checks below run against a
                // real directory.
                if (!file.exists())
                    file.mkdirs();
        
                AttachmentAdapter aa = new AttachmentAdapter(getApplicationContext());
                aa.open();
                List<Integer> ids = new ArrayList<>();
                List<Attachment> tmp = aa.getAllDownloadable();
                for (Attachment a : tmp)
                {
                    // A file named serverName.webpExtension already in images counts as
                    // downloaded, and its id goes to updateIds with 0, just as after a download.
                    File f = new File(file, a.getServerName() + "." + a.getWebpExtension());
                    if (f.exists())
                        ids.add(a.getId());
                }
                aa.updateIds(ids, 0);
                aa.close();
        
                // Only role 10 goes through the media step; every other role goes straight to
                // confirming the updates.
                if (SessionManager.getUser(getApplicationContext()).getRole() == 10)
                    downloadAttachemnts();
                else
                    new ConfirmUpdatesBackgroundWorker(this).execute();
            }
            catch (Exception e)
            {
                // Eccezione non attesa nel sincronizzare client-server.
                // Ci sono degli ordini in sospeso?
                if( SessionManager.getCartTotal( this ) > 0 )
                {
                    // Invio al server e forzo la sincronizzazione
                    Settings.sendOrderInformation( getApplicationContext(), this );
                }
                else
                {
                    // With no cart pending, the user is told to clear data, and the only button
                    // closes every activity of the task.
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setMessage( getString( R.string.ti_preghiamo_di_cancellare ) )
                            .setTitle( getString( R.string.errore_durante_la_sincronizzazione ) )
                            .setPositiveButton( "Esci", new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int id )
                                {
                                    finishAffinity();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
        else
        {
            // Operazione non riuscita. Meglio spingere l'utente ad un altro login
            SessionManager.setUser( this, null );
            
            // The stored user was cleared just above, so the login screen starts without a
            // session; the worker's log text is appended to the message.
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( "L'errore è stato inviato al server. Riprovare o contattare il supporto tecnico.\n\nLOG:" + log )
                    .setTitle( getString( R.string.errore_durante_la_sincronizzazione ) )
                    .setPositiveButton( "Torna al login", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent intent = new Intent( getApplicationContext(), LoginActivity.class );
                            // CLEAR_TOP removes activities above an existing LoginActivity, and
                            // finish closes this screen as well.
                            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity( intent );
                            overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
                            finish();
                        }
                    });
    
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Si aggancia al finish del lavoro in background di <code>InsertRemoteCallWorker</code>
     */
    @Override
    public void onInsertRemoteCallWorkerFinish(String resultAsString)
    {
        try
        {
            // A string that is not JSON throws here, before the cart is touched, and the empty
            // catch leaves everything as it was.
            JSONObject result = new JSONObject(resultAsString);

            // The cart, its temp copy and the total are cleared before dispatchAction is read, so
            // a missing key still leaves an empty cart.
            SessionManager.removeCartArticles(this);
            SessionManager.removeCartArticles(this, "temp");
            SessionManager.setCartTotal(this, 0);
    
            String dispatchAction = result.getString( "dispatchAction" );
            // Only a suspended order gets a dialog, and its button closes the whole task; other
            // actions end here without any message.
            if( dispatchAction.equalsIgnoreCase( RemoteCall.DISPATCH_ACTION_ORDER_SUSPENDED ) )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( getString( R.string.gli_ordini_sospesi ) )
                        .setPositiveButton( "Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                finishAffinity();
                            }
                        });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Carica dal database locale le informazioni:
     * <ul>
     * <li>Anagrafica Cliente
     * <li>Listini
     * <li>PaymentCondition Cliente
     * <li>PaymentCondition
     * <li>Associazione Cliente-LIstino
     * </ul>
     */
    public void populateFromLocalDatabase()
    {
        CustomerAdapter customerAdapter = new CustomerAdapter(getApplicationContext());
        LocalCustomerAdapter localCustomerAdapter = new LocalCustomerAdapter(getApplicationContext());
        PriceListAdapter priceListAdapter = new PriceListAdapter(SyncActivity.this);
        LocalPriceListAdapter localPriceListAdapter = new LocalPriceListAdapter(SyncActivity.this);
        LocalCustomerPriceListAdapter localCustomerPriceListAdapter = new LocalCustomerPriceListAdapter( SyncActivity.this );
        CustomerPriceListAdapter customerPriceListAdapter = new CustomerPriceListAdapter( SyncActivity.this );
        CustomerPaymentAdapter customerPaymentAdapter = new CustomerPaymentAdapter( SyncActivity.this );
        LocalCustomerPaymentAdapter localCustomerPaymentAdapter = new LocalCustomerPaymentAdapter( SyncActivity.this );
        LocalPaymentAdapter localPaymentAdapter = new LocalPaymentAdapter( SyncActivity.this );
        PaymentAdapter paymentAdapter = new PaymentAdapter( SyncActivity.this );

        // Each customer created offline is inserted into the main customer table; the new row's
        // id, not the local one, is then used for the employee, price list and payment links.
        List<Customer> customerList = localCustomerAdapter.getAll();
        if (customerList.size() > 0)
        {
            for (int i = 0; i < customerList.size(); i++)
            {
                Customer customerFromLocalDatabase = customerList.get(i);

                String code = customerFromLocalDatabase.getCode();
                String firstName = customerFromLocalDatabase.getFirstName();
                String vat = customerFromLocalDatabase.getVat();
                String fiscalCode = customerFromLocalDatabase.getFiscalCode();
                String address = customerFromLocalDatabase.getAddress();
                String postalCode = customerFromLocalDatabase.getPostalCode();
                String city = customerFromLocalDatabase.getCity();
                String province = customerFromLocalDatabase.getProvince();
                String phone = customerFromLocalDatabase.getPhone();
                String fax = customerFromLocalDatabase.getFax();
                String mobilePhone = customerFromLocalDatabase.getMobilePhone();
                String mobilePhoneAlternative = customerFromLocalDatabase.getMobilePhoneAlternative();
                String email = customerFromLocalDatabase.getEmail();
                String emailAlternative = customerFromLocalDatabase.getEmailAlternative();
                String emailPec = customerFromLocalDatabase.getEmailPec();
                String lastName = customerFromLocalDatabase.getLastName();
                String sdi = customerFromLocalDatabase.getSdi();
                // The discounts are turned into strings by concatenation, because they are passed
                // to insertNewCustomer as strings.
                String discountFirst = customerFromLocalDatabase.getDiscountFirst() + "";
                String discountSecond = customerFromLocalDatabase.getDiscountSecond() + "";
                String discountThird = customerFromLocalDatabase.getDiscountThird() + "";

                Customer customer = customerAdapter.insertNewCustomer( 3, code, firstName, vat, fiscalCode, address, postalCode, city,
                        province, phone, fax, mobilePhone, mobilePhoneAlternative, email, emailAlternative, emailPec, lastName, sdi,
                        discountFirst, discountSecond, discountThird );

                // Associo all'employee
                EmployeeCustomerAdapter eca = new EmployeeCustomerAdapter(this);
                eca.open();
                // The link uses the employee id stored in the session.
                eca.insert(SessionManager.getEmployeeId(this), customer.getId());
                eca.close();

                // Il cliente che sto inserendo non è una versione locale
                List<CustomerPriceList> customerPriceListLocalList = localCustomerPriceListAdapter.getByCustomerId(customerFromLocalDatabase.getId());

                for (CustomerPriceList customerPriceListLocal : customerPriceListLocalList)
                {
                    // Price lists are matched across the two databases by code: local link, then
                    // local list, then its code, then the main list. A code with no main list is
                    // skipped.
                    PriceList priceListLocal = localPriceListAdapter.findById(customerPriceListLocal.getPriceListId());
                    PriceList priceList = priceListAdapter.findByCode(priceListLocal.getCode());

                    if (priceList != null)
                        customerPriceListAdapter.insertRow(customer.getId(), priceList.getId());
                }

                // Inserisco il PaymentCondition
                List<CustomerPayment> customerPaymentLocalList = localCustomerPaymentAdapter.getByCustomerId(customerFromLocalDatabase.getId());
                if (customerPaymentLocalList.size() > 0)
                {
                    CustomerPayment customerPaymentLocal = null;
                    for (int j = 0; j < customerPaymentLocalList.size(); j++)
                    {
                        customerPaymentLocal = customerPaymentLocalList.get(j);

                        // Payments are not matched by code; each local link inserts a new payment
                        // row from the local code and description and ties it to the customer.
                        Payment paymentLocal = localPaymentAdapter.findById(customerPaymentLocal.getPaymentId());
                        Payment payment = paymentAdapter.insert(paymentLocal.getCode(), paymentLocal.getDescription());
                        customerPaymentAdapter.insert(customer.getId(), payment.getId());
                    }
                }
            }
        }
    }

    public void onConfirmUpdatesBackgroundWorkerFinish()
    {
        // bgTimer is set only when the media step ran, so it may still be null here. That step
        // also registered the download receiver, which is released here.
        if (bgTimer != null)
        {
            bgTimer.cancel();
            unregisterReceiver(onComplete);
        }
        // Opens the catalogue and finishes this screen, so going back from the catalogue does not
        // return to the sync.
        startActivity(new Intent(this, CatalogActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public void updateDownloadStatus( int total, int downloaded, int step )
    {
        // The percentage is truncated: 37 of 120 gives 30.8, stored as 30. The clamp caps a count
        // above the total, such as 125 of 120, at 100.
        int a = (int) ((float) downloaded / (float) total * 100);
        if( a > 100 )
            a = 100;

        TextView loadingText = ( TextView ) findViewById( R.id.loadingText );
        TextView loadingText2 = ( TextView ) findViewById( R.id.loadingText2 );

        // The two labels always get the same text for a given step.
        if( step == STEP1 )
        {
            loadingText.setText(R.string.sinc_loading_text_database);
            loadingText2.setText(R.string.sinc_loading_text_database);
        }
        else if( step == STEP2 )
        {
            loadingText.setText(R.string.sinc_loading_text_media);
            loadingText2.setText(R.string.sinc_loading_text_media);
        }

        TextView tv = ( TextView ) findViewById( R.id.percentage );
        tv.setText( a + "%" );

        // At 0% the width is 0, so the empty bar takes no space; above that, the bar wraps its
        // content and its layout weight equals the percentage, so it grows with it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( a > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.weight = a;
        findViewById( R.id.progressBar ).setLayoutParams( params );

        // The bar is made visible on every call, since the first call can come before any other
        // code shows it.
        findViewById( R.id.progressBar ).setVisibility( View.VISIBLE );
    }
}
