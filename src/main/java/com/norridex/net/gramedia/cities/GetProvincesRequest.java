/*
 * Requests the full province list from a fixed URL with no inputs and reads the reply into
 * Provinces.
 */
package com.norridex.net.gramedia.cities;

import com.norridex.ppm.book_ordering.model.city.Provinces;

public class GetProvincesRequest extends AbstractCityRequest<Provinces> {

    public GetProvincesRequest() {
        super("http://regions.example/index.php/publik/propinsi");
    }

    @Override
    protected Class<Provinces> getResultClass() {
        return Provinces.class;
    }
}
