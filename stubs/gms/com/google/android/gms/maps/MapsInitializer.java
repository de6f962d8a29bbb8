// Stand-in for Google Maps' MapsInitializer: nothing needs preparing for the stand-in maps.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}
