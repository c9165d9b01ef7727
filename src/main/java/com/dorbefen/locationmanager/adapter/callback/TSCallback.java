/*
 * The outcome of an engine call that returns no value.
 */
package com.dorbefen.locationmanager.adapter.callback;

/** The result of an engine call that gives no value. */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
