/*
 * Keeps a header view and its TabContent in step. select and unselect always change the header's
 * selected state, and without onlyControl they also show or hide the content view and notify it.
 * Focus and release reach only the content, and press reaches only the header.
 */
package com.norvazo.widget;

import android.view.View;

/**
 * A tab header view paired with its content. The header shows the state (selected, pressed);
 * the content is told about selection and focus unless only the control is to change.
 */
public class Tab {

    private final View tab;
    private final TabContent content;

    public Tab(View tab, TabContent content) {
        this.tab = tab;
        this.content = content;
    }

    public View getTab() {
        return tab;
    }

    /**
     * Asked of the content on every call rather than stored.
     */
    public View getDisplayedView() {
        return content.getView();
    }

    public void select(boolean onlyControl) {
        tab.setSelected(true);
        if (!onlyControl) {
            getDisplayedView().setVisibility(View.VISIBLE);
            content.onSelect();
        }
    }

    public void unselect(boolean onlyControl) {
        tab.setSelected(false);
        if (!onlyControl) {
            // GONE rather than INVISIBLE, so hidden content takes no layout space.
            getDisplayedView().setVisibility(View.GONE);
            content.onUnSelect();
        }
    }

    public void focus() {
        content.onFocus();
    }

    public void loseFocus() {
        content.onFocusLost();
    }

    public void press() {
        tab.setPressed(true);
    }

    public void unpress() {
        tab.setPressed(false);
    }

    public void release() {
        content.release();
    }
}
