/*
 * Gson target for a leave listing: a success flag, a message, the leave entries and per-status
 * counts. The counts are read from the response, not computed from the list. The JSON key for
 * rejected leaves is "reject".
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LeaveResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("counts")
    private Counts counts;

    @SerializedName("data")
    private List<LeaveModel> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Counts getCounts() {
        return counts;
    }

    public List<LeaveModel> getData() {
        return data;
    }

    /**
     * Each count defaults to 0 when its key is absent, and the whole Counts object is null if
     * "counts" is missing.
     */
    public static class Counts {
        @SerializedName("pending")
        private int pending;
        @SerializedName("approved")
        private int approved;
        @SerializedName("reject")
        private int reject;

        public int getPending() {
            return pending;
        }

        public int getApproved() {
            return approved;
        }

        public int getReject() {
            return reject;
        }
    }

}
