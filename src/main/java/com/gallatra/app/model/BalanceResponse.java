/*
 * Gson target for a balance reply. Both amounts are whole ints inside the data object, which is
 * null when that key is absent.
 */
package com.gallatra.app.model;

import com.google.gson.annotations.SerializedName;

public class BalanceResponse {
    @SerializedName("data")
    public BalanceData data;

    public static class BalanceData {
        @SerializedName("available_balance")
        public int availableBalance;

        @SerializedName("unbilled_balance")
        public int unbilledBalance;
    }
}
