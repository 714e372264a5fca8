// Stand-in for the map-search SDK's place of interest: where it is.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public LatLng location;
}
