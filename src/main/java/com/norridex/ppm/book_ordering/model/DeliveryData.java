/*
 * Plain mutable holder for the delivery part of a past book order; TransactionInfo creates one
 * with each instance. Every value, the cost included, is kept as a string exactly as set, and
 * nothing is validated or derived here.
 */
package com.norridex.ppm.book_ordering.model;

import java.io.Serializable;

/**
 * Delivery details of a book order from the transaction history.
 */
public class DeliveryData implements Serializable {

    /**
     * Stored as received, so any formatting in the text is kept; callers parse it when they need a
     * number.
     */
    private String cost;
    private String customerName;
    private String customerEmail;
    private String customerState;
    private String customerCity;
    private String customerAddress;
    private String customerPhone;
    /**
     * Like every other field, accepted without any check, so null or empty values pass straight
     * through.
     */
    private String courier;
    private String note;

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerState() {
        return customerState;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCourier() {
        return courier;
    }

    public void setCourier(String courier) {
        this.courier = courier;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
