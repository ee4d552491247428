/*
 * Bridges a Unity game to the LorreRel login, purchase, push, tracking, coupon and community SDKs,
 * and to Facebook photo sharing. Most public methods pack their arguments into a Bundle and post a
 * numbered Message to mHandler, whose handleMessage makes the SDK call on the main thread. SDK
 * listeners post further numbered messages back, and the handler forwards each result to the Unity
 * GameObject named by mUnityGameObject through UnitySendMessage. Failures from the LorreRel
 * listeners all go through ShowErrorMessage to OnMessageTip, while cancels are silent. ShareInit
 * must run in onCreate because onActivityResult passes every result to callbackManager.
 */
package com.welrarel.hw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.hw.mag.Lanucher;
import com.unity3d.player.UnityPlayer;

import io.lorrerel.ad.LorreRelAd;
import io.lorrerel.ad.LorreRelAdActions;
import io.lorrerel.ad.builders.LorreRelAdLevelBuilder;
import io.lorrerel.ad.builders.LorreRelAdTutorialBuilder;
import io.lorrerel.ad.igaworks.LorreRelAdIgaworks;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.channel.google.playgame.LorreRelGooglePlaygame;
import io.lorrerel.channel.google.signin.LorreRelGoogleSignin;
import io.lorrerel.channel.naver.LorreRelNaver;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppCloseListener;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelAppStatusListener;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLocale;
import io.lorrerel.common.LorreRelPurchaseInfo;
import io.lorrerel.common.LorreRelPurchaseListener;
import io.lorrerel.navercafe.LorreRelNaverCafe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message codes fall into requests posted by the public methods (1, 3, 5-8, 11, 15, 18-26) and SDK
 * results forwarded to Unity (0, 2, 4, 9, 10, 12, 13, 16, 17); code 14 is both, since
 * SDKServiceInit posts it and the handler replies at once.
 */
public class MainActivity extends Lanucher {

	/**
	 * Set in onCreate; the no-argument Handler constructor binds it to the looper of the thread
	 * running onCreate, the main thread, so handleMessage always runs there.
	 */
	private Handler mHandler = null;
	/**
	 * Written by the login success listener just before it posts code 2, and read by case 2 to
	 * build the OnLoginCallback JSON; it holds the user from the last successful login.
	 */
	private LorreRelUserInfo mUserInfo = null;
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage here; Unity calls the
	 * method named in the second argument on that object, passing the string payload.
	 */
	private static String mUnityGameObject = "SDKService";

