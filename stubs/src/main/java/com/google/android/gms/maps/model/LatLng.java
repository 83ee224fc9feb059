// Stand-in for Google Play services' map model (no registry serves it, and it is a renderer).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike the real class, no clamping or wrapping.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
