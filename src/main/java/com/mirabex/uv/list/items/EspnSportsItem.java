/*
 * Shows one sport as a button and starts PlaylistActivity with the sport's team feed when the
 * button is clicked or the row is selected. update stores the bound sport in the button's tag, and
 * the single click listener installed in initLayout reads it back. One listener therefore serves
 * every rebinding of a recycled row.
 */
package com.mirabex.uv.list.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.EspnMySports;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.facebook.android.R;

/**
 * List item showing a single sport; tapping it opens the sport's playlist.
 */
public class EspnSportsItem extends SectionListItem<EmptySingleEntity, EspnMySports> {
	private Button text;

	public EspnSportsItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.espn_sport_list_item;
	}

	@Override
	protected void initLayout() {
		this.text = ((Button) this.getView().findViewById(R.id.text));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instanceof check skips clicks that arrive before update has tagged the
				// button.
				if (v.getTag() instanceof EspnMySports) {
					EspnMySports data = (EspnMySports) v.getTag();
					itemTapped(data);
				}
			}
		});
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter,
			EmptySingleEntity header, EspnMySports data) {
		super.update(handler, adapter, header, data);
		text.setText(data.getName());
		text.setTag(data);
	}
	@Override
	protected void onSelect() {
		itemTapped(getListData());
	}
	private void itemTapped(EspnMySports data) {
		Intent i = new Intent();
        i.setClass(context, PlaylistActivity.class);
        i.putExtra("contentName", data.getName() );
		i.putExtra("contentUrl", data.getTeamFeed());
		// The value 1021 goes both into the contentId extra and into the request code below; the
		// stored context must be an Activity, or the cast throws ClassCastException.
		i.putExtra("contentId", 1021);
		
		((Activity)context).startActivityForResult(i, 1021);
	}
}
