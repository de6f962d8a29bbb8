/*
 * Pairs a drawer label with a drawable resource id, both fixed when the item is built.
 */
package com.fennerio.dto;

/**
 * One drawer entry: its label and icon.
 */
public class NavigationItem {
    private String label;
    /**
     * DashboardActivity passes 0 here for the version footer, which has no icon.
     */
    private int resID;

    public NavigationItem(String label, int resID) {
        this.label = label;
        this.resID = resID;
    }

    public String getLabel() {
        return label;
    }

    public int getResID() {
        return resID;
    }
}
