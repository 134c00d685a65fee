/*
 * Tests CrashSightAgent.initCrashReport: which game types and strategies reach CrashReport's
 * fields, that the installed crash handler passes each crash on to the one it replaced, and that a
 * missing app id or activity is refused. Before each test the JVM default handler is swapped for
 * one that records what it receives in handedOn, and the agent's cached context, activity and
 * fallback flag are cleared so every test starts from no activity. After each test the original
 * handler is put back.
 */
package com.dravovik.crashsight.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.TORVOZO.AppHost;
import com.dravovik.crashsight.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CrashSightAgentTest extends AppHost {
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void freshAgent() {
        // Saved first so restoreHandler can put it back, because the agent replaces the default
        // handler during init.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        forgetActivity();
        CrashSightAgent.setGameType(0);
        CrashReport.appId = null;
    }

    /**
     * Clears the cached weak references and the fallback flag, so the agent has to look up the
     * activity again.
     */
    private static void forgetActivity() {
        ReflectionHelpers.setStaticField(CrashSightAgent.class, "contextRef", null);
        ReflectionHelpers.setStaticField(CrashSightAgent.class, "activityRef", null);
        ReflectionHelpers.setStaticField(CrashSightAgent.class, "triedFallback", false);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void unityGameStartsTheSdkWhichReportsCrashes() {
        CrashSightAgent.setGameType(CrashSightAgent.GameType.UNITY3D);
        // A Unity game with a null strategy fills appId and the application context, keeps the
        // debug flag, and leaves the strategy null.
        assertTrue(CrashSightAgent.initCrashReport("app-1", true, null));
        assertEquals("app-1", CrashReport.appId);
        assertSame(activity.getApplicationContext(), CrashReport.context);
        assertTrue(CrashReport.debugMode);
        assertNull(CrashReport.userStrategy);

        RuntimeException crash = new RuntimeException("boom");
        // The handler now installed by init is called directly, and it must pass the very same
        // throwable to the recording handler exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }

    @Test
    public void strategyTakesTheFourArgumentFormAndNoTypeProbes() {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy();
        // With the game type left at 0 and a strategy given, the strategy object itself is stored
        // and debug stays off.
        assertTrue(CrashSightAgent.initCrashReport("app-2", false, strategy));
        assertEquals("app-2", CrashReport.appId);
        assertFalse(CrashReport.debugMode);
        assertSame(strategy, CrashReport.userStrategy);
    }

    @Test
    public void noAppIdOrNoActivityIsRefused() {
        // An empty app id is refused outright.
        assertFalse(CrashSightAgent.initCrashReport("", false, null));
        // With the cached activity and UnityPlayer.currentActivity both gone, init has no activity
        // to use, so it fails and appId stays null.
        forgetActivity();
        UnityPlayer.currentActivity = null;
        CrashSightAgent.setGameType(CrashSightAgent.GameType.UNITY3D);
        assertFalse(CrashSightAgent.initCrashReport("app-3", false, null));
        assertNull(CrashReport.appId);
    }
}
