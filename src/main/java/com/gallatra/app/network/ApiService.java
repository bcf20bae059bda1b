/*
 * Declares, for Retrofit, the HTTP endpoints the app calls for login, leave, attendance,
 * customers, products, orders, visits, amount requests, expenses, balance, notifications and the
 * profile image. Retrofit builds an implementation of this interface, and each method returns a
 * Call that is run once with execute or enqueue. Per-user reads put the user id into the URL path.
 * Uploads are multipart: each form field is its own RequestBody, and each file is a
 * MultipartBody.Part that carries its own field name.
 */
package com.gallatra.app.network;

import com.gallatra.app.model.AttendanceCalendarResponse;
import com.gallatra.app.model.AttendanceReportResponse;
import com.gallatra.app.model.AttendanceResponse;
import com.gallatra.app.model.BalanceResponse;
import com.gallatra.app.model.LeaveResponse;
import com.gallatra.app.model.LeaveTypeResponse;
import com.gallatra.app.model.LoginRequest;
import com.gallatra.app.model.LoginResponse;
import com.gallatra.app.model.NotificationResponse;
import com.gallatra.app.model.OrderCountsResponse;
import com.gallatra.app.model.ProductResponse;
import com.gallatra.app.model.RequestHistoryResponse;
import com.gallatra.app.model.SpendHistoryResponse;
import com.gallatra.app.model.VisitResponse;
import com.gallatra.app.ui.SpendMoney;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {

    // 🔐 Login
    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest request);

    // leave history
    @GET("leave-requests-by-user/{user_id}")
    Call<LeaveResponse> getLeaveRequestsByUser(@Path("user_id") int userId);

    // 📘 Leave Types
    @GET("leave-types")
    Call<LeaveTypeResponse> getLeaveTypes();

    /**
     * Sends the leave form together with one file. The file parameter has no name in its
     * annotation because a MultipartBody.Part already holds its field name and file name.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("submit-leave-request")
    Call<ResponseBody> submitLeaveRequest(
            @Part("user_id") RequestBody userId,
            @Part("leave_type_id") RequestBody leaveTypeId,
            @Part("description") RequestBody description,
            @Part("date_from") RequestBody dateFrom,
            @Part("date_to") RequestBody dateTo,
            @Part("status") RequestBody status,
            @Part("remark") RequestBody remark,
            @Part MultipartBody.Part attachment
    );

    /**
     * Posts to the same endpoint with the same text fields as submitLeaveRequest but has no file
     * part, so a leave can be sent without building one.
     */
    @Multipart
    @Headers("Accept: application/json")
    @POST("submit-leave-request")
    Call<ResponseBody> submitLeaveRequestWithoutAttachment(
            @Part("user_id") RequestBody userId,
            @Part("leave_type_id") RequestBody leaveTypeId,
            @Part("description") RequestBody description,
            @Part("date_from") RequestBody dateFrom,
            @Part("date_to") RequestBody dateTo,
            @Part("status") RequestBody status,
            @Part("remark") RequestBody remark
    );

    // 📱 Attendance
    @Multipart
    @POST("attendance/punch")
    Call<ResponseBody> punchAttendance(
            @Part("user_id") RequestBody userId,
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part("location") RequestBody location,
            @Part MultipartBody.Part photo
    );

    @GET("attendance/today/{user_id}")
    Call<AttendanceResponse> getTodayAttendance(@Path("user_id") int userId);

    /**
     * Sends date, action and time as text parts alongside the coordinates, the location text and a
     * single attachment part.
     */
    @Multipart
    @POST("attendance/manual")
    Call<ResponseBody> manualAttendance(
            @Part("user_id") RequestBody userId,
            @Part("date") RequestBody date,
            @Part("action") RequestBody action,
            @Part("time") RequestBody time,
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part("location") RequestBody location,
            @Part MultipartBody.Part attachment
    );


    /**
     * Retrofit URL-encodes the month string and appends it as a query parameter; the string is
     * passed in whatever format the caller supplies.
     */
    @GET("attendance/calendar/{user_id}")
    Call<AttendanceCalendarResponse> getAttendanceCalendar(
            @Path("user_id") int userId,
            @Query("month") String month
    );

    @GET("attendance/report/{user_id}")
    Call<AttendanceReportResponse> getAttendanceReport(@Path("user_id") int userId);

    // 🌐 External Pincode Lookup
    @GET("https://api.postalpincode.in/pincode/{pincode}")
    Call<ResponseBody> getLocationByPincode(@Path("pincode") String pincode);

    // 🌍 Google Geocode Lookup
    @GET("maps/api/geocode/json")
    Call<ResponseBody> getAddressFromPincode(
            @Query("address") String address,
            @Query("key") String apiKey
    );
    /**
     * The map body is serialized by the converter set on the Retrofit instance, so its keys become
     * the submitted fields. The reply comes back unparsed.
     */
    @POST("make-customer/store")
    @Headers("Accept: application/json")
    Call<ResponseBody> createCustomer(@Body Map<String, Object> body);

    @GET("customers/by-user/{user_id}")
    Call<ResponseBody> getCustomersByUser(@Path("user_id") int userId);

    @GET("products")
    Call<ProductResponse> getProducts();

    /**
     * As with createCustomer, the order is a free-form map, and the Accept header asks for JSON
     * that the caller reads from the raw body.
     */
    @Headers("Accept: application/json")
    @POST("order/store")
    Call<ResponseBody> submitOrder(@Body Map<String, Object> body);

    /**
     * Returns the raw body instead of a model, so the caller has to parse the order list itself.
     */
    @GET("orders/by-user/{user_id}")
    Call<ResponseBody> getOrdersByUserRaw(@Path("user_id") int userId);

    @GET("orders/counts/{user_id}")
    Call<OrderCountsResponse> getOrderCounts(@Path("user_id") int userId);

    @GET("visits/by-user/{user_id}")
    Call<VisitResponse> getVisitsByUser(@Path("user_id") int userId);

    // Request Amount API
    @POST("request-amount/submit")
    Call<Void> submitRequestAmount(@Body Map<String, Object> params);

    @GET("amount-request/history/{user_id}")
    Call<RequestHistoryResponse> getRequestHistory(@Path("user_id") int userId);

    // ✅ Expense APIs
    @GET("expense-categories")
    Call<SpendMoney.CategoryResponse> getExpenseCategories();

    /**
     * Call<Void> discards any reply body, so success can only be judged from the HTTP status.
     */
    @Multipart
    @POST("expense/submit")
    Call<Void> submitExpense(
            @Part("user_id") RequestBody userId,
            @Part("expense_category_id") RequestBody categoryId,
            @Part("entry_date") RequestBody entryDate,
            @Part("amount") RequestBody amount,
            @Part("description") RequestBody description,
            @Part MultipartBody.Part receipt
    );

    @GET("expense/history/{user_id}")
    Call<SpendHistoryResponse> getExpenseHistory(@Path("user_id") int userId);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    @GET("balance/{user_id}")
    Call<BalanceResponse> getBalance(@Path("user_id") int userId);

    /**
     * Visit-in coordinates, location and time use the plain latitude, longitude, location and
     * visited_time names, while the visit-out side uses visited_out_ names. Each of the four
     * attachment parts carries its own field name.
     */
    @Multipart
    @POST("visit/submit")
    Call<ResponseBody> submitVisit(
            @Part("user_id") RequestBody userId,
            @Part("title") RequestBody title,

            @Part("latitude") RequestBody visitedInLatitude,
            @Part("longitude") RequestBody visitedInLongitude,
            @Part("location") RequestBody visitedInLocation,
            @Part("visited_time") RequestBody visitedInTime,

            @Part("visited_out_latitude") RequestBody visitedOutLatitude,
            @Part("visited_out_longitude") RequestBody visitedOutLongitude,
            @Part("visited_out_location") RequestBody visitedOutLocation,
            @Part("visited_out_time") RequestBody visitedOutTime,
            @Part("visited_duration") RequestBody visitedDuration,

            @Part MultipartBody.Part visitedInAttachment1,
            @Part MultipartBody.Part visitedInAttachment2,
            @Part MultipartBody.Part visitedOutAttachment1,
            @Part MultipartBody.Part visitedOutAttachment2
    );


    /**
     * Reuses LoginResponse as the reply model, so user details arrive in the same shape that login
     * returns.
     */
    @GET("user-details/{user_id}")
    Call<LoginResponse> getUserDetails(@Path("user_id") int userId);

    @GET("all-notifications")
    Call<NotificationResponse> getAllNotifications();

    /**
     * The user id is placed in the path as id, and the image is the only part in the body.
     */
    @Multipart
    @POST("user-update-image/{id}")
    Call<ResponseBody> updateUserImage(
            @Path("id") int userId,
            @Part MultipartBody.Part image
    );


}
