/*
 * Tests how the app starts and logs in, with LoginActivity as the entry point under Robolectric.
 * The tests cover a stored session, agent and customer logins, refused credentials, the
 * expired-password dialog and guest access. Each test launches the login screen through
 * TestSupport and follows the activities it starts with next(). The stored token and role are then
 * checked through SessionManager. Some tests change the stored session on purpose, for example by
 * setting a different token or clearing the user, to push the next launch down another path.
 */
package it.vallelor.agenti;

import static it.vallelor.agenti.TestSupport.await;
import static it.vallelor.agenti.TestSupport.next;
import static it.vallelor.agenti.TestSupport.type;
import static it.vallelor.agenti.TestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.vallelor.agenti.library.SessionManager;

/** Jobs 1-3 and 33: start with a stored session, login (agent, customer, expired password), guest login and its "Accedi" prompts. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** TestSupport.login, then waits for the catalogue to settle. */
    static CatalogActivity enter(String username, String password) {
        CatalogActivity catalog = TestSupport.login(username, password);
        // The catalogue's queued start intents are cleared so that a later check for a started
        // activity sees none left over from login.
        shadowOf(catalog).clearNextStartedActivities();
        TestSupport.settle(catalog);
        return catalog;
    }

    @Test
    public void storedSessionIsCheckedAndOpensTheCatalogue() {
        CatalogActivity first = enter(TestSupport.AGENT, TestSupport.PASSWORD);
        String token = SessionManager.getAccessToken(first);
        LoginActivity login = TestSupport.launch();
        // The launch checks the stored token asynchronously, so the test waits until it has
        // started a screen.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // other jobs' orders may have changed the gateway's data meanwhile: then it syncs first
        boolean sync = shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(SyncActivity.class.getName());
        CatalogActivity catalog = sync ? next(next(login, SyncActivity.class), CatalogActivity.class) : next(login, CatalogActivity.class);
        assertFalse(visible(login, R.id.loginBox));
        // The catalogue opened from the stored session still holds the same token as the first
        // login.
        assertEquals(token, SessionManager.getAccessToken(catalog));
        // With this token stored, the next launch must show the login form and start nothing.
        SessionManager.setAccessToken(catalog, "expired0");
        LoginActivity stale = TestSupport.launch();
        await(() -> visible(stale, R.id.loginBox));
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void agentThenCustomerLoginSyncsTheirOwnData() {
        CatalogActivity agent = enter(TestSupport.AGENT, TestSupport.PASSWORD);
        // The agent account has role 10 and an employee code.
        assertEquals(10, SessionManager.getRole(agent));
        assertEquals("AG01", SessionManager.getEmployeeCode(agent));
        // Clearing the user lets the next login go in as another account.
        SessionManager.setUser(agent, null);
        CatalogActivity customer = enter(TestSupport.CUSTOMER, TestSupport.PASSWORD);
        // The customer account has role 0 and no employee code, and its own customer comes
        // selected.
        assertEquals(0, SessionManager.getRole(customer));
        assertEquals("C0001", SessionManager.getSelectedCustomerCode(customer));
        assertEquals("", SessionManager.getEmployeeCode(customer));
    }

    @Test
    public void loginFormRefusesMissingAndWrongCredentials() {
        LoginActivity login = TestSupport.launch();
        type(login, R.id.textUsername, TestSupport.AGENT);
        login.findViewById(R.id.buttonLogin).performClick();
        // A username without a password is refused before anything is sent.
        assertEquals("Inserire username e password", ShadowToast.getTextOfLatestToast());
        type(login, R.id.textPassword, "wrong");
        // a keyboard's Next sends no key event: it moves on and logs nobody in
        ((TextView) login.findViewById(R.id.textPassword)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        login.findViewById(R.id.buttonLogin).performClick();
        // The wrong password is only refused by the answer to the login request, so the toast is
        // awaited.
        await(() -> "Username o password non validi".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Neither a refused login nor the Next action may start a screen or store a token.
        assertNull(SessionManager.getAccessToken(login));
    }

    @Test
    public void expiredPasswordDialogChecksItsFieldsAndShowsTheGatewayAnswer() {
        LoginActivity login = TestSupport.launch();
        type(login, R.id.textUsername, "agente2");
        type(login, R.id.textPassword, TestSupport.PASSWORD);
        ((TextView) login.findViewById(R.id.textPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // For this account the login answers with the expired-password dialog instead of opening
        // the catalogue.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText[] fields = {login.oldPasswordEdit, login.newPasswordEdit, login.repeatNewPasswordEdit};
        TextView error = login.errorMessageText;
        // Each step holds the old, new and repeated password and then the error the dialog must
        // show. The steps go from all blank to a filled and matching set whose new password is
        // three characters long.
        String[][] steps = {{"", "", "", "Inserire la vecchia password."}, {"x", "", "", "Inserire la nuova password."},
                {"x", "nuova1", "nuova2", "I campi nuova password e ripeti nuova password non concidono."},
                {TestSupport.PASSWORD, "abc", "abc", "La password deve avere almeno 6 caratteri"}};
        for (String[] step : steps) {
            for (int i = 0; i < 3; i++) {
                fields[i].setText(step[i]);
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The step is captured by the lambda, so each wait compares against that step's own
            // message.
            await(() -> step[3].equals(error.getText().toString()));
        }
        // No step may close the dialog; each one leaves it open with its error shown.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void guestSeesNoPricesAndAccediLeadsBackToLogin() {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.buttonGuest).performClick();
        // Guest access logs in without credentials but still runs a sync before the catalogue.
        CatalogActivity catalog = next(next(login, SyncActivity.class), CatalogActivity.class);
        TestSupport.settle(catalog);
        // A guest has role -1 and sees neither the customer picker nor the last-year button.
        assertEquals(-1, SessionManager.getRole(catalog));
        assertFalse(visible(catalog, R.id.buttonCustomerContainer));
        assertFalse(visible(catalog, R.id.buttonLastYear));
        catalog.findViewById(R.id.buttonCart).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accedi per poter vedere i prezzi dei prodotti ed aggiungerli al carrello.", shadowOf(prompt).getMessage().toString());
        // Accepting the prompt closes the catalogue and opens the login screen with its form
        // showing and no token stored.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity again = next(catalog, LoginActivity.class);
        assertTrue(catalog.isFinishing());
        assertNull(SessionManager.getAccessToken(again));
        assertTrue(visible(again, R.id.loginBox));
    }
}
