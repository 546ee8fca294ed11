package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.NetworkUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

/**
 * Register
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Replaces the container's content and adds the change to the back stack, so Back returns to
     * the previous screen. commitAllowingStateLoss lets this run after the activity state is
     * saved, at the risk that the change is lost on restore.
     */
    static void show(FragmentActivity activity) {
        Fragment fragment = new RegisterFragment();
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("start-register")
                .commitAllowingStateLoss();
    }

    /**
     * Both bounds are inclusive. Trimmed passwords of 6 to 18 characters are accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 18;

    private EditText accountInput;
    private EditText passwordInput;
    private EditText smsInput;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register,null);
        accountInput = (EditText) rootView.findViewById(R.id.account_input);
        passwordInput = (EditText) rootView.findViewById(R.id.password_input);
        smsInput = (EditText) rootView.findViewById(R.id.verify_input);

        // Sets the keyboard order: account, then password, then code. Done on the code field
        // submits the form.
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        accountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        accountInput.setNextFocusDownId(passwordInput.getId());
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput.setNextFocusDownId(smsInput.getId());
        smsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        smsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        smsInput.setOnEditorActionListener(registerEditorActionListener);

        // This must be assigned before the countdown can tick, because onTick writes to the
        // button.
        sendSmsButton=(Button) rootView.findViewById(R.id.send_sms);
        rootView.findViewById(R.id.send_sms).setOnClickListener(this);
        rootView.findViewById(R.id.register_button).setOnClickListener(this);
        return rootView;
    }

    private TextView.OnEditorActionListener registerEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                register();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_button:
                register();
                break;
            case R.id.send_sms:
                sendSms();
                break;
        }
    }

    /**
     * Checks run in this order: account empty, password empty, too short, too long, code empty.
     * Only the first failure is shown, and the request is sent only when all checks pass. The
     * password is trimmed first, so "  abc123  " counts as 6 characters.
     */
    private void register() {
        final String accountName = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            ToastUtil.show(getString(R.string.prompt_account_is_empty));
        } else {
            final String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtil.show(getString(R.string.prompt_password_is_empty));
            } else if(password.length()<MIN_PASSWORD_LENGTH){
                ToastUtil.show(getString(R.string.less_than_min_pass_word));
            }else if(password.length()>MAX_PASSWORD_LENGTH){
                ToastUtil.show(getString(R.string.more_than_min_pass_word));
            } else {
                String verifyCode = smsInput.getText().toString().trim();
                if(TextUtils.isEmpty(verifyCode)){
                    ToastUtil.show(getString(R.string.prompt_verify_is_empty));
                } else {
                    NetApi.register(accountName, password, verifyCode, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            // The chat account is created in the background, so notifyLoginReady
                            // does not wait for it.
                            UserInfo.build(result.info);
                            ToastUtil.show(result.message);
                            registerEasemob(accountName, password);
                            AuthenticationActivity.notifyLoginReady(getActivity());
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {
                            ToastUtil.show(result.message);
                        }
                    });
                }
            }
        }
    }

    /**
     * createAccountOnServer blocks, so it runs on a new thread. The user name is stored on the UI
     * thread, and only after success while the fragment still has its activity and that activity is
     * not finishing. A failure is caught and leaves the stored name unchanged.
     */
    private void registerEasemob(final String accountName, final String password){
        if(!TextUtils.isEmpty(accountName)&&!TextUtils.isEmpty(password))
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // 调用sdk注册方法
                        EMChatManager.getInstance().createAccountOnServer(accountName, password);
                        final FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!activity.isFinishing())
                                    TeacherApplication.getInstance().setUserName(accountName);
                            }
                        });
                    } catch (final EaseMobException e) {
                        //注册失败
                    }
                }
            }).start();
    }

    private Button sendSmsButton;
    /**
     * A valid length goes on to the network check. An invalid number gets one of two messages,
     * empty or wrong length, and focus returns to the field.
     */
    private void sendSms() {
        final String mobile = accountInput.getText().toString().trim();
        if (checkMobileLocally(mobile)){
            if (NetworkUtil.isNetworkConnected(getActivity())) {
                sendVerifyCode(mobile);
            } else {
                ToastUtil.show(getString(R.string.network_error));
            }
        } else if (TextUtils.isEmpty(mobile)) {
            ToastUtil.show(getString(R.string.prompt_mobile_is_empty));
            accountInput.requestFocus();
        } else {
            ToastUtil.show(getString(R.string.prompt_mobile_invalid_length));
            accountInput.requestFocus();
        }
    }

    private void sendVerifyCode(final String registerPhone) {
        // The countdown starts before the request, so the button is disabled at once and repeat
        // taps are blocked. A failed request re-enables it through resetCD.
        startSendingVerifyCodeCD();
        NetApi.verifyMobile(registerPhone, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ToastUtil.show(result.message);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                resetCD();
            }
        });
    }


    private void resetCD() {
        sendVerifyCodeCountDown.cancel();
        sendSmsButton.setEnabled(true);
        sendSmsButton.setText(R.string.resend_verify_sms);
    }


    private void startSendingVerifyCodeCD() {
        // Cancelling first restarts the count from the full 60 seconds.
        sendVerifyCodeCountDown.cancel();
        sendVerifyCodeCountDown.start();
        sendSmsButton.setEnabled(false);
    }

    /**
     * Runs for 60 s and ticks every 1 s. The label shows whole seconds left, so 59500 ms shows as
     * 59.
     */
    private CountDownTimer sendVerifyCodeCountDown = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            sendSmsButton.setText(getString(R.string.send_sms_in_seconds, (int)millisUntilFinished/1000));
        }

        @Override
        public void onFinish() {
            sendSmsButton.setEnabled(true);
            sendSmsButton.setText(getString(R.string.resend_verify_sms));
        }

    };

    /**
     * Only the length is checked, so any 11-character string passes.
     */
    private boolean checkMobileLocally(String mobileNumber) {
        if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() != 11) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so they no longer write to a button whose view has been destroyed.
        sendVerifyCodeCountDown.cancel();
    }
}
