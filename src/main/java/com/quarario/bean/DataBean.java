/*
 * One product with id, name, unit price as a double, and description; ProductListBean carries a
 * list of these.
 */
package com.quarario.bean;

public class DataBean {

    private int id;
    private String name;
    private double unitPrice;
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public String getDescription() {
        return description;
    }
}
