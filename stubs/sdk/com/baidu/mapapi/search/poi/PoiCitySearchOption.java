// Stand-in for the map-search SDK's in-city place search request.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    int pageCapacity = 10;
    String city;
    String keyword;

    public PoiCitySearchOption pageCapacity(int pageCapacity) {
        this.pageCapacity = pageCapacity;
        return this;
    }

    public PoiCitySearchOption city(String city) {
        this.city = city;
        return this;
    }

    public PoiCitySearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }
}
