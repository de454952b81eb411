/*
 * Lets one list view show different section adapters in turn: every SectionAdapter and ListAdapter
 * call is forwarded to the currently wrapped adapter, and switchTo swaps that adapter. Observers
 * registered on the wrapper are remembered in a set, registered on the wrapped adapter and on the
 * inherited container, and moved across on each switch so they keep hearing the active adapter's
 * changes. The wrapper also marks itself as the high-level adapter of whatever it wraps, passing
 * along any outer adapter set on it.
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

public class SwitchSectionAdapterWrapper<ST extends SingleEntity, LT extends ListEntity> extends
		DataSetObservableContainer implements SectionAdapter<ST, LT>, WrapperListAdapter {

	private SectionAdapter<ST, LT> sectionAdapter;

	/**
	 * Every observer registered through the wrapper; switchTo uses this set to move registrations.
	 */
	private Set<DataSetObserver> observers;
	
	/**
	 * Starts as this wrapper; setHighLevelAdapter replaces it, and switchTo pushes it into each
	 * newly wrapped adapter.
	 */
	private SectionAdapter<ST, LT> highLevelAdapter;

	public SwitchSectionAdapterWrapper(SectionAdapter<ST, LT> sectionAdapter) {
		this.sectionAdapter = sectionAdapter;
		this.observers = new HashSet<DataSetObserver>();
		highLevelAdapter = this;
		// Tells the wrapped adapter that it is reached through this wrapper.
		sectionAdapter.setHighLevelAdapter(this.highLevelAdapter);
	}

	/**
	 * Passing the adapter already wrapped does nothing. Otherwise observers are unregistered from
	 * the old adapter before it is replaced, the new one receives the high-level adapter and every
	 * observer, and the inherited notifyDataSetChanged tells observers the content changed.
	 */
	public void switchTo(SectionAdapter<ST, LT> adapter) {
		if (adapter != this.sectionAdapter) {
			for (DataSetObserver observer : observers) {
				this.sectionAdapter.unregisterDataSetObserver(observer);
			}
			this.sectionAdapter = adapter;
			this.sectionAdapter.setHighLevelAdapter(highLevelAdapter);
			for (DataSetObserver observer : observers) {
				this.sectionAdapter.registerDataSetObserver(observer);
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * Required by WrapperListAdapter; returns the adapter active now, which changes after
	 * switchTo.
	 */
	public SectionAdapter<ST, LT> getWrappedAdapter() {
		return sectionAdapter;
	}

	public void clearData() {
		sectionAdapter.clearData();
	}

	public void fetch() {
		sectionAdapter.fetch();
	}

	public void fetchNext(boolean clean) {
		sectionAdapter.fetchNext(clean);
	}

	public void fetchNext() {
		sectionAdapter.fetchNext();
	}

	public void fetchPrev() {
		sectionAdapter.fetchPrev();

	}

	public void fetchPrev(boolean clean) {
		sectionAdapter.fetchPrev(clean);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return sectionAdapter.getChild(groupPosition, childPosition);
	}

	public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
		return sectionAdapter.getChildView(groupPosition, childPosition, convertView, parent);
	}

	public int getChildrenCount(int groupPosition) {
		return sectionAdapter.getChildrenCount(groupPosition);
	}

	public int getCount() {
		return sectionAdapter.getCount();
	}

	public View getEmptyView() {
		return sectionAdapter.getEmptyView();
	}

	public View[] getFooters() {
		return sectionAdapter.getFooters();
	}

	public Object getGroup(int groupPosition) {
		return sectionAdapter.getGroup(groupPosition);
	}

	public int getGroupCount() {
		return sectionAdapter.getGroupCount();
	}

	public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
		return sectionAdapter.getGroupView(groupPosition, convertView, parent);
	}

	public View[] getHeaders() {
		return sectionAdapter.getHeaders();
	}

	public long getItemId(int position) {
		return sectionAdapter.getItemId(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return sectionAdapter.getView(position, convertView, parent);
	}

	public void invalidate() {
		sectionAdapter.invalidate();
	}

	public boolean isEnabled(int position) {
		return sectionAdapter.isEnabled(position);
	}

	public boolean isGroupHeaderPresent(int groupPosition) {
		return sectionAdapter.isGroupHeaderPresent(groupPosition);
	}

	public boolean isNeedFetch() {
		return sectionAdapter.isNeedFetch();
	}

	public void performClick(View view) {
		sectionAdapter.performClick(view);
	}

	public void setNeedFetch(boolean needFetch) {
		sectionAdapter.setNeedFetch(needFetch);
	}

	public void setRequestListener(RequestListener requestListener) {
		sectionAdapter.setRequestListener(requestListener);
	}

	public void update(ST singleEntity, List<LT> listEntities) {
		sectionAdapter.update(singleEntity, listEntities);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return sectionAdapter.getDropDownView(position, convertView, parent);
	}

	public Object getItem(int position) {
		return sectionAdapter.getItem(position);
	}

	public int getItemViewType(int position) {
		return sectionAdapter.getItemViewType(position);
	}

	public int getViewTypeCount() {
		return sectionAdapter.getViewTypeCount();
	}

	public boolean hasStableIds() {
		return sectionAdapter.hasStableIds();
	}

	public boolean isEmpty() {
		return sectionAdapter.isEmpty();
	}

	public ST getHeader() {

		return sectionAdapter.getHeader();
	}

	public boolean areAllItemsEnabled() {
		return sectionAdapter.areAllItemsEnabled();
	}

	/**
	 * The observer goes into the set, onto the current adapter and into the inherited container;
	 * the container registration lets switchTo notify it even though the new adapter itself has
	 * not changed.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
		sectionAdapter.registerDataSetObserver(observer);
		super.registerDataSetObserver(observer);
	}

	/**
	 * Removes the observer from all three places, so a later switchTo does not register it again.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
		sectionAdapter.unregisterDataSetObserver(observer);
		super.unregisterDataSetObserver(observer);
	}

	public SectionAdapter<ST, LT> getHighLevelAdapter() {
		return highLevelAdapter;
	}

	/**
	 * Stored so that switchTo can hand it to later adapters, and forwarded at once to the adapter
	 * wrapped now.
	 */
	public void setHighLevelAdapter(SectionAdapter<ST, LT> highLevelAdapter) {
		this.highLevelAdapter = highLevelAdapter;
		sectionAdapter.setHighLevelAdapter(this.highLevelAdapter);
	}
}
