/*
 * Told when an adapter's data request starts, completes or fails.
 */
package com.norvazo.widget.list;

public interface RequestListener {

    public void onRequestStart();

    public void onRequestComplete();

    public void onError(String message, Throwable throwable);

}
