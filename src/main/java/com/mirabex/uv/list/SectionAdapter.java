/*
 * Contract for sectioned list adapters: data in groups that may have header rows, each with child
 * rows. update feeds it with one single entity and a list of list entities, and fetch, fetchNext
 * and fetchPrev request data. It also offers extra header and footer views and a settable
 * high-level adapter reference, which implementations pass to items. Extending both ListAdapter
 * and SpinnerAdapter lets one object back either kind of widget.
 */
package com.mirabex.uv.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.RequestListener;

import java.util.List;

public interface SectionAdapter <ST extends SingleEntity, LT extends ListEntity> extends SpinnerAdapter, ListAdapter {
	/**
	 * Implementations differ here: some replace the held data and others append to it.
	 */
	void update(ST singleData, List<LT> listData);
	Object getChild(int groupPosition, int childPosition);
	Object getGroup(int groupPosition);
	int getChildrenCount(int groupPosition);
	int getGroupCount();
	View getGroupView(int groupPosition, View convertView, ViewGroup parent);
	View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);
	ST getHeader();
	View[] getHeaders();
	View[] getFooters();
	boolean isGroupHeaderPresent(int groupPosition);
	void fetchNext(boolean replaceData);
	void fetchNext();
	void fetchPrev();
	void fetchPrev(boolean replaceData);
	void fetch();
	/**
	 * Implementations hand this adapter to row items in place of themselves.
	 */
	SectionAdapter<ST, LT> getHighLevelAdapter();
	void setHighLevelAdapter(SectionAdapter<ST, LT> adapter);
	void performClick(View view);
	boolean isNeedFetch();
	void setRequestListener(RequestListener requestListener);
	void invalidate();
	View getEmptyView();
	void setNeedFetch(boolean needFetch);
	void clearData();
	@Override
	int getCount();
	@Override
	long getItemId(int position);
	@Override
	View getView(int position, View convertView, ViewGroup parent);
	@Override
	boolean isEnabled(int position);
}
