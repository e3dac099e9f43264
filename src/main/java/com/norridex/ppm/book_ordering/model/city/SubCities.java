/*
 * Simple XML model of a sub-city list, parsed from an xml root of repeated item elements;
 * strict=false ignores unmapped elements.
 */
package com.norridex.ppm.book_ordering.model.city;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * XML model holding a list of sub-cities.
 */
@Root(name = "xml", strict = false)
public class SubCities extends AbstractCities<SubCity> {

    /**
     * Because the list is inline, each item element under the root becomes one SubCity; the list
     * starts empty if none appear.
     */
    @ElementList(inline = true, name = "item")
    private List<SubCity> subCities = new ArrayList<SubCity>();

    @Override
    public List<SubCity> getCities() {
        return subCities;
    }

}
