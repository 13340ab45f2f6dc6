/*
 * Fills the three text views of an about screen with the app name, the version name and code, and
 * the application id from the build config.
 */
package com.elderen.android.rmk.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elderen.android.rmk.BuildConfig;
import com.elderen.android.rmk.R;

/**
 * Окно «О приложении»: название, версия и идентификатор сборки.
 */
public class AboutAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which otherwise returns null, making the
        // setText calls below throw.
        setContentView(R.layout.activity_about_app);

        ((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_app_version)).setText(String.format("Версия %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        ((TextView) findViewById(R.id.tv_application_id)).setText(BuildConfig.APPLICATION_ID);
    }
}
