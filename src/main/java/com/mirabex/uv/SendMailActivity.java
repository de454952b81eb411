/*
 * Shows the share layout with only its Cancel button wired, which finishes the activity; the other
 * buttons in that layout get no listeners here.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.android.R;

public class SendMailActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_code_main);

		Button back = (Button) findViewById(R.id.Cancel);

		final Activity activity = this;

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

}
