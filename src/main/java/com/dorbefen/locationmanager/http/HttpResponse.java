package com.dorbefen.locationmanager.http;

/**
 * The server's answer to a sync, posted on the EventBus.
 */
public class HttpResponse {
    public final int status;
    public final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
