/*
 * Retrofit interface for one weather timeline request; location, unit group, key and content type
 * are all sent as query parameters.
 */
package com.gallatra.app.network;

import com.gallatra.app.model.WeatherResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherApiService {
    @GET("VisualCrossingWebServices/rest/services/timeline/")
    Call<WeatherResponse> getWeather(
            @Query("location") String location,
            @Query("unitGroup") String unitGroup,
            @Query("key") String key,
            @Query("contentType") String contentType
    );
}
