/*
 * A RelativeLayout that inflates a layout holding one Button and lets the user drag that button
 * sideways. The drag itself is handled by an OnSwipeTouchListener attached to the button. On every
 * touch the listener reads back this view's left/right enable flags and side-toggle callback, so
 * changes made through the setters apply to the next gesture. switchToSide animates the button to
 * the center from code and reports CENTER through the same callback.
 */
package ru.e2.view.widget.togglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.e2.newnarodtelefon.R;

public class CustomToggleButton extends RelativeLayout implements View.OnTouchListener {
    private Button mDefaultButton;
    private Drawable mDefaultDrawable;
    private OnSwipeTouchListener mOnSwipeTouchListener;
    private OnSwipeTouchListener.OnSideToggleListener mOnSideToggleListener;
    /**
     * Set to CENTER in the attribute constructor. Neither switchToSide nor the swipe listener
     * updates it, so it changes only through setSideEnabled.
     */
    private OnSwipeTouchListener.CustomToggleSide mSideEnabled;
    /**
     * Read by OnSwipeTouchListener on release. When false, a release in the left quarter of the
     * layout sends the button to the center instead of the left edge.
     */
    private boolean mLeftEnabled = false;
    /**
     * Right-hand counterpart of mLeftEnabled: when false, a release in the right quarter goes to
     * the center.
     */
    private boolean mRightEnabled = false;


    public CustomToggleButton(Context context) {
        super(context, null);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the button draw outside this layout's bounds while a translate animation carries it
        // past an edge.
        setClipChildren(false);

        // Reads the defaultDrawable attribute from the theme. The TypedArray is recycled in
        // finally even if the read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomToggleButton, 0, 0);
        try {
            this.mDefaultDrawable = a.getDrawable(R.styleable.CustomToggleButton_defaultDrawable);
        } finally {
            a.recycle();
        }

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_toggle_button, this, true);

        // Depends on the inflated layout's structure: its first child must be a ViewGroup whose
        // first child is the Button, otherwise these casts throw.
        mDefaultButton = (Button) ((ViewGroup) this.getChildAt(0)).getChildAt(0);
        // Must run after mDefaultButton is set, because the listener's constructor fetches the
        // button through getDefaultButton() and keeps that reference.
        mOnSwipeTouchListener = new OnSwipeTouchListener(context, this);
        mDefaultButton.setOnTouchListener(mOnSwipeTouchListener);

        mSideEnabled = OnSwipeTouchListener.CustomToggleSide.CENTER;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes nothing here; touches on the button go to mOnSwipeTouchListener instead.
        return false;
    }

    public boolean isLeftEnabled() {
        return mLeftEnabled;
    }

    public void setLeftEnabled(boolean mLeftEnabled) {
        this.mLeftEnabled = mLeftEnabled;
    }

    public boolean isRightEnabled() {
        return mRightEnabled;
    }

    public void setRightEnabled(boolean mRightEnabled) {
        this.mRightEnabled = mRightEnabled;
    }

    /**
     * A color of 0 removes any filter from the button background. Any other value is applied in
     * LIGHTEN mode, which keeps the lighter value of each channel.
     */
    public void setColorFilter(int color) {
        if (color == 0) {
            mDefaultButton.getBackground().setColorFilter(null);
        } else {
            mDefaultButton.getBackground().setColorFilter(color, PorterDuff.Mode.LIGHTEN);
        }
    }

    public Button getDefaultButton() {
        return mDefaultButton;
    }

    /**
     * Replacing the button does not move the touch listener. The swipe listener keeps driving the
     * button it captured at construction.
     */
    public void setDefaultButton(Button mDefaultButton) {
        this.mDefaultButton = mDefaultButton;
    }

    public OnSwipeTouchListener.OnSideToggleListener getOnSideToggleListener() {
        return mOnSideToggleListener;
    }

    public void setOnSideToggleListener(OnSwipeTouchListener.OnSideToggleListener onSideToggleListener) {
        this.mOnSideToggleListener = onSideToggleListener;
    }

    public OnSwipeTouchListener.CustomToggleSide getSideEnabled() {
        return mSideEnabled;
    }

    public void setSideEnabled(OnSwipeTouchListener.CustomToggleSide sideEnabled) {
        this.mSideEnabled = sideEnabled;
    }

    /**
     * A null side throws NullPointerException from the switch.
     */
    public void switchToSide(OnSwipeTouchListener.CustomToggleSide customToggleSide) {
        switch (customToggleSide) {
            case CENTER: {
                int[] location = new int[2];
                mDefaultButton.getLocationOnScreen(location);
                TranslateAnimation movement = new TranslateAnimation(0, 100, 0, 0); //Making it move on X-axis, horizontally to the right
                // The translate animation only shifts how the button is drawn. Its layout position
                // changes in onAnimationEnd, after the 100 ms slide.
                movement.setDuration(100);
                movement.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The new params take the current size and add CENTER_IN_PARENT, so the
                        // button's final layout is centered once the slide ends.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mDefaultButton.getLayoutParams());
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        mDefaultButton.setLayoutParams(lp);

                        // The callback is read at animation end, so a listener set during the
                        // slide still gets CENTER. A null listener means nobody is told.
                        if (mOnSideToggleListener != null)
                            mOnSideToggleListener.sideToggle(OnSwipeTouchListener.CustomToggleSide.CENTER);
                    }
                });
                mDefaultButton.startAnimation(movement);
            }
            break;
        }
    }

}
