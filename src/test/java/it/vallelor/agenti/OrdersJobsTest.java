/*
 * Tests of the orders screen, which is reached from the catalogue's user drawer: the paged order
 * history with its customer search and PDF viewer, duplicating a past order into another
 * customer's cart, resuming and deleting suspended carts, and the tab of sent orders. Every test
 * logs in first, mostly through CartJobsTest.login, then builds its carts or orders through the
 * CartJobsTest and CheckoutJobsTest helpers. The helpers at the end (openOrders, openDrawer,
 * search, idle) move the screens forward in order. They advance the main looper because list
 * pages, searches and the drawer slide all finish only as posted work runs.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.CartJobsTest.GIALLE;
import static it.vallelor.agenti.CartJobsTest.VIOLA;
import static it.vallelor.agenti.TestSupport.answer;
import static it.vallelor.agenti.CartJobsTest.open;
import static it.vallelor.agenti.CartJobsTest.row;
import static it.vallelor.agenti.CartJobsTest.tap;
import static it.vallelor.agenti.CartJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.SessionManager;

/** Jobs 20-23: order history and its PDF, duplicating an order, suspended orders, sent and waiting orders (agente9's data). */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

    /**
     * NATIVE graphics mode is needed because TestSupport.screenshot draws the real window into a
     * bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyPagesSearchesAndOpensThePdf() throws Exception {
        ManageOrdersActivity orders = openOrders(CartJobsTest.login());
        TestSupport.screenshot(orders, "orders");
        RecyclerView history = orders.findViewById(R.id.mohRecyclerView);
        // The first page holds 60 rows. After scrolling to row 59 and then 100 px further, the
        // count must grow past 60, so reaching the end of the list has to load another page.
        assertEquals(60, history.getAdapter().getItemCount());
        history.scrollToPosition(59);
        // idleFor with zero runs only the looper work that is already due, such as the layout the
        // scroll posted, without moving the clock.
        idle(0);
        history.scrollBy(0, 100);
        idle(0);
        assertTrue(history.getAdapter().getItemCount() > 60);

        search(orders, "Viola");
        assertEquals("Viola", text(orders, R.id.customerSearch));
        // The search narrows the 60+ rows to the 33 orders whose customer matches "Viola", and the
        // first visible row belongs to that customer.
        assertEquals(33, history.getAdapter().getItemCount());
        assertEquals("Legnami Viola snc Marco Viola", text(history.getChildAt(0), R.id.moCustomer));

        // Opening the first row's order shows the in-screen PDF panel instead of starting another
        // activity.
        history.getChildAt(0).findViewById(R.id.mohOpen).performClick();
        assertTrue(TestSupport.visible(orders, R.id.manageOrdersPdf));
        String url = shadowOf((WebView) orders.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is the viewer prefix, then the gateway URL, then "order/get-pdf/", the current
        // access token, a slash and the order code. With a token "t1" it ends in
        // "order/get-pdf/t1/ORD-2023-965".
        assertEquals("https://docs.google.com/viewer?url=" + Constant.getInstance().getGatewayURL() + "order/get-pdf/"
                + SessionManager.getAccessToken(orders) + "/ORD-2023-965", url);
        // Back closes the PDF panel and leaves the orders screen open, which is why visibility,
        // not finishing, is checked.
        orders.onBackPressed();
        assertEquals(View.GONE, orders.findViewById(R.id.manageOrdersPdf).getVisibility());
    }

    @Test
    public void historySearchOfACustomerWithNoCompanySelected() {
        // The login here is a customer account, not an agent, so no customer is selected before
        // the search.
        ManageOrdersActivity orders = openOrders(LoginJobsTest.enter("cliente2", TestSupport.PASSWORD));
        search(orders, "Verdi");
        RecyclerView history = orders.findViewById(R.id.mohRecyclerView);
        // This guard keeps the loop below from passing with zero rows.
        assertTrue(history.getChildCount() > 0);
        for (int i = 0; i < history.getChildCount(); i++) {
            assertTrue(text(history.getChildAt(i), R.id.moCustomer).contains("Verdi"));
        }
    }

    @Test
    public void duplicateAnOrderIntoTheCartOfAnotherCustomer() {
        CatalogActivity catalog = CartJobsTest.login();
        ManageOrdersActivity orders = openOrders(catalog);
        search(orders, "Viola");
        RecyclerView history = orders.findViewById(R.id.mohRecyclerView);
        // Copy on the first "Viola" order asks for confirmation, then fills the customer selector
        // in the background, so the test waits for the target row before tapping it.
        history.getChildAt(0).findViewById(R.id.mohCopy).performClick();
        answer("Vuoi duplicare questo ordine?", DialogInterface.BUTTON_POSITIVE);
        RecyclerView customers = orders.findViewById(R.id.customerSelectorRecyclerView);
        TestSupport.await(() -> row(customers, R.id.customerName, GIALLE) != null);
        tap(row(customers, R.id.customerName, GIALLE));

        // Picking a customer closes the orders screen. It also makes that customer (code C0091)
        // the selected one, with the order's lines in its cart.
        assertTrue(orders.isFinishing());
        assertEquals("C0091", SessionManager.getSelectedCustomerCode(orders));
        float total = 0;
        for (CartArticle line : SessionManager.getCartArticles(orders)) {
            // The duplicated order has MAR300 at quantity 6, and its one other line at 24.
            assertEquals(line.getCode().equals("MAR300") ? 6 : 24, line.getQuantity());
            total += line.getTotal();
        }
        assertEquals(2, SessionManager.getCartArticles(orders).size());
        // The stored cart total must equal the sum of the line totals, within a float tolerance of
        // 0.001.
        assertEquals(total, SessionManager.getCartTotal(orders), 0.001);
        // The orders screen's result is handed back to the catalogue as if it had just returned.
        // The cart opened afterwards then shows both lines.
        shadowOf(catalog).receiveResult(orders.getIntent(), Activity.RESULT_OK, shadowOf(orders).getResultIntent());
        assertEquals(2, CartJobsTest.openCart(catalog).listAdapter.getItemCount());
    }

    /** The warning's Annulla keeps all as it was; its Duplica replaces the suspended cart by the order, the current cart being empty. */
    @Test
    public void duplicatingAnOrderForACustomerWithASuspendedOneWarnsThenReplacesIt() {
        // Adding an article for one customer and then selecting another leaves the first customer
        // (C0091) with a suspended cart, while the current cart (C0092) is empty.
        CatalogActivity catalog = CartJobsTest.login();
        CartJobsTest.selectCustomer(catalog, GIALLE);
        CartJobsTest.addArticle(catalog, 0);
        CartJobsTest.selectCustomer(catalog, VIOLA);
        ManageOrdersActivity orders = openOrders(catalog);
        search(orders, "Viola");
        ((RecyclerView) orders.findViewById(R.id.mohRecyclerView)).getChildAt(0).findViewById(R.id.mohCopy).performClick();
        answer("Vuoi duplicare questo ordine?", DialogInterface.BUTTON_POSITIVE);
        RecyclerView customers = orders.findViewById(R.id.customerSelectorRecyclerView);
        TestSupport.await(() -> row(customers, R.id.customerName, GIALLE) != null);
        String warning = "Cliente con ordine sospeso.\nProcedendo con la duplicazione, gli articoli inseriti nell'ordine in sospeso per questo cliente verranno cancellati.";
        tap(row(customers, R.id.customerName, GIALLE));
        // Annulla leaves everything unchanged, so the selected customer is still C0092, the one
        // chosen before the orders screen.
        answer(warning, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("C0092", SessionManager.getSelectedCustomerCode(orders));

        // A second tap on the same row brings the same warning again; this time it is accepted.
        tap(row(customers, R.id.customerName, GIALLE));
        answer(warning, DialogInterface.BUTTON_POSITIVE);
        assertTrue(orders.isFinishing());
        assertEquals("C0091", SessionManager.getSelectedCustomerCode(orders));
        assertEquals(2, SessionManager.getCartArticles(orders).size());
        assertEquals(6, SessionManager.getCartArticle(orders, "MAR300").getQuantity());
    }

    @Test
    public void suspendedOrderIsResumedAndAnotherDeleted() {
        // Both customers get one article each. The second is still selected, so only the first
        // one's cart counts as suspended.
        CatalogActivity catalog = CartJobsTest.login();
        CartJobsTest.selectCustomer(catalog, GIALLE);
        CartJobsTest.addArticle(catalog, 0);
        CartJobsTest.selectCustomer(catalog, VIOLA);
        CartJobsTest.addArticle(catalog, 0);

        ManageOrdersActivity orders = openOrders(catalog);
        orders.findViewById(R.id.suspendedTabButton).performClick();
        RecyclerView suspended = orders.findViewById(R.id.mosRecyclerView);
        idle(0);
        // Exactly one suspended row is expected: the customer who is not the current one.
        assertEquals(1, suspended.getChildCount());
        suspended.getChildAt(0).findViewById(R.id.mosContinue).performClick();
        answer("Riprendere ordine sospeso del cliente: Vernici Gialle srl Carla Gialli?", DialogInterface.BUTTON_POSITIVE);
        // Resuming finishes the screen only after its work has been posted back, so the test waits
        // for it.
        TestSupport.await(orders::isFinishing);
        assertEquals("C0091", SessionManager.getSelectedCustomerCode(orders));

        // After the resume, the roles swap: C0091 is current, so the other customer's cart is now
        // the suspended one.
        orders = openOrders(catalog);
        orders.findViewById(R.id.suspendedTabButton).performClick();
        RecyclerView suspended2 = orders.findViewById(R.id.mosRecyclerView);
        idle(0);
        assertEquals("Legnami Viola snc Marco Viola", text(suspended2.getChildAt(0), R.id.moCustomer));
        suspended2.getChildAt(0).findViewById(R.id.mosDelete).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation names the customer whose cart will go.
        assertTrue(shadowOf(delete).getMessage().toString().contains("Legnami Viola snc Marco Viola"));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, suspended2.getAdapter().getItemCount());
        // Deleting removes the row, and also empties C0092's cart, whose total drops to exactly
        // zero.
        assertEquals(0f, SessionManager.getCustomerCartTotal(orders, "C0092"), 0f);
    }

    @Test
    public void sentOrderIsListedAsSent() {
        // The order for C0091 is confirmed through checkout while online, so it should show as
        // sent, not queued.
        CatalogActivity catalog = CartJobsTest.login();
        CartJobsTest.selectCustomer(catalog, GIALLE);
        CartJobsTest.addArticle(catalog, 0);
        CartActivity cart = CartJobsTest.openCart(catalog);
        CheckoutJobsTest.toSummary(cart);
        CheckoutJobsTest.confirmOrder(cart);

        ManageOrdersActivity orders = openOrders(catalog);
        orders.findViewById(R.id.confirmedTabButton).performClick();
        RecyclerView sent = orders.findViewById(R.id.mocRecyclerView);
        idle(0);
        assertEquals(1, sent.getChildCount());
        assertEquals("Vernici Gialle srl", text(sent.getChildAt(0), R.id.moCustomer));
        // The status column reads "Inviato" for a sent order.
        assertEquals("Inviato", text(sent.getChildAt(0), R.id.moStatus));
    }

    /**
     * The drawer must be fully open before its "manageOrders" entry is tapped. open, from
     * CartJobsTest, then yields the orders activity that the catalogue started.
     */
    static ManageOrdersActivity openOrders(CatalogActivity catalog) {
        openDrawer(catalog);
        catalog.findViewById(R.id.manageOrders).performClick();
        return open(catalog, ManageOrdersActivity.class);
    }

    /** Taps the profile button; the drawer slides on drawn frames and fills itself once open. */
    static void openDrawer(CatalogActivity catalog) {
        // The catalogue must first finish any pending search (inSearch false) before the profile
        // button is tapped.
        TestSupport.await(() -> !catalog.inSearch);
        catalog.findViewById(R.id.buttonProfile).performClick();
        // A 1x1 canvas is enough because drawing is only used to advance the drawer's slide, not
        // to inspect pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms give about 960 ms of looper time. Unlike openSettings, this loop does
        // not stop early when the drawer is open.
        for (int i = 0; i < 60; i++) {
            idle(16);
            catalog.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Types into the customer search and waits out its 600 ms pause, which is timed on the wall clock. */
    static void search(ManageOrdersActivity orders, String text) {
        TestSupport.type(orders, R.id.customerSearch, text);
        // 700 ms is more than the 600 ms pause, and TestSupport.idle sleeps for real as well as
        // advancing the looper, covering both clocks.
        TestSupport.idle(700);
    }

    /**
     * Unlike TestSupport.idle, this moves only the looper's clock and never sleeps. With zero it
     * just runs the tasks already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
