package com.norvazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that runs a Runnable on every scroll change.
 */
public class HorizontalTaskBarScrollView extends HorizontalScrollView {
	private Runnable onScrollChangedListener;

	public HorizontalTaskBarScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalTaskBarScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalTaskBarScrollView(Context context) {
		super(context);
	}

	public void setOnScrollChangedListener(Runnable r) {
		onScrollChangedListener = r;
	}

	public Runnable getOnScrollChangedListener() {
		return onScrollChangedListener;
	}

	/**
	 * Notifies the scroll change listener, if one is set.
	 */
	public void updateScrollPosition() {
		// May also be called directly to force the callback.
		if (onScrollChangedListener != null) {
			onScrollChangedListener.run();
		}
	}

	/*
	 * If subclasses have overridden this method they MUST call super.onScrollChanged(l, t, oldl, oldt) so that the
	 * onScrollChanged listener works.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs after super so the listener sees the new scroll position.
		updateScrollPosition();
	}

}
