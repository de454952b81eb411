/*
 * Binds one podcast row, either a three-line entry with a cover image or an ad banner, and opens
 * the matching screen on tap. update colours the text from the section header and shows one of the
 * item and ad layouts. Both kinds load their picture through updateImage. The image URL is the
 * banner for ads and the cover URL otherwise, and the same choice is made for the view tag, the
 * request and the later check, so all three must stay in step.
 */
package com.mirabex.univision.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.mirabex.univision.R;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.univision.model.Podcast;
import com.mirabex.univision.model.PodcastHeader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;

public class PodcastListItem extends SectionListItem<PodcastHeader, Podcast> {

	private ViewContainer viewContainer;

	public PodcastListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.univision_podcast_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> mananger, PodcastHeader metaHeader, Podcast data) {
		super.update(handler, mananger, metaHeader, data);

		// Visibility is set in both branches, so a row bound earlier as the other kind does not
		// keep its old layout.
		if (!data.isAd()) {
			// normal item
			int textColor = metaHeader.getTextColor();

			// line1
			viewContainer.setText(R.id.line1, data.getLine1());
			// One colour from the section header is applied to all three lines.
			viewContainer.setTextColor(R.id.line1, textColor);

			// line2
			viewContainer.setText(R.id.line2, data.getLine2());
			viewContainer.setTextColor(R.id.line2, textColor);
			
			// line3
			viewContainer.setText(R.id.line3, data.getLine3());
			viewContainer.setTextColor(R.id.line3, textColor);
			
			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.GONE);
			viewContainer.setVisibility(R.id.item_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.chevron, View.VISIBLE);

			updateImage(handler, metaHeader, data, R.id.item_image);
		} else {
			// ad
			
			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.item_layout, View.GONE);

			updateImage(handler, metaHeader, data, R.id.ad_image);
		}
	}

	/**
	 * Tagging the view with the requested URL lets the callback tell whether this view still waits
	 * for that image. For example, if the row is rebound from cover A to cover B before A loads,
	 * the tag then reads B and A's result is dropped.
	 */
	private void updateImage(final Handler handler, final PodcastHeader metaHeader, final Podcast data, final int imageViewId) {
		// clear image
		viewContainer.setTag(imageViewId, data.isAd() ? data.getBannerContent() : data.getImageUrl());
		viewContainer.setImageResource(imageViewId, R.drawable.univision_placeholder);

		ImageUtils.updateImage(handler, data.getImageCache(), data.isAd() ? data.getBannerContent() : data.getImageUrl(), new Runnable() {

			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (viewContainer.getTag(imageViewId) instanceof String) {
							// for item or ad
							if (StringUtils.equals(data.isAd() ? data.getBannerContent() : data.getImageUrl(),
									(String) viewContainer.getTag(imageViewId))) {
								Bitmap bitmap = data.getImageCache().getBitmap();

								if (bitmap == null) {
									// isNull marks an image that should stay as the placeholder.
									// Any other missing bitmap is retried after 800 ms, as long as
									// the row still shows the same Podcast object.
									if (data.getImageCache().isNull()) {
										// bitmap is empty and filtered
									} else {
										// bitmap is not empty, but not
										// shown
										LogFactory.get().e(PodcastListItem.class, "bitmap is empty");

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

			// open PlaylistActivity
			Intent activityIntent = new Intent(context, PlaylistActivity.class);
			// A normal podcast opens PlaylistActivity with its next screen URL, first line and
			// cover URL, so the next screen can show the same name and art.
			activityIntent.putExtra("contentId", 1014);
			activityIntent.putExtra("contentUrl", getListData().getNextScreenUrl());
			activityIntent.putExtra("contentName", getListData().getLine1());
			activityIntent.putExtra("contentImageUrl", getListData().getImageUrl());
			context.startActivity(activityIntent);
		}
	}
}
