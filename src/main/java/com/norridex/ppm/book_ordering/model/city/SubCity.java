/*
 * Binds two required elements of each list item, kode and nama, and ignores the rest. Unlike City
 * and Province it also keeps the code, and an item missing either element fails to parse.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A sub-city (kecamatan), one "item" of the sub-cities list.
 */
@Root(name = "item", strict = false)
public class SubCity implements CityInterface, Serializable {

    /**
     * The code used for the shipping cost and the order.
     */
    @Element(name = "kode")
    private String code;

    @Element(name = "nama")
    private String name;

    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

}
