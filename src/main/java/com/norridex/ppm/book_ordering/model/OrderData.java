/*
 * Collects everything a book order needs: customer and address data, the chosen courier, the
 * totals and the ordered books. Setters accept any text without checks. The totals are stored as
 * given, not computed from the book list, so whoever fills the order must keep them consistent
 * with it.
 */
package com.norridex.ppm.book_ordering.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a book order. It is kept serialized with the payment transaction, so the order can be
 * sent again later.
 */
public class OrderData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String totalPrice;
    private String totalWeight;
    private String name;
    private String email;
    private String address;
    /**
     * The code of the sub-city.
     */
    private String cityID;
    /**
     * The name is stored separately from the code, and nothing here keeps the two in step.
     */
    private String cityName;
    private String phone;
    private String state;
    private String courier;
    private String note;
    /**
     * Starts empty and has no setter; getBooks hands out this live list, so callers add books in
     * place. Each book must itself serialize for the whole order to serialize with its
     * transaction.
     */
    private List<BookDetails> books = new ArrayList<BookDetails>();

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(String totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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

    public List<BookDetails> getBooks() {
        return books;
    }

}
