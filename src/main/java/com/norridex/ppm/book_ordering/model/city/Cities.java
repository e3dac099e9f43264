/*
 * Simple XML model of a city list: a root element named xml holding repeated item elements, with
 * unknown content ignored because strict is false.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * XML model holding a list of cities.
 */
@Root(name = "xml", strict = false)
public class Cities extends AbstractCities<City> {

    /**
     * Because the list is inline, each item element sits directly under the root element, with no
     * wrapper.
     */
    @ElementList(inline = true, name = "item")
    private List<City> cities = new ArrayList<City>();

    @Override
    public List<City> getCities() {
        return cities;
    }

}
