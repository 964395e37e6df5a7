/*
 * Robolectric tests for the catalogue's tutorial, the image download and caching, and the Back
 * button. The tutorial test logs in as a customer and walks the tutorial dialogs with tap. tap
 * clicks a button, lets 600 ms pass, and returns whichever dialog is now latest, since each step
 * replaces the one before. The image test polls the first card and the detail panel until a bitmap
 * is drawn. It then checks the files on disk and the memory and disk cache entries. It also checks
 * that repeated cache reads and writes leave the count of open file descriptors nearly unchanged.
 */
package it.vallelor.agenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Catalogue tutorial (31), images (32) and Back (35), as customer cliente1. */
@RunWith(RobolectricTestRunner.class)
public class CatalogExtrasJobsTest {

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textViewCustomDialogTitle)).getText().toString();
    }

    private static Dialog tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // 600 ms lets the dialog change finish before the latest dialog is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tutorialStepsGoForwardAndBack() {
        CatalogActivity catalog = TestSupport.login(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        TestSupport.settle(catalog);
        // Building the first card is what brings up the offer dialog; the offer has a checkbox the
        // steps lack.
        CatalogJobsTest.card(catalog, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.checkBoxCustomDialog));
        Dialog step = tap(offer, R.id.buttonCustomDialogSi);
        assertEquals(catalog.getString(R.string.catalogo), title(step));
        // Next goes forward twice, then Previous comes back one step. This checks that both
        // directions move one title at a time.
        step = tap(step, R.id.buttonCustomDialogProssimo);
        assertEquals(catalog.getString(R.string.box_prodotto), title(step));
        step = tap(step, R.id.buttonCustomDialogProssimo);
        assertEquals(catalog.getString(R.string.quantita_inner), title(step));
        step = tap(step, R.id.buttonCustomDialogPrecedente);
        assertEquals(catalog.getString(R.string.box_prodotto), title(step));
        step.findViewById(R.id.customDialogTermina).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(step.isShowing());
        TestSupport.await(() -> !catalog.inSearch);
        // Closing the tutorial leaves show mode 0.
        assertEquals(0, it.vallelor.agenti.library.SessionManager.getShowMode(catalog));
    }

    private static boolean shown(ImageView image) {
        // An image counts as shown only when it holds a bitmap drawable with a bitmap; a
        // placeholder of another type does not.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void imagesAreDownloadedCachedAndShownInCardAndDetail() {
        CatalogActivity catalog = CatalogJobsTest.open();
        // Each poll moves the main looper on by 100 ms, so posted image work gets to run.
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shown(CatalogJobsTest.card(catalog, 0).findViewById(R.id.articleImage));
        });
        // The card's image is saved under images400. The same key then sits in the memory cache,
        // and in the thumbnail disk cache with a ".0" suffix.
        assertTrue(new File(catalog.getFilesDir(), "images400/img0010.png.webp").length() > 0);
        assertNotNull(catalog.getBitmapFromMemCache("img0010_png_webp1"));
        assertTrue(new File(catalog.getDiskCacheDir(catalog, "thumbnails"), "img0010_png_webp1.0").exists());
        // reading the disk cache, and writing to it a key that it has and one that it lacks, leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            Bitmap cached = catalog.getBitmapFromDiskCache("img0010_png_webp1");
            catalog.addBitmapToCache("img0010_png_webp1", cached);
            catalog.addBitmapToCache("copy" + i, cached);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        CatalogJobsTest.card(catalog, 0).findViewById(R.id.leftColumn).performClick();
        ImageView full = catalog.findViewById(R.id.articleDetail).findViewById(R.id.articleImage);
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shown(full);
        });
        // The detail panel fetches its own copy into images, apart from the card's images400.
        assertTrue(new File(catalog.getFilesDir(), "images/img0010.png.webp").length() > 0);
    }

    @Test
    public void backClosesThePopupThenTwoQuickBacksLeave() {
        CatalogActivity catalog = CatalogJobsTest.open();
        CatalogJobsTest.card(catalog, 0).findViewById(R.id.leftColumn).performClick();
        // 1,2 s lets the detail panel finish opening before Back.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        catalog.onBackPressed();
        assertFalse(catalog.findViewById(R.id.articleDetail).isShown());

        catalog.onBackPressed();
        // The second Back only warns. A third one straight after leaves to the home screen, seen
        // as a started intent with the home category.
        assertEquals("Clicca velocemente due volte per uscire", ShadowToast.getTextOfLatestToast());
        catalog.onBackPressed();
        Intent home = shadowOf(catalog).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
