// Stand-in for Google Play services' map (no registry serves it, and it is a renderer).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
