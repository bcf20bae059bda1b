package com.gallatra.app.network;

import com.gallatra.app.utils.Constants;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the backend at Constants.BASE_URL. When the system property gallatra.stub.url is
 * set, every outside address is sent to that stand-in instead (see resolve).
 */
public class ApiClient {
    /**
     * Shared by all clients. Rewrites each request URL through resolve when it is made.
     */
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(resolve(chain.request().url().toString())).build()))
            .build();

    private static Retrofit retrofit;

    /**
     * "scheme://host/rest" becomes "${gallatra.stub.url}host/rest"; unchanged without the property.
     */
    public static String resolve(String url) {
        String stub = System.getProperty("gallatra.stub.url");
        return stub == null || url.startsWith(stub) ? url : stub + url.substring(url.indexOf("://") + 3);
    }

    static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HTTP)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static synchronized Retrofit getClient() {
        if (retrofit == null) retrofit = build(Constants.BASE_URL);
        return retrofit;
    }

    public static ApiService getApiService() {
        return getClient().create(ApiService.class);
    }
}
