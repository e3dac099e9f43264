/*
 * Same binding as City: one required nama element becomes the name, other elements are ignored,
 * and an item missing it fails to parse.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A province, one "item" of the provinces list.
 */
@Root(name = "item", strict = false)
public class Province implements CityInterface, Serializable {

    @Element(name = "nama")
    private String name;

    @Override
    public String getName() {
        return name;
    }

}
