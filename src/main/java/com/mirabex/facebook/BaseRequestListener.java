/*
 * Declares the one callback a finished Facebook request reports to; subclasses decide what to do
 * with the response and state.
 */
package com.mirabex.facebook;

/**
 * Base of the listeners told when a Facebook request completes, with its response text and the
 * state passed along with the request.
 */
public abstract class BaseRequestListener {

    public abstract void onComplete(String response, Object state);
}