	//分享相关
	CallbackManager callbackManager;
	/**
	 * Built in ShareInit with this activity and registered with callbackManager, so share outcomes
	 * come back through onActivityResult.
	 */
	ShareDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.startup();
		// get lorrerel instance
		LorrerelInit();
		//启动分享回调函数
		ShareInit();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle mydata = null;
				switch (msg.what) {
				case 0: {// 提示信息
					mydata = msg.getData();
					// The payload is the raw LorreRelError message text that ShowErrorMessage
					// received.
					String errorSrc = mydata.getString("error");
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnMessageTip", errorSrc);
					break;
				}
				case 1: {// 登录
					mydata = msg.getData();
					int logintype = mydata.getInt("loginType");
					// loginType 1 selects Google sign-in, 2 selects Naver, and any other value,
					// including 0, selects a guest login; SDKGetLastLoginType returns these same
					// numbers, so its result can be passed straight back here.
					if (logintype == 1) {
						SDKLogin(LorreRelChannelType.GOOGLE);
					} else if (logintype == 2) {
						SDKLogin(LorreRelChannelType.NAVER);
					} else {
						SDKLogin(LorreRelChannelType.GUEST);
					}
					break;
				}
				case 2: {////登录回调
					// NaverCafe
					LorreRelNaverCafe.getInstance().startHome(MainActivity.this);
					LorreRelNaverCafe.getInstance().setUserId(MainActivity.this, LorreRel.getInstance().getMemberId());
					try {
						//Unity3D消息回调
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("userid", mUserInfo.getUserId());
						jsonObject.put("username", mUserInfo.getName());
						jsonObject.put("memberid", LorreRel.getInstance().getMemberId());
						jsonObject.put("token", mUserInfo.getToken());
						UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLoginCallback",
								jsonObject.toString());
					} catch (Exception e) {
					}
					break;
				}
				case 3: {//退出登录
					SDKLogout();
					break;
				}
				case 4: {//退出登录回调
					// Posted only by SDKLogout's success listener; logout failures reach Unity as
					// OnMessageTip instead.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLogoutCallback", "success");
					break;
				}
				case 5: {//统计信息
					mydata = msg.getData();
					int t = mydata.getInt("trackType");
					String ts = mydata.getString("trackValue");
					// trackType 1 parses trackValue as a decimal integer level, so a value like
					// "12" calls TrackLevel(12) and a non-numeric one makes Integer.parseInt
					// throw; type 2 passes the value unchanged as a tutorial id; any other type is
					// ignored.
					if (t == 1) {
						TrackLevel(Integer.parseInt(ts));
					} else if (t == 2) {
						TrackGuide(ts);
					}
					break;
				}
				case 6: {// 展示PGS
					// Uses the channel layer set up in LorrerelInit, which registers a GOOGLEPLAY
					// channel.
					LorreRelChannel.getInstance().showAchievement(MainActivity.this);
					break;
				}
				case 7: {// 解锁成就
					mydata = msg.getData();
					String achid = mydata.getString("achievementId");
					LorreRelChannel.getInstance().unlockAchievement(MainActivity.this, achid);
					break;
				}
				case 8: {// 购买内购商品
					mydata = msg.getData();
					String productid = mydata.getString("productId");
					String porderid = mydata.getString("orderIdCom");
					// The outcome does not come from this call but from the purchase listener set
					// in LorrerelInit: success posts code 9, failure goes to OnMessageTip, and
					// cancel sends nothing.
					LorreRel.getInstance().purchase(productid, porderid); // start the
																	// purchase
																	// process
					break;
				}
				case 9: {//内购回调通知
					try {
						mydata = msg.getData();
						String order = mydata.getString("order");
						String otherParam = mydata.getString("otherParam");
						String _productid = mydata.getString("productid");
						String extParam = mydata.getString("extParam");
						// 执行回调
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("result", "success");
						jsonObject.put("productid", _productid);
						jsonObject.put("order", order);
						jsonObject.put("extParam", extParam);
						jsonObject.put("otherParam", otherParam);
						jsonObject.put("receipt", "");
						UnityPlayer.UnitySendMessage(mUnityGameObject, "OnPayCallback", jsonObject.toString());
					} catch (Exception e) {
					}
					break;
				}
				case 10: {// 账号绑定结果
					mydata = msg.getData();
					// linkresult is createlinksuccess or deletelinksuccess, depending on which
					// listener posted it; link failures arrive as OnMessageTip.
					String linkresult = mydata.getString("linkresult");
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLinkingCallback", linkresult);
					break;
				}
				case 11: {// 兑换码
					mydata = msg.getData();
					// Reads the code that Coupon stored under the key number.
					String gurl = mydata.getString("number");
					SDKCoupon(gurl);
					break;
				}
				case 12: {
					mydata = msg.getData();
					// Success message text from the coupon listener; coupon failures go to
					// OnMessageTip.
					String couponres = mydata.getString("couponMessage");
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnCouponCallback", couponres);
					break;
				}
				case 13: {// 设置推送
					// Any of the four push setters reports success here with an empty payload, so
					// Unity cannot tell which setting changed.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetPushSuccess", "");
					break;
				}
				case 14: {//初始化回调
					// Reply sent as soon as SDKServiceInit posts code 14; it carries fixed text
					// and does not wait on any SDK state.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnInitCallback", "init success,23");
					break;
				}
				case 15: {// 分享，图片存储路径
					mydata = msg.getData();
					String fb_localpath = mydata.getString("localpath");
					ShowShareDialog(fb_localpath);
					break;
				}
				case 16: {// 回调调用
					mydata = msg.getData();
					String sharefbres = mydata.getString("result");
					// result is "1" for shared, "2" for error and "3" for cancelled, as set by the
					// callback in ShareInit.
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnShareCallBack", sharefbres);
					break;
				}
				case 17: {// 注销成功
					UnityPlayer.UnitySendMessage(mUnityGameObject, "OnCancelAccountSuccess", "");
					break;
				}
				case 18: {
					SDKDeletePrivate();
					break;
				}
				case 19: {
					mydata = msg.getData();
					int accountType = mydata.getInt("accountType");
					CreateLinkPrivate(accountType);
					break;
				}
				case 20: {
					mydata = msg.getData();
					int accountType = mydata.getInt("accountType");
					DeleteLinkPrivate(accountType);
					break;
				}
				case 21: {
					mydata = msg.getData();
					boolean b = mydata.getBoolean("enable");
					SetPushEnablePrivate(b);
					break;
				}
				case 22: {
					mydata = msg.getData();
					boolean b = mydata.getBoolean("enable");
					SetNightPushEnablePrivate(b);
					break;
				}
				case 23: {
					mydata = msg.getData();
					boolean b = mydata.getBoolean("enable");
					SetAdPushEnablePrivate(b);
					break;
				}
				case 24: {
					mydata = msg.getData();
					boolean push = mydata.getBoolean("pushEnable");
					boolean night = mydata.getBoolean("nightPushEnable");
					boolean ad = mydata.getBoolean("adPushEnable");
					SetAllPushEnablePrivate(push, night, ad);
					break;
				}
				case 25: {
					// NaverCafe
					LorreRelNaverCafe.getInstance().startHome(MainActivity.this);
					break;
				}
				case 26: {
					// Show CS
					LorreRel.getInstance().showCSWebView(MainActivity.this);
					break;
				}
				default:
					break;
				}
				// Reached after the switch for every code, including unknown codes that fall to
				// default.
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Sets up the core SDK first, then the Google and Naver login channels, then ad tracking with
	 * APPLICATION_START, then Naver Cafe and the Play Games channel, and finally the purchase
	 * listener. Both the update-needed and the maintenance status show the SDK popup and finish
	 * this activity when it closes.
	 */
	void LorrerelInit() {
		// get lorrerel instance
		LorreRel.getInstance().setup(this.getApplicationContext(), new LorreRelAppStatusListener() {
			@Override
			public void onNeedUpdate(LorreRelAppStatus lorreRelAppStatus) {
				LorreRel.getInstance().showAppStatusPopup(MainActivity.this, lorreRelAppStatus, new LorreRelAppCloseListener() {
					@Override
					public void onClose() {
						finish();
					}
				});
			}

			@Override
			public void onMainternance(LorreRelAppStatus lorreRelAppStatus) {
				LorreRel.getInstance().showAppStatusPopup(MainActivity.this, lorreRelAppStatus, new LorreRelAppCloseListener() {
					@Override
					public void onClose() {
						finish();
					}
				});
			}
		});

		// set the logingate
		LorreRelChannel.getInstance().addChannel(this, LorreRelChannelType.GOOGLE, new LorreRelGoogleSignin());
		LorreRelChannel.getInstance().addChannel(this, LorreRelChannelType.NAVER, new LorreRelNaver());

		// get the adinstance
		LorreRelAd.getInstance().setActivity(this);
		// igaworks
		LorreRelAd.getInstance().addAd(new LorreRelAdIgaworks());

		// initial tracking
		LorreRelAd.getInstance().tracking(LorreRelAdActions.APPLICATION_START);

		// NaverCafe
		LorreRelNaverCafe.getInstance().init(this);
		LorreRelChannel.getInstance().addChannel(this, LorreRelChannelType.GOOGLEPLAY, new LorreRelGooglePlaygame());

		// Purchase success is tracked as BILLING with the ad SDK before it is posted as code 9, so
		// the tracking happens whether or not the game handles OnPayCallback.
		LorreRel.getInstance().setPurchaseListener(new LorreRelPurchaseListener<LorreRelPurchaseInfo>() {
			@Override
			public void onSuccess(LorreRelPurchaseInfo lorreRelPurchaseInfo) {
				LorreRelAd.getInstance().tracking(LorreRelAdActions.BILLING, lorreRelPurchaseInfo);
				Bundle mydata = new Bundle();
				mydata.putString("order", lorreRelPurchaseInfo.getOrderId());
				mydata.putString("otherParam", lorreRelPurchaseInfo.getSignature());
				mydata.putString("productid", lorreRelPurchaseInfo.getProductId());
				mydata.putString("extParam", lorreRelPurchaseInfo.getOriginalJSONData());

				Message msg = new Message();
				msg.what = 9;
				msg.setData(mydata);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}

			@Override
			public void onCancel() {
			}
		});


	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped by LorreRelLocale before the activity attaches it, so
		// everything using this activity's context sees the wrapped one.
		super.attachBaseContext(LorreRelLocale.onAttach(base));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result goes first to the base class, then to the core SDK, then to the channel
		// layer, then to the share callback.
		LorreRel.getInstance().onActivityResult(requestCode, resultCode, data);
		LorreRelChannel.getInstance().onActivityResult(this, requestCode, resultCode, data);
		// callbackManager is created by ShareInit during onCreate, so it is set before any
		// activity result can arrive.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume tracking
		LorreRelAd.getInstance().tracking(LorreRelAdActions.RESUME);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// paused tracking
		LorreRelAd.getInstance().tracking(LorreRelAdActions.PAUSE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// onDestroy
		LorreRelAd.getInstance().onDestroy();
		LorreRelChannel.getInstance().onDestroy();
		LorreRel.getInstance().onDestroy();
	}

	// 登录
	public void SDKLogin(LorreRelChannelType channelType) {
		// start the lorrerel login activity
		LorreRelChannel.getInstance().login(this, channelType, new LorreRelChannelListener<LorreRelUserInfo>() {
			@Override
			public void onSuccess(LorreRelUserInfo lorreRelUserInfo) {
				Message msg = new Message();
				mUserInfo = lorreRelUserInfo;
				msg.what = 2;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	// 登出
	public void SDKLogout() {
		// Success posts code 4, which becomes OnLogoutCallback with the payload success.
		LorreRelChannel.getInstance().logout(this, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				// Show result UI in this method
				Message msg = new Message();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}
	//注销账号
	public void SDKDelete(){
		// Only posts code 18, so SDKDeletePrivate runs on the handler thread; a successful delete
		// comes back as code 17 and OnCancelAccountSuccess.
		Message msg = new Message();
		msg.what = 18;
		mHandler.sendMessage(msg);
	}
	void SDKDeletePrivate() {
		//delete member action
		LorreRelChannel.getInstance().deleteMember(this, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				// Show result UI in this method
				Message msg = new Message();
				msg.what = 17;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	//创建账号绑定
	public void CreateLink(int i) {
		// Queues code 19 with the account type; CreateLinkPrivate applies the same
		// number-to-channel mapping as login.
		Bundle mydata = new Bundle();
		mydata.putInt("accountType", i);
		Message msg = new Message();
		msg.what = 19;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void CreateLinkPrivate(int i) {
		// Starts at GUEST so any account type other than 1 or 2 still yields a valid channel type.
		LorreRelChannelType channelType = LorreRelChannelType.GUEST;
		if (i == 1) {
			channelType = LorreRelChannelType.GOOGLE;
		} else if (i == 2) {
			channelType = LorreRelChannelType.NAVER;
		}
		LorreRelChannel.getInstance().createLinking(this, channelType, new LorreRelChannelListener<LorreRelUserInfo>() {
			@Override
			public void onSuccess(LorreRelUserInfo lorreRelUserInfo) {
				Bundle mydata = new Bundle();
				mydata.putString("linkresult", "createlinksuccess");
				Message msg = new Message();
				msg.what = 10;
				msg.setData(mydata);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	//删除账号绑定
	public void DeleteLink(int i) {
		// Queues code 20; DeleteLinkPrivate maps 1 to Google, 2 to Naver and anything else to
		// GUEST, as for creating a link.
		Bundle mydata = new Bundle();
		mydata.putInt("accountType", i);
		Message msg = new Message();
		msg.what = 20;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void DeleteLinkPrivate(int i) {
		LorreRelChannelType channelType = LorreRelChannelType.GUEST;
		if (i == 1) {
			channelType = LorreRelChannelType.GOOGLE;
		} else if (i == 2) {
			channelType = LorreRelChannelType.NAVER;
		}
		//Delete linking is the removal action of the LorreRelChannel.getInstance().createLinking action
		LorreRelChannel.getInstance().deleteLinking(this, channelType, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				Bundle mydata = new Bundle();
				mydata.putString("linkresult", "deletelinksuccess");
				Message msg = new Message();
				msg.what = 10;
				msg.setData(mydata);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	// 获取绑定account
	public String GetLinkedList() {
		// Runs on the caller's thread with no message round trip and returns, for example,
		// {"google":true,"naver":false} built from the channel layer's link flags.
		boolean google = LorreRelChannel.getInstance().isLinked(LorreRelChannelType.GOOGLE);
		boolean naver = LorreRelChannel.getInstance().isLinked(LorreRelChannelType.NAVER);
		// Fill Linking information
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("google", google);
			jsonObject.put("naver", naver);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	// 记录跟踪
	public void TrackLevel(int level) {
		// Set a level up event tracking
		LorreRelAd.getInstance().tracking(LorreRelAdActions.LEVEL, new LorreRelAdLevelBuilder().setLevel(level).build());
	}

	/**
	 * Reports a completed tutorial with the fixed content data TUTORIAL_COMPLETE, the given id as
	 * content id, and success set to true.
	 */
	public void TrackGuide(String id) {
		// Complete Tutorial
		LorreRelAd.getInstance().tracking(LorreRelAdActions.TUTORIAL_COMPLETE,
				new LorreRelAdTutorialBuilder().setContentData("TUTORIAL_COMPLETE").setContentId(id).setSuccess(true).build());
	}

	public void TrackData(int t, String ts) {
		// Queued form of TrackLevel and TrackGuide: t 1 with "12" ends in TrackLevel(12), and t 2
		// with an id ends in TrackGuide(id).
		Bundle mydata = new Bundle();
		mydata.putInt("trackType", t);
		mydata.putString("trackValue", ts);
		Message msg = new Message();
		msg.what = 5;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	// 兑换码
	public void Coupon(String code) {
		// Queues code 11 so that SDKCoupon runs on the handler thread.
		Bundle mydata = new Bundle();
		mydata.putString("number", code);
		Message msg = new Message();
		msg.what = 11;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	private void SDKCoupon(String code) {
		// A successful redemption posts its message text as code 12; a failure goes to
		// OnMessageTip.
		LorreRel.getInstance().coupon(code, new LorreRelListener<String>() {

			@Override
			public void onSuccess(String successMessage) {
				Bundle mydata = new Bundle();
				mydata.putString("couponMessage", successMessage);
				Message msg = new Message();
				msg.what = 12;
				msg.setData(mydata);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	// 获取推送状态
	public String GetAllPushStatus() {
		// Returns the string form of the SDK's push status object directly, without a handler
		// round trip.
		return LorreRel.getInstance().getPushStatus().toString();
	}

	// 设置推送
	public void SetPushEnable(boolean b) {
		// Each of the four push setters queues a request (codes 21 to 24), and its private half
		// reports success as code 13.
		Bundle mydata = new Bundle();
		mydata.putBoolean("enable", b);
		Message msg = new Message();
		msg.what = 21;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void SetPushEnablePrivate(boolean b) {
		LorreRel.getInstance().setPushEnable(b, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				Message msg = new Message();
				msg.what = 13;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	//夜间推送设置
	public void SetNightPushEnable(boolean b) {
		Bundle mydata = new Bundle();
		mydata.putBoolean("enable", b);
		Message msg = new Message();
		msg.what = 22;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void SetNightPushEnablePrivate(boolean b) {
		LorreRel.getInstance().setNightPushEnable(b, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				Message msg = new Message();
				msg.what = 13;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	//广告推送设置
	public void SetAdPushEnable(boolean b) {
		Bundle mydata = new Bundle();
		mydata.putBoolean("enable", b);
		Message msg = new Message();
		msg.what = 23;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void SetAdPushEnablePrivate(boolean b) {
		LorreRel.getInstance().setAdPushEnable(b, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				Message msg = new Message();
				msg.what = 13;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	//推送设置
	public void SetAllPushEnable(boolean push, boolean night, boolean ad) {
		Bundle mydata = new Bundle();
		mydata.putBoolean("pushEnable", push);
		mydata.putBoolean("nightPushEnable", night);
		mydata.putBoolean("adPushEnable", ad);
		Message msg = new Message();
		msg.what = 24;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void SetAllPushEnablePrivate(boolean push, boolean night, boolean ad) {
		// A single SDK call sets all three flags, so only one code 13 follows.
		LorreRel.getInstance().setPushEnable(push, night, ad, new LorreRelCommonListener() {
			@Override
			public void onSuccess() {
				Message msg = new Message();
				msg.what = 13;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(LorreRelError lorreRelError) {
				ShowErrorMessage(lorreRelError.getMessage());
			}
		});
	}

	// 打开PGS
	public void ShowPGS() {
		Message msg = new Message();
		msg.what = 6;
		mHandler.sendMessage(msg);
	}

	// 解锁成就
	public void UnlockAchievement(String code) {
		Bundle mydata = new Bundle();
		mydata.putString("achievementId", code);
		Message msg = new Message();
		msg.what = 7;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	// 获取上次登录账号的渠道
	public int SDKGetLastLoginType() {
		// Inverse of the login mapping: GOOGLE gives 1, NAVER gives 2, and every other value,
		// including GUEST and GOOGLEPLAY, gives 0, which login and linking treat as guest.
		LorreRelChannelType lastLogin = LorreRelChannel.getInstance().getLastLoginType();
		int loginChannel = 0;
		if (lastLogin == LorreRelChannelType.GOOGLE)
			loginChannel = 1;
		else if (lastLogin == LorreRelChannelType.NAVER)
			loginChannel = 2;
		else
			loginChannel = 0;

		return loginChannel;
	}

	// 打印错误信息
	private void ShowErrorMessage(String Err) {
		// Shared failure path for the LorreRel listeners; posting code 0 lets any listener report
		// an error while the Unity call itself runs on the handler thread.
		Bundle mydata = new Bundle();
		mydata.putString("error", Err);
		Message msg = new Message();
		msg.what = 0;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	public void SDKServiceInit() {
		Message msg = new Message();
		msg.what = 14;
		mHandler.sendMessage(msg);
	}

	public void SDKServiceLogin_Platform(int logintype) {
		Bundle mydata = new Bundle();
		mydata.putInt("loginType", logintype);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	public void SDKServicePurchase(String productid, String poutname, String gname, String price, String porderid, String sdk_sign) {
		// productid and porderid travel as productId and orderIdCom to case 8, which passes them
		// to purchase.
		Bundle mydata = new Bundle();
		mydata.putString("productId", productid);
		mydata.putString("orderIdCom", porderid);

		Message msg = new Message();
		msg.what = 8;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	public boolean isChannelHasExitDialog() {
		// Always false, so callers never see a channel exit dialog from this class.
		return false;
	}

	public void SDKServiceLogout() {
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}

	public void SDKServiceExitSDK() {
		// Exit is handled as a logout that posts code 3.
		SDKServiceLogout();
	}

	public void SDKServiceSubmitExtendData(String arg) {
	}

	public void SDKServiceShowCenter() {
	}

	public void ShareImage(String localpath) {
		// Queues code 15 with a local image path; ShowShareDialog opens the dialog on the handler
		// thread.
		Bundle mydata = new Bundle();
		mydata.putString("localpath", localpath);
		Message msg = new Message();
		msg.what = 15;
		msg.setData(mydata);
		mHandler.sendMessage(msg);
	}

	void ShareInit() {
		// The callback registered here turns each share outcome into code 16, with result 1 for
		// success, 3 for cancel and 2 for error.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						// 分享成功
						Bundle mydata = new Bundle();
						mydata.putString("result", "1");
						Message msg = new Message();
						msg.what = 16;
						msg.setData(mydata);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onCancel() {
						// 分享取消
						Bundle mydata = new Bundle();
						mydata.putString("result", "3");
						Message msg = new Message();
						msg.what = 16;
						msg.setData(mydata);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onError(FacebookException error) {
						// 分享错误
						Bundle mydata = new Bundle();
						mydata.putString("result", "2");
						Message msg = new Message();
						msg.what = 16;
						msg.setData(mydata);
						mHandler.sendMessage(msg);
					}
				});
	}

	//分享
	void ShowShareDialog(String localpath) {
		// If the photo share dialog cannot be shown, nothing is posted, so Unity gets no
		// OnShareCallBack for that request.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			// BitmapFactory.decodeFile returns null when the file cannot be read or decoded.
			Bitmap image = BitmapFactory.decodeFile(localpath);
			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(image)
					.build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();
			// The outcome returns through onActivityResult and callbackManager to the callback
			// registered in ShareInit.
			shareDialog.show(content, ShareDialog.Mode.NATIVE);
		}
	}

	//获取Naver
	public void SDKNaverCafe() {
		// Opens the cafe home without setting a user id, unlike the login path in case 2.
		Message msg = new Message();
		msg.what = 25;
		mHandler.sendMessage(msg);
	}

	//获取服务中心
	public void SDKCSWebView() {
		// Queued so that the CS web view opens from the handler thread with this activity.
		Message msg = new Message();
		msg.what = 26;
		mHandler.sendMessage(msg);
	}
}
