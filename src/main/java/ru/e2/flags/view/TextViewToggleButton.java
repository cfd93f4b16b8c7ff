/*
 * A RelativeLayout that acts as a two-state toggle. After inflation it finds two child TextViews
 * tagged text_on and text_off, and a touch that goes down and then up flips the state. Each state
 * change recolors both labels from the darken_red and darken_green resources and notifies the
 * registered OnToggleListener.
 */
package ru.e2.flags.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.e2.newnarodtelefon.R;

@SuppressWarnings("unused")
public class TextViewToggleButton extends RelativeLayout {
    public static final String TEXT_ON_TAG = "text_on";
    public static final String TEXT_OFF_TAG = "text_off";
    private boolean isDown = false;
    private boolean on;
    private TextView textOn;
    private TextView textOff;
    private int colorOn;
    private int colorOff;
    private OnToggleListener mOnToggleListener;

    public TextViewToggleButton(Context context) {
        super(context);
    }

    public TextViewToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textOn = (TextView) findViewWithTag(TEXT_ON_TAG);
        textOff = (TextView) findViewWithTag(TEXT_OFF_TAG);
        // Inflation fails with a RuntimeException when either tagged child is missing, because
        // setOn below dereferences both views.
        if (textOn == null || textOff == null)
            throw new RuntimeException("text_on and text_off is required to inflate "
                    + TextViewToggleButton.class.getSimpleName());
        colorOn = this.getContext().getResources().getColor(R.color.darken_red);
        colorOff = this.getContext().getResources().getColor(R.color.darken_green);
        // Starts in the off state. on is already false, so this call recolors the labels but does
        // not notify a listener.
        setOn(false);
    }

    /**
     * ловим нажатие
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDown = true;
        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isDown = false;
        } else if (isDown && event.getAction() == MotionEvent.ACTION_UP) {
            setOn(!isOn());
        }
        // Returning true consumes every event, so child views never receive touches. A toggle
        // needs an ACTION_DOWN seen first and then an ACTION_UP.
        return true;
    }

    /**
     * кнопка в positive state?
     */
    public boolean isOn() {
        return on;
    }

    /**
     * переключение состояния кнопки
     */
    public void setOn(boolean state) {
        // Holds the previous state, not a change flag. Comparing it with the new state means that
        // setting the same value recolors the labels without notifying.
        boolean changed = on;
        on = state;
        // When on, textOn gets darken_green and textOff gets darken_red; when off, the two colors
        // swap.
        textOn.setTextColor(on ? colorOff : colorOn);
        textOff.setTextColor(on ? colorOn : colorOff);
        if (changed != on && mOnToggleListener != null)
            mOnToggleListener.onToggled(this);
    }

    /**
     * читалка onToggleListener
     */
    public OnToggleListener getOnToggleListener() {
        return mOnToggleListener;
    }

    /**
     * устанавливаем on toggled listener
     */
    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.mOnToggleListener = onToggleListener;
    }

    /**
     * когда достигнут onToggle
     */
    public interface OnToggleListener {
        void onToggled(TextViewToggleButton self);
    }
}
