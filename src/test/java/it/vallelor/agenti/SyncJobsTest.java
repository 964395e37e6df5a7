/*
 * Tests of synchronisation started from the Settings drawer: a forced resync, a refused download
 * leading back to login, and the bulk image download. They also drive the session service, which
 * sends an order queued while offline and then ends a session the gateway no longer accepts. Each
 * test logs in, opens Settings through openSettings, and presses entries with touch, because they
 * react to the finger going down. Screen changes are followed with TestSupport.next, and dialogs
 * are answered with TestSupport.answer. runSessionService starts CheckSessionService by hand and
 * polls the wall clock, because the service works off the main looper.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.TestSupport.answer;
import static it.vallelor.agenti.TestSupport.await;
import static it.vallelor.agenti.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.service.CheckSessionService;

/** Jobs 4 and 5: synchronisation (forced from Settings, failure, bulk images) and the session service. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /** Profile button, then "Impostazioni" in the user drawer (drawn frame by frame, as the drawer slides in on draw). */
    static void openSettings(CatalogActivity catalog) {
        catalog.findViewById(R.id.buttonProfile).performClick();
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The loop gives at most 40 frames of 50 ms, so up to 2 s of looper time. It stops as soon
        // as the right-hand drawer reports open.
        for (int i = 0; i < 40 && !catalog.drawerLayout.isDrawerOpen(Gravity.RIGHT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            catalog.getWindow().getDecorView().draw(frame);
        }
        catalog.findViewById(R.id.settings).performClick();
        // Settings shows inside the catalogue rather than as a new activity, so only the panel's
        // visibility is checked.
        assertTrue(TestSupport.visible(catalog, R.id.userSettings));
    }

    /** Settings entries act on the finger going down. */
    static void touch(View view) {
        // Only ACTION_DOWN is sent, at point (1, 1) with down and event times 0. No ACTION_UP
        // follows, as the entries act on the down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Runs the session service until the queue is sent, then lets it end the session (its loop runs every "2 minutes" of the fake clock). */
    static LoginActivity runSessionService(CatalogActivity catalog, Intent service, RemoteCallAdapter queue) throws InterruptedException {
        // The service is created and given one start command (flags 0, start id 1) using the
        // intent the catalogue tried to start. Robolectric only records started services, so it
        // has to be built here.
        Robolectric.buildService(CheckSessionService.class, service).create().startCommand(0, 1);
        // The queue is polled on the wall clock, every 20 ms for at most 60 s, because the service
        // sends from its own thread.
        for (long end = System.currentTimeMillis() + 60000; !queue.getAllToSend().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Setting the "expired0" token after the queue is empty makes the service's next check
        // treat the session as invalid. The same token makes the download refused in
        // refusedDownloadShowsTheFailureAndLeadsBackToLogin.
        SessionManager.setAccessToken(catalog, "expired0");
        // This catches the 60 s timeout running out with items still unsent.
        assertTrue(queue.getAllToSend().isEmpty());
        return next(catalog, LoginActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forcedSyncFromSettingsReloadsTheSnapshot() throws Exception {
        CatalogActivity catalog = LoginJobsTest.enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        // Zeroing the timestamp means a later value above zero can only come from this resync.
        SessionManager.setLastSyncTimestamp(catalog, 0);
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsNewSync));
        answer("Rieseguire la sync?", DialogInterface.BUTTON_POSITIVE);
        SyncActivity sync = next(catalog, SyncActivity.class);
        // The Settings entry marks the sync as forced through the "force" extra.
        assertTrue(sync.getIntent().getBooleanExtra("force", false));
        TestSupport.screenshot(sync, "sync");
        CatalogActivity again = next(sync, CatalogActivity.class);
        assertTrue(SessionManager.getLastSyncTimestamp(again) > 0);
        // The customer selected before the resync (C0001) is still selected after the snapshot
        // reloads.
        assertEquals("C0001", SessionManager.getSelectedCustomerCode(again));
    }

    @Test
    public void refusedDownloadShowsTheFailureAndLeadsBackToLogin() {
        CatalogActivity catalog = LoginJobsTest.enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        SessionManager.setAccessToken(catalog, "expired0");
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsNewSync));
        answer("Rieseguire la sync?", DialogInterface.BUTTON_POSITIVE);
        SyncActivity sync = next(catalog, SyncActivity.class);
        // The failure dialog arrives from background work, so the test waits until its positive
        // button reads "Torna al login".
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && "Torna al login".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        // The refused sync has already cleared the access token by the time the dialog shows.
        assertNull(SessionManager.getAccessToken(sync));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.visible(next(sync, LoginActivity.class), R.id.loginBox));
    }

    @Test
    public void imageDownloadFromSettingsFetchesEveryImage() {
        CatalogActivity catalog = LoginJobsTest.enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        openSettings(catalog);
        // The Settings "media" field shows the number of images as plain digits. This is parsed so
        // it can be compared with the files on disk later.
        int count = Integer.parseInt(((TextView) catalog.findViewById(R.id.settingsMedia)).getText().toString());
        assertTrue(count > 0);
        touch(catalog.findViewById(R.id.settingsDownloadAttachments));
        // The download confirmation is accepted without checking its message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncActivity sync = next(catalog, SyncActivity.class);
        CatalogActivity again = next(sync, CatalogActivity.class);
        // a download broadcast that comes after the last one opens no second catalogue
        sync.onComplete.onReceive(sync, new Intent("oksales.downloadComplete").putExtra("attachmentId", 1));
        TestSupport.settle(again);
        // settle lets any work started by the late broadcast finish. If no activity was recorded
        // afterwards, the extra broadcast was ignored.
        assertNull(shadowOf(sync).getNextStartedActivity());
        assertEquals(0, new AttachmentAdapter(again).getAllDownloadableCount());
        // After the download, no attachment is left to fetch, and the images folder holds exactly
        // as many files as Settings counted.
        assertEquals(count, new File(again.getFilesDir(), "images").list().length);
    }

    @Test
    public void sessionServiceSendsAnOrderQueuedOfflineOffersTheUpdateAndEndsAnInvalidSession() throws Exception {
        CatalogActivity catalog = CartJobsTest.login();
        // Logging in started CheckSessionService. Its intent is kept so runSessionService can run
        // the service with it later.
        Intent service = shadowOf(catalog).getNextStartedService();
        assertEquals(CheckSessionService.class.getName(), service.getComponent().getClassName());
        CartJobsTest.selectCustomer(catalog, CartJobsTest.GIALLE);
        CartJobsTest.addArticle(catalog, 0);
        CartActivity cart = CartJobsTest.openCart(catalog);
        CheckoutJobsTest.toSummary(cart);
        ConnectivityManager network = (ConnectivityManager) cart.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the app sees itself as offline, so confirming stores the order in
        // the remote-call queue with action "order" instead of sending it.
        shadowOf(network).setActiveNetworkInfo(null);
        CheckoutJobsTest.confirmOrder(cart);
        RemoteCallAdapter queue = new RemoteCallAdapter(catalog);
        assertEquals("order", queue.getAllToSend().get(0).getAction());

        // The network is restored first, so the service can send the queued order.
        shadowOf(network).setActiveNetworkInfo(online);
        // a second session of the same user: the gateway has data it has not confirmed yet
        String fresh = new JSONObject(RequestHandler.login(CartJobsTest.AGENT, TestSupport.PASSWORD, "1")).getString("access-token");
        // The catalogue's session now uses the second login's token, the one the gateway answers
        // with pending data for.
        SessionManager.setAccessToken(catalog, fresh);
        LoginActivity login = runSessionService(catalog, service, queue);
        // The queued order is marked sent, the session has been ended, and the update offer is the
        // latest dialog title.
        assertTrue(queue.getByAction("order").get(0).isSent());
        assertNull(SessionManager.getAccessToken(login));
        assertEquals("C'è un aggiornamento disponibile per la tua utenza. Procedere?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
