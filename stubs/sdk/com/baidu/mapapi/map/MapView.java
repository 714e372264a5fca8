// Stand-in for the map SDK's map view: no tiles or map data. It draws a plain background, the markers that stand
// on the centre (at the centre) and the centre's latitude and longitude as text.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setColor(Color.rgb(0x33, 0x33, 0x33));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE6, 0xEE, 0xDD));
        if (map.status == null || map.status.target == null) return;
        LatLng centre = map.status.target;
        int x = getWidth() / 2, y = getHeight() / 2;
        float density = getResources().getDisplayMetrics().density;
        for (Overlay overlay : map.overlays) {
            if (!(overlay instanceof Marker)) continue;
            Marker marker = (Marker) overlay;
            if (marker.icon == null || marker.position == null || marker.position.latitude != centre.latitude
                    || marker.position.longitude != centre.longitude) continue;
            Drawable icon = getResources().getDrawable(marker.icon.resourceId);
            // Each marker icon is drawn into a fixed 32dp square whose bottom centre sits on the
            // map centre. The real SDK draws the bitmap at its own size.
            int half = (int) (16 * density);
            icon.setBounds(x - half, y - 2 * half, x + half, y);
            icon.draw(canvas);
        }
        canvas.drawText(String.format(Locale.US, "%.6f, %.6f", centre.latitude, centre.longitude), x,
                y + 2 * text.getTextSize(), text);
    }
}
