package com.mellelia.eng.alwayshome.client.model.usage;

/**
 * Traffic figures of one period: one download and one upload value per hour, day of week or day
 * of month.
 */
public class UsageData {
    /**
     * Both arrays have one entry per slot of the period; the same index is the same slot.
     */
    public float[] download;
    public float[] upload;
}
