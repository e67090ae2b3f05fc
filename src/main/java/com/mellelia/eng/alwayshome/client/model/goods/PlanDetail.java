/*
 * A subscription plan from the plan list. It is Serializable so that it can travel as
 * PaySelectionActivity's "detail" extra.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

import java.io.Serializable;

public class PlanDetail implements Serializable {
    public int id;
    public String name;
    public String remark;
    public double price;
    public String plan_scope;
    public String pid;
}
