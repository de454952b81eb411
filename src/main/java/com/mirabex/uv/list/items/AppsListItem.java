/*
 * Renders one App row with its name, description and a cover image, and opens the app's URL when
 * the row is selected. initLayout caches the three widgets once, and update refills them each time
 * the row is bound to another App. The cover loads asynchronously, and the image view's tag holds
 * the URL of the app now bound, so a late callback for a recycled row leaves the view alone.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.uv.api.App;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class AppsListItem extends SectionListItem<CachingListHeader, App>{
	
	private TextView name;
	private TextView description;
	private ImageView image;

	public AppsListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.applist_item;
	}

	@Override
	protected void initLayout() {
		name = (TextView) this.getView().findViewById(R.id.name);
		description = (TextView) this.getView().findViewById(R.id.description);
		image = (ImageView) this.getView().findViewById(R.id.image);
		
	}

	@Override
	public void update(final Handler handler, SectionAdapter<?, ?> adapter, CachingListHeader header, final App data) {
		super.update(handler, adapter, header, data);
		
		name.setText(data.getName());
		description.setText(data.getDescription());
		
		this.updateImage(handler, data);
	}
	
	private void updateImage(final Handler handler, final App data) {
		image.setBackgroundResource(R.drawable.no_cover);
		// A recycled row drops the previous app's cover, so the placeholder shows until this one loads.
		image.setImageDrawable(null);
		// The tag records which image URL this row now expects, and each callback below checks it
		// before touching the view.
		image.setTag(data.getImage());
		
		ImageUtils.updateImage(handler, data.getImageCache(), data.getImage(), new Runnable() {
			@Override
			public void run() {
				// Widget changes are posted through the handler so they run on that handler's
				// thread, not wherever the loader invokes this callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (data.getImage().equals(image.getTag())) {
							Bitmap bitmap = data.getImageCache().getBitmap();
							if (bitmap == null) {
								// A null bitmap with the cache marked null means there is no
								// image, so the placeholder stays and no retry is scheduled.
								if (data.getImageCache().isNull()) {
									return;
								}
								
								LogFactory.get().e(AppsListItem.class, "bitmap is empty");
									
								// retry until the cached bitmap becomes available
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The tag is checked again after the half-second delay, so
										// a row rebound to another app meanwhile does not reload
										// the old cover.
										if (data.getImage().equals(image.getTag())) {
											updateImage(handler, data);
										}
									}
								}, 500);
								
								return;
							}
							
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void onSelect() {
		// Apps without a URL do nothing on selection; otherwise an ACTION_VIEW intent lets the
		// system choose what opens the URL.
		if (StringUtils.isNotEmpty(this.getListData().getUrl())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getListData().getUrl()));
			this.getView().getContext().startActivity(intent);
		}
	}
}
