/*
 * Looks up child views of one parent by ID, finding each at most once and keeping it in a map, and
 * records which kinds of listener were attached through it so the firstTime methods attach each
 * kind only once per view. The first access to an ID that the parent does not contain throws
 * RuntimeException. Most public methods just fetch the view and forward one call, casting to
 * TextView, ImageView or CompoundButton where that call needs it, which throws ClassCastException
 * for another view type.
 */
package com.mirabex.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewContainer {

	/**
	 * Tags recorded in an entry's listener set; they only need to differ from one another.
	 */
	private static final String ADD_TEXT_CHANGE_LISTENER = "addTextChangeListener";
	private static final String ON_CHECKED_CHANGE_LISTENER = "onCheckedChangeListener";
	private static final String ON_TOUCH_LISTENER = "onTouchListener";
	private static final String ON_CLICK_LISTENER = "onClickListener";

	private View parentView;
	private Map<Integer, ViewContainerEntry> items;

	/**
	 * One found view together with the listener tags recorded for it.
	 */
	private class ViewContainerEntry {

		private View view;
		private Set<String> setListeners;

		public ViewContainerEntry(final View view) {
			this.view = view;
			setListeners = new HashSet<String>();
		}

		void setListener(final String listener) {
			setListeners.add(listener);
		}

		boolean isListenerSet(final String listener) {
			return setListeners.contains(listener);
		}

		/**
		 * @return the view
		 */
		public View getView() {
			return view;
		}
	}

	public ViewContainer(final View parentView) {
		this.parentView = parentView;
		items = new HashMap<Integer, ViewContainerEntry>();
	}

	/**
	 * Used only to fill the map; the result is ignored.
	 */
	private void internalGetView(final int viewId) {
		internalGetView(viewId, "");
	}

	/**
	 * Returns true when the given tag is not yet recorded for the view. Entries are never removed,
	 * so later calls return the first view found for an ID even if the hierarchy under parentView
	 * is rebuilt.
	 */
	private boolean internalGetView(final int viewId, final String listener) {
		if(items.containsKey(viewId) == false) {
			final View view = parentView.findViewById(viewId);
			if(view == null) { throw new RuntimeException("View with ID " + viewId + " not found"); }
			items.put(viewId, new ViewContainerEntry(view));
		}
		return items.get(viewId).isListenerSet(listener) == false;
	}

	/**
	 * The cast is unchecked: asking for the wrong subtype throws ClassCastException where the
	 * caller assigns the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(final int viewId) {
		internalGetView(viewId);
		return (T) items.get(viewId).getView();
	}

	public TextView getTextView(final int viewId) {
		return getView(viewId);
	}

	public ImageView getImageView(final int viewId) {
		return getView(viewId);
	}

	public CharSequence getText(final int viewId) {
		CharSequence result = null;
		final View view = getView(viewId);
		if(view instanceof TextView) {
			final TextView textView = (TextView) view;
			result = textView.getText();
		}
		return result;
	}

	/**
	 * The view must be a TextView: for any other view getText yields null and toString on it
	 * throws NullPointerException.
	 */
	public String getTextAsString(final int viewId) {
		return getText(viewId).toString();
	}

	public void setEnabled(final int viewId, final boolean enabled) {
		getView(viewId).setEnabled(enabled);
	}

	public void setBackgroundDrawable(final int viewId, final Drawable drawable) {
		getView(viewId).setBackgroundDrawable(drawable);
	}

	/**
	 * TextView treats this size as scaled pixels.
	 */
	public void setTextSize(final int viewId, final int sizeInSP) {
		getTextView(viewId).setTextSize(sizeInSP);
	}

	public void setBackgroundResource(final int viewId, final int resId) {
		getView(viewId).setBackgroundResource(resId);
	}

	public void setLayoutParams(final int viewId, final ViewGroup.LayoutParams layoutParams) {
		getView(viewId).setLayoutParams(layoutParams);
	}

	/**
	 * Assumes the entry exists; every caller fetches the view first, which creates it.
	 */
	private void setListener(final int viewId, final String listener) {
		items.get(viewId).setListener(listener);
	}

	/**
	 * The tag is recorded only after the listener is attached, so later calls for the same view do
	 * nothing even with a different listener.
	 */
	public void firstTimeSetOnClickListener(final int viewId, final View.OnClickListener listener) {
		if(internalGetView(viewId, ON_CLICK_LISTENER)) {
			getView(viewId).setOnClickListener(listener);
			setListener(viewId, ON_CLICK_LISTENER);
		}
	}

	public void firstTimeSetOnTouchListener(final int viewId, final View.OnTouchListener listener) {
		if(internalGetView(viewId, ON_TOUCH_LISTENER)) {
			getView(viewId).setOnTouchListener(listener);
			setListener(viewId, ON_TOUCH_LISTENER);
		}
	}

	public void firstTimeSetOnCheckedChangeListener(final int viewId, final CompoundButton.OnCheckedChangeListener listener) {
		if(internalGetView(viewId, ON_CHECKED_CHANGE_LISTENER)) {
			((CompoundButton) getView(viewId)).setOnCheckedChangeListener(listener);
			setListener(viewId, ON_CHECKED_CHANGE_LISTENER);
		}
	}

	/**
	 * Always replaces the listener and records the click tag, so a later
	 * firstTimeSetOnClickListener for this view does nothing.
	 */
	public void setOnClickListener(final int viewId, final View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
		setListener(viewId, ON_CLICK_LISTENER);
	}

	/**
	 * TextView keeps every watcher added, not just the last, so this variant prevents duplicates;
	 * addTextChangedListener below adds one on each call and records the same tag.
	 */
	public void firstTimeAddTextChangedListener(final int viewId, final TextWatcher textWatcher) {
		if(internalGetView(viewId, ADD_TEXT_CHANGE_LISTENER)) {
			getTextView(viewId).addTextChangedListener(textWatcher);
			setListener(viewId, ADD_TEXT_CHANGE_LISTENER);
		}
	}

	public void addTextChangedListener(final int viewId, final TextWatcher textWatcher) {
		getTextView(viewId).addTextChangedListener(textWatcher);
		setListener(viewId, ADD_TEXT_CHANGE_LISTENER);
	}

	public void setVisibility(final int viewId, final int visibility) {
		getView(viewId).setVisibility(visibility);
	}

	/**
	 * Handles TextView and TextSwitcher, which is not a TextView; any other view is left
	 * unchanged.
	 */
	public void setText(final int viewId, final String text) {
		final View view = getView(viewId);
		if(view instanceof TextView) {
			final TextView textView = (TextView) view;
			textView.setText(text);
		} else if(view instanceof TextSwitcher) {
			final TextSwitcher textSwitcher = (TextSwitcher) view;
			textSwitcher.setText(text);
		}
	}

	public void setText(final int viewId, final int resId) {
		getTextView(viewId).setText(resId);
	}

	public void setImageDrawable(final int viewId, final Drawable drawable) {
		getImageView(viewId).setImageDrawable(drawable);
	}

	/**
	 * Fills frame with the view's hit rectangle in its parent's coordinates.
	 */
	public void getHitRect(final int viewId, final Rect frame) {
		getView(viewId).getHitRect(frame);
	}

	public void setTag(final int viewId, final Object tag) {
		getView(viewId).setTag(tag);
	}

	public void setTag(final int viewId, final int key, final Object tag) {
		getView(viewId).setTag(key, tag);
	}

	public void setImageBitmap(final int viewId, final Bitmap bitmap) {
		getImageView(viewId).setImageBitmap(bitmap);
	}

	public Object getTag(final int viewId) {
		return getView(viewId).getTag();
	}

	public void setTextColor(final int viewId, final int color) {
		getTextView(viewId).setTextColor(color);
	}

	/**
	 * Throws ClassCastException unless the view is a CompoundButton.
	 */
	public void setChecked(final int viewId, final boolean checked) {
		((CompoundButton) getView(viewId)).setChecked(checked);
	}

	public void setImageResource(final int viewId, final int resId) {
		getImageView(viewId).setImageResource(resId);
	}

	public int getVisibility(final int viewId) {
		return getView(viewId).getVisibility();
	}

	public boolean requestFocus(final int viewId) {
		return getView(viewId).requestFocus();
	}

	public void clearFocus(final int viewId) {
		getView(viewId).clearFocus();
	}

	public void startAnimation(final int viewId, final Animation animation) {
		getView(viewId).startAnimation(animation);
	}

	public void setBackgroundColor(final int viewId, final int color) {
		getView(viewId).setBackgroundColor(color);
	}

	public void setClickable(final int viewId, final boolean clickable) {
		getView(viewId).setClickable(clickable);
	}

	public void setPadding(final int viewId, final int left, final int top, final int right, final int bottom) {
		getView(viewId).setPadding(left, top, right, bottom);
	}
}
