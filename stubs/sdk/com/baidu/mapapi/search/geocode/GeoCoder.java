// Stand-in for the map-search SDK's geocoder: the app sets a listener but issues no request, so nothing is kept.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
    }

    public void destroy() {
    }
}
