/*
 * Binds one catalog article row to its views and turns the row's steppers, price and quantity
 * fields and cart button into edits of a draft cart entry, tempCartArticle. Each edit changes the
 * draft, stores it through SessionManager under the "temp" scope, then refreshes the quantity,
 * price and total, the price tiers and the cart button. The cart button's color and icon encode
 * how the draft relates to the real cart entry, and a click on it adds, removes or commits that
 * entry and recomputes the cart total. Most edits first require a selected customer code and
 * otherwise show an alert. bind must run before any listener or helper, because they read context
 * and article, which it sets.
 */
package it.vallelor.agenti.holder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.LoginActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.backgroundworker.ArticleImageLoadBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * One holder per visible row; RecyclerView reuses it for other articles, so bind resets every
 * visibility, text and listener it touches instead of relying on earlier values.
 */
public class ArticleViewHolder extends RecyclerView.ViewHolder {

    View rootView;
    /**
     * The catalog activity passed to bind; null until the first bind, and every helper below
     * dereferences it.
     */
    CatalogActivity context;

    TextView articleTitle;
    TextView articleDiscountRibbon;
    TextView articleDescription;
    RelativeLayout articleOldyear;
    TextView articleOldYearImage;
    TextView articleOldYearLabel;
    TextView articlePriceReset;
    ImageView articleImage;
    RelativeLayout articleImageProgressContainer;
    RelativeLayout articleImageContainer;
    TextView articleInner;
    TextView articleBox;
    RelativeLayout articleQuantityContainer;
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
    TextView notAvailableArticleTotalContainer;
    TextView guestArticleTotalContainer;
    RelativeLayout articleTotalContainer;
    RelativeLayout variantButton;
    TextView variantImage;
    TextView articleTotalImage;
    TextView articleTotalPrice;
    RelativeLayout articleInfoContainer;

    /**
     * Article shown by the last bind; listeners registered in bind read it at click time.
     */
    Article article;
    /**
     * Draft cart entry for this article. Null means no draft exists yet; each edit path creates
     * one on demand through populateTempCartArticle before changing it.
     */
    CartArticle tempCartArticle;
    public Bitmap image;

    /**
     * Position handed in by bind and later passed to showArticleDetail; it is not refreshed if the
     * adapter moves the item without rebinding.
     */
    int position = 0;

    /**
     * With recycled, decides whether bind still has to apply the icon font: the fonts are set
     * once, on the first bind of a holder not marked recycled.
     */
    private boolean firstPassage = true;
    private boolean recycled = false;

