/*
 * Wrapper for a list of requests, each holding amount, description, status, creation time and
 * remark as strings.
 */
package com.gallatra.app.model;

import java.util.List;

public class RequestHistoryResponse{

    public List<RequestItem> data;

    public static class RequestItem {
        public String amount;
        public String description;
        public String status;
        public String created_at;
        public String remark;
    }
}
