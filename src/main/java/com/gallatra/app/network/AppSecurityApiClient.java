package com.gallatra.app.network;

import com.gallatra.app.utils.Constants;

import retrofit2.Retrofit;

/**
 * Retrofit for the update, lock and notice checks at Constants.APP_SECURITY_BASE_URL.
 */
public class AppSecurityApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) retrofit = ApiClient.build(Constants.APP_SECURITY_BASE_URL);
        return retrofit;
    }
}
