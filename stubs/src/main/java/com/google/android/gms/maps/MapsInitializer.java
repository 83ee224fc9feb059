// Stand-in for Google Play services' map (no registry serves it, and it is a renderer): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
