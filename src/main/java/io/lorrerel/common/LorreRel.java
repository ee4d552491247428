/*
 * Drives the SDK as one process-wide singleton. setup reads the project id, store type and API URL
 * from resources, picks a base domain (build resource, cached preference or the license server's
 * /config), builds the GraphQL client and runs initialize, which stores server config, item lists,
 * maintenance/update data and optional SENS settings. The sign-in paths (doGuest, doLinkingByUser)
 * resolve or create a member id, call signIn, which stores the token and starts several follow-up
 * uploads, then set up store billing. setup must run first, since most methods dereference
 * setting, graphQLRequest, store and applicationContext; executeRequest holds work until
 * initialize has answered. Shared state lives in fields and in two preference names:
 * "name_gamepotdevice" holds domain, referrer flag and intro day, and "name_gamepotcommon" holds
 * guest member id and last login type.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import github.nisrulz.easydeviceinfo.ads.EasyAdsMod;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LorreRel {

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way in; store starts as NONE until setup resolves the lorrerel_store resource.
     */
    private static final LorreRel ourInstance = new LorreRel();
    public static LorreRel getInstance() {
        return ourInstance;
    }
    private LorreRel() {
        store = LorreRelStoreType.NONE;
    }

    /**
     * Resolved in setup. Its lowercased enum name is sent with initialize, member, sign-in,
     * sign-out, purchase and web view requests, and it selects the billing class, the maintenance
     * flag and the update branch. A switch on it ignores any value other than GOOGLE and ONE.
     */
    private LorreRelStoreType store;

    /**
     * Assigned first in setup and used afterwards for toasts, resource strings and
     * SharedPreferences. Calls made before setup work with a null context.
     */
    private Context applicationContext;

    /**
     * Per-session holder for member id, token, linkings, config and push flags. setup creates it
     * and clear replaces it, which is how logout and member deletion drop the session locally.
     */
    private LorreRelSetting setting;
    private LorreRelDeviceInfo deviceInfo;
    private LorreRelWebViewDialog webViewDialog;
    /**
     * Set true only when initialize returned data with non-null initialize, project, itemlist and
     * config. setup resets it, and a failed initialize request sets it false.
     */
    private boolean isInitialized;
    /**
     * Read only when doInitialize builds the SENS client, where it chooses between two endpoints,
     * so it must be set before initialize succeeds to have any effect.
     */
    private boolean isBeta;
    private String projectId;
    /**
     * Null until a domain is known. setup nulls it, then the build-time URL, the cached domain or
     * the license response assigns it. executeRequest treats null as "no client" and runs work
     * directly.
     */
    private LorreRelGraphQLRequest graphQLRequest;
    /**
     * Last successful initialize result. Package-private; read by isSandbox, setupBilling,
     * validateProductId, app status checks, openAppStore and the SENS calls.
     */
    InitializeQuery.Data initializeData;
    private LorreRelBillingInterface billingInterface;
    /**
     * Handed to the billing constructor when setupBilling runs, so it must be set before the first
     * successful sign-in. setup resets it to null, so set it after setup; purchase refuses to run
     * without it.
     */
    LorreRelPurchaseListener purchaseListener;
    private LorreRelAppStatusListener statusListener;
    /**
     * Kept in a field so the asynchronous setup callback can read the referrer and end the
     * connection.
     */
    private InstallReferrerClient mReferrerClient;
    /**
     * Non-null only when initialize returned an ncp block with a non-empty sens_push_service_id.
     * Push settings and member deletion are mirrored to it only in that case.
     */
    private LorreRelNcpRestfulRequest sensRestfulRequest;

    public void setBeta(boolean beta) {
        isBeta = beta;
    }
    /**
     * Reads from setting, so setup must have created it first; before that, this call dereferences
     * a null field.
     */
    public String getMemberId() {
        LorreRelLog.v("getMemberId - " + setting.getMemberId());
        return setting.getMemberId();
    }

    public String getToken() {
        LorreRelLog.v("getToken");
        return setting.getToken();
    }

    public Context getApplicationContext() { return this.applicationContext; }

    public LorreRelDeviceInfo getDeviceInfo() { return deviceInfo; }

    /**
     * Returns false until initialize has succeeded; after that it reports the server's sendbox
     * flag.
     */
    public boolean isSandbox() {
        if(initializeData == null) {
            return false;
        } else {
            return initializeData.initialize().sendbox();
        }
    }

    /**
     * Clearing billingInterface means the next sign-in's setupBilling builds a fresh billing
     * object instead of only re-querying purchases.
     */
    public void onDestroy() {
        LorreRelLog.v("onDestroy");
        if(billingInterface != null) {
            billingInterface.onDestroy();
            billingInterface = null;
        }
        LorreRelLog.onDestroy();
    }

    /**
     * Every result is forwarded to billing when it exists. Only the image chooser request code
     * goes on to the web view dialog, and only while a dialog object is held.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LorreRelLog.v("onActivityResult - " + requestCode + ", " + resultCode);
        if(billingInterface != null) {
            billingInterface.onActivityResult(requestCode, resultCode, data);
        }
        if(requestCode == LorreRelWebViewDialog.REQUESTCODE_IMAGECHOOSER) {
            //첨부
            if(webViewDialog != null) {
                webViewDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * True only when a client exists and initialize succeeded. checkAppStatus uses it to fail fast
     * with code 1.
     */
    public boolean isReady() {
        return graphQLRequest != null && isInitialized;
    }

    /**
     * Three cases. With no client, the runnable runs now and must cope with a not-ready SDK. With
     * a client and initialize done, it runs now. With a client but no initialize yet, initialize
     * is retried and the runnable runs after its answer. A null runnable is allowed; purchase
     * passes null just to trigger the retry.
     */
    public void executeRequest(Runnable runnable) {
        LorreRelLog.v("executeRequest isInitialized - " + isInitialized + ", " + runnable);
        if(graphQLRequest == null) {
            if(runnable != null) {
                runnable.run();
            }

        } else {
            if(isInitialized) {
                if(runnable != null) {
                    runnable.run();
                }
            } else {
                doInitialize(runnable);
            }
        }
    }

    /**
     * Sends the project id and lowercased store name. The success callback validates the result,
     * stores it and then runs the waiting runnable; the failure callback clears isInitialized and
     * still runs it. Several paths call this with null when they only need the side effects.
     */
    private void doInitialize(final Runnable executeOnSuccess) {
        LorreRelLog.v("doInitialize - " + graphQLRequest);
        graphQLRequest.initialize(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<InitializeQuery.Data>() {
            @Override
            public void onSuccess(InitializeQuery.Data data) {
                LorreRelLog.d("check initialize data");
                // Each missing part logs and returns before isInitialized changes and before
                // executeOnSuccess, so a runnable queued by executeRequest is not run on these
                // paths.
                if (data == null) {
                    LorreRelLog.e("initialize fail! try again later (result)");
                    return;
                } else if (data.initialize() == null) {
                    LorreRelLog.e("initialize fail! try again later (initialize)");
                    return;
                } else if (data.initialize().project() == null) {
                    LorreRelLog.e("initialize fail! try again later (project)");
                    return;
                } else if (data.initialize().itemlist() == null) {
                    LorreRelLog.e("initialize fail! try again later (itemlist)");
                    return;
                } else if (data.initialize().config() == null) {
                    LorreRelLog.e("initialize fail! try again later (config)");
                    return;
                } else {
                    LorreRelLog.d("initialized!");
                    isInitialized = true;

                    // In sandbox mode a long toast shows the SDK version string; otherwise logging
                    // is switched to its external setting.
                    if (data.initialize().sendbox()) {
                        Toast.makeText(applicationContext, "개발자 모드가 활성화 되었습니다. " + applicationContext.getResources().getString(R.string.lorrerel_common_version), Toast.LENGTH_LONG).show();
                    } else {
                        LorreRelLog.setExternal(); // 외부용 설정
                    }

                    // initializeData must be assigned before internalCheckAppStatus, which returns
                    // early when it is null. setConfig writes into the setting object that setup
                    // created.
                    initializeData = data;
                    internalCheckAppStatus();
                    setConfig(initializeData.initialize().config());
                    try {
                        // The SENS client is built only when an ncp block with a non-empty service
                        // id is present. Exceptions are caught here, so a SENS problem leaves
                        // initialize marked as successful.
                        if(initializeData.initialize().project().ncp() != null && !TextUtils.isEmpty(initializeData.initialize().project().ncp().sens_push_service_id())) {
                            String sensUrl = isBeta ? "https://sens.beta-apigw.ntruss.com" : "https://sens.apigw.ntruss.com";
                            sensRestfulRequest = new LorreRelNcpRestfulRequest(sensUrl, initializeData.initialize().project().ncp(), data.initialize().sendbox());
                        }
                    } catch(Exception e) {
                        LorreRelLog.e("sens error", e);
                    }
                }
                // Reached only when every required part was present, because the other branches of
                // the check return early.
                LorreRelLog.d("executeOnSuccess - " + executeOnSuccess);
                if(executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                // The runnable still runs on failure, so a waiting checkAppStatus sees isReady
                // false and reports code 1 to its listener.
                LorreRelLog.e("initialize fail! try again later. " + error.toJSONString());
                isInitialized = false;
                if(executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * api url을 가져오기 위한 config를 가져오는 작업을 한다.
     * 1. build.gradle에서 apiurl 입력되었는지 체크
     * - 그럼 즉시 생성 및 초기화
     * 2. 캐시된 domain이 있는지 체크
     * - 그럼 일단 생성하고 초기화함.
     * 3. license 서버에서 domain을 가져와 캐시에 저장한다
     * - 아직 생성되지 않았으면 생성하고 초기화 함.
     *
     * @param context
     */
    public void setup(@NonNull Context context) {
        // Empty projectId and licenseServerUrl make the main overload fall back to the resource
        // value and the default license server; no status listener is registered.
        setup(context, "", "", null);
    }

    /**
     * api url을 가져오기 위한 config를 가져오는 작업을 한다.
     * 1. build.gradle에서 apiurl 입력되었는지 체크
     * - 그럼 즉시 생성 및 초기화
     * 2. 캐시된 domain이 있는지 체크
     * - 그럼 일단 생성하고 초기화함.
     * 3. license 서버에서 domain을 가져와 캐시에 저장한다
     * - 아직 생성되지 않았으면 생성하고 초기화 함.
     *
     * @param context
     * @param statusListener
     */
    public void setup(@NonNull Context context, LorreRelAppStatusListener statusListener) {
        // Same fallbacks as the single-argument form, but maintenance and update results from
        // initialize are delivered to statusListener.
        setup(context, "", "", statusListener);
    }

    /**
     * api url을 가져오기 위한 config를 가져오는 작업을 한다.
     * 1. build.gradle에서 apiurl 입력되었는지 체크
     * - 그럼 즉시 생성 및 초기화
     * 2. 캐시된 domain이 있는지 체크
     * - 그럼 일단 생성하고 초기화함.
     * 3. license 서버에서 domain을 가져와 캐시에 저장한다
     * - 아직 생성되지 않았으면 생성하고 초기화 함.
     *
     * @param context     After checking context value, using LorreRel everywhere
     * @param projectId   프로젝트 아이디
     * @param licenseServerUrl "" 입력시 기본 url 사용
     */
    public void setup(@NonNull Context context, String projectId, String licenseServerUrl) {
        // No status listener, so internalCheckAppStatus returns without doing anything after
        // initialize.
        setup(context, projectId, licenseServerUrl, null);
    }

    /**
     * api url을 가져오기 위한 config를 가져오는 작업을 한다.
     * 1. build.gradle에서 apiurl 입력되었는지 체크
     * - 그럼 즉시 생성 및 초기화
     * 2. 캐시된 domain이 있는지 체크
     * - 그럼 일단 생성하고 초기화함.
     * 3. license 서버에서 domain을 가져와 캐시에 저장한다
     * - 아직 생성되지 않았으면 생성하고 초기화 함.
     *
     * @param context     After checking context value, using LorreRel everywhere
     * @param projectId   프로젝트 아이디
     * @param licenseServerUrl "" 입력시 기본 url 사용
     */
    public void setup(@NonNull Context context, String projectId, String licenseServerUrl, LorreRelAppStatusListener statusListener) {
        // The context must be stored before anything else, because the version log and every later
        // resource and preference read go through it.
        applicationContext = LorreRelUtils.checkNotNull(context);
        Log.i("version", "LorreRel : " + applicationContext.getResources().getString(R.string.lorrerel_common_version));

        try {
            // The whole body is guarded, so an exception is logged and setup stops partway,
            // possibly with only some fields reset.
            LorreRelLog.initialize();
            LorreRelLog.v("setup");
            // An empty projectId argument falls back to the lorrerel_project_id resource. An empty
            // licenseServerUrl falls back further down.
            if(TextUtils.isEmpty(projectId)) {
                projectId = context.getResources().getString(R.string.lorrerel_project_id);
            }

            // 스토어 메뉴얼 체크
            String appStore = context.getResources().getString(R.string.lorrerel_store);
            // store is assigned before the project id check, so it reflects the resource even when
            // setup returns early below.
            store = LorreRelStoreType.findByName(appStore);

            // Both validation failures toast and return before the reset block, so a failed repeat
            // setup leaves the previous session's fields as they were.
            if(!TextUtils.isEmpty(projectId)) {
                this.projectId = projectId;
            } else {
                String errorMsg = "setup failed. You must set 'lorrerel_project_id' in build.gradle!";
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                LorreRelLog.e(errorMsg);
                return;
            }

            if(store == LorreRelStoreType.NONE) {
                String errorMsg = "setup failed. You must set 'lorrerel_store' in build.gradle! 'google' or 'one'";
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                LorreRelLog.e(errorMsg);
                return;
            }
            // Session state is cleared only after validation passes, so stale initialize data,
            // billing and SENS settings are not mixed with the new client.
            isInitialized = false;
            initializeData = null;
            billingInterface = null;
            sensRestfulRequest = null;

            // A fresh setting drops any earlier sign-in; isSigned returns false until signIn
            // stores a new token.
            setting = new LorreRelSetting();
            deviceInfo = new LorreRelDeviceInfo(applicationContext);
            this.statusListener = statusListener;
            // Set to null before domain selection so the license callback's null check can tell
            // whether the cached domain already produced a client.
            graphQLRequest = null;
            purchaseListener = null;
            webViewDialog = null;

            /**
             * build.gradle에 설정된 api url 체크
             */
            String apiUrl = context.getResources().getString(R.string.lorrerel_api_url);
            LorreRelLog.i("api url = " + apiUrl);
            // The resource counts as usable only when it is non-empty and starts with "http"; a
            // value without that prefix, or an empty one, takes the cache and license server path.
            if (TextUtils.isEmpty(apiUrl) || !apiUrl.startsWith("http")) {
                /**
                 * 접속 1. api url이 없으므로 캐시 또는 license server에서 domain을 가져와야한다.
                 */
                LorreRelLog.w("api url is wrong. so fetching base url using license server");
                // With a cached domain the client is built and initialize starts at once, but the
                // license server is still queried afterwards so the cached domain is refreshed for
                // later launches.
                String domain = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
                if (!TextUtils.isEmpty(domain)) {
                    try {
                        LorreRelLog.d("init to use domain in cache");
                        graphQLRequest = new LorreRelGraphQLRequest(domain);
                        doInitialize(null);
                    } catch (Exception e) {
                        LorreRelLog.e("baseurl on cache was wrong. skip for getting to server", e);
                    }
                }

                LorreRelLog.d("connect to license server");
                // An empty argument switches to the built-in default license server.
                if(TextUtils.isEmpty(licenseServerUrl)) {
                    licenseServerUrl = "https://license.lorrerel.ntruss.com";
                }
                try {
                    // Any exception thrown while building or sending this request is caught below;
                    // setup then ends without a client unless the cached domain already created
                    // one.
                    LorreRelLicenseRestfulRequest licenseRestfulRequest = new LorreRelLicenseRestfulRequest(licenseServerUrl, this.projectId, true);
                    licenseRestfulRequest.get("/config", null, new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                LorreRelLog.d("save/update domain to cache");
                                LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_domain", json.optString("domain"));
                                // The domain is written to the cache on every success, but a
                                // client is built from it only when none exists yet, so a session
                                // started from the cache keeps the cached domain until the next
                                // setup.
                                if(graphQLRequest == null) {
                                    LorreRelLog.d("init to use domain in license server");
                                    graphQLRequest = new LorreRelGraphQLRequest(json.optString("domain"));
                                    doInitialize(null);
                                }

                            } catch (Exception e) {
                                LorreRelLog.e("license parsing error", e);
                            }
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            LorreRelLog.e("license network failure - " + error.toJSONString());
                        }
                    });
                } catch (Exception e) {
                    LorreRelLog.e("failed to connecting license server", e);
                }
            } else {
                /**
                 * 접속 2. build.gradle에서 읽어온 값으로 초기화
                 */
                try {
                    LorreRelLog.d("init to use api url in build.gradle");
                    // The build-time URL is also written to key_domain, because the notice, CS web
                    // views and chat setup read the domain from that preference rather than from
                    // the client.
                    LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_domain", apiUrl);
                    graphQLRequest = new LorreRelGraphQLRequest(apiUrl);
                    doInitialize(null);
                } catch (Exception e) {
                    LorreRelLog.e("api url was wrong", e);
                }
            }
        } catch (Exception e) {
            LorreRelLog.e("setup failed", e);
        }
    }

    /**
     * set the language of sdk
     *
     * @param locale you can set the locale using Locale.JAPAN / Locale.KOREAN / Locale.US
     */
    public void setLanguage(@NonNull Locale locale) {
        //setLanguage - ko, KR
        if(locale != null) {
            // The locale is persisted through LorreRelLocale; getLanguage and both maintenance
            // message lookups read it back from there.
            LorreRelLog.v("setLanguage - " + locale.getLanguage() + ", " + locale.getCountry());
            LorreRelLocale.setLocale(applicationContext, locale);
        }
    }

    /**
     * get the language of sdk
     *
     * @return locale value using the name "language-COUNTRY" ex) ko-KR
     */
    public String getLanguage() {
        // Falls back to the device default when nothing was persisted. The country is appended
        // only when it is non-empty: Locale.KOREA gives "ko-KR", while new Locale("ja") gives
        // "ja".
        Locale locale = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault());
        String result = locale.getLanguage();
        if(!TextUtils.isEmpty(locale.getCountry())) {
            result += "-" + locale.getCountry();
        }
        return result;
    }

    /**
     * Asks the server for a new member and converts the returned GraphQL id with getGraphQLId
     * before passing it on. It does not write setting; callers store the id themselves.
     */
    private void createMember(final LorreRelListener listener) {
        graphQLRequest.createMember(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<CreateMemberMutation.Data>() {
            @Override
            public void onSuccess(CreateMemberMutation.Data result) {
                String memberId = LorreRelUtils.getGraphQLId(result.createMember().member().id());
                LorreRelLog.i("member id = " + memberId);
                listener.onSuccess(memberId);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Requires a non-empty projectId and member id; otherwise it fails with code 2 without any
     * request. On success it stores the token, starts several follow-ups without waiting for them,
     * and reports success with "" at once, so failures of the follow-ups never reach the listener.
     */
    private void signIn(final LorreRelListener listener) {
        if(!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(setting.getMemberId())) {
            graphQLRequest.signIn(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<SignInMutation.Data>() {
                @Override
                public void onSuccess(SignInMutation.Data result) {
                    // From here isSigned returns true, because the member id was set by the caller
                    // before signIn.
                    setting.setToken(result.signIn().token());
                    linkings(null);
                    // Chat is set up with the domain cached in preferences, which setup wrote in
                    // every path that built a client from a resource or the license server.
                    LorreRelChat.getInstance().setup(LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", ""));

                    // Runs at most once per install in effect, because checkReferrer returns early
                    // once the sent flag is stored.
                    checkReferrer();

                    // Seeds the cached push flags from the signed-in member and starts fetching
                    // the push token.
                    sendFCMToken(result.signIn().member());

                    // Device details are uploaded with empty callbacks, so the result is not
                    // checked.
                    graphQLRequest.setDeviceInfo(projectId, "android",
                            deviceInfo.getNetworkType(),
                            deviceInfo.getDeviceOSVersion(),
                            deviceInfo.getDeviceModel(),
                            new LorreRelNetworkListener<SetMemberMutation.Data>() {
                                @Override
                                public void onSuccess(SetMemberMutation.Data result) {

                                }

                                @Override
                                public void onFailure(LorreRelError error) {

                                }
                            });

                    // When the user limits ad tracking, an empty string is sent in place of the
                    // advertising id.
                    deviceInfo.getAdid(new EasyAdsMod.AdIdentifierCallback() {
                        @Override
                        public void onSuccess(String id, boolean limitedTracking) {
                            String adid = "";
                            if (!limitedTracking) {
                                adid = id;
                            }
                            graphQLRequest.setAdid(projectId, adid, new LorreRelNetworkListener<SetMemberMutation.Data>() {
                                @Override
                                public void onSuccess(SetMemberMutation.Data result) {

                                }

                                @Override
                                public void onFailure(LorreRelError error) {

                                }
                            });
                        }
                    });
                    // Success is reported without waiting for any of the requests started above.
                    listener.onSuccess("");
                }

                @Override
                public void onFailure(LorreRelError error) {
                    listener.onFailure(error);
                }
            });
        } else {
            // Both values go into the log and the error message, so the caller can see which one
            // was empty.
            LorreRelLog.w("project id or member id are empty - " + projectId + ", " + setting.getMemberId());
            listener.onFailure(new LorreRelError(2, "project id or member id are empty - " + projectId + ", " + setting.getMemberId()));
        }
    }

    /**
     * 회원탈퇴
     * @param listener
     */
    public void doDeleteMember(final String provider, final LorreRelCommonListener listener) {
        // Fails with 3001 when there is no connectivity and with 4 when not signed in, both before
        // any request is sent.
        LorreRelLog.v("doDeleteMember - " + provider);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }
        if(!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());
            listener.onFailure(new LorreRelError(4, LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            return;
        }
        // Captured before the request because clear replaces setting on success, and the SENS
        // delete below still needs the old member id.
        final String tempMemberId = setting.getMemberId();
        graphQLRequest.deleteMember(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<DeleteMemberMutation.Data>() {
            @Override
            public void onSuccess(DeleteMemberMutation.Data result) {
                // For the "guest" provider this wipes all of name_gamepotcommon, including the
                // stored guest id, so the next doGuest creates a new member; other providers lose
                // only the last login type.
                clear(true, provider);
                try {
                    // The SENS delete runs without being awaited; listener.onSuccess follows right
                    // after it is started.
                    if(sensRestfulRequest != null) {
                        String serviceId = initializeData.initialize().project().ncp().sens_push_service_id();
                        sensRestfulRequest.delete("/push/v2/services/" + serviceId + "/users/" + tempMemberId, "", new LorreRelListener<String>() {
                            @Override
                            public void onSuccess(String result) {

                            }

                            @Override
                            public void onFailure(LorreRelError error) {
                                LorreRelLog.w(error.toString());
                            }
                        });
                    }
                } catch(Exception e) {
                    LorreRelLog.e("sens error", e);
                }
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 비회원 로그인 (또는 자동 로그인) 처리. gamepot서버에서 멤버아이디를 발급해주고 실제 로그인 처리를 진행한다.
     * 또한 google / onestore 결제를 위한 준비도 진행한다.
     * @param activity
     * @param provider
     * @param listener
     */
    public void doGuest(final Activity activity, final String provider, final LorreRelListener listener) {
        // Reuses the guest id stored in name_gamepotcommon, or creates a member and stores it when
        // there is none. Every successful path records provider as last login type and runs
        // setupBilling before handing the member id to the listener.
        LorreRelLog.v("doGuest - " + provider);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }
        // An empty stored value, including a missing key, selects the create-member branch below.
        String guestId = LorreRelSharedPref.get(applicationContext, "name_gamepotcommon", "key_guestmemberid", "");
        if ("".equals(guestId)) {
            LorreRelLog.d("member id is empty. fetching id....");
            createMember(new LorreRelListener<String>() {
                @Override
                public void onSuccess(String result) {
                    LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_guestmemberid", result);// 서버에서 만들어주신 LorreRel 멤버아이디를 기록
                    setting.setMemberId(result);

                    // The id is persisted before signIn, so a failed sign-in still leaves it
                    // stored and the next call reuses it.
                    signIn(new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", provider);// 마지막 로그인 타입 기록, 자동로그인 처리를 위한 기록
                            setupBilling(activity);
                            listener.onSuccess(setting.getMemberId());
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(LorreRelError error) {
                    listener.onFailure(error);
                }
            });
        } else {
            LorreRelLog.d("member id = " + guestId);
            setting.setMemberId(guestId);
            signIn(new LorreRelListener<String>() {
                @Override
                public void onSuccess(String result) {
                    LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", provider);// 마지막 로그인 타입 기록, 자동로그인 처리를 위한 기록
                    setupBilling(activity);
                    listener.onSuccess(setting.getMemberId());
                }

                @Override
                public void onFailure(LorreRelError error) {
                    // A 406 from signIn is treated as a stale stored id. clear(true, "guest")
                    // wipes the stored guest id whatever provider was passed, so the recursive
                    // doGuest call takes the create-member branch.
                    if(error != null && error.getCode() == 406) {
                        LorreRelLog.d("memberid incorrect. so delete and create memberid");
                        clear(true, "guest");
                        doGuest(activity, provider, listener);
                        return;
                    }
                    listener.onFailure(error);
                }
            });
        }
    }

    /**
     * 연결된 계정으로 로그인한다. 연결이 없으면 멤버를 새로 만들고 연결한다.
     * @param activity 화면
     * @param integrationId provider에서 가져온 아이디
     * @param provider 공급자 ex) facebook / google / onestore
     * @param listener 콜백 함수
     */
    public void doLinkingByUser(final Activity activity, final String integrationId, final String provider, final LorreRelListener listener) {
        // Looks up the member already linked to this integrationId and provider. If found, it
        // signs in as that member; otherwise it creates a member, signs in, then links with an
        // empty credential. Last login type and billing are set only after the whole chain
        // succeeds.
        LorreRelLog.v("doLinkingByUser - " + integrationId + ", " + provider);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        graphQLRequest.linkingByUser(projectId, integrationId, provider, new LorreRelNetworkListener<LinkingByUserQuery.Data>() {
            @Override
            public void onSuccess(LinkingByUserQuery.Data result) {
                // A null linkingByUser means no member is linked yet, which sends the flow to the
                // create branch.
                if(result.linkingByUser() != null) {
                    setting.setMemberId(LorreRelUtils.getGraphQLId(result.linkingByUser().member_id().id()));
                    signIn(new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", provider);
                            setupBilling(activity);
                            listener.onSuccess(setting.getMemberId());
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                } else {
                    // The order create, sign in, link matters because doCreateLinking sends
                    // setting's member id, which is only set after createMember returns.
                    createMember(new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            setting.setMemberId(result);
                            signIn(new LorreRelListener<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    // An empty credential is passed because only the integration
                                    // id is known on this path.
                                    doCreateLinking(integrationId, "", provider, new LorreRelListener<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", provider);
                                            setupBilling(activity);
                                            listener.onSuccess(setting.getMemberId());
                                        }

                                        @Override
                                        public void onFailure(LorreRelError error) {
                                            listener.onFailure(error);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(LorreRelError error) {
                                    listener.onFailure(error);
                                }
                            });
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 연결하기. 실제 서버에 연결을 처리한다.
     * @param integrationId provider에서 넘어온 id
     * @param credential provider의 인증 정보
     * @param provider 공급자 ex) facebook / google / onestore
     * @param listener 콜백 함수
     */
    public void doCreateLinking(final String integrationId, final String credential, final String provider, final LorreRelListener listener) {
        // Uses the member id in setting, so a member must already be set. Connectivity failure
        // here uses 4002, and a null createLinking result gives 4001.
        LorreRelLog.v("doCreateLinking - " + integrationId + ", " + credential + ", " + provider);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(4002, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }
        graphQLRequest.createLinking(projectId, setting.getMemberId(), integrationId, credential, provider, new LorreRelNetworkListener<CreateLinkingMutation.Data>() {
            @Override
            public void onSuccess(CreateLinkingMutation.Data result) {
                // A successful request with a null createLinking field is still reported as
                // failure 4001.
                if(result.createLinking() == null) {
                    listener.onFailure(new LorreRelError(4001, "something wrong. look at the logcat"));
                    return;
                }
                // The caller's listener is called only after the linking list has been refreshed.
                // If the refresh fails, the listener gets that failure.
                linkings(new LorreRelCommonListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess(LorreRelUtils.getStringByRes(applicationContext, R.string.createlinking_success));
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        LorreRelLog.w(error.getMessage());
                        listener.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 연결 해제. linkingId는 linkings 호출 후 가져올 수 있다.
     * @param linkingId 연결시 발급받은 아이디
     * @param listener 콜백함수
     */
    public void doDeleteLinking(String linkingId, final LorreRelListener listener) {
        // Takes an id from the linkings list; failures use the same 4002 and 4001 codes as
        // doCreateLinking.
        LorreRelLog.v("doDeleteLinking - " + linkingId);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(4002, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        graphQLRequest.deleteLinking(projectId, linkingId, new LorreRelNetworkListener<DeleteLinkingMutation.Data>() {
            @Override
            public void onSuccess(DeleteLinkingMutation.Data result) {
                if(result.deleteLinking() == null) {
                    listener.onFailure(new LorreRelError(4001, "something wrong. look at the logcat"));
                    return;
                }

                // The listener receives the refreshed linking list. If the refresh fails, the
                // listener gets that failure.
                linkings(new LorreRelCommonListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess(setting.getLinkings());
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        LorreRelLog.w(error.getMessage());
                        listener.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 로그인 상태 체크
     * @return
     */
    public boolean isSigned() {
        // Returns false before setup and after clear, because both member id and token must be
        // non-empty.
        if(setting == null) {
            return false;
        }
        return !TextUtils.isEmpty(setting.getMemberId()) && !TextUtils.isEmpty(setting.getToken());
    }

    /**
     * Local only; no server call is made. Replacing setting also drops the config, and setConfig
     * runs only in doInitialize, so getConfig returns "" after this until initialize runs again.
     */
    private void clear(boolean removalInBootConfig, String provider) {
        if(removalInBootConfig && "guest".equals(provider)) {
            // 비회원 완전 삭제시 - 저장된 멤버아이디까지 모두 지운다.
            LorreRelLog.i("guest & deleteMember");
            LorreRelSharedPref.clear(applicationContext, "name_gamepotcommon");
        } else {
            // 그 외 - 마지막 로그인 타입만 지운다.
            LorreRelSharedPref.remove(applicationContext, "name_gamepotcommon", "key_lastlogintype");
        }

        setting = null;
        setting = new LorreRelSetting();
    }
    /**
     * 로그아웃
     * @param listener 콜백함수
     */
    public void doLogout(final String provider, @NonNull final LorreRelCommonListener listener) {
        // Signs out on the server, then clear(false) keeps the stored guest id, so a later doGuest
        // signs back into the same guest member.
        LorreRelLog.v("doLogout - " + provider);
        if(!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        if(!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());
            listener.onFailure(new LorreRelError(4, LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            return;
        }
        graphQLRequest.signOut(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<SignOutMutation.Data>() {
            @Override
            public void onSuccess(SignOutMutation.Data result) {
                // The local session is cleared only after the server confirms the sign-out; on
                // failure it stays intact.
                clear(false, provider);
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Flattens the key/value list into one JSON object. A null list leaves the previous config
     * untouched.
     */
    private void setConfig(List<InitializeQuery.Config> config) {
        if(config == null) {
            LorreRelLog.w("config is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();

        for(InitializeQuery.Config c : config) {
            try {
                // A repeated key keeps the last value, because JSONObject.put replaces. A put that
                // throws is logged and that entry is skipped.
                jsonObject.put(c.key(), c.value());
            } catch (JSONException e) {
                LorreRelLog.e("config refact error", e);
            }
        }

        LorreRelLog.d(jsonObject.toString());
        setting.setConfig(jsonObject);
    }

    /**
     * 디바이스에 저장된 정보에서 해당 프로바이더가 연결되어 있는지 체크하기 위함이다.
     * @param provider 공급자 ex) facebook / google / onestore
     * @return
     */
    public boolean doLinked(String provider) {
        // Checks only the cached list from the last linkings refresh, not the server. Returns
        // false and logs an error when nothing is cached.
        LorreRelLog.v("doLinked - " + provider);
        boolean isExist = false;
        if(setting!=null && setting.getLinkings() != null) {

            List<LinkingsQuery.Edge> list = setting.getLinkings();
            for (LinkingsQuery.Edge e : list) {
                // Matching uses String.equals, so "Google" does not match "google".
                if (e.node().provider().equals(provider)) {
                    isExist = true;
                    break;
                }
            }
        } else {
            isExist = false;
            LorreRelLog.e(LorreRelUtils.getStringByRes(applicationContext, R.string.links_not_exist));
        }
        return isExist;
    }

    /**
     * 디바이스에 저장된 정보에서 해당 프로바이더에 연결된 아이디 얻기
     * @param provider 공급자 ex) facebook / google / onestore
     * @return
     */
    public String doGetLinkedId(String provider) {
        // Returns the node id of the first edge whose provider matches exactly, or "" when none
        // matches or nothing is cached.
        LorreRelLog.v("getLinkedId - " + provider);
        String integrationId = "";
        if(setting != null && setting.getLinkings() != null) {

            List<LinkingsQuery.Edge> list = setting.getLinkings();
            for (LinkingsQuery.Edge e : list) {
                if (e.node().provider().equals(provider)) {
                    integrationId = e.node().id();
                    break;
                }
            }
        } else {
            integrationId = "";
            LorreRelLog.e(LorreRelUtils.getStringByRes(applicationContext, R.string.links_not_exist));
        }
        return integrationId;
    }

    /**
     * Replaces the cached list with the server's edges. signIn passes null, so its refresh
     * failures are only logged; doCreateLinking and doDeleteLinking pass listeners and wait for
     * the result.
     */
    private void linkings(LorreRelCommonListener listener) {
        graphQLRequest.linkings(new LorreRelNetworkListener<LinkingsQuery.Data>() {
            @Override
            public void onSuccess(LinkingsQuery.Data result) {
                // setting at response time receives the list; a clear between request and response
                // would put it into the new empty setting.
                setting.setLinkings(result.linkings().edges());
                if(listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                if(listener != null) {
                    listener.onFailure(error);
                } else {
                    LorreRelLog.w(error.getMessage());
                }
            }
        });
    }

    /**
     * getting the config value
     * @param key using initializeData.initialize().config()
     * @return if null, return the empty string
     */
    public String getConfig(String key) {
        // Returns "" when setting or config is missing or the key is empty; optString also returns
        // "" for an absent key.
        LorreRelLog.v("getConfig - " + key);
        if(setting == null || setting.getConfig() == null || TextUtils.isEmpty(key)) {
            return "";
        }
        return setting.getConfig().optString(key);
    }

    /**
     * getting the cofing values. If null, return the empty JSONObject instance.
     * @return if null, return the empty JSONObject
     */
    public JSONObject getConfigs() {
        // Returns a new empty object when no config is stored, so callers need no null check.
        LorreRelLog.v("getConfigs");
        if(setting == null || setting.getConfig() == null) {
            return new JSONObject();
        }
        return setting.getConfig();
    }

    /**
     * setup resets this to null, so call it after setup and before sign-in for billing to receive
     * it.
     */
    public void setPurchaseListener(LorreRelPurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * 빌링 seting
     */
    private void setupBilling(final Activity activity) {
        // After billing exists, later sign-ins only re-query purchases. Otherwise it builds the
        // store's billing class with the public key from initialize data. An empty key leaves
        // billingInterface null, and exceptions, such as missing initialize data, are logged.
        LorreRelLog.v("setupBilling - " + store.name());
        // This early return also keeps the purchase listener the billing object was built with,
        // even if setPurchaseListener was called again.
        if(billingInterface != null) {
            LorreRelLog.i("billing already set. so just check queryPurchases!");
            billingInterface.queryPurchases();
            return;
        }

        try {
            switch (store) {
                case GOOGLE:
                    /**
                     * google billing
                     */
                    String publicKey = initializeData.initialize().project().public_key().google();
                    // With no key the break leaves billingInterface null, so a later purchase
                    // passes every check and then does nothing.
                    if (TextUtils.isEmpty(publicKey)) {
                        LorreRelLog.w("publickey of store is empty.");
                        break;
                    }
                    billingInterface = new LorreRelBillingGoogle(activity, publicKey, purchaseListener);
                    break;
                case ONE:
                    /**
                     * one store billing
                     */
                    String publicKeyOne = initializeData.initialize().project().public_key().one();
                    if (TextUtils.isEmpty(publicKeyOne)) {
                        LorreRelLog.w("publickey of store is empty.");
                        break;
                    }
                    billingInterface = new LorreRelBillingOnestore(activity, publicKeyOne, purchaseListener);
                    break;
                default:
                    LorreRelLog.e("store is wrong! " + store.name());
                    break;
            }
        } catch (Exception e) {
            LorreRelLog.e("setupBilling error", e);
        }
    }

    /**
     * 결제 상품 리스트를 가져온다.
     * @return
     */
    @Nullable
    public LorreRelPurchaseDetailList getPurchaseDetailList() {
        // Null until setupBilling has built a billing object.
        LorreRelLog.v("getPurchaseDetailList");
        if(billingInterface == null) {
            return null;
        }
        return billingInterface.getDetails();
    }

    @UiThread
    public void purchase(@NonNull String productId) {
        // Delegates with an empty developer payload.
        LorreRelLog.v("purchase - " + productId);
        LorreRelUtils.runningOnUiThread();
        purchase(productId, "");
    }

    @UiThread
    public void purchase(@NonNull String productId, String developerPayload) {
        // Checks run in order: listener set, initialize done, signed in, product id non-empty
        // (5001), product in the store's item list (5002), and only then hand-off to billing.
        LorreRelLog.v("purchase - " + productId + ", " + developerPayload);
        LorreRelUtils.runningOnUiThread();
        if(purchaseListener == null) {
            LorreRelLog.e("Not set listener. Put the setPurchaseListener api in onCreate in Activity");
            return;
        }
        // Before initialization the caller gets a network failure at once, and initialization is
        // retried in the background when there is a network client. The purchase is not resumed,
        // so the caller must call purchase again.
        if(!isInitialized) {
            /**
             * 1회는 초기화에 실패해도 해당 조건을 그냥 탈출하도록 한다.
             */
            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            }
            executeRequest(null); // 첫 접속 및 네트워크 장애로 처리되지 않았을때 재시도 한다.
            return;
        }
        // Reached only after initialize succeeded; a signed-out user gets error 4 through the
        // purchase listener.
        if(!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());
            if(purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(4, LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            }
            return;
        }
        if(TextUtils.isEmpty(productId)) {
            if(purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(5001, "productId is not empty!"));
            }
            return;
        }

        // Rejects ids that are absent from the current store's item list, before billing is
        // contacted.
        if(!validateProductId(productId)) {
            LorreRelLog.w("productid was wrong!");
            if(purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(5002, "productid was wrong!"));
            }
            return;
        }

        // With no billing object this returns quietly; no listener call is made.
        if(billingInterface != null) {
            billingInterface.purchase(productId, developerPayload);
        }
    }

    /**
     * Compares only against the current store's item list from initialize, using case-sensitive
     * equals. Returns false when initializeData is null or the store is neither GOOGLE nor ONE.
     */
    private boolean validateProductId(String productId) {
        boolean isItem = false;
        if(initializeData != null) {
            LorreRelLog.d("validateProductId");
            switch (store) {
                case GOOGLE:
                    for (InitializeQuery.Google google : initializeData.initialize().itemlist().google()) {
                        if (google.store_item_id().equals(productId)) {
                            isItem = true;
                            break;
                        }
                    }
                    break;
                case ONE:
                    for (InitializeQuery.One one : initializeData.initialize().itemlist().one()) {
                        if (one.store_item_id().equals(productId)) {
                            isItem = true;
                            break;
                        }
                    }
                    break;
            }
        }
        return isItem;
    }

    /**
     * Records a completed store purchase on the server with lowercased payment type and store
     * names. The listener receives "" on success or the server error.
     */
    public void doPurchase(LorreRelPaymentType paymentType, String productId, String developerPayload, String purchaseId, String purchaseToken,
                    String signature, String receiptPurchaseData, double priceAmountMicros, String priceCurrencyCode,
                    @NonNull final LorreRelListener listener) {
        LorreRelLog.v("doPurchase - " + paymentType.name().toLowerCase() + ", " + productId + ", " + developerPayload + ", " + purchaseId + ", " + purchaseToken + ", "
                + signature + ", " + receiptPurchaseData + ", " + priceAmountMicros);
        graphQLRequest.createPurchase(projectId, productId, purchaseToken, developerPayload, purchaseId,
                store.name().toLowerCase(),
                signature,
                paymentType.name().toLowerCase(),
                receiptPurchaseData,
                priceAmountMicros, priceCurrencyCode, new LorreRelNetworkListener<CreatePurchaseMutation.Data>() {
            @Override
            public void onSuccess(CreatePurchaseMutation.Data result) {
                listener.onSuccess("");
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 쿠폰을 등록한다.
     * @param couponcode 쿠폰코드
     * @param listener 콜백함수
     */
    public void coupon(String couponcode, @NonNull final LorreRelListener listener) {
        LorreRelLog.v("coupon - " + couponcode);
        // The coupon code and project id go to the server; success is reported with a fixed Korean
        // message.
        graphQLRequest.useCoupon(couponcode, projectId, new LorreRelNetworkListener<UseCouponMutation.Data>() {
            @Override
            public void onSuccess(UseCouponMutation.Data result) {
                if (listener != null) {
                    listener.onSuccess("쿠폰 사용을 성공했습니다.");
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * 푸쉬 상태 가져오기
     * @return {"enable" : true, "night":true, "ad":false}
     */
    public JSONObject getPushStatus() {
        // Each value comes from the cached flags, so this reflects the last sign-in or push
        // update, not a fresh server read.
        LorreRelLog.v("getPushStatus");
        JSONObject json = new JSONObject();
        try {
            json.put("enable", getPushEnable());
            json.put("night", getNightPushEnable());
            json.put("ad", getAdPushEnable());
        } catch (JSONException e) {
            LorreRelLog.w("getPushStatus parsing was error");
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the cached flag; it depends on setting, so setup must have run.
     */
    public boolean getPushEnable() {
        LorreRelLog.v("getPushEnable");
        return setting.isPushEnable();
    }

    public boolean getNightPushEnable() {
        LorreRelLog.v("getNightPushEnable");
        return setting.isNightPushEnable();
    }

    public boolean getAdPushEnable() {
        LorreRelLog.v("getAdPushEnable");
        return setting.isAdPushEnable();
    }

    /**
     * Each single-flag setter keeps the other two at their cached values and delegates to the full
     * setter; the night and ad variants below do the same.
     */
    public void setPushEnable(boolean enable, @Nullable LorreRelCommonListener listener) {
        LorreRelLog.v("setPushEnable - " + enable);
        setPushEnable(enable, getNightPushEnable(), getAdPushEnable(), listener);
    }

    public void setNightPushEnable(boolean night, @Nullable LorreRelCommonListener listener) {
        LorreRelLog.v("setNightPushEnable - " + night);
        setPushEnable(getPushEnable(), night, getAdPushEnable(), listener);
    }

    public void setAdPushEnable(boolean ad, @Nullable LorreRelCommonListener listener) {
        LorreRelLog.v("setAdPushEnable - " + ad);
        setPushEnable(getPushEnable(), getNightPushEnable(), ad, listener);
    }

    /**
     * Does nothing, not even a listener call, when setting is null. Without a push token it only
     * caches the flags; with one it updates Firebase topics, the server record and SENS, and the
     * listener follows the server call only.
     */
    public void setPushEnable(boolean enable, boolean night, boolean ad, @Nullable final LorreRelCommonListener listener) {
        if(setting == null) {
            return;
        }
        LorreRelLog.v("setPushEnable - " + enable + ", " + night + ", " + ad + ", " + setting.getPushToken());
        // The token comes from sendFCMToken, so calls made before that fetch completes take the
        // cache-only branch.
        if(!TextUtils.isEmpty(setting.getPushToken())) {
            try {
                // Topics follow the flags: enable=true with night=false subscribes "push" and
                // unsubscribes "nightpush", while enable=false drops both whatever night is. The
                // ad flag has no topic.
                if(enable) {
                    FirebaseMessaging.getInstance().subscribeToTopic("push"); // 푸쉬를 받는다
                    if(night) {
                        FirebaseMessaging.getInstance().subscribeToTopic("nightpush"); // 나이트 푸쉬 받는다.
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("nightpush");
                    }
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("push"); // 나이트 포함 푸쉬 안받는다.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nightpush");   // 나이트 푸쉬 안받는다.
                }
            } catch (Exception e) {
                LorreRelLog.e("setPushEnable error", e);
            }

            // Sends the token with all three flags; the cached flags are then taken from the
            // server's returned member rather than from the arguments.
            graphQLRequest.setPushEnable(projectId, setting.getPushToken(), enable, night, ad, new LorreRelNetworkListener<SetMemberMutation.Data>() {
                @Override
                public void onSuccess(SetMemberMutation.Data result) {
                    if(result != null) {
                        try {
                            // If the response lacks a member, the exception is caught and the
                            // previous cached flags remain.
                            setting.setPushEnable(result.setMember().member().push());
                            setting.setNightPushEnable(result.setMember().member().night());
                            setting.setAdPushEnable(result.setMember().member().ad());
                        } catch (Exception e) {
                            LorreRelLog.w("not set push status. so ignored.");
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFailure(LorreRelError error) {
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            });

            try {
                if(sensRestfulRequest != null) {
                    // The SENS user record is posted with member id, token and the three agreement
                    // flags without awaiting the result.
                    JSONObject json = new JSONObject();
                    String serviceId = initializeData.initialize().project().ncp().sens_push_service_id();
                    json.put("userId", getMemberId());
                    json.put("deviceType", "GCM");
                    json.put("deviceToken", setting.getPushToken());
                    json.put("channelName", "android");
                    json.put("isNotificationAgreement", enable);
                    json.put("isAdAgreement", ad);
                    json.put("isNightAdAgreement", night);
                    sensRestfulRequest.post("/push/v2/services/" + serviceId + "/users", json.toString(), new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            LorreRelLog.w(error.toString());
                        }
                    });
                }
            } catch (Exception e) {
                LorreRelLog.e("sens error", e);
            }
        } else {
            LorreRelLog.w("FCM token not set. ignored...");
            // Only the local cache changes here; sendFCMToken later replays these flags through
            // setPushEnable once a token arrives.
            setting.setPushEnable(enable);
            setting.setNightPushEnable(night);
            setting.setAdPushEnable(ad);
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * Seeds the cached flags from the sign-in member, then fetches the Firebase instance token
     * asynchronously. On success it stores the token and re-sends the cached flags, which now take
     * the token branch of setPushEnable. Only a success listener is attached.
     */
    private void sendFCMToken(SignInMutation.Member member) {
        if(member != null) {
            try {
                setting.setPushEnable(member.push());
                setting.setNightPushEnable(member.night());
                setting.setAdPushEnable(member.ad());
            } catch (Exception e) {
                LorreRelLog.w("not set push status. so ignored.");
            }
        }

        try {
            // Any exception thrown while starting the fetch is caught and logged, with the
            // Firebase setup as the likely cause.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    String token = result.getToken();
                    LorreRelLog.d("FCM Token = " + token);
                    setting.setPushToken(token);
                    setPushEnable(setting.isPushEnable(), setting.isNightPushEnable(), setting.isAdPushEnable(), null);
                }
            });

        } catch (Exception e) {
            LorreRelLog.e("Getting FCM token error. Did you set Firebase?", e);
        }
    }

    /**
     * 인스톨리퍼러를 체크한다.
     */
    private void checkReferrer() {
        // The flag is set only after a successful read, so failures leave it false and the next
        // sign-in tries again. The referrer is only logged here.
        if(LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_sent_referrer", false)) {
            LorreRelLog.v("Already sent the install referrer... will be ignored.");
            return;
        }
        try {
            mReferrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerResponse.OK:
                            try {
                                // Reads, marks as sent, then ends the connection; on an exception
                                // the connection is ended without setting the flag.
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                LorreRelLog.i("get referrer - " + response.getInstallReferrer() + ", "
                                        + response.getReferrerClickTimestampSeconds() + ", "
                                        + response.getInstallBeginTimestampSeconds());
                                LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_sent_referrer", true);
                                mReferrerClient.endConnection();
                            } catch (Exception e) {
                                e.printStackTrace();
                                mReferrerClient.endConnection();
                            }
                            break;
                        // Responses other than the three handled codes leave the connection open.
                        case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            LorreRelLog.e("install referrer was failed - InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            mReferrerClient.endConnection();
                            break;
                        case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            LorreRelLog.e("install referrer was failed - InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            mReferrerClient.endConnection();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    LorreRelLog.e("install referrer was failed - onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            LorreRelLog.e("mReferrerClient startConnection fail", e);
        }
    }

    /**
     * Runs once after each successful initialize, reporting to the listener passed to setup.
     * Maintenance is checked first and ends the check; an update is reported otherwise. When
     * neither applies the listener is not called.
     */
    private void internalCheckAppStatus() {

        LorreRelLog.v("internalCheckAppStatus - " + statusListener);
        // Without a listener from setup, initialize results are not reported anywhere.
        if(statusListener == null || initializeData == null) {
            LorreRelLog.w("statusListener or initializeData is null. ignored!");
            return;
        }

        /**
         * 1. 점검 확인
         */
        if(initializeData.initialize().maintenance() != null) {
            InitializeQuery.Store status = initializeData.initialize().maintenance().store();
            if(status != null) {
                boolean isMaintenance = false;
                switch (store) {
                    case GOOGLE:
                        // A store counts as under maintenance only when its flag is the string
                        // "1"; empty or any other value means open.
                        isMaintenance = !TextUtils.isEmpty(status.google()) && status.google().equals("1");
                        break;
                    case ONE:
                        isMaintenance = !TextUtils.isEmpty(status.one()) && status.one().equals("1");
                        break;
                }
                if(isMaintenance) {
                    String mainternanceMessage = "Checking the game.";
                    // Only the language code is compared, so ko-KR matches "ko". Without a match
                    // the English default stays; when several entries match, the last one wins
                    // because the loop does not break.
                    String language = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault()).getLanguage();
                    LorreRelLog.d("language - " + language);
                    for(InitializeQuery.Message message : initializeData.initialize().maintenance().message()) {
                        if(message.lang().equals(language)) {
                            mainternanceMessage = message.value();
                        }
                    }
                    statusListener.onMainternance(new LorreRelAppStatus(mainternanceMessage, initializeData.initialize().maintenance().url()));

                    /**
                     * 만약 점검이면 여기에서 끝냄.
                     */
                    return;
                }
            }
        }

        /**
         * 2. 업데이트 버전 확인
         */
        if(initializeData.initialize().update() != null) {
            String storeId = initializeData.initialize().update().store_id();
            // An update applies when store_id is "" (all stores) or names the current store; a
            // null store_id skips the check.
            if(storeId != null && (storeId.equals("") || LorreRelStoreType.findByName(storeId) == store)) {
                String needUpdateMsg = String.format("최신버전(%s)이 존재합니다.\n스토어에서 업데이트 해주세요.",
                        initializeData.initialize().update().version());
                // -1 marks a version code that failed to parse.
                int currentVersionCode = -1;
                int onstoreVersionCode = -1;
                try {
                    currentVersionCode = Integer.parseInt(deviceInfo.getAppVersionCode());
                } catch (Exception e) {
                    LorreRelLog.e("deviceInfo.getAppVersionCode() is wrong!", e);
                }
                try {
                    onstoreVersionCode = Integer.parseInt(initializeData.initialize().update().version_code());
                } catch (Exception e) {
                    LorreRelLog.e("initializeData.initialize().update().version_code() is wrong!", e);
                }
                // With both codes parsed, current 12 against store 15 reports an update and 15
                // against 15 does not. If either failed, any difference in version names, even an
                // older store version, reports an update.
                if(currentVersionCode != -1 && onstoreVersionCode != -1) {
                    LorreRelLog.d("check version code");
                    if(currentVersionCode < onstoreVersionCode) {
                        LorreRelAppStatus status = new LorreRelAppStatus(needUpdateMsg,
                                deviceInfo.getAppVersion(),
                                initializeData.initialize().update().version(),
                                currentVersionCode,
                                onstoreVersionCode);
                        statusListener.onNeedUpdate(status);
                    }
                } else if(!deviceInfo.getAppVersion().equals(initializeData.initialize().update().version())) {
                    LorreRelLog.d("check version name");

                    LorreRelAppStatus status = new LorreRelAppStatus(needUpdateMsg,
                            deviceInfo.getAppVersion(),
                            initializeData.initialize().update().version(),
                            currentVersionCode,
                            onstoreVersionCode);
                    statusListener.onNeedUpdate(status);
                }
            }
        }
    }

    /**
     * 앱의 상태를 체크
     * 1. 점검인지
     * 2. 업데이트 버전이 있는지
     * @param listener
     */
    public void checkAppStatus(@NonNull final LorreRelAppStatusResultListener listener) {
        // Repeats the maintenance and update checks against a fresh query, queued through
        // executeRequest so it runs after initialize. The listener gets onMainternance,
        // onNeedUpdate or onSuccess, or failure code 1 when not ready.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("checkAppStatus - " + listener);
                // Runs after a failed initialize too, so this catches that case and reports code
                // 1.
                if(!LorreRel.getInstance().isReady()) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }
                if(listener == null) {
                    LorreRelLog.w("statusListener is null. ignored!");
                    return;
                }

                // The query uses projectId and store as they are when the runnable runs, not when
                // checkAppStatus was called.
                graphQLRequest.checkAppStatus(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<CheckAppStatusQuery.Data>() {
                    @Override
                    public void onSuccess(CheckAppStatusQuery.Data result) {
                        /**
                         * 1. 점검 확인
                         */
                        if(result.maintenanceApp() != null) {
                            CheckAppStatusQuery.Store status = result.maintenanceApp().store();
                            if(status != null) {
                                boolean isMaintenance = false;
                                switch (store) {
                                    case GOOGLE:
                                        isMaintenance = !TextUtils.isEmpty(status.google()) && status.google().equals("1");
                                        break;
                                    case ONE:
                                        isMaintenance = !TextUtils.isEmpty(status.one()) && status.one().equals("1");
                                        break;
                                }
                                if(isMaintenance) {
                                    String mainternanceMessage = "Checking the game.";
                                    String language = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault()).getLanguage();
                                    LorreRelLog.d("language - " + language);
                                    // Same language-code matching as internalCheckAppStatus: last
                                    // match wins, English default otherwise.
                                    for(CheckAppStatusQuery.Message message : result.maintenanceApp().message()) {
                                        if(message.lang().equals(language)) {
                                            mainternanceMessage = message.value();
                                        }
                                    }
                                    listener.onMainternance(new LorreRelAppStatus(mainternanceMessage, result.maintenanceApp().url()));

                                    /**
                                     * 만약 점검이면 여기에서 끝냄.
                                     */
                                    return;
                                }
                            }
                        }

                        /**
                         * 2. 업데이트 버전 확인
                         */
                        if(result.updateApp() != null) {
                            String storeId = result.updateApp().store_id();
                            if(storeId != null && (storeId.equals("") || LorreRelStoreType.findByName(storeId) == store)) {
                                String needUpdateMsg = String.format("최신버전(%s)이 존재합니다.\n스토어에서 업데이트 해주세요.",
                                        result.updateApp().version());
                                int currentVersionCode = -1;
                                int onstoreVersionCode = -1;
                                try {
                                    currentVersionCode = Integer.parseInt(deviceInfo.getAppVersionCode());
                                } catch (Exception e) {
                                    LorreRelLog.e("deviceInfo.getAppVersionCode() is wrong!", e);
                                }
                                try {
                                    onstoreVersionCode = Integer.parseInt(result.updateApp().version_code());
                                } catch (Exception e) {
                                    LorreRelLog.e("initializeData.initialize().update().version_code() is wrong!", e);
                                }
                                if(currentVersionCode != -1 && onstoreVersionCode != -1) {
                                    LorreRelLog.d("check version code");
                                    if(currentVersionCode < onstoreVersionCode) {
                                        LorreRelAppStatus status = new LorreRelAppStatus(needUpdateMsg,
                                                deviceInfo.getAppVersion(),
                                                result.updateApp().version(),
                                                currentVersionCode,
                                                onstoreVersionCode);
                                        listener.onNeedUpdate(status);
                                        return;
                                    }
                                } else if(!deviceInfo.getAppVersion().equals(result.updateApp().version())) {
                                    LorreRelLog.d("check version name");
                                    LorreRelAppStatus status = new LorreRelAppStatus(needUpdateMsg,
                                            deviceInfo.getAppVersion(),
                                            result.updateApp().version(),
                                            currentVersionCode,
                                            onstoreVersionCode);
                                    listener.onNeedUpdate(status);
                                    return;
                                }
                            }
                        }
                        // Reached only when neither maintenance nor a needed update returned
                        // early.
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        LorreRelLog.w(error.toString());
                        listener.onFailure(error);
                    }
                });
            }
        };
        getInstance().executeRequest(runnable);
    }

    /**
     * 점검정보 및 업데이트 정보를 띄워줌. 해당 화면은 커스텀 할 수 없음
     * @param activity 화면
     * @param statusRes 앱의 상태 (모델)
     * @param listener 콜백
     */
    public void showAppStatusPopup(@NonNull final Activity activity, @NonNull final LorreRelAppStatus statusRes, @NonNull final LorreRelAppCloseListener listener) {
        // Builds a non-cancelable dialog whose "종료" button calls onClose. Maintenance adds a
        // detail button only when a URL exists; an update adds a store button. Both also call
        // onClose after their action. If building or showing fails, the message is shown as a
        // toast.
        LorreRelLog.v("showAppStatusPopup - " + statusRes.toString());
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(statusRes.getMessage());

            alertDialog.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null) {
                        listener.onClose();
                    }
                }
            });

            // Only MAINTENANCE and NEEDUPDATE add a positive button; any other type leaves the
            // close button alone.
            switch (statusRes.getType()) {
                case MAINTENANCE:
                    // 점검이면 url 존재시 자세히보기 버튼을 추가함.
                    if(!TextUtils.isEmpty(statusRes.getUrl())) {
                        alertDialog.setPositiveButton("자세히보기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(statusRes.getUrl()));
                                    activity.startActivity(browse);
                                } catch (Exception e) {
                                    LorreRelLog.e("maintenance detail url error", e);
                                }

                                if(listener != null) { // 확인을 누르면 게임 종료
                                    listener.onClose();
                                }
                            }
                        });
                    }
                    break;
                case NEEDUPDATE:
                    // 만약 업데이트 버전만 존재하면 오픈마켓 이동, 그리고 앱 종료를 위한 확인 버튼 남김
                    alertDialog.setPositiveButton("스토어로 이동", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openAppStore(activity);

                            if(listener != null) { // 확인을 누르면 게임 종료
                                listener.onClose();
                            }
                        }
                    });
                break;
            }

            alertDialog.create().show();
        } catch(Exception e) {
            Toast.makeText(activity, statusRes.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 스토어의 앱 페이지를 연다.
     * @param activity 화면
     */
    public void openAppStore(Activity activity) {
        // Needs initializeData for the app id; without it the exception is caught and nothing
        // opens. Stores other than GOOGLE and ONE do nothing.
        try {
            Intent intent;
            Uri uri;
            switch (store) {
                case GOOGLE:
                    uri = Uri.parse("market://details?id=" + initializeData.initialize().project().app_id().google());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    break;
                case ONE:
                    // First tries an explicit intent to the ONE store app; if starting it throws,
                    // a scheme URI with the same app id is tried.
                    try {
                        intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        intent.setAction("COLLAB_ACTION");
                        intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + initializeData.initialize().project().app_id().one() + "/0").getBytes());
                        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        activity.startActivity(intent);
                    } catch(Exception e) {
                        //원스토어 앱을 열 수 없을 때
                        uri = Uri.parse("onestore://common/product/" + initializeData.initialize().project().app_id().one());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WebView를 포함하고 있는 Dialog를 보여준다.
     *
     * @param activity 다이얼로그를 띄울 화면
     * @param url 표시하고자 하는 url
     */
    @UiThread
    public void showWebView(Activity activity, String url) {
        // Opens without a back button.
        showWebView(activity, url, false);
    }

    /**
     * WebView를 포함하고 있는 Dialog를 보여준다.
     *
     * @param activity
     * @param url
     * @param hasback
     */
    @UiThread
    public void showWebView(Activity activity, String url, boolean hasback) {
        LorreRelLog.v("showWebView - " + url + ", " + hasback);
        LorreRelUtils.runningOnUiThread();
        // Only one dialog is tracked; a call while it is showing is ignored, and the same guard
        // applies in the notice and CS variants.
        if(webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }
        webViewDialog = new LorreRelWebViewDialog(activity, projectId, store.name().toLowerCase(), hasback ? LorreRelWebViewDialog.TYPE.NORMALWITHBACK : LorreRelWebViewDialog.TYPE.NORMAL, url);
        webViewDialog.show();
    }

    /**
     * intro 창을 보여줌. 하루에 1회만 보여줌.
     *
     * @param activity 화면이 표시될 Activity
     */
    @UiThread
    public void showNoticeWebView(Activity activity) {
        LorreRelLog.v("showNoticeWebView");
        LorreRelUtils.runningOnUiThread();
        if(webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }
        if(isCheckIntroShow()) {
            String domain = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
            if(!TextUtils.isEmpty(domain)) {
                // Shown only when the day check passes and a domain is cached, at that domain's
                // "/notice" path.
                webViewDialog = new LorreRelWebViewDialog(activity, projectId, store.name().toLowerCase(), LorreRelWebViewDialog.TYPE.INTRO, domain + "/notice");
                webViewDialog.show();
            } else {
                LorreRelLog.w("domain url was wrong. " + domain);
            }
        } else {
            LorreRelLog.w("intro ignored");
        }
    }

    /**
     * 고객센터 web pannel
     *
     * @param activity
     */
    @UiThread
    public void showCSWebView(Activity activity) {
        LorreRelLog.v("showCSWebView");
        LorreRelUtils.runningOnUiThread();
        if(webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }
        String domain = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
        if(!TextUtils.isEmpty(domain)) {
            // Built from the cached domain on port 8080 with project id, store, member id and
            // device as query values; getMemberId needs setting, so setup must have run.
            String url = domain + ":8080/cs/question?projectid=" + projectId
                    + "&store=" + store.name().toLowerCase()
                    + "&memberid=" + getMemberId()
                    + "&device=android";
            webViewDialog = new LorreRelWebViewDialog(activity, projectId, store.name().toLowerCase(), LorreRelWebViewDialog.TYPE.NORMAL, url);
            webViewDialog.show();
        } else {
            LorreRelLog.w("domain url was wrong. " + domain);
        }
    }

    /**
     * Converts the clock to whole days since the epoch by truncating each division:
     * 1,700,000,000,000 ms becomes day 19675. With 19675 stored the difference is 0 and it returns
     * false; with 19674 it returns true. The default 0 makes the first check return true.
     */
    private boolean isCheckIntroShow() {
        long currentTime = System.currentTimeMillis();
        currentTime /= 1000; // convert second
        currentTime /= 60;   // convert minute
        currentTime /= 60;   // convert hour
        currentTime /= 24;   // convert day

        long prevTime = LorreRelSharedPref.get(getApplicationContext(), "name_gamepotdevice", "key_intro_check_oneday", 0L);
        // Reads the stored day only; this method does not update it.
        return (currentTime - prevTime) >= 1;
    }

    /**
     * Schedules the alarm with the builder's relative time and returns its id for cancelLocalPush.
     */
    public int sendLocalPush(LorreRelLocalPushBuilder builder) {
        LorreRelLocalAlarm localAlarm = new LorreRelLocalAlarm();
        localAlarm.registerRelativeTime(builder);
        return localAlarm.getId();
    }

    public void cancelLocalPush(Activity activity, int id) {
        cancelLocalPush(activity, id, LorreRelLocalReceiver.class);
    }

    /**
     * Cancels the alarm with this id for the given receiver class; the two-argument form passes
     * LorreRelLocalReceiver.
     */
    public void cancelLocalPush(Activity activity, int id, Class<?> receiver) {
        LorreRelLocalAlarm localAlarm = new LorreRelLocalAlarm();
        localAlarm.cancel(activity, id, receiver);
    }

    public void onResume(Activity activity) {
    }
}
