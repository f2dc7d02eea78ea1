package com.dorbefen.locationmanager.adapter.callback;

/**
 * Answers a request that succeeds or fails with a message.
 */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
