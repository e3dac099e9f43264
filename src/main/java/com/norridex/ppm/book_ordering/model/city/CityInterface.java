package com.norridex.ppm.book_ordering.model.city;

/**
 * The interface for city objects.
 *
 * @see com.norridex.ppm.book_ordering.model.city.City
 * @see com.norridex.ppm.book_ordering.model.city.Province
 * @see com.norridex.ppm.book_ordering.model.city.SubCity
 */
public interface CityInterface {

    /**
     * Gets the city name.
     *
     * @return the city name.
     */
    String getName();

}
