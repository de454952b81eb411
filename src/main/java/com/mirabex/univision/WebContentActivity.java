/*
 * Shows a web page from the "content_url" extra in a transparent WebView with JavaScript enabled,
 * and hides the progress bar when a page finishes. Its WebViewClient hands RTSP links to video
 * files to VideoPodcastActivity instead of loading them. A close image finishes the activity. A
 * share image, visible only when the share extra is true, opens a dialog that offers the page URL
 * by browser and, when the email extra is true, by email.
 */
package com.mirabex.univision;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvazo.utils.IntentUtils;
import com.norvazo.utils.LayoutUtils;
import com.norvazo.utils.StringUtils;

import java.util.List;

public class WebContentActivity extends Activity {
	public static final String CONTENT_URL = "content_url";
	public static final String CONTENT_SHOW_SHARE = "content_url_share";
	public static final String SHOW_EMAIL_LINK = "show_email_link";

    /**
     * Compared case-insensitively against the last path segment of RTSP links.
     */
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mov", ".3gp"};
    private static final String RTSP_PROTO = "rtsp";

	private WebView contentView;
    private ProgressBar progressBar;
    private ImageView imgClose;
    private ImageView imgShare;

    /**
     * The loaded URL, which is also the link shared by email or opened in a browser from the share
     * dialog.
     */
    private String contentUtl;
	private boolean showEmailLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webinfo_activity);

        final Intent intent = getIntent();
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		contentView = (WebView) findViewById(R.id.content);
		contentView.setBackgroundColor(Color.TRANSPARENT);
		
		contentUtl = intent.getStringExtra(CONTENT_URL);
		
		
		WebSettings settings = contentView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginsEnabled(true);
		
		contentView.setWebViewClient(new CallbackWebViewClient());
		contentView.loadUrl(contentUtl);

        showEmailLink = intent.getBooleanExtra(SHOW_EMAIL_LINK, false);

        // Both getters are called so that their click listeners are attached even if the share
        // image is then hidden.
        getCloseButton();
        getShareButton();

        if(!intent.getBooleanExtra(CONTENT_SHOW_SHARE, false)) {
            getShareButton().setVisibility(View.GONE);
        }
	}
	
	/**
	 * Looks up the view and attaches its listener on the first call only; later calls return the
	 * cached view.
	 */
	private ImageView getCloseButton() {
		if (imgClose == null) {        	
			imgClose = (ImageView) findViewById(R.id.close);
			imgClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					finish();
				}
			});
        }
    	return imgClose;
	}
	
	private ImageView getShareButton() {
		if (imgShare == null) {        	
			imgShare = (ImageView)findViewById(R.id.share);
			imgShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showShareDialog();
				}			
			});
        }
    	return imgShare;
	}

    private class CallbackWebViewClient extends WebViewClient {		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);	        
	        // Hidden after any page finishes, including later pages the user navigates to.
	        progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            final Uri uri = Uri.parse(url);
            final String proto = uri.getScheme();
            final List<String> pathSegments = uri.getPathSegments();

            if (StringUtils.isNotEmpty(proto) && (pathSegments.size() > 0) && RTSP_PROTO.equals(proto.toLowerCase())) {
                final String fileName = pathSegments.get(pathSegments.size() - 1).toLowerCase();

                boolean found = false;
                for (int i =0; i < VIDEO_EXTENSIONS.length; i++) {
                    if(fileName.endsWith(VIDEO_EXTENSIONS[i])) {
                        found = true;
                        break;
                    }
                }


                if (found) {
                    result = true;
                    Intent vpodcast = new Intent(WebContentActivity.this, VideoPodcastActivity.class);
                    vpodcast.putExtra(VideoPodcastActivity.URI_PARAMETER, url);
                    startActivity(vpodcast);
                }
            }

            return result;
		}
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 and adds each of address, subject and text
     * only when it is non-empty; the share dialog passes null for the address, so none is filled
     * in. The chooser is titled from send_mail, and if no app can handle it a short toast from
     * no_email is shown instead.
     */
    private void sendEmail(Context context, String mailAddr, String subject, String text){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        if (StringUtils.isNotEmpty(mailAddr)) {
            // Add extra field
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailAddr });
        }

        if (StringUtils.isNotEmpty(subject)) {
            // Add extra field
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        if (StringUtils.isNotEmpty(text)) {
            // Add extra field
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }

        try {
            context.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, getResources().getString(R.string.no_email), Toast.LENGTH_SHORT).show();
        }
    }

	private void showShareDialog() {
		// Builds a dialog from the sharedialog layout; each button's click does its action and
		// then dismisses the dialog.
		View view = LayoutUtils.loadLayout(this, R.layout.sharedialog);
		final Dialog d =
				new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.title_share_dialog))
                        .setView(view)
                        .create();				
		
		Button email = (Button)view.findViewById(R.id.email);
		
        // The email button is hidden unless the SHOW_EMAIL_LINK extra was true, while the browser
        // button is always wired.
        if (showEmailLink) {
        	email.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendEmail(WebContentActivity.this, null, getString(R.string.share_link_subj), contentUtl);
					d.dismiss();
				}
			});
        } else {
        	email.setVisibility(View.GONE);
        }

        Button browser = (Button)view.findViewById(R.id.browser);        
          	browser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    IntentUtils.openBrowser(WebContentActivity.this, contentUtl);
					d.dismiss();
				}
			});
        
		d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		d.show();
	}
}
