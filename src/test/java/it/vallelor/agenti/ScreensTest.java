package it.vallelor.agenti;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import it.vallelor.agenti.library.Constant;

/** The sync, cart and orders screens inflate with their controls; their pictures go to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    @Test
    public void syncCartAndOrdersScreensShowTheirControls() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE)
                .edit().putBoolean("tutorialCheck", false).commit();
        LoginActivity login = TestSupport.launch();
        TestSupport.type(login, R.id.textUsername, CartJobsTest.AGENT);
        TestSupport.type(login, R.id.textPassword, TestSupport.PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        SyncActivity sync = TestSupport.next(login, SyncActivity.class);
        assertTrue(TestSupport.visible(sync, R.id.loadingText));
        TestSupport.screenshot(sync, "sync");

        CatalogActivity catalog = CartJobsTest.open(sync, CatalogActivity.class);
        RecyclerView grid = catalog.findViewById(R.id.my_recycler_view);
        TestSupport.await(() -> !catalog.inSearch && grid.getChildCount() > 0);
        CartJobsTest.selectCustomer(catalog, CartJobsTest.VIOLA);
        CartJobsTest.addArticle(catalog, 0);
        CartActivity cart = CartJobsTest.openCart(catalog);
        assertTrue(TestSupport.visible(cart, R.id.buttonSend));
        assertTrue(TestSupport.visible(cart, R.id.totalCart));
        TestSupport.screenshot(cart, "cart");

        ManageOrdersActivity orders = OrdersJobsTest.openOrders(catalog);
        assertTrue(TestSupport.visible(orders, R.id.historyTabButton));
        assertTrue(TestSupport.visible(orders, R.id.customerSearch));
        TestSupport.screenshot(orders, "orders");
    }
}
