package com.syrotro.gcloud.msdk.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.tools.IT;

/**
 * Opened by a tapped push notification: starts the notification's target activity, or the app's
 * launch activity, with the push extras, and closes.
 */
public class FirebasePushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String targetActivity = getIntent().getStringExtra("targetActivity");
        Intent intent = IT.isNonEmpty(targetActivity)
                ? new Intent().setClassName(this, targetActivity)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.putExtras(getIntent());
            startActivity(intent);
        }
        finish();
    }
}
