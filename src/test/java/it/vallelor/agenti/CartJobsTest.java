/*
 * Robolectric tests for the cart screen, using one agent and two customers from the gateway's test
 * data. Each test logs in with the tutorial off, picks a customer, and adds catalogue articles
 * through addArticle. It then opens the cart with openCart and drives the header, lines, search,
 * discounts, price lists and mail button. The tests assert on the cart's text, on the articles and
 * discounts kept in SessionManager, and on the remote calls queued in the local database. One test
 * sends that queue with the session service and then sends a call putting the shared test data
 * back. The other tests' totals depend on that data.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.TestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.service.CheckSessionService;

/** Jobs 16-18 and 34: the cart screen, the customer's discounts and price lists, the mail to the customer (agente9's data). */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
    /**
     * Agent login and the two customer names used across these tests. The names are matched by
     * substring in the customer selector.
     */
    static final String AGENT = "agente9";
    static final String GIALLE = "Vernici Gialle";
    static final String VIOLA = "Legnami Viola";

    @Test
    public void cartShowsHeaderLinesSearchDeleteAndEmpty() {
        CatalogActivity catalog = login();
        selectCustomer(catalog, GIALLE);
        addArticle(catalog, 0);
        addArticle(catalog, 1);
        CartActivity cart = openCart(catalog);
        // The header shows code, company and contact in one string, and the price-list label for a
        // customer on the base list.
        assertEquals("C0091 - Vernici Gialle srl Carla Gialli", text(cart, R.id.customerName));
        assertEquals("Listino base", text(cart, R.id.customerPriceListsLabel));
        RecyclerView rows = cart.findViewById(R.id.cart_recycler_view);
        assertEquals(2, rows.getChildCount());
        // stubs/gateway/data.sql: AVV12 49,00 x 1 and BUL8 7,40 x 5, less Vernici Gialle's 10 %
        assertEquals(euro(77.4f), text(cart, R.id.totalCart));
        String second = text(rows.getChildAt(1), R.id.articleTitle);
        // Filtering by the second row's title must leave exactly that row. Resetting must bring
        // both rows back.
        TestSupport.type(cart, R.id.articleSearch, second);
        cart.findViewById(R.id.buttonSearch).performClick();
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(second, text(rows.getChildAt(0), R.id.articleTitle));
        cart.findViewById(R.id.resetArticleSearch).performClick();
        idle();
        assertEquals(2, rows.getChildCount());

        // Deleting the first row leaves AVV12 alone, so the total becomes 49,00 less 10 % = 44,10
        // €.
        rows.getChildAt(0).findViewById(R.id.articleDelete).performClick();
        answer("Eliminare l'articolo?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getChildCount());
        assertEquals("AVV12", SessionManager.getCartArticles(cart).get(0).getCode());
        assertEquals(euro(44.1f), text(cart, R.id.totalCart));

        cart.findViewById(R.id.buttonCancelCart).performClick();
        answer("Procedendo eliminerai tutti gli articoli dal carrello. Continuare?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(cart.isFinishing());
        assertEquals(0, SessionManager.getCartArticles(cart).size());
        // Waits until the catalogue has finished reloading after the cart closed. Only then can
        // the cart button show the empty-cart toast.
        TestSupport.await(() -> !catalog.inSearch);
        catalog.findViewById(R.id.buttonCart).performClick();
        assertEquals("Carrello vuoto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linePriceTakesADecimalCommaAndKeepsThePriceForNoNumber() {
        CatalogActivity catalog = login();
        selectCustomer(catalog, GIALLE);
        addArticle(catalog, 0);
        CartActivity cart = openCart(catalog);
        View line = ((RecyclerView) cart.findViewById(R.id.cart_recycler_view)).getChildAt(0);
        EditText price = line.findViewById(R.id.articlePriceEdit);
        // A lone separator is not a price, so the line keeps 49.00.
        CartAddJobsTest.enter(line, R.id.articlePriceEdit, ".");
        assertEquals("49.00", price.getText().toString());
        price.requestFocus();
        price.setText("45,5");
        // Next does not apply the typed price: the total stays 44,10 €. Only the Done entry below
        // changes it.
        price.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(euro(44.1f), text(cart, R.id.totalCart));
        CartAddJobsTest.enter(line, R.id.articlePriceEdit, "45,5");
        // a manual price takes the place of the discounted one
        assertEquals(euro(45.5f), text(cart, R.id.totalCart));
    }

    @Test
    public void discountChangeRepricesTheCartAndIsDispatched() {
        CatalogActivity catalog = login();
        selectCustomer(catalog, GIALLE);
        addArticle(catalog, 0);
        CartActivity cart = openCart(catalog);
        // Picks whichever of 10 and 20 differs from the current first discount, so the edit is
        // always a real change, and the reprice and the queued call can be seen.
        int discount = "20".equals(text(cart, R.id.customerFirstDiscount)) ? 10 : 20;
        EditText first = cart.findViewById(R.id.customerFirstDiscount);
        first.setText(String.valueOf(discount));
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits because the new discount reaches the session asynchronously. With 20 %, 49 × 80 /
        // 100 gives 39,20 €.
        TestSupport.await(() -> SessionManager.getSelectedCustomerDiscounts(cart).get(0) == discount);
        // stubs/gateway/data.sql: AVV12 49,00 x 1
        assertEquals(euro(49f * (100 - discount) / 100), text(cart, R.id.totalCart));
        assertEquals("discounts", toSend(cart).get(0).getAction());

        String token = SessionManager.getAccessToken(cart);
        // Sends the queued "discounts" call with the session service. The access token is read
        // first because dispatchQueue logs the user out.
        dispatchQueue(cart);
        // the gateway keeps the change: put back data.sql's 10 % that the other tests' totals rest on
        RemoteCall back = new RemoteCall();
        back.setAction("discounts");
        back.setJson("{\"customerCode\":\"C0091\",\"discountsNew\":{\"first\":10,\"second\":0,\"third\":0}}");
        // Sends straight through RequestHandler, outside the queue, since the session has already
        // ended.
        RequestHandler.dispatch(token, back);
    }

    @Test
    public void priceListChangeIsSavedRepricesTheCartAndIsQueued() {
        CatalogActivity catalog = login();
        selectCustomer(catalog, VIOLA);
        addArticle(catalog, 0);
        CartActivity cart = openCart(catalog);
        assertEquals("Listino: BASE", text(cart, R.id.customerPriceListsLabel));

        cart.findViewById(R.id.customerChangePriceLists).performClick();
        // The first open is given 1,3 s to finish showing the panel. Back must then hide it rather
        // than leave the cart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        cart.onBackPressed();
        assertEquals(View.GONE, cart.findViewById(R.id.priceLists).getVisibility());

        cart.findViewById(R.id.customerChangePriceLists).performClick();
        idle();
        RecyclerView lists = cart.findViewById(R.id.priceListSelectorRecyclerView);
        // Tapping BASE then RIVENDITORI swaps the selection: after saving, the label names only
        // RIVENDITORI.
        row(lists, R.id.priceListName, "BASE").performClick();
        row(lists, R.id.priceListName, "RIVENDITORI").performClick();
        tap(cart.findViewById(R.id.priceListSelectorSave));
        answer("Confermando aggiornerai i listini del cliente ed il carrello sarà aggiornato. Confermi?", DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> text(cart, R.id.customerPriceListsLabel).equals("Listino: RIVENDITORI"));
        // stubs/gateway/data.sql: AVV12 49,00 on BASE, round(49 * 0.85, 2) on RIVENDITORI
        assertEquals(41.65f, SessionManager.getCartArticles(cart).get(0).getPrice(), 0.001);
        assertEquals(euro(41.65f), text(cart, R.id.totalCart));
        assertEquals("price-lists", toSend(cart).get(0).getAction());
    }

    @Test
    public void discountAndDeletionUnderAFilterReachTheWholeCart() {
        CatalogActivity catalog = login();
        selectCustomer(catalog, GIALLE);
        // Adds the first three catalogue articles: AVV12, BUL8 and CAC6.
        for (int position = 0; position < 3; position++) {
            addArticle(catalog, position);
        }
        CartActivity cart = openCart(catalog);
        RecyclerView rows = cart.findViewById(R.id.cart_recycler_view);
        // "vi" is in Avvitatore and Cacciavite, not in Bulloni: BUL8 is hidden
        TestSupport.type(cart, R.id.articleSearch, "vi");
        cart.findViewById(R.id.buttonSearch).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        EditText first = cart.findViewById(R.id.customerFirstDiscount);
        first.setText("20");
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.await(() -> SessionManager.getSelectedCustomerDiscounts(cart).get(0) == 20);
        // stubs/gateway/data.sql: AVV12 49,00 x 1, BUL8 7,40 x 5 and CAC6 4,20 x 6, less 20 %
        assertEquals(88.96f, SessionManager.getCartTotal(cart), 0.005);
        assertEquals(euro(88.96f), text(cart, R.id.totalCart));

        // Deleting a row while filtered must also remove it from originalArticles. Otherwise
        // resetting the filter would bring it back: 3 lines less 1 leaves 2.
        rows.getChildAt(0).findViewById(R.id.articleDelete).performClick();
        answer("Eliminare l'articolo?", DialogInterface.BUTTON_POSITIVE);
        cart.findViewById(R.id.resetArticleSearch).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        assertEquals(2, cart.originalArticles.size());
    }

    @Test
    public void agentWithoutDiscountRightsCannotOpenThePriceLists() {
        CatalogActivity catalog = login();
        // With privileges set to 0 before the customer is picked, tapping the price-list button
        // must leave the panel hidden.
        SessionManager.setEmployeePrivileges(catalog, 0);
        selectCustomer(catalog, VIOLA);
        addArticle(catalog, 0);
        CartActivity cart = openCart(catalog);
        tap(cart.findViewById(R.id.customerChangePriceLists));
        assertEquals(View.GONE, cart.findViewById(R.id.priceLists).getVisibility());
    }

    /** The catalogue's download receiver is registered once while it shows, and not while the cart or another screen does. */
    @Test
    public void catalogueDownloadReceiverFollowsPauseResumeAndTheCart() {
        CatalogActivity catalog = login();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming must not register the receiver a second time: exactly one
        // registration is counted.
        instrumentation.callActivityOnPause(catalog);
        instrumentation.callActivityOnResume(catalog);
        assertEquals(1, downloadReceivers(catalog));
        selectCustomer(catalog, GIALLE);
        addArticle(catalog, 0);
        openCart(catalog);
        assertEquals(0, downloadReceivers(catalog));
        // After the cart is opened none is registered. Recreating must still tear the old
        // catalogue down.
        catalog.recreate();
        idle();
        assertTrue(catalog.isDestroyed());
    }

    /**
     * Counts how many registered receivers for the download-complete action are this catalogue's
     * own onComplete, compared by identity.
     */
    static int downloadReceivers(CatalogActivity catalog) {
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("oksales.downloadComplete"));
        return (int) receivers.stream().filter(receiver -> receiver == catalog.onComplete).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mailLineOpensTheMailApp() throws Exception {
        CatalogActivity catalog = login();
        selectCustomer(catalog, GIALLE);
        addArticle(catalog, 0);
        CartActivity cart = openCart(catalog);
        TestSupport.screenshot(cart, "cart");
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ordini@gialle.example.com"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "mail.app";
        app.activityInfo.name = "mail.app.Compose";
        // Registers a resolving activity for the mailto intent so the package manager finds a mail
        // app, and the cart goes on to start it.
        shadowOf(cart.getPackageManager()).addResolveInfoForIntent(mail, app);

        tap(cart.findViewById(R.id.customerMail));
        answer("Vuoi inviare una mail al cliente?", DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(cart).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("mailto:ordini@gialle.example.com", started.getDataString());
    }

    /** Logs agente9 in (tutorial off) and waits for the catalogue's first page. */
    static CatalogActivity login() {
        // Turns the tutorial flag off before logging in, so no tutorial dialog covers the
        // catalogue.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE)
                .edit().putBoolean("tutorialCheck", false).commit();
        CatalogActivity catalog = LoginJobsTest.enter(AGENT, TestSupport.PASSWORD);
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        TestSupport.await(() -> grid.getChildCount() > 0);
        return catalog;
    }

    /** Picks the customer in the selector; a cart in progress is suspended. */
    static void selectCustomer(CatalogActivity catalog, String name) {
        catalog.findViewById(R.id.buttonCustomer).performClick();
        RecyclerView customers = catalog.findViewById(R.id.customerSelectorRecyclerView);
        // Waits for the selector to load and show a row containing the name. It then taps it by
        // touch event.
        TestSupport.await(() -> row(customers, R.id.customerName, name) != null);
        tap(row(customers, R.id.customerName, name));
        idle();
        // Picking a customer while a cart is in progress asks whether to suspend it. The positive
        // button is pressed only when that dialog is showing.
        AlertDialog suspend = ShadowAlertDialog.getLatestAlertDialog();
        if (suspend != null && suspend.isShowing()) {
            suspend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        TestSupport.settle(catalog);
        TestSupport.await(() -> grid.getChildCount() > 0);
    }

    static void addArticle(CatalogActivity catalog, int position) {
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        // Scrolls first so a holder exists for the position; findViewHolderForAdapterPosition
        // gives null for positions not laid out.
        grid.scrollToPosition(position);
        idle();
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.articleTotalContainer).performClick();
    }

    static CartActivity openCart(CatalogActivity catalog) {
        // Waits for the catalogue to finish any search, so the cart button acts on a settled
        // state.
        TestSupport.await(() -> !catalog.inSearch);
        catalog.findViewById(R.id.buttonCart).performClick();
        CartActivity cart = open(catalog, CartActivity.class);
        // The cart loads its lines in the background, so the helper returns only once the loading
        // view is gone.
        TestSupport.await(() -> !TestSupport.visible(cart, R.id.loading));
        return cart;
    }

    /** As TestSupport.next, past any other activity the screen started before it. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue. The loop therefore
        // skips intents for other classes until one names the wanted class. The one-element array
        // carries the intent out of the lambda, which cannot assign a local.
        TestSupport.await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Runs the app's session service until its queue is sent, then logs out, which ends the service's loop. */
    static void dispatchQueue(Context context) {
        // Creates the service and delivers one start command. The wait then polls the database
        // until every queued call has been sent.
        Robolectric.buildService(CheckSessionService.class, new Intent()).create().startCommand(0, 1);
        TestSupport.await(() -> toSend(context).isEmpty());
        // Clearing the user is what makes the service's loop stop.
        SessionManager.setUser(context, null);
    }

    static List<RemoteCall> toSend(Context context) {
        // Opens the adapter only for the read and closes it again, so each call sees the current
        // queue.
        RemoteCallAdapter adapter = new RemoteCallAdapter(context);
        adapter.open();
        List<RemoteCall> calls = adapter.getAllToSend();
        adapter.close();
        return calls;
    }

    /**
     * Returns the first child whose field contains the text, or null if none does. A substring
     * match lets "BASE" or a customer name find a longer label.
     */
    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), id).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Accepts either a View or an Activity as the parent; anything else fails on the cast.
     */
    static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Formats as Italian euros, as the cart does, so the strings compare as displayed. For
     * example, 77,40 with its euro sign.
     */
    static String euro(float value) {
        return NumberFormat.getCurrencyInstance(Locale.ITALY).format(value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a down then an up at (1, 1) for views that act on touch events rather than on
        // performClick. It then runs the main looper.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
