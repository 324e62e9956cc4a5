package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

/**
 * The popup manager, handed in by the host: it may veto a popup and hears each one shown.
 */
public interface PopupMgr {
    /**
     * Asked before a popup of this type is shown; false stops it.
     */
    boolean shouldShow(TTPsourceType type);

    void onRequestShow(TTPsourceType type);

    void onShow(TTPsourceType type, String location, String network);

    void onClose(TTPsourceType type);

    void onShowFailed(TTPsourceType type);

    void onDidShow(TTPsourceType type);
}
