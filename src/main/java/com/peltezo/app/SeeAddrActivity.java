/*
 * Shows one fixed location on a Baidu map: the map is centred there at zoom 18 and a marker is
 * placed on the point. The coordinates come from intent extras on first start, or from the saved
 * state after the activity is re-created. onSaveInstanceState writes the same keys, so the point
 * survives re-creation such as a rotation.
 */
package com.peltezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class SeeAddrActivity extends Activity {

	private double mLatitude;
	private double mLongitude;
	/**
	 * These keys serve both as the intent extra names callers must use and as the saved-state
	 * keys.
	 */
	public final static String PARAM_LATITUDE = "ParamLatitude";
	public final static String PARAM_LONGITUDE = "ParamLongitude";
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putDouble(PARAM_LATITUDE, mLatitude);
		outState.putDouble(PARAM_LONGITUDE, mLongitude);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_see_addr);
		
		// A missing extra defaults to 0, so a caller that passes no coordinates gets a map centred
		// on latitude 0, longitude 0.
		mLatitude = (savedInstanceState == null ? getIntent().getDoubleExtra(PARAM_LATITUDE, 0) : savedInstanceState.getDouble(PARAM_LATITUDE));
		mLongitude = (savedInstanceState == null ? getIntent().getDoubleExtra(PARAM_LONGITUDE, 0) : savedInstanceState.getDouble(PARAM_LONGITUDE));
		
		findViewById(R.id.see_addr_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mMapView = (MapView)findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		LatLng cenpt = new LatLng(mLatitude,mLongitude);
		
        //定义地图状态
        MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(18).build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        mBaiduMap.setMapStatus(mMapStatusUpdate);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
        		.fromResource(R.drawable.icon_map_location);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions options = new MarkerOptions()
            .position(cenpt)
            .icon(bitmap)
            .zIndex(9)
            .draggable(true);
        //在地图上添加Marker，并显示
        Marker marker = (Marker) mBaiduMap.addOverlay(options);
        // The options build the marker as draggable; this turns dragging off, so the shown point
        // cannot be moved.
        marker.setDraggable(false);  
	}
	
	/**
	 * Both are assigned in onCreate and keep the map view and its map for the activity's lifetime.
	 */
	BaiduMap mBaiduMap = null;
	MapView mMapView = null;
}
