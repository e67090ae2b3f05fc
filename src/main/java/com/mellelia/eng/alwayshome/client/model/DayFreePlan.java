/*
 * The free-day plan entry: whether it was used, its free hours, and the plan id as a string.
 */
package com.mellelia.eng.alwayshome.client.model;

public class DayFreePlan {
    public boolean used;
    public int free_hours;
    public String plan_id;
}
