/*
 * Binds one cart line in a RecyclerView row: it shows the article code, a shortened description, a
 * thumbnail, the quantity, the effective price, the discount text and the line total. It also lets
 * the user step the quantity by inner pack or box, type a quantity or price, reset an edited
 * price, delete the line or open the article detail. bind reads the CartArticle for the article's
 * code from SessionManager. Every change then follows the same order: mutate that CartArticle,
 * save it to the default and "temp" stores, refresh this row with updateViewTotals, then recompute
 * the cart total with updateCartTotal. Each bind replaces the fields and all listeners, so a
 * recycled holder acts only on the line it was last bound to.
 */
package it.vallelor.agenti.holder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.backgroundworker.ArticleImageLoadBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.customView.IconButton;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

public class CartArticleViewHolder extends RecyclerView.ViewHolder {

    CartActivity context;
    Article article;
    CartArticle cartArticle;
    View rootView;

    ImageView articleImage;
    TextView articleTitle;
    TextView articleDescription;
    TextView articlePriceReset;
    RelativeLayout articleImageProgressContainer;
    RelativeLayout articleImageContainer;
    TextView articleInner;
    TextView articleBox;
    TextView articleRemoveInner;
    TextView articleRemoveBox;
    TextView articleAddInner;
    TextView articleAddBox;
    EditText articlePriceEdit;
    EditText articleQuantity;
    TextView articleDiscount;
    TextView articleTotalPrice;
    IconButton articleDelete;

    /**
     * Stays true until the first bind applies the icon typeface to the five icon TextViews. The
     * holder keeps its views when recycled, so later binds skip that work.
     */
    private boolean firstPassage = true;

    /**
     * Adapter position passed to bind. Deletion, opening the detail screen and the image worker
     * all use it to identify this row.
     */
    int position = 0;

    public CartArticleViewHolder(View v) {
        super(v);
        rootView = v;
        articleImage = (ImageView) rootView.findViewById(R.id.articleImage);
        articleTitle = (TextView) rootView.findViewById(R.id.articleTitle);
        articleDescription = (TextView) rootView.findViewById(R.id.articleDescription);
        articlePriceReset = (TextView) rootView.findViewById(R.id.articlePriceReset);
        articleImageProgressContainer = (RelativeLayout) rootView.findViewById(R.id.articleImageProgressContainer);
        articleImageContainer = (RelativeLayout) rootView.findViewById(R.id.articleImageContainer);
        articleInner = (TextView) rootView.findViewById(R.id.articleInner);
        articleBox = (TextView) rootView.findViewById(R.id.articleBox);
        articleRemoveInner = (TextView) rootView.findViewById(R.id.articleRemoveInner);
        articleRemoveBox = (TextView) rootView.findViewById(R.id.articleRemoveBox);
        articleAddInner = (TextView) rootView.findViewById(R.id.articleAddInner);
        articleAddBox = (TextView) rootView.findViewById(R.id.articleAddBox);
        articlePriceEdit = (EditText) rootView.findViewById(R.id.articlePriceEdit);
        articleQuantity = (EditText) rootView.findViewById(R.id.articleQuantity);
        articleDiscount = (TextView) rootView.findViewById(R.id.articleDiscount);
        articleTotalPrice = (TextView) rootView.findViewById(R.id.articleTotalPrice);
        articleDelete = (IconButton) rootView.findViewById(R.id.articleDelete);
    }

