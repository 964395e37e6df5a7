/*
 * Binds one catalog article to a list row and lets a logged-in user set a quantity and a price for
 * it before adding it to the cart. Each row keeps a working copy of the cart entry, stored in the
 * session under the "temp" key, apart from the committed cart entry. The plus and minus buttons,
 * the quantity field, the price field and the reset button change only that working copy, then
 * refresh the totals, the price-list rows and the action button. The action button then commits
 * the copy to the cart, removes the cart entry, or saves pending edits. The cart total is summed
 * again after each commit or removal.
 */
package it.vallelor.agenti.holder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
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
import it.vallelor.agenti.R;
import it.vallelor.agenti.backgroundworker.ArticleImageLoadBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * One reusable row holder. The constructor looks up every child view once, and bind() fills them
 * and attaches new listeners each time the row shows another article, so the listeners always act
 * on the most recently bound article.
 */
public class ArticleGroupViewHolder extends RecyclerView.ViewHolder {

    public Bitmap image;
    /**
     * Set on each bind. The listeners use it for session access, dialogs, toasts, resources and
     * the keyboard service.
     */
    CatalogActivity context;
    Article article;
    /**
     * The working copy of this article's cart entry, or null when neither the "temp" store nor the
     * cart holds one. Every edit path creates it through populateTempCartArticle() when it is
     * null, and writes it back under "temp" after changing it.
     */
    CartArticle tempCartArticle;
    /**
     * The adapter position passed to bind(). It is handed to the image loader and to the detail
     * screen.
     */
    int position = 0;
    /**
     * The two flags together decide whether bind() sets the icon typefaces: only on the first bind
     * of a holder that was not marked recycled beforehand.
     */
    private boolean firstPassage = true;
    private boolean recycled = false;
    View rootView;
    TextView articleTitle;
    TextView articleDescription;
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
    RelativeLayout articleTotalContainer;
    TextView articleTotalImage;
    TextView articleTotalPrice;
    TextView guestArticleTotalContainer;
    TextView articleOldyearImage;
    TextView articleOldYearLabel;
    RelativeLayout articleOldYear;

    /**
     * Lookups happen once per holder, so bind() reuses these references instead of searching the
     * view tree again.
     */
    public ArticleGroupViewHolder(View v) {
        super(v);
        rootView = v;
        articleTitle = (TextView) rootView.findViewById(R.id.articleTitle);
        articleDescription = (TextView) rootView.findViewById(R.id.articleDescription);
        articlePriceReset = (TextView) rootView.findViewById(R.id.articlePriceReset);
        articleImage = (ImageView) rootView.findViewById(R.id.articleImage);
        articleImageProgressContainer = (RelativeLayout) rootView.findViewById(R.id.articleImageProgressContainer);
        articleImageContainer = (RelativeLayout) rootView.findViewById(R.id.articleImageContainer);
        articleInner = (TextView) rootView.findViewById(R.id.articleInner);
        articleBox = (TextView) rootView.findViewById(R.id.articleBox);
        articleQuantityContainer = (RelativeLayout) rootView.findViewById(R.id.articleQuantityContainer);
        articleRemoveInner = (TextView) rootView.findViewById(R.id.articleRemoveInner);
        articleRemoveBox = (TextView) rootView.findViewById(R.id.articleRemoveBox);
        articleAddInner = (TextView) rootView.findViewById(R.id.articleAddInner);
        articleAddBox = (TextView) rootView.findViewById(R.id.articleAddBox);
        articleFirstPrice = (RelativeLayout) rootView.findViewById(R.id.articleFirstPrice);
        articleFirstPriceLabel = (TextView) rootView.findViewById(R.id.articleFirstPriceLabel);
        articleFirstPricePrice = (TextView) rootView.findViewById(R.id.articleFirstPricePrice);
        articleSecondPrice = (RelativeLayout) rootView.findViewById(R.id.articleSecondPrice);
        articleSecondPriceLabel = (TextView) rootView.findViewById(R.id.articleSecondPriceLabel);
        articleSecondPricePrice = (TextView) rootView.findViewById(R.id.articleSecondPricePrice);
        articleThirdPrice = (RelativeLayout) rootView.findViewById(R.id.articleThirdPrice);
        articleThirdPriceLabel = (TextView) rootView.findViewById(R.id.articleThirdPriceLabel);
        articleThirdPricePrice = (TextView) rootView.findViewById(R.id.articleThirdPricePrice);
        articleFourthPrice = (RelativeLayout) rootView.findViewById(R.id.articleFourthPrice);
        articleFourthPriceLabel = (TextView) rootView.findViewById(R.id.articleFourthPriceLabel);
        articleFourthPricePrice = (TextView) rootView.findViewById(R.id.articleFourthPricePrice);
        articlePriceEdit = (EditText) rootView.findViewById(R.id.articlePriceEdit);
        articlePriceEditCurrency = (TextView) rootView.findViewById(R.id.articlePriceEditCurrency);
        articleQuantity = (EditText) rootView.findViewById(R.id.articleQuantity);
        notAvailableArticleTotalContainer = (TextView) rootView.findViewById(R.id.notAvailableArticleTotalContainer);
        articleTotalContainer = (RelativeLayout) rootView.findViewById(R.id.articleTotalContainer);
        articleTotalImage = (TextView) rootView.findViewById(R.id.articleTotalImage);
        articleTotalPrice = (TextView) rootView.findViewById(R.id.articleTotalPrice);
        guestArticleTotalContainer = (TextView) rootView.findViewById(R.id.guestArticleTotalContainer);
        articleOldyearImage = (TextView) rootView.findViewById(R.id.articleOldyearImage);
        articleOldYearLabel = (TextView) rootView.findViewById(R.id.articleOldyearLabel);
        articleOldYear = (RelativeLayout) rootView.findViewById(R.id.articleOldyear);
    }

