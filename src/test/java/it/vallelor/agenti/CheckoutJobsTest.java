/*
 * Runs a whole order through the cart's checkout with Robolectric. A customer is chosen, an
 * article is added, a new delivery address is entered, and the summary totals are checked. The
 * order is then confirmed and the result passed back to the catalogue. The first test then syncs
 * and finds the order among past orders. The second test builds the customer on the device and
 * checks that this customer is gone from the local store once the order is sent. Login, customer
 * selection and cart opening come from CartJobsTest, and send() links the cart's result to the
 * catalogue by hand.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.TestSupport.answer;
import static it.vallelor.agenti.CartJobsTest.euro;
import static it.vallelor.agenti.CartJobsTest.open;
import static it.vallelor.agenti.CartJobsTest.tap;
import static it.vallelor.agenti.CartJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import it.vallelor.agenti.database.adapter.LocalCustomerAdapter;
import it.vallelor.agenti.library.SessionManager;

/** Job 19: checkout with a new delivery address, the order sent to the gateway and back as a past order after a sync; an order for a customer made on the device (job 12) drops that customer. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

    @Test
    public void orderIsSentCartEmptiedAndListedAfterTheNextSync() {
        CatalogActivity catalog = CartJobsTest.login();
        CartJobsTest.selectCustomer(catalog, CartJobsTest.GIALLE);
        CartJobsTest.addArticle(catalog, 0);
        CartActivity cart = CartJobsTest.openCart(catalog);
        // The total agrees with 49,00 less 10 %: 49 × 0.90 = 44.10.
        float total = 44.1f; // stubs/gateway/data.sql: AVV12 49,00 x 1, less Vernici Gialle's 10 %

        cart.findViewById(R.id.buttonSend).performClick();
        // The checkout panel appears asynchronously after Send, so the test waits for it before
        // reading the address list.
        TestSupport.await(() -> TestSupport.visible(cart, R.id.checkout));
        RecyclerView addresses = cart.findViewById(R.id.customer_shipping_recycler_view);
        // The first address row is the customer's own one.
        assertTrue(text(addresses.getChildAt(0), R.id.customerName).contains("Vernici Gialle srl"));
        tap(cart.findViewById(R.id.buttonNewCustomerShipping));
        // Saving the empty address form must be refused. The alert is answered so that the form
        // stays open for newAddress.
        tap(cart.findViewById(R.id.buttonSaveForm));
        answer("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti", DialogInterface.BUTTON_POSITIVE);
        newAddress(cart);
        TestSupport.type(cart, R.id.shippingNotes, "Consegna al mattino");
        tap(cart.findViewById(R.id.buttonSummary));
        assertEquals(euro(total), text(cart, R.id.summaryOrderTotal));
        // The new address brings a delivery charge of 15, so the grand total is 44.1 + 15 = 59.1.
        assertEquals(euro(15), text(cart, R.id.summaryShippingTotal));
        assertEquals(euro(total + 15), text(cart, R.id.summaryOrderShippingTotal));
        assertEquals("Consegna al mattino", text(cart, R.id.summaryShippingNotes));

        send(catalog, cart);
        // Once the order is sent, the stored cart must hold no articles and a zero total.
        assertEquals(0, SessionManager.getCartArticles(catalog).size());
        assertEquals(0f, SessionManager.getCartTotal(catalog), 0f);

        OrdersJobsTest.openDrawer(catalog);
        catalog.findViewById(R.id.settings).performClick();
        tap(catalog.findViewById(R.id.settingsNewSync));
        answer("Rieseguire la sync?", DialogInterface.BUTTON_POSITIVE);
        // The sync starts a SyncActivity, which in turn starts a new catalogue. The returned
        // catalogue is a fresh instance, so the orders are read from synced data.
        CatalogActivity synced = open(open(catalog, SyncActivity.class), CatalogActivity.class);
        ManageOrdersActivity orders = OrdersJobsTest.openOrders(synced);
        RecyclerView history = orders.findViewById(R.id.mohRecyclerView);
        // The first row of the history is the order just sent, with the gross total and no
        // delivery charge.
        assertEquals("Vernici Gialle srl Carla Gialli", text(history.getChildAt(0), R.id.moCustomer));
        assertEquals(euro(total), text(history.getChildAt(0), R.id.moTotal));
    }

    @Test
    public void orderForACustomerMadeOnTheDeviceClosesTheCartAndDropsTheLocalCustomer() {
        CatalogActivity catalog = CartJobsTest.login();
        catalog.findViewById(R.id.buttonCustomer).performClick();
        catalog.findViewById(R.id.customerSelectorButtonNew).performClick();
        // The business name, fiscal code, email and payment description are filled in; the
        // customer tests show a save with a missing or bad field is refused.
        TestSupport.type(catalog, R.id.newCustomerBusinessName, "Cantiere Nuovo");
        TestSupport.type(catalog, R.id.newCustomerFiscalCode, "RSSMRA80A01H501U");
        TestSupport.type(catalog, R.id.newCustomerEmail, "cantiere@example.com");
        TestSupport.type(catalog, R.id.newCustomerPaymentDescription, "Bonifico 30 gg");
        tap(catalog.findViewById(R.id.buttonSaveFormNewCustomer));
        // The code is read right after saving because the new customer becomes the selected one;
        // it is used at the end to look the customer up.
        String code = SessionManager.getSelectedCustomerCode(catalog);
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        TestSupport.settle(catalog);
        // The grid only fills once the catalogue has loaded for the new customer, and addArticle
        // needs cards to tap.
        TestSupport.await(() -> grid.getChildCount() > 0);
        CartJobsTest.addArticle(catalog, 0);
        CartJobsTest.addArticle(catalog, 1);
        CartActivity cart = CartJobsTest.openCart(catalog);

        cart.findViewById(R.id.buttonSend).performClick();
        TestSupport.await(() -> TestSupport.visible(cart, R.id.checkout));
        tap(cart.findViewById(R.id.buttonNewCustomerShipping));
        newAddress(cart);
        tap(cart.findViewById(R.id.buttonSummary));
        send(catalog, cart);
        // After the order is sent, the customer made on the device must no longer be in the local
        // customer store.
        assertNull(new LocalCustomerAdapter(catalog).findByCode(code));
    }

    private static void newAddress(CartActivity cart) {
        TestSupport.type(cart, R.id.newCustomerShippingBusinessName, "Cantiere Gialli");
        TestSupport.type(cart, R.id.newCustomerShippingAddress, "Via Nizza");
        TestSupport.type(cart, R.id.newCustomerShippingPostalCode, "10126");
        TestSupport.type(cart, R.id.newCustomerShippingCity, "Torino");
        TestSupport.type(cart, R.id.newCustomerShippingProvince, "TO");
        tap(cart.findViewById(R.id.buttonSaveForm));
        // A valid form closes and shows the shipping detail instead, which proves the save was
        // accepted.
        assertTrue(TestSupport.visible(cart, R.id.shippingDetail));
    }

    /** Checks out to the customer's own address, up to the summary. */
    static void toSummary(CartActivity cart) {
        cart.findViewById(R.id.buttonSend).performClick();
        TestSupport.await(() -> TestSupport.visible(cart, R.id.checkout));
        ((RecyclerView) cart.findViewById(R.id.customer_shipping_recycler_view)).getChildAt(0).performClick();
        tap(cart.findViewById(R.id.buttonSummary));
    }

    /** Confirms the order in the summary: the app sends it 100 ms later and closes the cart. */
    static void confirmOrder(CartActivity cart) {
        tap(cart.findViewById(R.id.buttonSendOrder));
        answer("Stai inviando l'ordine. Confermi?", DialogInterface.BUTTON_POSITIVE);
        // Idling 200 ms covers the delay before sending, and the wait that follows covers the send
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.await(cart::isFinishing);
    }

    /** Sends the order from the summary: the cart closes and the catalogue confirms it. */
    private static void send(CatalogActivity catalog, CartActivity cart) {
        confirmOrder(cart);
        // The cart's result is handed to the catalogue through the shadow as the result of the
        // cart's intent. The catalogue then shows the confirmation alert answered on the next
        // line.
        shadowOf(catalog).receiveResult(cart.getIntent(), Activity.RESULT_OK, shadowOf(cart).getResultIntent());
        answer("Ordine inviato correttamente.", DialogInterface.BUTTON_POSITIVE);
    }
}
