/*
 * Shows one city row of a sectioned list from a Station and, when the row is selected, opens
 * PlaylistActivity for that city. The adapter binds data through update, and onSelect later reads
 * that bound Station back through getListData.
 */
package com.mirabex.univision.list.items;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.mirabex.univision.R;
import com.mirabex.univision.model.Station;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;

public class CityListItem extends SectionListItem<EmptySingleEntity, Station> {

	private TextView text;

	public CityListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.genre_city_list_item;
	}

	@Override
	protected void initLayout() {
		// Looks up the name view once, so update only has to set its text and tag on each bind.
		text = (TextView) getView().findViewById(R.id.name);
	}

	protected void itemTapped(Station station) {
		Intent intent = new Intent();
		intent.setClass(context, PlaylistActivity.class);
		intent.putExtra("contentId", 1023);
		intent.putExtra("contentUrl", station.getCity());
		context.startActivity(intent);
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> mananger, EmptySingleEntity header, Station data) {
		super.update(handler, mananger, header, data);
		text.setText(data.getCity());
		// set tag
		text.setTag(data);
	}

	@Override
	protected void onSelect() {
		itemTapped(getListData());
	}

}
