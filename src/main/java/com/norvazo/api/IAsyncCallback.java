/*
 * A request reports to one method: onResult with the body, otherwise onError.
 */
package com.norvazo.api;

/**
 * Receives the raw answer of a request, or its error, on the thread that ran the request.
 */
public interface IAsyncCallback {

    void onResult(String result);

    void onError(String errorText, Throwable e);
}
