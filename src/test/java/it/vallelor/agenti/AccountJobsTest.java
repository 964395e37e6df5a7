/*
 * Robolectric tests that drive the login and catalogue screens against the running gateway. They
 * log in through helpers from the other job tests, open Settings, press buttons and answer
 * dialogs. They then check on-screen text, session values and the queued remote calls. Tests that
 * change a password set it back through the gateway at the end, so later runs can log in with the
 * same credentials. Messages are matched by their exact Italian text, so a changed app string must
 * be changed here as well. Registration builds its business name, VAT and email from the clock, so
 * repeated runs do not collide.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.LoginJobsTest.enter;
import static it.vallelor.agenti.TestSupport.answer;
import static it.vallelor.agenti.SyncJobsTest.openSettings;
import static it.vallelor.agenti.SyncJobsTest.touch;
import static it.vallelor.agenti.TestSupport.await;
import static it.vallelor.agenti.TestSupport.next;
import static it.vallelor.agenti.TestSupport.type;
import static it.vallelor.agenti.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.SessionManager;

/** Jobs 24-30: user drawer and Settings, change password, logout, debug, suspended orders, password recovery, registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Exact text of the dialog both refusal tests expect when form validation fails.
     */
    private static final String FORM_ERROR = "Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.";

    /**
     * Message of the most recently shown AlertDialog, or null when none was shown or it has no
     * message, so await lambdas can poll it safely.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits until the latest dialog shows this exact message, presses its positive button, then
     * idles the main looper so work posted by that button runs before the test goes on.
     */
    private static void okAndAwait(String message) {
        await(() -> message.equals(latestMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a password back for the next run through the gateway's own change-password call. */
    private static void restorePassword(String username, String current, String original) throws Exception {
        // Logs in with the changed password directly through RequestHandler, without the UI, and
        // reads the access token from the JSON reply.
        String token = new JSONObject(RequestHandler.login(username, current, "1")).getString("access-token");
        // Sends the original password as both the new and the repeated value; the test fails here
        // if the gateway does not report result true.
        assertTrue(new JSONObject(RequestHandler.changePassword(token, current, original, original)).getBoolean("result"));
    }

    /** The last sync shown in Settings lies between the login and now (to the minute). */
    private static void assertSyncedSince(CatalogActivity catalog, long before) throws Exception {
        String shown = ((TextView) catalog.findViewById(R.id.settingsLastSync)).getText().toString();
        // Parsed with the day-month-year hour:minute pattern; any other display format throws
        // ParseException and fails the test.
        long shownAt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ITALY).parse(shown).getTime();
        // The shown time drops seconds, so the margin is 60000 ms: with a login at 10:15:42 and
        // the sync shown as 10:15, the parsed time is 42 s before before and still passes. The
        // shown text is the failure message.
        assertTrue(shown, shownAt > before - 60000 && shownAt <= System.currentTimeMillis());
    }

    @Test
    public void settingsShowTheAgentsAccountAndLastSync() throws Exception {
        // Taken before logging in, since the sync shown in Settings must come after this moment,
        // less the one-minute margin.
        long before = System.currentTimeMillis();
        CatalogActivity catalog = enter(TestSupport.AGENT, TestSupport.PASSWORD);
        openSettings(catalog);
        // The drawer box must end with the agent code on a line of its own.
        assertTrue(((TextView) catalog.findViewById(R.id.userInfoBox)).getText().toString().endsWith("\nAG01"));
        assertEquals("Codice Agente", ((TextView) catalog.findViewById(R.id.settingsAgentCodeLabel)).getText().toString());
        assertEquals("AG01", ((TextView) catalog.findViewById(R.id.settingsAgentCode)).getText().toString());
        // Only checks that the version text is not "n.d."; its exact value is not fixed here.
        assertNotEquals("n.d.", ((TextView) catalog.findViewById(R.id.settingsVersion)).getText().toString());
        assertSyncedSince(catalog, before);
        assertEquals("0", ((TextView) catalog.findViewById(R.id.settingsMedia)).getText().toString());
    }

    @Test
    public void customerWithTwoCompaniesSeesTheLastSyncInSettings() throws Exception {
        long before = System.currentTimeMillis();
        CatalogActivity catalog = enter("cliente2", TestSupport.PASSWORD);
        CustomerJobsTest.pick(catalog, "C0005");
        openSettings(catalog);
        assertSyncedSince(catalog, before);
    }

    @Test
    public void changePasswordInSettings() throws Exception {
        // Uses its own account, so the temporary password does not affect tests that log in with
        // the shared one.
        CatalogActivity catalog = enter("cliente7", "demo12");
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsChangePassword));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds the current, new and repeated password fields as its
        // first three children, in the same order as values.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        String[] values = {"demo12", "nuova12", "nuova12"};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        okAndAwait("Cambio password avvenuto correttamente, al prossimo login potrai usare la nuova password.");
        restorePassword("cliente7", "nuova12", "demo12");
    }

    @Test
    public void logoutClearsTheUserAndShowsTheLoginForm() {
        CatalogActivity catalog = enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsLogout));
        // Confirms the logout question; the test then expects LoginActivity to be the next
        // activity started.
        answer("Sei sicuro di voler effettuare il logout?", DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = next(catalog, LoginActivity.class);
        assertTrue(visible(login, R.id.loginBox));
        // Logout clears the access token, but the last email used to log in stays stored.
        assertNull(SessionManager.getAccessToken(login));
        assertEquals("cliente1@example.com", SessionManager.getLastUserEmailLogged(login));
    }

    @Test
    public void debugInformationIsQueuedAndDispatched() throws Exception {
        CatalogActivity catalog = enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsDebug));
        answer("Inviare le informazioni di debug agli sviluppatori?", DialogInterface.BUTTON_POSITIVE);
        // Checked at once, without await, so the confirmation dialog must already be showing when
        // answer returns.
        assertEquals("Le informazioni sono state inviate.", latestMessage());
        RemoteCallAdapter queue = new RemoteCallAdapter(catalog);
        // The report is first queued as a RemoteCall with action "debug"; exactly one must exist,
        // and its JSON must contain the customer login.
        List<RemoteCall> debug = queue.getByAction("debug");
        assertEquals(1, debug.size());
        assertTrue(debug.get(0).getJson().contains(TestSupport.CUSTOMER));
        // Passes the next service the activity started, together with this queue, to
        // SyncJobsTest.runSessionService, which covers the dispatch half of the test.
        SyncJobsTest.runSessionService(catalog, shadowOf(catalog).getNextStartedService(), queue);
    }

    @Test
    public void suspendedOrdersAreSentFromSettings() throws Exception {
        CatalogActivity catalog = CustomerJobsTest.catalogue();
        // An article put on C0001's order is expected to become a suspended order once the user
        // switches to C0002 and confirms the "Selezionando un nuovo cliente" prompt.
        CustomerJobsTest.pick(catalog, "C0001");
        // A single tap, yet the sent row checked below must carry quantity 6.
        CustomerJobsTest.card(catalog, "CAC6").findViewById(R.id.articleTotalContainer).performClick();
        CustomerJobsTest.pick(catalog, "C0002");
        CustomerJobsTest.confirm("Selezionando un nuovo cliente");
        TestSupport.settle(catalog);
        openSettings(catalog);
        touch(catalog.findViewById(R.id.settingsOrders));
        answer(catalog.getString(R.string.inviare_gli_ordini_sospesi), DialogInterface.BUTTON_POSITIVE);
        // The result is shown as a toast rather than a dialog and may come later, hence the await.
        await(() -> "Gli ordini sospesi sono stati inviati.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one order-suspended call must exist, and it must now be marked as sent.
        List<RemoteCall> sent = new RemoteCallAdapter(catalog).getByAction("order-suspended");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).isSent());
        JSONObject order = new JSONObject(sent.get(0).getJson());
        assertEquals("C0001", order.getJSONObject("header").getString("customer_code"));
        assertEquals(1, order.getJSONArray("rows").length());
        assertEquals("CAC6", order.getJSONArray("rows").getJSONObject(0).getString("code"));
        assertEquals(6, order.getJSONArray("rows").getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void passwordRecoveryWithTheMailedCodeThenLogin() throws Exception {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.buttonRecovery).performClick();
        type(login, R.id.recoveryEmail, "cliente8@example.com");
        type(login, R.id.recoveryNewPassword, "nuova12");
        type(login, R.id.recoveryRepeatNewPassword, "nuova12");
        login.findViewById(R.id.recoveryRequestCode).performClick();
        okAndAwait("A breve riceverai una email con il codice di verifica che dovrai inserire nella seconda parte di questa schermata.");
        assertTrue(visible(login, R.id.verifyCodeForm));
        // The verification code is read from the gateway's log file, from lines that pair the
        // recovery email with a number.
        Matcher code = Pattern.compile("recovery code for cliente8@example.com: (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("stubs/gateway/target/gateway.log"))));
        // Keeps the last match, since the log can also hold codes written for the same address by
        // earlier runs.
        String last = null;
        while (code.find()) {
            last = code.group(1);
        }
        type(login, R.id.recoveryEmail2, "cliente8@example.com");
        type(login, R.id.recoveryCode, last);
        login.findViewById(R.id.recoveryVerifyCode).performClick();
        okAndAwait("Password reimpostata correttamente, ora puoi procedere con il login utilizzando la email e la nuova password indicata, grazie.");
        // Once the password is reset, the recovery password section is hidden.
        assertFalse(visible(login, R.id.recoveryPassword));
        login.onBackPressed();
        assertTrue(login.isFinishing());
        CatalogActivity catalog = enter("cliente8", "nuova12");
        // After the new login, cliente8's selected customer is already C0098.
        assertEquals("C0098", SessionManager.getSelectedCustomerCode(catalog));
        restorePassword("cliente8", "nuova12", "demo12");
    }

    @Test
    public void recoveryFormRefusesABadEmailAndDifferentPasswords() {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.buttonRecovery).performClick();
        // First case: a username instead of an email; second case: the two new passwords differ.
        String[][] cases = {{"cliente8", "nuova12", "nuova12"}, {"cliente8@example.com", "nuova12", "nuova13"}};
        for (String[] c : cases) {
            type(login, R.id.recoveryEmail, c[0]);
            type(login, R.id.recoveryNewPassword, c[1]);
            type(login, R.id.recoveryRepeatNewPassword, c[2]);
            login.findViewById(R.id.recoveryRequestCode).performClick();
            assertEquals(FORM_ERROR, latestMessage());
            // The loading indicator must stay hidden, so no request was started.
            assertFalse(visible(login, R.id.loading));
        }
    }

    @Test
    public void registrationPrefillsFromTheVatThenTheNewCustomerLogsIn() {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.buttonRegister).performClick();
        type(login, R.id.customerRegistrationBusinessName, "Edilcasa snc");
        type(login, R.id.customerRegistrationVat, "IT04567890126");
        ((TextView) login.findViewById(R.id.customerRegistrationFiscalCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the fiscal code field starts the VAT lookup; the wait ends when step 2
        // appears, filled in with the address the gateway holds for that VAT.
        await(() -> visible(login, R.id.customerRegistrationStep2));
        assertEquals("Corso Francia 45", ((TextView) login.findViewById(R.id.customerRegistrationAddress)).getText().toString());
        // a new company: back to step 1 with a VAT number the gateway has never seen
        login.findViewById(R.id.backToForm1).performClick();
        // Last nine digits of the clock in milliseconds, e.g. 5123456789 % 1000000000 = 123456789,
        // make the name, VAT and email new on each run.
        String stamp = String.valueOf(System.currentTimeMillis() % 1000000000L);
        type(login, R.id.customerRegistrationBusinessName, "Nuova Ditta " + stamp);
        // %09d zero-pads the stamp, e.g. 4567 gives DE000004567. Since the stamp stays below
        // 1000000000, the VAT is always DE plus nine digits.
        type(login, R.id.customerRegistrationVat, "DE" + String.format("%09d", Long.parseLong(stamp)));
        login.findViewById(R.id.buttonContinueForm).performClick();
        await(() -> visible(login, R.id.customerRegistrationStep2));
        String email = "nuova" + stamp + "@example.com";
        type(login, R.id.customerRegistrationEmail1, email);
        login.findViewById(R.id.buttonContinueForm).performClick();
        // Continuing from step 2 must carry the typed email into the field shown on the next step.
        assertEquals(email, ((TextView) login.findViewById(R.id.customerRegistrationEmail)).getText().toString());
        type(login, R.id.customerRegistrationPassword, "segreta1");
        type(login, R.id.customerRegistrationConfirmPassword, "segreta1");
        login.findViewById(R.id.customerRegistrationPrivacy).performClick();
        login.findViewById(R.id.buttonContinueForm).performClick();
        // Two presses in a row are needed before step 5 is visible.
        login.findViewById(R.id.buttonContinueForm).performClick();
        assertTrue(visible(login, R.id.customerRegistrationStep5));
        touch(login.findViewById(R.id.buttonRegisterForm));
        await(() -> latestMessage() != null && latestMessage().startsWith("Grazie per esserti registrato"));
        assertFalse(visible(login, R.id.customerRegistration));
        login.onBackPressed();
        assertTrue(login.isFinishing());
        CatalogActivity catalog = enter(email, "segreta1");
        // A newly registered customer logs in with role 0.
        assertEquals(0, SessionManager.getRole(catalog));
        assertTrue(SessionManager.getSelectedCustomerName(catalog).startsWith("Nuova Ditta"));
    }

    @Test
    public void registrationRefusesAMissingBusinessNameOrABadVat() {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.buttonRegister).performClick();
        // An empty business name, then a malformed VAT; each must raise the error dialog and keep
        // the form on step 1.
        String[][] cases = {{"", "04567890126"}, {"Ditta", "IT123"}};
        for (String[] c : cases) {
            type(login, R.id.customerRegistrationBusinessName, c[0]);
            type(login, R.id.customerRegistrationVat, c[1]);
            login.findViewById(R.id.buttonContinueForm).performClick();
            assertEquals(FORM_ERROR, latestMessage());
            assertTrue(visible(login, R.id.customerRegistrationStep1));
        }
    }
}
