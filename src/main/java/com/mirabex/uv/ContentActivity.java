/*
 * Shows a web page named in the launching intent, on a screen with a title bar. onCreate reads the
 * contentId and contentUrl extras and styles the title bar and back button by contentId. It then
 * shows a progress dialog and loads the URL into a WebView that is set up on first use, whose
 * page-finished callback dismisses that dialog. The view getters look up their views once and
 * cache them, and the back button getter also wires the button to finish the activity.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mirabex.uv.controller.Kernel;
import com.facebook.android.R;

public class ContentActivity extends Activity {

    private Button backButton;

    private TextView titleBarText;

    private View titleBar;

    private WebView contentView;

    private ProgressDialog progressDialog;

    private String contentData;

    private int contentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contentscreen);
	// Called for its side effect: looking up the back button attaches the finish listener even
	// when contentId matches neither case below.
	getBackButton();
	Kernel.get().getProfile();
	Intent intent = getIntent();
	// A missing extra gives 0, which matches no case in initScreenWithData.
	contentId = intent.getIntExtra("contentId", 0);
	contentData = intent.getStringExtra("contentUrl");
	initScreenWithData(contentId, contentData);
    }

    private void initScreenWithData(int contentId, String data) {
	// Only 1002 and 1006 restyle the bar, and 1002 takes its title from the contentName extra; any
	// other id leaves the title and button as the layout inflates them.
	switch (contentId) {
	case 1002:
	    getTitleBarText().setText(getIntent().getStringExtra("contentName"));
	    getBackButton().setBackgroundResource(R.drawable.back_selector);
	    getBackButton().setText(R.string.back_button);
	    break;
	case 1006:
	    getTitleBarText().setText(R.string.title_help);
	    getBackButton().setBackgroundResource(R.drawable.home);
	    getBackButton().setText("");
	    break;
	}
	showProgressDialog();
	getContentView().loadUrl(data);
    }

    /**
     * @return webview with loaded content (html)
     */
    public WebView getContentView() {
	if (contentView == null) {
	    contentView = (WebView) findViewById(R.id.content);
	    contentView.getSettings().setJavaScriptEnabled(true);
	    contentView.setWebViewClient(new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    // The dialog is created before loadUrl and dismissed here; because hideProgressDialog
		    // nulls the field, each later show builds a fresh dialog.
		    hideProgressDialog();
		}
	    });
	}

	return contentView;
    }

    protected void showProgressDialog() {
	if (progressDialog == null) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setCancelable(true);
	    progressDialog.setMessage(getString(R.string.loading_please_wait));
	}
	progressDialog.show();
    }

    protected void hideProgressDialog() {
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	}
    }

    /**
     * Method getTitleBar.
     * 
     * @return View
     */
    public View getTitleBar() {
	if (titleBar == null) {
	    titleBar = findViewById(R.id.playlist_titlebar);
	}
	return titleBar;
    }

    /**
     * @return back button view
     */
    public Button getBackButton() {
	if (backButton == null) {
	    backButton = (Button) findViewById(R.id.playlist_backButton);
	    backButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    finish();
		}
	    });
	}
	return backButton;
    }

    /**
     * @return title bar text view
     */
    public TextView getTitleBarText() {
	if (titleBarText == null) {
	    titleBarText = (TextView) findViewById(R.id.playlist_title);
	}
	return titleBarText;
    }

}
