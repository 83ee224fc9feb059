// Stand-in for Google Play services' MapView (no registry serves it, and it is a renderer): a plain
// placeholder that draws no map; a long press gives the map's long-click listener the point under it
// (Web Mercator, from the camera's target and zoom).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Draws no tiles, markers or circles, unlike the Play services view; only long presses reach the
 * map, so marker clicks never fire here.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap();
    private final GestureDetector gestureDetector;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(170, 211, 223));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.mapLongClickListener != null) {
                    map.mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private LatLng fromScreen(float x, float y) {
        double worldSize = 256 * Math.pow(2, map.cameraZoom);
        float density = getResources().getDisplayMetrics().density;
        double sinLat = Math.sin(Math.toRadians(map.cameraTarget.latitude));
        double centerX = (map.cameraTarget.longitude + 180) / 360 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double worldX = centerX + (x - getWidth() / 2f) / density;
        double worldY = centerY + (y - getHeight() / 2f) / density;
        double lon = worldX / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(lat, lon);
    }

    /**
     * Empty here, though the Play services view needs each lifecycle call forwarded to it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
