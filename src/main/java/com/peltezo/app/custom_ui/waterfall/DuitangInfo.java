package com.peltezo.app.custom_ui.waterfall;

/**
 * One item of the waterfall: its thumbnail and size, seller, favourite count, price, guid and
 * up to three tags.
 */
public class DuitangInfo {

    public String ID;
    public String userThumbnail;
    public int facvo;
    public int price;
    public String guid;
    public String tag1;
    public String tag2;
    public String tag3;

    private String isrc;
    private int height;
    private int width;

    public String getIsrc() {
        return isrc;
    }

    public void setIsrc(String isrc) {
        this.isrc = isrc;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
