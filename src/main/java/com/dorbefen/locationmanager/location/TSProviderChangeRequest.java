package com.dorbefen.locationmanager.location;

import android.content.Context;

/**
 * Asks for the current position when the location providers change; nobody waits for its answer.
 */
public class TSProviderChangeRequest extends TSLocationRequest {
    private TSProviderChangeRequest() {
        super(null);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TSProviderChangeRequest build() {
            return new TSProviderChangeRequest();
        }
    }
}
