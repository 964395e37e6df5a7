/*
 * Presents a five-step customer sign-up form inside a popup of LoginActivity and walks the user
 * through it. initialize resets the inputs and shows step 1. The continue button validates
 * whichever step container is visible and reveals the next one, and the back button reveals the
 * previous one; the visible container is the only record of the current step. Step 1 passes
 * through a server VAT check whose reply prefills later steps, and the register button on step 5
 * checks opening hours and hands every value to a background worker. The two Finish callbacks turn
 * server replies into field highlights, dialogs and a step jump; initialize must run first because
 * it supplies the activity.
 */
package it.vallelor.agenti.customView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.RegistrationCheckVatBackgroundWorker;
import it.vallelor.agenti.backgroundworker.RegistrationCustomerBackgroundWorker;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.Util;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

/**
 * Field backgrounds double as error markers: discount_item_error flags a rejected field and
 * discount_item restores the normal look. Each validator sets one of the two on every field it
 * checks, so marks from an earlier attempt clear on the next one.
 */
public class CustomerRegistration extends RelativeLayout {

    /**
     * Guards setListeners, so repeated initialize calls on the same view attach the listeners only
     * once.
     */
    private boolean started = false;
    /**
     * Whole JSON reply of the last successful VAT check; the prefill code reads its optional keys
     * from this object.
     */
    private JSONObject checkVatResponse;
    /**
     * Target of the privacy link. It is assigned only from a successful VAT check reply, so it
     * holds null before that.
     */
    private String privacyUrl;
    /**
     * Assistance address shown at the end of the info text and used by its mailto link; it is also
     * assigned only from the VAT check reply.
     */
    private String contactEmail;
    /**
     * Host activity, supplied by initialize and null until then. Dialogs, the loading view, window
     * sizing, the overlay and popup closing all go through it.
     */
    private LoginActivity activity;

    /**
     * All four constructors route to init, so the layout is inflated as soon as the view is built,
     * while the activity and the listeners wait for initialize.
     */
    public CustomerRegistration(Context context) {
        super(context);
        init(null);
    }

    public CustomerRegistration(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomerRegistration(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public CustomerRegistration(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the layout with this view as parent, so its children hang directly under this
     * RelativeLayout and every findViewById in the class searches them.
     */
    private void init(AttributeSet attrs) {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_view_customer_registration, this);
    }

    /**
     * Prepares the popup for a fresh registration. It records the popup as open, shows step 1,
     * blanks the text fields, switches and day checkboxes listed below, and sets the four time
     * pickers to 00:00 in 24-hour mode. Listeners are attached on the first call only, and after
     * every call the close button stays disabled for 1200 ms.
     */
    public void initialize(LoginActivity activity) {
        // Must be assigned before showStep1, whose setSmallSize reads the activity's window and
        // calls showOverlay.
        this.activity = activity;

        // Tells the activity that the registration popup is the one open, using the
        // POPUP_OPEN_REGISTERCUSTOMER constant of AbstractActivity.
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_REGISTERCUSTOMER);

        // Step 1 is shown before the fields are blanked; both happen in the same call, so the user
        // never sees the old values.
        showStep1();

        ((EditText) findViewById(R.id.customerRegistrationBusinessName)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationVat)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationFiscalCode)).setText("");

