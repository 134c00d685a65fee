package com.TORVOZO;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.syrotro.gcloud.msdk.push.localpush.LocalPushWorker;
import com.tencent.gcloud.permissionmanager.PermissionManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game's process: launches the main activity as Android would, with Unity's stand-in,
 * and gives every test a fresh process by resetting the statics a real restart would clear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected MainActivity activity;
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    /** The real console: System.out is captured while a test runs. */
    protected PrintStream console;

    @Before
    public void launchGame() {
        console = System.out;
        System.setOut(new PrintStream(stdout, true));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void endProcess() {
        System.setOut(console);
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        FacebookLifeCycleObserver.mActivityMessageQueue.clear();
        ReflectionHelpers.setField(PermissionManager.Instance, "hasInit", false);
        ReflectionHelpers.setField(PermissionManager.Instance, "mActivity", null);
        PermissionManager.Instance.mHandler = null;
        ReflectionHelpers.setStaticField(LocalPushWorker.class, "context", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }

    /** Android starts the manifest's providers with the app; Robolectric leaves that to the host. */
    protected static void startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** Runs the main looper and WorkManager's background work until the condition holds. */
    protected static void runWorkUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the process printed so far, the native stand-in's lines among it. */
    protected String stdout() {
        return stdout.toString();
    }

    /** The messages Unity got, each as "gameObject.method(message)". */
    protected static List<String> unityMessages() {
        return UnityPlayer.sentMessages.stream()
                .map(m -> m[0] + "." + m[1] + "(" + m[2] + ")")
                .collect(Collectors.toList());
    }
}
