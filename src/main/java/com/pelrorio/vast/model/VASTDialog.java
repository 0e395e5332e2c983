/*
 * Wraps the root step of a dialog tree in one immutable reference.
 */
package com.pelrorio.vast.model;

public class VASTDialog {
    public final VASTDialogStep rootStep;

    public VASTDialog(VASTDialogStep step) {
        this.rootStep = step;
    }
}
