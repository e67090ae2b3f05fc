package com.studio.autoupdate;

import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

/**
 * Hears the result of an update check: the state and, unless the check failed, the info.
 */
public interface UpdateListener {
    /**
     * info is left unset when the check failed, so read state before using it.
     */
    void onUpdateReturned(int state, UpdateInfo info);
}
