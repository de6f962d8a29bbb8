// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with, as a drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
