/*
 * Shows a popup view on the login screen for resetting a password in two steps. The first step
 * requests a verification code for an email address and a new password. The second step submits
 * the email address together with the code that was received. The host LoginActivity must be
 * passed to initialize before any button is used. It provides the connectivity check, the overlay,
 * the shared loading indicator and the call that hides the popup. Each submit button checks its
 * own form and marks bad fields with an error background; if all fields pass, it shows the loading
 * indicator and starts a background worker with the trimmed values. The two finish methods read
 * the worker's result string, hide the loading indicator, and then either confirm success or mark
 * the fields named in the returned error map.
 */
package it.vallelor.agenti.customView;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.RecoveryPasswordBackgroundWorker;
import it.vallelor.agenti.backgroundworker.ValidateRecoveryPasswordBackgroundWorker;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.Util;

import java.util.Map;

/**
 * The view is kept and reused across openings of the popup. Each opening calls initialize again,
 * which resets the form contents but does not rebuild the listeners or the margins.
 */
public class RecoveryPassword extends RelativeLayout {
    /**
     * Stays null until initialize is called. Every click listener and both finish callbacks
     * dereference it, so none of them may run before initialize.
     */
    private LoginActivity activity;
    /**
     * Makes sure the margins and the button listeners are set up once per instance, even when the
     * popup is opened many times.
     */
    private boolean started = false;

