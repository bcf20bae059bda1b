// Stand-in for the host's part that Android does on a phone, for the start and the tests on
// Robolectric: the stand-in servers with the setting that points the app at them, WorkManager
// initialized for the app's process, Retrofit answering on the main thread as it does on Android
// (it looks for the Dalvik VM), and a media player that can play the app's raw sounds.
package com.gallatra.stubs;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.shadows.ShadowMediaPlayer;

public class Host {

    public static void start(Context context) {
        StubServer.start();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(context.getPackageName()).build());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }
}
