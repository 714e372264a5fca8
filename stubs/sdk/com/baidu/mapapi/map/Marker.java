// Stand-in for the map SDK's marker: the position, icon and draggability it was added with.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final LatLng position;
    final BitmapDescriptor icon;
    private boolean draggable;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        draggable = options.draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
