/*
 * A popup view that shows one catalog article and lets a logged-in user edit a draft cart line for
 * it before committing that line to the cart. initialize() binds the views, loads or creates the
 * draft CartArticle kept in the session under the "temp" key, and picks the action button state by
 * comparing that draft with the committed cart entry. Each edit (step buttons, typed quantity,
 * typed price, last-year price, price reset) changes tempCartArticle, saves it again under "temp",
 * and calls updateViewTotals, updateViewPriceLists and updateViewActionButton to redraw. The
 * action button's icon text holds the state (add, check, trash), and its click handler reads that
 * text to decide whether to add, update or remove. Swipes ask the host activity for the
 * neighbouring article.
 */
package it.vallelor.agenti.customView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.backgroundworker.ArticleImageLoadBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.component.OnSwipeTouchListener;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.holder.ArticleViewHolder;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.util.Arrays;

/**
 * The constructors only inflate the layout. The activity, the article, the draft and every view
 * field stay null until initialize() runs, and all other methods depend on them.
 */
public class ArticleDetail extends RelativeLayout {

    /**
     * Host screen. It provides session storage, the popup-open state, the overlay, cart refresh
     * callbacks and the previous/next article navigation.
     */
    private AbstractActivity activity;
    private Article article;
    /**
     * Index of the article in the host's list. It is passed to the swipe callbacks and to
     * CartActivity.removeCartItem, decremented after a removal and set to 0 after an add while
     * hosted by CartActivity.
     */
    int position;
    /**
     * When true, a grouped article gets quantity controls instead of the variant button. The value
     * is passed back unchanged on each swipe.
     */
    private boolean isArticleGroup;
    /**
     * The draft cart line for this article, saved to the session under "temp" after every change.
     * The committed cart entry changes only when the action button adds, updates or removes it.
     */
    CartArticle tempCartArticle;
    RelativeLayout articleTotalContainer;
    TextView articleTitle;
    TextView articleDiscountRibbon;
    TextView articleDescription;
    TextView articleDescription2;

    RelativeLayout articleOldyear;
    TextView articleOldYearImage;
    TextView articleOldYearLabel;

    TextView articlePriceReset;

    ImageView articleImage;
    RelativeLayout articleImageContainer;
    RelativeLayout articleImageProgressContainer;

    TextView articleInner;
    TextView articleBox;
    TextView articleRemoveInner;
    TextView articleRemoveBox;
    TextView articleAddInner;
    TextView articleAddBox;

    RelativeLayout articleFirstPrice;
    TextView articleFirstPriceLabel;
    TextView articleFirstPricePrice;

    RelativeLayout articleSecondPrice;
    TextView articleSecondPriceLabel;
    TextView articleSecondPricePrice;

    RelativeLayout articleThirdPrice;
    TextView articleThirdPriceLabel;
    TextView articleThirdPricePrice;

    RelativeLayout articleFourthPrice;
    TextView articleFourthPriceLabel;
    TextView articleFourthPricePrice;

    EditText articlePriceEdit;
    TextView articlePriceEditCurrency;

    EditText articleQuantity;

    /**
     * Shown only in the guest column. Tapping it offers to log in.
     */
    TextView guestArticleTotalContainer;
    TextView notAvailableArticle;
    RelativeLayout variantButton;
    TextView variantImage;
    RelativeLayout totalButton;

    RelativeLayout articleQuantityContent;


    TextView articleTotalImage;
    TextView articleTotalPrice;

    public ArticleDetail(Context context) {
        super(context);
        init(null);
    }

