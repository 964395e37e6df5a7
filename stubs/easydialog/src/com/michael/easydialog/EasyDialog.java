/*
 * Stand-in for the EasyDialog tip-dialog library (com.michael.easydialog, not served by any Maven
 * registry). Written from this app's callers, with only the members they use: a full-screen dialog
 * in the outside colour that shows the given view above (gravity 0) or below (gravity 1) a point.
 */
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class EasyDialog {

    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private final Context context;
    private final Dialog dialog;
    private final Root root;
    private final FrameLayout tip;
    private int[] location = new int[2];
    private int gravity = GRAVITY_BOTTOM;
    private boolean matchParent = true;
    private int marginLeft;
    private int marginRight;
    private boolean touchOutsideDismiss = true;
    private long showDuration;
    private float[] showValues;
    private long dismissDuration;
    private float[] dismissValues;
    private boolean dismissing;

    public EasyDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        root = new Root(context);
        tip = new FrameLayout(context);
        root.addView(tip);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches that reach the root fell outside the tip.
                if (touchOutsideDismiss && event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        setBackgroundColor(0xFFFFFFFF);
    }

    /**
     * Colour of the tip behind the given view.
     */
    public EasyDialog setBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(4));
        tip.setBackground(background);
        return this;
    }

    /**
     * The point, in the activity's window coordinates, the tip is placed against.
     */
    public EasyDialog setLocation(int[] location) {
        this.location = location;
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        showDuration = duration;
        showValues = values;
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        dismissDuration = duration;
        dismissValues = values;
        return this;
    }

    /**
     * When false, neither a touch outside the tip nor the back key closes the dialog.
     */
    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        dialog.setCancelable(touchOutsideDismiss);
        return this;
    }

    /**
     * True: the tip spans the screen width less the margins; false: it wraps its content and is
     * centred on the location.
     */
    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /**
     * Margins in dp.
     */
    public EasyDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = dp(left);
        marginRight = dp(right);
        return this;
    }

    public EasyDialog setOutsideColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    public EasyDialog setLayout(View view) {
        tip.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        tip.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public EasyDialog show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        if (showValues != null && showValues.length > 0) {
            ObjectAnimator.ofFloat(root, "alpha", showValues).setDuration(showDuration).start();
        }
        return this;
    }

    public void dismiss() {
        if (dismissing || !dialog.isShowing()) {
            return;
        }
        dismissing = true;
        if (dismissValues == null || dismissValues.length == 0) {
            dialog.dismiss();
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(root, "alpha", dismissValues).setDuration(dismissDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        animator.start();
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Full-screen container that places the tip against the location.
     */
    private class Root extends FrameLayout {

        Root(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int tipWidth = Math.max(0, width - marginLeft - marginRight);
            tip.measure(MeasureSpec.makeMeasureSpec(tipWidth, matchParent ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The location is in the activity window; move it into this view's coordinates.
            int[] rootOnScreen = new int[2];
            getLocationOnScreen(rootOnScreen);
            int[] windowOnScreen = new int[2];
            if (context instanceof Activity) {
                ((Activity) context).getWindow().getDecorView().getLocationOnScreen(windowOnScreen);
            }
            int x = location[0] + windowOnScreen[0] - rootOnScreen[0];
            int y = location[1] + windowOnScreen[1] - rootOnScreen[1];

            int width = r - l;
            int height = b - t;
            int tipWidth = tip.getMeasuredWidth();
            int tipHeight = tip.getMeasuredHeight();
            int left = matchParent ? marginLeft : x - tipWidth / 2;
            left = Math.max(marginLeft, Math.min(left, width - marginRight - tipWidth));
            int top = gravity == GRAVITY_TOP ? y - tipHeight : y;
            top = Math.max(0, Math.min(top, height - tipHeight));
            tip.layout(left, top, left + tipWidth, top + tipHeight);
        }
    }
}
