/*
 * Robolectric tests for the catalogue card: the last-year price toggle, quantity steps and typed
 * quantities, manual prices, and adding to the cart from a card, a variant row or the detail
 * panel. Each test builds the catalogue with CustomerJobsTest's helpers, picks a customer, and
 * drives the card's views directly. It then checks the card's text and the cart line in
 * SessionManager. The local helpers search, read a field with non-breaking spaces made plain, and
 * type a value then press Done. That is the order the app needs before it takes a typed value.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.CustomerJobsTest.card;
import static it.vallelor.agenti.CustomerJobsTest.catalogue;
import static it.vallelor.agenti.CustomerJobsTest.item;
import static it.vallelor.agenti.CustomerJobsTest.label;
import static it.vallelor.agenti.CustomerJobsTest.pick;
import static it.vallelor.agenti.CustomerJobsTest.tap;
import static it.vallelor.agenti.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.vallelor.agenti.library.SessionManager;

/** Jobs 14-15: last-year prices and putting articles in the cart. */
@RunWith(RobolectricTestRunner.class)
public class CartAddJobsTest {

    @Test
    public void lastYearToggleAndPrice() {
        // No customer is picked yet when the first test starts, so tapping the card here is what
        // raises the "Seleziona cliente!" alert.
        CatalogActivity catalog = catalogue();
        pick(catalog, "C0001");
        search(catalog, "TRA18");
        // The old-year box stays hidden until the last-year button is pressed, so the test first
        // proves it starts hidden.
        assertFalse(card(catalog, "TRA18").findViewById(R.id.articleOldyear).isShown());
        catalog.findViewById(R.id.buttonLastYear).performClick();
        View card = card(catalog, "TRA18");
        assertTrue(card.findViewById(R.id.articleOldyear).isShown());
        assertTrue(text(card, R.id.articleOldyearLabel), text(card, R.id.articleOldyearLabel).startsWith("84,00 €"));

        // Tapping the old-year box copies that price into the editable price, with a decimal
        // point. The line held under "temp" is flagged as carrying last year's price before
        // anything is added to the cart.
        card.findViewById(R.id.articleOldyear).performClick();
        assertEquals("84.00", text(card, R.id.articlePriceEdit));
        assertTrue(SessionManager.getCartArticle(catalog, "TRA18", "temp").isLastYearPrice());
        // Tapping the total container puts the line in the cart, and the cart button then shows
        // the cart total.
        card.findViewById(R.id.articleTotalContainer).performClick();
        assertEquals("84,00 €", label(catalog, R.id.buttonCart));
    }

    @Test
    public void cardStepsTypedQuantityManualPriceAndAdd() {
        CatalogActivity catalog = catalogue();
        // Tapping add before any customer is picked must only warn.
        card(catalog, "CAC6").findViewById(R.id.articleAddInner).performClick();
        assertEquals("Seleziona cliente!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        pick(catalog, "C0003");
        View card = card(catalog, "CAC6");
        // Add inner, add box, then remove inner leaves 30 pieces, as the next line checks.
        card.findViewById(R.id.articleAddInner).performClick();
        card.findViewById(R.id.articleAddBox).performClick();
        card.findViewById(R.id.articleRemoveInner).performClick();
        assertEquals("30", text(card, R.id.articleQuantity));
        // A typed 40 is not a valid step, so it is rounded up to 42 with a toast; 42 × 3,57 gives
        // 149,94 €.
        enter(card, R.id.articleQuantity, "40");
        assertEquals("La quantità è stata arrotondata al valore corretto.", ShadowToast.getTextOfLatestToast());
        assertEquals("42", text(card, R.id.articleQuantity));
        assertEquals("149,94 €", text(card, R.id.articleTotalPrice));

        // A manual price of 3 gives 42 × 3 = 126,00 €. The reset button then restores the list
        // price 3.57.
        enter(card, R.id.articlePriceEdit, "3");
        assertEquals("126,00 €", text(card, R.id.articleTotalPrice));
        card.findViewById(R.id.articlePriceReset).performClick();
        assertEquals("3.57", text(card, R.id.articlePriceEdit));
        card.findViewById(R.id.articleTotalContainer).performClick();
        assertEquals(42, SessionManager.getCartArticle(catalog, "CAC6").getQuantity());
        assertEquals("149,94 €", label(catalog, R.id.buttonCart));

        // a price with the decimal comma the card shows, a lone separator (no price), then 0 pieces
        enter(card, R.id.articlePriceEdit, "3,5");
        assertEquals("147,00 €", text(card, R.id.articleTotalPrice));
        enter(card, R.id.articlePriceEdit, ".");
        assertEquals("3.50", text(card, R.id.articlePriceEdit));
        // Zero pieces is not kept: the quantity falls back to 6, and 6 × 3,50 gives 21,00 €.
        enter(card, R.id.articleQuantity, "0");
        assertEquals("6", text(card, R.id.articleQuantity));
        assertEquals(6, SessionManager.getCartArticle(catalog, "CAC6", "temp").getQuantity());
        assertEquals("21,00 €", text(card, R.id.articleTotalPrice));
    }

    @Test
    public void addFromVariantRowAndDetail() {
        CatalogActivity catalog = catalogue();
        pick(catalog, "C0003");
        search(catalog, "MAR300");
        card(catalog, "MAR300").findViewById(R.id.variantButton).performClick();
        // Position 1 in the variant list is MAR500, the row the rest of the test works on.
        View row = item(catalog.findViewById(R.id.agRecyclerView), 1);
        assertEquals("MAR500", text(row, R.id.articleTitle));
        row.findViewById(R.id.articleAddInner).performClick();
        row.findViewById(R.id.articleTotalContainer).performClick();
        assertEquals(2, SessionManager.getCartArticle(catalog, "MAR500").getQuantity());
        EditText price = row.findViewById(R.id.articlePriceEdit);
        // Next with no new text must leave the price alone before the real entry that follows.
        price.requestFocus();
        price.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Adding one inner gave 2 pieces, so 13,5 each gives 27,00 €.
        enter(row, R.id.articlePriceEdit, "13,5");
        assertEquals("27,00 €", text(row, R.id.articleTotalPrice));

        row.findViewById(R.id.articleImageContainer).performClick();
        View detail = catalog.findViewById(R.id.articleDetail);
        assertEquals("MAR500", text(detail, R.id.articleTitle));
        // The box button is reached with a touch event rather than performClick. After it the line
        // holds 8 pieces, so 12,5 gives 100,00 € and the cart line reads 8.
        tap(detail.findViewById(R.id.articleAddBox));
        enter(detail, R.id.articlePriceEdit, "12,5");
        assertEquals("100,00 €", text(detail, R.id.articleTotalPrice));
        detail.findViewById(R.id.articleTotalContainer).performClick();
        assertEquals(8, SessionManager.getCartArticle(catalog, "MAR500").getQuantity());
    }

    /**
     * Types into the catalogue search and waits until the search has settled, so the cards are
     * current before they are looked up.
     */
    static void search(CatalogActivity catalog, String text) {
        TestSupport.type(catalog, R.id.articleSearch, text);
        TestSupport.settle(catalog);
    }

    /**
     * Prices are formatted with a non-breaking space before the euro sign. Turning it into a plain
     * space lets the literals above be written as "84,00 €".
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** Focuses the field, types the value and presses Done, as the keyboard does. */
    static void enter(View parent, int id, String value) {
        EditText field = parent.findViewById(id);
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // idle(0) runs the tasks the Done action posted, so the field and the total are updated
        // before the caller asserts.
        idle(0);
    }
}