    public void bind(final CartActivity context, final Article article, final int position) {
        this.position = position;
        this.context = context;
        this.article = article;
        // Looked up by article code on every bind. Every listener below reads and mutates this
        // same object, so bind expects the session to already hold an entry for this code.
        this.cartArticle = SessionManager.getCartArticle(context, this.article.getCode());
        if (this.firstPassage) {
            this.articlePriceReset.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.articleRemoveInner.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.articleRemoveBox.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.articleAddInner.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.articleAddBox.setTypeface(FontManager.getFontAwesomeTypeface(this.context));
            this.firstPassage = false;
        }

        this.loadImage();

        this.articleTitle.setText(this.article.getCode());
        this.articleDescription.setText("");
        if (this.article.getDescription() != null) {
            // Descriptions longer than 30 characters are cut to their first 27 plus "...", so the
            // shown text never exceeds 30 characters. For example, a 40-character description
            // becomes 27 + 3 = 30.
            this.articleDescription.setText(this.article.getDescription().length() > 30 ? this.article.getDescription().substring(0, 27) + "..." : this.article.getDescription());
        }
        // The reset icon is visible only while a positive edited price overrides the price
        // computed from the article.
        if (this.cartArticle.getEditedPrice() > 0) {
            this.articlePriceReset.setVisibility(View.VISIBLE);
        } else {
            this.articlePriceReset.setVisibility(View.GONE);
        }

        this.updateViewTotals();

        this.articleAddInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inner-pack buttons step by the inner pack size when it is positive and fall
                // back to the box size otherwise. For example, inn 6 and box 24 step by ±6, while
                // inn 0 steps by ±24.
                updateBox(article.getInn() > 0 ? article.getInn() : article.getBox());
            }
        });
        this.articleRemoveInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBox(-(article.getInn() > 0 ? article.getInn() : article.getBox()));
            }
        });
        this.articleAddBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBox(article.getBox());
            }
        });
        this.articleRemoveBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBox(-article.getBox());
            }
        });
        // Re-enabled first because a recycled holder may still be disabled from a previous bind.
        // Editing is then blocked for users with role 0 and for articles that have a fixed price.
        this.articlePriceEdit.setEnabled(true);
        if (SessionManager.getUser(context).getRole() == 0 || this.article.getArticleFixedPrice() != null) {
            this.articlePriceEdit.setEnabled(false);
        }
        this.articlePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus the raw rounded number is shown fully selected, so typing replaces
                    // it. On focus loss the formatted price is restored, which also discards any
                    // unconfirmed typing.
                    articlePriceEdit.setText("" + cartArticle.getRightPriceRounded());
                    articlePriceEdit.selectAll();
                } else {
                    articlePriceEdit.setText(cartArticle.getRightPriceFormatted());
                }
            }
        });
        this.articlePriceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions pass no key event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // the user is done typing.
                    if (articlePriceEdit.getText().toString().trim().length() == 0 || Float.isNaN(ArticleViewHolder.typedPrice(articlePriceEdit))) {
                        //PREZZO VUOTO (or no number, e.g. a lone separator)
                        articlePriceEdit.setText(cartArticle.getRightPriceFormatted());
                    } else if (ArticleViewHolder.typedPrice(articlePriceEdit) == 0) {
                        // A typed zero is rejected: the formatted current price is restored and a
                        // toast explains that the price cannot be zero.
                        articlePriceEdit.setText(cartArticle.getRightPriceFormatted());
                        Toast.makeText(context, "Impossibile impostare il prezzo a zero", Toast.LENGTH_LONG).show();
                    } else if (cartArticle.getRightPriceRounded() != ArticleViewHolder.typedPrice(articlePriceEdit)) {
                        // Only a price different from the current rounded price is stored, as the
                        // edited price with the last-year flag cleared. A value equal to the
                        // current price changes nothing and saves nothing.
                        cartArticle.setEditedPrice(ArticleViewHolder.typedPrice(articlePriceEdit));
                        cartArticle.setLastYearPrice(false);
                        articlePriceReset.setVisibility(View.VISIBLE);
                        SessionManager.addCartArticle(context, cartArticle);
                        SessionManager.addCartArticle(context, cartArticle, "temp");
                        updateViewTotals();
                        updateCartTotal();
                    }
                    // Clearing focus fires the focus listener above, which rewrites the field with
                    // the formatted price.
                    articlePriceEdit.clearFocus();
                    articlePriceEdit.setSelection(0);
                    //hide the keyboard.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (context.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                    }
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after this one.
                return false;
            }
        });
        this.articleQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    articleQuantity.selectAll();
                } else {
                    articleQuantity.clearFocus();
                    articleQuantity.setSelection(0);
                }
            }
        });
        this.articleQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the price field, this field reacts to Next as well as Done and does not
                // check for a raw Enter key event.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    // the user is done typing.
                    if (articleQuantity.getText().toString().trim().length() == 0) {
                        //QUANTITA' VUOTA
                        articleQuantity.setText("" + cartArticle.getQuantity());
                    } else if (Integer.parseInt(articleQuantity.getText().toString().trim()) == 0) {
                        /*
                            NON SONO AMMESSE QUANTITA' PARI A 0: the line goes back to the minimum
                         */
                        articleQuantity.setText("" + article.getMinQuantity());
                        // A typed zero resets the line to the article's minimum quantity. Price
                        // and price source are recomputed because getRightPrice depends on the
                        // quantity.
                        cartArticle.setQuantity(article.getMinQuantity());
                        cartArticle.setPrice(article.getRightPrice(cartArticle.getQuantity()));
                        cartArticle.setRightPriceSource(article.getRightPriceSource(cartArticle.getQuantity()));
                        SessionManager.addCartArticle(context, cartArticle);
                        SessionManager.addCartArticle(context, cartArticle, "temp");
                        updateViewTotals();
                        updateCartTotal();
                    } else if (cartArticle.getQuantity() != Integer.parseInt(articleQuantity.getText().toString())) {
                        // Scans upward from the typed value to typed value + box and keeps the
                        // first quantity that is a whole number of boxes, or whose remainder past
                        // full boxes is a whole number of inner packs. Example with box 24, inn 6,
                        // typed 10: 10 is rejected (10 % 24 = 10, 10 % 6 = 4), 11 is rejected, 12
                        // is accepted (12 % 6 = 0) and a toast reports the rounding. With inn 0
                        // only multiples of the box pass, so 10 becomes 24.
                        int start = Integer.parseInt(articleQuantity.getText().toString());
                        // round up to the next quantity that is a whole number of boxes or inner packs
                        for (int d = start; d <= Integer.parseInt(articleQuantity.getText().toString()) + article.getBox(); d++) {
                            int remainder = d % article.getBox();
                            if (remainder != 0 && (article.getInn() == 0 || remainder % article.getInn() != 0)) {
                                continue;
                            } else {
                                cartArticle.setQuantity(d);
                                cartArticle.setPrice(article.getRightPrice(cartArticle.getQuantity()));
                                cartArticle.setRightPriceSource(article.getRightPriceSource(cartArticle.getQuantity()));
                                if (d != Integer.parseInt(articleQuantity.getText().toString())) {
                                    Toast.makeText(context, "La quantità è stata arrotondata al valore corretto.", Toast.LENGTH_LONG).show();
                                }
                                break;
                            }
                        }
                        // The line is saved after the scan whether or not the value was rounded.
                        SessionManager.addCartArticle(context, cartArticle);
                        SessionManager.addCartArticle(context, cartArticle, "temp");
                        updateViewTotals();
                        updateCartTotal();
                    }
                    // Clearing focus here ends editing, and the selection is reset to the start of
                    // the field.
                    articleQuantity.clearFocus();
                    articleQuantity.setSelection(0);
                    //hide the keyboard.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (context.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        // Acts only while the icon is visible. Setting the edited price to 0 makes the line use
        // its computed price again. The icon is then hidden, and the line is saved and
        // re-totalled.
        this.articlePriceReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (articlePriceReset.getVisibility() == View.VISIBLE) {
                    cartArticle.setEditedPrice(0);
                    cartArticle.setLastYearPrice(false);
                    articlePriceReset.setVisibility(View.INVISIBLE);
                    SessionManager.addCartArticle(context, cartArticle);
                    SessionManager.addCartArticle(context, cartArticle, "temp");
                    updateViewTotals();
                    updateCartTotal();
                }
            }
        });
        // Deletion asks for confirmation first. Confirming removes the line from the session,
        // recomputes the cart total, then asks the activity to drop the row at this holder's bound
        // position. Cancelling only dismisses the dialog.
        this.articleDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Eliminare l'articolo?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionManager.removeCartArticle(context, cartArticle);
                                updateCartTotal();
                                updateViewTotals();
                                context.removeCartItem(CartArticleViewHolder.this.position);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Tapping the thumbnail hides the keyboard first, then opens the detail view for this
        // article at the bound position.
        this.articleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide the keyboard.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (context.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                }
                context.showArticleDetail(article, getItemPosition(), false);
            }
        });
    }

    private int getItemPosition() {
        return this.position;
    }

    /**
     * The container's width and height are read when the runnable runs, 100 ms after the call, and
     * passed to the worker as its target size. No worker is started for articles without image
     * files.
     */
    public void loadImage() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (article.getImagesFiles().size() > 0) {
                    new ArticleImageLoadBackgroundWorker(context, articleImageProgressContainer, articleImage, article, Article.IMAGE_TYPE_THUMB, position).execute(articleImageContainer.getWidth(), articleImageContainer.getHeight());
                }
            }
        }, 100);
    }

    /**
     * Applies one quantity step: value is positive to add and negative to remove. A zero step is
     * ignored. A negative step at exactly the minimum only shows a toast. A step that would drop
     * below the minimum clamps to it; for example, min 6, quantity 12 and step -24 give 6. A
     * full-box step from a quantity equal to the inner size jumps to exactly one box; for example,
     * inn 6, box 24 and quantity 6 plus 24 give 24, not 30.
     */
    private void updateBox(int value) {
        if (value != 0) {
            if (cartArticle.getQuantity() == article.getMinQuantity() && value < 0) {
                Toast.makeText(context, "La quantità minima deve essere uguale a " + article.getMinQuantity(), Toast.LENGTH_LONG).show();
            } else {
                // A step that would go below the minimum quantity resets to the minimum.
                if (cartArticle.getQuantity() + value < article.getMinQuantity()) {
                    cartArticle.setQuantity(article.getMinQuantity());
                } else if (cartArticle.getQuantity() == article.getInn() && value == article.getBox()) {
                    cartArticle.setQuantity(article.getBox());
                } else {
                    cartArticle.setQuantity(cartArticle.getQuantity() + value);
                }
                // After any change, the price and price source are recomputed for the new
                // quantity. The five discounts are copied from the article's related customer
                // before saving.
                cartArticle.setPrice(article.getRightPrice(cartArticle.getQuantity()));
                cartArticle.setRightPriceSource(article.getRightPriceSource(cartArticle.getQuantity()));
                cartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                cartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                cartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                cartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                cartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());
                SessionManager.addCartArticle(context, cartArticle);
                SessionManager.addCartArticle(context, cartArticle, "temp");
                updateViewTotals();
                updateCartTotal();
            }
        }
    }

    /**
     * Rewrites the row from cartArticle alone: quantity, formatted price and line total. Clearing
     * focus on the price field keeps it out of edit mode after a refresh.
     */
    private void updateViewTotals() {
        this.articleQuantity.setText("" + this.cartArticle.getQuantity());
        this.articlePriceEdit.setText(this.cartArticle.getRightPriceFormatted());
        this.articlePriceEdit.clearFocus();
        this.articleTotalPrice.setText(this.cartArticle.getTotalFormatted());
        // The discount source shows the customer's first three discounts, the price-list source the
        // selected price list code for this quantity. Any other source shows nothing. The discount
        // box is only toggled on smartphone layouts.
        if (this.cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT) {
            this.articleDiscount.setText(this.article.getRelativeCustomer().getDiscountFirst() + " + " + this.article.getRelativeCustomer().getDiscountSecond() + " + " + this.article.getRelativeCustomer().getDiscountThird());
            if (Util.isSmartphone(context)) rootView.findViewById(R.id.articleDiscountBox).setVisibility(View.VISIBLE);
        } else if (this.cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_PRICELIST) {
            this.articleDiscount.setText(this.article.getSelectedPriceListCode(this.cartArticle.getQuantity()));
            if (Util.isSmartphone(context)) rootView.findViewById(R.id.articleDiscountBox).setVisibility(View.GONE);
        } else {
            this.articleDiscount.setText("");
            if (Util.isSmartphone(context)) rootView.findViewById(R.id.articleDiscountBox).setVisibility(View.GONE);
        }
    }

    private void updateCartTotal() {
        // Sums getTotal over every cart article stored in the session, not just this line, so the
        // total stays correct after edits or deletion in any row.
        float total = 0;
        for(CartArticle cart_article : SessionManager.getCartArticles(this.context)) {
            total += cart_article.getTotal();
        }
        // The sum is stored first, and then the activity is told to refresh its displayed cart
        // total.
        SessionManager.setCartTotal(context, total);
        context.updateCartTotal();
    }

}
