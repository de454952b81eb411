/*
 * Shows one podcast's title, description, cover and audio player, filling what it can from intent
 * extras and fetching the rest from the server. onCreate builds the view container, handler and
 * audio controller, then initScreen shows placeholders and reads the extras; a missing image,
 * description or audio URL sets needLoadDetails, and then one details request is sent. The answer
 * is posted to the handler, where updateScreen fills only the parts whose flags are set and resets
 * the audio track and text colours. Covers go through updateImage, which tags the image view with
 * its URL so only the latest request draws.
 */
package com.mirabex.uv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mirabex.utils.BitmapUtils;
import com.mirabex.utils.ColorUtils;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.PodcastDetails;
import com.mirabex.uv.controller.AudioTrackController;
import com.mirabex.uv.list.items.PodcastsListItem;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageCache;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.facebook.android.R;

public class PodcastDetailsActivity extends BaseExtendedActivity {
    /**
     * Set when any of the image, description or audio extras is missing, and decides whether the
     * details request is sent at all.
     */
    private boolean needLoadDetails = false;
    /**
     * Set only when the image URL extra is missing, so updateScreen loads the fetched cover
     * instead.
     */
    private boolean needLoadImage = false;
    /**
     * Set only when the description extra is missing, so a description passed in the intent is
     * never replaced by the fetched text.
     */
    private boolean needLoadDescription = false;
    /**
     * Wraps the decor view; every widget change in this screen goes through it by view id.
     */
    private ViewContainer viewContainer;
    private Handler handler;
    /**
     * Shared by every updateImage call; the completion callback reads its result through getBitmap
     * and isNull.
     */
    private ImageCache<String> imageCache;
    private AudioTrackController audioTrackController;

