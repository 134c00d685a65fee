package com.syrotro.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * What an MSDK plugin waits for from the host activity.
 */
public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
