/*
 * Drives the sign-in screen and decides where the app goes after it. On resume, a stored user with
 * an access token is rechecked online through a session worker, or sent straight to the catalog
 * when offline; otherwise the login form is wired up. A manual login runs a background worker
 * whose callback either shows an error, asks for an app update, forces a password change in a
 * dialog, or continues to confirmLogin. confirmLogin stores the user and starts an update check,
 * whose callback opens either the sync screen or the catalog. The fields carry the logged-in user
 * and the password-change dialog widgets between these asynchronous callbacks.
 */
package it.vallelor.agenti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.ChangePasswordBackgroundWorker;
import it.vallelor.agenti.backgroundworker.CheckSessionBackgroundWorker;
import it.vallelor.agenti.backgroundworker.CheckUpdatesBackgroundWorker;
import it.vallelor.agenti.backgroundworker.LoginBackgroundWorker;
import it.vallelor.agenti.backgroundworker.LoginGuestBackgroundWorker;
import it.vallelor.agenti.bean.SessionUser;
import it.vallelor.agenti.customView.CustomerRegistration;
import it.vallelor.agenti.customView.RecoveryPassword;
import it.vallelor.agenti.database.LocalDbHelper;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

public class LoginActivity extends AbstractActivity {

    /**
     * Widgets of the password-change dialog; they exist only after onLoginBackgroundWorkerFinish
     * builds that dialog, and are read later by its button listener and by
     * onChangePasswordBackgroundWorkerFinish.
     */
    EditText oldPasswordEdit;
    EditText newPasswordEdit;
    EditText repeatNewPasswordEdit;
    TextView errorMessageText;
    /**
     * User returned by the login worker, kept here so the password-change flow and confirmLogin
     * can use it once the callbacks return.
     */
    SessionUser sessionUser;
    /**
     * Kept so the success callback of the password change can dismiss it.
     */
    AlertDialog changePasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Device-wide values go into the shared Constant singleton before the layout is set, so
        // later code can read them.
        Constant.getInstance().setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            // getPackageInfo can throw for an unknown package name; in that case setPackageInfo is
            // not called and only the stack trace is printed.
            Constant.getInstance().setPackageInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Constant.getInstance().setSmartphone(Util.isSmartphone(this));

        this.setContentView(R.layout.activity_login);

        float ratioDensity = getResources().getDisplayMetrics().density;

