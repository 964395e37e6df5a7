/*
 * A popup panel that lets the user choose which price lists apply to the selected customer. The
 * constructors only inflate the layout; initialize must then be called with the host activity and
 * the customer's current lists. It sizes the panel from the visible window, loads every price list
 * from the database, marks those matching a current one and hands them to the list adapter.
 * Saving, after a confirmation dialog, replaces the customer's stored price-list links with the
 * selected ones and queues a remote call carrying their codes. Closing always goes through the
 * close button's click listener, which asks the activity to hide the panel and resets its popup
 * flag.
 */
package it.vallelor.agenti.customView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.PriceListAdapter;
import it.vallelor.agenti.backgroundworker.InsertRemoteCallBackgroundWorker;
import it.vallelor.agenti.database.adapter.CustomerPriceListAdapter;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.SessionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceListSelector extends RelativeLayout {

    /**
     * Null until initialize runs; the save dialog and closePopup both use it.
     */
    private AbstractActivity activity;
    private RecyclerView recyclerViewPriceList;
    private PriceListAdapter priceListAdapter;
    /**
     * The same list is given to the list adapter, and the save handler reads each entry's selected
     * flag back from it.
     */
    private List<PriceList> priceLists;

    public PriceListSelector(Context context) {
        super(context);
        init(null);
    }

    public PriceListSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PriceListSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public PriceListSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the layout into this view itself, so later findViewById calls find its children.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_price_lists_selector, this);
    }

    /**
     * Must run before the panel can save or close, because those paths read activity and
     * priceLists.
     */
    public void initialize(final AbstractActivity activity, List<PriceList> selectedPriceList) {

        this.activity = activity;

        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_PRICE_LISTS);

        Rect displayRectangle = new Rect();
        Window window = this.activity.getWindow();
        this.activity.showOverlay();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Width margins are 30% per side and height margins 2%: a 1000 by 2000 px visible frame
        // gives 300 px left and right, leaving a 400 px wide panel, and 40 px top and bottom.
        int marginLeft = (int) (displayRectangle.width() * 0.3f);
        int marginRight = (int) (displayRectangle.width() * 0.3f);

        int marginTop = (int) (displayRectangle.height() * 0.02f);
        int marginBottom = (int) (displayRectangle.height() * 0.02f);

        RelativeLayout.LayoutParams layoutParamsPopupContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsPopupContainer.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        findViewById(R.id.priceListSelectorContainer).setLayoutParams(layoutParamsPopupContainer);

        recyclerViewPriceList = (RecyclerView) findViewById(R.id.priceListSelectorRecyclerView);
        recyclerViewPriceList.setLayoutManager(new LinearLayoutManager(getContext()));

        setListeners();

        // The close button starts hidden and without a listener while a disabled copy shows; the
        // delayed task below swaps them after 1200 ms.
        findViewById(R.id.popupClose).setOnClickListener(null);

        findViewById(R.id.popupCloseDisabled).setVisibility(VISIBLE);
        findViewById(R.id.popupClose).setVisibility(GONE);


        // A Handler built with no arguments posts to the Looper of the calling thread, so the
        // delayed task runs on the thread that called initialize.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.popupCloseDisabled).setVisibility(GONE);
                findViewById(R.id.popupClose).setVisibility(VISIBLE);

                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup();
                    }
                });
            }
        }, 1200);

        it.vallelor.agenti.database.adapter.PriceListAdapter priceListAdapterDB = new it.vallelor.agenti.database.adapter.PriceListAdapter(this.activity);
        List<PriceList> priceLists = priceListAdapterDB.getAll();
        // Each database list gets its currency set, then is marked selected if its code matches
        // any given code, ignoring case. Several matches just set the flag again, and an empty
        // selection leaves all lists unselected.
        for (int i = 0; i < priceLists.size(); i++) {
            priceLists.get(i).setCurrency(this.activity);
            for (int k = 0; k < selectedPriceList.size(); k++) {
                if (priceLists.get(i).getCode().equalsIgnoreCase(selectedPriceList.get(k).getCode())) {
                    priceLists.get(i).setSelected(true);
                }
            }
        }

        // The database adapter is closed once the rows are read; the loaded list stays in use.
        priceListAdapterDB.close();

        this.priceLists = priceLists;
        this.priceListAdapter = new PriceListAdapter(this.activity, this.priceLists);

        recyclerViewPriceList.setAdapter(this.priceListAdapter);
    }

    public void setListeners() {
        findViewById(R.id.priceListSelectorCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPopupClose();
            }
        });

        // Acts only on ACTION_DOWN and returns true for every event, so the touch is consumed and
        // no click listener on this view fires.
        findViewById(R.id.priceListSelectorSave).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Confermando aggiornerai i listini del cliente ed il carrello sarà aggiornato. Confermi?")
                            .setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CustomerPriceListAdapter customerPriceListAdapter = new CustomerPriceListAdapter(activity);
                                    // All links for the customer are deleted first, then one row
                                    // is inserted per selected list. The deletion runs outside the
                                    // try block, so it stays in effect if a later step throws.
                                    customerPriceListAdapter.deleteByCustomerId(SessionManager.getSelectedCustomerId(activity));

                                    try {
                                        JSONArray priceListCodes = new JSONArray();
                                        for (int i = 0; i < priceLists.size(); i++) {
                                            if (priceLists.get(i).isSelected()) {
                                                customerPriceListAdapter.insertRow(SessionManager.getSelectedCustomerId(activity), priceLists.get(i).getId());

                                                priceListCodes.put(priceLists.get(i).getCode());
                                            }
                                        }
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("customerCode", SessionManager.getSelectedCustomerCode(activity));
                                        // Unix time in whole seconds, since milliseconds are
                                        // divided by 1000.
                                        jsonObject.put("editTimestamp", System.currentTimeMillis() / 1000);
                                        jsonObject.put("priceListCodes", priceListCodes);

                                        // The dispatch action and the JSON text are passed to the
                                        // background worker as its two arguments.
                                        new InsertRemoteCallBackgroundWorker(activity)
                                                .execute(RemoteCall.DISPATCH_ACTION_PRICE_LISTS, jsonObject.toString());

                                        // Closes through the close button's listener; within the
                                        // first 1200 ms that button has no listener yet, so the
                                        // panel stays open.
                                        clickPopupClose();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.create().show();
                }

                return true;
            }
        });
    }

    /**
     * Triggers whatever listener popupClose holds, so closing follows the same path as a tap and
     * does nothing until the delayed listener is set.
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Needs initialize to have set activity, otherwise this throws a NullPointerException.
     */
    public void closePopup() {
        this.activity.hidePriceListSelector();
        // Resets the value set in initialize.
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
    }
}
