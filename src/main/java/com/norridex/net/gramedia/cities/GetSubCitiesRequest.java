/*
 * Requests the sub-cities of a city. The province and the city name are each URL-encoded as
 * separate path segments, so a slash inside a name is escaped and does not split the path. The
 * reply is read into SubCities.
 */
package com.norridex.net.gramedia.cities;

import android.net.Uri;

import com.norridex.ppm.book_ordering.model.city.SubCities;

public class GetSubCitiesRequest extends AbstractCityRequest<SubCities> {

    public GetSubCitiesRequest(String province, String cityName) {
        super(String.format("http://regions.example/index.php/publik/kecamatan/%s/%s",
                        Uri.encode(province), Uri.encode(cityName)));
    }

    @Override
    protected Class<SubCities> getResultClass() {
        return SubCities.class;
    }
}
