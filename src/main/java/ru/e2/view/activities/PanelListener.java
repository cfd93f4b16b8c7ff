/*
 * Drives a pull-down panel whose hidden content is revealed by dragging from the top of the panel.
 * layout() runs once to record the content and panel heights and then hides the content. onTouch
 * moves the panel up by the content height on touch-down and makes it follow the finger. On
 * release it animates the panel either to rest, leaving the content open, or up by the content
 * height. When that closing animation ends, onAnimationEnd hides the content again. onBackPressed
 * uses the same closing animation, so every method shares contentHeight, panelHeight and the drag
 * positions.
 */
package ru.e2.view.activities;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import ru.e2.util.NetworkUtils;
import ru.e2.view.widget.Panel2;
import ru.e2.view.widget.togglebutton.OnSwipeTouchListener;

public class PanelListener implements Panel2.OnLayoutListener, View.OnTouchListener, Animation.AnimationListener {
	
	/**
	 * Distance the panel is shifted upward to cover the content; set in layout() and again on each
	 * touch-down.
	 */
	private float contentHeight = 0;
	private float panelHeight   = 0;
	private View content;
	LinearLayout.LayoutParams wrapParams;
	LinearLayout.LayoutParams fillParams;
	private boolean firstStart = true;
	
	
	private Panel2 panel;
	/**
	 * Y of the touch-down that started the drag; every panel offset is computed relative to it.
	 */
	private float downY = 0;
	private float touchY;
	/**
	 * Y change of the latest move event; on release it still holds the last move, and its sign
	 * tells the drag direction.
	 */
	private float deltaY = 0;
	/**
	 * Sum of absolute move deltas in one gesture, reset on touch-down, used to tell a short
	 * tap-like drag from a real swipe.
	 */
	private float swipeDistance = 0;
	private TranslateAnimation animation;
	private MainScreen mContext; 
	
	PanelListener(Panel2 panel, View content, MainScreen context) {
		this.mContext = context;
		this.panel = panel;
		this.content = content;
		this.wrapParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void layout() {
		// Runs only on the first layout callback, so later layouts do not hide content the user
		// has opened.
		if (firstStart) {
			content.setLayoutParams(fillParams);
			this.contentHeight = content.getHeight();
			this.panelHeight   = panel.getHeight();
		    content.setVisibility(View.GONE);
		    panel.invalidate();
			firstStart = false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While offline with the toggle's LEFT side enabled, touches are not consumed and the
		// panel cannot be dragged.
		if (!NetworkUtils.isOnline(mContext) && mContext.getToggleSwitchButton().getSideEnabled () == OnSwipeTouchListener.CustomToggleSide.LEFT)
			return false;
		
		int action = event.getAction();
		// deltaY is taken before touchY is updated, so it is the change since the previous event.
		if (action == MotionEvent.ACTION_MOVE)
			deltaY = event.getY() - touchY;
		
		touchY = event.getY();
		
		if (action == MotionEvent.ACTION_DOWN) {
			// only start dragging when the touch begins in the top tenth of the panel
			if (touchY <= this.panelHeight / 10) {

				downY = touchY;
				content.setLayoutParams(fillParams);
				content.setVisibility(View.VISIBLE);
				this.contentHeight = content.getHeight();
				// The content was GONE and may not be laid out yet, so getHeight() can be 0; the
				// panel height is used instead.
				if (contentHeight == 0)
					contentHeight = panelHeight;

				// Starting at minus the content height keeps the newly visible content covered
				// until the finger moves.
				panel.moveY(-contentHeight);
				swipeDistance = 0;
				return true;

			} else {
				return false;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			swipeDistance += Math.abs(deltaY);
			// Offset follows the finger from fully covered, e.g. contentHeight 600 and a 200px
			// drag give moveY(-400).
			panel.moveY(touchY - downY - contentHeight);
			return true;
		} else if (action == MotionEvent.ACTION_UP) {
			boolean up = false;			
			// With panelHeight 1000, a total travel of 100px or less counts as no swipe and the
			// panel stays open.
			if (swipeDistance <= this.panelHeight / 10)
				up = true;
			if (deltaY >= 0)
				up = true;
			
			// The real offset is reset before animating; the animation starts from the drag
			// offset, so the move looks continuous.
			panel.moveY(0);
			
			if (up) {
				animation = new TranslateAnimation(
						0, 0, touchY - downY - contentHeight, 0);				
			} else {
				// Closing path: only this animation gets the listener, so only it hides the
				// content when it finishes.
				animation = new TranslateAnimation(
						0, 0, touchY - downY - contentHeight, -contentHeight);				
				animation.setAnimationListener(this);
			}
			
			
			animation.setDuration(1000);

			panel.startAnimation(animation);

			return true;
		} else {
			return false;
		}

	}

	public boolean onBackPressed() {
		// Returns true when it consumed back by starting the close animation; false lets the
		// caller handle back.
		if (content.getVisibility() == View.VISIBLE) {			

			animation = new TranslateAnimation(0, 0, 0, -contentHeight);
			animation.setDuration(1000);
			animation.setAnimationListener(this);
			panel.startAnimation(animation);			
			return true;
		} else {
			content.setVisibility(View.GONE);
			content.setLayoutParams(wrapParams);
			panel.moveY(0);
			return false;
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Undoes the touch-down setup: hides the content, restores wrap sizing and puts the panel
		// back at rest.
		content.setVisibility(View.GONE);
		content.setLayoutParams(wrapParams);
		panel.moveY(0);
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
