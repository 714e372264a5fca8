/*
 * Real-name verification request body, which VerifyUploadPhotoActivity fills and serializes with
 * Gson.
 */
package com.peltezo.app.model;

import java.util.HashMap;

public class VerifyIDCardInfo {
    public String card_num;
    /**
     * Keys "front" and "back" hold the uploaded image URLs.
     */
    public HashMap<String, String> pic_urls = new HashMap<String, String>();
    public String true_name;
    public String session;
}
