/*
 * Wrapper for the expense items that SpendHistoryAdapter shows. Every field is a string, and a
 * null or empty upload_image hides the row's image.
 */
package com.gallatra.app.model;

import java.util.List;

public class SpendHistoryResponse{

        public List<ExpenseItem> data;

        public static class ExpenseItem {
            public String amount;
            public String description;
            public String status;
            public String created_at;
            public String upload_image;
        }


}
