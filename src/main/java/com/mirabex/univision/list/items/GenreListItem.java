/*
 * Shows one genre row from a Station and opens PlaylistActivity for that genre when the row is
 * selected. The row label follows the app language held by Kernel. The launch intent carries both
 * the default and the Spanish genre names, whichever language is on screen.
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
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;

public class GenreListItem extends SectionListItem<EmptySingleEntity, Station> {

	private TextView text;

	public GenreListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.genre_city_list_item;
	}

	@Override
	protected void initLayout() {
		text = (TextView) getView().findViewById(R.id.name);
	}

	protected void itemTapped(Station genre) {
		Intent intent = new Intent();
		intent.setClass(context, PlaylistActivity.class);
		intent.putExtra("contentId", 1022);
		intent.putExtra("contentUrl", genre.getGenre());
		intent.putExtra("contentName", genre.getGenre());
		intent.putExtra("contentNameSpa", genre.getGenreSpa());
		context.startActivity(intent);
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> mananger, EmptySingleEntity header, Station data) {
		super.update(handler, mananger, header, data);
		// A language code of "spa" in any letter case picks the Spanish label. Every other value,
		// including null, falls back to the default genre name.
		if ("spa".equalsIgnoreCase(Kernel.get().getLanguage())) {
			text.setText(data.getGenreSpa());
		} else {
			text.setText(data.getGenre());
		}
		// set tag
		text.setTag(data);
	}

	@Override
	protected void onSelect() {
		itemTapped(getListData());
	}

}
