/*
 * A side-drawer panel of the catalog screen showing the logged-in user's name, e-mail and an
 * identifying code, plus settings and manage-orders entries. The info text is built from the
 * session when the view is inflated. initialize(activity) must run next: it stores the activity,
 * looks up child views, marks the popup as open and registers the listeners. Closing the panel
 * closes the activity's right drawer and resets the popup state.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.ManageOrdersActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.Employee;
import it.vallelor.agenti.database.entity.User;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

public class ManageUser extends RelativeLayout {

    /**
     * Null until initialize(); closePopup() and the close listener depend on it.
     */
    private CatalogActivity activity;
    /**
     * Looked up in initialize() before setListeners(), which registers a listener on it.
     */
    private ManageUserVoice manageOrders;
    /**
     * May be absent from the layout, hence the null checks before each use.
     */
    private TextView suspendedCount;

    public ManageUser(Context context) {
        super(context);
        init(null);
    }

    public ManageUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ManageUser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ManageUser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_manage_user, this);

        User userEntity = SessionManager.getUserEntity(getContext());
        if (userEntity != null) {
            // Role 0 adds the selected customer's code as a third line, and positive roles add the
            // employee code instead. Any other role leaves the info box text as the layout sets
            // it.
            if(SessionManager.getUser(getContext()).getRole() == 0) {
                CustomerAdapter customerAdapter = new CustomerAdapter(getContext());

                // Name and e-mail longer than 25 characters are cut to 25 and get "...", so a
                // 30-character e-mail shows 28 characters in all.
                Customer customer = null;
                // A customer is looked up only when a code is selected. Otherwise the third line
                // is left out.
                if(SessionManager.getSelectedCustomerCode(getContext()) != null)
                    customer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(getContext()));

                ((TextView)findViewById(R.id.userInfoBox)).setText(
                    (userEntity.getName().length() > 25 ? userEntity.getName().substring(0, 25) + "..." : userEntity.getName()) + "\n" +
                    (userEntity.getEmail().length() > 25 ? userEntity.getEmail().substring(0, 25) + "..." : userEntity.getEmail()) + (customer != null ? "\n" + customer.getCode() : "")
                );
            } else if (SessionManager.getUser(getContext()).getRole() > 0) {
                // When no employee is stored, only the name and e-mail lines are shown.
                Employee employee = SessionManager.getEmployee(getContext());
                if(SessionManager.getUser(getContext()).getRole() >= 0) {
                    ((TextView)findViewById(R.id.userInfoBox)).setText(
                        (userEntity.getName().length() > 25 ? userEntity.getName().substring(0, 25) + "..." : userEntity.getName()) + "\n" +
                        (userEntity.getEmail().length() > 25 ? userEntity.getEmail().substring(0, 25) + "..." : userEntity.getEmail()) + (employee != null ? "\n" + employee.getCode() : "")
                    );
                }
            }
        }

        ((TextView)findViewById(R.id.manageUserLogo)).setTypeface(FontManager.getFontAwesomeTypeface(getContext()));
    }

    /**
     * Binds the panel to the activity and marks POPUP_OPEN_MANAGEUSER as open.
     */
    public void initialize(CatalogActivity activity) {
        this.activity = activity;

        // Hidden at first. setListeners() shows it again only for a non-zero role with a positive
        // count.
        suspendedCount = (TextView)findViewById(R.id.suspendedCount);
        if(suspendedCount != null) {
            suspendedCount.setVisibility(GONE);
        }

        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_MANAGEUSER);

        manageOrders = (ManageUserVoice)findViewById(R.id.manageOrders);

        // Must come after the manageOrders lookup above, because setListeners() attaches a
        // listener to that view.
        setListeners(this.activity);

        // The close button is enabled at once, with no delay before it responds.
        findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
        findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
        findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });
    }

    /**
     * Runs the close button's current listener, which initialize() sets to closePopup().
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Closes the right drawer and resets the popup state to POPUP_OPEN_NOTHING.
     */
    public void closePopup() {
        // Uses the stored activity, so initialize() must have run first.
        this.activity.drawerLayout.closeDrawer(Gravity.RIGHT);
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
    }

    /**
     * The listeners capture the activity argument, not the field.
     */
    public void setListeners(final CatalogActivity activity) {
        findViewById(R.id.settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry closes the drawer first and then opens its target.
                activity.drawerLayout.closeDrawer(Gravity.RIGHT);
                activity.openSettings();
            }
        });
        manageOrders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.closeDrawer(Gravity.RIGHT);
                Intent intent = new Intent(activity, ManageOrdersActivity.class);
                // Request code 1 is what the activity's onActivityResult receives when
                // ManageOrdersActivity finishes.
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The badge shows the suspended-order count for non-zero roles. For example, a count of 3
        // shows "3" and a count of 0 hides the badge.
        if (suspendedCount != null && SessionManager.getUser(activity).getRole() != 0) {
            int suspendedOrder = SessionManager.getCountSuspendedOrder(activity);
            suspendedCount.setText(String.valueOf(suspendedOrder));
            suspendedCount.setVisibility(suspendedOrder > 0 ? VISIBLE : GONE);
        }
    }
}
