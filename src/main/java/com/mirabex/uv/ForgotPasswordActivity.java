/*
 * Shows a fixed layout whose only wired control is a back button that finishes the activity,
 * returning to the screen beneath it.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.R;

/**
 * Tells a My Teams user how to get a new password. Opened from LoginActivity; back closes it.
 */
public class ForgotPasswordActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        findViewById(R.id.forgot_password_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
