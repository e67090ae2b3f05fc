package com.mellelia.eng.alwayshome.client.model;

/**
 * Startup guide: how many pages there are and the image URL of each.
 */
public class GuidPage {
    /**
     * total_pages is a string, not a number; there are at most four page slots.
     */
    public String total_pages;
    public String page1;
    public String page2;
    public String page3;
    public String page4;
}
