package com.syrotro.gcloud.msdk;

import android.content.Intent;
import android.util.SparseArray;

import com.syrotro.gcloud.msdk.core.interfaces.IActivityEventHandler;

import java.util.function.Consumer;

/**
 * Hands the host activity's onActivityResult and onDestroy to the handlers waiting in
 * mActivityMessageQueue.
 */
public class FacebookLifeCycleObserver {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        forEachHandler(handler -> handler.onActivityResult(requestCode, resultCode, data));
    }

    public static void onDestroy() {
        forEachHandler(IActivityEventHandler::onDestroy);
    }

    /**
     * A handler may delete itself while it is called, so a copy of the queue is walked.
     */
    private static void forEachHandler(Consumer<IActivityEventHandler> call) {
        SparseArray<IActivityEventHandler> handlers = mActivityMessageQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            call.accept(handlers.valueAt(i));
        }
    }
}
