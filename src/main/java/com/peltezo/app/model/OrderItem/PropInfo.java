/*
 * Item properties of an order: size, brand, newness flag and original price.
 */
package com.peltezo.app.model.OrderItem;

public class PropInfo {
    public String size;
    public String brand;
    public String ps;
    public String is_new;
    public int original_price;
}
