/*
 * Presents one MyFavorite record as up to three sections, always in the order stations, podcasts,
 * shows, and leaves out any section whose count is zero. update stores the record and clearData
 * drops it. getGroupCount, getGroup, getChildrenCount and getChild all turn a group position into
 * a section the same way: they walk that fixed order and count only the non-empty sections. Group
 * rows are header objects built on each call with a localized section name, while child rows come
 * straight from the record's lists.
 */
package com.mirabex.uv.list;

import android.content.Context;

import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyFavorite;
import com.norvazo.widget.list.DataAccessor;
import com.facebook.android.R;

import java.util.List;

public class MyFavoriteAdapter extends SectionAdapterImpl<MyFavorite, EmptyListEntity> {
	/**
	 * Null until update supplies a record. getChild and getChildrenCount read it without a null
	 * check, so they depend on a record having been set.
	 */
	private MyFavorite data = null; 
	public MyFavoriteAdapter(Context context,
			SectionListItemCreator headerItemCreator,
			SectionListItemCreator listItemCreator, DataAccessor dataAccessor) {
		super(context, headerItemCreator, listItemCreator, dataAccessor, MyFavorite.template, EmptyListEntity.template);
	}
	@Override
	public void clearData() {
		data = null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// index counts the non-empty sections passed so far. For example, with 0 stations, 3
		// podcasts and 2 shows, group 0 maps to podcasts and group 1 maps to shows.
		int index = 0;
		if (data.getStationsCount()>0) {
			if (groupPosition == index) {
				return data.getStations().get(childPosition);
			}
			index++;
		}
		
		if (data.getPodcastsCount()>0) {
			if (groupPosition == index) {
				return data.getPodcasts().get(childPosition);
			}
			index++;
		}

		if (data.getShowsCount()>0) {
			if (groupPosition == index) {
				return data.getShows().get(childPosition);
			}
			index++;
		}
		
		// Reached when groupPosition lies past the last non-empty section.
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int index = 0;
		if (data.getStationsCount()>0) {
			if (groupPosition == index) {
				return data.getStationsCount();
			}
			index++;
		}
		
		if (data.getPodcastsCount()>0) {
			if (groupPosition == index) {
				return data.getPodcastsCount();
			}
			index++;
		}

		if (data.getShowsCount()>0) {
			if (groupPosition == index) {
				return data.getShowsCount();
			}
			index++;
		}
		
		// Positions past the last non-empty section have no children.
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		int index = 0;
		if (data!=null) {
			if (data.getStationsCount()>0) {
				if (groupPosition == index) {
					// A new header object is made on every call and carries only the section name.
					MyFavorite result = new MyFavorite(MyFavorite.HEADER);
					result.setSectionName(getContext().getString(R.string.stations_list_header));
					return result;
				}
				index++;
			}

			if (data.getPodcastsCount()>0) {
				if (groupPosition == index) {
					MyFavorite result = new MyFavorite(MyFavorite.HEADER);
					result.setSectionName(getContext().getString(R.string.podcasts_list_header));
					return result;
				}
				index++;
			}

			if (data.getShowsCount()>0) {
				if (groupPosition == index) {
					MyFavorite result = new MyFavorite(MyFavorite.HEADER);
					result.setSectionName(getContext().getString(R.string.shows_list_header));
					return result;
				}
				index++;
			}
		}
		
		return null;
	}

	@Override
	public int getGroupCount() {
		// The order of the checks does not matter here, since only the total is used. It must
		// still agree with how many sections getGroup can return.
		if (data!=null) {
			int count = 0;
			if (data.getPodcastsCount()>0) {
				count++;
			}
			if (data.getShowsCount()>0) {
				count++;
			}
			if (data.getStationsCount()>0) {
				count++;
			}
			return count;
		}
		return 0;
	}
	@Override
	public boolean isGroupHeaderPresent(int groupPosition) {
		return true;
	}
	@Override
	public void update(MyFavorite singleData, List<EmptyListEntity> listData) {
		data = singleData;
	}
	@Override
	protected void updateChild(SectionListItem item,
			int groupPosition, int childPosition) {
		// Hands the item the high-level adapter rather than this one, together with the resolved
		// child and no second entity.
		item.update(mHandler, getHighLevelAdapter(), getChild(groupPosition, childPosition), null);

	}

	@Override
	protected void updateGroup(SectionListItem item, int groupPosition) {
		item.update(mHandler, getHighLevelAdapter(), getGroup(groupPosition), null);
	}
	@Override
	public Object getItem(int position) {
		// Ignores position and returns the whole record.
		return data;
	}
	@Override
	public MyFavorite getHeader() {
		return data;
	}
}