    /**
     * The OK listener is empty, so the dialog only informs the user and dismisses. Every edit path
     * shows it when no customer is selected.
     */
    private void showSelectCustomerAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Seleziona cliente!");
        alert.setMessage("Selezionare prima un cliente per poter aggiungere il prodotto al carrello.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Builds a new working copy that starts at the article's minimum quantity and stores it under
     * "temp", so later edits have an entry to change.
     */
    private void populateTempCartArticle() {
        tempCartArticle = new CartArticle();
        tempCartArticle.setCode(article.getCode());
        tempCartArticle.setGroupIdentifier(article.getGroupIdentifier());
        tempCartArticle.setQuantity(article.getMinQuantity());
        // The price is looked up for one inner pack, or for one box when the article has no inner
        // pack (inn is 0). It is not looked up for the minimum quantity. Price and price source
        // use the same quantity, so they stay consistent.
        tempCartArticle.setPrice(article.getRightPrice(article.getInn() > 0 ? article.getInn() : article.getBox()));
        tempCartArticle.setRightPriceSource(article.getRightPriceSource(article.getInn() > 0 ? article.getInn() : article.getBox()));
        // Customer discounts are copied only when a customer is attached to the article. Without
        // one the copy keeps whatever default discounts CartArticle has.
        if (article.getRelativeCustomer() != null) {
            tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
            tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
            tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
            tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
            tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
        }
        // Written to the session at once, so a rebind of this row finds the copy through
        // getCartArticle(..., "temp").
        SessionManager.addCartArticle(context, tempCartArticle, "temp");
    }

    /**
     * Refreshes every view for the given article and replaces all listeners. The order matters:
     * visibility first, then the working copy and the cart entry are read, then the action button
     * state, totals and price rows are derived from them.
     */
    public void bind(final CatalogActivity context, Article element, int position) {
        this.position = position;
        this.context = context;

        this.article = element;

        // A negative role is treated as a guest: only the guest label is shown, with no totals or
        // quantity controls.
        if (SessionManager.getUser(context).getRole() < 0) {
            if (Util.isSmartphone(context)) {
                rootView.findViewById(R.id.loggedUserRightColumn).setVisibility(View.GONE);
            }
            guestArticleTotalContainer.setVisibility(View.VISIBLE);
            articleTotalContainer.setVisibility(View.GONE);
            notAvailableArticleTotalContainer.setVisibility(View.GONE);
        } else {
            if (Util.isSmartphone(context)) {
                rootView.findViewById(R.id.loggedUserRightColumn).setVisibility(View.VISIBLE);
            }
            guestArticleTotalContainer.setVisibility(View.GONE);
            if (this.article.isAvailable()) {
                // Quantity and total controls are shown only when getCount() is exactly 1. Any
                // other count hides them, even if the article is available.
                if (this.article.getCount() == 1) {
                    articleTotalContainer.setVisibility(View.VISIBLE);
                    articleQuantityContainer.setVisibility(View.VISIBLE);
                } else {
                    articleTotalContainer.setVisibility(View.GONE);
                    articleQuantityContainer.setVisibility(View.GONE);
                    if (SessionManager.getCartArticle(context, this.article.getCode()) != null) {
                        articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorGreen));
                    }
                }
                notAvailableArticleTotalContainer.setVisibility(View.GONE);
            } else {
                articleTotalContainer.setVisibility(View.GONE);
                notAvailableArticleTotalContainer.setVisibility(View.VISIBLE);
            }
        }

