/*
 * One balance row per user, keyed by userId; both amounts are whole ints.
 */
package com.gallatra.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "balance")
public class BalanceEntity {

    @PrimaryKey
    public int userId;

    public int availableBalance;
    public int unbilledBalance;
}
