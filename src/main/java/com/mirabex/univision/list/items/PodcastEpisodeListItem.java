/*
 * Binds one podcast episode row, which is either a plain two-line entry or an ad banner, and sends
 * a tap to the matching screen. update switches between the item and ad layouts, and only ads go
 * through updateImage. updateImage shows a placeholder, requests the banner through ImageUtils and
 * swaps in the bitmap on the handler's thread once it is ready. onSelect opens WebContentActivity
 * for ads and PodcastActivity for episodes.
 */
package com.mirabex.univision.list.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.mirabex.univision.PodcastActivity;
import com.mirabex.univision.R;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.univision.model.PodcastEpisode;
import com.mirabex.univision.model.PodcastEpisodeHeader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;

public class PodcastEpisodeListItem extends SectionListItem<PodcastEpisodeHeader, PodcastEpisode> {

	private ViewContainer viewContainer;

	public PodcastEpisodeListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.univision_podcast_episode_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> mananger, PodcastEpisodeHeader metaHeader, PodcastEpisode data) {
		super.update(handler, mananger, metaHeader, data);

		// Both branches set the visibility of ad_layout and item_layout, so a row bound again with
		// the other kind of data does not keep its earlier layout.
		if (!data.isAd()) {
			// normal item
			metaHeader.getTextColor();

			// line1
			viewContainer.setText(R.id.line1, data.getLine1());

			// line2
			viewContainer.setText(R.id.line2, data.getLine2());

			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.GONE);
			viewContainer.setVisibility(R.id.item_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.chevron, View.VISIBLE);
		} else {
			// ad
			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.item_layout, View.GONE);

			updateImage(handler, metaHeader, data, R.id.ad_image);
		}
		
	}

	/**
	 * The image view's tag records the banner URL this view is now waiting for. The callback
	 * compares the bound data's banner against that tag and drops any result that does not match.
	 */
	private void updateImage(final Handler handler, final PodcastEpisodeHeader metaHeader, final PodcastEpisode data, final int imageViewId) {
		// clear image
		viewContainer.setTag(imageViewId, data.getBannerContent());
		
		viewContainer.setImageResource(imageViewId, R.drawable.univision_placeholder);
		
		// The completion callback re-posts its work through handler.post, so the view changes run
		// on the handler's thread.
		ImageUtils.updateImage(handler, data.getImageCache(), data.getBannerContent(), new Runnable() {

			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (viewContainer.getTag(imageViewId) instanceof String) {
							// for ad
							if (StringUtils.equals(data.getBannerContent(), (String) viewContainer.getTag(imageViewId))) {
								Bitmap bitmap = data.getImageCache().getBitmap();

								// A null bitmap has two cases. When isNull is true on the cache,
								// the placeholder stays. Otherwise the whole load is retried after
								// 800 ms, but only if the row still shows the same episode object.
								if (bitmap == null) {
									if (data.getImageCache().isNull()) {
										// bitmap is empty and filtered
									} else {
										// bitmap is not empty, but not
										// shown
										LogFactory.get().e(PodcastEpisodeListItem.class, "bitmap is empty");

										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												// Only while the row still shows this data.
												if (getListData() == data) {
													updateImage(handler, metaHeader, data, imageViewId);
												}
											}
										}, 800l /* millis */);
									}
								} else {
									viewContainer.setImageBitmap(imageViewId, bitmap);
								}
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected void onSelect() {
		if (getListData().isAd()) {
			// Ad

			// open WebContentActivity
			Intent activityIntent = new Intent(context, WebContentActivity.class);
			activityIntent.putExtra("content_url", getListData().getClickUrl());
			activityIntent.putExtra("content_url_share", true);
			context.startActivity(activityIntent);
		} else {
			// Item

			// open PodcastActivity
			Intent activityIntent = new Intent(context, PodcastActivity.class);
			// The context must be an Activity, because the cover image URL is forwarded from the
			// intent that started the hosting screen.
			activityIntent.putExtra("contentImageUrl", ((Activity) context).getIntent().getStringExtra("contentImageUrl"));
			activityIntent.putExtra("contentUrl", getListData().getAudioUrl());
			activityIntent.putExtra("contentName", getSingleData().getLine1());
			activityIntent.putExtra("contentDescription", getListData().getLine2());
			activityIntent.putExtra("contentMediaType", getListData().getLine1());
			activityIntent.putExtra("contentDuration", getListData().getDuration());
			context.startActivity(activityIntent);
		}
	}
}
