/*
 * Simple XML model of a province list, read from an xml root of item elements; strict=false makes
 * the parser skip elements it does not map.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * XML model holding a list of provinces.
 */
@Root(name = "xml", strict = false)
public class Provinces extends AbstractCities<Province> {

    /**
     * Because the list is inline, item elements are read straight from the root; the list starts
     * empty when none appear.
     */
    @ElementList(inline = true, name = "item")
    private List<Province> provinces = new ArrayList<Province>();

    @Override
    public List<Province> getCities() {
        return provinces;
    }

}
