// Stand-in for Google Play services' map model (no registry serves it, and it is a renderer): a
// default marker is described by its hue alone.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static float defaultMarker(float hue) {
        return hue;
    }
}
