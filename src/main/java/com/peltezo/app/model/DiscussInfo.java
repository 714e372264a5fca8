/*
 * Plain data holder for one discussion message, its author and creation time.
 */
package com.peltezo.app.model;

public class DiscussInfo {
    public String ID;
    public String asker_ID;
    public String thumbnail;
    public String message;
    public boolean is_answer;
    public long create_time;
}
