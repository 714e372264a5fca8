/*
 * Data holder for an item being published, with its category, tags, images and thumbnails,
 * properties, price, logistics and auction flag.
 */
package com.peltezo.app.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class PublishOrder {
    public int duration;
    public String category; // 类别
    /**
     * Lists and prop start non-null, so callers can add to them directly.
     */
    public List<String> tags = new ArrayList<String>(); // 标签

    public int mini_thumbnail_h;
    public int mini_thumbnail_w;
    public int thumbnail_h;
    public int thumbnail_w;
    public List<ImageInfo> imgs = new ArrayList<ImageInfo>(); // 图片
    public PropInfo prop = new PropInfo(); // 属性

    public String mini_thumbnail; // 小缩略图
    public String thumbnail; // 缩略图

    public int true_price;
    public String logistis; // 物流
    public String title;
    /**
     * New orders default to auction mode unless this is cleared.
     */
    public boolean is_auction = true;
}
