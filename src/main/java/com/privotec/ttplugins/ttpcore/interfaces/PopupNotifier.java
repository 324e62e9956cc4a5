package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Tells the host to pause while a popup covers the game and to resume after.
 */
public interface PopupNotifier {
    enum Action {
        PAUSE, RESUME
    }

    /**
     * source names the caller asking for the pause or resume.
     */
    void requestPopupAction(Action action, String source);
}
