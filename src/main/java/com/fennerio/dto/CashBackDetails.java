/*
 * Holds one cashback entry as the server describes it: every field is text except the active flag,
 * which is an integer. Each field has a setter for filling it from a response, and every field
 * except the active flag also has a getter.
 */
package com.fennerio.dto;

/**
 * One cashback entry as CashBackFragment reads it from the server.
 */
public class CashBackDetails {
    private String amount;
    private String usedAmount;
    private String orderID;
    private String startDate;
    private String expireDate;
    /**
     * Whether the entry has expired is kept as the server's text, not as a boolean.
     */
    private String isExpired;
    private int isActive;

    public String getAmount() {
        return amount;
    }

    /**
     * Fills amount, which is the value getAmount returns.
     */
    public void setOfferAmount(String amount) {
        this.amount = amount;
    }

    public String getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(String usedAmount) {
        this.usedAmount = usedAmount;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(String isExpired) {
        this.isExpired = isExpired;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }
}
