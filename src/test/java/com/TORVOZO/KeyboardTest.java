/*
 * Exercises the static AndroidKeyboard API against a live activity: opening a text field over the
 * decor view, editing and confirming it, deciding which system bars are shown from the screen size
 * handed in, measuring the keyboard, the navigation bar check, sp conversion and the clipboard.
 * The keyboard state outlives each test, so dropKeyboard closes any open field and clears the held
 * views and screen size after every test. Tests find the field as the last child of the decor
 * view, which is where open is expected to add it.
 */
package com.TORVOZO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public class KeyboardTest extends AppHost {
    @After
    public void dropKeyboard() {
        // The keyboard singleton keeps its view and the decor view it watches for the process.
        if (AndroidKeyboard.isVisible()) {
            AndroidKeyboard.close();
        }
        // Clears the instance's input view and the static root view, so the next test's open
        // builds a fresh field instead of reusing a detached one.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AndroidKeyboard.class, "instance"), "inputView", null);
        ReflectionHelpers.setStaticField(AndroidKeyboard.class, "rootView", null);
        // Resets the screen size that the bar checks and the keyboard size read, so a size set by
        // one test does not shift another's result.
        AndroidKeyboard.SetScreenSize(0, 0);
    }

    private static void open(String title) {
        // Only the title varies; the other placement and flag arguments are the same for every
        // test and no test reads them back.
        AndroidKeyboard.open(title, 30, 10, 20, 300, 60, 0, 0, false, false, true);
    }

    /**
     * Returns null when the decor view's last child is anything else, which lets a test tell
     * whether open added a field at all.
     */
    private AndroidKeyboard.KBView field() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof AndroidKeyboard.KBView ? (AndroidKeyboard.KBView) last : null;
    }

    /**
     * Resolves a framework dimension by name in the android package and converts it to whole
     * pixels for the current display.
     */
    private int dimen(String name) {
        return activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier(name, "dimen", "android"));
    }

    @Test
    public void openEditConfirmAndClose() {
        // The title is shown as the field's starting text, and the keyboard counts as visible but
        // not done until it is closed.
        open("Title");
        AndroidKeyboard.KBView field = field();
        assertEquals("Title", field.getText().toString());
        assertTrue(AndroidKeyboard.isVisible());
        assertFalse(AndroidKeyboard.isDone());

        // setText puts the cursor at the end, so the selection start is 5 for the five letters of
        // "Hello".
        AndroidKeyboard.setText("Hello");
        assertEquals("Hello", field.getText().toString());
        assertEquals(5, AndroidKeyboard.getSelectionStart());
        // Edits and selections made directly on the view are what getText and the selection
        // getters report, so they read the live field.
        field.getText().append(" you");
        field.setSelection(1, 3);
        assertEquals("Hello you", AndroidKeyboard.getText());
        assertEquals(1, AndroidKeyboard.getSelectionStart());
        assertEquals(3, AndroidKeyboard.getSelectionEnd());

        // The send action, an Enter key press and the done action are tried in turn, and together
        // they produce exactly two confirm callbacks.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("_GameMain_.InputConfirmCallback()", "_GameMain_.InputConfirmCallback()"), unityMessages());

        // Closing detaches the field and marks the keyboard done, yet the last text is still
        // readable afterwards.
        AndroidKeyboard.close();
        assertNull(field.getParent());
        assertFalse(AndroidKeyboard.isVisible());
        assertTrue(AndroidKeyboard.isDone());
        assertEquals("Hello you", AndroidKeyboard.getText());
    }

    @Test
    public void secondOpenWhileShowingKeepsTheFirstField() {
        open("First");
        AndroidKeyboard.KBView first = field();
        // A second open while a field is showing keeps the first view and its text; the new title
        // is ignored.
        open("Second");
        assertEquals(first, field());
        assertEquals("First", first.getText().toString());
    }

    @Test
    public void barsAreThoseMissingFromUnitysScreenSize() {
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        int w = real.widthPixels;
        int h = real.heightPixels;
        int nav = dimen("navigation_bar_height");
        int status = dimen("status_bar_height");

        // A bar counts as shown when the size handed in is short of the real display by that bar's
        // height: the full height means no bars, minus the navigation bar height shows only that
        // bar, minus the status bar height only the status bar, and minus both shows both.
        AndroidKeyboard.SetScreenSize(w, h);
        assertFalse(AndroidKeyboard.IsNavigationBarShow());
        assertFalse(AndroidKeyboard.IsStatusBarShow());
        AndroidKeyboard.SetScreenSize(w, h - nav);
        assertTrue(AndroidKeyboard.IsNavigationBarShow());
        assertFalse(AndroidKeyboard.IsStatusBarShow());
        AndroidKeyboard.SetScreenSize(w, h - status);
        assertFalse(AndroidKeyboard.IsNavigationBarShow());
        assertTrue(AndroidKeyboard.IsStatusBarShow());
        AndroidKeyboard.SetScreenSize(w, h - status - nav);
        assertTrue(AndroidKeyboard.IsNavigationBarShow());
        assertTrue(AndroidKeyboard.IsStatusBarShow());
    }

    @Test
    public void keyboardSizeIsWhatTheVisibleFrameLeavesOut() {
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        // With the visible frame covering the whole app area, no keyboard is measured.
        assertEquals(0, AndroidKeyboard.getKeyBoardSize());
        // Robolectric's visible frame is the display's app area: the keyboard takes 200 px of it.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(real.heightPixels - 200);
        assertEquals(200, AndroidKeyboard.getKeyBoardSize());

        // With the navigation bar found at open, its height is not counted as keyboard.
        AndroidKeyboard.SetScreenSize(real.widthPixels, real.heightPixels - dimen("navigation_bar_height"));
        open("Name");
        // The navigation bar seen at open is subtracted, so the reported size is 200 less that
        // bar's height.
        assertEquals(200 - dimen("navigation_bar_height"), AndroidKeyboard.getKeyBoardSize());
    }

    @Test
    public void navigationBarFromResourcesUnlessMainkeysSaysOtherwise() {
        // Without the property set, the answer follows the framework's config_showNavigationBar
        // flag.
        int id = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        assertEquals(activity.getResources().getBoolean(id), AndroidKeyboard.CheckDeviceHasNavigationBar(activity));
        // A mainkeys value of "0" forces a navigation bar and "1" rules it out, whatever the
        // resources say.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        assertTrue(AndroidKeyboard.CheckDeviceHasNavigationBar(activity));
        ShadowSystemProperties.override("qemu.hw.mainkeys", "1");
        assertFalse(AndroidKeyboard.CheckDeviceHasNavigationBar(activity));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void spScalesWithTheDisplay() {
        // At xxhdpi the scaled density is 3 with the default font scale, so 10 sp converts to 30
        // px.
        assertEquals(30, AndroidKeyboard.convertToSP(10f));
    }

    @Test
    public void clipboardTakesTheText() {
        // The text becomes the first item of the primary clip.
        AndroidKeyboard.Clipboard("copied code");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
