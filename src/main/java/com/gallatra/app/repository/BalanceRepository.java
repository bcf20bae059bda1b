/*
 * Serves a user's balance from the local Room table and refreshes it from the server. getBalance
 * returns the Room LiveData immediately and starts a network call. A successful reply is copied
 * into a BalanceEntity and written back to Room. Because observers watch that same Room query, the
 * write makes the LiveData emit the fresh values without any second return path.
 */
package com.gallatra.app.repository;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.gallatra.app.model.BalanceResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.BalanceDao;
import com.gallatra.app.room.BalanceEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BalanceRepository {

    private BalanceDao balanceDao;
    private ApiService apiService;

    public BalanceRepository(Context context) {
        balanceDao = AppDatabase.getInstance(context).balanceDao();
        apiService = ApiClient.getClient().create(ApiService.class);
    }

    public LiveData<BalanceEntity> getBalance(int userId) {
        // Pehle local Room se dikhaye
        LiveData<BalanceEntity> liveData = balanceDao.getBalance(userId);

        // Background me API se data lao
        refreshBalance(userId);

        return liveData;
    }

    public void refreshBalance(int userId) {
        apiService.getBalance(userId).enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
                // Retrofit on Android delivers callbacks on the main thread, where Room refuses
                // database writes, so the insert is handed to a background executor.
                if (response.isSuccessful() && response.body() != null) {
                    BalanceResponse.BalanceData data = response.body().data;
                    BalanceEntity entity = new BalanceEntity();
                    entity.userId = userId;
                    entity.availableBalance = data.availableBalance;
                    entity.unbilledBalance = data.unbilledBalance;

                    // Save to Room
                    AsyncTask.execute(() -> balanceDao.insertOrUpdate(entity));
                }
            }

            @Override
            public void onFailure(Call<BalanceResponse> call, Throwable t) {
                // A failed call is only logged. The LiveData keeps showing whatever Room already
                // held, or nothing for a user with no stored row.
                t.printStackTrace();
            }
        });
    }
}
