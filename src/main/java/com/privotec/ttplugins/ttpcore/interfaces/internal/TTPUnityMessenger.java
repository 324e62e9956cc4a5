package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * Sends a message to the Unity side; handed in by the Unity host.
 */
public interface TTPUnityMessenger {
    /**
     * method names the Unity receiver and message its string payload; an empty message means no
     * data.
     */
    void unitySendMessage(String method, String message);
}
