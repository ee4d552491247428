/*
 * Shows a full-screen dialog that hosts a WebView loading one URL with project, member, language,
 * device and store request headers. It has a close button and a bottom bar whose controls depend
 * on TYPE: a checkbox that records the current day when ticked at close for INTRO, a history back
 * arrow for NORMALWITHBACK, and neither for NORMAL. The constructor stores its arguments and calls
 * datasetting, which configures the WebView built by customView, registers the LorreRelInterface
 * JavaScript bridge and starts the load. Links on the starting URL's host reload inside the
 * WebView with the same headers, while other hosts and bridge requests go to external activities.
 * Image uploads launch a picker whose result the host activity must pass to onActivityResult.
 */
package io.lorrerel.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class LorreRelWebViewDialog extends LorreRelCommonBaseDialog {
    /**
     * View ids assigned in customView and looked up again with findViewById in datasetting,
     * onClick and the bridge; they only need to be unique within this layout.
     */
    private static final int WEBVIEW_ID = 100;
    private static final int CHECKBTN_ID = 101;
    private static final int CLOSEBTN_ID = 102;
    private static final int CHECKBTN_TEXT_ID = 103;
    private static final int BACKBTN_ID = 104;
    /**
     * Side of the close button's touch area before getConvertDensity; the icon inside it is 28.
     */
    private final int EXIT_WIDTH = 38;
    /**
     * Static and set by every constructor call; Close and silentClose dismiss whichever dialog
     * this points to, which is the newest one when several are created.
     */
    private static LorreRelWebViewDialog mInstance;
    /**
     * Also static and replaced by each customView call, so every instance works on the last
     * WebView created.
     */
    private static WebView m_webview = null;
    /**
     * Sent with the first load and sent again on every same-host navigation, because headers
     * passed to loadUrl apply only to that one request.
     */
    private static Map<String, String> m_mapHeader;
    /**
     * Set true once datasetting starts the load, and set false when either close method runs.
     */
    private boolean mIsVisible = false;

    // ImageChoose Result Code, Type
    public final static int REQUESTCODE_IMAGECHOOSER = 21594;
    private final static String TYPE_IMAGE = "image/*";

    /**
     * Pending upload callback for the pre-Lollipop openFileChooser path; onActivityResult answers
     * it and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser on Lollipop and later; it is answered with a Uri
     * array or with null, then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;


    /**
     * Besides choosing which controls are visible, INTRO changes close handling: onClick and the
     * bridge's CloseWindow consult the checkbox only for INTRO.
     */
    public enum TYPE {
        INTRO,
        NORMAL,
        NORMALWITHBACK
    }

    private TYPE mWebViewType;
    private String projectid = "";
    private String store = "";

    public boolean isVisible() {
        return mIsVisible;
    }

    private String mURL;

    /**
     * Passes false to the base dialog, then records its arguments before calling datasetting,
     * which reads mWebViewType, mURL, projectid and store; calling datasetting before those
     * assignments would load a null URL with empty headers.
     */
    public LorreRelWebViewDialog(Activity activity, String projectid, String store, TYPE type, String url) {
        super(activity, false);

        LorreRelLog.v("LorreRelWebViewDialog - " + projectid + ", " + type + ", " + url);

        mInstance = this;
        mWebViewType = type;
        mURL = url;
        this.projectid = projectid;
        this.store = store;
        datasetting();
    }

    /**
     * Sizes the window to the display, centres a WebView inset by getConvertDensity(50) in each
     * dimension, pins the close button top-right and adds a bottom bar 25 high holding the
     * checkbox, its label and the back arrow. Every control is created here whatever the type;
     * datasetting only changes visibility.
     */
    @Override
    public View customView(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;

        // Uses the full display size in pixels from getSize, so the dialog covers the screen
        // rather than wrapping its content.
        getWindow().setLayout(width, height);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(m_activity);
        layout.setLayoutParams(param);

        // webview
        RelativeLayout.LayoutParams paramWebView = new RelativeLayout.LayoutParams(width - getConvertDensity(50) , height - getConvertDensity(50));
        paramWebView.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_webview = new WebView(m_activity);
        m_webview.setLayoutParams(paramWebView);
        m_webview.setId(WEBVIEW_ID);
        layout.addView(m_webview);

        // close btn
        int icon_width = getConvertDensity(EXIT_WIDTH);
        int right = getConvertDensity(6);
        int top = getConvertDensity(6);

        RelativeLayout.LayoutParams paramclosebtn = new RelativeLayout.LayoutParams(icon_width, icon_width);
        paramclosebtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramclosebtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramclosebtn.setMargins(0,top,right,0);

        RelativeLayout btlay = new RelativeLayout(m_activity);
        btlay.setLayoutParams(paramclosebtn);
        btlay.setId(CLOSEBTN_ID);
        btlay.setOnClickListener(this);
        RelativeLayout.LayoutParams paramclose = new RelativeLayout.LayoutParams(getConvertDensity(28), getConvertDensity(28));
        paramclose.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView imageview = new ImageView(m_activity);
        imageview.setLayoutParams(paramclose);
        // The exit icon is resolved by name at run time through getResourceId instead of through
        // R.
        imageview.setImageResource(LorreRelUtils.getResourceId(m_activity, "@drawable/nwebview_exit", "drawable", m_activity.getPackageName()));

        btlay.addView(imageview);
        layout.addView(btlay);

        RelativeLayout.LayoutParams paramBottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getConvertDensity(25));
        paramBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout bottomLayout = new RelativeLayout(m_activity);
        bottomLayout.setLayoutParams(paramBottom);
        layout.addView(bottomLayout);

        RelativeLayout.LayoutParams paramCheckbox = new RelativeLayout.LayoutParams(getConvertDensity(30), getConvertDensity(30));
        paramCheckbox.leftMargin = getConvertDensity(22);
        paramCheckbox.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramCheckbox.addRule(RelativeLayout.CENTER_VERTICAL);
        CheckBox checkbox = new CheckBox(m_activity);
        checkbox.setId(CHECKBTN_ID);
        checkbox.setLayoutParams(paramCheckbox);
        checkbox.setClickable(true);
        checkbox.setOnClickListener(this);
        StateListDrawable sld = new StateListDrawable();

        try {
            Bitmap nor = ((BitmapDrawable) ContextCompat.getDrawable(m_activity, R.drawable.nwebview_checkbox)).getBitmap();
            BitmapDrawable norDrawable = new BitmapDrawable(m_activity.getResources(), Bitmap.createScaledBitmap(nor, getConvertDensity(28), getConvertDensity(28), true));

            Bitmap sec = ((BitmapDrawable) ContextCompat.getDrawable(m_activity, R.drawable.nwebview_checkbox_on)).getBitmap();
            BitmapDrawable secDrawable = new BitmapDrawable(m_activity.getResources(), Bitmap.createScaledBitmap(sec, getConvertDensity(28), getConvertDensity(28), true));
            // A negated attribute in a state set matches when that state is absent, so this first
            // entry is the unchecked image and the next one the checked image.
            sld.addState(new int[]{-android.R.attr.state_checked},norDrawable);
            sld.addState(new int[]{android.R.attr.state_checked},secDrawable);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        checkbox.setButtonDrawable(sld);
        bottomLayout.addView(checkbox);

        RelativeLayout.LayoutParams paramCheckboxText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getConvertDensity(30));
        paramCheckboxText.leftMargin = getConvertDensity(50);
        paramCheckboxText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramCheckboxText.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView textView = new TextView(m_activity);
        textView.setId(CHECKBTN_TEXT_ID);
        textView.setLayoutParams(paramCheckboxText);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(15);
        // The label is a fixed Korean string; tapping it toggles the checkbox through onClick.
        textView.setText("오늘 하루 보지 않기");
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setClickable(true);
        textView.setOnClickListener(this);
        bottomLayout.addView(textView);

        // The back arrow sits at nearly the same left offset as the checkbox (23 against 22); each
        // TYPE shows at most one of them, so they do not appear together.
        RelativeLayout.LayoutParams paramBack = new RelativeLayout.LayoutParams(getConvertDensity(20), getConvertDensity(20));
        paramBack.leftMargin = getConvertDensity(23);
        paramBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramBack.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView imageBack = new ImageView(m_activity);
        imageBack.setId(BACKBTN_ID);
        imageBack.setImageResource(LorreRelUtils.getResourceId(m_activity, "@drawable/nwebview_back", "drawable", m_activity.getPackageName()));
        // Multiplying by black zeroes every colour channel and adding white then raises it to
        // full, so a pixel of (40, 90, 200) becomes (255, 255, 255) and the arrow is drawn white
        // with its alpha kept.
        imageBack.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        imageBack.setLayoutParams(paramBack);
        imageBack.setClickable(true);
        imageBack.setOnClickListener(this);
        bottomLayout.addView(imageBack);

        return layout;
    }

    /**
     * Applies the TYPE visibility, configures m_webview, builds the headers and starts loading. It
     * looks up views created in customView and uses the static m_webview, so those must already
     * exist when the constructor reaches this call, or the lookups here throw
     * NullPointerException.
     */
    private void datasetting(){

        CheckBox checkbox = findViewById(CHECKBTN_ID);
        TextView textView = findViewById(CHECKBTN_TEXT_ID);
        ImageView imageBack = findViewById(BACKBTN_ID);


        if(mWebViewType == TYPE.INTRO){
            checkbox.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            imageBack.setVisibility(View.INVISIBLE);
        } else if(mWebViewType == TYPE.NORMAL) {
            checkbox.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            imageBack.setVisibility(View.INVISIBLE);
        } else if(mWebViewType == TYPE.NORMALWITHBACK) {
            checkbox.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            imageBack.setVisibility(View.VISIBLE);
        }

        // Turns on DOM storage and JavaScript, bypasses the cache so every load goes to the
        // network, and enables multiple windows so that window.open reaches onCreateWindow.
        m_webview.getSettings().setDomStorageEnabled(true);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        m_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        m_webview.getSettings().setBuiltInZoomControls(true);
        m_webview.getSettings().setSupportZoom(false);
        m_webview.getSettings().setSupportMultipleWindows(true);

        // Consuming every long press, together with setLongClickable(false), blocks the default
        // text selection and context menu.
        m_webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        m_webview.setLongClickable(false);

        // Exposes AndroidBridge to page scripts as window.LorreRelInterface; on API 17 and later
        // only its @JavascriptInterface methods can be called.
        m_webview.addJavascriptInterface(new AndroidBridge(), "LorreRelInterface");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //////////////////////////////////////////////////////////////////////////////////
            // LOLLIPOP(5.0/API21) 버전 예외처리
            m_webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // 서드파티 쿠키 허용
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(m_webview, true);
            //////////////////////////////////////////////////////////////////////////////////
        }

        //request header
        m_mapHeader = new HashMap<>();
        // The values are read once, from the constructor arguments and the LorreRel singleton; a
        // later member id change is not reflected in same-host navigations.
        m_mapHeader.put("projectid",projectid);
        m_mapHeader.put("memberid", LorreRel.getInstance().getMemberId());
        m_mapHeader.put("language", LorreRelLocale.getServerLanguage(LorreRel.getInstance().getApplicationContext()));
        m_mapHeader.put("device", "android");
        m_mapHeader.put("store", store);
        LorreRelLog.i(m_mapHeader.toString());

        m_webview.setWebViewClient(new WebViewClientClass());
        m_webview.setWebChromeClient(new WebChromeClientClass());

        m_webview.loadUrl(mURL, m_mapHeader);

        mIsVisible = true;
    }

    @Override
    public int getMargin() {
        return 0;
    }

    /**
     * For INTRO with the box ticked, the close button saves the day number and closes; with it
     * unticked, the button calls the page's onClose() and leaves closing to the page, which can
     * use the bridge's CloseWindow. Other types close at once.
     */
    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()) {
            case CLOSEBTN_ID: {
                if(mWebViewType == TYPE.INTRO) {
                    CheckBox checkBox = findViewById(CHECKBTN_ID);
                    if(checkBox.isChecked()) {
                        // Whole days since the epoch: 1,700,000,000,000 ms / 1000 = 1,700,000,000
                        // s, then / 60 / 60 = 472,222 h, then / 24 = 19,675. The count changes at
                        // midnight UTC, not at local midnight.
                        long day = (System.currentTimeMillis() / 1000) / 60 / 60 / 24;
                        LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotdevice", "key_intro_check_oneday", day);
                        Close();
                    } else {
                        // A javascript: URL runs onClose() in the current page; if the page
                        // defines no such function, the call fails in the page and the dialog
                        // stays open.
                        m_webview.loadUrl("javascript:onClose()");
                    }
                } else {
                    Close();
                }
            } break;
            // Tapping the label flips the checkbox for INTRO; for other types the label is
            // invisible and taps on it are ignored.
            case CHECKBTN_TEXT_ID: {
                if(mWebViewType == TYPE.INTRO) {
                    try {
                        CheckBox checkBox = findViewById(CHECKBTN_ID);
                        checkBox.setChecked(!checkBox.isChecked());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } break;
            // Steps back through the WebView history; on the first page it shows a toast instead
            // of closing.
            case BACKBTN_ID: {
                if(m_webview.canGoBack()){
                    m_webview.goBack();
                } else {
                    Toast.makeText(m_activity, "첫번째 페이지 입니다.", Toast.LENGTH_SHORT).show();
                }
            }break;
        }
    }

    /**
     * The hardware back key always closes, skipping both the WebView history and the INTRO
     * checkbox handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebViewClient
     */
    private class WebViewClientClass extends WebViewClient {
        /**
         * One loading indicator per client instance, created on the first onPageStarted and
         * cleared in onPageFinished; popup windows get their own client and so their own
         * indicator.
         */
        Dialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The null check keeps redirects from stacking several indicators when pages start
            // before the first one finishes.
            if (progressDialog == null) {
                try {
                    progressDialog = new Dialog(m_activity, R.style.progress_bar_style);
                    progressDialog.setCanceledOnTouchOutside(false);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    ProgressBar loading = new ProgressBar(m_activity);
                    progressDialog.addContentView(loading, params);
                    progressDialog.show();
                } catch (Exception ex) {

                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                // The reference is cleared after dismissal, so the next onPageStarted creates a
                // new indicator.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Always returns true, so the WebView never follows a link on its own: same-host URLs are
         * loaded again here with m_mapHeader, and other hosts are handed to an external activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isSameHost(url)) {
                view.loadUrl(url, m_mapHeader);
            } else {
                // Other hosts open in the browser, away from the page bridge.
                m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }

        /**
         * Cancelling the handler stops the load on any certificate error, and the whole dialog
         * then closes instead of showing the page.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            handler.cancel();
            Close();
        }


    }

    private class WebChromeClientClass extends WebChromeClient {


        /**
         * Handles window.open by creating a new WebView and adding it to the same parent with the
         * main view's layout params, so it covers the main page. The popup is handed back through
         * the WebViewTransport in resultMsg, and sendToTarget lets the WebView load the new window
         * into it. The popup shares this chrome client, so nested windows, uploads and alerts
         * behave the same way.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            // Set-up WebView
            WebView popup = new WebView(m_activity);
            WebSettings settings = popup.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            popup.setWebChromeClient(this);
            popup.setWebViewClient(new WebViewClientClass());
            ((ViewGroup) view.getParent()).addView(popup, view.getLayoutParams());

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }
        /**
         * Legacy file chooser callback
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            LorreRelLog.i("OS Version : " + Build.VERSION.SDK_INT);
            // Unlike the three-argument form, this one starts the image intent directly instead of
            // going through imageChooser's chooser.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TYPE_IMAGE);

            m_activity.startActivityForResult(i, REQUESTCODE_IMAGECHOOSER);
        }
        // Legacy file chooser callback with accept type
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            LorreRelLog.i("OS Version : " + Build.VERSION.SDK_INT + ", " + acceptType);
            // Delegates with an empty capture string; acceptType is only logged, because the
            // picker always asks for images.
            openFileChooser(uploadMsg, acceptType, "");
        }
        // Legacy file chooser callback with accept type and capture
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            LorreRelLog.i("OS Version : " + Build.VERSION.SDK_INT + ", " + acceptType + ", " + capture);

            // An earlier upload still waiting is answered with null first, so that request
            // finishes, before the new callback replaces it.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            imageChooser();
        }
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            LorreRelLog.i("OS Version : " + Build.VERSION.SDK_INT);
            // Applies the same answer-then-replace rule as the legacy path, for the Uri[]
            // callback.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            imageChooser();

            // Returning true tells the WebView that this class now holds filePathCallback and will
            // call it from onActivityResult.
            return true;
        }
        /**
         * Confirms every alert without displaying it, so alert() returns at once and no message
         * box is ever shown.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }

        /**
         * Wraps the image GET_CONTENT intent in a titled chooser and starts it for
         * REQUESTCODE_IMAGECHOOSER, so the result arrives in the activity's onActivityResult. If
         * starting fails, for example when no activity matches, a toast is shown and the stored
         * callback stays set.
         */
        private void imageChooser() {
            try {
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType(TYPE_IMAGE);

                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
                chooser.putExtra(Intent.EXTRA_TITLE, "이미지 선택");

                m_activity.startActivityForResult(chooser, REQUESTCODE_IMAGECHOOSER);

            } catch (Exception e) {
                Toast.makeText(m_activity, "이 디바이스에서는 지원하지 않습니다.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares hosts case-insensitively: a host differing only in letter case matches, while a
     * subdomain of the starting host does not. URLs with no host, such as mailto: ones, give null
     * and count as a different host.
     */
    private boolean isSameHost(String url) {
        if (url == null || mURL == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(mURL).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * Dismisses the current dialog on the UI thread but, unlike Close, leaves the WebView alive.
     */
    private void silentClose() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                mIsVisible = false;
                mInstance.dismiss();
            }
        });
    }

    /**
     * Posts to the UI thread because bridge methods, which WebView invokes on a background thread,
     * also call this. It dismisses first and then destroys the static m_webview; a destroyed
     * WebView cannot be used again, so showing content again needs a new dialog.
     */
    public void Close() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                mIsVisible = false;
                mInstance.dismiss();
                m_webview.destroy();
            }
        });
    }

    /**
     * Page scripts call these as LorreRelInterface.CloseWindow(), OpenBrowser(url) and
     * OpenAppStore(); they run on a WebView background thread, not on the UI thread.
     */
    private class AndroidBridge {
        @android.webkit.JavascriptInterface
        public void CloseWindow() {
            LorreRelLog.i("CloseWindow");

            // Mirrors the close button for INTRO by saving the day number when the box is ticked,
            // but unlike the button it still closes when the box is unticked.
            if(mWebViewType == TYPE.INTRO) {
                CheckBox checkBox = findViewById(CHECKBTN_ID);
                if(checkBox.isChecked()) {
                    long day = (System.currentTimeMillis() / 1000) / 60 / 60 / 24;
                    LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotdevice", "key_intro_check_oneday", day);
                }
            }
            Close();
        }

        @android.webkit.JavascriptInterface
        public void OpenBrowser(String url) {
            LorreRelLog.i("OpenBrowser - " + url);
            // Opens any URL the page passes with ACTION_VIEW; if no app handles it, startActivity
            // throws ActivityNotFoundException into the bridge call.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            m_activity.startActivity(intent);
        }

        @android.webkit.JavascriptInterface
        public void OpenAppStore() {
            LorreRelLog.i("OpenAppStore");
            // Delegates to LorreRel's own app-store handling, using this dialog's activity.
            LorreRel.getInstance().openAppStore(m_activity);
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. It returns true when the request
     * code is REQUESTCODE_IMAGECHOOSER and the result was consumed, and false otherwise so the
     * host can handle the result. Lollipop and later answer mFilePathCallback with a one-element
     * array, and older versions answer mUploadMessage with a single Uri; each callback is cleared
     * after it is answered.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        LorreRelLog.v("requestCode : " + requestCode + ", resultCode : " + resultCode);

        switch (requestCode) {
            case REQUESTCODE_IMAGECHOOSER:
                if (resultCode == Activity.RESULT_OK) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // With no pending callback there is nothing to answer, but the request
                        // code still counts as consumed.
                        if (mFilePathCallback == null) {
                            return true;
                        }
                        Uri result = getResultUri(intent);

                        // An OK result with no usable data is answered with null, so the page's
                        // file input can be used again.
                        if(result == null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                            return true;
                        }
                        Uri[] uris = new Uri[]{result};

                        if (uris == null) {
                            return true;
                        }
                        LorreRelLog.i("openFileChooser : " + result);
                        mFilePathCallback.onReceiveValue(uris);
                        mFilePathCallback = null;
                    } else {
                        if (mUploadMessage == null) {
                            return true;
                        }

                        Uri result = getResultUri(intent);

                        if(result == null) {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                            return true;
                        }

                        LorreRelLog.i("openFileChooser : " + result);
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                } else {
                    // A cancelled or failed pick answers whichever callbacks are pending with null
                    // and clears both, so the next chooser starts fresh.
                    if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                    if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                    mFilePathCallback = null;
                    mUploadMessage = null;
                }
                return true;
        }
        return false;
    }

    /**
     * Returns null for a missing intent or an empty data string. From Lollipop on, the data string
     * is used as it is; before that, the URI is rebuilt from the path LorreRelPathUtil.getRealPath
     * gives, so a path /x/a.jpg becomes file:/x/a.jpg. Exceptions are printed and give null.
     */
    private Uri getResultUri (Intent intent) {
        Uri result = null;
        try {
            if (intent != null) {
                if (!TextUtils.isEmpty(intent.getDataString())) { result = Uri.parse ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? intent.getDataString() : "file:" + LorreRelPathUtil.getRealPath(m_activity, intent.getData()))); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