    /**
     * Resolves every child view once, so later binds of a reused holder only update contents. The
     * guest and logged-in right columns and the left column are not cached and are looked up in
     * bind.
     */
    public ArticleViewHolder(View rootView) {
        super(rootView);

        this.rootView = rootView;

        articleTitle = (TextView) this.rootView.findViewById(R.id.articleTitle);
        articleDiscountRibbon = (TextView) this.rootView.findViewById(R.id.articleDiscountRibbon);
        articleDescription = (TextView) this.rootView.findViewById(R.id.articleDescription);
        articleOldyear = (RelativeLayout) this.rootView.findViewById(R.id.articleOldyear);
        articleOldYearImage = (TextView) this.rootView.findViewById(R.id.articleOldyearImage);
        articleOldYearLabel = (TextView) this.rootView.findViewById(R.id.articleOldyearLabel);
        articlePriceReset = (TextView) this.rootView.findViewById(R.id.articlePriceReset);
        articleImage = (ImageView) this.rootView.findViewById(R.id.articleImage);
        articleImageProgressContainer = (RelativeLayout) this.rootView.findViewById(R.id.articleImageProgressContainer);
        articleImageContainer = (RelativeLayout) this.rootView.findViewById(R.id.articleImageContainer);
        articleInner = (TextView) this.rootView.findViewById(R.id.articleInner);
        articleBox = (TextView) this.rootView.findViewById(R.id.articleBox);
        articleQuantityContainer = (RelativeLayout) this.rootView.findViewById(R.id.articleQuantityContainer);
        articleRemoveInner = (TextView) this.rootView.findViewById(R.id.articleRemoveInner);
        articleRemoveBox = (TextView) this.rootView.findViewById(R.id.articleRemoveBox);
        articleAddInner = (TextView) this.rootView.findViewById(R.id.articleAddInner);
        articleAddBox = (TextView) this.rootView.findViewById(R.id.articleAddBox);
        articleFirstPrice = (RelativeLayout) this.rootView.findViewById(R.id.articleFirstPrice);
        articleFirstPriceLabel = (TextView) this.rootView.findViewById(R.id.articleFirstPriceLabel);
        articleFirstPricePrice = (TextView) this.rootView.findViewById(R.id.articleFirstPricePrice);
        articleSecondPrice = (RelativeLayout) this.rootView.findViewById(R.id.articleSecondPrice);
        articleSecondPriceLabel = (TextView) this.rootView.findViewById(R.id.articleSecondPriceLabel);
        articleSecondPricePrice = (TextView) this.rootView.findViewById(R.id.articleSecondPricePrice);
        articleThirdPrice = (RelativeLayout) this.rootView.findViewById(R.id.articleThirdPrice);
        articleThirdPriceLabel = (TextView) this.rootView.findViewById(R.id.articleThirdPriceLabel);
        articleThirdPricePrice = (TextView) this.rootView.findViewById(R.id.articleThirdPricePrice);
        articleFourthPrice = (RelativeLayout) this.rootView.findViewById(R.id.articleFourthPrice);
        articleFourthPriceLabel = (TextView) this.rootView.findViewById(R.id.articleFourthPriceLabel);
        articleFourthPricePrice = (TextView) this.rootView.findViewById(R.id.articleFourthPricePrice);
        articlePriceEdit = (EditText) this.rootView.findViewById(R.id.articlePriceEdit);
        articlePriceEditCurrency = (TextView) this.rootView.findViewById(R.id.articlePriceEditCurrency);
        articleQuantity = (EditText) this.rootView.findViewById(R.id.articleQuantity);
        notAvailableArticleTotalContainer = (TextView) this.rootView.findViewById(R.id.notAvailableArticleTotalContainer);
        guestArticleTotalContainer = (TextView) this.rootView.findViewById(R.id.guestArticleTotalContainer);
        articleTotalContainer = (RelativeLayout) this.rootView.findViewById(R.id.articleTotalContainer);
        variantButton = (RelativeLayout) this.rootView.findViewById(R.id.variantButton);
        variantImage = (TextView) this.rootView.findViewById(R.id.variantImage);
        articleTotalImage = (TextView) this.rootView.findViewById(R.id.articleTotalImage);
        articleTotalPrice = (TextView) this.rootView.findViewById(R.id.articleTotalPrice);
        articleInfoContainer = (RelativeLayout) this.rootView.findViewById(R.id.articleInfoContainer);
    }

    /**
     * Shown by every edit path when no customer code is selected; the OK button has an empty
     * handler, so the dialog only closes.
     */
    private void showSelectCustomerAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // impostare il titolo della dialog
        alertDialogBuilder.setTitle("Seleziona cliente!");

