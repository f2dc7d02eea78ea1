package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Answers a sync with the locations sent, or with the server's response text.
 */
public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);

    void onFailure(String error);
}
