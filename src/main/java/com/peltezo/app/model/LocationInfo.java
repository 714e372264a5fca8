/*
 * Plain data holder for coordinates kept as strings, plus area and city.
 */
package com.peltezo.app.model;

public class LocationInfo {
    public String longitude;
    public String latitude;

    public String area;
    public String city;
}
