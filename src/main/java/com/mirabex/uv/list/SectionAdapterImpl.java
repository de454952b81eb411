/*
 * Adapts grouped section data into one flat Android list. Subclasses supply groups, children and
 * whether each group has a header, and getCount, getView and isEnabled walk the groups in order to
 * map a flat position to a group header or a child. Views come from two SectionListItemCreator
 * instances and are recycled through the view tag. Data arrives through a DataAccessor whose
 * callbacks post back onto mHandler's thread, where they clear or merge data through the abstract
 * clearData and update and then notify observers. fetch starts a fresh load, while fetchNext and
 * fetchPrev page onward and may keep the existing data.
 */
package com.mirabex.uv.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.widget.list.DataAccessor;
import com.norvazo.widget.list.FetchableDataAdapter;
import com.norvazo.widget.list.RequestListener;

import java.util.List;

public abstract class SectionAdapterImpl<ST extends SingleEntity, LT extends ListEntity> extends
		FetchableDataAdapter implements SectionAdapter<ST, LT> {

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so fetch
	 * results are applied on that thread; building the adapter on a thread without a Looper
	 * throws.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Builds group header views and also supplies the list header and footer views.
	 */
	protected SectionListItemCreator headerItemCreator;

	protected SectionListItemCreator listItemCreator;
	
	/**
	 * Handed, together with listTemplate, to the ListAsyncCallback constructor of every
	 * FetchCallback.
	 */
	private ST singleTemplate;
	
	private LT listTemplate;

	/**
	 * Cleared when a request starts and set again when a request fails, so callers can check
	 * isNeedFetch to decide on a retry.
	 */
	private boolean needFetch;
	/**
	 * Raised by each fetch, so a page requested before it is dropped when it arrives.
	 */
	private int fetchCount;

	private Context context;
	
	/**
	 * Defaults to this adapter; SwitchSectionAdapterWrapper replaces it with itself or with its
	 * own high-level adapter.
	 */
	private SectionAdapter<ST, LT> highLevelAdapter;

	/** data accessor */
	private DataAccessor dataAccessor;

	/** request listener */
	private RequestListener requestListener;

	/**
	 * Default constructor
	 */
	protected SectionAdapterImpl() {
	}

	public SectionAdapterImpl(Context context, SectionListItemCreator headerItemCreator,
			SectionListItemCreator listItemCreator, DataAccessor dataAccessor, 
			ST singleTemplate, LT listTemplate) {
		this();
		this.headerItemCreator = headerItemCreator;
		this.listItemCreator = listItemCreator;
		this.dataAccessor = dataAccessor;
		this.singleTemplate = singleTemplate;
		this.listTemplate = listTemplate;
		this.context = context;
		highLevelAdapter = this;
	}

	@Override
	public View getEmptyView() {
		return null;
	}

	/**
	 * Each group adds its children plus one row when it has a header; for example, a headed group
	 * with 2 children and an unheaded group with 3 children give 6 rows.
	 */
	public int getCount() {
		int count = 0;
		int s = getGroupCount();
		for (int i = 0; i < s; i++) {
			count += getChildrenCount(i);
			if (isGroupHeaderPresent(i)) {
				count++;
			}
		}

		return count;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the SectionListItem stored in convertView's tag only when it is an instance of the
	 * class the header creator reports for this group; otherwise a new item is created and tagged,
	 * so a recycled view of another kind is never bound to this group. In both cases updateGroup
	 * binds the data before the view is returned.
	 */
	public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
		Object group = getGroup(groupPosition);
		SectionListItem item = null;
		if (convertView == null) {
			item = headerItemCreator.create(group);
			item.getView().setTag(item);
		} else {
			Object tag = convertView.getTag();
			if (tag instanceof SectionListItem) {
				item = (SectionListItem) tag;
			}
			if (null == item || !headerItemCreator.getClass(group).isInstance(item)) {
				item = headerItemCreator.create(group);
				item.getView().setTag(item);
			}
		}
		updateGroup(item, groupPosition);
		return item.getView();
	}

	/**
	 * Follows the same recycling rule as getGroupView, using the list creator and updateChild
	 * instead.
	 */
	public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
		Object child = getChild(groupPosition, childPosition);
		SectionListItem item = null;
		if (convertView == null) {
			item = listItemCreator.create(child);
			item.getView().setTag(item);
		} else {
			Object tag = convertView.getTag();
			if (tag instanceof SectionListItem) {
				item = (SectionListItem) tag;
			}
			if (null == item || !listItemCreator.getClass(child).isInstance(item)) {
				item = listItemCreator.create(child);
				item.getView().setTag(item);
			}
		}
		updateChild(item, groupPosition, childPosition);

		return item.getView();
	}

	/**
	 * Subtracts each group's rows from position until it falls inside one group. With the groups
	 * above, position 4 goes as follows: group 0 drops its header to give 3, 3 is not below 2 so 2
	 * is subtracted to leave 1, then group 1 has no header and 1 < 3, giving child 1 of group 1. A
	 * position past the last row leaves the result null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		int s = getGroupCount();
		for (int i = 0; i < s; i++) {
			int lim = getChildrenCount(i);
			boolean head = isGroupHeaderPresent(i);

			// Row 0 of a group is its header if it has one, else its first child.
			if (position == 0) {
				view = head ? getGroupView(i, convertView, parent) : getChildView(i, 0, convertView,
						parent);
				break;
			}

			if (head) {
				position--;
			}

			if (position < lim) {
				view = getChildView(i, position, convertView, parent);
				break;
			}

			position -= lim;
		}

		return view;
	}

	/**
	 * Walks positions the same way as getView; only a group's header row yields false, and
	 * positions past the end stay true.
	 */
	public boolean isEnabled(int position) {
		// group headers are not selectable, children are
		boolean enabled = true;
		int s = getGroupCount();
		for (int i = 0; i < s; i++) {
			int lim = getChildrenCount(i);
			boolean head = isGroupHeaderPresent(i);

			if (position == 0) {
				enabled = !head;
				break;
			}

			if (head) {
				position--;
			}

			if (position < lim) {
				break;
			}

			position -= lim;
		}

		return enabled;
	}

	public void performClick(View view) {
		Object tag = view.getTag();
		if (tag instanceof SectionListItem) {
			((SectionListItem) tag).onSelect();
		}
	}

	// ========================================================================================================
	// DATA ACCESS METHODS. FETCHING, CLEARING...
	// ========================================================================================================

	protected Context getContext() {
		return context;
	}

	/**
	 * Each instance snapshots fetchCount when it is created, and clean decides whether clearData
	 * runs before the result is merged.
	 */
	protected class FetchCallback extends ListAsyncCallback<ST, LT> {

		private boolean clean;
		private final int fetch = fetchCount;

		public FetchCallback(ST singleEntity, LT listEntity, boolean clean) {
			super(singleEntity, listEntity);
			this.clean = clean;
		}

		@Override
		public void onResult(final ST singleEntity, final List<LT> listEntities) {
			// The result is applied on mHandler's thread. A callback created before a later
			// fetch() sees a different counter and is ignored, while pages from fetchNext or
			// fetchPrev share the current counter and are applied.
			mHandler.post(new Runnable() {
				public void run() {
					if (fetch != fetchCount) return;

					if (clean) {
						clearData();
					}
					
					update(singleEntity, listEntities);
					
					if (requestListener != null) {
						requestListener.onRequestComplete();
					}
					// Observers are notified only after update, so the list redraws with the
					// merged data.
					notifyDataSetChanged();
				}

			});

		}

		@Override
		public void onError(final String message, final Throwable throwable) {
			LogFactory.get().e(SectionAdapterImpl.class, message, throwable);
			// Marks the adapter as needing a fetch before reporting the error on mHandler's
			// thread; the counter is not checked here, so errors from older requests are still
			// reported.
			setNeedFetch(true);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (requestListener != null) {
						requestListener.onError(message, throwable);
					}
				}
			});
		}

	}

	/**
	 * The order matters. The counter is raised before the callback is built so that the callback
	 * captures the new value. Data is cleared and observers are notified at once so the list
	 * empties while the first page loads, and clean is true so the result replaces anything left.
	 */
	public synchronized void fetch() {
		setNeedFetch(false);
		fetchCount++;
		if (requestListener != null) {
			requestListener.onRequestStart();
		}
		clearData();
		notifyDataSetChanged();
		dataAccessor.get(new FetchCallback(singleTemplate, listTemplate, true));
	}

	/**
	 * Does nothing, not even onRequestStart, when the accessor reports no next page; fetchCount is
	 * unchanged, so a later fetch() still drops this page.
	 */
	public synchronized void fetchNext(boolean clean) {
		if (dataAccessor.hasNext()) {
			setNeedFetch(false);
			if (requestListener != null) {
				requestListener.onRequestStart();
			}
			dataAccessor.getNext(new FetchCallback(singleTemplate, listTemplate, clean));
		}

	}

	public synchronized void fetchNext() {
		fetchNext(false);
	}

	public synchronized void fetchPrev() {
		fetchPrev(false);
	}

	/**
	 * Mirrors fetchNext(boolean), using the accessor's previous page.
	 */
	public synchronized void fetchPrev(boolean clean) {
		if (dataAccessor.hasPrev()) {
			setNeedFetch(false);
			if (requestListener != null) {
				requestListener.onRequestStart();
			}
			dataAccessor.getPrev(new FetchCallback(singleTemplate, listTemplate, clean));
		}
	}

	public synchronized boolean isNeedFetch() {
		return needFetch;
	}

	public synchronized void setNeedFetch(boolean needFetch) {
		this.needFetch = needFetch;
	}

	public void setRequestListener(RequestListener requestListener) {
		this.requestListener = requestListener;
	}

	public void invalidate() {
	}

	// ========================================================================================================
	// HEADERS & FOOTERS
	// ========================================================================================================

	public View[] getHeaders() {
		return headerItemCreator.createHeaders();
	}

	public View[] getFooters() {
		return headerItemCreator.createFooters();
	}

	/**
	 * Swaps in a new child item creator and returns the previous one so the caller can restore it;
	 * existing views are not refreshed here.
	 */
	protected SectionListItemCreator setListItemCreator(SectionListItemCreator listItemCreator) {
		SectionListItemCreator creator = this.listItemCreator;
		this.listItemCreator = listItemCreator;
		return creator;
	}

	// ========================================================================================================
	// ABSTRACT METHODS THAT NEED TO BE SPECIFIED
	// ========================================================================================================

	public abstract Object getGroup(int groupPosition);

	public abstract int getGroupCount();

	public abstract boolean isGroupHeaderPresent(int groupPosition);

	public abstract Object getChild(int groupPosition, int childPosition);

	public abstract int getChildrenCount(int groupPosition);

	public abstract void clearData();

	protected abstract void updateGroup(SectionListItem item, int groupPosition);

	protected abstract void updateChild(SectionListItem item, int groupPosition, int childPosition);

	public abstract void update(ST singleEntity, List<LT> listEntities);

	public void setHighLevelAdapter(SectionAdapter<ST, LT> highLevelAdapter) {
		this.highLevelAdapter = highLevelAdapter;
	}

	public SectionAdapter<ST, LT> getHighLevelAdapter() {
		return highLevelAdapter;
	}

}
