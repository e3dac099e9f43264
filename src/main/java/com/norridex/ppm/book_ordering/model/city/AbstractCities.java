package com.norridex.ppm.book_ordering.model.city;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Root;

/**
 * Models for storing the information about cities.
 *
 * @param <T> the type of the city to store in.
 * @see com.norridex.ppm.book_ordering.model.city.Cities
 * @see com.norridex.ppm.book_ordering.model.city.Provinces
 * @see com.norridex.ppm.book_ordering.model.city.SubCities
 */
@Root
public abstract class AbstractCities<T extends CityInterface> implements Serializable {

    /**
     * Get stored list of cities.
     *
     * @return stored list of cities.
     */
    public abstract List<T> getCities();

    /**
     * Every subclass prints with the label "Cities", whatever its element type.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Cities");
        // Delegates to the subclass list, so the output follows whichever field that subclass
        // maps.
        sb.append("{cities=").append(getCities());
        sb.append('}');
        return sb.toString();
    }

}