        // impostare il messaggio da mostrare all'interno della dialog
        alertDialogBuilder
                .setMessage("Selezionare prima un cliente per poter aggiungere il prodotto al carrello.")
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });

        // creare la dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // visualizzare la dialog
        alertDialog.show();
    }

    /**
     * Starts a draft at the article's minimum quantity, with price and price source taken for one
     * inner pack, or for one box when the inner size is 0; e.g. inn 6, box 24 prices for 6, while
     * inn 0, box 24 prices for 24. The five discounts come from the related customer when there is
     * one. The draft is saved at once in the "temp" scope, so a later bind finds it.
     */
    private void populateTempCartArticle() {

        tempCartArticle = new CartArticle();
        tempCartArticle.setCode(article.getCode());
        tempCartArticle.setGroupIdentifier(article.getGroupIdentifier());
        tempCartArticle.setQuantity(article.getMinQuantity());
        tempCartArticle.setPrice(article.getRightPrice(article.getInn() > 0 ? article.getInn() : article.getBox()));
        tempCartArticle.setRightPriceSource(article.getRightPriceSource(article.getInn() > 0 ? article.getInn() : article.getBox()));

        if (article.getRelativeCustomer() != null) {
            tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
            tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
            tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
            tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
            tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
        }

        SessionManager.addCartArticle(context, tempCartArticle, "temp");
    }

    /**
     * Called for each (re)bind: stores the activity, article and position, sets visibilities from
     * role, availability and grouping, derives the cart button state from draft and cart entry,
     * fills texts and price tiers, then (re)registers every listener of the row.
     */
    public void bind(final CatalogActivity activity, Article article, int position) {

        this.position = position;
        this.context = activity;
        this.article = article;

        // A negative role marks a guest: only the guest column and the guest total are visible,
        // and both the cart button and the not-available label are hidden.
        if (SessionManager.getUser(activity).getRole() < 0) {

            // User is guest

            rootView.findViewById(R.id.guestUserRightColumn).setVisibility(View.VISIBLE);
            guestArticleTotalContainer.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loggedUserRightColumn).setVisibility(View.GONE);
            articleTotalContainer.setVisibility(View.GONE);
            notAvailableArticleTotalContainer.setVisibility(View.GONE);
        } else {

            // User is not guest

            rootView.findViewById(R.id.guestUserRightColumn).setVisibility(View.GONE);
            guestArticleTotalContainer.setVisibility(View.GONE);
            rootView.findViewById(R.id.loggedUserRightColumn).setVisibility(View.VISIBLE);

            if (this.article.isAvailable()) {

                // Ungrouped articles get the cart button and the quantity steppers; grouped ones
                // get only the variant button, which opens the group instead.
                if (!this.article.isGrouped()) {

                    articleTotalContainer.setVisibility(View.VISIBLE);
                    variantButton.setVisibility(View.GONE);
                    articleQuantityContainer.setVisibility(View.VISIBLE);
                } else {

                    articleTotalContainer.setVisibility(View.GONE);
                    variantButton.setVisibility(View.VISIBLE);
                    articleQuantityContainer.setVisibility(View.GONE);

                    // Red by default; turns green when the cart already holds at least one article
                    // with this group identifier.
                    variantButton.setBackgroundColor(context.getResources().getColor(R.color.colorRed));

                    if (SessionManager.getCartArticlesGroupIdentifier(activity, this.article.getGroupIdentifier()) > 0) {

                        variantButton.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                    }
                }

                notAvailableArticleTotalContainer.setVisibility(View.GONE);
            } else {

                // For an unavailable article the quantity container keeps whatever visibility it
                // had, because this branch does not set it.
                articleTotalContainer.setVisibility(View.GONE);
                notAvailableArticleTotalContainer.setVisibility(View.VISIBLE);
            }
        }


        // Both lookups can return null: the first is the draft in the "temp" scope, the second the
        // entry actually in the cart.
        tempCartArticle = SessionManager.getCartArticle(activity, this.article.getCode(), "temp");
        CartArticle activeCartArticle = SessionManager.getCartArticle(activity, this.article.getCode());

        // Once firstPassage is false, or after setRecycled, later binds skip this block and the
        // views keep the typeface set earlier.
        if (firstPassage && !recycled) {
            articleOldYearImage.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articlePriceReset.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articleRemoveInner.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articleRemoveBox.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articleAddInner.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articleAddBox.setTypeface(FontManager.getFontAwesomeTypeface(context));
            articleTotalImage.setTypeface(FontManager.getFontAwesomeTypeface(context));
            variantImage.setTypeface(FontManager.getFontAwesomeTypeface(context));

            firstPassage = false;
        }

        // Starts the delayed thumbnail load for this bind's article; see loadImage.
        loadImage(position);

        // The euro sign goes into its own view only when prices are customer prices;
        // updateViewTotals strips it from the number itself.
        if (article.getRelativeCustomer() != null) {

            articlePriceEditCurrency.setText("€");
        } else {

            articlePriceEditCurrency.setText("");
        }

        articleInfoContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.border_dark));
        articleInner.setText(this.article.getInn() + "");
        articleBox.setText(this.article.getBox() + "");
        articleTitle.setText(this.article.getCode());

        if (this.article.isShowDiscountRibbon())
            articleDiscountRibbon.setVisibility(View.VISIBLE);
        else
            articleDiscountRibbon.setVisibility(View.GONE);

        articleDescription.setText("");
        if (this.article.getDescription() != null) {

            // Descriptions longer than 50 characters are cut to 47 plus "..."; a 60-character text
            // therefore shows as exactly 50 characters, while one of 50 is shown whole.
            String shortDescription = this.article.getDescription().length() > 50 ? this.article.getDescription().substring(0, 47) + "..." : this.article.getDescription();
            articleDescription.setText(shortDescription);
        }

        // The label text needs a non-zero role, a last-year record and a positive last-year price;
        // the dimension unit is appended only when present.
        if ((SessionManager.getUser(context).getRole() != 0) &&
                (this.article.getCustomerArticleLastYear() != null) &&
                (this.article.getCustomerArticleLastYear().getPrice() > 0)) {

            articleOldYearLabel.setText(this.article.getCustomerArticleLastYear().getPriceFormatted() + " " + (this.article.getDimensionUnit() != null ? this.article.getDimensionUnit() : ""));
        } else {

            articleOldYearLabel.setText("");
        }

        // Visibility only needs the activity's last-year toggle and a last-year record, so the row
        // can be visible with an empty label when that price is 0.
        if ((activity.isOldYearActive()) &&
                (this.article.getCustomerArticleLastYear() != null)) {

            articleOldyear.setVisibility(View.VISIBLE);
        } else {

            articleOldyear.setVisibility(View.GONE);
        }

        // Default state. It also covers the case no branch below matches, a draft with no cart
        // entry, which stays red with the add icon.
        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
        articleTotalImage.setText(R.string.fa_cart_add);

        // Button states: red with add icon when neither exists, green with trash when the draft
        // equals the cart entry, gold with check when they differ. Equality is the
        // case-insensitive comparison of both serialized forms.
        if (tempCartArticle == null && activeCartArticle == null) {

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        } else if (tempCartArticle == null) {

            // When the article is in the cart but has no draft, the cart entry becomes the draft
            // and is copied into the "temp" scope, so later edits start from the cart values.
            tempCartArticle = activeCartArticle;
            SessionManager.addCartArticle(context, activeCartArticle, "temp");

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        } else if (activeCartArticle != null && !tempCartArticle.serialize().equalsIgnoreCase(activeCartArticle.serialize())) {

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGold));
            articleTotalImage.setText(R.string.fa_check);
        } else if (activeCartArticle != null && tempCartArticle.serialize().equalsIgnoreCase(activeCartArticle.serialize())) {

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        }

        // Must follow the draft lookup above, since both refreshes read tempCartArticle.
        updateViewTotals();

        updateViewPriceLists();

        // Guests get a login prompt instead of the cart. Accepting clears the stored user, opens
        // LoginActivity with CLEAR_TOP and finishes the catalog; declining only closes the dialog.
        guestArticleTotalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // impostare il messaggio da mostrare all'interno della dialog
                alertDialogBuilder
                        .setMessage("Accedi per poter visualizzare i dettagli del tuo account ed i tuoi ordini.")
                        .setPositiveButton("Accedi", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                SessionManager.setUser(activity, null);

                                Intent i = new Intent(activity, LoginActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(i);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                activity.finish();
                            }
                        })
                        .setNegativeButton("No, Grazie", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // creare la dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // visualizzare la dialog
                alertDialog.show();
            }
        });

        // The inner steppers move by the inner size, or by the box size when the inner size is 0,
        // mirroring the pack size used by populateTempCartArticle.
        articleAddInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBox(article.getInn() > 0 ? article.getInn() : article.getBox());
            }
        });

        articleRemoveInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBox(-(article.getInn() > 0 ? article.getInn() : article.getBox()));
            }
        });

        // The box steppers always move by a whole box.
        articleAddBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBox(article.getBox());
            }
        });

        articleRemoveBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBox(-article.getBox());
            }
        });

        // The price field is editable only for a non-zero role, when the article has no fixed
        // price and is not grouped.
        boolean editPrice = (SessionManager.getUser(activity).getRole() != 0) && (article.getArticleFixedPrice() == null) && !article.isGrouped();

        articlePriceEdit.setEnabled(editPrice);

        // Returning null keeps the typed characters and returning "" drops them, so without a
        // selected customer the field cannot be typed into even when enabled.
        InputFilter readOnlyEdittextFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {
                    // Accept the input
                    return null;
                } else {
                    // Reject the input
                    return "";
                }
            }
        };
        articlePriceEdit.setFilters(new InputFilter[] {readOnlyEdittextFilter});

        variantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showArticleGroup(ArticleViewHolder.this.article);
            }
        });

        // With a customer selected, gaining focus shows the draft price fully selected and losing
        // it rewrites the draft price, discarding any text not confirmed with Done. Without one,
        // focus is dropped and the alert shown.
        articlePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                    if (tempCartArticle == null) populateTempCartArticle();

                    if (hasFocus) {
                        articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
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

        // The price is committed on the Done action or the Enter key. The listener returns true
        // for any action, so the event is always consumed, even when nothing is done.
        articlePriceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        if (tempCartArticle == null) populateTempCartArticle();

                        // An empty field just restores the current price without changing the
                        // draft. So does text that is no number, such as a lone separator.
                        if (articlePriceEdit.getText().toString().trim().length() == 0 || Float.isNaN(typedPrice(articlePriceEdit))) {
                            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                        } else if (typedPrice(articlePriceEdit) == 0) {
                            Toast.makeText(context, "Impossibile impostare il prezzo a zero", Toast.LENGTH_LONG).show();
                            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                        } else if (tempCartArticle.getRightPriceOrDiscountPriceRounded() != typedPrice(articlePriceEdit)) {

                            tempCartArticle.setEditedPrice(typedPrice(articlePriceEdit));
                            tempCartArticle.setLastYearPrice(false);
                            articlePriceReset.setVisibility(View.VISIBLE);
                            SessionManager.addCartArticle(context, tempCartArticle, "temp");
                            updateViewTotals();
                            updateViewPriceLists();
                            updateViewActionButton();
                        }

                        articlePriceEdit.clearFocus();
                        articlePriceEdit.setSelection(0);

                        // The keyboard is hidden through the view that currently holds focus,
                        // since after clearFocus it may be a different one.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        //Find the currently focused view, so we can grab the correct window token from it.
                        View viewFocus = activity.getCurrentFocus();
                        if (viewFocus != null) imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                    }
                } else {

                    articlePriceEdit.clearFocus();
                    articlePriceEdit.setSelection(0);

                    showSelectCustomerAlert();
                }

                return true;
            }
        });

        // Focus alone never changes the quantity; it selects the text for retyping, or, with no
        // customer selected, gives focus back and shows the alert.
        articleQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {

                    if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                        articleQuantity.selectAll();
                    } else {

                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);

                        showSelectCustomerAlert();
                    }
                }
            }
        });

        // The quantity is committed on the Next or Done action. Empty text restores the draft
        // quantity, 0 falls back to the minimum, and any other changed value is rounded to a valid
        // pack size.
        articleQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                    if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        if (tempCartArticle == null) populateTempCartArticle();

                        if (articleQuantity.getText().toString().trim().length() == 0) {

                            articleQuantity.setText("" + tempCartArticle.getQuantity());
                        } else if (Integer.parseInt(articleQuantity.getText().toString().trim()) == 0) {

                            // 0 is not allowed: the draft goes back to the minimum quantity.
                            articleQuantity.setText("" + article.getMinQuantity());
                            tempCartArticle.setQuantity(article.getMinQuantity());
                            tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                            tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));
                            SessionManager.addCartArticle(context, tempCartArticle, "temp");
                            updateViewTotals();
                            updateViewPriceLists();
                            updateViewActionButton();
                        } else if (tempCartArticle.getQuantity() != Integer.parseInt(articleQuantity.getText().toString())) {

                            // Round the quantity up to the first value allowed by box and inner sizes
                            for (int i = Integer.parseInt(articleQuantity.getText().toString()); i <= Integer.parseInt(articleQuantity.getText().toString()) + article.getBox(); i++) {

                                if ((i % article.getBox() == 0) || (article.getInn() != 0 && (i % article.getBox()) % article.getInn() == 0)) {
                                    tempCartArticle.setQuantity(i);
                                    tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                                    tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));

                                    if (i != Integer.parseInt(articleQuantity.getText().toString()))
                                        Toast.makeText(context, "La quantità è stata arrotondata al valore corretto.", Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }

                            // The draft is saved and the views refreshed even when the typed value
                            // needed no rounding, because the quantity still differs from the
                            // draft.
                            SessionManager.addCartArticle(context, tempCartArticle, "temp");
                            updateViewTotals();
                            updateViewPriceLists();
                            updateViewActionButton();
                        }

                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);

                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        //Find the currently focused view, so we can grab the correct window token from it.
                        View viewFocus = activity.getCurrentFocus();
                        if (viewFocus != null) imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                    }
                } else {

                    articleQuantity.clearFocus();
                    articleQuantity.setSelection(0);

                    showSelectCustomerAlert();
                }

                return true;
            }
        });

        // Copies last year's price into the draft as the edited price, with the last-year flag
        // set. This is gated only on a non-zero role, not on a selected customer. The row is
        // clickable only while visible, and bind shows it only when a last-year record exists.
        articleOldyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SessionManager.getUser(context).getRole() != 0) {

                    // A last-year price of 0 leaves the draft unchanged.
                    if (article.getCustomerArticleLastYear().getPrice() == 0) return;

                    if (tempCartArticle == null) populateTempCartArticle();

                    articlePriceEdit.setText(article.getCustomerArticleLastYear().getPriceFormatted());
                    tempCartArticle.setEditedPrice(article.getCustomerArticleLastYear().getPrice());
                    tempCartArticle.setLastYearPrice(true);
                    articlePriceReset.setVisibility(View.VISIBLE);
                    SessionManager.addCartArticle(context, tempCartArticle, "temp");
                    updateViewTotals();
                    updateViewPriceLists();
                    updateViewActionButton();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Find the currently focused view, so we can grab the correct window token from it.
                    View viewFocus = activity.getCurrentFocus();
                    if (viewFocus != null) imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                }
            }
        });

        // Removes the edited price; an edited price of 0 counts as no override in
        // updateViewPriceLists, which then hides this reset control. The visibility check makes a
        // click on the hidden control do nothing.
        articlePriceReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                    if (articlePriceReset.getVisibility() == View.VISIBLE) {

                        if (tempCartArticle == null) populateTempCartArticle();

                        tempCartArticle.setEditedPrice(0f);
                        tempCartArticle.setLastYearPrice(false);
                        articlePriceReset.setVisibility(View.INVISIBLE);
                        SessionManager.addCartArticle(context, tempCartArticle, "temp");
                        updateViewTotals();
                        updateViewPriceLists();
                        updateViewActionButton();
                    }
                } else {

                    showSelectCustomerAlert();
                }
            }
        });

        // The action to take is read back from the icon text currently shown, so this handler
        // depends on every other path keeping the icon and color in step.
        articleTotalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SessionManager.getSelectedCustomerCode(activity) != null && SessionManager.getSelectedCustomerCode(activity).length() > 0) {

                    if (tempCartArticle == null)
                        populateTempCartArticle();

                    if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_cart_add))) {

                        // Add: the draft is stored in both scopes and the cart total recomputed.
                        addInCartArticles();

                        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                        articleTotalImage.setText(R.string.fa_trash);
                    } else if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_trash))) {

                        // Remove: the cart entry goes through the unscoped removeCartArticle;
                        // after that the button shows the add state again.
                        SessionManager.removeCartArticle(context, tempCartArticle);
                        updateCartTotal();
                        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
                        articleTotalImage.setText(R.string.fa_cart_add);
                    } else if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_check))) {

                        // Confirm: the changed draft overwrites the cart entry.
                        SessionManager.addCartArticle(context, tempCartArticle);
                        updateCartTotal();
                        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                        articleTotalImage.setText(R.string.fa_trash);
                    }
                } else {

                    showSelectCustomerAlert();
                }
            }
        });

        // Tapping the left column hides any open keyboard first, then opens the article detail for
        // this row's stored position.
        rootView.findViewById(R.id.leftColumn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                //Find the currently focused view, so we can grab the correct window token from it.
                View viewFocus = activity.getCurrentFocus();

                if (viewFocus != null) imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);

                activity.showArticleDetail(article, getItemPosition(), false);
            }
        });
    }

    /**
     * Returns the position captured at bind time, not the adapter's live position.
     */
    private int getItemPosition() {
        return position;
    }

    /**
     * The number typed in a price field, with a dot or the Italian decimal comma ("12,5" is
     * 12.5); NaN when the text is no number, e.g. empty or a lone separator.
     */
    public static float typedPrice(TextView priceField) {
        try {
            return Float.parseFloat(priceField.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Reads the container size 100 ms after bind, on the thread that created the Handler, which is
     * the calling thread's looper. The worker gets the thumbnail type, the container size and the
     * position, and is skipped when the article has no image files.
     */
    public void loadImage(final int position) {

        final Handler imageHandler = new Handler();

        imageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (article.getImagesFiles().size() > 0)
                    new ArticleImageLoadBackgroundWorker(context, articleImageProgressContainer, articleImage, article, Article.IMAGE_TYPE_THUMB, position).execute(articleImageContainer.getWidth(), articleImageContainer.getHeight());
            }
        }, 100);
    }

    /**
     * Once set, later binds skip applying the icon font.
     */
    public void setRecycled() {
        recycled = true;
    }

    /**
     * Clears the drawable with resource id 0 and asks the runtime to run garbage collection.
     */
    public void removeImage() {
        articleImage.setImageResource(0);

        System.gc();
    }

    /**
     * Applies a stepper change of count pieces to the draft; a count of 0 does nothing and shows
     * no alert.
     */
    private void updateBox(int count) {

        if ((SessionManager.getSelectedCustomerCode(context) != null) && (SessionManager.getSelectedCustomerCode(context).length() > 0) && (count != 0)) {

            if (tempCartArticle == null) populateTempCartArticle();

            // The minimum quantity is a floor for the minus buttons: at the minimum, any decrease
            // only shows a toast. A step that would go below the minimum resets to the minimum.
            if ((tempCartArticle.getQuantity() == article.getMinQuantity()) && (count < 0))
                Toast.makeText(context, "La quantità minima deve essere uguale a " + article.getMinQuantity(), Toast.LENGTH_LONG).show();
            else {

                if (tempCartArticle.getQuantity() + count < article.getMinQuantity()) {

                    tempCartArticle.setQuantity(article.getMinQuantity());
                } else if ((tempCartArticle.getQuantity() == article.getInn()) && (count == article.getBox()))
                    tempCartArticle.setQuantity(article.getBox());
                else
                    tempCartArticle.setQuantity(tempCartArticle.getQuantity() + count);

                // Price and price source are recomputed for the new quantity, so a quantity tier
                // crossed by the step takes effect.
                tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));

                tempCartArticle.setModifiedTimestamp(System.currentTimeMillis());

                // The customer discounts are copied again on every step, so the draft follows the
                // current related customer.
                if (article.getRelativeCustomer() != null) {
                    tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                    tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                    tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                    tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                    tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
                }

                SessionManager.addCartArticle(context, tempCartArticle, "temp");

                updateViewTotals();
                updateViewPriceLists();
                updateViewActionButton();
            }
        } else if (count != 0) {

            showSelectCustomerAlert();
        }
    }

    /**
     * Without a draft, shows the minimum quantity, a price and the minimum total. The price is the
     * discount price at the minimum quantity for a customer, otherwise the list price, formatted
     * with Italian separators, e.g. 1234.5 as 1.234,50, with the euro sign removed. With a draft,
     * all three values come from the draft.
     */
    private void updateViewTotals() {

        if (tempCartArticle == null) {

            articleQuantity.setText(article.getMinQuantity() + "");
            if (article.getRelativeCustomer() != null) {

                articlePriceEdit.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(article.getRightPriceOrDiscountPrice(article.getMinQuantity())).replace("€", ""));
            } else {

                articlePriceEdit.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(article.getPrice()).replace("€", ""));
            }
            // clearFocus follows every setText here so the field is not left in edit mode after a
            // programmatic update.
            articlePriceEdit.clearFocus();
            articleTotalPrice.setText(article.getMinTotalFormatted());
        } else {
            articleQuantity.setText(tempCartArticle.getQuantity() + "");
            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
            articlePriceEdit.clearFocus();
            articleTotalPrice.setText(tempCartArticle.getTotalFormatted());
        }
    }

    /**
     * Rebuilds the price column from scratch: the list price is always first, then exactly one of
     * fixed price, customer fixed price or discount plus quantity tiers, with superseded prices
     * struck through.
     */
    private void updateViewPriceLists() {

        // Reset first, because a reused holder may still show tiers and strikethroughs of another
        // article.
        articleSecondPrice.setVisibility(View.GONE);
        articleThirdPrice.setVisibility(View.GONE);
        articleFourthPrice.setVisibility(View.GONE);
        articleFirstPricePrice.setBackgroundResource(0);
        articleSecondPricePrice.setBackgroundResource(0);
        articleThirdPricePrice.setBackgroundResource(0);
        articleFourthPricePrice.setBackgroundResource(0);

        articleFirstPriceLabel.setText("Listino");
        articleFirstPricePrice.setText(article.getPriceFormatted());

        // The article's fixed price wins over everything else, and no quantity tiers are shown.
        if (article.getArticleFixedPrice() != null) {

            articleSecondPrice.setVisibility(View.VISIBLE);

            articleSecondPriceLabel.setText("Prezzo Fisso");
            articleSecondPricePrice.setText(article.getArticleFixedPrice().getPriceFormatted());

            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
        } else {

            // The reserved customer price comes next and also hides the tiers.
            if (article.getCustomerArticleFixedPrice() != null) {

                articleSecondPrice.setVisibility(View.VISIBLE);

                articleSecondPriceLabel.setText("Riservato");
                articleSecondPricePrice.setText(article.getCustomerArticleFixedPrice().getPriceFormatted());

                articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
            } else {

                if (article.getRelativeCustomer() != null && article.getRelativeCustomer().hasDiscount()) {

                    articleSecondPrice.setVisibility(View.VISIBLE);

                    articleSecondPriceLabel.setText("Scontato");
                    articleSecondPricePrice.setText(article.getDiscountPriceFormatted());

                    articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
                }

                // Up to two quantity tiers are shown, labelled with their starting quantity, e.g.
                // "Qta 50+".
                if (article.getArticlePriceLists() != null && article.getArticlePriceLists().size() > 0) {

                    articleThirdPrice.setVisibility(View.VISIBLE);

                    articleThirdPriceLabel.setText("Qta " + article.getArticlePriceLists().get(0).getQuantity() + "+");
                    articleThirdPricePrice.setText(article.getArticlePriceLists().get(0).getPriceFormatted());

                    // && binds tighter than ||, so this strikes the second price when the draft
                    // reaches the tier or the minimum quantity already does. With tier 50 and
                    // minimum 10, a draft of 60 strikes it, a draft of 20 does not.
                    if (tempCartArticle != null && tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(0).getQuantity() || article.getMinQuantity() >= article.getArticlePriceLists().get(0).getQuantity()) {
                        articleSecondPricePrice.setBackgroundResource(R.drawable.line_through);
                    }

                    if (article.getArticlePriceLists().size() > 1) {

                        articleFourthPrice.setVisibility(View.VISIBLE);

                        articleFourthPriceLabel.setText("Qta " + article.getArticlePriceLists().get(1).getQuantity() + "+");
                        articleFourthPricePrice.setText(article.getArticlePriceLists().get(1).getPriceFormatted());

                        // The same rule for the second tier strikes the first tier's price.
                        if (tempCartArticle != null && tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(1).getQuantity() || article.getMinQuantity() >= article.getArticlePriceLists().get(1).getQuantity()) {
                            articleThirdPricePrice.setBackgroundResource(R.drawable.line_through);
                        }
                    }
                }
            }
        }

        // A positive edited price overrides every price shown: all four are struck and the reset
        // control appears; otherwise the reset control is hidden.
        if (tempCartArticle != null && tempCartArticle.getEditedPrice() > 0) {

            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
            articleSecondPricePrice.setBackgroundResource(R.drawable.line_through);
            articleThirdPricePrice.setBackgroundResource(R.drawable.line_through);
            articleFourthPricePrice.setBackgroundResource(R.drawable.line_through);
            articlePriceReset.setVisibility(View.VISIBLE);
        } else {
            articlePriceReset.setVisibility(View.GONE);
        }
    }

    /**
     * Run after each edit. If the article's code is already in the cart, the button turns gold
     * with the check icon, even when the edit has restored the cart values; otherwise it shows red
     * with the add icon. Unlike bind, it does not compare serialized forms.
     */
    private void updateViewActionButton() {

        if (SessionManager.getCartArticlesCodes(context) != null && Arrays.asList(SessionManager.getCartArticlesCodes(context)).contains(article.getCode())) {

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGold));
            articleTotalImage.setText(R.string.fa_check);
        } else {

            articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        }
    }

    private void addInCartArticles() {

        // The timestamp is set before saving, so both stored copies carry the same time.
        tempCartArticle.setModifiedTimestamp(System.currentTimeMillis());

        SessionManager.addCartArticle(context, tempCartArticle, "temp");
        SessionManager.addCartArticle(context, tempCartArticle);

        updateCartTotal();
    }

    /**
     * Recomputes the cart total by summing getTotal over all cart entries (0 for an empty cart),
     * stores it and lets the activity refresh its total view.
     */
    private void updateCartTotal() {

        float total = 0f;

        for (CartArticle cartArticle : SessionManager.getCartArticles(context)) {

            total += cartArticle.getTotal();
        }

        SessionManager.setCartTotal(context, total);
        context.updateCartTotal();
    }

    public void setImage() {
    }
}
