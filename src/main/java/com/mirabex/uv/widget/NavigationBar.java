/*
 * Turns a sliding Gallery of navigation button groups into a bar whose individual buttons show a
 * pressed state and get clicked. On touch down over a NavigationCommandGroup item, onTouchEvent
 * finds the button under the finger with findViewByHitPoint, stores it in pressedView and marks
 * its background checked. Scrolling, flinging, cancel, outside or up restore the plain enabled
 * state, and only up also clicks the button. pressedView is the one piece of state shared across
 * these handlers and is null whenever no button is held.
 */
package com.mirabex.uv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.NavigationButtonData;
import com.mirabex.uv.api.NavigationControl;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.accessors.NavigationButtonGroupsAccessor;
import com.mirabex.uv.list.items.NavigationCommandGroup;
import com.norvazo.utils.LayoutUtils;
import com.facebook.android.R;

import java.util.List;

/**
 * Div layout for navigation bar
 * 
 * 
 */
public class NavigationBar extends Gallery {

	/**
	 * Button currently drawn as pressed; set only on ACTION_DOWN and cleared to null by every
	 * reset path, so a button is reset and clicked at most once per press.
	 */
	private View pressedView;

	public NavigationBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * Applies the adapter, a 1000 ms slide animation, a layout shown when the adapter is empty, no
	 * gap between items, and full alpha so unselected groups are not dimmed.
	 */
	public void initButtons(final NavigationButtonGroupsAccessor groupsAccessor,
			final SectionAdapter<EmptySingleEntity, NavigationCommandGroup> adapter,
			final NavigationControl dataService,
			final List<NavigationButtonData> data) {

		setAdapter(adapter);

		setAnimationDuration(1000);

		setEmptyView(LayoutUtils.loadLayout(getContext(),
				R.layout.navigation_sliding_item));

		setSpacing(0);

		setUnselectedAlpha(1.0f);

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A drag means the touch is no tap, so the held button loses its pressed look without a
		// click; the later ACTION_UP finds pressedView null and clicks nothing.
		if (pressedView != null) {
			pressedView.getBackground().setState(
					new int[] { android.R.attr.state_enabled });
			pressedView.invalidate();
			pressedView = null;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1,final MotionEvent e2,
			float velocityX, float velocityY) {
		if (pressedView != null) {
			pressedView.getBackground().setState(
					new int[] { android.R.attr.state_enabled });
			pressedView.invalidate();
			pressedView = null;
		}
		return super.onFling(e1,e2, velocityX, velocityY);
	}

	/**
	 * Returns the first view, in the order of possibleChildIds, whose hit rectangle contains the
	 * point, or null. x and y are shifted by parentView's window position, then made relative to
	 * each candidate's own parent, since getHitRect uses parent coordinates. E.g. parent at
	 * (100,50) and point (20,10) give (120,60); a button whose parent sits at (110,55) is tested
	 * at (10,5).
	 */
	public View findViewByHitPoint(final View parentView,
			final int[] possibleChildIds, int x, int y) {
		int[] viewPos = new int[] { 1, 2 };
		int[] parentPos = new int[] { 1, 2 };
		View lastParent = null;
		int parentOffsetX = 0, parentOffsetY = 0;
		parentView.getLocationInWindow(viewPos);
		x += viewPos[0];
		y += viewPos[1];
		View hitView = null;
		Rect rect = new Rect();
		for (int possibleChildId : possibleChildIds) {
			View view = parentView.findViewById(possibleChildId);

			View curParent = (View) view.getParent();
			// The window location is fetched only when the parent differs from the previous
			// candidate's, so siblings share one lookup.
			if (curParent != lastParent) {
				lastParent = curParent;
				lastParent.getLocationInWindow(parentPos);
				parentOffsetX = x - parentPos[0];
				parentOffsetY = y - parentPos[1];
			}
			view.getHitRect(rect);

			if (rect.contains(parentOffsetX, parentOffsetY)) {
				hitView = view;
				break;
			}
		}
		return hitView;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The Gallery handles the event first, so selection and scrolling work as usual, and its
		// return value is passed on unchanged.
		boolean result = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Object selected = getSelectedItem();
			// Only button groups are hit-tested; other item types never set pressedView.
			if (selected instanceof NavigationCommandGroup) {
				pressedView = findViewByHitPoint(getSelectedView(), new int[] {
						R.id.navigation_button1, R.id.navigation_button2,
						R.id.navigation_button3, R.id.navigation_button4,
						R.id.navigation_button5, R.id.navigation_button6 },
						(int) event.getX(), (int) event.getY());
				if (pressedView != null) {
					pressedView
							.getBackground()
							.setState(
									new int[] { android.R.attr.state_enabled,
											android.R.attr.state_checked });
					pressedView.invalidate();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_UP) {
			if (pressedView != null) {
				pressedView.getBackground().setState(
						new int[] { android.R.attr.state_enabled });
				pressedView.invalidate();
				// Cancel and outside only restore the look; only a release with the button still
				// held, with no scroll or fling in between, triggers the click.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// send action state
					pressedView.performClick();
				}
				pressedView = null;
			}
		}
		return result;
	}

}