        ((EditText) findViewById(R.id.customerRegistrationSdi)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationAddress)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationCap)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationCity)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationProvince)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationPec)).setText("");

        ((EditText) findViewById(R.id.customerRegistrationEmail)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationPassword)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationConfirmPassword)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationPhone)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationReferent)).setText("");
        ((Switch) findViewById(R.id.customerRegistrationPrivacy)).setChecked(false);
        ((Switch) findViewById(R.id.customerRegistrationMerchant)).setChecked(false);
        ((Switch) findViewById(R.id.customerRegistrationNewsletter)).setChecked(false);
        ((Switch) findViewById(R.id.customerRegistrationMarketing)).setChecked(false);

        ((EditText) findViewById(R.id.customerRegistrationShippingBusinessName)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationShippingAddress)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationShippingCap)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationShippingCity)).setText("");
        ((EditText) findViewById(R.id.customerRegistrationShippingProvince)).setText("");

        ((CheckBox) findViewById(R.id.customerRegistrationMonday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationTuesday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationWednesday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationThursday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationFriday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationSaturday)).setChecked(false);
        ((CheckBox) findViewById(R.id.customerRegistrationSunday)).setChecked(false);

        ((TimePicker) findViewById(R.id.timePickerMorningFrom)).setIs24HourView(true);
        ((TimePicker) findViewById(R.id.timePickerMorningTo)).setIs24HourView(true);
        ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).setIs24HourView(true);
        ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).setIs24HourView(true);
        // setHour and setMinute exist from API 23 (M); older devices use setCurrentHour and
        // setCurrentMinute instead. Zeroing all four pickers matters because the register handler
        // treats a period whose four values sum to zero as not given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((TimePicker) findViewById(R.id.timePickerMorningFrom)).setHour(0);
            ((TimePicker) findViewById(R.id.timePickerMorningFrom)).setMinute(0);
            ((TimePicker) findViewById(R.id.timePickerMorningTo)).setHour(0);
            ((TimePicker) findViewById(R.id.timePickerMorningTo)).setMinute(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).setHour(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).setMinute(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).setHour(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).setMinute(0);
        } else {
            ((TimePicker) findViewById(R.id.timePickerMorningFrom)).setCurrentHour(0);
            ((TimePicker) findViewById(R.id.timePickerMorningFrom)).setCurrentMinute(0);
            ((TimePicker) findViewById(R.id.timePickerMorningTo)).setCurrentHour(0);
            ((TimePicker) findViewById(R.id.timePickerMorningTo)).setCurrentMinute(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).setCurrentHour(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).setCurrentMinute(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).setCurrentHour(0);
            ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).setCurrentMinute(0);
        }

        // started stays true for this view's lifetime. When initialize runs again after the popup
        // was hidden, the listeners from the first call are reused instead of stacking duplicates.
        if (started == false) {
            started = true;
            setListeners();
        }

        // For the next 1200 ms the real close button is hidden and has no listener, and
        // popupCloseDisabled is shown in its place, so a quick tap right after opening cannot
        // close the popup.
        findViewById(R.id.popupClose).setOnClickListener(null);
        findViewById(R.id.popupCloseDisabled).setVisibility(View.VISIBLE);
        findViewById(R.id.popupClose).setVisibility(View.GONE);

        // The Handler is bound to the looper of the thread that calls initialize. Each call posts
        // its own runnable, and each runnable swaps the two close buttons back and attaches a
        // listener that calls closePopup.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
                findViewById(R.id.popupClose).setVisibility(View.VISIBLE);

                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // closePopup asks the activity to hide this registration view.
                        closePopup();
                    }
                });
            }
        }, 1200);

    }

    /**
     * Hides all five step containers. Every showStepN calls this first, so exactly one container
     * is visible afterwards; the continue and back listeners rely on that to find the current
     * step.
     */
    private void hideAll() {
        findViewById(R.id.customerRegistrationStep1).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationStep2).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationStep3).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationStep4).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationStep5).setVisibility(View.GONE);
    }

    /**
     * Step 1 asks for business name, VAT and fiscal code. It hides the back button, shows the
     * general info panel, hides the register button and uses the narrower tablet layout from
     * setSmallSize.
     */
    private void showStep1() {
        hideAll();

        findViewById(R.id.customerRegistrationStep1).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.stepTitle)).setText("Registrazione cliente");

        // backToForm1 is the shared back button; it is hidden on step 1 because there is no
        // earlier step.
        findViewById(R.id.backToForm1).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationShippingInfo).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonRegisterForm).setVisibility(View.GONE);

        setSmallSize();
    }

    /**
     * Step 2 holds billing data. The back button and general info panel are visible, and the
     * container switches to the taller setBigSize layout that steps 2 to 5 all share.
     */
    private void showStep2() {
        hideAll();

        findViewById(R.id.customerRegistrationStep2).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.stepTitle)).setText("Dati per fatturazione");

        findViewById(R.id.backToForm1).setVisibility(View.VISIBLE);
        findViewById(R.id.customerRegistrationShippingInfo).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonRegisterForm).setVisibility(View.GONE);

        setBigSize();
    }

    /**
     * Step 3 holds login data, with the same back button, info panel and size as step 2.
     */
    private void showStep3() {
        hideAll();

        findViewById(R.id.customerRegistrationStep3).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.stepTitle)).setText("Dati login");

        findViewById(R.id.backToForm1).setVisibility(View.VISIBLE);
        findViewById(R.id.customerRegistrationShippingInfo).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonRegisterForm).setVisibility(View.GONE);

        setBigSize();
    }

    /**
     * Step 4 holds the shipping destination; the shipping info panel replaces the general one
     * here.
     */
    private void showStep4() {
        hideAll();

        findViewById(R.id.customerRegistrationStep4).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.stepTitle)).setText("Destinazione merce");

        findViewById(R.id.backToForm1).setVisibility(View.VISIBLE);
        findViewById(R.id.customerRegistrationShippingInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.customerRegistrationInfo).setVisibility(View.GONE);
        findViewById(R.id.buttonRegisterForm).setVisibility(View.GONE);

        setBigSize();
    }

    /**
     * Step 5 holds the opening days and hours. Both info panels are hidden, and only here does the
     * register button become visible.
     */
    private void showStep5() {
        hideAll();

        findViewById(R.id.customerRegistrationStep5).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.stepTitle)).setText("Orari");

        findViewById(R.id.backToForm1).setVisibility(View.VISIBLE);
        findViewById(R.id.customerRegistrationShippingInfo).setVisibility(View.GONE);
        findViewById(R.id.customerRegistrationInfo).setVisibility(View.GONE);
        findViewById(R.id.buttonRegisterForm).setVisibility(View.VISIBLE);

        setBigSize();
    }

    /**
     * Attaches the listeners for the privacy link, Done or Enter on the fiscal code field,
     * continue, back and register. It is called from initialize only while started is still false.
     */
    public void setListeners() {

        findViewById(R.id.customerRegistrationPrivacyUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens privacyUrl in whichever app handles ACTION_VIEW. The URL comes from the
                // VAT check reply, so the link has a target only after step 1 has succeeded.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                activity.startActivity(browserIntent);
            }
        });

        // listener per controllare partita iva su invio premuto nell'ultimo edittext
        ((EditText) findViewById(R.id.customerRegistrationFiscalCode)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard, or a hardware Enter key event, starts the same VAT
                // check as the continue button on step 1. Returning true marks the action as
                // handled; any other action returns false, so default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    checkVat();
                    return true;
                }
                return false;
            }
        });

        // Dispatches on the visible step container. Each checker either marks fields and shows a
        // dialog, or shows the next step itself.
        findViewById(R.id.buttonContinueForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.customerRegistrationStep1).getVisibility() == View.VISIBLE) {
                    // Step 1 moves forward only through the server reply, in
                    // onCheckVatBackgroundWorkerFinish, and never directly from this click.
                    checkVat();
                } else if (findViewById(R.id.customerRegistrationStep2).getVisibility() == View.VISIBLE) {
                    checkInvoiceInfo();
                } else if (findViewById(R.id.customerRegistrationStep3).getVisibility() == View.VISIBLE) {
                    checkLoginInfo();
                } else if (findViewById(R.id.customerRegistrationStep4).getVisibility() == View.VISIBLE) {
                    checkShippingInfo();
                } else if (findViewById(R.id.customerRegistrationStep5).getVisibility() == View.VISIBLE) {

                }
            }
        });

        // Goes back exactly one step, chosen by the visible container. Nothing matches on step 1,
        // where the button is hidden anyway.
        findViewById(R.id.backToForm1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.customerRegistrationStep2).getVisibility() == View.VISIBLE) {
                    showStep1();
                } else if (findViewById(R.id.customerRegistrationStep3).getVisibility() == View.VISIBLE) {
                    showStep2();
                } else if (findViewById(R.id.customerRegistrationStep4).getVisibility() == View.VISIBLE) {
                    showStep3();
                } else if (findViewById(R.id.customerRegistrationStep5).getVisibility() == View.VISIBLE) {
                    showStep4();
                }
            }
        });

        // A touch listener is used rather than a click listener: submission starts on ACTION_DOWN.
        // Returning true for every event consumes the whole gesture, so no click is delivered to
        // the button afterwards.
        findViewById(R.id.buttonRegisterForm).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Without a connection only this dialog appears; nothing is validated or sent.
                    if (activity.hasInternet() == false) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage("Connessione a internet assente.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        dialog.create().show();
                        return(true);
                    } else {
                        int morningHourFrom = 0;
                        int morningMinuteFrom = 0;
                        int morningHourTo = 0;
                        int morningMinuteTo = 0;
                        int afternoonHourFrom = 0;
                        int afternoonMinuteFrom = 0;
                        int afternoonHourTo = 0;
                        int afternoonMinuteTo = 0;
                        // Reads the four pickers with the API-23 getters, or with the older
                        // Integer getters below API 23, mirroring the reset in initialize.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            morningHourFrom = ((TimePicker) findViewById(R.id.timePickerMorningFrom)).getHour();
                            morningMinuteFrom = ((TimePicker) findViewById(R.id.timePickerMorningFrom)).getMinute();
                            morningHourTo = ((TimePicker) findViewById(R.id.timePickerMorningTo)).getHour();
                            morningMinuteTo = ((TimePicker) findViewById(R.id.timePickerMorningTo)).getMinute();
                            afternoonHourFrom = ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).getHour();
                            afternoonMinuteFrom = ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).getMinute();
                            afternoonHourTo = ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).getHour();
                            afternoonMinuteTo = ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).getMinute();
                        } else {
                            morningHourFrom = ((TimePicker) findViewById(R.id.timePickerMorningFrom)).getCurrentHour();
                            morningMinuteFrom = ((TimePicker) findViewById(R.id.timePickerMorningFrom)).getCurrentMinute();
                            morningHourTo = ((TimePicker) findViewById(R.id.timePickerMorningTo)).getCurrentHour();
                            morningMinuteTo = ((TimePicker) findViewById(R.id.timePickerMorningTo)).getCurrentMinute();
                            afternoonHourFrom = ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).getCurrentHour();
                            afternoonMinuteFrom = ((TimePicker) findViewById(R.id.timePickerAfternoonFrom)).getCurrentMinute();
                            afternoonHourTo = ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).getCurrentHour();
                            afternoonMinuteTo = ((TimePicker) findViewById(R.id.timePickerAfternoonTo)).getCurrentMinute();
                        }
                        // Each Calendar starts from the current date and time, and only the hour
                        // and minute are replaced. All four therefore share today's date, and
                        // before() compares the chosen times of day.
                        Calendar morningFrom = Calendar.getInstance(); morningFrom.set(Calendar.HOUR_OF_DAY, morningHourFrom); morningFrom.set(Calendar.MINUTE, morningMinuteFrom);
                        Calendar morningTo = Calendar.getInstance(); morningTo.set(Calendar.HOUR_OF_DAY, morningHourTo); morningTo.set(Calendar.MINUTE, morningMinuteTo);
                        Calendar afternoonFrom = Calendar.getInstance(); afternoonFrom.set(Calendar.HOUR_OF_DAY, afternoonHourFrom); afternoonFrom.set(Calendar.MINUTE, afternoonMinuteFrom);
                        Calendar afternoonTo = Calendar.getInstance(); afternoonTo.set(Calendar.HOUR_OF_DAY, afternoonHourTo); afternoonTo.set(Calendar.MINUTE, afternoonMinuteTo);

                        // A period counts as given when any of its four values is non-zero. For
                        // example, 08:00–12:30 sums to 8+0+12+30=50, so morning is true, while the
                        // reset 00:00–00:00 sums to 0 and skips every check for that period.
                        boolean morning = morningHourFrom + morningMinuteFrom + morningHourTo + morningMinuteTo > 0;
                        boolean afternoon = afternoonHourFrom + afternoonMinuteFrom + afternoonHourTo + afternoonMinuteTo > 0;
                        boolean error = false;
                        String message = "";

                        // Only the first failing rule is reported, in this order: morning end
                        // before start, afternoon start before morning end, afternoon end before
                        // start, a morning hour above 14, then an afternoon hour below 14. For
                        // example, a morning of 09:00–13:00 with an afternoon of 12:00–18:00 fails
                        // the second rule. The last two rules compare hours only, so a morning
                        // ending at 14:45 passes the fourth rule and an afternoon starting at
                        // 14:00 passes the fifth.
                        if (morning == true && morningTo.before(morningFrom)) {
                            error = true;
                            message = "L'orario di fine indicato per la mattina non può essere antecedente a quello di inizio";
                        } else if (morning == true && afternoon == true && afternoonFrom.before(morningTo)) {
                            error = true;
                            message = "L'orario di inizio indicato per il pomeriggio non può essere antecedente a quello di fine indicato per la mattina";
                        } else if (afternoon == true && afternoonTo.before(afternoonFrom)) {
                            error = true;
                            message = "L'orario di fine indicato per il pomeriggio non può essere antecedente a quello di inizio";
                        } else if (morning == true && (morningHourFrom > 14 || morningHourTo > 14)) {
                            error = true;
                            message = "Gli orari indicati per la mattina non possono essere successivi alle 14";
                        } else if (afternoon == true && (afternoonHourFrom < 14 || afternoonHourTo < 14)) {
                            error = true;
                            message = "Gli orari indicati per il pomeriggio non possono essere precedenti alle 14";
                        }

                        // A failed rule shows its single message and sends nothing; the pickers
                        // keep their values so the user can adjust them.
                        if (error == true) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            dialog.create().show();
                        } else {
                            // The loading view shown here is hidden again in
                            // onRegisterCustomerBackgroundWorkerFinish. The worker gets this view
                            // and 34 strings whose position is their meaning: trimmed texts with
                            // VAT upper-cased, "1" or "0" for the four switches and seven day
                            // checkboxes, then the four times as epoch seconds. For example, a
                            // Calendar at 1,700,000,000,123 ms is divided by 1000 and cast to int,
                            // giving "1700000000".
                            activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            RegistrationCustomerBackgroundWorker backgroundWorker = new RegistrationCustomerBackgroundWorker(CustomerRegistration.this);
                            backgroundWorker.execute(
                                    ((EditText) findViewById(R.id.customerRegistrationBusinessName)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationVat)).getText().toString().trim().toUpperCase(),
                                    ((EditText) findViewById(R.id.customerRegistrationFiscalCode)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationSdi)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationAddress)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationCap)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationCity)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationProvince)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationPec)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationEmail)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationPassword)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationConfirmPassword)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationPhone)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationReferent)).getText().toString().trim(),
                                    (((Switch) findViewById(R.id.customerRegistrationPrivacy)).isChecked() == true ? "1" : "0"),
                                    (((Switch) findViewById(R.id.customerRegistrationMerchant)).isChecked() == true ? "1" : "0"),
                                    (((Switch) findViewById(R.id.customerRegistrationNewsletter)).isChecked() == true ? "1" : "0"),
                                    (((Switch) findViewById(R.id.customerRegistrationMarketing)).isChecked() == true ? "1" : "0"),
                                    ((EditText) findViewById(R.id.customerRegistrationShippingBusinessName)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationShippingAddress)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationShippingCap)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationShippingCity)).getText().toString().trim(),
                                    ((EditText) findViewById(R.id.customerRegistrationShippingProvince)).getText().toString().trim(),
                                    (((CheckBox)findViewById(R.id.customerRegistrationMonday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationTuesday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationWednesday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationThursday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationFriday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationSaturday)).isChecked() == true ? "1" : "0"),
                                    (((CheckBox)findViewById(R.id.customerRegistrationSunday)).isChecked() == true ? "1" : "0"),
                                    (int) (morningFrom.getTimeInMillis() / 1000) + "",
                                    (int) (morningTo.getTimeInMillis() / 1000) + "",
                                    (int) (afternoonFrom.getTimeInMillis() / 1000) + "",
                                    (int) (afternoonTo.getTimeInMillis() / 1000) + ""
                            );
                        }
                    }
                }
                return(true);
            }
        });

    }

    /**
     * Fires the close button's current listener from code. During the 1200 ms after initialize the
     * button has no listener, so the call has no effect then.
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Delegates hiding to the activity; the success dialog after registration also ends up here.
     */
    public void closePopup() {
        activity.hideCustomerRegistration();
    }

    /**
     * Sizes the form container with margins that are fractions of the visible window area from
     * getWindowVisibleDisplayFrame. Phones get 2% on each side; other devices get 20% left and
     * right and 14% top and bottom. For example, a 1200x800 frame on a tablet gives margins of 240
     * at the sides and 112 at top and bottom. The activity overlay is shown before measuring.
     */
    public void setSmallSize() {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        activity.showOverlay();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        if (Util.isSmartphone(activity) == true) {
            // The int casts truncate: 2% of a 1080-pixel width is 21.6, which becomes a margin of
            // 21.
            params.setMargins((int) (rect.width() * 0.02f), (int) (rect.height() * 0.02f), (int) (rect.width() * 0.02f), (int) (rect.height() * 0.02f));
        } else {
            params.setMargins((int) (rect.width() * 0.2f), (int) (rect.height() * 0.14f), (int) (rect.width() * 0.2f), (int) (rect.height() * 0.14f));
        }
        findViewById(R.id.customerRegistrationContainer).setLayoutParams(params);
    }

    /**
     * Same as setSmallSize, except that on non-phones the top and bottom margins drop to 2%,
     * giving the longer steps more height. The 1200x800 frame keeps 240 at the sides but only 16
     * at top and bottom.
     */
    public void setBigSize() {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        activity.showOverlay();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        if (Util.isSmartphone(activity) == true) {
            params.setMargins((int) (rect.width() * 0.02f), (int) (rect.height() * 0.02f), (int) (rect.width() * 0.02f), (int) (rect.height() * 0.02f));
        } else {
            params.setMargins((int) (rect.width() * 0.2f), (int) (rect.height() * 0.02f), (int) (rect.width() * 0.2f), (int) (rect.height() * 0.02f));
        }
        findViewById(R.id.customerRegistrationContainer).setLayoutParams(params);
    }

    /**
     * Validates step 1 and asks the server about the VAT number. Nothing advances here; the next
     * step is shown only by onCheckVatBackgroundWorkerFinish on a positive reply.
     */
    public void checkVat() {
        if (activity.hasInternet() == false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Connessione a internet assente.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog.create().show();
        } else {
            boolean error = false;
            // Business name is required; because the text is trimmed first, a value of only spaces
            // counts as empty.
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationBusinessName)).getText().toString().trim())) {
                error = true;
                findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            // VAT is required. After upper-casing, the whole value must match one of the
            // country-prefixed forms in the pattern, such as IT plus 11 digits or DE plus 9
            // digits. So "it12345678901" passes once upper-cased, while "12345678901" with no
            // prefix fails.
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationVat)).getText().toString().trim()) || ((EditText) findViewById(R.id.customerRegistrationVat)).getText().toString().trim().toUpperCase().matches("((ATU|DK|FI|HU|LU|MT|SI)[0-9]{8}|(BE|BG)[0-9]{9,10}|(ES([0-9]|[A-Z])[0-9]{7}([A-Z]|[0-9]))|(HR|IT|LV)[0-9]{11}|CY[0-9]{8}[A-Z]|CZ[0-9]{8,10}|(DE|EE|EL|GB|PT)[0-9]{9}|FR[A-Z0-9]{2}[0-9]{8}[A-Z0-9]|IE[0-9]{7}[A-Z0-9]{2}|LT[0-9]{9}([0-9]{3})?|NL[0-9]{9}B([0-9]{2})|PL[0-9]{10}|RO[0-9]{2,10}|SK[0-9]{10}|SE[0-9]{12})") == false) {
                error = true;
                findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            // Fiscal code is optional. When given, it must be exactly 16 characters in this order:
            // six letters, two digits, one letter, two digits, one letter, three digits and one
            // letter, in either case.
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationFiscalCode)).getText().toString().trim()) == false && ((EditText) findViewById(R.id.customerRegistrationFiscalCode)).getText().toString().trim().matches("[a-zA-Z]{6}[0-9]{2}[a-zA-Z][0-9]{2}[a-zA-Z][0-9]{3}[a-zA-Z]") == false) {
                error = true;
                findViewById(R.id.customerRegistrationFiscalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationFiscalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            // All three fields are checked before anything is reported, so every wrong field is
            // marked in one pass under a single generic dialog.
            if (error == true) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.create().show();
            } else {
                // The loading view shown here is hidden in onCheckVatBackgroundWorkerFinish. The
                // worker receives the same trimmed values that were validated, with VAT
                // upper-cased as in the pattern check.
                activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                RegistrationCheckVatBackgroundWorker backgroundWorker = new RegistrationCheckVatBackgroundWorker(CustomerRegistration.this);
                backgroundWorker.execute(
                        ((EditText) findViewById(R.id.customerRegistrationBusinessName)).getText().toString().trim(),
                        ((EditText) findViewById(R.id.customerRegistrationVat)).getText().toString().trim().toUpperCase(),
                        ((EditText) findViewById(R.id.customerRegistrationFiscalCode)).getText().toString().trim()
                );
            }
        }
    }

    /**
     * Validates step 2. Address, postal code, city and province must be non-blank, and the billing
     * email field Email1 must be a valid address by Patterns.EMAIL_ADDRESS. Every field is marked
     * before the single dialog is shown.
     */
    public void checkInvoiceInfo() {
        boolean error = false;

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationAddress)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationCap)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationCity)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationProvince)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        // email non vuota e valida
        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationEmail1)).getText().toString().trim()) ||
                Patterns.EMAIL_ADDRESS.matcher(((EditText) findViewById(R.id.customerRegistrationEmail1)).getText().toString().trim()).matches() == false) {
            error = true;
            findViewById(R.id.customerRegistrationEmail1).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationEmail1).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        // Unlike the billing email, an empty PEC passes; only a non-empty value is checked against
        // the email pattern, so "abc" fails.
        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationPec)).getText().toString().trim()) == false &&
                Patterns.EMAIL_ADDRESS.matcher(((EditText) findViewById(R.id.customerRegistrationPec)).getText().toString().trim()).matches() == false) {
            error = true;
            findViewById(R.id.customerRegistrationPec).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationPec).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (error == true) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog.create().show();
        } else {
            // Copies the billing email into the login email field, so step 3 opens with it filled
            // in. The login field is validated again in checkLoginInfo, and that field, not
            // Email1, is the one submitted.
            String email = ((EditText) findViewById(R.id.customerRegistrationEmail1)).getText().toString().trim();
            ((EditText) findViewById(R.id.customerRegistrationEmail)).setText(email);
            showStep3();
        }
    }

    /**
     * Validates step 3: a valid login email and two matching, non-blank passwords. Privacy
     * acceptance is tested only after all field checks pass, so one dialog reports either the
     * field errors or the privacy rule, never both.
     */
    public void checkLoginInfo() {
        boolean error = false;

        // The login email follows the same rule as the billing email: it must be non-empty and
        // match Patterns.EMAIL_ADDRESS.
        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationEmail)).getText().toString().trim()) ||
                Patterns.EMAIL_ADDRESS.matcher(((EditText) findViewById(R.id.customerRegistrationEmail)).getText().toString().trim()).matches() == false) {
            findViewById(R.id.customerRegistrationEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            error = true;
        } else {
            findViewById(R.id.customerRegistrationEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        // Emptiness of both passwords is tested on the trimmed text, like the comparison below and
        // the submitted values, so a password of only spaces is refused.
        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationPassword)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationConfirmPassword)).getText().toString().trim())) {
            error = true;
            findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
        } else {
            findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
        }

        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationPassword)).getText().toString().trim()) == false
                && TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationConfirmPassword)).getText().toString().trim()) == false) {
            // The match is checked only when both fields are non-empty, and it overrides the
            // backgrounds set just above. The comparison trims but keeps case, so "secret1" and
            // "secret1 " count as equal while "Secret1" does not.
            if (((EditText) findViewById(R.id.customerRegistrationPassword)).getText().toString().trim().equals(((EditText) findViewById(R.id.customerRegistrationConfirmPassword)).getText().toString().trim()) == false) {
                error = true;
                findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }
        }

        if (error == true) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog.create().show();
        } else if (((Switch) findViewById(R.id.customerRegistrationPrivacy)).isChecked() == false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Devi accettare l'informativa sulla privacy.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog.create().show();
        } else {
            showStep4();
        }
    }

    /**
     * Step 4 is optional as a whole. An empty shipping business name skips every check and goes
     * straight to step 5, while a non-empty one makes address, postal code, city and province
     * required.
     */
    public void checkShippingInfo() {
        // A business name of only spaces counts as empty after trimming, so it also skips the
        // shipping checks.
        if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationShippingBusinessName)).getText().toString().trim()) == false) {
            boolean error = false;

            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationShippingAddress)).getText().toString().trim())) {
                error = true;
                findViewById(R.id.customerRegistrationShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationShippingCap)).getText().toString().trim())) {
                error = true;
                findViewById(R.id.customerRegistrationShippingCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationShippingCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationShippingCity)).getText().toString().trim())) {
                error = true;
                findViewById(R.id.customerRegistrationShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            if (TextUtils.isEmpty(((EditText) findViewById(R.id.customerRegistrationShippingProvince)).getText().toString().trim())) {
                error = true;
                findViewById(R.id.customerRegistrationShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
            } else {
                findViewById(R.id.customerRegistrationShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            }

            // On a failed check step 4 stays visible with the rejected fields marked.
            if (error == true) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.create().show();
            } else {
                showStep5();
            }
        } else {
            showStep5();
        }
    }

    /**
     * Handles the reply to the VAT check. On success it stores the reply, builds the assistance
     * text, prefills later steps and shows step 2. On failure it marks the step 1 fields the
     * server named and shows their messages.
     */
    public void onCheckVatBackgroundWorkerFinish(String jsonResponse) {
        // Hidden first, so the loading view disappears on every outcome, including an exception
        // while parsing.
        activity.findViewById(R.id.loading).setVisibility(View.GONE);
        // ResultMapper.getResult decides success; the reply is parsed as a JSONObject only on this
        // branch.
        if (ResultMapper.getResult(jsonResponse) == true) {

            try {
                JSONObject response = new JSONObject(jsonResponse);
                checkVatResponse = response;
                // getString throws JSONException when privacyUrl or contactEmail is absent. The
                // catch below then skips the text and every prefill that follow, but step 2 is
                // still shown.
                privacyUrl = response.getString("privacyUrl");
                contactEmail = response.getString("contactEmail");

                // The assistance text ends with contactEmail, and only that tail is turned into a
                // link below.
                SpannableString ss = new SpannableString("Cliccando su 'Registrati' riceverai una email con un link per confermare la registrazione, successivamente potrai utilizzare questi dati per accedere al catalogo.\nNel frattempo puoi comunque accedere come Ospite con visibilità limitata del catalogo.\nSe vuoi ricevere assistenza puoi scrivere alla mail: " + contactEmail);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        // ACTION_SENDTO with a mailto URI targets email apps. When resolveActivity
                        // returns null there is no such app, and the tap is ignored instead of
                        // starting an activity that cannot be found.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:" + contactEmail));
                        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(emailIntent);
                        }
                    }

                    // The default ClickableSpan styling applies the link colour and an underline;
                    // the underline is then switched off, so the address keeps only the colour.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // The span starts at the fixed index 303 and runs to the end of the string. The
                // clickable range therefore depends on the length of the literal text before
                // contactEmail, and editing that text moves the link.
                ss.setSpan(clickableSpan, 303, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) findViewById(R.id.customerRegistrationEmailInfo)).setText(ss);
                ((TextView) findViewById(R.id.customerRegistrationEmailInfo)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.customerRegistrationEmailInfo)).setHighlightColor(getResources().getColor(R.color.colorDarkRed));

                // Each prefill runs only when the reply has the key, so a field the server omits
                // keeps what it already held. For example, a reply with city but no province fills
                // the city field and leaves province as it was.
                if (checkVatResponse.has("sdi")) {
                    ((TextView) findViewById(R.id.customerRegistrationSdi)).setText(checkVatResponse.getString("sdi"));
                }
                if (checkVatResponse.has("address")) {
                    ((TextView) findViewById(R.id.customerRegistrationAddress)).setText(checkVatResponse.getString("address"));
                }
                if (checkVatResponse.has("postalCode")) {
                    ((TextView) findViewById(R.id.customerRegistrationCap)).setText(checkVatResponse.getString("postalCode"));
                }
                if (checkVatResponse.has("city")) {
                    ((TextView) findViewById(R.id.customerRegistrationCity)).setText(checkVatResponse.getString("city"));
                }
                if (checkVatResponse.has("province")) {
                    ((TextView) findViewById(R.id.customerRegistrationProvince)).setText(checkVatResponse.getString("province"));
                }
                // The email key fills both the billing field Email1 and the login field Email, so
                // steps 2 and 3 start with the same address.
                if (checkVatResponse.has("email")) {
                    ((EditText) findViewById(R.id.customerRegistrationEmail)).setText(response.getString("email"));
                    ((EditText) findViewById(R.id.customerRegistrationEmail1)).setText(response.getString("email"));
                }
                if (checkVatResponse.has("pec")) {
                    ((TextView) findViewById(R.id.customerRegistrationPec)).setText(checkVatResponse.getString("pec"));
                }
                if (checkVatResponse.has("phone")) {
                    ((EditText) findViewById(R.id.customerRegistrationPhone)).setText(checkVatResponse.getString("phone"));
                }

                // shippingFirstName fills the shipping business name. A filled name makes
                // checkShippingInfo require the other four shipping fields.
                if (checkVatResponse.has("shippingFirstName")) {
                    ((TextView) findViewById(R.id.customerRegistrationShippingBusinessName)).setText(checkVatResponse.getString("shippingFirstName"));
                }
                if (checkVatResponse.has("shippingAddress")) {
                    ((TextView) findViewById(R.id.customerRegistrationShippingAddress)).setText(checkVatResponse.getString("shippingAddress"));
                }
                if (checkVatResponse.has("shippingPostalCode")) {
                    ((TextView) findViewById(R.id.customerRegistrationShippingCap)).setText(checkVatResponse.getString("shippingPostalCode"));
                }
                if (checkVatResponse.has("shippingCity")) {
                    ((TextView) findViewById(R.id.customerRegistrationShippingCity)).setText(checkVatResponse.getString("shippingCity"));
                }
                if (checkVatResponse.has("shippingProvince")) {
                    ((TextView) findViewById(R.id.customerRegistrationShippingProvince)).setText(checkVatResponse.getString("shippingProvince"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            showStep2();

            // Clears any error marks left on the step 1 fields by an earlier attempt, now that the
            // server has accepted them.
            findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
            findViewById(R.id.customerRegistrationFiscalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));

            findViewById(R.id.customerRegistrationEmail).requestFocus();
        } else {
            // On failure, a map of field names to messages drives the marks. Each known key marks
            // its field and adds its message plus a newline, and each absent key clears that
            // field's mark. For example, a map holding only "vat" marks just the VAT field. When
            // the map is null, the general error from ResultMapper.getError is shown instead.
            final Map<String, String> errors = ResultMapper.getErrors(jsonResponse);
            String message = "";
            if (errors != null) {
                if (errors.containsKey("firstName")) {
                    findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    // firstName assigns rather than appends because its text always comes first in
                    // the message.
                    message = errors.get("firstName") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("vat")) {
                    findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("vat") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("fiscalCode")) {
                    findViewById(R.id.customerRegistrationFiscalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("fiscalCode") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationFiscalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
            } else {
                message = ResultMapper.getError(jsonResponse);
            }
            // An empty message shows no dialog, for example when the map holds none of the three
            // keys.
            if (message.length() > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.create().show();
            }
        }
    }

    /**
     * Handles the reply to the full registration, in the same way as the VAT check reply but
     * across the fields of steps 1 to 4.
     */
    public void onRegisterCustomerBackgroundWorkerFinish(String jsonResponse) {
        activity.findViewById(R.id.loading).setVisibility(View.GONE);

        if (ResultMapper.getResult(jsonResponse) == true) {
            // On success the registration view is hidden before the thank-you dialog appears. The
            // dialog's OK then calls closePopup, which asks the activity to hide the view again.
            activity.hideCustomerRegistration();

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Grazie per esserti registrato, riceverai il prima possibile una email per confermare la registrazione. Intanto se vuoi accedere ugualmente al catalogo puoi farlo tramite l'accesso Ospite.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closePopup();
                }
            });
            dialog.create().show();
        } else {
            // Each key in the map marks its field and appends its message line, each absent key
            // clears that field's mark, and a null map falls back to the general error.
            final Map<String, String> errors = ResultMapper.getErrors(jsonResponse);
            String message = "";
            if (errors != null) {
                if (errors.containsKey("firstName")) {
                    findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message = errors.get("firstName") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("vat")) {
                    findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("vat") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationVat).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }

                if (errors.containsKey("email")) {
                    findViewById(R.id.customerRegistrationEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("email") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("password")) {
                    findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("password") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("rePassword")) {
                    findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("rePassword") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationConfirmPassword).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                // privacy has no input field to mark, so only its message is added.
                if (errors.containsKey("privacy")) {
                    message += errors.get("privacy") + "\n";
                }

                if (errors.containsKey("address")) {
                    findViewById(R.id.customerRegistrationAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("address") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("postalCode")) {
                    findViewById(R.id.customerRegistrationCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("postalCode") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("city")) {
                    findViewById(R.id.customerRegistrationCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("city") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("province")) {
                    findViewById(R.id.customerRegistrationProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("province") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("pec")) {
                    findViewById(R.id.customerRegistrationPec).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("pec") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationPec).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("shippingAddress")) {
                    findViewById(R.id.customerRegistrationShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("shippingAddress") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("shippingPostalCode")) {
                    findViewById(R.id.customerRegistrationShippingCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("shippingPostalCode") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationShippingCap).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("shippingCity")) {
                    findViewById(R.id.customerRegistrationShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("shippingCity") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }
                if (errors.containsKey("shippingProvince")) {
                    findViewById(R.id.customerRegistrationShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                    message += errors.get("shippingProvince") + "\n";
                } else {
                    findViewById(R.id.customerRegistrationShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));
                }

                // After marking, shows the earliest step that holds an error, testing steps 1 to 4
                // in order. For example, errors for email and shippingCity show step 3. When only
                // keys outside these lists are present, the current step stays visible.
                if (errors.containsKey("firstName") || errors.containsKey("vat")) {
                    showStep1();
                } else if (errors.containsKey("address") || errors.containsKey("postalCode") || errors.containsKey("city") ||
                        errors.containsKey("province") || errors.containsKey("pec")) {
                    showStep2();
                } else if (errors.containsKey("email") || errors.containsKey("password") || errors.containsKey("rePassword") ||
                        errors.containsKey("privacy")) {
                    showStep3();
                } else if (errors.containsKey("shippingAddress") || errors.containsKey("shippingPostalCode") || errors.containsKey("shippingCity") ||
                        errors.containsKey("shippingProvince")) {
                    showStep4();
                }
            } else {
                // The general error replaces the per-field messages only when the reply carries no
                // field map.
                message = ResultMapper.getError(jsonResponse);
            }
            // As in the VAT handler, the dialog appears only when some message text was collected.
            if (message.length() > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.create().show();
            }
        }
    }
}
