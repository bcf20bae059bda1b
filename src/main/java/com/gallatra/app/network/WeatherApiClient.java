/*
 * Lazily builds one Retrofit for Constants.WEATHER_BASE_URL through ApiClient.build, so it shares
 * ApiClient's OkHttp client, URL rewrite and Gson converter. Because getClient is synchronized,
 * two threads cannot build two instances.
 */
package com.gallatra.app.network;

import com.gallatra.app.utils.Constants;

import retrofit2.Retrofit;

/**
 * Retrofit for the weather service at Constants.WEATHER_BASE_URL.
 */
public class WeatherApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) retrofit = ApiClient.build(Constants.WEATHER_BASE_URL);
        return retrofit;
    }
}