        // Both entries are read fresh from the session on every bind, so a recycled holder never
        // keeps the previous article's working copy.
        this.tempCartArticle = SessionManager.getCartArticle(context, this.article.getCode(), "temp");

        CartArticle cartArticle = SessionManager.getCartArticle(context, this.article.getCode());

        // The icon-font typefaces on these six views are set at most once per holder. The old-year
        // icon below gets its typeface on every bind.
        if (this.firstPassage && !this.recycled) {
            articlePriceReset.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            articleRemoveInner.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            articleRemoveBox.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            articleAddInner.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            articleAddBox.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            articleTotalImage.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.firstPassage = false;
        }

        // Schedules the thumbnail load, which runs later on the main thread.
        this.loadImage(position);

        // The euro label is shown only when a customer is attached. The price field itself holds a
        // number without a currency symbol.
        if (this.article.getRelativeCustomer() != null)
            articlePriceEditCurrency.setText("€");
        else
            articlePriceEditCurrency.setText("");
        articleInner.setText("" + this.article.getInn());
        articleBox.setText("" + this.article.getBox());

        articleTitle.setText(this.article.getCode());

        articleOldyearImage.setTypeface(FontManager.getFontAwesomeTypeface(context.getApplicationContext()));

        // The old-year icon shows whenever a last-year entry exists. The label text also needs a
        // role other than 0 and a last-year price above 0. The whole row shows only while the
        // activity's old-year mode is active.
        if (this.article.getCustomerArticleLastYear() != null)
            articleOldyearImage.setVisibility(View.VISIBLE);
        else articleOldyearImage.setVisibility(View.GONE);

        if (SessionManager.getUser(this.context).getRole() != 0 && this.article.getCustomerArticleLastYear() != null && this.article.getCustomerArticleLastYear().getPrice() > 0)
            articleOldYearLabel.setText(this.article.getCustomerArticleLastYear().getPriceFormatted() + " " + (this.article.getDimensionUnit() != null ? this.article.getDimensionUnit() : ""));
        else articleOldYearLabel.setText("");

        if (context.isOldYearActive() && this.article.getCustomerArticleLastYear() != null)
            articleOldYear.setVisibility(View.VISIBLE);
        else
            articleOldYear.setVisibility(View.GONE);

        // Cleared first so a recycled row never shows the previous description. Descriptions over
        // 50 characters are cut to 47 and get "...", for example a 60-character text becomes 50
        // characters.
        articleDescription.setText("");
        if (this.article.getDescription() != null)
            articleDescription.setText(this.article.getDescription().length() > 50 ? this.article.getDescription().substring(0, 47) + "..." : this.article.getDescription());

