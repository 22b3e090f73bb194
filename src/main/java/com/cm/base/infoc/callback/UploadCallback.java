/*
 * Signals that a queued cache check has ended, whether or not the upload succeeded.
 */
package com.cm.base.infoc.callback;

public interface UploadCallback {

    void onComplete();
}
