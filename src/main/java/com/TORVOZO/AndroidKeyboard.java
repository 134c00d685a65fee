/*
 * Bridges Unity script calls to a native Android text field, so that in-game text input uses the
 * system soft keyboard. A single instance holds the state. Static synchronized wrappers forward to
 * its do* methods, and view changes are posted to the UI thread with runOnUiThread. open adds a
 * borderless KBView to the window's decor view at Unity-supplied coordinates, focuses it and
 * requests the IME, while a global-layout listener on the decor view watches the visible height to
 * tell when the keyboard has risen or been dismissed. Text passes through the cached
 * lastKnownInputText, which setText and getText keep in step with the field while it is showing.
 * The bar checks compare against the size given to SetScreenSize, so that size needs to be set
 * before open.
 */
package com.TORVOZO;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class AndroidKeyboard implements KBInputListener {
    /**
     * Created eagerly with the class, so instance is non-null whenever a static method runs.
     */
    private final static AndroidKeyboard instance = new AndroidKeyboard();
    private boolean _keyBoardIsShowingFlag2;
    /**
     * Cleared once open has shown the field, and set again by the layout listener when the visible
     * height shrinks by more than 200 pixels; while it is false, setEditTextInfo ignores
     * repositioning requests.
     */
    boolean moveKeyBoardIsEnd = true;
    /**
     * Real display size in pixels, filled by getDpi; it stays 0 until the first successful call.
     */
    static int dpiW;
    static int dpiH;
    /**
     * Last geometry applied to the field by doOpen or setEditTextInfo; the top value already
     * includes the status bar height when one was detected.
     */
    int viewwidth;
    int viewheight;
    int viewleftMargin;
    int viewtopMargin;
    /**
     * Text field that listens to its own editor actions, so the IME's Send key can be relayed to
     * Unity.
     */
    public class KBView extends EditText implements TextView.OnEditorActionListener {
        public KBView(Context context){
           super(context);
           this.setOnEditorActionListener(this);
       }

      @Override
      public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
          return super.onCreateInputConnection(outAttrs);
      }
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event) {
          return super.onKeyPreIme(keyCode, event);
      }


      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // IME_NULL is what Enter on a hardware keyboard reports, so both Send and Enter notify
          // Unity; Enter reports its key-down and its key-up, and only the key-down counts.
          // Returning true for every action consumes it, so the editor's default action never runs.
          if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL
                  && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
              UnityPlayer.UnitySendMessage("_GameMain_", "InputConfirmCallback", "");
          }
          return true;
      }

       /**
        * Reporting true makes the input method treat this view as a text editor when it connects.
        */
       @Override
       public boolean onCheckIsTextEditor() {
           return true;
       }
    }

    /**
     * Created on the first open and kept afterwards; close only detaches it from the decor view,
     * so later opens reuse the same view and its listeners.
     */
    private KBView inputView;

    /**
     * Set on the calling thread by doOpen and cleared by doClose before any UI work runs, so
     * isVisible and isDone reflect the request at once.
     */
    private boolean _keyBoardIsShowing;

    /**
     * Cache of the field's text, seeded by open's first argument; getText returns it whenever the
     * field is absent or closed.
     */
    private String lastKnownInputText = "";

    /**
     * Baseline visible height of the decor view; 0 means no layout pass has been seen yet.
     */
    int rootViewVisibleHeight;

    private int _keyboardtype;
    private boolean _multiLine;
    private int _imeType;
    private boolean _isPassword;
    /**
     * Static and set only once, which keeps the global-layout listener from being registered more
     * than once.
     */
    static View rootView;
    /**
     * Screen size as reported by Unity through SetScreenSize; the bar checks compare its aspect
     * ratio with the real display's.
     */
    static int screenwidth;
    static int screenheight;
    /**
     * Refreshed on each open from IsNavigationBarShow and IsStatusBarShow.
     */
    static boolean IsShowNaviBar = false;
    static boolean IsShowStatusBar = false;
    static boolean _IsMove = false;
    private AndroidKeyboard() {
    }

    //Player调用的静态方法
    public static synchronized void open(String localizedTitle, int fontSize, int left, int top, int width, int height, int imeType, int keyboardtype,boolean isPassword, boolean multiLine, boolean fieldIsVisible) {
        instance.doOpen(localizedTitle, fontSize, left, top, width, height, imeType, keyboardtype,isPassword, multiLine, fieldIsVisible);
    }

    public static synchronized void show(String localizedTitle) {
        instance.doShow(localizedTitle);
    }

    public static synchronized void close() {
        instance.doClose();
    }

    /**
     * Done simply means the field is not showing; no separate completion state is kept.
     */
    public static synchronized boolean isDone() {
        return instance.doIsDone();
    }

    public static synchronized boolean isCanceled() {
        return instance.doIsCanceled();
    }

    public static synchronized boolean isVisible() {
        return instance.doIsVisible();
    }

    public static void SetScreenSize(int w, int h)
    {
        screenwidth = w;
        screenheight = h;
    }

    public static void setMoveFlag(boolean state)
    {
        _IsMove = state;
    }
    /**
     * Unlike open and close, this is not synchronized; it returns the cache unless the field is
     * showing, in which case it reads from the view on the calling thread.
     */
    public static String getText()
    {
        if (instance == null)
            return "";
        return instance.doGetText();
    }
    /**
     * The text is cached at once and pushed to the field on the UI thread only while it is
     * showing.
     */
    public static void setText(String text)
    {
        instance.doSetText(text);
    }

    /**
     * Returns the height in pixels hidden from the window's visible frame. Without a navigation
     * bar it is the real display height minus the visible height, e.g. 2340 - 1400 = 940; with
     * one, that 940 is then reduced by the navigation bar height, e.g. 940 - 130 = 810.
     */
    public static int getKeyBoardSize() {
        View parentView = UnityPlayer.currentActivity.getWindow().getDecorView();
        Rect rect = new Rect();
        parentView.getWindowVisibleDisplayFrame(rect);

        DisplayMetrics metrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int fullScreenHeight = metrics.heightPixels;
        int currentScreenHeight = rect.height();

        // 減去虛擬按鍵高度
        if(IsShowNaviBar) {
            fullScreenHeight = fullScreenHeight - currentScreenHeight;
            currentScreenHeight = getNavigationBarHeight();
        }

        return fullScreenHeight - currentScreenHeight;
    }


    /**
     * Calls Display.getRealMetrics through reflection; if that fails, the stack trace is printed
     * and dpiW and dpiH keep their previous values.
     */
    private static void getDpi() {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        Class<?> c;
        try {
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            dpiH = dm.heightPixels;
            dpiW = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the device as having soft keys when the real height exceeds the app's usable height
     * by more than one navigation bar.
     */
    private static boolean HasSoftKeys(WindowManager windowManager){
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;

        return  (realHeight - displayHeight - getNavigationBarHeight()) > 0;
    }

    /**
     * Starts from the platform's config_showNavigationBar resource, then lets the qemu.hw.mainkeys
     * system property override it: "1" means no bar and "0" means a bar; any other value, or a
     * reflection failure, leaves the resource result.
     */
    public static boolean CheckDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    /**
     * Infers the bar from aspect ratios, cross-multiplied to stay in integers. If Unity's size
     * already matches the real display ratio, there is no bar; this also holds when SetScreenSize
     * was never called and both sides are 0. Otherwise, e.g. Unity 1080x2160 on a 1080x2280
     * display with a 120-pixel bar: (2280 - 120) * 1080 equals 2160 * 1080, so it returns true.
     * Removing both bars is tried last.
     */
    public static boolean IsNavigationBarShow() {

        getDpi();

        int dpih = dpiH;
        int dpiw = dpiW;

        if(screenwidth * dpih == screenheight * dpiw)
            return false;
        if((dpih - getNavigationBarHeight()) * screenwidth == screenheight * dpiw)
        {
            return true;
        }
        else if((dpih - getStatusBarHeight() - getNavigationBarHeight()) * screenwidth == screenheight * dpiw)
        {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Uses the same ratio test as IsNavigationBarShow, but first removes only the status bar
     * height from the real height, then both bars.
     */
    public static boolean IsStatusBarShow() {
        getDpi();

        int dpih = dpiH;
        int dpiw = dpiW;
        if(screenwidth * dpih == screenheight * dpiw)
            return false;

        if((dpih - getStatusBarHeight()) * screenwidth == screenheight * dpiw)
        {
            return true;
        }
        else if((dpih - getStatusBarHeight() - getNavigationBarHeight()) * screenwidth == screenheight * dpiw)
        {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    private static int getStatusBarHeight() {
        int result = 0;
        int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = UnityPlayer.currentActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static int getNavigationBarHeight(){
        Resources resources = UnityPlayer.currentActivity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
    /**
     * Replaces the primary clip with a plain-text clip labelled "Label".
     */
    public static void Clipboard(String str)
    {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label",str);
        clipboard.setPrimaryClip(clip);
    }


    //Unity调用的回调以更新inputView
    public static int getSelectionStart()
    {
        if (instance.inputView != null) {
            return instance.inputView.getSelectionStart();
        } else {
            return 0;
        }
    }
    public static int getSelectionEnd()
    {
        if (instance.inputView != null) {
            return instance.inputView.getSelectionEnd();
        } else {
            return 0;
        }
    }
    /**
     * Repositions the field while a keyboard is up. Calls are dropped until the layout listener
     * has seen the keyboard rise after open, and the null check is repeated on the UI thread
     * because the posted task runs later.
     */
    public static void setEditTextInfo(final int size,final  int left, final int top, final int width, final int height)
    {
        if (instance.inputView == null)
        {
            return;
        }

        if (!instance.moveKeyBoardIsEnd)
            return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (instance.inputView == null)
                    return;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) instance.inputView.getLayoutParams();
                // Adds the status bar height when a status bar was detected at open, matching how
                // doOpen places the field.
                if (IsShowStatusBar)
                {
                    instance.viewtopMargin = top + getStatusBarHeight();
                }
                else{
                    instance.viewtopMargin = top;
                }
                layoutParams.topMargin = instance.viewtopMargin;
                layoutParams.leftMargin = left;
                layoutParams.width = width;
                layoutParams.height = height;
                instance.inputView.setLayoutParams(layoutParams);
            }
        });
    }
    private Activity getActivity(){
        return UnityPlayer.currentActivity;
    }

    /**
     * Converts a value in sp to whole pixels by truncation, e.g. 10 sp at a scaled density of 3
     * gives 30.
     */
    public static int convertToSP(float sp) {
        DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        float pxVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        return (int) pxVal;
    }


    private void doOpen(String localizedTitle, int fontSize, int left, int top, int width, int height, int imeType, int keyboardtype,boolean isPassword, boolean multiLine, boolean fieldIsVisible) {
        if (rootView == null) {
            rootView = getActivity().getWindow().getDecorView();
            // Compares each visible-frame height with the stored baseline; changes of 200 pixels
            // or less are ignored without updating the baseline.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //获取当前根视图在屏幕上显示的大小
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int visibleHeight = r.height();
                    if (rootViewVisibleHeight == 0) {
                        rootViewVisibleHeight = visibleHeight;
                        return;
                    }

                    //根视图显示高度没有变化，可以看作软键盘显示／隐藏状态没有改变
                    if (rootViewVisibleHeight == visibleHeight) {
                        return;
                    }

                    //根视图显示高度变小超过200，键盘弹起状态显示
                    if (rootViewVisibleHeight - visibleHeight > 200) {
                        // Storing the shrunken height as the new baseline lets the later growth be
                        // measured from the keyboard-up height, and setting moveKeyBoardIsEnd
                        // re-enables setEditTextInfo.
                        rootViewVisibleHeight = visibleHeight;
                        moveKeyBoardIsEnd = true;
                        return;
                    }

                    //根视图显示高度变大超过200，键盘隐藏状态显示
                    if (visibleHeight - rootViewVisibleHeight > 200) {
                        // A growth means the keyboard went away, so the field is closed as well if
                        // it is still marked as showing.
                        if (_keyBoardIsShowing) {
                            doClose();
                        }
                        rootViewVisibleHeight = visibleHeight;
                        return;
                    }
                }
            });
        }
        // A second open while showing is ignored, keeping the first call's text and layout.
        if (doIsVisible()) {
            return;
        }
        // Marked before the UI task runs, so a repeated open arriving in the meantime returns at
        // the check above.
        _keyBoardIsShowing = true;

        IsShowNaviBar = IsNavigationBarShow();
        IsShowStatusBar = IsStatusBarShow();

        DisplayMetrics dm = new DisplayMetrics();

        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        _imeType = imeType;
        _multiLine = multiLine;
        _keyboardtype = keyboardtype;
        _isPassword = isPassword;
        // The title argument becomes the initial text, not a hint; _doshow writes it into the
        // field.
        lastKnownInputText = localizedTitle;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup vg = (ViewGroup) getActivity().getWindow().getDecorView();
                if (vg == null)
                    return;
                // The first open builds the view and attaches this instance as its TextWatcher;
                // later opens reuse the view and add it again, since _doClose removed it from the
                // decor view.
                if (instance.inputView == null)
                {
                    instance.inputView = new KBView(getActivity());
                    instance.inputView.addTextChangedListener(instance);
                    // The WRAP_CONTENT height is replaced by the explicit height set below.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    viewleftMargin = left;
                    if (IsShowStatusBar)
                    {
                        viewtopMargin = top + getStatusBarHeight();
                    }
                    else{
                        viewtopMargin = top;
                    }
                    viewwidth = width;
                    viewheight = height;
                    lp.leftMargin = left;
                    // When fieldIsVisible is false the top margin is negated, shifting the field
                    // upward from its Unity-given position while it keeps focus and input.
                    if (fieldIsVisible)
                        lp.topMargin = viewtopMargin;
                    else
                        lp.topMargin = -viewtopMargin;
                    lp.width = width;
                    lp.height = height;
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    vg.addView(inputView, lp);
                }
                else
                {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) instance.inputView.getLayoutParams();
                    viewleftMargin = left;
                    if (IsShowStatusBar)
                    {
                        viewtopMargin = top + getStatusBarHeight();
                    }
                    else{
                        viewtopMargin = top;
                    }
                    viewwidth = width;
                    viewheight = height;
                    layoutParams.leftMargin = left;
                    if (fieldIsVisible)
                        layoutParams.topMargin = viewtopMargin;
                    else
                        layoutParams.topMargin = -viewtopMargin;
                    layoutParams.width = width;
                    layoutParams.height = height;
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    vg.addView(inputView, layoutParams);
                }

                inputView.setHintTextColor(Color.GRAY);
                inputView.setBackgroundColor(Color.TRANSPARENT);    //透明输入框
                inputView.setTextColor(Color.WHITE);
                int inputType = 0;
                if (multiLine) {
                    inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    inputView.setHorizontallyScrolling(false);
                } else {
                    inputView.setHorizontallyScrolling(true);
                }
                inputView.setFocusable(true);
                inputView.setFocusableInTouchMode(true);
                inputView.setCursorVisible(true);
                inputView.setTypeface(Typeface.DEFAULT);
                float density = getActivity().getResources().getDisplayMetrics().density;
                // fontSize is taken as pixels: dividing by density gives dp, which is scaled by
                // 1.2 and applied as sp. For example, 30 at density 3 gives 12 sp, which is 36
                // pixels at the default font scale.
                float f = fontSize / density;
                float v = f*1.2f;
                inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,v);
                inputView.setPadding(1, 1, 1, 1);
                inputView.setSingleLine(true);
                inputView.setImeOptions(EditorInfo.IME_ACTION_SEND);
                // Tall boxes align text to the top and others centre it vertically; e.g. width
                // 500, height 200: 200 > 150, so top-left.
                if (height > width*0.3f)
                    inputView.setGravity(Gravity.TOP|Gravity.LEFT);
                else
                    inputView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                // keyboardtype 2 selects the number class and any other value gives text, combined
                // with the multi-line flag built above.
                if (keyboardtype == 2)
                    inputType |= InputType.TYPE_CLASS_NUMBER;
                else
                    inputType |= InputType.TYPE_CLASS_TEXT;
                inputView.setInputType(inputType);
                // Shows the IME and copies lastKnownInputText into the field; only after that is
                // moveKeyBoardIsEnd cleared, so repositioning waits for the layout listener.
                _doshow();
                moveKeyBoardIsEnd = false;
            }
        });
    }

    /**
     * While the field is closed, the value only waits in the cache until the next open writes it
     * in.
     */
    public void doSetText(final String s) {
        lastKnownInputText = s;
        if (inputView == null)
            return;
        if (_keyBoardIsShowing) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _SetText();
                }
            });
        }
    }


    /**
     * Writes the cache into the field and reads it back, so both hold the same string. The caret
     * goes to the end only when the text was non-empty; e.g. "abc" leaves it at 3.
     */
    private void _SetText() {
        if (inputView == null)
            return;
        if (!_keyBoardIsShowing)
            return;
        int cl = instance.lastKnownInputText.length();
        inputView.setText(instance.lastKnownInputText);
        instance.lastKnownInputText = inputView.getText().toString();
        if (cl > 0)
            inputView.setSelection(inputView.getText().length());
    }

    /**
     * Focus is requested before showSoftInput so that the IME attaches to this view.
     */
    private void _doshow() {
        if (inputView == null)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        inputView.requestFocus();
        imm.showSoftInput(inputView, 0);
        _SetText();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * The flags are cleared at once on the calling thread; hiding the IME and detaching the view
     * happen later on the UI thread.
     */
    private void doClose() {

        _keyBoardIsShowing = false;
        _keyBoardIsShowingFlag2 = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _doClose();

            }
        });

    }

    /**
     * Hides the keyboard, drops focus and detaches the view from the decor view, but keeps the
     * object in inputView for reuse.
     */
    private void _doClose(){
        if (inputView == null)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        inputView.clearFocus();
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        ViewGroup vg = (ViewGroup) getActivity().getWindow().getDecorView();
        vg.removeView(inputView);
    }

    public void doShow(String localizedTitle) {

    }

    private boolean doIsVisible() {
        return _keyBoardIsShowing;
    }

    public boolean doIsDone() {
        return !doIsVisible();
    }

    public boolean doIsCanceled() {
        return false;
    }

    /**
     * While showing, the field's text is read and cached; after close, the cache holds whatever
     * was last read or set.
     */
    public String doGetText() {
        if (inputView == null || !_keyBoardIsShowing)
            return lastKnownInputText;
        lastKnownInputText = inputView.getText().toString();
        return lastKnownInputText;
    }



    @Override
    public void onTextCompleted(boolean wasCanceled) {

    }
}
