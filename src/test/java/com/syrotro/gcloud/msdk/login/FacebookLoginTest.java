/*
 * Drives FacebookLogin as the MSDK core would, and reads its answers from the messages sent to
 * Unity. login starts the login screen; its reply comes back through the game activity's
 * onActivityResult and is turned into a JSON payload for MSDKPluginRetCallback. The tests check
 * the permissions requested, success with a token, cancel, error and logout.
 */
package com.syrotro.gcloud.msdk.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.TORVOZO.AppHost;
import com.facebook.login.LoginManager;
import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class FacebookLoginTest extends AppHost {
    private final FacebookLogin facebook = new FacebookLogin("seq-0");

    /** Logs in as the MSDK core would, and gives the permissions that the login screen was asked for. */
    private List<String> login(String permissions, String subChannel) {
        MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = "seq-1";
        params.methodID = 112;
        params.permissions = permissions;
        params.subChannel = subChannel;
        facebook.login(params);
        // peekNextStartedActivity leaves the intent in place, so loginScreenAnswers can still take
        // it and reply.
        return shadowOf(activity).peekNextStartedActivity().getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS);
    }

    /** The login screen's answer, back through the game activity's onActivityResult. */
    private void loginScreenAnswers(int resultCode, Intent data) {
        // getNextStartedActivity removes the login intent, so each login must be followed by
        // exactly one answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
    }

    private static JSONObject lastRet() throws JSONException {
        // Each message is an array where index 1 is the method called and index 2 is its JSON
        // argument.
        String[] message = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("MSDKPluginRetCallback", message[1]);
        return new JSONObject(message[2]);
    }

    @Test
    public void tokenReachesUnityAndTheHandlerIsDropped() throws JSONException {
        // The comma-separated permission string is split in order.
        assertEquals(Arrays.asList("public_profile", "email"), login("public_profile,email", null));
        loginScreenAnswers(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-42"));
        JSONObject ret = lastRet();
        // A successful login reports id 109, keeps the seqID from the params and wraps the access
        // token in a pluginData JSON string.
        assertEquals(109, ret.getInt("id"));
        assertEquals("seq-1", ret.getString("seqID"));
        assertEquals("Facebook", ret.getString("channel"));
        assertEquals("token-42", new JSONObject(ret.getString("pluginData")).getString("access_token"));
        // Once the result has been handled, nothing is left waiting in the observer's queue.
        assertEquals(0, FacebookLifeCycleObserver.mActivityMessageQueue.size());
    }

    @Test
    public void gameModeAsksForGamingPermissions() {
        // In the "Game" sub-channel, public_profile is dropped, email is kept and the two gaming
        // permissions are added.
        assertEquals(Arrays.asList("email", "gaming_profile", "gaming_user_picture"), login("public_profile,email", "Game"));
    }

    @Test
    public void cancelAndErrorReportLoginFailure() throws JSONException {
        login("public_profile", null);
        // A cancel is id 101 with retCode 2.
        loginScreenAnswers(Activity.RESULT_CANCELED, null);
        assertEquals(101, lastRet().getInt("id"));
        assertEquals(2, lastRet().getInt("retCode"));

        login("public_profile", null);
        // Any other result, here RESULT_FIRST_USER whose value is 1, gives retCode 9999 and a
        // message naming that code.
        loginScreenAnswers(Activity.RESULT_FIRST_USER, null);
        assertEquals(101, lastRet().getInt("id"));
        assertEquals(9999, lastRet().getInt("retCode"));
        assertEquals("login failed, result code 1", lastRet().getString("thirdMsg"));
    }

    @Test
    public void logoutReportsSuccess() throws JSONException {
        MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = "seq-2";
        // Logout needs no login screen and replies at once with id 108, methodNameID 117 and
        // retCode 0.
        facebook.logout(params);
        assertEquals(108, lastRet().getInt("id"));
        assertEquals(117, lastRet().getInt("methodNameID"));
        assertEquals(0, lastRet().getInt("retCode"));
    }
}
