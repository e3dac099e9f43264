/*
 * Holds one past book order: its identifier, date, the ordered books and the delivery details. The
 * list and the delivery object are created with the instance and exposed only through getters, so
 * they are filled in place. Identity rests on the transaction id alone.
 */
package com.norridex.ppm.book_ordering.model;

import com.norridex.model.BookData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A book order from the transaction history.
 */
public class TransactionInfo implements Serializable {

    private String transactionId;
    private Date orderDate;
    /**
     * The ordered books; each carries only its EAN and price.
     */
    private List<BookData> books = new ArrayList<BookData>();
    private DeliveryData deliveryData = new DeliveryData();

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public List<BookData> getBooks() {
        return books;
    }

    public DeliveryData getDeliveryData() {
        return deliveryData;
    }

    /**
     * Transactions are equal when their identifiers are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        return transactionId != null ? transactionId.equals(((TransactionInfo) o).transactionId)
                : ((TransactionInfo) o).transactionId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: only the id counts, and null hashes to 0. Two orders with null ids are
        // therefore equal, and a Set keeps just one of them.
        return transactionId != null ? transactionId.hashCode() : 0;
    }

}
