/*
 * Renders one team row in a sectioned list and opens a details screen when the row is picked. The
 * header entity drives the layout: update either fills three text fields inside a layout group or
 * hides that group and shows a single fallback text view. onSelect reads the same kind of entity
 * back through getSingleData to build the launch intent.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.uv.PodcastDetailsActivity;
import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class MyTeamsListItem extends SectionListItem<MyTeamsFull, EmptyListEntity> {
	
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text;
    private RelativeLayout relativeLayout;
    
	public MyTeamsListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
	    return R.layout.my_teams_list_item;
	}
	
	/**
	 * Looks up the views once from the inflated layout; update dereferences all five fields, so it
	 * depends on this having run first.
	 */
	@Override
	protected void initLayout() {
		text1 = (TextView)getView().findViewById(R.id.text1);
		text2 = (TextView)getView().findViewById(R.id.text2);
		text3 = (TextView)getView().findViewById(R.id.text3);
		text = (TextView)getView().findViewById(R.id.text);
		
		relativeLayout =(RelativeLayout)getView().findViewById(R.id.rel);
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> sectionAdapter, MyTeamsFull listHeader, EmptyListEntity listData) {
		super.update(handler, sectionAdapter, listHeader, listData);
		// The empty flag picks which of the two layouts is visible. In the empty case the three
		// text views are not cleared and keep whatever they last showed, but they sit inside the
		// hidden group.
		if (!listHeader.getIsEmpty()){
			relativeLayout.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			text1.setText(listHeader.getText1());
			text2.setText(listHeader.getText2());
			text3.setText(listHeader.getText3());
			
		} else {
			relativeLayout.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSelect() {
		MyTeamsFull listEntity = getSingleData();
		// Selection does nothing unless the entity has a next-screen URL. When it does, text1
		// becomes the title and text3 the description passed to the details activity, alongside
		// the podcast URL as the audio extra.
		if(StringUtils.isNotEmpty(listEntity.getNext_screen_url())) {
			Intent intent = new Intent();
			intent.setClass(getView().getContext(), PodcastDetailsActivity.class);

			intent.putExtra("contentUrl", listEntity.getNext_screen_url()); 
			intent.putExtra("contentName", listEntity.getText1());
			intent.putExtra("contentImageUrl", "");
			intent.putExtra("contentDescription", listEntity.getText3());
			intent.putExtra("contentAudioUrl", listEntity.getPodcast_url());
			getView().getContext().startActivity(intent);			
		}
	}
}