    public ArticleDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArticleDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ArticleDetail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * The attribute set is ignored. Inflating with this view as the root puts the layout's ids
     * under this view, so the findViewById calls in initialize resolve against it.
     */
    private void init(AttributeSet set){
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_view_article_detail, this);
    }

    /**
     * Call on a thread with a Looper, normally the UI thread, because the Handler created below
     * posts to the current thread. isOrderPriceAvailable only decides whether the last-year price
     * row is shown. Calling this again rebinds everything for the given article.
     */
    public void initialize(AbstractActivity activity, Article article, int position, boolean isOrderPriceAvailable, boolean isArticleGroup) {
        this.activity = activity;
        this.article = article;
        this.position = position;
        this.isArticleGroup = isArticleGroup;
        // Marks the popup as open; closePopup resets it to POPUP_OPEN_NOTHING.
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_ARTICLEDETAIL);

        // The decor view's visible display frame is the part of the window not covered by system
        // bars. The popup margins are computed as fractions of its size.
        Rect viewRect = new Rect();
        Window window = this.activity.getWindow();
        this.activity.showOverlay();
        window.getDecorView().getWindowVisibleDisplayFrame(viewRect);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Set layout scaled margins
        if (!Util.isSmartphone(activity)) {
            // Example: a 1200x800 frame gives 120 px left and right and 16 px top and bottom. On a
            // smartphone the horizontal margins are 0 and only the 2% vertical margins remain.
            layout.setMargins((int)(viewRect.width() * 0.1f), (int)(viewRect.height() * 0.02f), (int)(viewRect.width() * 0.1f), (int)(viewRect.height() * 0.02f));
        } else {
            layout.setMargins((int)(viewRect.width() * 0.0f), (int)(viewRect.height() * 0.02f), (int)(viewRect.width() * 0.0f), (int)(viewRect.height() * 0.02f));
        }
        this.findViewById(R.id.articleDetailContainer).setLayoutParams(layout);

        // Hides the loading indicator that the swipe handlers make visible.
        this.findViewById(R.id.articleDetailLoading).setVisibility(GONE);

        // get Cart article(s)
        tempCartArticle = SessionManager.getCartArticle(activity, article.getCode(), "temp");
        CartArticle cartArticle = SessionManager.getCartArticle(activity, article.getCode());

        // initialize container
        articleTitle = (TextView)findViewById(R.id.articleTitle);
        articleDiscountRibbon = (TextView)findViewById(R.id.articleDiscountRibbon);
        articleDescription = (TextView)findViewById(R.id.articleDescription);
        articleDescription2 = (TextView)findViewById(R.id.articleDescription2);

        articleOldyear = (RelativeLayout) findViewById(R.id.articleOldyear);
        articleOldYearImage = (TextView)findViewById(R.id.articleOldyearImage);
        articleOldYearLabel = (TextView)findViewById(R.id.articleOldyearLabel);

        articlePriceReset = (TextView) findViewById(R.id.articlePriceReset);

        articleImage = (ImageView)findViewById(R.id.articleImage);
        articleImageProgressContainer = (RelativeLayout) findViewById(R.id.articleImageProgressContainer);
        articleImageContainer = (RelativeLayout) findViewById(R.id.articleImageContainer);

        articleInner = (TextView)findViewById(R.id.articleInner);
        articleBox = (TextView)findViewById(R.id.articleBox);

        articleRemoveInner = (TextView)findViewById(R.id.articleRemoveInner);
        articleRemoveBox = (TextView)findViewById(R.id.articleRemoveBox);

        articleAddInner = (TextView)findViewById(R.id.articleAddInner);
        articleAddBox = (TextView)findViewById(R.id.articleAddBox);

        articleFirstPrice = (RelativeLayout) findViewById(R.id.articleFirstPrice);
        articleFirstPriceLabel = (TextView)findViewById(R.id.articleFirstPriceLabel);
        articleFirstPricePrice = (TextView)findViewById(R.id.articleFirstPricePrice);

        articleSecondPrice = (RelativeLayout) findViewById(R.id.articleSecondPrice);
        articleSecondPriceLabel = (TextView)findViewById(R.id.articleSecondPriceLabel);
        articleSecondPricePrice = (TextView)findViewById(R.id.articleSecondPricePrice);

        articleThirdPrice = (RelativeLayout) findViewById(R.id.articleThirdPrice);
        articleThirdPriceLabel = (TextView)findViewById(R.id.articleThirdPriceLabel);
        articleThirdPricePrice = (TextView)findViewById(R.id.articleThirdPricePrice);

        articleFourthPrice = (RelativeLayout) findViewById(R.id.articleFourthPrice);
        articleFourthPriceLabel = (TextView)findViewById(R.id.articleFourthPriceLabel);
        articleFourthPricePrice = (TextView)findViewById(R.id.articleFourthPricePrice);

        articlePriceEdit = (EditText) findViewById(R.id.articlePriceEdit);
        articlePriceEditCurrency = (TextView)findViewById(R.id.articlePriceEditCurrency);

        articleQuantity = (EditText)findViewById(R.id.articleQuantity);

        guestArticleTotalContainer = (TextView)findViewById(R.id.guestArticleTotalContainer);
        notAvailableArticle = (TextView) findViewById(R.id.notAvailableArticle);

        variantButton = (RelativeLayout) findViewById(R.id.variantButton);
        variantImage = (TextView)findViewById(R.id.variantImage);

        totalButton = (RelativeLayout) findViewById(R.id.totalButton);

        articleQuantityContent = (RelativeLayout) findViewById(R.id.articleQuantityContent);

        articleTotalContainer = (RelativeLayout)findViewById(R.id.articleTotalContainer);
        articleTotalImage = (TextView)findViewById(R.id.articleTotalImage);
        articleTotalPrice = (TextView)findViewById(R.id.articleTotalPrice);

        // icon fonts
        articleOldYearImage.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articlePriceReset.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articleRemoveInner.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articleRemoveBox.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articleAddInner.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articleAddBox.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        articleTotalImage.setTypeface(FontManager.getFontAwesomeTypeface(activity));
        variantImage.setTypeface(FontManager.getFontAwesomeTypeface(activity));

        // InnerBox
        articleInner.setText(""+article.getInn());
        articleBox.setText(""+article.getBox());

        // Title + Description
        articleTitle.setText(article.getCode());

        if (article.isShowDiscountRibbon()) {
            articleDiscountRibbon.setVisibility(VISIBLE);
        } else {
            articleDiscountRibbon.setVisibility(GONE);
        }

        articleDescription.setText("");
        if (article.getDescription() != null) {
            articleDescription.setText(article.getDescription());
        }

        articleDescription2.setText("");
        if (article.getDescription() != null) {
            articleDescription2.setText(article.getDescription());
        }

        articleImageProgressContainer.setVisibility(VISIBLE);

        // A negative role is shown the guest column with no prices. Other roles get the priced
        // column, where an unavailable article shows the not-available notice instead of the total
        // icon and price.
        if (SessionManager.getUser(activity).getRole() < 0) {
            findViewById(R.id.guestRightColumnContent).setVisibility(VISIBLE);
            findViewById(R.id.rightColumnContent).setVisibility(GONE);
        } else {
            findViewById(R.id.guestRightColumnContent).setVisibility(GONE);
            findViewById(R.id.rightColumnContent).setVisibility(VISIBLE);
            
            if (article.isAvailable()) {
                notAvailableArticle.setVisibility(GONE);
                articleTotalImage.setVisibility(VISIBLE);
                articleTotalPrice.setVisibility(VISIBLE);
            } else {
                notAvailableArticle.setVisibility(VISIBLE);
                articleTotalImage.setVisibility(GONE);
                articleTotalPrice.setVisibility(GONE);
            }
        }

        // The last-year label is filled only when the role is not 0, a last-year entry exists and
        // its price is positive. Otherwise the label is empty.
        if (SessionManager.getUser(getContext()).getRole() != 0 && article.getCustomerArticleLastYear() != null && article.getCustomerArticleLastYear().getPrice() > 0) {
            articleOldYearLabel.setText(article.getCustomerArticleLastYear().getPriceFormatted() + " " + (article.getDimensionUnit() != null ? article.getDimensionUnit() : ""));
        } else {
            articleOldYearLabel.setText("");
        }

        // The row's visibility uses a different test than its label. With order prices available
        // and a last-year entry priced at 0, the row is visible with an empty label.
        if (isOrderPriceAvailable && article.getCustomerArticleLastYear() != null) {
            articleOldyear.setVisibility(VISIBLE);
        } else {
            articleOldyear.setVisibility(GONE);
        }

        // With no relative customer the price field shows no currency and stays empty.
        // updateViewTotals applies the same rule every time it redraws.
        if (article.getRelativeCustomer() != null) {
            articlePriceEditCurrency.setText("€");
        } else {
            articlePriceEditCurrency.setText("");
            articlePriceEdit.setText("");
        }

        // Default state is red with the add icon. The branches below may replace it.
        articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorRed));
        articleTotalImage.setText(R.string.fa_cart_add);

        // No draft and no cart entry: a new draft starts at one inner if the inner size is
        // positive, otherwise at one box. For example inn 6 and box 24 give 6, while inn 0 and box
        // 24 give 24. Price and price source come from that quantity, and the customer discounts
        // are copied when a relative customer exists.
        if (tempCartArticle == null && cartArticle == null) {
            tempCartArticle = new CartArticle();
            tempCartArticle.setCode(article.getCode());
            tempCartArticle.setGroupIdentifier(article.getGroupIdentifier());
            tempCartArticle.setQuantity(article.getInn() > 0 ? article.getInn() : article.getBox());
            tempCartArticle.setPrice(article.getRightPrice(article.getInn() > 0? article.getInn() : article.getBox()));
            tempCartArticle.setRightPriceSource(article.getRightPriceSource(article.getInn() > 0? article.getInn() : article.getBox()));
            if (article.getRelativeCustomer() != null) {
                tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
            }
            SessionManager.addCartArticle(activity, tempCartArticle, "temp");
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        } else if (tempCartArticle == null) {
            tempCartArticle = cartArticle;
            SessionManager.addCartArticle(activity, cartArticle, "temp");
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        } else if (cartArticle != null && !tempCartArticle.serialize().equalsIgnoreCase(cartArticle.serialize())) {
            // Temp modified, but article present. Show check
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGold));
            // Any change to the draft is committed by the check button, which overwrites the cart
            // entry.
            articleTotalImage.setText(R.string.fa_check);
        } else if (cartArticle != null && tempCartArticle.serialize().equalsIgnoreCase(cartArticle.serialize())) {
            // Draft and cart entry serialize to the same text, ignoring case, so nothing is
            // pending. When a draft exists but the cart has no entry, none of these branches match
            // and the red add state set above stays.
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        }

        // A grouped article shown outside its group view gets no quantity or total controls, only
        // the variant button. The container turns green if any code of the group is in the cart.
        if (article.isGrouped() && !isArticleGroup) {
            articleQuantityContent.setVisibility(GONE);
            totalButton.setVisibility(GONE);
            variantButton.setVisibility(VISIBLE);

            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorRed));

            // The loop keeps going after a match, but every match sets the same colour, so the
            // result is unchanged. Without a code list, the article's own code is checked instead.
            if (article.getCodes() != null) {
                for (String code : article.getCodes()) {
                    if (SessionManager.getCartArticle(activity, code) != null) {
                        articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
                    }
                }
            } else if (SessionManager.getCartArticle(activity, article.getCode()) != null) {
                articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
            }
        } else {
            articleQuantityContent.setVisibility(VISIBLE);
            totalButton.setVisibility(VISIBLE);
            variantButton.setVisibility(GONE);
        }

        // The views are filled from the draft before the listeners are attached. The image is
        // cleared so the view shows no bitmap while the delayed load runs.
        updateViewTotals();
        updateViewPriceLists();
        articleImage.setImageBitmap(null);

        loadImage();

        // setListeners
        setButtonsListeners();

        // close button
        findViewById(R.id.popupClose).setOnClickListener(null);
        // For 1200 ms after each initialize, the real close button is hidden, its listener is
        // removed and a disabled placeholder is shown. During that time clickPopupClose does
        // nothing, because callOnClick has no listener to run.
        findViewById(R.id.popupCloseDisabled).setVisibility(VISIBLE);
        findViewById(R.id.popupClose).setVisibility(GONE);
        // The Handler posts to the looper of the thread that called initialize. The runnable
        // restores the close button and attaches closePopup to it.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                findViewById(R.id.popupCloseDisabled).setVisibility(GONE);
                findViewById(R.id.popupClose).setVisibility(VISIBLE);
                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closePopup();
                    }
                });
            }
        }, 1200);
    }

    /**
     * The worker runs 100 ms after the call, and the container's width and height are read at that
     * moment, not when loadImage is called. Before a first layout pass both would be 0. Articles
     * with no image files start no worker, and the progress container set visible in initialize is
     * left as it is.
     */
    public void loadImage() {
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                // Load article image
                if (article != null && article.getImagesFiles().size() > 0) {
                    // The worker gets the progress container and the image view along with the
                    // article, and the container's current size is passed to execute as two
                    // integers.
                    new ArticleImageLoadBackgroundWorker(activity, articleImageProgressContainer, articleImage, article, Article.IMAGE_TYPE_DEFAULT, -1).execute(articleImageContainer.getWidth(), articleImageContainer.getHeight());
                }
            }
        }, 100);
    }

    /**
     * Shown whenever an edit or cart action is tried without a selected customer, meaning the
     * selected customer id is not positive. Its single button only dismisses the dialog.
     */
    private void showSelectCustomerAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Seleziona cliente!");
        builder.setMessage("Selezionare prima un cliente per poter aggiungere il prodotto al carrello.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });

        builder.create().show();
    }

    /**
     * Attaches every listener. Each one reads the fields as they are when it fires, so they must
     * already be bound by initialize.
     */
    private void setButtonsListeners() {
        // Casts the host to CatalogActivity, so this button works only when the popup is hosted by
        // that activity.
        variantButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CatalogActivity)activity).showArticleGroup(article);
            }
        });

        // Steps up by one inner, or by one box when the inner size is not positive. Returning
        // false leaves the event unconsumed.
        articleAddInner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateBox((article.getInn() > 0? article.getInn() : article.getBox()));
                return false;
            }
        });

        // Steps down by the same amount the add-inner button steps up. updateBox applies the
        // minimum-quantity rules.
        articleRemoveInner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateBox((article.getInn() > 0? -article.getInn() : -article.getBox()));
                return false;
            }
        });

        // Steps up by one box. updateBox turns a single inner into exactly one box instead of
        // inner plus box.
        articleAddBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateBox(article.getBox());
                return false;
            }
        });

        // Steps down by one box. updateBox clamps the result to the minimum quantity.
        articleRemoveBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                updateBox(-article.getBox());
                return false;
            }
        });

        // Guests are offered a login. Confirming clears the session user, opens the login screen
        // with FLAG_ACTIVITY_CLEAR_TOP, plays the slide transition and finishes the host.
        // Declining only dismisses.
        guestArticleTotalContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Accedi per poter vedere i prezzi dei prodotti ed aggiungerli al carrello.")
                        .setPositiveButton("Accedi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionManager.setUser(activity, null);
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(loginIntent);
                                activity.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
                                activity.finish();
                            }
                        })
                        .setNegativeButton("No, Grazie", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });

                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });

        // The price can be edited only when the role is not 0 and the article has no fixed price.
        articlePriceEdit.setEnabled(SessionManager.getUser(getContext()).getRole() != 0 && article.getArticleFixedPrice() == null);
        // With a customer selected, gaining focus shows the raw rounded price with all text
        // selected, so typing replaces it. Losing focus shows the formatted price again. Without a
        // customer, focus is dropped and the alert is shown.
        articlePriceEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    if (focused) {
                        articlePriceEdit.setText(""+tempCartArticle.getRightPriceOrDiscountPriceRounded());
                        articlePriceEdit.selectAll();
                    } else {
                        articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                    }
                } else {
                    articlePriceEdit.clearFocus();
                    articlePriceEdit.setSelection(0);
                    showSelectCustomerAlert();
                }
            }
        });
        // Following the InputFilter contract, returning null accepts the typed text unchanged and
        // returning "" discards it. So without a selected customer nothing can be typed into the
        // price.
        articlePriceEdit.setFilters(new InputFilter[]{ new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    return null;
                } else {
                    return "";
                }
            }
        }});
        // Runs on Done or on an Enter key event. Empty or unparsable input restores the draft's
        // formatted price. Zero is refused with a toast and also restored. Any other value
        // different from the current rounded price becomes the edited price.
        articlePriceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // typedPrice is read from the field each time it is needed. A NaN result
                        // is handled as "no number".
                        if (articlePriceEdit.getText().toString().trim().length() == 0 || Float.isNaN(ArticleViewHolder.typedPrice(articlePriceEdit))) {
                            // Not set value, or no number => reset
                            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());

                        } else {
                            if (ArticleViewHolder.typedPrice(articlePriceEdit) == 0) {
                                Toast.makeText(activity, "Impossibile impostare il prezzo a zero", Toast.LENGTH_LONG).show();
                                articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                            } else {
                                // Example: with a current rounded price of 12.5, typing 12.5
                                // changes nothing, while typing 11 stores 11 as the edited price,
                                // clears the last-year flag, shows reset and redraws. The
                                // comparison is an exact float equality.
                                if (tempCartArticle.getRightPriceOrDiscountPriceRounded() != ArticleViewHolder.typedPrice(articlePriceEdit)) {
                                    tempCartArticle.setEditedPrice(ArticleViewHolder.typedPrice(articlePriceEdit));
                                    tempCartArticle.setLastYearPrice(false);
                                    articlePriceReset.setVisibility(VISIBLE);

                                    SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                                    updateViewTotals();
                                    updateViewPriceLists();
                                    updateViewActionButton();
                                }
                            }
                        }
                        // Whatever the outcome, the field loses focus, the caret goes to the start
                        // and the soft keyboard is hidden when some view still has focus.
                        articlePriceEdit.clearFocus();
                        articlePriceEdit.setSelection(0);
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (activity.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                } else {
                    articlePriceEdit.clearFocus();
                    articlePriceEdit.setSelection(0);
                    showSelectCustomerAlert();

                    // Without a customer the action is consumed. Otherwise false is returned so
                    // the default editor handling still runs.
                    return true;
                }
                return false;
            }
        });

        // Only gaining focus is handled. With a customer the text is selected for overwriting;
        // without one, focus is dropped and the alert is shown.
        articleQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    if (SessionManager.getSelectedCustomerId(activity) > 0) {
                        articleQuantity.selectAll();
                    } else {
                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);
                        showSelectCustomerAlert();
                    }
                }
            }
        });
        // Reacts to Done and Next only, unlike the price field, which also reacts to Enter key
        // events.
        articleQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (articleQuantity.getText().toString().trim().length() == 0) {
                            // Not set value => reset
                            articleQuantity.setText(""+tempCartArticle.getQuantity());
                        } else {
                            // Zero is replaced by the article minimum quantity, in the field text
                            // and in the draft.
                            if (Integer.parseInt(articleQuantity.getText().toString().trim()) == 0) {
                                // Precondition: the field holds a plain integer, because
                                // Integer.parseInt is applied to its text directly. Price and
                                // price source are recomputed for the minimum quantity.
                                articleQuantity.setText(""+article.getMinQuantity());
                                tempCartArticle.setQuantity(article.getMinQuantity());
                                tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                                tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));
                                SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                                updateViewTotals();
                                updateViewPriceLists();
                                updateViewActionButton();
                            } else {
                                // Only a typed value different from the draft quantity is
                                // processed, so retyping the current quantity only clears focus.
                                if (tempCartArticle.getQuantity() != Integer.parseInt(articleQuantity.getText().toString())) {
                                    // Round up to the first quantity made of whole boxes and inners
                                    for (int i = Integer.parseInt(articleQuantity.getText().toString()); i <= Integer.parseInt(articleQuantity.getText().toString()) + article.getBox(); i++) {
                                        // Accepts i when it is a whole number of boxes, or when
                                        // the remainder after whole boxes is a whole number of
                                        // inners. Example with box 24 and inn 6: typing 10 checks
                                        // 10 and 11 and stops at 12. Typing 30 is accepted, since
                                        // 30 % 24 = 6. With inn 0, typing 30 gives 48. The bound
                                        // of typed plus box always contains a multiple of the box
                                        // size.
                                        if ((i % article.getBox() == 0) || (article.getInn() != 0 && (i % article.getBox()) % article.getInn() == 0)) {
                                            tempCartArticle.setQuantity(i);
                                            tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                                            tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));
                                            // The toast appears only when rounding changed the
                                            // typed value.
                                            if (i != Integer.parseInt(articleQuantity.getText().toString())) {
                                                Toast.makeText(activity, "La quantità è stata arrotondata al valore corretto.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }
                                    }
                                    // Saving and redrawing put the rounded quantity back into the
                                    // field through updateViewTotals.
                                    articleQuantity.clearFocus();

                                    SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                                    updateViewTotals();
                                    updateViewPriceLists();
                                    updateViewActionButton();
                                }
                            }
                        }
                        // As with the price field, focus and the keyboard are dropped after every
                        // handled Done or Next.
                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (activity.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                } else {
                    articleQuantity.clearFocus();
                    articleQuantity.setSelection(0);
                    showSelectCustomerAlert();

                    return true;
                }
                return false;
            }
        });

        // This row is visible only when a last-year entry exists, so it is non-null when touched.
        // A zero last-year price does nothing. Otherwise that price becomes the draft's edited
        // price with the last-year flag set, then the draft is saved, the views are redrawn and
        // the keyboard is hidden. This path does not check for a selected customer.
        articleOldyear.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (article.getCustomerArticleLastYear().getPrice() == 0) {
                    return false;
                } else {
                    articlePriceEdit.setText(article.getCustomerArticleLastYear().getPriceFormatted());
                    tempCartArticle.setEditedPrice(article.getCustomerArticleLastYear().getPrice());
                    tempCartArticle.setLastYearPrice(true);
                    articlePriceReset.setVisibility(VISIBLE);

                    SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                    updateViewTotals();
                    updateViewPriceLists();
                    updateViewActionButton();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }
                    return false;
                }
            }
        });

        // An edited price of 0 means no edited price; updateViewPriceLists treats only values
        // above 0 as edited. After the reset it sets the button to GONE, replacing the INVISIBLE
        // set here.
        articlePriceReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    if (articlePriceReset.getVisibility() == VISIBLE) {
                        tempCartArticle.setEditedPrice(0);
                        tempCartArticle.setLastYearPrice(false);
                        articlePriceReset.setVisibility(INVISIBLE);
                        SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                        updateViewTotals();
                        updateViewPriceLists();
                        updateViewActionButton();
                    }
                } else {
                    showSelectCustomerAlert();
                }
            }
        });

        // Needs a selected customer and an available article. The action depends on the icon text
        // currently shown, compared with the string resources ignoring case. Add commits the
        // draft. Trash removes the cart entry. Check overwrites the cart entry with the draft.
        articleTotalContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SessionManager.getSelectedCustomerId(activity) > 0) {
                    if (article.isAvailable()) {
                        if (articleTotalImage.getText().toString().equalsIgnoreCase(activity.getResources().getString(R.string.fa_cart_add))) {
                            // The add path stamps the modification time and saves the draft to
                            // both stores. Hosted by CartActivity the list is reloaded and
                            // position set to 0; elsewhere the cart total is recomputed.
                            addInCartArticles();
                            if (activity instanceof CartActivity) {
                                ((CartActivity) activity).loadCartArticles();
                                position = 0;
                            } else {
                                updateCartTotal();
                            }
                            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
                            articleTotalImage.setText(R.string.fa_trash);
                        } else if (articleTotalImage.getText().toString().equalsIgnoreCase(activity.getResources().getString(R.string.fa_trash))) {
                            // The draft under "temp" stays as it is, so the next tap on the add
                            // icon commits the same values again.
                            SessionManager.removeCartArticle(activity, tempCartArticle);
                            if (activity instanceof CartActivity) {
                                ((CartActivity) activity).removeCartItem(position);
                                position--;
                            } else {
                                updateCartTotal();
                            }
                            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorRed));
                            articleTotalImage.setText(R.string.fa_cart_add);
                        } else if (articleTotalImage.getText().toString().equalsIgnoreCase(activity.getResources().getString(R.string.fa_check))) {
                            // Unlike the add path, this overwrite does not update the modification
                            // timestamp.
                            SessionManager.addCartArticle(activity, tempCartArticle);
                            if (activity instanceof CartActivity) {
                                ((CartActivity) activity).loadCartArticles();
                            } else {
                                updateCartTotal();
                            }
                            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
                            articleTotalImage.setText(R.string.fa_trash);
                        }
                    }
                } else {
                    showSelectCustomerAlert();
                }
            }
        });


        // On Swipe
        setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            // Both horizontal swipes show the loading indicator and hand the current article,
            // position and group flag to the host, which picks the neighbouring article.
            public void onSwipeRight() {
                ArticleDetail.this.findViewById(R.id.articleDetailLoading).setVisibility(VISIBLE);
                activity.showPrevArticleInPopup(article, position, isArticleGroup);
            }
            public void onSwipeLeft() {
                ArticleDetail.this.findViewById(R.id.articleDetailLoading).setVisibility(VISIBLE);
                activity.showNextArticleInPopup(article, position, isArticleGroup);
            }
            // Vertical swipes are ignored.
            public void onSwipeBottom() { }
            public void onSwipeTop() { }
        });
    }

    /**
     * Lets the host close the popup as if the close button were tapped. This has no effect during
     * the 1200 ms lockout after initialize.
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * The popup state is reset before the host hides the view. The draft stays in the session
     * under "temp".
     */
    public void closePopup() {
        activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
        activity.hideArticleDetail();
    }

    /**
     * Zero steps are ignored without feedback, and without a customer a non-zero step only shows
     * the alert. Example with min 6 and box 24: at quantity 6 a step of -6 gives a toast. At
     * quantity 12 a step of -24 is clamped to 6. At quantity 6, with inner size 6, a step of +24
     * gives 24 instead of 30.
     */
    private void updateBox(int count) {
        // Add/Remove
        if (SessionManager.getSelectedCustomerId(activity) > 0) {
            if (count != 0) {
                // A decrement at the minimum is refused with a message. Any other step that would
                // go below the minimum is clamped to the minimum instead.
                if (tempCartArticle.getQuantity() == article.getMinQuantity() && count < 0) {
                    Toast.makeText(activity, "La quantità minima deve essere uguale a " + article.getMinQuantity(), Toast.LENGTH_LONG).show();
                } else {
                    if (tempCartArticle.getQuantity() + count < article.getMinQuantity()) {
                        tempCartArticle.setQuantity(article.getMinQuantity());
                    } else {
                        if (tempCartArticle.getQuantity() == article.getInn() && count == article.getBox()) {
                            tempCartArticle.setQuantity(article.getBox());
                        } else {
                            tempCartArticle.setQuantity(tempCartArticle.getQuantity() + count);
                        }
                    }
                    // The price and its source are recomputed for the new quantity, so quantity
                    // tiers apply. The customer discounts are copied again when a relative
                    // customer exists.
                    tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                    tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));
                    if (article.getRelativeCustomer() != null) {
                        tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                        tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                        tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                        tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                        tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
                    }
                    SessionManager.addCartArticle(activity, tempCartArticle, "temp");
                    updateViewTotals();
                    updateViewPriceLists();
                    updateViewActionButton();
                }
            }
        } else {
            if (count != 0) showSelectCustomerAlert();
        }
    }

    /**
     * Writes the draft's quantity, the price field (filled only with a relative customer) and the
     * footer total. clearFocus on the price field fires its focus listener when that field had
     * focus.
     */
    private void updateViewTotals() {
        // Quantity
        articleQuantity.setText(""+tempCartArticle.getQuantity());

        // Price Edit
        if (article.getRelativeCustomer() != null) {
            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
        } else {
            articlePriceEdit.setText("");
        }
        articlePriceEdit.clearFocus();

        // Total Footer
        articleTotalPrice.setText(tempCartArticle.getTotalFormatted());
    }

    /**
     * Rebuilt from scratch each time: rows two to four are hidden and every strike-through is
     * cleared. The second row then shows the article fixed price, or else the customer fixed
     * price, or else the customer discount. Quantity tiers show only in the last case.
     */
    private void updateViewPriceLists() {
        articleSecondPrice.setVisibility(GONE);
        articleThirdPrice.setVisibility(GONE);
        articleFourthPrice.setVisibility(GONE);

        articleFirstPricePrice.setBackgroundResource(0);
        articleSecondPricePrice.setBackgroundResource(0);
        articleThirdPricePrice.setBackgroundResource(0);
        articleFourthPricePrice.setBackgroundResource(0);

        // HARDCODED LINES
        articleFirstPriceLabel.setText("Listino");
        articleFirstPricePrice.setText(article.getPriceFormatted());

        if (article.getArticleFixedPrice() != null) {
            articleSecondPrice.setVisibility(VISIBLE);
            articleSecondPriceLabel.setText("Prezzo Fisso");
            articleSecondPricePrice.setText(article.getArticleFixedPrice().getPriceFormatted());
            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);

        } else if (article.getCustomerArticleFixedPrice() != null) {
            articleSecondPrice.setVisibility(VISIBLE);
            articleSecondPriceLabel.setText("Riservato");
            articleSecondPricePrice.setText(article.getCustomerArticleFixedPrice().getPriceFormatted());
            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);

        } else {
            if (article.getRelativeCustomer() != null && article.getRelativeCustomer().hasDiscount()) {
                articleSecondPrice.setVisibility(VISIBLE);
                articleSecondPriceLabel.setText("Scontato");
                articleSecondPricePrice.setText(article.getDiscountPriceFormatted());
                articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
            }

            if (article.getArticlePriceLists() != null && article.getArticlePriceLists().size() > 0) {
                articleThirdPrice.setVisibility(VISIBLE);
                articleThirdPriceLabel.setText("Qta "+article.getArticlePriceLists().get(0).getQuantity()+"+");
                articleThirdPricePrice.setText(article.getArticlePriceLists().get(0).getPriceFormatted());
                // Example with tiers 10+ and 50+: quantity 12 strikes the second-row price and
                // quantity 60 strikes both the second and third rows. The second row gets struck
                // even when it is hidden because there is no discount.
                if (tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(0).getQuantity()) {
                    articleSecondPricePrice.setBackgroundResource(R.drawable.line_through);
                }

                if (article.getArticlePriceLists().size() > 1) {
                    articleFourthPrice.setVisibility(VISIBLE);
                    articleFourthPriceLabel.setText("Qta "+article.getArticlePriceLists().get(1).getQuantity()+"+");
                    articleFourthPricePrice.setText(article.getArticlePriceLists().get(1).getPriceFormatted());
                    if (tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(1).getQuantity()) {
                        articleThirdPricePrice.setBackgroundResource(R.drawable.line_through);
                    }
                }
            }
        }

        // Any edited price above 0 strikes all four rows and shows the reset button.
        if (tempCartArticle.getEditedPrice() > 0) {
            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
            articleSecondPricePrice.setBackgroundResource(R.drawable.line_through);
            articleThirdPricePrice.setBackgroundResource(R.drawable.line_through);
            articleFourthPricePrice.setBackgroundResource(R.drawable.line_through);

            articlePriceReset.setVisibility(VISIBLE);
        } else {
            articlePriceReset.setVisibility(GONE);
        }
    }

    /**
     * Called after each draft edit. The button becomes gold with the check icon if the code is in
     * the cart, meaning an update is pending, and red with the add icon otherwise. The draft is
     * not compared with the cart entry here, so editing back to the committed values still shows
     * the check icon.
     */
    private void updateViewActionButton() {
        // A null code list counts as an empty cart.
        if (SessionManager.getCartArticlesCodes(activity) != null && Arrays.asList(SessionManager.getCartArticlesCodes(activity)).contains(article.getCode())) {
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorGold));
            articleTotalImage.setText(R.string.fa_check);
        } else {
            articleTotalContainer.setBackgroundColor(activity.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        }
    }

    /**
     * The draft is stamped and then saved to both "temp" and the cart, so the two match until the
     * next edit.
     */
    private void addInCartArticles() {
        tempCartArticle.setModifiedTimestamp(System.currentTimeMillis());
        SessionManager.addCartArticle(activity, tempCartArticle, "temp");
        SessionManager.addCartArticle(activity, tempCartArticle);
    }

    /**
     * Sums getTotal over every committed cart line, stores the sum in the session and asks the
     * host to redraw its cart total. An empty cart stores 0.
     */
    private void updateCartTotal() {
        float cartTotal = 0;
        for (CartArticle cartArticle : SessionManager.getCartArticles(activity)) {
            cartTotal += cartArticle.getTotal();
        }
        SessionManager.setCartTotal(activity, cartTotal);

        activity.updateCartTotal();
    }

}
