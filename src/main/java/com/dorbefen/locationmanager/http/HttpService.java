/*
 * Uploads stored location records to a configured HTTP endpoint, one at a time or in batches,
 * through one process-wide instance. A sync starts from flush(), from a config-change event or
 * from a connectivity event. The busy flag lets only one sync run at a time, and the work moves
 * onto the shared thread pool. Each request is enqueued on OkHttp with a SyncCallback, whose
 * result goes to onSingleResult or onBatchResult: success deletes the sent records and fetches the
 * next ones, while failure unlocks them and ends the sync. When the store yields nothing more,
 * finishFlush hands the records collected as sent to the waiting callbacks on the UI handler.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.LocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.SensorUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.logger;

public class HttpService {
    /**
     * Created lazily: getInstance checks it without locking, and createInstance repeats the null
     * check under the class lock so a caller that lost the race returns the object already made.
     */
    private static HttpService instance = null;

    private Context context;
    /**
     * Collects every record confirmed by the server during the current chain of requests;
     * finishFlush copies it for the success callbacks and then empties it.
     */
    private List<LocationModel> sentLocations = new ArrayList<>();
    private final OkHttpClient httpClient;
    /**
     * True from the moment flush() starts a sync until endSync() runs, whether the sync ended by
     * draining the store or by a failed request.
     */
    private Boolean busy = false;
    /**
     * Callbacks waiting on the sync in progress; they are only touched inside synchronized
     * methods, and endSync hands them all over at once.
     */
    private final List<TSSyncCallback> syncCallbacks = new ArrayList<>();

    private static final String configKey = HttpResponse$HttpResponse.run(HttpResponse$HttpService.a(""));

    /**
     * Default body type for each request; buildRequest swaps it for the value of a matching
     * configured header.
     */
    public static final MediaType JSON = MediaType.parse(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));

    public static HttpService getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized HttpService createInstance(Context context) {
        if (instance == null) {
            instance = new HttpService(context.getApplicationContext());
        }
        return instance;
    }

    private HttpService(Context context) {
        this.context = context.getApplicationContext();

        // Redirects are not followed automatically, so 3xx responses reach
        // SyncCallback.onResponse, which decides whether to resend.
        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();

        EventBus eventBus = EventBus.getDefault();
        // The guard keeps a second register call from failing if this object is already
        // subscribed.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);

        // Runs only when one specific config entry has changed, and then only with a URL set,
        // auto-sync on and a connected active network.
        if (config.isDirty(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")))) {
            if (config.hasUrl() && config.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConnectivityChange(ConnectivityChangeEvent event) {
        // The event itself reports the connection, so unlike onConfigChange there is no separate
        // isNetworkAvailable check here.
        if (event.hasConnection()) {
            TSConfig config = TSConfig.getInstance(context);
            if (config.getAutoSync() && config.hasUrl()) {
                flush();
            }
        }
    }

    /**
     * Executes a sync operation.
     * @param callback: notified with the synced locations on success, or with the response text on failure;
     *                  while a sync runs, with the result of that sync
     */
    public synchronized void flush(TSSyncCallback callback) {
        // The callback is queued before flush() runs. If a sync is already running, flush()
        // returns at once, and this callback still receives that sync's result because endSync
        // hands over every queued callback. Example: flush(cb1) starts a sync, flush(cb2) arrives
        // mid-run, and both get the same list.
        syncCallbacks.add(callback);
        flush();
    }

    /**
     * Executes a sync operation.
     *
     */
    public synchronized void flush() {
        // A second request while a sync runs is only logged; the running sync keeps fetching
        // records until the store is empty, so records added meanwhile can still be picked up.
        if (busy) {
            logger.info(TSLog.info(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a(""))));
            return;
        }
        busy = true;

        logger.debug(TSLog.header(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a(""))));

        // The database reads and request building run on the pool, so callers, including the UI
        // thread, return right away; the batch setting is read again at run time.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            public void run() {
                TSConfig config = TSConfig.getInstance(context);

                if (config.getBatchSync()) {
                    flushBatch();
                } else {
                    flushSingle();
                }
            }
        });
    }

    private void flushSingle() {
        // Takes the first stored record; after a success onSingleResult calls back here, so
        // records go out one request at a time until first() returns null.
        LocationModel locationModel = BackgroundGeolocation.getLocationDAO(context).first();
        if (locationModel != null) {
            String url = TSConfig.getInstance(context).getUrl();
            sendLocation(url, locationModel);
        } else {
            finishFlush();
        }
    }

    private void flushBatch() {
        TSConfig config = TSConfig.getInstance(context);
        // Fetches up to the configured batch size and locks those rows; onBatchResult deletes them
        // on success or unlocks them on failure. For example, with a batch size of 100 and 250
        // stored records taken in full batches, the loop would send 100, 100 and 50, then find
        // none and finish.
        List<LocationModel> locationModels = BackgroundGeolocation.getLocationDAO(context).allWithLocking(config.getMaxBatchSize());
        if (locationModels.size() > 0) {
            String url = config.getUrl();
            sendBatch(url, locationModels);
        } else {
            finishFlush();
        }
    }

    private void sendLocation(String url, LocationModel locationModel) {
        TSConfig config = TSConfig.getInstance(context);

        logger.info(TSLog.notice(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + config.getMethod().toUpperCase() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + locationModel.getUUID()));
        try {
            Object json = locationModel.getJson();

            String rootProperty = config.getHttpRootProperty();
            JSONObject params = config.getParams();

            // When the root property equals the special value, the record's JSON is sent
            // unwrapped; params can only be merged into it when it is a JSONObject, and otherwise
            // they are dropped with a warning.
            if (rootProperty.equalsIgnoreCase(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")))) {
                if (json instanceof JSONObject) {
                    if (params != null) {
                        json = SensorUtils.merge((JSONObject) json, params);
                    }
                } else if (params != null) {
                    logger.warn(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));
                }
            } else {
                // Otherwise the record is wrapped under the root property, e.g. a root property of
                // "location" gives {"location": <record>}, and the params are merged into that
                // wrapper.
                JSONObject root = new JSONObject();
                root.put(rootProperty, json);
                if (params != null) {
                    root = SensorUtils.merge(root, params);
                }
                json = root;
            }
            httpClient
                    .newCall(buildRequest(url, json.toString()))
                    .enqueue(new SyncCallback(locationModel));
        } catch (JSONException | IllegalArgumentException e) {
            logger.error(TSLog.error(e.getMessage()));
            // A body or request that cannot be built is reported like a network failure, with code
            // 0 and the exception message, so the record is unlocked and the sync ends.
            onSingleResult(new HttpResponse(0, e.getMessage()), locationModel);
            e.printStackTrace();
        }
    }

    private void sendBatch(String url, List<LocationModel> locationModels) {
        TSConfig config = TSConfig.getInstance(context);

        logger.info(TSLog.notice(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + config.getMethod().toUpperCase() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + locationModels.size() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a(""))));

        // Each record's JSON becomes one array element, in the order the DAO returned the records.
        JSONArray rootArray = new JSONArray();
        for (LocationModel locationModel : locationModels) {
            rootArray.put(locationModel.getJson());
        }

        try {
            Object json;
            JSONObject params = config.getParams();
            String rootProperty = config.getHttpRootProperty();

            // A bare array has no keys to merge params into, so in this case params are only
            // warned about.
            if (rootProperty.equalsIgnoreCase(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")))) {
                json = rootArray;
                if (params != null) {
                    logger.warn(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));
                }
            } else {
                JSONObject rootObject = new JSONObject();
                rootObject.put(rootProperty, rootArray);
                if (params != null) {
                    rootObject = SensorUtils.merge(rootObject, params);
                }
                json = rootObject;
            }
            httpClient
                    .newCall(buildRequest(url, json.toString()))
                    .enqueue(new SyncCallback(locationModels));
        } catch (JSONException|IllegalArgumentException e) {
            logger.error(TSLog.error(e.getMessage()));
            onBatchResult(new HttpResponse(0, e.getMessage()), locationModels);
            e.printStackTrace();
        }
    }

    private Request buildRequest(String url, String json) throws JSONException {
        TSConfig config = TSConfig.getInstance(context);

        Request.Builder builder = new Request.Builder().url(url);

        MediaType mediaType = JSON;
        JSONObject headers = config.getHeaders();
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A header whose name matches this fixed key also sets the body's media type;
                // since every header is still copied onto the builder, the header and the body
                // type stay consistent.
                if (key.equalsIgnoreCase(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")))) {
                    mediaType = MediaType.parse(headers.getString(key));
                }
                if (key != null) {
                    builder.header(key, headers.getString(key));
                }
            }
        }

        // The HTTP method comes from config, so the same body can go out with whatever method is
        // configured.
        builder.method(config.getMethod(), RequestBody.create(mediaType, json));

        return builder.build();
    }

    public boolean isBusy() { return busy; }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The result is false when there is no active network at all, not only when one is
        // disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void onBatchResult(final HttpResponse response, List<LocationModel> locationModels) {
        // Every result, success or failure, goes out on the event bus before the store is changed.
        EventBus.getDefault().post(response);

        LocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (response.isSuccess()) {
            for (LocationModel locationModel : locationModels) {
                sentLocations.add(locationModel);
            }
            // Sent rows are deleted before the next batch is fetched, so the following
            // allWithLocking call does not return them again.
            locationDAO.destroyAll(locationModels);

            flushBatch();
        } else {
            // Unlocking makes the rows available to the next sync, which will send them again.
            locationDAO.unlock(locationModels);

            // The failure ends the whole sync: busy is cleared, and every waiting callback
            // receives the response text on the UI handler instead of a list.
            final List<TSSyncCallback> callbacks = endSync();
            if (!callbacks.isEmpty()) {
                BackgroundGeolocation.getUiHandler().post(new Runnable(){
                    public void run() {
                        for (TSSyncCallback syncCallback : callbacks) {
                            syncCallback.onFailure(response.responseText);
                        }
                    }
                });
            }
        }
    }

    private void onSingleResult(final HttpResponse response, LocationModel locationModel) {
        EventBus.getDefault().post(response);

        LocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (response.isSuccess()) {
            sentLocations.add(locationModel);
            locationDAO.destroy(locationModel);

            // The next record is sent from this callback's thread, so one sync is a chain of
            // single requests that ends only in finishFlush or in a failure.
            flushSingle();
        } else {
            locationDAO.unlock(locationModel);

            final List<TSSyncCallback> callbacks = endSync();
            if (!callbacks.isEmpty()) {

                BackgroundGeolocation.getUiHandler().post(new Runnable(){
                    public void run() {
                        for (TSSyncCallback syncCallback : callbacks) {
                            syncCallback.onFailure(response.responseText);
                        }
                    }
                });
            }
        }
    }


    private void finishFlush() {
        // The copy is taken before clearing, so the callbacks run later on the UI thread with a
        // list that the next sync cannot alter.
        final List<LocationModel> sentLocationsCopy = new ArrayList<>(sentLocations);
        sentLocations.clear();
        final List<TSSyncCallback> callbacks = endSync();

        if (!callbacks.isEmpty()) {
            BackgroundGeolocation.getUiHandler().post(new Runnable(){
                public void run() {
                    for (TSSyncCallback syncCallback : callbacks) {
                        syncCallback.onSuccess(sentLocationsCopy);
                    }
                }
            });
        }
    }

    /**
     * Ends the sync: no longer busy, and hands over the callbacks that wait for its result.
     */
    private synchronized List<TSSyncCallback> endSync() {
        // Copying and clearing under the same lock as flush() means a callback added concurrently
        // either joins this hand-over or waits for a new sync, never both.
        busy = false;
        List<TSSyncCallback> callbacks = new ArrayList<>(syncCallbacks);
        syncCallbacks.clear();
        return callbacks;
    }
    /**
     * Does **not** include 300 (multiple-choices)
     */
    private boolean isRedirect(Response response) {
        switch (response.code()) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case 307:	// Temporary redirect.
            case 308:	// Permanent redirect.
                return true;
            default:
                return false;
        }
    }

    /**
     * Practically, differentiates redirect values 301, 302 from 307 (Temporary Redirect) and 308 (Permanent Redirect)
     * For 307 & 308, we want to resend the request again to the new location.
     */
    private boolean isTemporaryRedirect(Response response) {
        switch (response.code()) {
            case 307:	// Temporary redirect.
            case 308:	// Permanent redirect.
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds redirect URL from 307, 308 responses: their location, absolute or relative to the request's URL.
     * Without a location that makes a URL it is "null", which the resend refuses as a failure.
     */
    private String getRedirectUrl(Response response) {
        HttpUrl oldUrl = response.request().url();
        String location = response.header(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));
        HttpUrl newUrl = (location != null) ? oldUrl.resolve(location) : null;

        return String.valueOf(newUrl);
    }

    /**
     * One instance is made per request and remembers the record or list it carries, so the result
     * can be routed to the matching handler.
     */
    private class SyncCallback implements Callback {
        private boolean batch = false;
        private List<LocationModel> locations;
        private LocationModel location;

        public SyncCallback(LocationModel locationModel) {
            location = locationModel;
        }
        public SyncCallback(List<LocationModel> locationModels) {
            locations = locationModels;
            batch = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse httpResponse;
            // Only 307, 308 redirects supported.
            if (isRedirect(response)) {
                // Its body is not read: release the connection.
                response.close();
                // 307 and 308 resend the same records to the resolved location; busy stays true
                // because the sync is not finished.
                if (isTemporaryRedirect(response)) {
                    String redirectUrl = getRedirectUrl(response);
                    logger.info(TSLog.info(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + response.code() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + redirectUrl));
                    // Re-send the location to new server.
                    if (batch) {
                        // The resend rebuilds the body from current config and enqueues a fresh
                        // SyncCallback; the rows locked for the batch stay locked across the
                        // redirect.
                        sendBatch(redirectUrl, locations);
                    } else {
                        sendLocation(redirectUrl, location);
                    }
                    // Return, don't continue processing.
                    return;
                } else {
                    // Other redirects (301, 302): don't bother attempting to send -- unsupported.
                    logger.error(TSLog.warn(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + response.code() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a(""))));
                    // A 301 or 302 is turned into a response with that status code, so it follows
                    // the failure path of the result handlers.
                    httpResponse = new HttpResponse(response.code(), response.code() + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")));
                }
            } else {
                int code = response.code();
                String responseText;
                try {
                    // Reading the body as a string consumes it; if reading fails, the status
                    // message stands in as the response text.
                    responseText = response.body().string();
                } catch (IOException e) {
                    responseText = response.message();
                }
                if (response.isSuccessful()) {
                    logger.info(TSLog.notice(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + code));
                } else {
                    logger.warn(TSLog.warn(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + code + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + response.message()));
                }
                httpResponse = new HttpResponse(code, responseText);
            }

            if (batch) {
                onBatchResult(httpResponse, locations);
            } else {
                onSingleResult(httpResponse, location);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            logger.warn(TSLog.warn(HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + 0 + HttpResponse$HttpResponse.run(HttpResponse$HttpService.a("")) + e.getMessage()));
            // Transport errors carry code 0 and the exception message, the same shape used when
            // the request could not be built.
            HttpResponse response = new HttpResponse(0, e.getMessage());
            if (batch) {
                onBatchResult(response, locations);
            } else {
                onSingleResult(response, location);
            }
        }
    };

    /**
     * Only ends the event-bus subscription, so config and connectivity events stop starting syncs;
     * a sync already running continues.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
