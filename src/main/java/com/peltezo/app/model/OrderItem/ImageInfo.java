/*
 * Width, height and name of one image attached to an order.
 */
package com.peltezo.app.model.OrderItem;

public class ImageInfo {
    public int w;
    public int h;
    public String name;
}
