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
    private final RelativeLayout mParentLayout;
    private Activity mContext;
    private float mPrevX;
    private Button mView;
    private CustomToggleButton mCustomToggleButton;
    private float currX = 0;

    public OnSwipeTouchListener(Context context, CustomToggleButton customToggleButton) {
        mParentLayout = customToggleButton;
        mCustomToggleButton = customToggleButton;
        mView = customToggleButton.getDefaultButton();
        mContext = (Activity) context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        final OnSideToggleListener mOnSideToggleListener = mCustomToggleButton.getOnSideToggleListener();

        int v_screenwidth;
        int v_screenheight;
        int ptl_screenwidth;
        int ptl_screenheight;

        v_screenwidth = v.getWidth();
        ptl_screenwidth = mParentLayout.getLeft();

        v_screenheight = v.getLeft();
        ptl_screenheight = ptl_screenwidth + mParentLayout.getWidth();

        int v_screenright = v_screenheight + v_screenwidth;

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                currX = event.getRawX();

                if (currX <= v_screenwidth || currX >= ptl_screenheight - v_screenwidth) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());

                    if (currX <= v_screenwidth && currX - mPrevX < 0) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    } else if (currX >= ptl_screenheight - v_screenwidth && currX - mPrevX > 0) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    }
                    layoutParams.width = v_screenwidth;
                    v.setLayoutParams(layoutParams);
                } else if (v_screenright > ptl_screenwidth + v_screenwidth / 2 && v_screenheight < ptl_screenheight - v_screenwidth / 2) {
                    // Button is well inside the parent: just follow the finger
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());
                    layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    v.setLayoutParams(layoutParams);
                } else {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getLayoutParams());
                    if (v_screenheight <= ptl_screenwidth && currX - mPrevX < 0) {
                        layoutParams.setMargins(ptl_screenwidth, 0, 0, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        v_screenheight = ptl_screenwidth;
                    } else if (v_screenright >= ptl_screenheight && currX - mPrevX > 0) {
                        layoutParams.setMargins(ptl_screenheight - v_screenwidth, 0, 0, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        v_screenheight = ptl_screenheight - v_screenwidth;
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.setMargins((int) (currX - mPrevX), 0, 0, 0);
                    }
                    layoutParams.width = v_screenwidth;
                    v.setLayoutParams(layoutParams);
                }
                v.getLayoutParams().width = v_screenwidth;
                Log.d("MOVE X", String.valueOf(currX));
                Log.d("BUTTON WIDTH", String.valueOf(v_screenwidth));
                Log.d("PARENT X1", String.valueOf(ptl_screenwidth));
                Log.d("PARENT X2", String.valueOf(ptl_screenheight));
                Log.d("BUTTON X1", String.valueOf(v_screenheight));
                Log.d("BUTTON X2", String.valueOf(v_screenright));

                break;
            case MotionEvent.ACTION_DOWN:
                currX = event.getRawX();
                mPrevX = currX - v_screenheight;
                break;
            case MotionEvent.ACTION_UP:
                if (currX < ptl_screenheight / 4 && mCustomToggleButton.isLeftEnabled()) {
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    TranslateAnimation movement = new TranslateAnimation(location[0] - v_screenwidth / 2, 0, 0, 0); //Making it move on X-axis, horizontally to the left
                    movement.setDuration(100);
                    movement.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mView.getLayoutParams());
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            mView.setLayoutParams(lp);

                            if (mOnSideToggleListener != null)
                                mOnSideToggleListener.sideToggle(CustomToggleSide.LEFT);
                        }
                    });
                    mView.startAnimation(movement);
                } else if (currX > ptl_screenheight * 3 / 4 && mCustomToggleButton.isRightEnabled()) {
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    TranslateAnimation movement = new TranslateAnimation(0, 100, 0, 0); //Making it move on X-axis, horizontally to the right
                    movement.setDuration(100);
                    movement.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getLayoutParams());
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            v.setLayoutParams(lp);

                            if (mOnSideToggleListener != null)
                                mOnSideToggleListener.sideToggle(CustomToggleSide.RIGHT);
                        }
                    });
                    mView.startAnimation(movement);
                } else {
                    int[] location = new int[2];
                    mView.getLocationOnScreen(location);
                    TranslateAnimation movement = new TranslateAnimation(0, 100, 0, 0); //Making it move on X-axis, horizontally to the right
                    movement.setDuration(100);
                    movement.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getLayoutParams());
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            v.setLayoutParams(lp);

                            if (mOnSideToggleListener != null)
                                mOnSideToggleListener.sideToggle(CustomToggleSide.CENTER);
                        }
                    });
                    mView.startAnimation(movement);
                }
                break;
        }
        return true;
    }

    public interface OnSideToggleListener {
        void sideToggle(CustomToggleSide customToggleSide);
    }

    public enum CustomToggleSide {
        LEFT, CENTER, RIGHT;
    }
}
