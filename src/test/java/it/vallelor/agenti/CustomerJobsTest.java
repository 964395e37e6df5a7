/*
 * Tests the agent's customer picker in the catalogue, where a customer is chosen, created or
 * cleared. Switching customers or clearing the choice must save the open order as suspended and
 * empty the cart. A customer created on the device must also survive a new sync. Robolectric does
 * not lay out lists or run alerts on its own, so the helpers scroll one position at a time and
 * idle the looper before reading rows. alerts are read and answered through ShadowAlertDialog, and
 * taps are sent as real touch events. open() picks the next started activity of a type out of the
 * application's queue.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.library.SessionManager;

/** Jobs 11-13: choosing, creating and dropping the customer an agent works for. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    @Test
    public void pickingAnotherCustomerSuspendsTheOrder() {
        // The agent has no customer selected yet, so the customer picker starts empty.
        CatalogActivity catalog = catalogue();
        catalog.findViewById(R.id.buttonCustomer).performClick();
        TestSupport.type(catalog, R.id.customerSelectorTextSearch, "verdi");
        // The picker filters after a pause; 700 ms lets the search run before the list is read.
        idle(700);
        RecyclerView list = catalog.findViewById(R.id.customerSelectorRecyclerView);
        assertEquals("[C0001 - Ferramenta Verdi srl Giorgio Verdi]", names(list).toString());
        // Picking a customer relabels the customer button with that name and shows the reset
        // button beside it.
        tap(row(list, "C0001"));
        assertEquals("Ferramenta Verdi srl Giorgio Verdi", label(catalog, R.id.buttonCustomer));
        assertTrue(TestSupport.visible(catalog, R.id.buttonCustomerReset));
        TestSupport.settle(catalog);

        // A tap on the total area of a card adds the article, so an order is open when the
        // customer changes.
        card(catalog, "CAC6").findViewById(R.id.articleTotalContainer).performClick();
        catalog.findViewById(R.id.buttonCustomer).performClick();
        // The search text from before still filters the list, so it is cleared to bring the other
        // customer back into the list.
        catalog.findViewById(R.id.customerSelectorResetArticleSearch).performClick();
        tap(row(list, "C0002"));
        // The switch waits for the confirmation alert; until it is answered the selection stays on
        // the first customer.
        assertEquals("C0001", SessionManager.getSelectedCustomerCode(catalog));
        confirm("Selezionando un nuovo cliente l'attuale ordine sarà salvato");
        assertEquals("C0002", SessionManager.getSelectedCustomerCode(catalog));
        assertEquals("Edilcasa snc Anna Neri", label(catalog, R.id.buttonCustomer));
        // Confirming suspends the first customer's order: its code is listed as suspended, the
        // badge counts 1 and the new customer's cart shows zero.
        assertEquals(Arrays.asList("C0001"), Arrays.asList(SessionManager.getSuspendedCustomerCodes(catalog)));
        assertEquals("1", ((TextView) catalog.findViewById(R.id.suspendedCount)).getText().toString());
        assertEquals("0,00 €", label(catalog, R.id.buttonCart));
    }

    @Test
    public void newCustomerIsCheckedSavedSelectedAndKeptAcrossASync() {
        CatalogActivity catalog = catalogue();
        catalog.findViewById(R.id.buttonCustomer).performClick();
        catalog.findViewById(R.id.customerSelectorButtonNew).performClick();
        TestSupport.type(catalog, R.id.newCustomerVat, "IT123");
        TestSupport.type(catalog, R.id.newCustomerEmail, "not-a-mail");
        tap(catalog.findViewById(R.id.buttonSaveFormNewCustomer));
        // An invalid VAT number and email, with the name missing, are refused by an alert and
        // nothing is selected.
        assertEquals("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti", message());
        assertNull(SessionManager.getSelectedCustomerCode(catalog));

        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.type(catalog, R.id.newCustomerBusinessName, "Ferramenta Nuova");
        // The VAT field is emptied and a fiscal code given instead; this set of fields is
        // accepted.
        TestSupport.type(catalog, R.id.newCustomerVat, "");
        TestSupport.type(catalog, R.id.newCustomerFiscalCode, "RSSMRA80A01H501U");
        TestSupport.type(catalog, R.id.newCustomerEmail, "nuova@example.com");
        TestSupport.type(catalog, R.id.newCustomerPaymentDescription, "Contanti");
        tap(catalog.findViewById(R.id.buttonSaveFormNewCustomer));
        String code = SessionManager.getSelectedCustomerCode(catalog);
        // Codes of customers made on the device start with NUOVO_, and the new customer is
        // selected straight away.
        assertTrue(code, code.startsWith("NUOVO_"));
        assertEquals("Ferramenta Nuova", label(catalog, R.id.buttonCustomer));
        assertFalse(TestSupport.visible(catalog, R.id.customerSelector));

        catalog.findViewById(R.id.buttonProfile).performClick();
        // The profile drawer only opens when frames are drawn, so the settings entry cannot be
        // clicked before this.
        frames(catalog);
        catalog.findViewById(R.id.settings).performClick();
        tap(catalog.findViewById(R.id.settingsNewSync));
        confirm("Rieseguire la sync?");
        SyncActivity sync = open(SyncActivity.class);
        // The sync screen must finish before the catalogue it starts is opened.
        TestSupport.await(sync::isFinishing);
        CatalogActivity after = open(CatalogActivity.class);
        TestSupport.settle(after);
        // After the sync the selection still points at the customer made on the device, and the
        // customer store holds it under that code.
        assertEquals(code, SessionManager.getSelectedCustomerCode(after));
        assertEquals("Ferramenta Nuova", new CustomerAdapter(after).findByCode(code).getCompleteName());
        after.findViewById(R.id.buttonCustomer).performClick();
        // row throws if no row starts with the code, so this call is itself the check that the
        // picker still lists the customer.
        row(after.findViewById(R.id.customerSelectorRecyclerView), code);
    }

    @Test
    public void deselectingTheCustomerSuspendsTheOrder() {
        CatalogActivity catalog = catalogue();
        pick(catalog, "C0001");
        card(catalog, "CAC6").findViewById(R.id.articleTotalContainer).performClick();
        catalog.findViewById(R.id.buttonCustomerReset).performClick();
        // Clearing the customer needs the same confirmation as a switch, and it also suspends the
        // open order and empties the cart.
        confirm("Stai deselezionando il cliente, se procedi l'ordine verrà sospeso ed il carrello svuotato");
        assertNull(SessionManager.getSelectedCustomerCode(catalog));
        assertEquals("Seleziona cliente", label(catalog, R.id.buttonCustomer));
        assertFalse(TestSupport.visible(catalog, R.id.buttonCustomerReset));
        assertEquals(Arrays.asList("C0001"), Arrays.asList(SessionManager.getSuspendedCustomerCodes(catalog)));
        assertEquals("0,00 €", label(catalog, R.id.buttonCart));
    }

    /** Logs the agent in and declines the tutorial, as a new user does; waits for the first page. */
    static CatalogActivity catalogue() {
        // Same steps as in the catalogue tests, but with the agent account, which starts with no
        // customer selected.
        CatalogActivity catalog = TestSupport.login(TestSupport.AGENT, TestSupport.PASSWORD);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCustomDialogNo).performClick();
        TestSupport.settle(catalog);
        return catalog;
    }

    /**
     * Opens the next started activity of that type. Finished activities are not destroyed under
     * Robolectric, so the first sync screen stays registered and starts further catalogues: skip them.
     */
    static <T extends Activity> T open(Class<T> type) {
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] found = new Intent[1];
        TestSupport.await(() -> {
            Intent next;
            // Drains every queued intent on each try, keeping the last one of the wanted type, so
            // that intents for other screens are thrown away. The wait repeats until a matching
            // one has turned up.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : found[0];
            }
            return found[0] != null;
        });
        // setup() runs the activity through create, start and resume, so the returned screen is
        // ready to use.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Opens the selector and taps the row of the customer with that code. */
    static void pick(CatalogActivity catalog, String code) {
        catalog.findViewById(R.id.buttonCustomer).performClick();
        tap(row(catalog.findViewById(R.id.customerSelectorRecyclerView), code));
        TestSupport.settle(catalog);
    }

    static View row(RecyclerView list, String code) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = item(list, i);
            // Matching the code followed by a space stops one code from matching another that
            // starts with it. Every row is scrolled into view in turn until one matches.
            if (((TextView) row.findViewById(R.id.customerName)).getText().toString().startsWith(code + " ")) {
                return row;
            }
        }
        throw new AssertionError("no row " + code);
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) item(list, i).findViewById(R.id.customerName)).getText().toString());
        }
        return names;
    }

    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.await(() -> {
            // Each try lets 20 ms pass so the layout posted by the scroll can run, and stops once
            // the row is bound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The catalogue card of that article, scrolled into view. */
    static View card(CatalogActivity catalog, String code) {
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View card = item(grid, i);
            if (code.equals(((TextView) card.findViewById(R.id.articleTitle)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + code);
    }

    static String label(CatalogActivity catalog, int button) {
        // Non-breaking spaces are made plain, as in the catalogue tests, so amounts such as 0,00 €
        // compare with a literal.
        return ((TextView) catalog.findViewById(button).findViewById(R.id.iconButtonLabel)).getText().toString().replace('\u00a0', ' ');
    }

    static String message() {
        // Runs pending tasks first so that an alert posted by the last action is already shown
        // when it is read.
        idle(0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Checks the start of the latest alert's message and presses its positive button. */
    static void confirm(String message) {
        // On failure the assertion reports the alert's actual message.
        assertTrue(message(), message().startsWith(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Draws frames, which is what moves a drawer open under Robolectric. */
    static void frames(CatalogActivity catalog) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty draws with 20 ms between them give the drawer about 400 ms to slide open.
        for (int i = 0; i < 20; i++) {
            idle(20);
            catalog.getWindow().getDecorView().draw(canvas);
        }
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // as on a device, a view that does not take the press gets no release
        if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        idle(0);
    }
}
