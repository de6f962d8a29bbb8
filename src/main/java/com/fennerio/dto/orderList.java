/*
 * Carries one order as a set of text fields with getters and setters: pickup and drop addresses
 * and coordinates, date, trip id, helpers, vehicle, floor, status and assigned driver.
 * MapFragmentActivity fills only the address and coordinate fields, either from cached previous
 * orders or from geocoding results, so the other fields stay null for those places.
 */
package com.fennerio.dto;

/**
 * One order as the server lists it (TRACK_ORDER1, PREVIOUS_ORDER).
 */
public class orderList {
    /**
     * For geocoding results MapFragmentActivity writes the same address to both sides, so one list
     * can serve either the pickup field or the drop field.
     */
    private String pickAdd;
    private String dropAdd;
    private String orderDate;
    /**
     * Coordinates are kept as text; MapFragmentActivity.choosePlace turns them into numbers with
     * Double.parseDouble, so a value that is not a number throws a NumberFormatException there.
     */
    private String pickLat;
    private String pickLon;
    private String dropLat;
    private String dropLon;
    private String floor;
    private String tripId;
    private String helpers;
    private String vehicle;
    private String status;
    /**
     * Kept as text, like every other field in this class.
     */
    private String driverAssigned;

    public String getPickAdd() {
        return pickAdd;
    }

    public void setPickAdd(String pickAdd) {
        this.pickAdd = pickAdd;
    }

    public String getDropAdd() {
        return dropAdd;
    }

    public void setDropAdd(String dropAdd) {
        this.dropAdd = dropAdd;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getPickLat() {
        return pickLat;
    }

    public void setPickLat(String pickLat) {
        this.pickLat = pickLat;
    }

    public String getPickLon() {
        return pickLon;
    }

    public void setPickLon(String pickLon) {
        this.pickLon = pickLon;
    }

    public String getDropLat() {
        return dropLat;
    }

    public void setDropLat(String dropLat) {
        this.dropLat = dropLat;
    }

    public String getDropLon() {
        return dropLon;
    }

    public void setDropLon(String dropLon) {
        this.dropLon = dropLon;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getHelpers() {
        return helpers;
    }

    public void setHelpers(String helpers) {
        this.helpers = helpers;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriverAssigned() {
        return driverAssigned;
    }

    public void setDriverAssigned(String driverAssigned) {
        this.driverAssigned = driverAssigned;
    }
}
