/*
 * HttpService posts it right after the http event when a sync gets 401 while a token was sent.
 */
package com.dorbefen.locationmanager.event;

/** The server's refusal of the authorization token that an HTTP sync sent. */
public final class AuthorizationEvent {
    public final int status;
    public final String response;

    public AuthorizationEvent(int status, String response) {
        this.status = status;
        this.response = response;
    }
}
