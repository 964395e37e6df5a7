/*
 * A settings popup view for the catalog screen. It inflates its layout, and once `initialize`
 * receives the `CatalogActivity` it fills the account, version, last-sync and media-count fields,
 * marks the activity's popup state and wires the touch handlers. Those handlers confirm through
 * AlertDialogs before re-syncing, logging out, queuing debug data, changing the password,
 * downloading attachments or sending suspended orders; the sync, logout and download actions start
 * another activity and finish the current one. The password dialog and its fields are kept on the
 * instance so `onChangePasswordBackgroundWorkerFinish` can report back into it. `initialize` must
 * run before `closePopup` or any handler, since they use the activity it stores.
 */
package it.vallelor.agenti.customView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.SyncActivity;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.ChangePasswordBackgroundWorker;
import it.vallelor.agenti.backgroundworker.InsertRemoteCallBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends RelativeLayout
{
    /**
     * Null until `initialize` runs; `closePopup`, `clickPopupClose` via the close listener, and
     * every handler from `setListeners` dereference it.
     */
    private CatalogActivity activity;
    /**
     * The change-password fields and dialog below are created anew each time that dialog opens,
     * and stay null until it first opens.
     */
    EditText oldPasswordEdit;
    EditText newPasswordEdit;
    EditText repeatNewPasswordEdit;
    TextView errorMessageText;
    AlertDialog changePasswordDialog;

    public Settings(Context context) {
        super(context);
        init(null);
    }

    public Settings(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Settings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public Settings(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the layout with this view as parent, so its children hang directly under this
     * `RelativeLayout` and the `findViewById` calls elsewhere in the class find them; the
     * attribute set is not read.
     */
    private void init(AttributeSet set)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_settings, this);
    }

    /**
     * Marks POPUP_OPEN_SETTINGS on the activity and shows its overlay. mediaCount is only displayed
     * as text.
     */
    public void initialize(CatalogActivity activity, int mediaCount)
    {
        this.activity = activity;
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_SETTINGS);
        // The visible display frame is read after `showOverlay` and only feeds the margin
        // calculation below.
        final Rect windowFrame = new Rect();
        Window window = this.activity.getWindow();
        this.activity.showOverlay();
        window.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
        // Every margin is a frame dimension times 0, so all four come out as 0 and the container
        // fills this view with `MATCH_PARENT` on both axes.
        params.setMargins((int) (windowFrame.width() * 0f), (int) (windowFrame.height() * 0f), (int) (windowFrame.width() * 0f), (int) (windowFrame.height() * 0f));
        findViewById(R.id.settingsContainer).setLayoutParams(params);

        // Role 0 shows the selected customer code, any positive role shows the employee's own
        // code, and a negative role leaves both text views as the layout defines them.
        if(SessionManager.getUser(getContext()).getRole() == 0)
        {
            ((TextView)findViewById(R.id.settingsAgentCodeLabel)).setText("Codice Cliente");
            ((TextView)findViewById(R.id.settingsAgentCode)).setText(SessionManager.getSelectedCustomerCode(activity));
        }
        else if(SessionManager.getUser(getContext()).getRole() > 0)
        {
            ((TextView)findViewById(R.id.settingsAgentCodeLabel)).setText("Codice Agente");
            ((TextView)findViewById(R.id.settingsAgentCode)).setText(SessionManager.getEmployee(activity).getCode());
        }

        // Package info is cached on the `Constant` singleton and looked up only when absent; if
        // the lookup throws, the stack trace is printed and the version text falls back to "n.d.".
        if(Constant.getInstance().getPackageInfo() == null)
        {
            try {
                Constant.getInstance().setPackageInfo(this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        ((TextView)findViewById(R.id.settingsVersion)).setText((Constant.getInstance().getPackageInfo() != null) ? Constant.getInstance().getPackageInfo().versionName : "n.d.");

        ((TextView)findViewById(R.id.settingsLastSync)).setText(SessionManager.getLastSyncDate(this.activity));

        ((TextView)findViewById(R.id.settingsNewSyncIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));
        ((TextView)findViewById(R.id.settingsChangePasswordIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));
        ((TextView)findViewById(R.id.settingsLogoutIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));

        ((TextView)findViewById(R.id.settingsMedia)).setText(mediaCount + "");
        ((TextView)findViewById(R.id.settingsDebugIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));
        ((TextView)findViewById(R.id.settingsOrdersIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));
        ((TextView)findViewById(R.id.settingsDownloadAttachmentsIcon)).setTypeface(FontManager.getFontAwesomeTypeface(this.activity));

        // Listeners are attached on every `initialize` call, each replacing the one previously set
        // on the same view.
        this.setListeners();

        // The close button is enabled only after a short delay
        findViewById(R.id.popupClose).setOnClickListener(null);
        // Until the 1200 ms delay ends, a placeholder stands in for the close button, which is
        // hidden and has no click listener.
        findViewById(R.id.popupCloseDisabled).setVisibility(View.VISIBLE);
        findViewById(R.id.popupClose).setVisibility(View.GONE);
        // The `Handler` is built with no explicit `Looper`, so it posts to the looper of the
        // thread calling `initialize`; after 1200 ms it swaps the placeholder for the real button
        // and gives it a listener that calls `closePopup`.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
                findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup();
                    }
                });
            }
        }, 1200);
    }

    public void setListeners()
    {
        ToggleButton showIcon = (ToggleButton) findViewById(R.id.settingsShowIcon);
        // The toggle is seeded before its listener is attached, so setting the initial state does
        // not write the show mode or start a search.
        showIcon.setChecked((SessionManager.getShowMode(getContext()) == 0));
        // Checked maps to show mode 0 and unchecked to 1, the same mapping used to seed the
        // toggle; each change then makes the activity run a new search.
        showIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    SessionManager.setShowMode(getContext(), 0);
                }
                else
                {
                    SessionManager.setShowMode(getContext(), 1);
                }

                activity.startNewSearch();
            }
        });

        // Each touch handler acts only on `ACTION_DOWN` and returns true for every event,
        // consuming the whole gesture.
        findViewById(R.id.settingsNewSync).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Connectivity is checked when the row is touched, before asking; the
                    // confirmation itself does not recheck it.
                    if(activity.hasInternet())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Rieseguire la sync?")
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getContext(), SyncActivity.class);
                                        // The "force" extra tells `SyncActivity` to sync again;
                                        // this activity is finished, so the user leaves the
                                        // catalog.
                                        intent.putExtra("force", true);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        activity.finish();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Connessione assente, impossibile rieseguire la sincronizzazione")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                return true;
            }
        });

        // Confirming clears the stored user, then opens `LoginActivity` with
        // `FLAG_ACTIVITY_CLEAR_TOP` and finishes this activity.
        findViewById(R.id.settingsLogout).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Sei sicuro di voler effettuare il logout?")
                            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SessionManager.setUser(getContext(), null);
                                    Intent intent = new Intent(getContext(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    activity.finish();
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {}
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                return true;
            }
        });

        findViewById(R.id.settingsDebug).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Inviare le informazioni di debug agli sviluppatori?")
                            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Every value held by `SessionManager` is serialized to one
                                    // JSON string and stored as a remote-call row of the debug
                                    // action type.
                                    JSONObject all = SessionManager.getAllValues(getContext());
                                    new RemoteCallAdapter(getContext()).insertRow(RemoteCall.DISPATCH_ACTION_DEBUG, all.toString());
                                    // The confirmation appears right after `insertRow` returns, in
                                    // the same click handler.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage("Le informazioni sono state inviate.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {}
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {}
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                return true;
            }
        });

        // Without internet, an Ok-only dialog is shown instead of the password form.
        findViewById(R.id.settingsChangePassword).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if(activity.hasInternet())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Cambio Password");
                        // One `LayoutParams` instance with 20-pixel margins on each side is shared
                        // by all four children of the form.
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
                        params.setMargins(20, 20, 20, 20);

                        Context context = getContext();
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);

                        // The edits and the error text are stored in fields so the positive-button
                        // listener and `onChangePasswordBackgroundWorkerFinish` can read them
                        // after this handler returns.
                        oldPasswordEdit = new EditText(context);
                        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        oldPasswordEdit.setMaxLines(1);
                        oldPasswordEdit.setHint("Vecchia password");
                        oldPasswordEdit.setLayoutParams(params);
                        layout.addView(oldPasswordEdit);

                        newPasswordEdit = new EditText(context);
                        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        newPasswordEdit.setMaxLines(1);
                        newPasswordEdit.setHint("Nuova password");
                        newPasswordEdit.setLayoutParams(params);
                        layout.addView(newPasswordEdit);

                        repeatNewPasswordEdit = new EditText(context);
                        repeatNewPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        repeatNewPasswordEdit.setMaxLines(1);
                        repeatNewPasswordEdit.setHint("Ripeti nuova password");
                        repeatNewPasswordEdit.setLayoutParams(params);
                        layout.addView(repeatNewPasswordEdit);

                        errorMessageText = new TextView(context);
                        errorMessageText.setTextColor(getResources().getColor(R.color.colorDarkRed));
                        errorMessageText.setLayoutParams(params);
                        layout.addView(errorMessageText);

                        builder.setView(layout);
                        // The positive button gets a null listener here and its real one after
                        // `show()`, because `getButton` returns null before the dialog is shown. A
                        // listener set directly on the button also keeps the dialog open when
                        // validation fails.
                        builder.setPositiveButton("Conferma", null)
                                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                        changePasswordDialog = builder.show();

                        Button positiveButton = changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // Checks run in order (old password present, new password present,
                                // repeat equal to new) and stop at the first failure. For example,
                                // old "a", new "b" and repeat "c" shows the mismatch message and
                                // starts no worker.
                                errorMessageText.setText("");
                                String oldPassword = oldPasswordEdit.getText().toString();
                                String newPassword = newPasswordEdit.getText().toString();
                                String repeatPassword = repeatNewPasswordEdit.getText().toString();
                                if(TextUtils.isEmpty(oldPassword))
                                {
                                    errorMessageText.setText("Inserire la vecchia password.");
                                }
                                else if(TextUtils.isEmpty(newPassword))
                                {
                                    errorMessageText.setText("Inserire la nuova password.");
                                }
                                else if(!newPassword.equals(repeatPassword))
                                {
                                    errorMessageText.setText("I campi nuova password e ripeti nuova password non concidono.");
                                }
                                else
                                {
                                    // The worker receives the current user's access token plus the
                                    // three entered strings; its outcome is reported later through
                                    // `onChangePasswordBackgroundWorkerFinish`.
                                    new ChangePasswordBackgroundWorker(activity).execute(SessionManager.getUser(activity).getAccessToken(), oldPassword, newPassword, repeatPassword);
                                }
                            }
                        });

                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Devi essere collegato a internet per effettuare il cambio password.")
                                .setPositiveButton("Ok", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                return true;
            }
        });

        findViewById(R.id.settingsDownloadAttachments).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if(activity.hasInternet())
                    {
                        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(getContext());
                        // With nothing downloadable, an informational dialog is shown instead of
                        // starting `SyncActivity`.
                        if(attachmentAdapter.getAllDownloadableCount() > 0)
                        {
                            // The size in the warning is the total weight of the downloadable
                            // attachments reported by `AttachmentAdapter`, formatted by
                            // `StringHelper`.
                            String readableSize = StringHelper.humanReadableByteCount(attachmentAdapter.getAllDownloadableWebpWeight(), false);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Se prosegui dovrai attendere il download di tutte le immagini per " + readableSize + "! Proseguire?")
                                    .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(getContext(), SyncActivity.class);
                                            // The "loadAttachments" extra asks `SyncActivity` to
                                            // download the images; this activity is finished after
                                            // starting it.
                                            intent.putExtra("loadAttachments", true);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            activity.finish();
                                        }
                                    })
                                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {}
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Tutte le immagini sono state già scaricate.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {}
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Connessione assente, impossibile rieseguire la sincronizzazione")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                return true;
            }
        });

        // Unlike the other rows, this handler does not filter on the action:
        // `sendOrderInformation` runs for each touch event received, and returning false leaves
        // the event unconsumed.
        findViewById(R.id.settingsOrders).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                sendOrderInformation(getContext(), activity);
                return false;
            }
        });
    }

    /**
     * Collects the customer codes whose carts may hold suspended orders and asks for confirmation.
     * On Procedi, each cart with a positive total is turned into a JSON object with a header and
     * rows and queued through `InsertRemoteCallBackgroundWorker`; with no codes at all, a toast is
     * shown instead of the dialog.
     */
    public static void sendOrderInformation(final Context context, final AbstractActivity abstractActivity)
    {
        // A null array from the session yields an empty list rather than an error.
        String[] suspendedCodes = SessionManager.getSuspendedCustomerCodes(context);
        final List<String> customerCodes = new ArrayList<>();

        if(suspendedCodes != null)
        {
            for(int i = 0; i < suspendedCodes.length; i++)
            {
                customerCodes.add(suspendedCodes[i]);
            }
        }

        // The selected customer is added only if non-empty and not already among the suspended
        // codes, compared case-sensitively. Suspended {"C1","C2"} with selected "C3" gives [C1,
        // C2, C3]; with selected "C1" the list stays [C1, C2].
        if((SessionManager.getSelectedCustomerCode(context) != null) && (SessionManager.getSelectedCustomerCode(context).length() > 0) && (!customerCodes.contains(SessionManager.getSelectedCustomerCode(context))))
        {
            customerCodes.add(SessionManager.getSelectedCustomerCode(context));
        }

        if(customerCodes.size() > 0)
        {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(abstractActivity);
                // The prompt text and the cancel behaviour depend on whether the calling
                // activity's simple class name is "SyncActivity".
                builder.setMessage((abstractActivity.getClass().getSimpleName().equals("SyncActivity")) ? context.getString(R.string.si_e_verificato_un_errore_inviare_ordini_sospesi) : context.getString(R.string.inviare_gli_ordini_sospesi))
                        .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The flag is set before the JSON is built, so a customer whose
                                // order throws still counts and suppresses the "nothing to send"
                                // toast.
                                boolean foundAtLeastOne = false;
                                for(int i = 0; i < customerCodes.size(); i++)
                                {
                                    // Customers whose cart total is 0 or less are skipped and
                                    // produce no remote call.
                                    if(SessionManager.getCustomerCartTotal(context, customerCodes.get(i)) > 0)
                                    {
                                        foundAtLeastOne = true;
                                        try
                                        {
                                            // Unlike the list-building check above, this
                                            // comparison ignores case; it decides whether the name
                                            // comes from the selected customer or from the
                                            // suspended-customer store.
                                            boolean isSelectedCustomerOrder = ((SessionManager.getSelectedCustomerCode(context) != null) && SessionManager.getSelectedCustomerCode(context).equalsIgnoreCase(customerCodes.get(i)));

                                            JSONObject postLoadParam = new JSONObject();
                                            JSONObject header = new JSONObject();

                                            // Role 10 sends employee details with the customer
                                            // code and name, and role 0 sends the logged user as
                                            // the customer. Any other role yields a header holding
                                            // only the total.
                                            if(SessionManager.getUser(context).getRole() == 10)
                                            {
                                                header.put("employee_code", SessionManager.getEmployee(context).getCode());
                                                header.put("employee_username", SessionManager.getEmployee(context).getUsername());
                                                header.put("employee_email", SessionManager.getEmployee(context).getEmail());
                                                header.put("employee_name", SessionManager.getEmployee(context).getName());
                                                header.put("customer_code", customerCodes.get(i));
                                                header.put("customer_username", "");
                                                header.put("customer_email", "");
                                                header.put("customer_name", (isSelectedCustomerOrder) ? SessionManager.getSelectedCustomerName(context) : SessionManager.getSuspendedCustomerName(context, customerCodes.get(i)));
                                            }
                                            else if(SessionManager.getUser(context).getRole() == 0)
                                            {
                                                header.put("customer_code", customerCodes.get(i));
                                                header.put("customer_username", SessionManager.getUser(context).getUsername());
                                                header.put("customer_email", SessionManager.getUser(context).getEmail());
                                                header.put("customer_name", SessionManager.getUser(context).getName());
                                            }
                                            // The header total is read from the session again
                                            // here, so it is the same value tested above unless
                                            // the session changes in between.
                                            header.put("total", SessionManager.getCustomerCartTotal(context, customerCodes.get(i)));
                                            postLoadParam.put("header", header);

                                            JSONArray rows = new JSONArray();
                                            // Each cart article becomes one row carrying code,
                                            // final price, quantity, the edited-price flag and the
                                            // line total.
                                            for (CartArticle cartArticle: SessionManager.getCustomerCartArticles(context, customerCodes.get(i))) {
                                                JSONObject row = new JSONObject();
                                                row.put("code", cartArticle.getCode());
                                                row.put("price", cartArticle.getFinalPrice());
                                                row.put("quantity", cartArticle.getQuantity());
                                                // An edited price source is sent as a manually
                                                // modified price.
                                                row.put("price_manually_modified", (cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_EDITED));
                                                row.put("total", cartArticle.getTotal());
                                                rows.put(row);
                                            }
                                            postLoadParam.put("rows", rows);

                                            // One background worker per customer, each carrying
                                            // the order JSON as a string under the suspended-order
                                            // dispatch action.
                                            new InsertRemoteCallBackgroundWorker(abstractActivity).execute(RemoteCall.DISPATCH_ACTION_ORDER_SUSPENDED, postLoadParam.toString());
                                        }
                                        catch(Exception ex)
                                        {
                                            // Catching inside the loop means a failure for one
                                            // customer does not stop the orders of the customers
                                            // after it.
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                // The toast appears only when no customer in the list had a
                                // positive cart total.
                                if(!foundAtLeastOne)
                                {
                                    Toast.makeText(abstractActivity, "Non ci sono ordini sospesi da inviare", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Cancelling from `SyncActivity` finishes that activity and every
                                // activity below it in the same task affinity; elsewhere, cancel
                                // just closes the dialog.
                                if(abstractActivity.getClass().getSimpleName().equals("SyncActivity"))
                                {
                                    abstractActivity.finishAffinity();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch(Exception ex)
            {
                // An exception while building or showing the dialog is printed, and nothing is
                // shown to the user.
                ex.printStackTrace();
            }

        }
        else
        {
            Toast.makeText(context, "Non ci sono ordini sospesi da inviare", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before the 1200 ms delay in `initialize` ends, the close button has no listener, so this
     * call does nothing; afterwards it runs `closePopup`.
     */
    public void clickPopupClose()
    {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Reverses initialize: hides the overlay and the settings view, and sets the popup state back
     * to POPUP_OPEN_NOTHING.
     */
    public void closePopup()
    {
        this.activity.hideOverlay();
        // The view hidden is looked up by id inside this view's inflated layout.
        findViewById(R.id.userSettings).setVisibility(View.GONE);
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
    }

    /**
     * Relies on the change-password dialog having been shown, since it uses `changePasswordDialog`
     * and `errorMessageText` from that handler. Success dismisses the dialog and confirms; failure
     * writes the mapped error into the still-open dialog.
     */
    public void onChangePasswordBackgroundWorkerFinish(String result)
    {
        if(ResultMapper.getResult(result))
        {
            changePasswordDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Cambio password avvenuto correttamente, al prossimo login potrai usare la nuova password.")
                    .setPositiveButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            errorMessageText.setText(ResultMapper.getError(result));
        }
    }
}
