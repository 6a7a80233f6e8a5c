/*
 * Plain holder of one goods item's ID, quality, currency, price, name, description and unit as
 * public fields, with a toString that lists all seven.
 */
package com.obnovan.mouse.bean;

public class GoodsInfo {
    public int id;
    public int quality;
    public int currency;
    public int price;
    public String name;
    public String desc;
    public String unit;

    @Override
    public String toString() {
        return "GoodsInfo{" +
                "id=" + id +
                ", quality=" + quality +
                ", currency=" + currency +
                ", price=" + price +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", unit='" + unit + '\'' +
                '}';
    }
}
