/*
 * Turns a layout resource into a detached view tree that the caller attaches itself.
 */
package com.norvazo.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class LayoutUtils {

    /**
     * Inflates the layout without a parent, so the result can become a list row, header or footer.
     */
    public static View loadLayout(Context context, int layoutId) {
        // With no root, the layout parameters of the layout's root are dropped.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
