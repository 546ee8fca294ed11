/*
 * Decides where the teacher goes after launch. It checks the current session with the server, then
 * logs into the Easemob chat service, then opens the main screen or the first identity step. When
 * the session check fails, the start fragment is shown so the user can log in; notifyLoginReady
 * then sends a new intent that resumes at the chat login. jumpToIdentityFragment3 opens the third
 * identity step directly, with no network call.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quavedor.haoxueyike_teacher.BaseFragmentActivity;
import com.quavedor.haoxueyike_teacher.MainActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment1;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment3;
import com.quavedor.haoxueyike_teacher.fragment.StartFragment;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Easymob;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

public class AuthenticationActivity extends BaseFragmentActivity {

    private static final String PARAM_KEY_READY_TO_LOGIN = "ready_to_login";
    private static final String PARAM_KEY_READY_TO_IDENTITY_FRAGMENT3 = "ready_to_identity_fragment3";

    /**
     * Clears the task and finishes the caller. The context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public static void show(final Context context) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * The ready-to-login extra is read only in onNewIntent; a new instance started with it would
     * go through the onCreate checks instead.
     */
    public static void notifyLoginReady(final Activity context) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(PARAM_KEY_READY_TO_LOGIN, true);
        context.startActivity(intent);
    }
    public static void jumpToIdentityFragment3(final Activity context) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(PARAM_KEY_READY_TO_IDENTITY_FRAGMENT3, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_authentication);
        // The identity-step flag skips session verification entirely.
        if (getIntent().getBooleanExtra(PARAM_KEY_READY_TO_IDENTITY_FRAGMENT3, false)) {
            IdentityFragment3.show(this, null);
        } else {
            ProgressUtil.show(this, null);
            NetApi.verifyUser(new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(final CommonProtocol result) {
                    ProgressUtil.dismiss();
                    // User info is stored before redirecting, so the identified() check in
                    // redirectToMain sees it.
                    UserInfo.build(result.info);
                    redirectToEasymob();
                }

                @Override
                public void onFailure(final CommonProtocol result) {
                    ProgressUtil.dismiss();
                    // The callback can arrive after the state has been saved, so the commit allows
                    // state loss instead of throwing.
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new StartFragment(), "login_start").commitAllowingStateLoss();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the latest extras.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(PARAM_KEY_READY_TO_LOGIN, false)) {
            redirectToEasymob();
        }
    }

    /**
     * Posts the push id with no callback, then fetches the chat credentials. If that fetch fails,
     * the user goes straight on to the next screen.
     */
    private void redirectToEasymob() {
        NetApi.postJPushid(null);
        NetApi.verifyEasymobAccount(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(final CommonProtocol result) {
                Easymob easymob = JsonUtil.json2Bean(result.info, Easymob.class);
                loginEasemob(easymob.easymob_username, easymob.easymob_password);
            }

            @Override
            public void onFailure(final CommonProtocol result) {
                redirectToMain();
            }
        });
    }

    /**
     * Identified users reach the main screen; all others start the identity flow at step 1.
     */
    private void redirectToMain() {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.identified()) {
            MainActivity.show(this);
        } else {
            IdentityFragment1.show(this);
        }
    }

    /**
     * 登录环信
     *
     * @param easemobId
     * @param easemobPassword
     */
    private void loginEasemob(final String easemobId, final String easemobPassword) {
        // When either credential is empty, no login is tried and entry goes on without chat.
        if (!TextUtils.isEmpty(easemobId) && !TextUtils.isEmpty(easemobPassword)) {
            // On success, navigation happens first. If loading conversations then throws, a logout
            // is posted to the UI thread.
            EMChatManager.getInstance().login(easemobId, easemobPassword, new EMCallBack() {

                @Override
                public void onSuccess() {
                    redirectToMain();
                    try {
                        // 加载数据
                        EMChatManager.getInstance().loadAllConversations();
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TeacherApplication.getInstance().logout(null);
                            }
                        });
                    }
                }

                @Override
                public void onProgress(final int progress, final String status) {
                }

                @Override
                public void onError(final int code, final String message) {
                    // A chat login error shows the failure text with the service's message, and
                    // then entry continues as if chat were not needed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(getString(R.string.Login_failed) + message);
                            redirectToMain();
                        }
                    });
                }
            });
        } else {
            redirectToMain();
        }
    }

    /**
     * Only delegates to super; back behaves as the default.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
