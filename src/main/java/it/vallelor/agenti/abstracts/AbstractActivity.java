/*
 * Base activity shared by the app's screens. It provides a two-level bitmap cache, checked in
 * memory first and then on disk, where disk access is guarded by mDiskCacheLock and blocked while
 * mDiskCacheStarting is true. It also runs session checking: startCheckSessionService sets
 * hasCheckService, after which onResume registers a local broadcast receiver (or redirects to
 * login) and onPause/onStop unregister it. It also locks orientation by device type, shows the
 * data-update and app-update dialogs, and re-prices the session carts against the local database
 * for the selected customer. The empty public methods are hooks and callbacks that subclasses
 * override.
 */
package it.vallelor.agenti.abstracts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.SyncActivity;
import it.vallelor.agenti.backgroundworker.CheckSessionBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.bean.SessionUser;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Customer;
import com.jakewharton.disklrucache.DiskLruCache;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;
import it.vallelor.agenti.service.CheckSessionReceiver;
import it.vallelor.agenti.service.CheckSessionService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/********************************************************************************************************************
 ** DESCRZIONE:
 ** Classe base contenente una serie di metodi condivisi dalle activity della applicazione.
 **
 ********************************************************************************************************************/

public class AbstractActivity extends Activity {
    /**
     * Only action the receiver is registered for in setReceiver and that
     * onCheckSessionBackgroundWorkerFinish stamps on its broadcast. The message constants below
     * travel as the "broadcastMessage" extra and are compared case-insensitively by
     * checkServiceResponse.
     */
    public static final String INTENT_FILTER_ACTION_KEY = "oksales.check";
    public static final String INTENT_FILTER_CHECK_SESSION = "oksales.checkSession";
    public static final String INTENT_FILTER_CHECK_UPDATES = "oksales.checkUpdates";
    public static final String INTENT_FILTER_APP_UPDATE = "oksales.appUpdate";
    public static final String INTENT_FILTER_DOWNLOAD_COMPLETE = "oksales.downloadComplete";

    /**
     * Popup ids stored in popupOpen through setPopupOpen; 0 is the "nothing open" state that
     * popupOpen starts with.
     */
    public static final int POPUP_OPEN_NOTHING = 0;
    public static final int POPUP_OPEN_FILTERS = 1;
    public static final int POPUP_OPEN_MANAGEUSER = 2;
    public static final int POPUP_OPEN_SETTINGS = 3;
    public static final int POPUP_OPEN_ARTICLEDETAIL = 4;
    public static final int POPUP_OPEN_CUSTOMERS = 5;
    public static final int POPUP_OPEN_CHECKOUT = 6;
    public static final int POPUP_OPEN_ORDERDETAIL = 7;
    public static final int POPUP_OPEN_RECOVERYPASSWORD = 8;
    public static final int POPUP_OPEN_REGISTERCUSTOMER = 9;
    public static final int POPUP_OPEN_ARTICLEGROUP = 10;
    public static final int POPUP_OPEN_PRICE_LISTS = 11;

    public static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100MB

    protected int popupOpen = POPUP_OPEN_NOTHING;
    /**
     * Set only by startCheckSessionService. While false, onResume, onPause and onStop skip the
     * session login redirect and the receiver register/unregister.
     */
    protected boolean hasCheckService = false;
    /**
     * Kept so onStop can stop the same service that startCheckSessionService started.
     */
    protected Intent serviceIntent;

    protected CheckSessionReceiver checkSessionReceiver;

    /**
     * First cache level, keyed by the same strings as the disk cache. Nothing in this class
     * assigns it, so it must be set before any cache method runs or the lookup throws.
     */
    public LruCache<String, Bitmap> mMemoryCache;

    public DiskLruCache mDiskLruCache;
    /**
     * Monitor guarding mDiskLruCache and mDiskCacheStarting. Disk readers wait on it until the
     * cache is ready, so whatever finishes setup must clear the flag and notify on this object.
     */
    public final Object mDiskCacheLock = new Object();
    /**
     * Starts true, so every disk read blocks until another piece of code sets it false under the
     * lock and notifies.
     */
    public boolean mDiskCacheStarting = true;

