/*
 * Binds one episode row, showing its name, artist and a publication line, and opens the details
 * screen when the row is selected. update writes the three texts through a ViewContainer built in
 * initLayout. onSelect reads the same entity back through getListData.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PodcastDetailsActivity;
import com.mirabex.uv.api.PodcastSubitem;
import com.mirabex.uv.api.PodcastSubitemCachingListHeader;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class PodcastsSubListItem extends SectionListItem<PodcastSubitemCachingListHeader, PodcastSubitem> {
	private ViewContainer viewContainer;

	public PodcastsSubListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
	    return R.layout.podcast_sublist_item;
	}
	
	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
	}
	
	@Override
	public void update(Handler handler, SectionAdapter<?, ?> sectionAdapter, PodcastSubitemCachingListHeader listHeader, PodcastSubitem listData) {
		super.update(handler, sectionAdapter, listHeader, listData);
		viewContainer.setText(R.id.name, listData.getName());
		viewContainer.setText(R.id.description, listData.getDisplayArtist());
		// Time is the first format argument and date the second. A template that expects more than
		// two arguments makes String.format throw MissingFormatArgumentException.
		viewContainer.setText(R.id.published, String.format(context.getString(R.string.episode_published_template), listData.getPubTime(), listData.getPubDate()));
	}

	@Override
	protected void onSelect() {
		final PodcastSubitem listEntity = getListData();
		// Nothing happens without a next-screen URL. Otherwise the episode's cover URL is passed
		// along as the image extra.
		if(StringUtils.isNotEmpty(listEntity.getNextScreen())) {
			Intent intent = new Intent();
			intent.setClass(getView().getContext(), PodcastDetailsActivity.class);

			intent.putExtra("contentUrl", listEntity.getNextScreen()); 
			intent.putExtra("contentName", listEntity.getName());
			intent.putExtra("contentImageUrl", listEntity.getCover_large());
			getView().getContext().startActivity(intent);
		}
	}
}
