/*
 * Plays a bundled reminder sound whenever the background job runs, then enqueues a fresh one-shot
 * job under a fixed unique name, due at 11:25 the next day, so the job repeats daily.
 */
package com.gallatra.app.worker;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallatra.app.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AlarmWorker extends Worker {

  public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams){
    super (context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork(){
    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.reminder_sound);
    // Release the player once the reminder has played, so each day's run frees its own.
    player.setOnCompletionListener(MediaPlayer::release);
    player.start();

    //Schedule again for next day
    scheduleNextDay();
    return Result.success();
  }

  private void scheduleNextDay(){
    Calendar now = Calendar.getInstance();
    Calendar nextAlarmTime = Calendar.getInstance();
    // The day is added before the clock fields are set, so a run at 09:00 on the 5th targets 11:25
    // on the 6th, never later the same day.
    nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
    nextAlarmTime.set(Calendar.HOUR_OF_DAY, 11);
    nextAlarmTime.set(Calendar.MINUTE, 25);
    nextAlarmTime.set(Calendar.SECOND, 0);

    // From that 09:00 run the delay is 26h25m, which is 95,100,000 ms.
    long delay = nextAlarmTime.getTimeInMillis() - now.getTimeInMillis();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AlarmWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
    // REPLACE cancels any pending job of that name, leaving only this one.
    WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("daily_alarm_worker",
            ExistingWorkPolicy.REPLACE, request);
  }
}
