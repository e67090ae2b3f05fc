package com.mellelia.eng.alwayshome.client.user.activity;

/**
 * Called when the user changes an app's choice in the list.
 */
interface OnListener {
    /**
     * Takes no arguments, so which app changed is not passed along.
     */
    void onCall();
}
