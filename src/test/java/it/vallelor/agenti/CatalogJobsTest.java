/*
 * Drives the catalogue screen through a Robolectric activity logged in as a customer and checks
 * its prices, paging, text search, filter drawer, view mode and detail popup. Each test starts
 * with open(), which leaves the first page laid out. Robolectric does not animate on its own, so
 * the helpers move time forward themselves. frames() and slide() advance the clock and let the
 * drawer and the value lists move. card() and layoutValues() force a layout so that rows exist as
 * child views before the test reads or taps them.
 */
package it.vallelor.agenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.library.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Catalogue jobs 6-10 as customer cliente1 (customer C0001 selected by the sync: discounts 10 + 5, last-year articles). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogJobsTest {

    /** Logs in, declines the tutorial offer and waits for the first page. */
    static CatalogActivity open() {
        // Logs in with the customer account, so the grid shows the prices and discounts of that
        // customer.
        CatalogActivity catalog = TestSupport.login(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        // The latest dialog here is the tutorial offer; pressing its No button leaves the
        // catalogue free for the test.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCustomDialogNo).performClick();
        TestSupport.settle(catalog);
        return catalog;
    }

    /** Lets the clock run for ms, with the drawer sliding as it does on each frame. */
    static void frames(CatalogActivity catalog, int ms) {
        // Runs in 20 ms steps, so 600 ms gives 30 steps and 400 ms gives 20. A value below 20
        // still runs one step, because the check is made before each step.
        for (int t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The drawer only moves when computeScroll is called, which normally happens on a
            // drawn frame, so each step calls it by hand to move the drawer a little further.
            catalog.drawerLayout.computeScroll();
        }
    }

    static String text(View parent, int id) {
        // Turns non-breaking spaces into plain ones so that a shown value such as a price with a
        // non-breaking gap before the euro sign equals a literal typed with an ordinary space.
        return ((TextView) parent.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    static RecyclerView grid(CatalogActivity catalog) {
        return catalog.findViewById(R.id.my_recycler_view);
    }

    /** Scrolls the grid so that the row at position is laid out and returns it. */
    static View card(CatalogActivity catalog, int position) {
        grid(catalog).scrollToPosition(position);
        // The scroll only takes effect once the main looper runs the layout it posted; without
        // this idle the view holder below would still be missing.
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // position past the end of the list fails here with a NullPointerException.
        return grid(catalog).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of a filter value list that shows label (the list slides in, so it is laid out here). */
    static void tapValue(CatalogActivity catalog, String label) {
        // A height of 2000 is tall enough to lay out every row of the value lists used here, so
        // each value is a child view and can be found by the loop.
        RecyclerView values = layoutValues(catalog, 2000);
        for (int i = 0; i < values.getChildCount(); i++) {
            // The label is trimmed because the row text may carry padding spaces; the first row
            // whose label matches is the one tapped.
            if (text(values.getChildAt(i), R.id.catalogFiltersValueLabel).trim().equals(label)) {
                values.getChildAt(i).performClick();
                return;
            }
        }
        // Reaching this point means no laid-out row showed the label, so the test fails with the
        // label named.
        throw new AssertionError("no filter value " + label);
    }

    /** Lays the filter value list out at that height, as the screen does. */
    static RecyclerView layoutValues(CatalogActivity catalog, int height) {
        RecyclerView values = catalog.findViewById(R.id.filter_values);
        // Both measure specs are EXACTLY, so the list takes exactly 300 by height pixels whatever
        // its layout parameters say. That fixes how many rows fit, which the short-screen test
        // depends on.
        values.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        values.layout(0, 0, 300, height);
        return values;
    }

    static void openFilters(CatalogActivity catalog) {
        catalog.findViewById(R.id.buttonFilter).performClick();
        // Gives the drawer 600 ms of frames to slide fully open before the assertion checks it.
        frames(catalog, 600);
        assertTrue(catalog.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The events are handed straight to the view's own touch listener instead of going through
        // dispatch, so only the listener's swipe logic is exercised.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        // All three events share one down time and a fixed y of 300, so the gesture is a flat
        // horizontal stroke of 60 ms with a midway move. A stroke from 600 to 100 goes left and
        // one from 100 to 600 goes right.
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void gridShowsCustomerPricesAndScrollsToTheNextPage() throws Exception {
        CatalogActivity catalog = open();
        View first = card(catalog, 0);
        assertEquals("AVV12", text(first, R.id.articleTitle));
        // The discounted price agrees with 49,00 less 10 % and then 5 %: 49 × 0.90 = 44.10, and
        // 44.10 × 0.95 = 41.895, which is shown as 41,89.
        assertEquals("49,00 €", text(first, R.id.articleFirstPricePrice));
        assertEquals("Scontato", text(first, R.id.articleSecondPriceLabel));
        assertEquals("41,89 €", text(first, R.id.articleSecondPricePrice));
        assertEquals("Sconti: 10 + 5 + 0", text(catalog.getWindow().getDecorView(), R.id.discountText));
        TestSupport.screenshot(catalog, "catalog");
        // The first page holds 60 articles.
        assertEquals(60, grid(catalog).getAdapter().getItemCount());

        // Bringing the last row of the first page into view is what asks for the next page.
        card(catalog, 59);
        // The next page adds 24 articles, so the count rises from 60 to 84. Waiting for inSearch
        // to clear as well makes sure the load has ended.
        TestSupport.await(() -> !catalog.inSearch && grid(catalog).getAdapter().getItemCount() == 84);
        assertEquals("ZOC090", text(card(catalog, 83), R.id.articleTitle));
        // One more load finds no further articles, and the app reports this with the toast.
        TestSupport.await(() -> !catalog.inSearch && "Articoli finiti".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void textSearchFiltersAfterThePauseAndResetBringsAllBack() {
        CatalogActivity catalog = open();
        // Typing alone does not filter the grid. The search runs after the typing pause, which
        // settle() lets pass.
        TestSupport.type(catalog, R.id.articleSearch, "gomma n. 4");
        TestSupport.settle(catalog);
        assertEquals(10, grid(catalog).getAdapter().getItemCount());
        assertEquals("ZOC040", text(card(catalog, 0), R.id.articleTitle));

        // The reset button must also clear the stored filter text, not only the box; the next
        // assertion checks that.
        catalog.findViewById(R.id.resetArticleSearch).performClick();
        TestSupport.settle(catalog);
        assertEquals("", SessionManager.getArticleFilterText(catalog));
        assertEquals(60, grid(catalog).getAdapter().getItemCount());
    }

    @Test
    public void filtersDrawerAppliesCountsResetsAndDiscards() {
        CatalogActivity catalog = open();
        openFilters(catalog);
        // Each filter voice opens its own value list, which slides in. tapValue lays that list
        // out, so taps right after the click find its rows.
        catalog.findViewById(R.id.filter_voice_letter).performClick();
        tapValue(catalog, "T");
        tapValue(catalog, "M");
        catalog.findViewById(R.id.popupBack).performClick();
        frames(catalog, 400);
        // The two letters were ticked as T and then M, but the voice shows them sorted and joined
        // with a comma.
        assertEquals("M, T", text(catalog.findViewById(R.id.filter_voice_letter), R.id.catalogFiltersVoiceValue));
        catalog.findViewById(R.id.filter_voice_oldyear).performClick();
        tapValue(catalog, "Attivo");
        frames(catalog, 400);
        catalog.findViewById(R.id.popupGo).performClick();
        frames(catalog, 400);
        TestSupport.await(() -> !catalog.inSearch);
        // The badge counts filter voices and not values: two letters and the last-year flag give
        // 2.
        assertEquals("2", text(catalog.findViewById(R.id.buttonFilter), R.id.iconButtonLabel));
        // Only three articles pass both filters, which leaves M-codes first and a T-code second.
        assertEquals(3, grid(catalog).getAdapter().getItemCount());
        assertTrue(text(card(catalog, 0), R.id.articleTitle).startsWith("MAR"));
        assertEquals("TRA18", text(card(catalog, 1), R.id.articleTitle));
        assertTrue(card(catalog, 0).findViewById(R.id.articleOldyear).isShown());

        openFilters(catalog);
        // Reset clears every applied filter, so the badge goes empty and the full first page of 60
        // comes back.
        catalog.findViewById(R.id.popupReset).performClick();
        frames(catalog, 400);
        TestSupport.await(() -> !catalog.inSearch);
        assertEquals("", text(catalog.findViewById(R.id.buttonFilter), R.id.iconButtonLabel));
        assertEquals(60, grid(catalog).getAdapter().getItemCount());

        openFilters(catalog);
        catalog.findViewById(R.id.filter_voice_letter).performClick();
        tapValue(catalog, "Z");
        catalog.findViewById(R.id.popupBack).performClick();
        frames(catalog, 400);
        // Closing the drawer without Go must throw away the letter ticked in this round, so no
        // letters are stored.
        catalog.catalogFilters.findViewById(R.id.popupClose).performClick();
        frames(catalog, 400);
        assertTrue(!catalog.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertTrue(SessionManager.getArticleFilterLetters(catalog).isEmpty());
    }

    /** A value list and a second-level category list each slide in once and then stop (an endless slide keeps the looper busy). */
    @Test
    public void valueListsSlideInOnceAndStop() {
        CatalogActivity catalog = open();
        openFilters(catalog);
        catalog.findViewById(R.id.filter_voice_letter).performClick();
        // Fails if the value list keeps posting work for a whole second, as an animation that
        // never ends would.
        slide(1000);
        catalog.findViewById(R.id.popupBack).performClick();
        frames(catalog, 400);
        catalog.findViewById(R.id.filter_voice_category).performClick();
        frames(catalog, 400);
        tapValue(catalog, "Utensili");
        // The category value Utensili opens a second-level list, whose slide-in is checked in the
        // same way.
        slide(1000);
        assertTrue(catalog.findViewById(R.id.filter_sub_values).isShown());
    }

    /** Lets ms pass 20 ms at a time, running the main looper's due tasks one by one, and fails if they never run out. */
    static void slide(int ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int t = 0; t < ms; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // isIdle is true once no task is due at the current clock. Tasks posted for later wait
            // for the next 20 ms step.
            for (int tasks = 0; !looper.isIdle(); tasks++) {
                // Allows at most 1000 due tasks within one 20 ms step; more than that means a task
                // keeps posting itself again at once.
                assertTrue("the slide never stops", tasks < 1000);
                looper.runOneTask();
            }
        }
    }

    @Test
    public void priceFilterOffersNoLetters() {
        CatalogActivity catalog = open();
        openFilters(catalog);
        catalog.findViewById(R.id.filter_voice_price).performClick();
        // The price voice has no letters to offer, so its value list is empty.
        assertEquals(0, ((RecyclerView) catalog.findViewById(R.id.filter_values)).getAdapter().getItemCount());
    }

    @Test
    public void tickedValueScrolledOffAndBackIsUntickedByTheNextTap() {
        CatalogActivity catalog = open();
        openFilters(catalog);
        catalog.findViewById(R.id.filter_voice_letter).performClick();
        tapValue(catalog, "T");
        // a short screen shows the first letters only: T's row goes, and is bound again when it comes back
        layoutValues(catalog, 100);
        // Only the row for T was recycled. tapValue lays the list out at 2000 again, which binds T
        // afresh, and the tap must then read its ticked state from the stored choice and untick
        // it.
        tapValue(catalog, "T");
        // The ticked letters are read from the store kept under temp, which holds choices that Go
        // has not yet applied.
        assertTrue(SessionManager.getArticleFilterLetters(catalog, "temp").isEmpty());
    }

    @Test
    public void untickedLastYearIsNotAppliedByGo() {
        CatalogActivity catalog = open();
        openFilters(catalog);
        catalog.findViewById(R.id.filter_voice_oldyear).performClick();
        tapValue(catalog, "Attivo");
        frames(catalog, 400);
        catalog.findViewById(R.id.filter_voice_oldyear).performClick();
        // A second tap on the same value unticks it, so nothing is left for Go to apply.
        tapValue(catalog, "Attivo");
        frames(catalog, 400);
        catalog.findViewById(R.id.popupGo).performClick();
        frames(catalog, 400);
        TestSupport.await(() -> !catalog.inSearch);
        // Because the value was unticked before Go, neither the stored last-year filter nor the
        // badge may show it.
        assertEquals("", SessionManager.getArticleFilterOldyear(catalog));
        assertEquals("", text(catalog.findViewById(R.id.buttonFilter), R.id.iconButtonLabel));
    }

    @Test
    public void settingsToggleSwitchesFlatAndGroupedViewAndVariantsListOpens() {
        CatalogActivity catalog = open();
        catalog.findViewById(R.id.buttonProfile).performClick();
        frames(catalog, 600);
        catalog.findViewById(R.id.settings).performClick();
        frames(catalog, 600);
        // The first toggle switches to show mode 1, where each variant is a card of its own, so
        // position 5 holds a single CIL article.
        catalog.findViewById(R.id.settingsShowIcon).performClick();
        TestSupport.await(() -> !catalog.inSearch);
        assertEquals(1, SessionManager.getShowMode(catalog));
        assertEquals("CIL40", text(card(catalog, 5), R.id.articleTitle));

        // The second toggle returns to the grouped view. The 1200 ms idle lets the settings panel
        // finish before its close button is pressed.
        catalog.findViewById(R.id.settingsShowIcon).performClick();
        TestSupport.await(() -> !catalog.inSearch);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        catalog.findViewById(R.id.userSettings).findViewById(R.id.popupClose).performClick();
        View cylinders = card(catalog, 4);
        assertTrue(text(cylinders, R.id.articleTitle).startsWith("CIL"));
        // In the grouped view the CIL card has a variant button that opens the variant list for
        // the group. This group has two variants.
        cylinders.findViewById(R.id.variantButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(catalog.findViewById(R.id.articleGroup).isShown());
        assertTrue(text(catalog.findViewById(R.id.articleGroup), R.id.agCode).startsWith("Lista Varianti CIL"));
        assertEquals(2, ((RecyclerView) catalog.findViewById(R.id.agRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void detailPopupSwipesToNextAndPreviousArticle() {
        CatalogActivity catalog = open();
        // A tap on the left column of a card opens the detail popup for that article.
        card(catalog, 0).findViewById(R.id.leftColumn).performClick();
        View detail = catalog.findViewById(R.id.articleDetail);
        assertTrue(detail.isShown());
        assertEquals("AVV12", text(detail, R.id.articleTitle));
        assertEquals("Avvitatore compatto 12 V", text(detail, R.id.articleDescription));

        // A left swipe moves to the next article in the grid, which is BUL8, and a right swipe
        // returns to AVV12.
        swipe(detail, 600, 100);
        assertEquals("BUL8", text(detail, R.id.articleTitle));
        swipe(detail, 100, 600);
        assertEquals("AVV12", text(detail, R.id.articleTitle));
        // AVV12 is the first article, so a further right swipe has nothing before it and the popup
        // keeps showing it.
        swipe(detail, 100, 600);
        assertEquals("AVV12", text(detail, R.id.articleTitle));
    }
}
