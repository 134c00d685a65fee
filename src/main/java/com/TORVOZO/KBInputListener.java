/*
 * Text watcher that also receives a completion callback, cancelled or not.
 */
package com.TORVOZO;

import android.text.TextWatcher;

public interface KBInputListener extends TextWatcher {

    // Platform Hooks.
    void onTextCompleted(boolean wasCanceled);

}
