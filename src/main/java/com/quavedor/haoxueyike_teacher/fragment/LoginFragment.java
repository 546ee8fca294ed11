/*
 * Login screen with account and password fields. Login starts from the button or the keyboard's
 * Done action on the password field. Forgot-password opens a web page and register opens
 * RegisterFragment. login() trims and checks both inputs, calls NetApi.normalLogin behind a
 * progress dialog, and on success stores the user info and notifies AuthenticationActivity. A
 * shared text watcher marks each field as activated while it is non-empty.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.WebViewActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

/**
 * 登录 界面
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Opened in WebViewActivity with the title "忘记密码".
     */
    private static final String FORGET_PASSWORD_URL = "http://www.school-site.example/user/findPwd.html";

    private EditText accountInput;
    private EditText passwordInput;
    private View loginButton;


    /**
     * 展示Fragment
     */
    public static void show(FragmentActivity fragmentActivity) {
        // The back-stack entry "start-login" lets Back leave the login screen.
        Fragment fragment = new LoginFragment();
        fragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("start-login")
                .commitAllowingStateLoss();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, null);
        accountInput = (EditText) rootView.findViewById(R.id.account_input);
        passwordInput = (EditText) rootView.findViewById(R.id.password_input);
        // One watcher serves both fields and rechecks both on every edit, so a change in either
        // field refreshes both activated states.
        accountInput.addTextChangedListener(inputTextWatcher);
        passwordInput.addTextChangedListener(inputTextWatcher);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Only IME_ACTION_DONE is consumed; any other action returns false and gets the
                // default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    login();
                    consumed = true;
                }
                return consumed;
            }
        });
        loginButton = rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        rootView.findViewById(R.id.register).setOnClickListener(this);
        rootView.findViewById(R.id.forget_password).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_password:
                WebViewActivity.showWebView(getActivity(), "忘记密码", FORGET_PASSWORD_URL, null, null);
                break;
            case R.id.register:
                RegisterFragment.show(getActivity());
                break;
            case R.id.login_button:
                login();
                break;
        }
    }

    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The activated state uses the untrimmed text, so a field with only spaces looks
            // filled here but is rejected by login() after trimming.
            accountInput.setActivated(!accountInput.getText().toString().isEmpty());
            passwordInput.setActivated(!passwordInput.getText().toString().isEmpty());
        }
    };

    /**
     * 登录
     */
    private void login() {
        // Example: " abc " becomes "abc"; input of only spaces becomes empty and shows the
        // empty-account prompt.
        String accountName = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            ToastUtil.show(getString(R.string.prompt_account_is_empty));
            return;
        }

        // The password is trimmed too, so leading and trailing spaces are never sent.
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(getString(R.string.prompt_password_is_empty));
            return;
        }

        ProgressUtil.show(getActivity(), null);
        // The progress dialog is dismissed in both callbacks.
        NetApi.normalLogin(accountName, password, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                // The response is stored through UserInfo.build before AuthenticationActivity is
                // notified.
                UserInfo.build(result.info);
                AuthenticationActivity.notifyLoginReady(getActivity());
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }
}