    public RecoveryPassword(Context context) {
        super(context);
        this.init(null);
    }
    public RecoveryPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs);
    }
    public RecoveryPassword(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(attrs);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecoveryPassword(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(attrs);
    }
    /**
     * The attribute set is accepted but never read. Passing this as the root makes the inflater
     * attach the layout's children directly to this RelativeLayout, which is why findViewById on
     * this view finds them.
     */
    private void init(AttributeSet set) {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_recovery_password, this);
    }
    /**
     * Must run before any button is clicked, because every listener dereferences activity. It
     * clears all five fields and puts the toggle buttons and forms back in request mode, but leaves
     * field backgrounds as they were.
     */
    public void initialize(final LoginActivity activity) {
        this.activity = activity;
        // Tells the activity which popup is currently open, so the activity can tell this one
        // apart from its other popups.
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_RECOVERYPASSWORD);

        // Reset default values
        ((EditText) this.findViewById(R.id.recoveryEmail)).setText("");
        ((EditText) this.findViewById(R.id.recoveryNewPassword)).setText("");
        ((EditText) this.findViewById(R.id.recoveryRepeatNewPassword)).setText("");
        ((EditText) this.findViewById(R.id.recoveryEmail2)).setText("");
        ((EditText) this.findViewById(R.id.recoveryCode)).setText("");

        // These four lines always put the view in request mode, whichever form was showing when
        // the popup was last closed.
        this.findViewById(R.id.buttonGoToVerify).setVisibility(VISIBLE);
        this.findViewById(R.id.buttonGoToRequest).setVisibility(GONE);
        this.findViewById(R.id.requestCodeForm).setVisibility(VISIBLE);
        this.findViewById(R.id.verifyCodeForm).setVisibility(GONE);

        // show overlay
        this.activity.showOverlay();

        // Only the first time
        if(!this.started){
            this.started = true;

            // The visible display frame is measured only on the first opening. The margins
            // computed from it are not recomputed on later openings, even if the window size has
            // changed since then.
            Rect windowFrame = new Rect();
            this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            // Narrow side margins on smartphone, wider ones otherwise
            if (Util.isSmartphone(this.activity)) {
                // The margins are 2% of the frame on every side. For example, with a 1080×1920
                // frame, 1080×0.02=21.6 is cast to 21 px left and right, and 1920×0.02=38.4 is
                // cast to 38 px top and bottom.
                params.setMargins((int) (windowFrame.width() * 0.02f), (int) (windowFrame.height() * 0.02f), (int) (windowFrame.width() * 0.02f), (int) (windowFrame.height() * 0.02f));
            } else {
                // On larger screens the side margins grow to 20%. With a 1080-wide frame, each
                // side gets 216 px and the content keeps 648 px, while the top and bottom stay at
                // 2%.
                params.setMargins((int) (windowFrame.width() * 0.20f), (int) (windowFrame.height() * 0.02f), (int) (windowFrame.width() * 0.20f), (int) (windowFrame.height() * 0.02f));
            }
            // This replaces the container's layout params completely, so any rules or margins that
            // the inflated layout gave the container are dropped.
            this.findViewById(R.id.recoveryPasswordContainer).setLayoutParams(params);

            // Set click listeners on buttons
            this.setListeners();
        }
        // Show layer to avoid clicking popup close immediately
        this.findViewById(R.id.popupClose).setOnClickListener(null);
        // The close button's listener is removed first and the button itself is hidden. A tap that
        // arrives before the delay ends therefore does nothing, and clickPopupClose also does
        // nothing until then.
        this.findViewById(R.id.popupCloseDisabled).setVisibility(VISIBLE);
        this.findViewById(R.id.popupClose).setVisibility(GONE);

        // Hide layer and enable close button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RecoveryPassword.this.findViewById(R.id.popupCloseDisabled).setVisibility(GONE);
                RecoveryPassword.this.findViewById(R.id.popupClose).setVisibility(VISIBLE);
                // The close listener is attached again on every opening, because initialize always
                // clears it first.
                RecoveryPassword.this.findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecoveryPassword.this.closePopup();
                    }
                });
            }
        }, 1200);
    }
    /**
     * Public and not guarded by started, so calling it again simply replaces each listener with a
     * new, identical one.
     */
    public void setListeners() {

        // The two toggle buttons are mutually exclusive: each one hides itself, shows the other,
        // and swaps which of the two forms is visible.
        this.findViewById(R.id.buttonGoToVerify).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecoveryPassword.this.findViewById(R.id.buttonGoToVerify).setVisibility(GONE);
                RecoveryPassword.this.findViewById(R.id.buttonGoToRequest).setVisibility(VISIBLE);

                RecoveryPassword.this.findViewById(R.id.requestCodeForm).setVisibility(GONE);
                RecoveryPassword.this.findViewById(R.id.verifyCodeForm).setVisibility(VISIBLE);
            }
        });
        this.findViewById(R.id.buttonGoToRequest).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecoveryPassword.this.findViewById(R.id.buttonGoToVerify).setVisibility(VISIBLE);
                RecoveryPassword.this.findViewById(R.id.buttonGoToRequest).setVisibility(GONE);

                RecoveryPassword.this.findViewById(R.id.requestCodeForm).setVisibility(VISIBLE);
                RecoveryPassword.this.findViewById(R.id.verifyCodeForm).setVisibility(GONE);
            }
        });

        // Handles the code request. When there is no connection, it only shows a message, and
        // field backgrounds are left untouched.
        this.findViewById(R.id.recoveryRequestCode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! RecoveryPassword.this.activity.hasInternet()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecoveryPassword.this.activity);
                    alertDialogBuilder.setMessage("Connessione a internet assente.")
                            .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Each check below sets wrong but does not stop the others from running, so
                    // every invalid field gets marked in a single pass.
                    boolean wrong = false;

                    // email
                    if (TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail)).getText().toString().trim()) || ! Patterns.EMAIL_ADDRESS.matcher(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail)).getText().toString().trim()).matches()) {
                        // The email fails if it is empty after trimming or if it does not match
                        // Android's email address pattern.
                        RecoveryPassword.this.findViewById(R.id.recoveryEmail).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                        wrong = true;
                    } else {
                        RecoveryPassword.this.findViewById(R.id.recoveryEmail).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                    }
                    // nuova password
                    if (TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryNewPassword)).getText().toString().trim())) {
                        // Passwords are only checked for being non-empty here. Any rules on length
                        // or content are not checked on the device.
                        RecoveryPassword.this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                        wrong = true;
                    } else {
                        RecoveryPassword.this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                    }
                    // ripeti nuova password
                    if (TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword)).getText().toString().trim())) {
                        RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                        wrong = true;
                    } else {
                        RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                    }
                    // Verifica se nuovaPassword1 e nuovaPassword2 hanno un valore ed in caso siano diversi segnalarli
                    if (! TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryNewPassword)).getText().toString().trim()) && ! TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword)).getText().toString().trim())) {
                        // This runs only when both passwords are non-empty, and it can overwrite
                        // the green backgrounds set just above. For example, "abc" and "abd" turn
                        // both fields red, while two empty fields are each flagged once by their
                        // own checks.
                        if (! ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryNewPassword)).getText().toString().trim().equals(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword)).getText().toString().trim())) {
                            RecoveryPassword.this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                            RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                            wrong = true;
                        } else {
                            RecoveryPassword.this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                            RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                        }
                    }

                    // show dialog
                    if (wrong) {
                        // The dialog's Ok button has an empty listener; AlertDialog dismisses
                        // itself on a button click anyway.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecoveryPassword.this.activity);
                        alertDialogBuilder.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.")
                                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Show loading
                        RecoveryPassword.this.activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                        // Execute background worker
                        new RecoveryPasswordBackgroundWorker(RecoveryPassword.this).execute(
                            ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail)).getText().toString().trim(),
                            ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryNewPassword)).getText().toString().trim(),
                            ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryRepeatNewPassword)).getText().toString().trim()
                        );
                    }
                }
            }
        });
        // Handles code verification. Its connectivity and email checks mirror the request form but
        // work on the second email field.
        this.findViewById(R.id.recoveryVerifyCode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! RecoveryPassword.this.activity.hasInternet()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecoveryPassword.this.activity);
                    alertDialogBuilder.setMessage("Connessione a internet assente.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    boolean wrong = false;

                    // email
                    if (TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail2)).getText().toString().trim()) || ! Patterns.EMAIL_ADDRESS.matcher(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail2)).getText().toString().trim()).matches()) {
                        RecoveryPassword.this.findViewById(R.id.recoveryEmail2).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                        wrong = true;
                    } else {
                        RecoveryPassword.this.findViewById(R.id.recoveryEmail2).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                    }
                    // codice
                    if (TextUtils.isEmpty(((EditText) RecoveryPassword.this.findViewById(R.id.recoveryCode)).getText().toString())) {
                        RecoveryPassword.this.findViewById(R.id.recoveryCode).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item_error));
                        wrong = true;
                    } else {
                        RecoveryPassword.this.findViewById(R.id.recoveryCode).setBackground(ContextCompat.getDrawable(RecoveryPassword.this.getContext(), R.drawable.discount_item));
                    }

                    // show dialog
                    if (wrong) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecoveryPassword.this.activity);
                        alertDialogBuilder.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.")
                                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Show loading
                        RecoveryPassword.this.activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                        // Execute background worker
                        new ValidateRecoveryPasswordBackgroundWorker(RecoveryPassword.this).execute(
                            ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryEmail2)).getText().toString().trim(),
                            ((EditText) RecoveryPassword.this.findViewById(R.id.recoveryCode)).getText().toString().trim()
                        );
                    }
                }
            }
        });
    }
    /**
     * callOnClick runs whatever listener popupClose has at that moment. During the delay after
     * initialize that listener is null, so this call has no effect then.
     */
    public void clickPopupClose() {
        this.findViewById(R.id.popupClose).callOnClick();
    }
    /**
     * Closing is delegated entirely to the activity; this view does not change its own visibility.
     */
    public void closePopup() {
        this.activity.hideRecoveryPassword();
    }
    // Called when the verification code request has completed
    public void onRecoveryPasswordBackgroundWorkerFinish(String result) {
        // Hide loading
        this.activity.findViewById(R.id.loading).setVisibility(View.GONE);
        // Get result
        boolean success = ResultMapper.getResult(result);
        // Before this point, the loading indicator that the request listener showed has been
        // hidden again, whatever the outcome.
        if (success) {
            // Inform the user that the code has been sent
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
            alertDialogBuilder.setMessage("A breve riceverai una email con il codice di verifica che dovrai inserire nella seconda parte di questa schermata.")
                    .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {    }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // Switch to the verify code form
            if (this.findViewById(R.id.buttonGoContainer).getVisibility() == VISIBLE) {
                this.findViewById(R.id.buttonGoToVerify).setVisibility(GONE);
                this.findViewById(R.id.buttonGoToRequest).setVisibility(VISIBLE);
                this.findViewById(R.id.requestCodeForm).setVisibility(GONE);
                this.findViewById(R.id.verifyCodeForm).setVisibility(VISIBLE);
            }
        } else {
            // Only the keys email, newPassword1 and newPassword2 are read, and any other error
            // keys are ignored. Each message found is added on its own line; for example, errors
            // for email and code produce one line, for email only, and only the email field is
            // marked.
            Map<String, String> errores = ResultMapper.getErrors(result);
            // If none of the three keys is present, the message stays empty and no dialog is
            // shown. The only visible result of the failure is that all three backgrounds are
            // reset to normal.
            String message = "";

            if (errores.containsKey("email")) {
                this.findViewById(R.id.recoveryEmail).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item_error));
                message += errores.get("email") + "\n";
            } else {
                this.findViewById(R.id.recoveryEmail).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item));
            }
            if(errores.containsKey("newPassword1")){
                this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item_error));
                message += errores.get("newPassword1")+"\n";
            }else{
                this.findViewById(R.id.recoveryNewPassword).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item));
            }
            if (errores.containsKey("newPassword2")) {
                this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item_error));
                message += errores.get("newPassword2") + "\n";
            } else {
                this.findViewById(R.id.recoveryRepeatNewPassword).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item));
            }

            if (message.length() > 0) {
                // This dialog is built from the view's own context, whereas the other dialogs use
                // the activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext());
                alertDialogBuilder.setMessage(message)
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }
    // Called when the verification code has been validated
    public void onValidateRecoveryPasswordBackgroundWorkerFinish(String result) {
        // Hide loading
        this.activity.findViewById(R.id.loading).setVisibility(View.GONE);
        // Get result
        boolean success = ResultMapper.getResult(result);
        // On success only the dialog's Ok button hides the popup. If the dialog is dismissed some
        // other way, the popup stays open with the form still filled in.
        if (success) {
            // Close popup on success
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
            alertDialogBuilder.setMessage("Password reimpostata correttamente, ora puoi procedere con il login utilizzando la email e la nuova password indicata, grazie.")
                    .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RecoveryPassword.this.activity.hideRecoveryPassword();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // Here the email key applies to the second form's email field, and the code key
            // applies to the code field. Other keys are ignored.
            Map<String, String> errores = ResultMapper.getErrors(result);
            String message = "";

            if (errores.containsKey("email")) {
                this.findViewById(R.id.recoveryEmail2).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item_error));
                message += errores.get("email") + "\n";
            } else {
                this.findViewById(R.id.recoveryEmail2).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item));
            }
            if(errores.containsKey("code")){
                this.findViewById(R.id.recoveryCode).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item_error));
                message += errores.get("code")+"\n";
            }else{
                this.findViewById(R.id.recoveryCode).setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.discount_item));
            }

            // As in the request callback, a failure that carries neither recognised key shows no
            // dialog and only resets the two backgrounds.
            if (message.length() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
                alertDialogBuilder.setMessage(message)
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }
}
