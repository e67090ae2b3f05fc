package com.mellelia.eng.alwayshome.client.usage.http;

/**
 * The account backend's usage calls; the app makes none yet.
 */
public interface UsageHttpService {
}
