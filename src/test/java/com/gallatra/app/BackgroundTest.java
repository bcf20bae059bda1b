/*
 * Covers background work in two tests. The first shows that getting LocationRepository with
 * location granted starts LocationService, whose foreground notification is checked and whose
 * fixes from the fused-location stub reach the repository's LiveData. The second shows that the
 * dashboard queues the unique "daily_alarm_worker" work for the next 11:25. AlarmWorker, run
 * directly, then plays the reminder sound and queues itself for the next day. queuedReminder reads
 * WorkManager's own WorkSpec rows to get each due time.
 */
package com.gallatra.app;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.gallatra.app.location.LocationRepository;
import com.gallatra.app.location.LocationService;
import com.gallatra.app.worker.AlarmWorker;
import com.gallatra.stubs.FusedLocationStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location tracking, and the daily reminder. */
public class BackgroundTest extends AppTest {

    @Test
    public void repositoryStartsTheServiceAndPublishesItsFixes() {
        Application app = RuntimeEnvironment.getApplication();
        grantLocation();
        LocationRepository repository = LocationRepository.getInstance(app);
        // The start request is captured by the shadow application; Robolectric does not run the
        // service by itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // Building the service from the captured intent and calling create runs its onCreate,
        // which shows the notification.
        LocationService service = Robolectric.buildService(LocationService.class, started).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tracking Location", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Location service running", shown.extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> repository.getLocationLiveData().getValue() != null);
        // The first fix is the location grantLocation set.
        assertEquals(28.6139, repository.getLocationLiveData().getValue().getLatitude(), 1e-9);

        FusedLocationStub.setLocation(28.6200, 77.2100);
        // 28.6200 and 28.62 are the same double, so the exact comparison holds once the new fix
        // arrives.
        waitFor(() -> repository.getLocationLiveData().getValue().getLatitude() == 28.62);
    }

    /** The one queued reminder and when it is due, as WorkManager holds it. */
    private static WorkSpec queuedReminder() throws Exception {
        // Only ENQUEUED entries are kept, and exactly one is expected.
        List<WorkSpec> queued = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("daily_alarm_worker").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // The WorkSpec row is read through db(), off the test thread.
                queued.add(db(() -> WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
                        .getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())));
            }
        }
        assertEquals(1, queued.size());
        assertEquals(AlarmWorker.class.getName(), queued.get(0).workerClassName);
        return queued.get(0);
    }

    private static void assertDueAt(LocalDateTime when, WorkSpec work) {
        long due = when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // A 2000 ms tolerance covers the time between the enqueue and the computed target; on
        // failure the message shows both values.
        assertTrue(work.calculateNextRunTime() + " vs " + due, Math.abs(work.calculateNextRunTime() - due) < 2000);
    }

    @Test
    public void dashboardSchedulesTheReminderWhichRingsAndSchedulesTheNextDay() throws Exception {
        dashboard();
        WorkSpec first = queuedReminder();
        // The next 11:25 after the moment the dashboard queued it.
        LocalDateTime queuedAt = LocalDateTime.ofInstant(Instant.ofEpochMilli(first.lastEnqueueTime), ZoneId.systemDefault());
        LocalDateTime at = queuedAt.toLocalDate().atTime(11, 25);
        // If queued at 10:00, it is due at 11:25 the same day; if queued at 12:00, it is due at
        // 11:25 the next day.
        assertDueAt(at.isAfter(queuedAt) ? at : at.plusDays(1), first);

        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        // Hand-built parameters let doWork run synchronously, without WorkManager scheduling it.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker.Result result = new AlarmWorker(RuntimeEnvironment.getApplication(), params).doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(1, played.size());
        assertEquals(R.raw.reminder_sound, played.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        // After the run, the single queued entry is due at 11:25 tomorrow.
        assertDueAt(LocalDate.now().plusDays(1).atTime(LocalTime.of(11, 25)), queuedReminder());
    }
}