    private ProgressDialog progressDialog;
    /**
     * Key passed to launchActivity when the share screen is opened.
     */
    protected static final String SHARE_CODE_ACTIVITY_ID = "SHARE_CODE_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewContainer = new ViewContainer(getWindow().getDecorView());
        handler = new Handler();
        // Built before initScreen, which may set its track URL right away from the intent.
        audioTrackController = new AudioTrackController(this, handler, viewContainer.getView(R.id.audio_control), getString(R.string.podcast_play_context));
        audioTrackController.setTextColor(Color.WHITE);
        imageCache = new ImageCache<String>();
        initScreen();
    }

    @Override
    protected void onDestroy() {
        // Drops pending image retries and result posts, which would outlive the screen.
        handler.removeCallbacksAndMessages(null);
        // Unbound after the handler is cleared, so no posted result can reach the controller
        // afterwards.
        audioTrackController.unbind();
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.id.content;
    }

    private void initScreen() {
        // Share stays disabled while its listener is being wired, then is enabled again below.
        viewContainer.setEnabled(R.id.share,false);


        viewContainer.setText(R.id.title,"");
        viewContainer.setText(R.id.details,"");
        // Placeholder cover; the cast needs the no_cover resource to be a bitmap drawable.
        Drawable dr = getResources().getDrawable(R.drawable.no_cover);
        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
        viewContainer.setImageBitmap(R.id.image,bitmap);


        viewContainer.firstTimeSetOnClickListener(R.id.playlist_backButton, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Header and title both start from the contentName extra; updateScreen may later replace
        // the title with the show name.
        viewContainer.setText(R.id.playlist_title, getIntent().getStringExtra("contentName"));

        viewContainer.setText(R.id.title, getIntent().getStringExtra("contentName"));
        viewContainer.setOnClickListener(R.id.share,new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(PodcastDetailsActivity.this, ShareCodeActivity.class);
                // Only the name is handed to the share screen.
                i.putExtra(ShareCodeActivity.TRACK_NAME_PARAMETER, getIntent().getStringExtra("contentName"));
                launchActivity(SHARE_CODE_ACTIVITY_ID,i);
                
            }
        });
        viewContainer.setEnabled(R.id.share,true);
        
        viewContainer.setTextColor(R.id.title, Color.WHITE);
        // Example: extras with an image URL and a description but no audio URL set only
        // needLoadDetails, so the fetched data changes the title, colours and audio but keeps the
        // given cover and text.
        if (getIntent().hasExtra("contentImageUrl")) {
            updateImage(getIntent().getStringExtra("contentImageUrl"), R.id.image);
        } else {
            needLoadDetails = true;
            needLoadImage = true;
        }
        if (getIntent().hasExtra("contentDescription")) {
            viewContainer.setText(R.id.details, getIntent().getStringExtra("contentDescription"));
        } else {
            needLoadDetails = true;
            needLoadDescription = true;
        }
        if (getIntent().hasExtra("contentAudioUrl")) {
            audioTrackController.setAudioTrackUrl(getIntent().getStringExtra("contentAudioUrl"), getIntent().getStringExtra("contentName"));
        } else {
            needLoadDetails = true;
        }
        if (needLoadDetails) {
            // The contentUrl extra is read only when some other extra is missing.
            final String url = getIntent().getStringExtra("contentUrl");
            MirabexHttpUtils.getPodcastDetails(url, new SingleAsyncCallback<PodcastDetails>(PodcastDetails.template) {
                @Override
                public void onResult(final PodcastDetails singleEntity) {
                    // The callback may run off the UI thread, so view changes are posted to the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The screen was left before the answer came.
                            if (isFinishing()) {
                                return;
                            }
                            hideProgressDialog();
                            updateScreen(singleEntity);
                        }
                    });
                }

                @Override
                public void onError(String error, Throwable e) {
                    LogFactory.get().e(PodcastDetailsActivity.class, error, e);
                    PodcastDetailsActivity.this.handler.post(new Runnable() {
                        public void run() {
                            // The screen was left before the answer came: no dialog on its window.
                            if (isFinishing()) {
                                return;
                            }
                            hideProgressDialog();
                            // Either the OK button or cancelling the dialog closes the screen,
                            // since it has nothing to show.
                            new AlertDialog.Builder(PodcastDetailsActivity.this)
                                .setMessage(R.string.podcast_detail_cant_retrieve_data)
                                .setCancelable(true)
                                    .setNeutralButton(R.string.info_fav_ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                .show();
                        }

                    });

                }
            });
            // Shown after the request is started and hidden by the result or error runnable on the
            // handler.
            showProgressDialog();
        }
    }

    /**
     * The title and its colour are always replaced with the fetched show name and info colour; the
     * description and cover change only when their flags are set.
     */
    protected void updateScreen(PodcastDetails podcastDetails) {
        // Combines the info text colour with its separate alpha value.
        int textColor = ColorUtils.mixColorWithAlpha(podcastDetails.getInfoTextColor(), podcastDetails.getInfoTextColorAlpha());
        viewContainer.setText(R.id.title, podcastDetails.getShowName());
        viewContainer.setTextColor(R.id.title, textColor);
        if (needLoadDescription) {
            // Falls back to the display artist when the more-info text is empty.
            if (StringUtils.isEmpty(podcastDetails.getMoreInfo())) {
                viewContainer.setText(R.id.details, podcastDetails.getDisplayArtist());
            } else {
                viewContainer.setText(R.id.details, podcastDetails.getMoreInfo());
            }
        }
        if (needLoadImage) {
            updateImage(podcastDetails.getCoverArtLarge(), R.id.image);
        }
        // The fetched audio source replaces any URL that was set from the extras.
        audioTrackController.setTextColor(textColor);
        audioTrackController.setAudioTrackUrl(podcastDetails.getAudioSrc(),podcastDetails.getShowName());
    }

    /**
     * Shows the placeholder, loads url into imageCache through ImageUtils, and draws the result
     * cropped square once it is ready.
     */
    private void updateImage(final String url, final int imageViewId) {
        viewContainer.setImageResource(imageViewId, R.drawable.no_cover);
        // The tag marks the latest requested URL; the callback ignores results for any other URL,
        // so an older load cannot overwrite a newer cover.
        viewContainer.setTag(imageViewId, url);

        ImageUtils.updateImage(handler, imageCache, url, new Runnable() {
            public void run() {
                if (url.equals(viewContainer.getTag(imageViewId))) {
                    Bitmap bitmap = imageCache.getBitmap();
                    // A null bitmap while the cache is not marked null is retried 500 ms later by
                    // calling updateImage again; a cache marked null leaves the placeholder.
                    if (bitmap == null) {
                        if (!imageCache.isNull()) {
                            LogFactory.get().e(PodcastsListItem.class, "bitmap is empty");
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    updateImage(url, imageViewId);
                                }
                            }, 500);
                        }
                    } else {
                        viewContainer.setImageBitmap(imageViewId, BitmapUtils.returnSquareBitmap(bitmap));
                    }
                }
            }
        });
    }

    protected int getExtendedActivityLayoutId() {
        return R.layout.podcast_details;
    }

    /**
     * Despite its name, only shows the inline progress bar; no dialog is created.
     */
    protected void showProgressDialog() {
        viewContainer.setVisibility(R.id.progress_bar, View.VISIBLE);
    }

    protected void hideProgressDialog() {
        viewContainer.setVisibility(R.id.progress_bar, View.GONE);
    }

}