    /****************************************************************************************************************
     ** DESCRZIONE: Ottieni la directory di memorizzazione della cache nella memoria esterna (SD).
     ** PARAMETRI: Context context: l'activity chiamante
     **            String uniqueName: directory di cache desiderata
     ** RITORNO: File
     ****************************************************************************************************************/
    public File getDiskCacheDir(Context context, String uniqueName) {
        // Controlla se memoria esterna (SD) è disponibile, altrimenti utilizza la memoria interna
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable() ?
                        getExternalCacheDir().getPath() :
                        context.getCacheDir().getPath();

        // Uses this activity's external cache dir when external storage is mounted or not
        // removable, otherwise the given context's internal cache dir. For "thumbnails" the result
        // is "<cache path>/thumbnails".
        return new File(cachePath + File.separator + uniqueName);
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Ottieni l'immagine salvata in memoria cache o disk cache, se presente.
     ** PARAMETRI: String key: stringa da usare come id per il ritorno dell'immagine
     ** RITORNO: Bitmap
     ****************************************************************************************************************/
    public Bitmap getBitmapFromCache(String key) {
        // Memory is checked first and the disk only on a miss. A disk hit is returned as-is and is
        // not copied into the memory cache here.
        Bitmap bitmap = getBitmapFromMemCache(key);
        // Controllo memory cache
        if(bitmap == null) {
            // Controllo disk cache
            bitmap = getBitmapFromDiskCache(key);
        }
        return bitmap;
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Ricerca una bitmap in memoria cache.
     ** PARAMETRI: String key: stringa da usare come id per il ritorno dell'immagine
     ** RITORNA: Bitmap
     ****************************************************************************************************************/
    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null when the key has no entry.
        return mMemoryCache.get(key);
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Ricerca una bitmap nella disk cache.
     ** PARAMETRI: String key: stringa da usare come id per il ritorno dell'immagine
     ** RITORNA: Bitmap
     ****************************************************************************************************************/
    public Bitmap getBitmapFromDiskCache(String key) {
        // The whole lookup runs under the lock, so it cannot interleave with the disk write in
        // addBitmapToCache.
        synchronized (mDiskCacheLock) {
            // Attendi fino a quando la disk cache è stata inizializzata
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Recupera l'immagine se disponibile
            if (mDiskLruCache != null) {
                try {
                    // Null when the cache has no entry for this key, which leaves fd null and ends
                    // in the null return.
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    FileDescriptor fd = null;
                    if (snapshot != null) {
                        // Value index 0 matches the single value that addBitmapToCache writes with
                        // newOutputStream(0). The cast gives access to a file descriptor so the
                        // bitmap can be decoded straight from the file.
                        FileInputStream fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                        fd = fileInputStream.getFD();
                    }
                    if (fd != null) {
                        // Closing the snapshot closes its file streams once the bitmap is read.
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                        snapshot.close();
                        return bitmap;
                    }
                } catch (Exception e) {
                    // Any failure, such as an I/O error or a failed cast, is logged, and the
                    // method falls through to return null.
                    e.printStackTrace();
                }
            }
            // Reached on a cache miss, when the disk cache is null, or after an exception.
            return null;
        }
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Salva una bitmap in memoria cache o disk cache.
     ** PARAMETRI: String key: stringa da usare come id per il ritorno dell'immagine
     **            Bitmap bitmap: immagine
     ** RITORNO: void
     ****************************************************************************************************************/
    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Memory cache
        if(getBitmapFromMemCache(key) == null) {
            // An existing memory entry for the key is kept rather than replaced.
            mMemoryCache.put(key, bitmap);
        }

        // Disk cache
        synchronized (mDiskCacheLock) {
            try {
                if(mDiskLruCache != null) {
                    // A non-null snapshot means the key is already on disk. It is not rewritten;
                    // the snapshot is only closed at the else branch to release its streams.
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if(snapshot == null) {
                        // The library returns null here when another edit of the same key is in
                        // progress, and the write is then skipped.
                        DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if(editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            // PNG is lossless, so a quality of 0 does not reduce image quality. A
                            // failed compress aborts the edit, so no partial entry is committed.
                            // The stream is closed, and so flushed, before either.
                            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                            outputStream.close();
                            if(compressed) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                    } else {
                        snapshot.close();
                    }
                }
            } catch (Exception e) {
                // Failures are logged only. The memory entry added above stays in place either
                // way.
                e.printStackTrace();
            }
        }
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Imposta il valore della popup aperta.
     ** PARAMETRI: int value: valore della popup
     ** RITORNO: void
     ****************************************************************************************************************/
    public void setPopupOpen(int value) {
        // Records which popup is shown, using the POPUP_OPEN_* values.
        popupOpen = value;
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Crea e fa partire il servizio per il controllo sessione.
     ** PARAMETRI: Nessuno
     ** RITORNO: void
     ****************************************************************************************************************/
    public void startCheckSessionService() {
        // Must run before onResume for the first session check and receiver registration to
        // happen, since those read this flag.
        hasCheckService = true;
        serviceIntent = new Intent(this, CheckSessionService.class);
        startService(serviceIntent);
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Controlla se il device è connesso ad internet.
     ** PARAMETRI: Nessuno
     ** RITORNO: boolean (true è connesso, false altrimenti)
     ****************************************************************************************************************/
    public boolean hasInternet() {
        // Counts a network that is connected or still connecting as online. With no active
        // network, info is null and the result is false.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null && info.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Mostra l'immagine a schermo intero.
     ** PARAMETRI: Article article: il prodotto
     **            boolean indexed: se la bitmap è gia in cache o meno
     ** RITORNO: void
     ****************************************************************************************************************/
    public void showArticleDetail(Article article, boolean indexed) {}

    /****************************************************************************************************************
     ** DESCRZIONE: Nasconde l'overlay dell'immagine full screen.
     ** PARAMETRI: Nessuno
     ** RITORNO: void
     ****************************************************************************************************************/
    public void hideArticleDetail() {
        // Same effect as hideOverlay. Both need the current layout to contain R.id.overlay, or
        // findViewById returns null and the call throws.
        View overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
    }
    /**
     * Empty hooks; only subclasses that show article popups give them behaviour.
     */
    public void showNextArticleInPopup(Article article, int currentIndexedBy, boolean indexed) {}
    public void showPrevArticleInPopup(Article article, int currentIndexedBy, boolean indexed) {}
    public void showOverlay() {
        View overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        View overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
    }

    /**
     * Empty by default. Subclasses override the ones their background workers and UI call back
     * into.
     */
    public void hideCustomerSelector() {}
    public void hidePriceListSelector() {}
    public void showClonedOrder(boolean value) {}
    public void updateCartTotal() {}
    public void onCheckUpdatesBackgroundWorkerFinish(boolean hasUpdates) {}
    public void onArticleImageLoadBackgroundWorkerFinish() {}
    public void onImagesToDownloadBackgroundWorkerFinish(int size) {}
    public void onInsertRemoteCallWorkerFinish(String result) {}
    public void onChangePasswordBackgroundWorkerFinish(String message) {}
    public void updateDownloadStatus(int from, int to, int status) {}

    /****************************************************************************************************************
     ** DESCRIZIONE: Scrive nel log il nome della classe corrente.
     ** PARAMETRI: Nessuno
     ** RITORNO: void
     ****************************************************************************************************************/
    public void logMessage() {
        // The class name is wrapped in underscores, e.g. "_it.vallelor.agenti.LoginActivity_".
        Log.d("messaggio remoto", "_" + getClass().getName() + "_");
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Imposta il receiver per il controllo del servizio di check sessione.
     ** PARAMETRI: Nessuno
     ** RITORNO: void
     ****************************************************************************************************************/
    private void setReceiver() {
        // A new receiver replaces the field on each call. Each registration from onResume is
        // paired with the unregister in onPause.
        checkSessionReceiver = new CheckSessionReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_FILTER_ACTION_KEY);
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, such as
        // the one in onCheckSessionBackgroundWorkerFinish.
        LocalBroadcastManager.getInstance(this).registerReceiver(checkSessionReceiver, intentFilter);
    }

    /****************************************************************************************************************
     * Metodi di riferimento alle classi Activity
     ****************************************************************************************************************/
    @Override
    protected void onStop() {
        super.onStop();
        if(hasCheckService) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(checkSessionReceiver);

            // indexOf > 0 matches any fully qualified name containing "CatalogActivity" after the
            // package prefix. For example, "it.vallelor.agenti.CatalogActivity" gives 19, so the
            // service is stopped only when such a screen stops.
            if(this.getClass().getName().indexOf("CatalogActivity") > 0) {
                stopService(serviceIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait and other devices in landscape. The sensor variants still
        // allow the 180-degree flip.
        if(Util.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(hasCheckService) {
            SessionUser sessionUser = SessionManager.getUser(this);
            // A missing user or access token sends the user to login with CLEAR_TOP instead of
            // registering the receiver.
            if(sessionUser == null || sessionUser.getAccessToken() == null) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                setReceiver();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Offline restarts skip the remote session check entirely.
        if(hasInternet()) {
            new CheckSessionBackgroundWorker(this).execute();
        }
    }

    /**
     * Receives the session check result. An invalid session is turned into a local broadcast with
     * the CHECK_SESSION message.
     */
    public void onCheckSessionBackgroundWorkerFinish(boolean validSession) {
        if(!validSession) {
            // Reuses and mutates this activity's own launch intent, setting the action that the
            // receiver filters on before sending it.
            Intent intent = this.getIntent();
            intent.setAction(INTENT_FILTER_ACTION_KEY);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent.putExtra("broadcastMessage", INTENT_FILTER_CHECK_SESSION));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration done in onResume.
        if(hasCheckService) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(checkSessionReceiver);
        }
    }

    /****************************************************************************************************************
     ** DESCRZIONE: Gestisce l'evento lanciato dal servizio di check session quando la sessione non è valida,
     **             c'è un aggiornamento o l'app va aggiornata.
     ** PARAMETRI: String message: messaggio ricevuto dal servizio
     ** RITORNO: void
     ****************************************************************************************************************/
    public void checkServiceResponse(String message) {
        AlertDialog.Builder builder;
        // An invalid session clears the stored user before opening login, so a later onResume
        // finds no token. A null message throws here.
        if(message.equalsIgnoreCase(AbstractActivity.INTENT_FILTER_CHECK_SESSION)) {
            SessionManager.setUser(this, null);

            Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
            loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginActivity);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if(message.equalsIgnoreCase(AbstractActivity.INTENT_FILTER_CHECK_UPDATES)) {
            // Non-cancelable dialog with a single item, so index 0 is the only choice. Choosing it
            // opens SyncActivity and finishes this screen.
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("C'è un aggiornamento disponibile per la tua utenza. Procedere?");
            builder.setItems(new CharSequence[]{"Prosegui"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    if(index == 0) {
                        Intent intent = new Intent(AbstractActivity.this, SyncActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }
                }
            });
            builder.create().show();
        } else if(message.equalsIgnoreCase(AbstractActivity.INTENT_FILTER_APP_UPDATE)) {
            // Any message matching none of the three constants is ignored.
            showAppUpdateAlert();
        }
    }

    /**
     * Non-cancelable dialog whose one button logs the user out, routes to login, finishes this
     * activity and then opens the store page.
     */
    public void showAppUpdateAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Captured so the listener can finish and transition this activity explicitly.
        final AbstractActivity activity = this;
        builder.setCancelable(false);
        builder.setMessage("Per assicurarti il meglio da questa App, abbiamo rilasciato un aggiornamento importante, aggiorna subito !");
        builder.setPositiveButton("Aggiorna", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Every "test." in the package name is removed to build the store id, so
                // "test.a.b" becomes "a.b".
                String appName = getPackageName();

                SessionManager.setUser(getApplicationContext(), null);

                Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(loginActivity);

                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.finish();

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName.replace("test.", ""))));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName.replace("test.", ""))));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /****************************************************************************************************************
     ** DESCRIZIONE: Vengono verificati e aggiornati:
     **               - il cliente e tutte cose collegate (nazione, condizioni di pagamento, ecc...)
     **               - gli articoli già presenti nell'ordine (e messi da parte)
     ** PARAMETRI: Nessuno
     ** RITORNO: void
     ****************************************************************************************************************/
    public void updateSessionOrder() {
        // One timestamp shared by every cart line touched in this run.
        long timestamp = System.currentTimeMillis();

        // Recupero del cliente corrente
        CustomerAdapter aCustomer = new CustomerAdapter(this);
        aCustomer.open();
        // The stored selected-customer code must match a row, since the result is used without a
        // null check.
        Customer currentCustomer = aCustomer.findByCode(SessionManager.getSelectedCustomerCode(this));
        // Related entities are loaded onto the customer before its discounts and price lists are
        // read by the articles below.
        currentCustomer.setCountryEntity(this);
        currentCustomer.setTaxResidenceEntity(this);
        currentCustomer.setPayment(this);
        currentCustomer.setCustomerArticleLastYearCount(this);
        currentCustomer.setPriceLists(this);
        aCustomer.close();

        // Aggiornamento articoli della sessione
        List<CartArticle> cartArticles = SessionManager.getCartArticles(this);
        ArticleAdapter aArticle = new ArticleAdapter(this);
        float cartTotal = 0.0F;
        for (int i = 0; i < cartArticles.size(); i++) {
            CartArticle cartArticle = cartArticles.get(i);

            // The adapter is opened and closed around each single lookup.
            aArticle.open();
            Article article = aArticle.findByCode(cartArticle.getCode());
            aArticle.close();
            // An article no longer in the database is dropped from the cart, flags the order as
            // changed and adds nothing to the total.
            if (article == null) {
                // L'articolo non esiste più, quindi lo rimuovo dal carrello corrente
                SessionManager.removeCartArticle(this, cartArticle);
                SessionManager.setOrderChanged(this, true);
            } else {
                // Line total before re-pricing, kept to detect a price change.
                float before = cartArticle.getTotal();

                // The customer must be attached before the price loaders run, because they load
                // customer-specific fixed prices and price lists.
                article.setRelativeCustomer(currentCustomer);
                article.setArticleFixedPrice(this);
                article.setCustomerArticleFixedPrice(this);
                article.setArticlePriceLists(this);
                article.setCustomerArticleLastYear(this);

                // Aggiornamento sconti
                cartArticle.setDiscountFirst(currentCustomer.getDiscountFirst());
                cartArticle.setDiscountSecond(currentCustomer.getDiscountSecond());
                cartArticle.setDiscountThird(currentCustomer.getDiscountThird());
                cartArticle.setDiscountFourth(currentCustomer.getDiscountFourth());
                cartArticle.setDiscountFifth(currentCustomer.getDiscountFifth());

                cartArticle.setCode(article.getCode());
                cartArticle.setGroupIdentifier(article.getGroupIdentifier());
                cartArticle.setModifiedTimestamp(timestamp);
                // Una sorgente prezzo pari a 5 viene mantenuta invariata
                cartArticle.setRightPriceSource(cartArticle.getRightPriceSource() != Article.RIGHT_PRICE_SOURCE_EDITED ?
                        article.getRightPriceSource(cartArticle.getQuantity()) : Article.RIGHT_PRICE_SOURCE_EDITED);
                cartArticle.setPrice(article.getRightPrice(cartArticle.getQuantity()));
                // Writes the re-priced line back into the session cart.
                SessionManager.addCartArticle(this, cartArticle);

                float after = cartArticle.getTotal();
                // Exact float comparison, so any difference at all sets the flag. It is only ever
                // set to true here, never cleared.
                if (before != after) {
                    SessionManager.setPriceChanged(this, true);
                }
                // Only surviving lines are summed. With totals 10.5 and 4.5 the stored cart total
                // is 15.0.
                cartTotal += cartArticle.getTotal();
            }
        }
        SessionManager.setCartTotal(this, cartTotal);

        // Aggiornamento articoli del carrello temporaneo
        List<CartArticle> tempArticles = SessionManager.getCartArticles(this, "temp");
        // The "temp" cart gets the same refresh. It does not affect the order-changed and
        // price-changed flags or the cart total.
        for (int i = 0; i < tempArticles.size(); i++) {
            CartArticle cartArticle = tempArticles.get(i);
            aArticle.open();
            Article article = aArticle.findByCode(cartArticle.getCode());
            aArticle.close();

            if(article == null) {
                SessionManager.removeCartArticle(this, cartArticle, "temp");
            } else {
                article.setRelativeCustomer(currentCustomer);
                article.setArticleFixedPrice(this);
                article.setCustomerArticleFixedPrice(this);
                article.setArticlePriceLists(this);
                article.setCustomerArticleLastYear(this);

                // Aggiornamento sconti
                cartArticle.setDiscountFirst(currentCustomer.getDiscountFirst());
                cartArticle.setDiscountSecond(currentCustomer.getDiscountSecond());
                cartArticle.setDiscountThird(currentCustomer.getDiscountThird());
                cartArticle.setDiscountFourth(currentCustomer.getDiscountFourth());
                cartArticle.setDiscountFifth(currentCustomer.getDiscountFifth());

                cartArticle.setCode(article.getCode());
                cartArticle.setGroupIdentifier(article.getGroupIdentifier());
                cartArticle.setModifiedTimestamp(timestamp);
                cartArticle.setRightPriceSource(cartArticle.getRightPriceSource() != Article.RIGHT_PRICE_SOURCE_EDITED ?
                        article.getRightPriceSource(cartArticle.getQuantity()) : Article.RIGHT_PRICE_SOURCE_EDITED);
                cartArticle.setPrice(article.getRightPrice(cartArticle.getQuantity()));
                SessionManager.addCartArticle(this, cartArticle, "temp");
            }
        }

        // Aggiornamento variabili di sessione
        List<Integer> currentCustomerDiscounts = new ArrayList<Integer>();
        // Only the first three of the five customer discounts are stored in the session, although
        // all five were copied onto each cart line.
        currentCustomerDiscounts.add(currentCustomer.getDiscountFirst());
        currentCustomerDiscounts.add(currentCustomer.getDiscountSecond());
        currentCustomerDiscounts.add(currentCustomer.getDiscountThird());

        SessionManager.setSelectedCustomerDiscounts(this, currentCustomerDiscounts);
        // Id, code and name are rewritten from the freshly loaded customer record.
        SessionManager.setSelectedCustomerId(getApplicationContext(), currentCustomer.getId());
        SessionManager.setSelectedCustomerCode(getApplicationContext(), currentCustomer.getCode());
        SessionManager.setSelectedCustomerName(getApplicationContext(), currentCustomer.getCompleteName());
        SessionManager.setSelectedCustomerLastYearArticlesCount(getApplicationContext(), currentCustomer.getCustomerArticleLastYearCount());
        // Text filters are cleared and article filters removed, so lists reopen unfiltered.
        SessionManager.setArticleFilterText(getApplicationContext(), "");
        SessionManager.setCustomerFilterText(getApplicationContext(), "");
        SessionManager.setCartArticleFilterText(getApplicationContext(), "");
        SessionManager.removeArticleFilters(getApplicationContext());
    }
}
