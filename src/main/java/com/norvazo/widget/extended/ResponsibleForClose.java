/*
 * Lets a hosted child handle back itself instead of being popped.
 */
package com.norvazo.widget.extended;

public interface ResponsibleForClose {
    public void closeActivity();
}
