// Stand-in for the map SDK's marker: the position, icon, z-index and draggability it was added with.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final LatLng position;
    final BitmapDescriptor icon;
    private final int zIndex;
    private boolean draggable;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        zIndex = options.zIndex;
        draggable = options.draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
