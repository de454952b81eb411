/*
 * Shows a MyTeamsFull record as one section per team name, and each section lists that team's news
 * items. The group at position i uses the i-th team name, and its children come from the i-th
 * inner list of getTeamNews, so the two lists must line up by index. While no record is held,
 * every lookup returns null or 0.
 */
package com.mirabex.uv.list;

import android.content.Context;

import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyTeamsFull;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.List;

public class MyTeamsAdapter extends SectionAdapterImpl<MyTeamsFull, EmptyListEntity> {
	private MyTeamsFull data; 
	public MyTeamsAdapter(Context context,
			SectionListItemCreator headerItemCreator,
			SectionListItemCreator listItemCreator, DataAccessor dataAccessor) {
		super(context, headerItemCreator, listItemCreator, dataAccessor, MyTeamsFull.template, EmptyListEntity.template);
	}
	@Override
	public void clearData() {
		data = null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null;
		if (data != null) {
			ArrayList<ArrayList<MyTeamsFull>> teamNews = data.getTeamNews();
			// Neither index is checked, so an out-of-range position throws
			// IndexOutOfBoundsException from ArrayList.get.
			result = teamNews.get(groupPosition).get(childPosition);
		}
		return result;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (data != null) {
			ArrayList<ArrayList<MyTeamsFull>> teamNews = data.getTeamNews();
			return teamNews.get(groupPosition).size(); 
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (data != null){
			String header = data.getTeamNames().get(groupPosition);
			// A fresh header entity whose only content is the team name.
			MyTeamsFull result = new MyTeamsFull();
			result.setSection_name(header);
			return result;
		} else {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		if (data != null) {
			// One group per team name, so getTeamNews needs at least this many inner lists.
			return data.getTeamNames().size(); 
		} else {
			return 0;
		}
	}
	@Override
	public boolean isGroupHeaderPresent(int groupPosition) {
		return true;
	}
	@Override
	protected void updateChild(SectionListItem item, int groupPosition, int childPosition) {
		// Passes this adapter itself to the item, not getHighLevelAdapter.
		item.update(mHandler, this, getChild(groupPosition, childPosition), null);
	}
	@Override
	protected void updateGroup(SectionListItem item, int groupPosition) {
		item.update(mHandler, this, getGroup(groupPosition), null);
	}
	@Override
	public Object getItem(int position) {
		// Position lookup is not supported and always yields null.
		return null;
	}
	@Override
	public MyTeamsFull getHeader() {
		return data;
	}
	@Override
	public void update(MyTeamsFull singleData, List<EmptyListEntity> listData) {
		data = singleData;
	}
}
