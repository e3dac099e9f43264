/*
 * Mutable holder for one voucher row, filled through setters with every value as a string. Only
 * productName, productId and price can be read back. catalog, groupId, operator, poin, poinF,
 * shipment, status and priceF are set but have no getter here.
 */
package com.norridex.ppm.store.voucher;

/**
 * A voucher product of the bank transfer shop, as listed by get-products.php.
 */
public class Voucher {

    private String productName;
    private String productId;
    private String catalog;
    private String groupId;
    private String operator;
    private String poin;
    private String poinF;
    private String price;
    private String shipment;
    private String status;
    private String priceF;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPoin(String poin) {
        this.poin = poin;
    }

    public void setPoinF(String poinF) {
        this.poinF = poinF;
    }

    /**
     * Returned as the raw string, so parse it before comparing or adding prices.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setShipment(String shipment) {
        this.shipment = shipment;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPriceF(String priceF) {
        this.priceF = priceF;
    }
}
