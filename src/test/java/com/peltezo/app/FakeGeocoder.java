package com.peltezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of Android's Geocoder with one static answer, which the location and map-search
 * stand-ins read (use with @Config(shadows = FakeGeocoder.class)).
 */
@Implements(Geocoder.class)
public class FakeGeocoder {
    public static List<Address> answer = new ArrayList<>();

    /** Sets the answer to one address in the given city and district at the given point. */
    public static void answer(String city, String district, String name, double lat, double lng) {
        Address a = new Address(java.util.Locale.CHINA);
        a.setLocality(city);
        a.setSubLocality(district);
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lng);
        answer = new ArrayList<>();
        answer.add(a);
    }

    /** Gives the device a GPS fix at the point and sets the answer to one address there. */
    public static void locate(String city, String district, String name, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        answer(city, district, name, lat, lng);
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener l) {
        l.onGeocode(answer);
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener l) {
        l.onGeocode(answer);
    }
}
