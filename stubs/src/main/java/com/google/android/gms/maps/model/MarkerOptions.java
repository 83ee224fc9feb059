// Stand-in for Google Play services' map model (no registry serves it, and it is a renderer); the
// icon is the default marker's hue.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private float iconHue;

    public MarkerOptions icon(float hue) {
        iconHue = hue;
        return this;
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
