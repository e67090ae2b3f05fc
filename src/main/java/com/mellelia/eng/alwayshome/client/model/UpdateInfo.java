package com.mellelia.eng.alwayshome.client.model;

import java.io.Serializable;

/**
 * The update server's answer: the current release, the oldest release still supported, and
 * whether the update is forced.
 */
public class UpdateInfo implements Serializable {
    public int code;
    public boolean isForce;
    public Version current;
    public Version latest_compatible;

    /**
     * Serializable too, since serializing UpdateInfo also serializes its Version fields.
     */
    public static class Version implements Serializable {
        public String number;
        public String url;

        @Override
        public String toString() {
            return number + " " + url;
        }
    }

    @Override
    public String toString() {
        return "UpdateInfo{code=" + code + ", isForce=" + isForce + ", current=" + current
                + ", latest_compatible=" + latest_compatible + "}";
    }
}
