// Stand-in for the map-search SDK's place search: asks Android's Geocoder for "<city> <keyword>" and hands
// the places found (NO_ERROR), none (RESULT_NOT_FOUND) or a failed lookup (NETWORK_ERROR) to the listener
// on the main thread.
package com.baidu.mapapi.search.poi;

import android.location.Address;

import com.baidu.mapapi.GeocoderBridge;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        GeocoderBridge.byName(option.city, option.keyword, option.pageCapacity, new GeocoderBridge.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                if (listener == null) {
                    return;
                }
                List<PoiInfo> pois = new ArrayList<PoiInfo>();
                if (addresses != null) {
                    for (Address address : addresses) {
                        PoiInfo poi = new PoiInfo();
                        poi.location = new LatLng(address.getLatitude(), address.getLongitude());
                        pois.add(poi);
                    }
                }
                // Any failed Geocoder lookup, whether from the network or not, comes out as
                // NETWORK_ERROR here, while the SDK reports finer codes.
                SearchResult.ERRORNO error = addresses == null ? SearchResult.ERRORNO.NETWORK_ERROR
                        : pois.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR;
                listener.onGetPoiResult(new PoiResult(error, pois));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
