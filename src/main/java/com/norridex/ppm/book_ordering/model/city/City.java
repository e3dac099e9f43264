/*
 * Simple XML binds the required nama element to the name and ignores the others; a list item
 * without it fails to parse.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A city (kabupaten), one "item" of the cities list.
 */
@Root(name = "item", strict = false)
public class City implements CityInterface, Serializable {

    @Element(name = "nama")
    private String name;

    @Override
    public String getName() {
        return name;
    }

}
