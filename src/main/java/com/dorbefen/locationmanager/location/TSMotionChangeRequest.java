/*
 * Wraps a location callback in a request that TSLocationManager queues and answers with the next
 * position it receives.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * Asks for the current position when the motion state changes.
 */
public class TSMotionChangeRequest extends TSLocationRequest {
    private TSMotionChangeRequest(TSLocationCallback callback) {
        super(callback);
    }

    public static class Builder {
        private TSLocationCallback callback;

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Without setCallback the callback is null, and the manager skips the request when the
         * result arrives.
         */
        public TSMotionChangeRequest build() {
            return new TSMotionChangeRequest(callback);
        }
    }
}
