// Stand-in for Google Maps' Marker: a marker on the map that keeps its position, title and icon.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