        // Only initializes the database helper singleton with the application context; the
        // returned instance is not kept here.
        LocalDbHelper.getInstance(this.getApplicationContext());
    }


    private void initializeLogin() {
        // The centered logo shown by onResume is swapped for the login form only when credentials
        // are actually needed.
        findViewById(R.id.logoViewCenter).setVisibility(View.GONE);
        findViewById(R.id.loginBox).setVisibility(View.VISIBLE);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goLogin();
            }
        });

        ((EditText) findViewById(R.id.textPassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Either the keyboard Done action or a hardware Enter key triggers login. The
                // event is consumed only when both fields are filled; otherwise false lets the
                // default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String username = ((EditText) findViewById(R.id.textUsername)).getText().toString();
                    String password = ((EditText) findViewById(R.id.textPassword)).getText().toString();
                    if (username.length() > 0 && password.length() > 0) {
                        LoginActivity.this.goLogin();
                        return true;
                    }
                }
                return false;
            }
        });

        findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The overlay is shown together with the popup; hideCustomerRegistration and
                // hideRecoveryPassword hide both again.
                LoginActivity.this.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                LoginActivity.this.findViewById(R.id.customerRegistration).setVisibility(View.VISIBLE);
                ((CustomerRegistration) LoginActivity.this.findViewById(R.id.customerRegistration)).initialize(LoginActivity.this);
            }
        });
        findViewById(R.id.buttonRecovery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LoginActivity.this.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                LoginActivity.this.findViewById(R.id.recoveryPassword).setVisibility(View.VISIBLE);
                ((RecoveryPassword) LoginActivity.this.findViewById(R.id.recoveryPassword)).initialize(LoginActivity.this);
            }
        });
        findViewById(R.id.buttonGuest).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The loading view stays visible until the guest worker's result is handled.
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                new LoginGuestBackgroundWorker(LoginActivity.this).execute();
            }
        });
    }

    private void goLogin() {
        String username = ((EditText) findViewById(R.id.textUsername)).getText().toString();
        String password = ((EditText) findViewById(R.id.textPassword)).getText().toString();
        // Both fields must be non-empty; otherwise no worker starts and a toast asks for username
        // and password.
        if (username.length() != 0 && password.length() != 0) {
            if (!this.hasInternet()) {
                Toast.makeText(this.getApplicationContext(), "Connessione a internet assente", Toast.LENGTH_LONG).show();
            } else {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                // The third argument is "1" on a smartphone and "0" otherwise, as computed by
                // Util.isSmartphone.
                new LoginBackgroundWorker(this).execute(username, password, Util.isSmartphone(this) ? "1" : "0");
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "Inserire username e password", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Called with the login worker's result. The branches are checked in order: an invalid login
     * shows the message, a needed app update wins over a needed password change, and only a login
     * needing neither goes straight to confirmLogin.
     */
    public void onLoginBackgroundWorkerFinish(boolean isValid,
                                              SessionUser sessionUser, String message, boolean needUpdate,
                                              boolean needChangePassword) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        if (!isValid) {
            findViewById(R.id.loading).setVisibility(View.GONE);
            Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } else {
            if (needUpdate) {
                this.findViewById(R.id.loading).setVisibility(View.GONE);
                showAppUpdateAlert();
            } else if (needChangePassword) {
                this.findViewById(R.id.loading).setVisibility(View.GONE);
                // Saved before the dialog is shown because the confirm listener later reads the
                // access token from this field.
                this.sessionUser = sessionUser;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Password scaduta, devi impostarne una nuova.");

                // One params object with 20-pixel margins on every side is shared by the three
                // inputs and the error text.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                params.setMargins(20, 20, 20, 20);

                Context context = this.getApplicationContext();
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);

                oldPasswordEdit = new EditText(context);
                oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                oldPasswordEdit.setMaxLines(1);
                oldPasswordEdit.setHint("Vecchia password");
                oldPasswordEdit.setLayoutParams(params);
                ll.addView(oldPasswordEdit);

                newPasswordEdit = new EditText(context);
                newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordEdit.setMaxLines(1);
                newPasswordEdit.setHint("Nuova password");
                newPasswordEdit.setLayoutParams(params);
                ll.addView(newPasswordEdit);

                repeatNewPasswordEdit = new EditText(context);
                repeatNewPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                repeatNewPasswordEdit.setMaxLines(1);
                repeatNewPasswordEdit.setHint("Ripeti nuova password");
                repeatNewPasswordEdit.setLayoutParams(params);
                ll.addView(repeatNewPasswordEdit);

                errorMessageText = new TextView(context);
                errorMessageText.setTextColor(getResources().getColor(R.color.colorDarkRed));
                errorMessageText.setLayoutParams(params);

                ll.addView(errorMessageText);
                builder.setView(ll);

                // A null listener here, followed by replacing the button's click listener after
                // show(), keeps the dialog open when the user clicks Conferma; it closes only from
                // the success callback.
                builder.setPositiveButton("Conferma", null);

                this.changePasswordDialog = builder.show();
                this.changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The previous error is cleared so only the result of this click is shown.
                        errorMessageText.setText("");
                        String oldPassword = oldPasswordEdit.getText().toString();
                        String newPassword = newPasswordEdit.getText().toString();
                        String repeatNewPassword = repeatNewPasswordEdit.getText().toString();
                        // Checks run in order and stop at the first failure: missing old password,
                        // missing new password, then a mismatch between new and repeated password.
                        // Only when all pass does the change-password worker run.
                        if (TextUtils.isEmpty(oldPassword)) {
                            errorMessageText.setText("Inserire la vecchia password.");
                        } else if (TextUtils.isEmpty(newPassword)) {
                            errorMessageText.setText("Inserire la nuova password.");
                        } else if (!newPassword.equals(repeatNewPassword)) {
                            errorMessageText.setText("I campi nuova password e ripeti nuova password non concidono.");
                        } else {
                            new ChangePasswordBackgroundWorker(LoginActivity.this).execute(LoginActivity.this.sessionUser.getAccessToken(), oldPassword, newPassword, repeatNewPassword);
                        }
                    }
                });
            } else {
                this.sessionUser = sessionUser;
                this.confirmLogin();
            }
        }
    }

    @Override
    public void onChangePasswordBackgroundWorkerFinish(String result) {
        // On success the dialog closes and a confirmation is shown; login continues only after its
        // Ok button is pressed. On failure the error from ResultMapper appears in the still-open
        // dialog.
        if (ResultMapper.getResult(result)) {
            this.changePasswordDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Cambio password avvenuto correttamente, al prossimo login potrai usare la nuova password.").setPositiveButton("Ok", null);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LoginActivity.this.confirmLogin();
                        }
                    });
            builder.create().show();
        } else {
            this.errorMessageText.setText(ResultMapper.getError(result));
        }
    }

    private void confirmLogin() {
        if (this.sessionUser.getEmail() == null || !this.sessionUser.getEmail().equalsIgnoreCase(SessionManager.getLastUserEmailLogged(this))) {
            SessionManager.removeAllValues(this);
            RemoteCallAdapter remoteCallAdapter = new RemoteCallAdapter(this.getApplicationContext());
            remoteCallAdapter.open();
            remoteCallAdapter.deleteAll();
        }
        // The user is stored before the update check, so later screens and
        // onCheckSessionBackgroundWorkerFinish can read it through SessionManager.
        SessionManager.setUser(this, this.sessionUser);

        new CheckUpdatesBackgroundWorker(this).execute(this.sessionUser.getAccessToken());

    }

    @Override
    public void onCheckSessionBackgroundWorkerFinish(boolean isValid) {
        // A valid session skips the login form and continues like confirmLogin, using the token
        // already stored. An invalid one hides loading and shows the form.
        if (isValid) {
            new CheckUpdatesBackgroundWorker(this).execute(SessionManager.getUser(this).getAccessToken());
        } else {
            this.findViewById(R.id.loading).setVisibility(View.GONE);
            this.initializeLogin();
        }
    }


    @Override
    public void onCheckUpdatesBackgroundWorkerFinish(boolean needUpdate) {
        // Both outcomes leave this screen, so loading is hidden first. An update opens
        // SyncActivity with "force" set to false; otherwise the catalog opens.
        this.findViewById(R.id.loading).setVisibility(View.GONE);
        if (needUpdate) {
            Intent intent = new Intent(this, SyncActivity.class);
            intent.putExtra("force", false);
            this.startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            this.startActivity(new Intent(this, CatalogActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public void hideRecoveryPassword() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
        findViewById(R.id.recoveryPassword).setVisibility(View.GONE);
        // Resetting popupOpen makes the next back press use the default handling again instead of
        // closing a popup.
        popupOpen = POPUP_OPEN_NOTHING;
    }

    public void hideCustomerRegistration() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
        findViewById(R.id.customerRegistration).setVisibility(View.GONE);
        popupOpen = POPUP_OPEN_NOTHING;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts from the logo state; initializeLogin brings the form back only if
        // credentials are needed.
        this.findViewById(R.id.loginBox).setVisibility(View.GONE);
        this.findViewById(R.id.logoViewCenter).setVisibility(View.VISIBLE);
        SessionUser user = SessionManager.getUser(this);
        // Only a stored user that also has an access token counts as logged in; otherwise the form
        // is shown.
        if (user != null && user.getAccessToken() != null) {
            if (this.hasInternet()) {
                this.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                new CheckSessionBackgroundWorker(this).execute();
            } else {
                // Offline, the stored session is trusted without a check and this activity is
                // finished, so back from the catalog does not return here.
                this.startActivity(new Intent(this, CatalogActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        } else {
            this.initializeLogin();
        }

    }

    @Override
    public void onBackPressed() {
        // With no popup open the default back handling runs. The recovery and registration popups
        // close their overlay instead of leaving the screen. Any other value swallows the back press.
        switch (this.popupOpen) {
            case POPUP_OPEN_NOTHING:
                super.onBackPressed();
                break;
            case POPUP_OPEN_RECOVERYPASSWORD:
                ((RecoveryPassword) findViewById(R.id.recoveryPassword)).clickPopupClose();
                break;
            case POPUP_OPEN_REGISTERCUSTOMER:
                ((CustomerRegistration) findViewById(R.id.customerRegistration)).clickPopupClose();
                break;
            default:
                break;
        }
    }
}
