package com.gallatra.app.network;

import com.gallatra.app.model.AppLockResponse;
import com.gallatra.app.model.AppNotificationResponse;
import com.gallatra.app.model.AppUpdateResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit API Service for App Security features:
 * - App Visit tracking
 * - App Update check
 * - Lock tasks check
 * - Notification fetching
 */
public interface AppSecurityApiService {

    /**
     * Send app security check data to server.
     * Endpoint: POST /app-visit/by-package
     */
    @Headers("Content-Type: application/json")
    @POST("app-visit/by-package")
    Call<ResponseBody> sendSecurityReport(@Body RequestBody jsonBody);

    /**
     * Check if app update is available for a given package.
     * Endpoint: GET /app-update/by-package/{package_name}
     */
    @GET("app-update/by-package/{package_name}")
    Call<AppUpdateResponse> getAppUpdate(@Path("package_name") String packageName);

    /**
     * Check lock task status for a given package.
     * Endpoint: GET /app-lock/by-package/{package_name}
     */
    @GET("app-lock/by-package/{package_name}")
    Call<AppLockResponse> getAppLockStatus(@Path("package_name") String packageName);

    /**
     * Fetch notification for a given package.
     * Endpoint: GET /app-notification/by-package/{package_name}
     */
    @GET("app-notification/by-package/{package_name}")
    Call<AppNotificationResponse> getAppNotification(@Path("package_name") String packageName);



}
