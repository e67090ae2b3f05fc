package com.mellelia.eng.alwayshome.client.model;

/**
 * Backend hosts, comma separated.
 */
public class HostList {
    /**
     * Several hosts in one string; split it on commas to use them.
     */
    public String ip;
}
