/*
 * A traffic package as the backend lists it: id, name, description text and price.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

public class PackageDetail {
    public int id;
    public String name;
    public String remark;
    public double price;
}
