package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the leave type list. data is null when the key is absent.
 */
public class LeaveTypeResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<LeaveTypeModel> data;

    public boolean isSuccess() { return success; }
    public List<LeaveTypeModel> getData() { return data; }
}
