// Stand-in for the map-search SDK's suggestion search: asks Android's Geocoder for "<city> <keyword>" and
// hands each place found to the listener on the main thread (key = feature name, else first address line;
// city = locality, else the requested city; district = sub-locality). A failed lookup gives no list.
package com.baidu.mapapi.search.sug;

import android.location.Address;

import com.baidu.mapapi.GeocoderBridge;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private static final int MAX_SUGGESTIONS = 10;

    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        final String city = option.city;
        GeocoderBridge.byName(city, option.keyword, MAX_SUGGESTIONS, new GeocoderBridge.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                if (listener == null) {
                    return;
                }
                if (addresses == null) {
                    listener.onGetSuggestionResult(new SuggestionResult(SearchResult.ERRORNO.NETWORK_ERROR, null));
                    return;
                }
                List<SuggestionResult.SuggestionInfo> suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
                for (Address address : addresses) {
                    SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                    info.key = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
                    info.city = address.getLocality() != null ? address.getLocality() : city;
                    info.district = address.getSubLocality();
                    suggestions.add(info);
                }
                listener.onGetSuggestionResult(new SuggestionResult(
                        suggestions.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR, suggestions));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
