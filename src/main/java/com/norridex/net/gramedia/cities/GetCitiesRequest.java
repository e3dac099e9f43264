/*
 * Requests the cities of one province. The province name is URL-encoded into the last path
 * segment, for example "Jawa Barat" becomes "Jawa%20Barat", and the reply is read into Cities.
 */
package com.norridex.net.gramedia.cities;

import android.net.Uri;

import com.norridex.ppm.book_ordering.model.city.Cities;

public class GetCitiesRequest extends AbstractCityRequest<Cities> {

    public GetCitiesRequest(String provinceName) {
        super(String.format("http://regions.example/index.php/publik/kabupaten/%s",
                        Uri.encode(provinceName)));
    }

    @Override
    protected Class<Cities> getResultClass() {
        return Cities.class;
    }
}
