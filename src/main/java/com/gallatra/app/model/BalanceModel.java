/*
 * ViewModel that forwards a user's balance reads and refreshes to one BalanceRepository built from
 * the application. The repository therefore lives as long as the ViewModel and survives
 * configuration changes.
 */
package com.gallatra.app.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.gallatra.app.repository.BalanceRepository;
import com.gallatra.app.room.BalanceEntity;

public class BalanceModel extends AndroidViewModel {
    private BalanceRepository repository;

    public BalanceModel(@NonNull Application application) {
        super(application);
        repository = new BalanceRepository(application);
    }

    /**
     * Also starts a network refresh (see BalanceRepository.getBalance).
     */
    public LiveData<BalanceEntity> getBalance(int userId) {
        return repository.getBalance(userId);
    }

    public void refreshBalance(int userId) {
        repository.refreshBalance(userId);
    }
}
