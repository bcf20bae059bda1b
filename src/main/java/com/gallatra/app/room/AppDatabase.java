/*
 * Defines the app's single Room database: it lists the entity tables and exposes abstract DAO
 * getters that Room implements in generated code. getInstance builds the database lazily, once per
 * process, and gives the same instance to every caller, so all DAOs share one underlying database.
 */
package com.gallatra.app.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Raising the version without a migration triggers the destructive fallback below, which drops and
 * rebuilds the tables and wipes cached rows. Schema export is off, and no auto-migrations are
 * listed.
 */
@Database(
        entities = {
                AttendanceCalendarEntity.class,
                AttendanceEntity.class,
                AttendanceReportEntity.class,
                BalanceEntity.class,
                CartEntity.class,
                CustomerEntity.class,
                ProductEntity.class,
                LeaveEntity.class,
                OrderHistoryEntity.class,
                RequestHistoryEntity.class,
                SpendHistoryEntity.class,
                UserEntity.class,
                VisitEntity.class,
                WeatherEntity.class,
                NotificationEntity.class
        },
        version = 14,
        exportSchema = false,
        autoMigrations = {

        }
)
public abstract class AppDatabase extends RoomDatabase {

    public abstract AttendanceCalendarDao attendanceCalendarDao();
    public abstract AttendanceDao attendanceDao();
    public abstract AttendanceReportDao attendanceReportDao();
    public abstract BalanceDao balanceDao();
    public abstract CartDao cartDao();
    public abstract CustomerDao customerDao();

    public abstract DeveloperSettingsDao developerSettingsDao();
    public abstract ProductDao productDao();
    public abstract LeaveDao leaveDao();
    public abstract OrderHistoryDao orderHistoryDao();
    public abstract RequestHistoryDao requestHistoryDao();
    public abstract SpendHistoryDao spendHistoryDao();
    public abstract UserDao userDao();
    public abstract VisitDao visitDao();
    public abstract WeatherDao weatherDao();
    public abstract NotificationDao notificationDao();

    // volatile makes the fully built instance visible to threads that read it outside the lock.
    private static volatile AppDatabase INSTANCE;

    // Double-checked locking: the outer check skips the lock once the database exists. The inner
    // check stops two threads that both saw null from each building a database.
    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // Using the application context keeps the long-lived singleton from holding an
                    // Activity in memory.
                    INSTANCE = Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    AppDatabase.class,
                                    "eemot_clocking_db"
                            )
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
