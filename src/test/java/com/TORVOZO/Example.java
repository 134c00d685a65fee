/*
 * A single Robolectric test walks four entry points in order on one launched activity: keyboard,
 * Facebook login, local push and gallery. The shown counter marks how many Unity messages were
 * already printed, so each step's messages print when the next call begins, with a final flush at
 * the end.
 */
package com.TORVOZO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.facebook.login.LoginManager;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;
import com.syrotro.gcloud.msdk.api.push.MSDKLocalNotification;
import com.syrotro.gcloud.msdk.login.FacebookLogin;
import com.syrotro.gcloud.msdk.push.LocalPushHelper;
import com.tencent.pandora.imagepicker.AndroidGallery;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the game's activity under Robolectric as Android would, starts WorkManager
 * as the manifest's provider would, then calls entry points as Unity's C# does and prints what
 * comes back to Unity through UnitySendMessage.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Example extends AppHost {
    /**
     * Index in unityMessages() of the first message not yet printed.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        // Started first, as the manifest's provider would at app start, so later steps find
        // WorkManager ready.
        startWorkManager();
        console.println("Game started: " + activity.getLocalClassName());

        call("AndroidKeyboard.open + setText(\"Hero\"), then the player presses Send");
        AndroidKeyboard.open("Name", 30, 10, 10, 600, 80, 0, 0, false, false, true);
        AndroidKeyboard.setText("Hero");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Takes the decor view's last child as the keyboard field, so open must have added it
        // last.
        AndroidKeyboard.KBView field = (AndroidKeyboard.KBView) decor.getChildAt(decor.getChildCount() - 1);
        // Pressing Send is simulated by calling the field's editor action directly with
        // IME_ACTION_SEND.
        field.onEditorAction(field, EditorInfo.IME_ACTION_SEND, null);
        console.println("  getText() = " + AndroidKeyboard.getText());
        AndroidKeyboard.close();

        call("FacebookLogin.login, and the login screen answers with a token");
        MSDKLoginParams login = new MSDKLoginParams();
        login.seqID = "example-1";
        login.methodID = 112;
        login.permissions = "public_profile";
        new FacebookLogin(login.seqID).login(login);
        // The test takes the login screen intent and answers it with RESULT_OK and a token; the
        // answer reaches the handlers through MainActivity.onActivityResult.
        Intent loginScreen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(loginScreen, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "example-token"));

        call("LocalPushHelper.AddLocalNotification for this minute");
        MSDKLocalNotification push = new MSDKLocalNotification();
        push.title = "Energy full";
        push.content = "Your energy is full again.";
        // One pattern formatted and split on spaces gives the three fields, keeping zero padding,
        // so hour 9 and minute 7 become "09" and "07".
        String[] now = new SimpleDateFormat("yyyyMMdd HH mm").format(new Date()).split(" ");
        push.date = now[0];
        push.hour = now[1];
        push.min = now[2];
        LocalPushHelper.AddLocalNotification(activity, push);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 300 rounds of 10 ms for a Unity message beyond those already printed.
        runWorkUntil(() -> unityMessages().size() > shown);
        console.println("  notifications shown: " + shadowOf(notifications).size());

        call("AndroidGallery.OpenGallery, and the player backs out of the picker");
        AndroidGallery.OpenGallery("AvatarPicker", 256, 256, 0, activity.getFilesDir() + "/avatar.jpg", true, false);
        // Robolectric does not launch the started intent, so the picker is built from it here.
        Activity picker = Robolectric.buildActivity(com.tencent.pandora.imagepicker.UnityProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // A RESULT_CANCELED answer with no data makes onActivityResult fire the failure callback.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Final flush, since no later call prints these messages.
        printUnityMessages();
    }

    private void call(String what) {
        printUnityMessages();
        console.println("Unity calls " + what);
    }

    private void printUnityMessages() {
        // The sublist is taken before shown moves, so each message prints once.
        for (String message : unityMessages().subList(shown, unityMessages().size())) {
            console.println("  -> Unity got " + message);
        }
        shown = unityMessages().size();
    }
}
