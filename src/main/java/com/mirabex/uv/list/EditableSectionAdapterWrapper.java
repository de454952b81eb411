/*
 * Adds edit mode, with a set of marked and a set of unmarked items, on top of any section adapter.
 * Every other call is forwarded to it unchanged, with positions and indices passed as given.
 * Entering or leaving edit mode notifies this wrapper's own observers. Data changes come from the
 * wrapped adapter, with which each observer is also registered. The constructor makes this wrapper
 * the wrapped adapter's high-level adapter.
 */
package com.mirabex.uv.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.WrapperListAdapter;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.RequestListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditableSectionAdapterWrapper<ST extends SingleEntity, LT extends ListEntity, T> extends DataSetObservableContainer implements EditableAdapter<T>, SectionAdapter<ST, LT>, WrapperListAdapter {
	
	/**
	 * Receives every non-edit call unchanged.
	 */
	SectionAdapter<ST, LT> sectionAdapter;
	
	private boolean editMode;

	/**
	 * Both sets are created once in the constructor and afterwards only refilled or edited, so the
	 * sets returned by the getters stay live.
	 */
	private Set<T> markedSet;
	private Set<T> unmakedSet;

	private SectionAdapter<ST, LT> highLevelAdapter;
	
	public EditableSectionAdapterWrapper(SectionAdapter<ST, LT> sectionAdapter) {
		this.sectionAdapter = sectionAdapter;
		markedSet = new HashSet<T>();
		unmakedSet = new HashSet<T>();
		
		// Hands itself to the wrapped adapter as its high-level adapter; setHighLevelAdapter
		// forwards later replacements down the chain.
		highLevelAdapter = this;
		sectionAdapter.setHighLevelAdapter(highLevelAdapter);		
	}

	public SectionAdapter<ST, LT> getWrappedAdapter() {
		return sectionAdapter;
	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public void setEditMode(Set<T> marked, Set<T> unmaked) {
		// avoiding re edit mode
		if (!editMode) {
			editMode = true;
			markedSet.clear();
			markedSet.addAll(marked);
			unmakedSet.clear();
			unmakedSet.addAll(unmaked);
			notifyDataSetChanged();
		}
	}

	@Override
	public Set<T> getMarkedSet() {
		return markedSet;
	}

	@Override
	public boolean isMarked(T data) {
		return markedSet.contains(data);
	}

	@Override
	public void setMarked(T data, boolean marked) {
		// Moves data into one set and out of the other, so afterwards it is in exactly one of
		// them; no observer is notified.
		if (marked) {
			markedSet.add(data);
			unmakedSet.remove(data);
		} else {
			markedSet.remove(data);
			unmakedSet.add(data);
		}
	}

	@Override
	public Set<T> getUnmarkedSet() {
		return unmakedSet;
	}

	@Override
	public void resetEditMode() {
		// Leaving edit mode keeps both sets' contents; they are replaced only by the next
		// setEditMode.
		if (editMode) {
			editMode = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * All SectionAdapter calls below pass straight through. Unlike the filtered wrapper, nothing
	 * is cached here, so no reset follows data changes.
	 */
	@Override
	public void clearData() {
		sectionAdapter.clearData();
	}

	@Override
	public void fetch() {
		sectionAdapter.fetch();
	}

	@Override
	public void fetchNext(boolean replaceData) {
		sectionAdapter.fetchNext(replaceData);
	}

	@Override
	public void fetchNext() {
		sectionAdapter.fetchNext();
	}

	@Override
	public void fetchPrev() {
		sectionAdapter.fetchPrev();
	}

	@Override
	public void fetchPrev(boolean replaceData) {
		sectionAdapter.fetchPrev(replaceData);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sectionAdapter.getChild(groupPosition, childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		return sectionAdapter.getChildView(groupPosition, childPosition, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sectionAdapter.getChildrenCount(groupPosition);
	}

	@Override
	public int getCount() {
		return sectionAdapter.getCount();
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
	public Object getGroup(int groupPosition) {
		return sectionAdapter.getGroup(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sectionAdapter.getGroupCount();
	}

	@Override
	public View getGroupView(int groupPosition, View convertView,
			ViewGroup parent) {
		return sectionAdapter.getGroupView(groupPosition, convertView, parent);
	}

	@Override
	public View[] getHeaders() {
		return sectionAdapter.getHeaders();
	}

	@Override
	public long getItemId(int position) {
		return sectionAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return sectionAdapter.getView(position, convertView, parent);
	}

	@Override
	public void invalidate() {
		sectionAdapter.invalidate();
	}

	@Override
	public boolean isEnabled(int position) {
		return sectionAdapter.isEnabled(position);
	}

	@Override
	public boolean isGroupHeaderPresent(int groupPosititon) {
		return sectionAdapter.isGroupHeaderPresent(groupPosititon);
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
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return sectionAdapter.getDropDownView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return sectionAdapter.getItem(position);
	}

	@Override
	public int getItemViewType(int position) {
		return sectionAdapter.getItemViewType(position);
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
		// Delegates, so emptiness is whatever the wrapped adapter reports.
		return sectionAdapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return sectionAdapter.areAllItemsEnabled();
	}
	
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    	// Each observer is registered on both the wrapped adapter and this wrapper, so it hears
    	// data changes and edit-mode switches alike.
    	sectionAdapter.registerDataSetObserver(observer);
    	super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    	sectionAdapter.unregisterDataSetObserver(observer);
    	super.unregisterDataSetObserver(observer);
    }

    @Override
    public ST getHeader() {
    	return sectionAdapter.getHeader();
    }

	@Override
	public SectionAdapter<ST, LT> getHighLevelAdapter() {
		return highLevelAdapter;
	}

	@Override
	public void setHighLevelAdapter(SectionAdapter<ST, LT> adapter) {
		// Stores the outermost adapter and forwards it, keeping the wrapped adapter in agreement.
		this.highLevelAdapter = adapter;
		sectionAdapter.setHighLevelAdapter(highLevelAdapter);
	}
}
