/*
 * Turns touch events on the toggle's button into horizontal dragging and a snap to the left, right
 * or center of the surrounding CustomToggleButton. ACTION_DOWN records where the finger grabbed
 * the button, and each ACTION_MOVE rewrites the button's RelativeLayout params to follow the
 * finger or pin it to a parent edge. ACTION_UP picks a side from the last finger X and plays a
 * short TranslateAnimation. When that ends, it sets the final alignment rule and notifies the
 * OnSideToggleListener. mPrevX and currX carry state between the events of one gesture.
 */
package ru.e2.view.widget.togglebutton;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * The same CustomToggleButton as mCustomToggleButton, used only for its bounds.
     */
    private final RelativeLayout mParentLayout;
    private Activity mContext;
    /**
     * Difference between the finger's raw X and the button's left edge at ACTION_DOWN. Subtracting
     * it from later raw X values gives the left margin that keeps the grabbed point under the
     * finger.
     */
    private float mPrevX;
    private Button mView;
    private CustomToggleButton mCustomToggleButton;
    /**
     * Raw X of the latest DOWN or MOVE. ACTION_UP decides the side from this value and does not
     * read the up event's own position.
     */
    private float currX = 0;

    public OnSwipeTouchListener(Context context, CustomToggleButton customToggleButton) {
        mParentLayout = customToggleButton;
        mCustomToggleButton = customToggleButton;
        mView = customToggleButton.getDefaultButton();
        // The context must be an Activity, or this cast throws ClassCastException.
        mContext = (Activity) context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // Read once per event and captured by the animation callbacks below, so they notify the
        // listener that was set when this touch arrived.
        final OnSideToggleListener onSideToggleListener = mCustomToggleButton.getOnSideToggleListener();

        int buttonWidth = v.getWidth();
        // parentLeft is the layout's left within its own parent, buttonLeft is relative to the
        // layout, and currX is a raw screen coordinate.
        int parentLeft = mParentLayout.getLeft();

        int buttonLeft = v.getLeft();
        int parentRight = parentLeft + mParentLayout.getWidth();

        int buttonRight = buttonLeft + buttonWidth;

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                currX = event.getRawX();

                // Raw X is at most one button width from zero, or at least parentRight minus one
                // width. Example with buttonWidth 100 and parentRight 600: currX 80 or 550 takes
                // this branch, currX 300 does not.
                if (currX <= buttonWidth || currX >= parentRight - buttonWidth) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());

                    // currX - mPrevX is the left margin the drag would give; a negative one near
                    // the left pins the button to the left edge. Example: currX 80 with mPrevX 100
                    // gives -20.
                    if (currX <= buttonWidth && currX - mPrevX < 0) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    } else if (currX >= parentRight - buttonWidth && currX - mPrevX > 0) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        // Clears both edge rules so the margin alone positions the button.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    }
                    // Keeps the button at the width measured before this move, whatever rule was
                    // added.
                    layoutParams.width = buttonWidth;
                    v.setLayoutParams(layoutParams);
                } else if (buttonRight > parentLeft + buttonWidth / 2 && buttonLeft < parentRight - buttonWidth / 2) {
                    // Button is well inside the parent: just follow the finger
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());
                    layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    v.setLayoutParams(layoutParams);
                } else {
                    // Reached when the button hangs more than half its width past an edge. It pins
                    // to that edge while the margin keeps pointing outward, and otherwise follows
                    // the finger by margin.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());
                    if (buttonLeft <= parentLeft && currX - mPrevX < 0) {
                        layoutParams.setMargins(parentLeft, 0, 0, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // buttonLeft is reassigned only so the log below shows the pinned
                        // position.
                        buttonLeft = parentLeft;
                    } else if (buttonRight >= parentRight && currX - mPrevX > 0) {
                        layoutParams.setMargins(parentRight - buttonWidth, 0, 0, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        buttonLeft = parentRight - buttonWidth;
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    }
                    layoutParams.width = buttonWidth;
                    v.setLayoutParams(layoutParams);
                }
                // Sets the width on the params just attached to the button, the same value
                // assigned in each branch.
                v.getLayoutParams().width = buttonWidth;
                Log.d("MOVE X", String.valueOf(currX));
                Log.d("BUTTON WIDTH", String.valueOf(buttonWidth));
                Log.d("PARENT X1", String.valueOf(parentLeft));
                Log.d("PARENT X2", String.valueOf(parentRight));
                Log.d("BUTTON X1", String.valueOf(buttonLeft));
                Log.d("BUTTON X2", String.valueOf(buttonRight));

                break;
            case MotionEvent.ACTION_DOWN:
                currX = event.getRawX();
                // Example: DOWN at raw X 300 on a button whose left is 200 gives mPrevX 100, so a
                // MOVE to 350 yields a margin of 250.
                mPrevX = currX - buttonLeft;
                break;
            case MotionEvent.ACTION_UP:
                // Integer thresholds on parentRight. With parentRight 800, a release left of 200
                // snaps left if allowed and one right of 600 snaps right if allowed. Every other
                // release, including one on a disabled side, goes to the center.
                if (currX < parentRight / 4 && mCustomToggleButton.isLeftEnabled()) {
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    // Starts the slide at the button's screen X minus half its width and ends it
                    // at the laid-out position.
                    TranslateAnimation movement = new TranslateAnimation(location[0] - buttonWidth / 2, 0, 0, 0); //Making it move on X-axis, horizontally to the left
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
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mView.getLayoutParams());
                            // The new params keep the current size and add ALIGN_PARENT_LEFT,
                            // which fixes the final left position after the slide.
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            mView.setLayoutParams(lp);

                            if (onSideToggleListener != null)
                                onSideToggleListener.sideToggle(CustomToggleSide.LEFT);
                        }
                    });
                    mView.startAnimation(movement);
                } else if (currX > parentRight * 3 / 4 && mCustomToggleButton.isRightEnabled()) {
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    TranslateAnimation movement = new TranslateAnimation(0, 100, 0, 0); //Making it move on X-axis, horizontally to the right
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
                            // Uses v, the view the event arrived on; when attached by
                            // CustomToggleButton this is the same button as mView.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getLayoutParams());
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            v.setLayoutParams(lp);

                            if (onSideToggleListener != null)
                                onSideToggleListener.sideToggle(CustomToggleSide.RIGHT);
                        }
                    });
                    mView.startAnimation(movement);
                } else {
                    // Center fallback for releases in the middle half or on a disabled side. It
                    // plays the same 100 ms slide before centering.
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    TranslateAnimation movement = new TranslateAnimation(0, 100, 0, 0); //Making it move on X-axis, horizontally to the right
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
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getLayoutParams());
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            v.setLayoutParams(lp);

                            if (onSideToggleListener != null)
                                onSideToggleListener.sideToggle(CustomToggleSide.CENTER);
                        }
                    });
                    mView.startAnimation(movement);
                }
                break;
        }
        // Returning true consumes every event, so the button keeps receiving MOVE and UP after
        // DOWN and its own click handling never runs. Other actions, such as cancel, fall through
        // the switch unhandled.
        return true;
    }

    /**
     * Called after a snap animation ends, with the side the button was laid out on.
     */
    public interface OnSideToggleListener {
        void sideToggle(CustomToggleSide customToggleSide);
    }

    public enum CustomToggleSide {
        LEFT, CENTER, RIGHT;
    }
}
