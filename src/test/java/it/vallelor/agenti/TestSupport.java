package it.vallelor.agenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric the way a user does, against the gateway stand-in (stubs/gateway). */
public final class TestSupport {
    public static final String AGENT = "agente1";
    public static final String CUSTOMER = "cliente1";
    public static final String PASSWORD = "demo";

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads and post back to it. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in 60 s");
    }

    /**
     * Waits until the catalogue has settled. Each change of the search text queues a search 600 ms
     * later on the wall clock and on the looper's, so both clocks pass 700 ms first; then every
     * article page asked for has been shown once a task queued after them has finished, as
     * AsyncTask.execute runs its tasks one after another.
     */
    public static void settle(CatalogActivity catalog) {
        idle(700);
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        await(() -> done[0] && !catalog.inSearch);
    }

    /** Lets real and looper time pass (the search fields wait 600 ms after the last key). */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the activity to start another one and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Checks the message of the alert on screen and presses one of its buttons. */
    public static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the launcher on a device that has an Android ID, as every real device does. */
    public static LoginActivity launch() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric0001");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in through the login form, syncs and returns the catalogue. */
    public static CatalogActivity login(String username, String password) {
        LoginActivity login = launch();
        type(login, R.id.textUsername, username);
        type(login, R.id.textPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        SyncActivity sync = next(login, SyncActivity.class);
        return next(sync, CatalogActivity.class);
    }

    public static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Draws the activity's window into target/screens/<name>.png (needs GraphicsMode NATIVE). */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
