/*
 * Binds one search result row with name, date, text and a square-cropped cover, and opens the
 * details screen when picked. update fills the texts and then starts updateImage. updateImage
 * keeps the image URL as the view's tag, so a load that finishes after the row was rebound is
 * discarded.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.mirabex.utils.BitmapUtils;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PodcastDetailsActivity;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.Search;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class SearchListItem extends SectionListItem<EmptySingleEntity, Search> {
	
    private ViewContainer viewConainer;
	public SearchListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
	    return R.layout.search_list_item;
	}

	@Override
	protected void initLayout() {
		viewConainer = new ViewContainer(getView()); 
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> sectionAdapter, EmptySingleEntity entity, final Search listData) {
		super.update(handler, sectionAdapter, entity, listData);
		viewConainer.setText(R.id.name, listData.getName());
		// A date shorter than two characters is only logged, and the value is still written to the
		// view below.
		if (listData.getDate().length()<2){
			LogFactory.get().e(SearchListItem.class, "Date is empty");

		}
		viewConainer.setText(R.id.date, listData.getDate());
		viewConainer.setText(R.id.text, listData.getText());
		updateImage(handler, listData);
	}

	private void updateImage(final Handler handler, final Search data){
		// The placeholder goes in before the new load starts, so the previous result's cover is
		// cleared while this one loads.
		viewConainer.setImageResource(R.id.image, R.drawable.no_cover);
		viewConainer.setTag(R.id.image, data.getImage());
		ImageUtils.updateImage(handler, data.getImageCache(), data.getImage(),
				new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Compares the requested URL with the current tag. A mismatch
								// means the view now belongs to another result, and the bitmap is
								// dropped.
								if (data.getImage().equals(viewConainer.getTag(R.id.image))) {
									Bitmap bitmap = data.getImageCache().getBitmap(); 
									// A null bitmap while the cache does not report null triggers
									// a full reload after 500 ms, if the view still wants this
									// image. A loaded bitmap is cropped square before it is
									// displayed.
									if (bitmap == null) {
										if (!data.getImageCache().isNull()) {
											LogFactory.get().e(SearchListItem.class, "bitmap is empty");
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													if (data.getImage().equals(viewConainer.getTag(R.id.image))) {
														updateImage(handler, data);
													}
												}
											}, 500);
										}
									} else {
										viewConainer.setImageBitmap(R.id.image, BitmapUtils.returnSquareBitmap(bitmap));
									}
								}
							}		
						});
					}
		});

	}
	@Override
	protected void onSelect() {
		final String url = getListData().getNext_screen_url();
		// A blank next-screen URL makes selection a no-op. Otherwise the name, image, text and
		// audio URL are passed to the details activity.
		if (StringUtils.isNotEmpty(url)) {
			Intent intent = new Intent();
			intent.setClass(getView().getContext(), PodcastDetailsActivity.class);
			intent.putExtra("contentUrl", url);	
			intent.putExtra("contentName", getListData().getName());
			intent.putExtra("contentImageUrl", getListData().getImage());
        	intent.putExtra("contentDescription", getListData().getText()); 
        	intent.putExtra("contentAudioUrl", getListData().getPodcast_url());
        	getView().getContext().startActivity(intent);
		}		
	}
}
