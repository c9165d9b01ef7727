/*
 * HttpService posts one after each request; success means 2xx, and status 0 with exception text
 * means no HTTP answer came.
 */
package com.dorbefen.locationmanager.event;

/** The server's answer to one HTTP sync request. */
public final class HttpEvent {
    public final boolean success;
    public final int status;
    public final String responseText;

    public HttpEvent(boolean success, int status, String responseText) {
        this.success = success;
        this.status = status;
        this.responseText = responseText;
    }
}