        // Defaults to the red add state before the branches below, which covers the case where a
        // working copy exists without a cart entry.
        articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorRed));
        articleTotalImage.setText(R.string.fa_cart_add);

        // The four cases form the action-button state: no entry anywhere shows red add; a cart
        // entry with no temp copy becomes the temp copy, is stored in "temp" and shows green
        // trash; a temp copy that serializes differently from the cart entry shows gold check
        // (unsaved edits); identical copies show green trash. A temp copy with no cart entry
        // matches no branch and keeps the red add set just above.
        if (tempCartArticle == null && cartArticle == null) {
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        } else if (tempCartArticle == null) {
            tempCartArticle = cartArticle;
            SessionManager.addCartArticle(this.context, cartArticle, "temp");
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        } else if (cartArticle != null && !tempCartArticle.serialize().equalsIgnoreCase(cartArticle.serialize())) {
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorGold));
            articleTotalImage.setText(R.string.fa_check);
        } else if (cartArticle != null && tempCartArticle.serialize().equalsIgnoreCase(cartArticle.serialize())) {
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorGreen));
            articleTotalImage.setText(R.string.fa_trash);
        }

        // Must run after tempCartArticle is settled above, since both updates read it to choose
        // between article defaults and working-copy values.
        this.updateViewTotals();

        this.updateViewPriceLists();

        // The inner-pack buttons step by the inner pack size, or by the box size when inn is 0.
        // For example, with inn 0 and box 12 they add or remove 12.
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
        // The box buttons always step by a whole box.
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
        // Price editing needs a role other than 0 and no fixed article price.
        this.articlePriceEdit.setEnabled(SessionManager.getUser(context).getRole() != 0 && this.article.getArticleFixedPrice() == null);
        // Returning null keeps the typed characters, and returning "" drops them, so nothing can
        // be typed while no customer is selected.
        this.articlePriceEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean keepOriginal = SessionManager.getSelectedCustomerId(context) > 0;
                return keepOriginal ? null : "";
            }
        }});
        // On focus the field shows the raw rounded price and selects it, so typing replaces it. On
        // blur it shows the formatted price again. Without a selected customer, focus is dropped
        // and the alert is shown.
        this.articlePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean customerIsSelected = SessionManager.getSelectedCustomerId(context) > 0;
                if (customerIsSelected) {
                    if (tempCartArticle == null)
                        populateTempCartArticle();

                    if (hasFocus) {

                        articlePriceEdit.setText("" + tempCartArticle.getRightPriceOrDiscountPriceRounded());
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
        // Handles Done or Enter on the price field. Only a parsed value that differs from the
        // working copy's current price is stored. In every case focus is then cleared and the
        // keyboard hidden. The action is always consumed by returning true.
        this.articlePriceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean customerIsSelected = SessionManager.getSelectedCustomerId(context) > 0;
                if (customerIsSelected) {
                    // The event is absent for IME actions, so it is checked before its key code.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // handle the actual ENTER key being pressed
                        if (tempCartArticle == null)
                            populateTempCartArticle();

                        // Empty input, or text that is no number, puts back the current price and
                        // leaves the cart data unchanged. A decimal comma is read as a dot.
                        if (articlePriceEdit.getText().toString().trim().length() == 0 || Float.isNaN(ArticleViewHolder.typedPrice(articlePriceEdit))) {
                            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                        } else if (ArticleViewHolder.typedPrice(articlePriceEdit) == 0.0f) {
                            Toast.makeText(context, "Impossibile impostare il prezzo a zero", Toast.LENGTH_LONG).show();
                            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
                        } else if (tempCartArticle.getRightPriceOrDiscountPriceRounded() != ArticleViewHolder.typedPrice(articlePriceEdit)) {
                            // A set edited price replaces the computed price, and the last-year
                            // flag is cleared, so the typed value is the one used.
                            // updateViewPriceLists() then strikes out every list row.
                            tempCartArticle.setEditedPrice(ArticleViewHolder.typedPrice(articlePriceEdit));
                            tempCartArticle.setLastYearPrice(false);

                            articlePriceReset.setVisibility(View.VISIBLE);

                            SessionManager.addCartArticle(context, tempCartArticle, "temp");

                            updateViewTotals();
                            updateViewPriceLists();
                            // The button is recomputed from the cart codes: an article already in
                            // the cart turns gold (unsaved edit), otherwise it stays red add.
                            updateViewActionButton();
                        }

                        // Focus is cleared before the keyboard is hidden. The keyboard is closed
                        // through whichever view holds focus afterwards, and the call is skipped
                        // when no view has focus.
                        articlePriceEdit.clearFocus();
                        articlePriceEdit.setSelection(0);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (context.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    return true;
                } else {
                    articlePriceEdit.clearFocus();
                    articlePriceEdit.setSelection(0);
                    showSelectCustomerAlert();
                }
                return true;
            }
        });
        // On focus the whole quantity is selected, so typing replaces it. Without a selected
        // customer, focus is dropped at once and the alert is shown.
        this.articleQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    boolean customerIsSelected = SessionManager.getSelectedCustomerId(context) > 0;
                    if (customerIsSelected) {
                        articleQuantity.selectAll();
                    } else {
                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);
                        showSelectCustomerAlert();
                    }
                }
            }
        });
        // Handles Next or Done on the quantity field. Empty input puts back the current quantity,
        // 0 resets to the minimum, and any other changed value is rounded up to a valid pack
        // multiple. The text must parse as an int.
        this.articleQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean customerIsSelected = SessionManager.getSelectedCustomerId(context) > 0;
                if (customerIsSelected) {
                    if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (tempCartArticle == null)
                            populateTempCartArticle();

                        // Empty input changes nothing stored; it only shows the working copy's
                        // quantity again.
                        if (articleQuantity.getText().toString().trim().length() == 0) {
                            articleQuantity.setText("" + tempCartArticle.getQuantity());
                        } else if (Integer.parseInt(articleQuantity.getText().toString().trim()) == 0) {
                            // 0 is not allowed: the temp copy goes back to the minimum quantity.
                            articleQuantity.setText("" + article.getMinQuantity());
                            tempCartArticle.setQuantity(article.getMinQuantity());
                            tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                            tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));
                            SessionManager.addCartArticle(context, tempCartArticle, "temp");
                            updateViewTotals();
                            updateViewPriceLists();
                            updateViewActionButton();
                        } else if (tempCartArticle.getQuantity() != Integer.parseInt(articleQuantity.getText().toString())) {
                            // round up to the first quantity that fits whole boxes plus whole inner packs
                            for (int i = Integer.parseInt(articleQuantity.getText().toString()); i <= Integer.parseInt(articleQuantity.getText().toString()) + article.getBox(); i++) {
                                // Scans from the typed value up to value plus one box. For
                                // example, with box 12, inn 4 and typed 5, the remainders 5, 6 and
                                // 7 fail, and 8 gives 8 % 4 = 0, so the quantity becomes 8. With
                                // inn 0 only a multiple of the box qualifies, so 5 becomes 12.
                                // With box above 0 a multiple of it always lies in range, so the
                                // loop always sets a quantity. A box of 0 would throw on the
                                // modulo.
                                int remainder = i % article.getBox();
                                if (remainder == 0 || (article.getInn() != 0 && remainder % article.getInn() == 0)) {
                                    tempCartArticle.setQuantity(i);
                                    // The price is looked up again for the new quantity, because
                                    // quantity tiers can change it.
                                    tempCartArticle.setPrice(article.getRightPrice(tempCartArticle.getQuantity()));
                                    tempCartArticle.setRightPriceSource(article.getRightPriceSource(tempCartArticle.getQuantity()));

                                    // The toast appears only when the stored quantity differs from
                                    // what was typed.
                                    if (i != Integer.parseInt(articleQuantity.getText().toString())) {
                                        Toast.makeText(context, "La quantità è stata arrotondata al valore corretto.", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                            }

                            // Stored and refreshed even when the typed value was already valid, so
                            // the fields show the stored quantity.
                            SessionManager.addCartArticle(context, tempCartArticle, "temp");
                            updateViewTotals();
                            updateViewPriceLists();
                            updateViewActionButton();
                        }

                        articleQuantity.clearFocus();
                        articleQuantity.setSelection(0);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (context.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    return true;
                } else {
                    articleQuantity.clearFocus();
                    articleQuantity.setSelection(0);
                    showSelectCustomerAlert();
                }
                return true;
            }
        });
        // Clears an edited price, setting it to 0, which the code reads as no edit. The working
        // copy then falls back to the computed price. It acts only while the reset icon is
        // visible.
        this.articlePriceReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SessionManager.getSelectedCustomerId(context) > 0) {
                    if (articlePriceReset.getVisibility() == View.VISIBLE) {
                        if (tempCartArticle == null)
                            populateTempCartArticle();

                        tempCartArticle.setEditedPrice(0);
                        tempCartArticle.setLastYearPrice(false);

                        // Hidden here right away. updateViewPriceLists() below then hides it as
                        // GONE because the edited price is 0.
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
        // The action depends on the icon text the button currently shows: add commits the working
        // copy, trash removes the cart entry, and check saves pending edits into the cart. Each
        // branch then sets the next state.
        this.articleTotalContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SessionManager.getSelectedCustomerId(context) > 0) {
                    if (tempCartArticle == null)
                        populateTempCartArticle();

                    // Icon texts are compared with the resource strings, so any text set elsewhere
                    // that matches none of them makes a tap do nothing.
                    if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_cart_add))) {
                        addInCartArticles();
                        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                        articleTotalImage.setText(R.string.fa_trash);
                    } else if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_trash))) {
                        // Only the cart entry is removed. The working copy stays under "temp", so
                        // the row keeps its edited quantity and price.
                        SessionManager.removeCartArticle(context, tempCartArticle);

                        updateCartTotal();
                        articleTotalContainer.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
                        articleTotalImage.setText(R.string.fa_cart_add);
                    } else if (articleTotalImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_check))) {
                        // Overwrites the cart entry with the working copy, so the two serialize
                        // alike and a rebind shows green trash.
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

        // Hides the keyboard first, then opens the detail view for this article at the bound
        // position.
        articleImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide soft keyboard
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (context.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                }

                context.showArticleDetail(article, getItemPosition(), true);
            }
        });

    }

    private int getItemPosition() {
        return this.position;
    }

    /**
     * Runs the thumbnail worker 100 ms after binding, on a Handler for the calling thread. The
     * container's width and height are read when the runnable runs, not at bind time. Articles
     * with no image files start no worker.
     */
    public void loadImage(int position) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (article.getImagesFiles() != null && article.getImagesFiles().size() > 0) {
                    // The article and position captured here belong to the bind that scheduled the
                    // load. The worker gets the image views, the article, the thumbnail type and
                    // the position, and executes with the container size as its arguments.
                    new ArticleImageLoadBackgroundWorker(context, articleImageProgressContainer, articleImage, article, Article.IMAGE_TYPE_THUMB, position).execute(articleImageContainer.getWidth(), articleImageContainer.getHeight());
                }
            }
        }, 100);

    }

    /**
     * Once set before the first bind, the one-time typeface setup in bind() is skipped for this
     * holder.
     */
    public void setRecycled() {
        this.recycled = true;
    }

    public void setImage() {
    }

    /**
     * Resource id 0 clears the drawable. System.gc() only requests a collection; the runtime may
     * ignore it.
     */
    public void removeImage() {
        this.articleImage.setImageResource(0);
        System.gc();
    }

    /**
     * Steps the working copy's quantity by qty, which is negative for removal. It keeps the
     * minimum quantity as a floor, prices the new quantity, recopies the customer discounts,
     * stores the copy and refreshes the row. A qty of 0 does nothing at all, not even the alert.
     */
    private void updateBox(int qty) {
        if (SessionManager.getSelectedCustomerId(context) > 0 && qty != 0) {
            if (tempCartArticle == null)
                populateTempCartArticle();

            // Only a quantity exactly equal to the minimum blocks a decrease. Any step that would
            // go below the minimum is clamped to the minimum on the next lines.
            if (tempCartArticle.getQuantity() == article.getMinQuantity() && qty < 0) {
                Toast.makeText(context, "La quantità minima deve essere uguale a " + article.getMinQuantity(), Toast.LENGTH_LONG).show();
            } else {
                // Examples with min 6, inn 6 and box 24. From 10, minus 6 gives 4, which is below
                // 6, so it becomes 6. From 6 (equal to inn), plus a box gives 24 rather than 30,
                // so one inner pack jumps straight to one full box. From 12, plus 6 gives 18.
                if (tempCartArticle.getQuantity() + qty < article.getMinQuantity())
                    this.tempCartArticle.setQuantity(this.article.getMinQuantity());
                else if (tempCartArticle.getQuantity() == article.getInn() && qty == article.getBox())
                    this.tempCartArticle.setQuantity(article.getBox());
                else
                    this.tempCartArticle.setQuantity(this.tempCartArticle.getQuantity() + qty);
                // The price and its source follow the new quantity, so crossing a quantity tier
                // changes the unit price.
                this.tempCartArticle.setPrice(article.getRightPrice(this.tempCartArticle.getQuantity()));
                this.tempCartArticle.setRightPriceSource(article.getRightPriceSource(this.tempCartArticle.getQuantity()));

                if (article.getRelativeCustomer() != null) {
                    this.tempCartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                    this.tempCartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                    this.tempCartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                    this.tempCartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                    this.tempCartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
                }

                // The copy is stored before the view updates, because updateViewActionButton() and
                // later rebinds read from the session.
                SessionManager.addCartArticle(context, tempCartArticle, "temp");
                this.updateViewTotals();
                this.updateViewPriceLists();
                this.updateViewActionButton();
            }
        } else if (qty != 0) {
            showSelectCustomerAlert();
        }
    }

    /**
     * Without a working copy the row shows defaults from the article: minimum quantity,
     * customer-aware price at that quantity, or the plain list price with no customer, and the
     * minimum total. Otherwise it shows the working copy's values.
     */
    private void updateViewTotals() {
        if (tempCartArticle == null) {
            articleQuantity.setText("" + article.getMinQuantity());
            if (article.getRelativeCustomer() != null) {
                // Formatting uses Italian separators and then strips the euro sign, because the
                // currency label next to the field shows it.
                articlePriceEdit.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(this.article.getRightPriceOrDiscountPrice(this.article.getMinQuantity())).replace("€", ""));
            } else {
                articlePriceEdit.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(this.article.getPrice()).replace("€", ""));
            }
            // Clearing focus makes the price field's focus listener show the formatted text.
            articlePriceEdit.clearFocus();
            articleTotalPrice.setText(article.getMinTotalFormatted());
        } else {
            articleQuantity.setText("" + tempCartArticle.getQuantity());
            articlePriceEdit.setText(tempCartArticle.getRightPriceOrDiscountPriceFormatted());
            articlePriceEdit.clearFocus();
            articleTotalPrice.setText(tempCartArticle.getTotalFormatted());
        }
    }

    /**
     * Rebuilds the up-to-four price rows from scratch on each call. Row one is always the list
     * price. A fixed article price wins over a reserved customer price, and both win over a
     * discount and quantity tiers. A struck-through row marks a price that no longer applies.
     */
    private void updateViewPriceLists() {

        // Rows and strike-throughs are reset first because a recycled holder may still show the
        // previous article's rows.
        articleSecondPrice.setVisibility(View.GONE);
        articleThirdPrice.setVisibility(View.GONE);
        articleFourthPrice.setVisibility(View.GONE);

        articleFirstPricePrice.setBackgroundResource(0);
        articleSecondPricePrice.setBackgroundResource(0);
        articleThirdPricePrice.setBackgroundResource(0);
        articleFourthPricePrice.setBackgroundResource(0);


        articleFirstPriceLabel.setText("Listino");
        articleFirstPricePrice.setText(article.getPriceFormatted());

        // With a fixed or reserved price only two rows show, and the list price is struck through.
        // Quantity tiers are not shown at all in these cases.
        if (article.getArticleFixedPrice() != null) {
            articleSecondPrice.setVisibility(View.VISIBLE);
            articleSecondPriceLabel.setText("Prezzo Fisso");
            articleSecondPricePrice.setText(article.getArticleFixedPrice().getPriceFormatted());
            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
        } else if (article.getCustomerArticleFixedPrice() != null) {
            articleSecondPrice.setVisibility(View.VISIBLE);
            articleSecondPriceLabel.setText("Riservato");
            articleSecondPricePrice.setText(article.getCustomerArticleFixedPrice().getPriceFormatted());
            articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
        } else {
            // A customer discount fills row two. The first two quantity tiers, if present, fill
            // rows three and four.
            if (article.getRelativeCustomer() != null && article.getRelativeCustomer().hasDiscount()) {
                articleSecondPrice.setVisibility(View.VISIBLE);
                articleSecondPriceLabel.setText("Scontato");
                articleSecondPricePrice.setText(article.getDiscountPriceFormatted());
                articleFirstPricePrice.setBackgroundResource(R.drawable.line_through);
            }
            if (article.getArticlePriceLists() != null && article.getArticlePriceLists().size() > 0) {
                articleThirdPrice.setVisibility(View.VISIBLE);
                articleThirdPriceLabel.setText("Qta " + article.getArticlePriceLists().get(0).getQuantity() + "+");
                articleThirdPricePrice.setText(article.getArticlePriceLists().get(0).getPriceFormatted());

                // A tier applies once the working quantity, or with no working copy the minimum
                // quantity, reaches it. For example, with tier 1 at 50 and quantity 60, the
                // discount row is struck through. Reaching tier 2 likewise strikes out tier 1.
                if ((tempCartArticle != null && tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(0).getQuantity()) || article.getMinQuantity() >= article.getArticlePriceLists().get(0).getQuantity()) {
                    articleSecondPricePrice.setBackgroundResource(R.drawable.line_through);
                }

                if (article.getArticlePriceLists().size() > 1) {
                    articleFourthPrice.setVisibility(View.VISIBLE);
                    articleFourthPriceLabel.setText("Qta " + article.getArticlePriceLists().get(1).getQuantity() + "+");
                    articleFourthPricePrice.setText(article.getArticlePriceLists().get(1).getPriceFormatted());

                    if ((tempCartArticle != null && tempCartArticle.getQuantity() >= article.getArticlePriceLists().get(1).getQuantity()) || article.getMinQuantity() >= article.getArticlePriceLists().get(1).getQuantity()) {
                        articleThirdPricePrice.setBackgroundResource(R.drawable.line_through);
                    }
                }
            }
        }

        // An edited price above 0 overrides every listed price, so all four rows are struck
        // through and the reset icon shows. Otherwise the icon is GONE.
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
     * Used after edits: an article whose code is in the cart shows gold check, meaning the edits
     * are not saved, and any other article shows red add.
     */
    private void updateViewActionButton() {
        if (SessionManager.getCartArticlesCodes(context) != null && Arrays.asList(SessionManager.getCartArticlesCodes(context)).contains(article.getCode())) {
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorGold));
            articleTotalImage.setText(R.string.fa_check);
        } else {
            articleTotalContainer.setBackgroundColor(this.context.getResources().getColor(R.color.colorRed));
            articleTotalImage.setText(R.string.fa_cart_add);
        }
    }

    /**
     * Stamps the modification time, then writes the same copy to both "temp" and the cart, so the
     * two serialize alike and a later bind shows the green trash state.
     */
    private void addInCartArticles() {
        this.tempCartArticle.setModifiedTimestamp(System.currentTimeMillis());
        SessionManager.addCartArticle(context, tempCartArticle, "temp");
        SessionManager.addCartArticle(context, tempCartArticle);
        updateCartTotal();
    }

    /**
     * Sums getTotal() over every cart entry, so an empty cart gives 0. It stores the sum in the
     * session and asks the activity to redisplay it. It runs after each add, remove or save.
     */
    private void updateCartTotal() {
        float total = 0;
        for (CartArticle cartArticle : SessionManager.getCartArticles(context)) {
            total += cartArticle.getTotal();
        }
        SessionManager.setCartTotal(context, total);
        context.updateCartTotal();
    }

}
