/*
 * A flat list adapter that puts every list entry into one headerless section. The single entity is
 * passed along with each child row. update appends new entries to the accumulated list and
 * replaces the single entity, and clearData empties both.
 */
package com.mirabex.uv.list;

import android.content.Context;
import android.widget.SpinnerAdapter;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.List;

public class PlainListAdapterImpl<ST extends SingleEntity, LT extends ListEntity>
		extends SectionAdapterImpl<ST, LT> implements SectionAdapter<ST, LT>, SpinnerAdapter {
	/**
	 * Grows with each update, and entries are never replaced in place.
	 */
	protected List<LT> listData = new ArrayList<LT>();
	protected ST singleData = null;
	public PlainListAdapterImpl(Context context,
			SectionListItemCreator headerItemCreator,
			SectionListItemCreator listItemCreator,
			DataAccessor dataAccessor, ST singleTemplate, LT listTemplate) {
		super(context, headerItemCreator, listItemCreator, dataAccessor, singleTemplate, listTemplate);
	}
	@Override
	public void clearData() {
		listData.clear();
		singleData = null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because there is at most one group.
		return listData.get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listData.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// 0 when there are no entries, otherwise exactly 1.
		return listData.isEmpty() ? 0 : 1;
	}
	@Override
	public boolean isGroupHeaderPresent(int groupPosition) {
		return false;
	}
	@Override
	public void update(ST singleData, List<LT> listData) {
		// Appends rather than replaces, so callers must call clearData first for a fresh list. A
		// null list makes addAll throw NullPointerException.
		this.listData.addAll(listData);
		this.singleData = singleData;
	}
	@Override
	protected void updateChild(SectionListItem item, int groupPosition, int childPosition) {
		// The item receives the shared header entity and the child entry together.
		item.update(mHandler, getHighLevelAdapter(), getHeader(), getChild(groupPosition, childPosition));
	}
	@Override
	public ST getHeader() {
		return singleData;
	}
	@Override
	protected void updateGroup(SectionListItem item, int groupPosition) {
	}
	@Override
	public Object getItem(int position) {
		// Indexes the list directly, since no header rows are counted among positions.
		return listData.get(position);
	}
}
