/*
 * Presents a section adapter through a switchable filter. While the filter is off, every call goes
 * straight to the wrapped adapter. While it is on, the visible groups and children are the ones
 * the subclass's passGroup and passChild accept. A lazily built mapping turns filtered group and
 * child indices into real ones, and flat positions are found by walking the filtered groups and
 * then counting rows in the wrapped adapter's own layout. Each filter toggle and each
 * data-changing call drops the mapping, and observers are registered both here and on the wrapped
 * adapter.
 */
package com.mirabex.uv.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.WrapperListAdapter;

import com.mirabex.utils.InitializableList;
import com.mirabex.utils.InitializableListWrapper;
import com.mirabex.utils.Pair;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.RequestListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFilteredSectionAdapterWrapper<ST extends SingleEntity, LT extends ListEntity>
                       extends DataSetObservableContainer
                       implements FilteredSectionAdapter<ST, LT>, WrapperListAdapter {
	private final SectionAdapter<ST, LT> sectionAdapter;
	/**
	 * True while the filter is applied; every index-taking method checks it to decide whether to
	 * translate indices.
	 */
	private boolean filtered;
	private SectionAdapter<ST, LT> highLevelAdapter;

	/**
	 * Holds one pair per passing group: the real group index and the real indices of its passing
	 * children. Null means the cache must be rebuilt on next access.
	 */
	private List<Pair<Integer, InitializableList<Integer>>> filteredGroups;

	public BaseFilteredSectionAdapterWrapper(SectionAdapter<ST, LT> sectionAdapter) {
		this.sectionAdapter = sectionAdapter;

		resetFilteredData();

		filtered = false;
		resetFilteredData();

		// The wrapper hands itself to the wrapped adapter as its high-level adapter. Every
		// setHighLevelAdapter in this package stores and forwards the value, so an outer wrapper
		// built later replaces it down the whole chain.
		highLevelAdapter = this;
		sectionAdapter.setHighLevelAdapter(highLevelAdapter);
	}

	/**
	 * These subclass predicates decide which groups and children stay visible; children are cast
	 * to LT before being tested.
	 */
	abstract boolean passGroup(LT list);

	abstract boolean passChild(LT entity);

	public SectionAdapter<ST, LT> getWrappedAdapter() {
		return sectionAdapter;
	}

	private void setFilter(boolean value) {
		// Only a real change notifies observers and drops the cached mapping.
		if (value!= filtered) {
			filtered = value;
			notifyDataSetChanged();
			resetFilteredData();
		}
	}

	private void resetFilteredData() {
		filteredGroups = null;
	}

	private List<Pair<Integer, InitializableList<Integer>>> getFilteredGroups() {
		// Built on first use after a reset. Example: of real groups 0 to 3, only 1 and 3 pass,
		// giving [(1, []), (3, [])], so filtered group 1 maps to real group 3. The child lists
		// start empty and are filled by getFilteredChildren.
		if (filteredGroups == null) {
			filteredGroups = new ArrayList<Pair<Integer,InitializableList<Integer>>>();
			int groupCount = sectionAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				if (passGroup((LT) sectionAdapter.getGroup(i))) {
					filteredGroups.add(new Pair<Integer, InitializableList<Integer>>(i, new InitializableListWrapper<Integer>(new ArrayList<Integer>())));
				}
			}
		}
		return filteredGroups;
	}

	private List<Integer> getFilteredChildren(final int groupIndex) {
		// groupIndex is a filtered index. Example: a group whose three children pass as no, yes,
		// yes yields [1, 2], so filtered child 0 maps to real child 1.
		Pair<Integer, InitializableList<Integer>> pair = getFilteredGroups().get(groupIndex);
		InitializableList<Integer> filteredChildren = pair.getRightValue();

		// The list is rebuilt whenever it reports itself uninitialized; clearing first keeps a
		// rebuild from appending to old entries.
		if (!filteredChildren.isInitialized()) {
			filteredChildren.clear();

			int realGroupIndex = pair.getLeftValue();
			int childrenCount = sectionAdapter.getChildrenCount(realGroupIndex);
			for(int i = 0; i < childrenCount; i++) {
				if (passChild((LT) sectionAdapter.getChild(realGroupIndex, i))) {
					filteredChildren.add(i);
				}
			}
		}

		return filteredChildren;
	}

	private int getRealGroupIndex(int filteredGroupIndex) {
		// An out-of-range filtered index throws IndexOutOfBoundsException from the backing
		// ArrayList.
		return getFilteredGroups().get(filteredGroupIndex).getLeftValue();
	}

	private int getRealChildIndex(int filteredGroupIndex, int filteredChildIndex) {
		return getFilteredChildren(filteredGroupIndex).get(filteredChildIndex);
	}

	/**
	 * Maps a flat position in the filtered view to a flat position in the wrapped adapter. Each
	 * filtered group takes one position for its header, if present, then one per passing child.
	 * Returns -1 when the position lies past the last group. Unfiltered, positions are the
	 * wrapped adapter's own.
	 */
	private int getRealPlainIndex(int plainIndex) {
		if (!filtered) {
			return plainIndex;
		}
		int result = -1;
		// Walks the filtered groups, using up each group's header row and passing-child rows until
		// plainIndex falls inside one. Example: A has a header and 2 children, B has a header and
		// 1 child. Position 4 leaves 1 after A, B's header takes it to 0, and the result is child
		// 0 of B. A group with neither a header nor children uses up nothing.
		for (int i = 0, n = getGroupCount(); i < n; i++) {
			int childrenCount = getChildrenCount(i);
			boolean isGroupHeaderPresent = isGroupHeaderPresent(i);

			// group
			if (plainIndex == 0 && (isGroupHeaderPresent || childrenCount > 0)) {
				// Position 0 of a group is its header when present; without a header it is the
				// first passing child.
				result = getRealPlainIndex(i, isGroupHeaderPresent ? -1 : 0);
				break;
			}

			// group header
			if (isGroupHeaderPresent) {
				plainIndex--;
			}

			// group children
			if (plainIndex < childrenCount) {
				result = getRealPlainIndex(i, plainIndex);
				break;
			}

			plainIndex -= childrenCount;
		}

		return result;
	}

	/**
	 * Counts real flat positions up to the real group: each header adds one, and each earlier
	 * group adds all its unfiltered children. Example: headers everywhere, child counts 3, 2, 4,
	 * real group 2 and real child 3 give 1+3+1+2+1 = 8, plus 3 = 11. A filtered child index of -1
	 * gives the group's header, one before its real child 0.
	 */
	private int getRealPlainIndex(int filteredGroupIndex, int filteredChildIndex) {
		int result = 0;

		int groupCount = sectionAdapter.getGroupCount();
		int realGroupIndex = getRealGroupIndex(filteredGroupIndex);
		for (int i = 0; i <= realGroupIndex; i++) {
			if (sectionAdapter.isGroupHeaderPresent(i)) {
				result++;
			}
			if (i < realGroupIndex) {
				int childrenCount = sectionAdapter.getChildrenCount(i);
				result += childrenCount;
			}
		}

		return filteredChildIndex < 0 ? result - 1 : result + getRealChildIndex(filteredGroupIndex, filteredChildIndex);
	}

	public void applyFilter() {
		setFilter(true);
	};

	public void discardFilter() {
		setFilter(false);
	}

	public boolean isFiltered() {
		return filtered;
	}

	@Override
	public void clearData() {
		// This call and the other data-loading calls below delegate first and then drop the
		// mapping, since cached group and child indices may no longer match the new data.
		sectionAdapter.clearData();
		resetFilteredData();
	}

	@Override
	public ST getHeader() {
		return sectionAdapter.getHeader();
	}

	@Override
	public void fetch() {
		sectionAdapter.fetch();
		resetFilteredData();
	}

	@Override
	public void fetchNext(boolean replaceData) {
		sectionAdapter.fetchNext(replaceData);
		resetFilteredData();
	}

	@Override
	public void fetchNext() {
		sectionAdapter.fetchNext();
		resetFilteredData();
	}

	@Override
	public void fetchPrev() {
		sectionAdapter.fetchPrev();
		resetFilteredData();
	}

	@Override
	public void fetchPrev(boolean replaceData) {
		sectionAdapter.fetchPrev(replaceData);
		resetFilteredData();
	}

	@Override
	public Object getChild(int groupIndex, int childIndex) {
		if (filtered) {
			// The child is mapped while groupIndex is still the filtered index; swapping these two
			// lines would look up the children of the wrong group.
			childIndex = getRealChildIndex(groupIndex, childIndex);
			groupIndex = getRealGroupIndex(groupIndex);
		}
		return sectionAdapter.getChild(groupIndex, childIndex);
	}

	@Override
	public View getChildView(int groupIndex, int childIndex, View convertView, ViewGroup parent) {
		if (filtered) {
			childIndex = getRealChildIndex(groupIndex, childIndex);
			groupIndex = getRealGroupIndex(groupIndex);
		}
		return sectionAdapter.getChildView(groupIndex, childIndex, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		return filtered ? getFilteredChildren(groupIndex).size() : sectionAdapter.getChildrenCount(groupIndex);
	}

	@Override
	public int getCount() {
		if (!filtered) {
			return sectionAdapter.getCount();
		}
		// The filtered view's rows: each filtered group's header, if present, and its passing children.
		int count = 0;
		for (int i = 0, n = getGroupCount(); i < n; i++) {
			// Example: a group with a header and 2 children plus a group with a header and 1 child
			// give 3 + 2 = 5 rows.
			count += getChildrenCount(i) + (isGroupHeaderPresent(i) ? 1 : 0);
		}
		return count;
	}

	@Override
	public View getEmptyView() {
		return sectionAdapter.getEmptyView();
	}

	@Override
	public View[] getFooters() {
		return sectionAdapter.getFooters();
	}

	@Override
	public Object getGroup(int groupIndex) {
		return sectionAdapter.getGroup(filtered ? getRealGroupIndex(groupIndex) : groupIndex);
	}

	@Override
	public int getGroupCount() {
		return filtered ? getFilteredGroups().size() : sectionAdapter.getGroupCount();
	}

	@Override
	public View getGroupView(int groupIndex, View convertView, ViewGroup parent) {
		return sectionAdapter.getGroupView(filtered ? getRealGroupIndex(groupIndex) : groupIndex, convertView, parent);
	}

	@Override
	public View[] getHeaders() {
		return sectionAdapter.getHeaders();
	}

	@Override
	public long getItemId(int position) {
		// Flat positions are translated into the wrapped adapter's flat layout, which still
		// contains the filtered-out rows; unfiltered, they pass through unchanged.
		return sectionAdapter.getItemId(getRealPlainIndex(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return sectionAdapter.getView(getRealPlainIndex(position), convertView, parent);
	}

	@Override
	public void invalidate() {
		sectionAdapter.invalidate();
		resetFilteredData();
	}

	@Override
	public boolean isEnabled(int position) {
		return sectionAdapter.isEnabled(getRealPlainIndex(position));
	}

	@Override
	public boolean isGroupHeaderPresent(int groupPosititon) {
		return sectionAdapter.isGroupHeaderPresent(filtered ? getRealGroupIndex(groupPosititon) : groupPosititon);
	}

	@Override
	public boolean isNeedFetch() {
		return sectionAdapter.isNeedFetch();
	}

	@Override
	public void performClick(View view) {
		sectionAdapter.performClick(view);
	}

	@Override
	public void setNeedFetch(boolean needFetch) {
		sectionAdapter.setNeedFetch(needFetch);
	}

	@Override
	public void setRequestListener(RequestListener requestListener) {
		sectionAdapter.setRequestListener(requestListener);
	}

	@Override
	public void update(ST list, List<LT> entityList) {
		sectionAdapter.update(list, entityList);
		resetFilteredData();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return sectionAdapter.getDropDownView(getRealPlainIndex(position), convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return sectionAdapter.getItem(getRealPlainIndex(position));
	}

	@Override
	public int getItemViewType(int position) {
		return sectionAdapter.getItemViewType(getRealPlainIndex(position));
	}

	@Override
	public int getViewTypeCount() {
		return sectionAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return sectionAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// Empty means there are no groups (the filtered ones while filtering), even when every
		// remaining group has no children.
		return getGroupCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Registering on both this container and the wrapped adapter lets observers hear filter
		// toggles as well as the wrapped adapter's own changes.
		super.registerDataSetObserver(observer);
		sectionAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		sectionAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return sectionAdapter.areAllItemsEnabled();
	}

	@Override
	public SectionAdapter<ST, LT> getHighLevelAdapter() {
		return highLevelAdapter;
	}

	@Override
	public void setHighLevelAdapter(SectionAdapter<ST, LT> adapter) {
		// Stores the outermost adapter and forwards it down, so the wrapped adapter sees the same
		// one.
		this.highLevelAdapter = adapter;
		sectionAdapter.setHighLevelAdapter(highLevelAdapter);
	}
}
