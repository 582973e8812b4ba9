// Stand-in for the sliding menu library: a small working panel over the activity's window,
// with only the members that the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final View shadow;
	private View content;
	private View menu;
	private OnOpenListener openListener;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_NONE;
	private float fadeDegree;
	private int behindOffset;
	private boolean showing;
	private float touchStartX;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		shadow = new View(context);
		shadow.setVisibility(GONE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * The degree is only stored and never fades the menu, whereas the library fades it while
	 * sliding.
	 */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowWidthRes(int resId) {
		shadow.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(resId), LayoutParams.MATCH_PARENT));
	}

	public void setShadowDrawable(int resId) {
		// Applies only in LEFT mode here, while the library sets the left-side shadow whatever the
		// mode.
		if (mode == LEFT) shadow.setBackgroundResource(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		if (mode == RIGHT) shadow.setBackgroundResource(resId);
	}

	/** Moves the window's content into this panel and puts the panel in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and the whole window content is always moved, whereas the library
		// can also slide just the content view.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content);
		addView(shadow);
		decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
		behind.removeAllViews();
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu(boolean animate) {
		// The animate argument is ignored and the panel jumps open, while the library scrolls it
		// smoothly when animate is true.
		int width = Math.max(getWidth() - behindOffset, 0);
		menu.setLayoutParams(new LayoutParams(width > 0 ? width : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				mode == LEFT ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT));
		behind.setVisibility(VISIBLE);
		content.setTranslationX(mode == LEFT ? width : -width);
		shadow.setTranslationX(mode == LEFT ? width - shadow.getLayoutParams().width : getWidth() - width);
		shadow.setVisibility(VISIBLE);
		showing = true;
		if (openListener != null) openListener.onOpen();
	}

	public void showContent() {
		content.setTranslationX(0);
		behind.setVisibility(GONE);
		shadow.setVisibility(GONE);
		showing = false;
	}

	/** A swipe across the content opens the menu in full-screen touch mode; a tap on it closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) touchStartX = ev.getX();
		if (showing && ev.getAction() == MotionEvent.ACTION_UP && content.getTranslationX() != 0
				&& (mode == LEFT ? ev.getX() > content.getTranslationX() : ev.getX() < getWidth() + content.getTranslationX())) {
			showContent();
			return true;
		}
		if (!showing && touchModeAbove == TOUCHMODE_FULLSCREEN && ev.getAction() == MotionEvent.ACTION_MOVE
				&& (mode == LEFT ? ev.getX() - touchStartX : touchStartX - ev.getX()) > getWidth() / 3f) {
			showMenu(true);
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
