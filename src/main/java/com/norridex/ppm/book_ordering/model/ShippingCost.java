/*
 * Reads the shipping cost reply. The status element is required, so a reply without it fails to
 * parse, while the cost may be missing.
 */
package com.norridex.ppm.book_ordering.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Shipping cost to a sub-city, read from the xml answer to {@code get_info=shipcost}.
 */
@Root(name = "xml", strict = false)
public class ShippingCost {

    /**
     * "OK" when the cost is known.
     */
    @Element(name = "status")
    private String status;

    /**
     * The cost in rupiah; present when the status is "OK".
     */
    @Element(name = "biaya", required = false)
    private Integer cost;

    public String getStatus() {
        return status;
    }

    /**
     * May return null, so check the status before unboxing.
     */
    public Integer getCost() {
        return cost;
    }

}
