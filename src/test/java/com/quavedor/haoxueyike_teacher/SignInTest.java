/*
 * Drives AuthenticationActivity under Robolectric through its sign-in flows. It checks which
 * fragment sits in R.id.fragment_container, the toasts, what the test server logged and stored,
 * and the activities started. Each test calls launch, directly or through logIn, before the view
 * helpers, because type, click, shown and startedActivity all read the activity field it sets.
 * After a successful register or login the app starts AuthenticationActivity again:
 * deliverLoginReady takes that intent and feeds it to the same controller, and the activity then
 * shows the identity step or starts MainActivity. smsCode reads the verification code from the
 * server log.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.WebViewActivity;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment1;
import com.quavedor.haoxueyike_teacher.fragment.LoginFragment;
import com.quavedor.haoxueyike_teacher.fragment.RegisterFragment;
import com.quavedor.haoxueyike_teacher.fragment.StartFragment;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The sign-in jobs: welcome, register, log in, stored session, forgot password. */
public class SignInTest extends AppTest {

    /**
     * Set by launch; the helpers read these fields, so calling them before launch throws a
     * NullPointerException.
     */
    private ActivityController<AuthenticationActivity> controller;
    private AuthenticationActivity activity;

    private void launch() {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        activity = controller.get();
    }

    private Fragment shown() {
        // The fragment now in the container, or null before any is committed; tests wait on it
        // because fragment changes can be posted.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The condition is already true; the call is kept so that whatever waitFor runs before its
        // check gives the click's posted work a turn before the next assertion.
        waitFor(() -> true);
    }

    /** notifyLoginReady starts the running AuthenticationActivity again; its launch mode hands the intent to it. */
    private void deliverLoginReady() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity, and it must be AuthenticationActivity itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent goes to the existing instance through onNewIntent, so its fragments and state
        // are kept.
        controller.newIntent(intent);
    }

    private String startedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Also consumes the intent; null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void welcomeOpensLogInAndRegister() {
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_login);
        assertTrue(shown() instanceof LoginFragment);
        // Back pops the login fragment, and the wait confirms the welcome fragment is shown again.
        activity.onBackPressed();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_register);
        assertTrue(shown() instanceof RegisterFragment);
    }

    @Test
    public void registerWithTheSmsCode() throws Exception {
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_register);

        // An empty number and a 7-digit number each get their own prompt, and no SMS is sent for
        // either.
        click(R.id.send_sms);
        assertEquals(activity.getString(R.string.prompt_mobile_is_empty), toast());
        type(R.id.account_input, "1390000");
        click(R.id.send_sms);
        assertEquals(activity.getString(R.string.prompt_mobile_invalid_length), toast());

        String mobile = "13900000009";
        type(R.id.account_input, mobile);
        click(R.id.send_sms);
        Button sendSms = (Button) activity.findViewById(R.id.send_sms);
        // The button is disabled as soon as the request starts, before the server's reply.
        assertFalse(sendSms.isEnabled());
        waitFor(() -> "验证码已发送".equals(toast()));
        // Two simulated seconds move the countdown: the label must then show a count from 50 to 59
        // followed by the resend text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(sendSms.getText().toString(), sendSms.getText().toString().matches("5\\d秒后重新发送"));
        // The code is taken from the SMS line the server logged, never shown on screen.
        String code = smsCode(mobile);

        type(R.id.password_input, "abc123");
        // A wrong code built from the real one: its last digit becomes 0, or 1 if it already is 0,
        // so 482910 turns into 482911 and always differs.
        type(R.id.verify_input, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        click(R.id.register_button);
        waitFor(() -> "验证码错误".equals(toast()));
        assertTrue(shown() instanceof RegisterFragment);

        type(R.id.verify_input, code);
        click(R.id.register_button);
        waitFor(() -> "注册成功".equals(toast()));
        // Only the correct code leads to a register request in the server log.
        assertTrue(server.log().toString().contains("POST register "));
        deliverLoginReady();
        waitFor(() -> shown() instanceof IdentityFragment1);

        JsonObject user = server.find("users", "mobile", mobile);
        // The locally saved uid and token must equal the new user's row on the server.
        assertEquals(user.get("user_id").getAsString(), SharedPreferencesUtil.getString("uid", ""));
        assertEquals(user.get("token").getAsString(), SharedPreferencesUtil.getString("token", ""));
        // Creating the same chat account again must throw EaseMobException, which shows
        // registration already created it.
        try {
            EMChatManager.getInstance().createAccountOnServer(mobile, "abc123");
            fail("the chat account was not created at registration");
        } catch (EaseMobException expected) {
            // it exists
        }
    }

    @Test
    public void leavingRegistrationBeforeItsReplies() {
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_register);
        // The number has the right length but starts with 2. send_sms is clicked without the
        // helper's wait, and back is pressed at once, so the reply lands after the register screen
        // is gone; its toast must still show.
        type(R.id.account_input, "23900000009");
        activity.findViewById(R.id.send_sms).performClick();
        activity.onBackPressed();
        waitFor(() -> toast() != null);
        assertEquals("手机号码格式不正确", toast());

        // Back on the welcome fragment, registration is opened again with a valid number.
        click(R.id.start_register);
        String mobile = "13900000007";
        type(R.id.account_input, mobile);
        click(R.id.send_sms);
        waitFor(() -> "验证码已发送".equals(toast()));
        type(R.id.password_input, "abc123");
        type(R.id.verify_input, smsCode(mobile));
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on any thread are collected instead of ending the run; the handler
        // is reset to null below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // the chat account is made only after the screen has gone
        synchronized (EMChatManager.getInstance()) {
            // While this monitor is held, any code synchronized on the EMChatManager instance
            // waits, so that step can run only after the controller has destroyed the activity.
            click(R.id.register_button);
            waitFor(() -> "注册成功".equals(toast()));
            controller.pause().stop().destroy();
        }
        // Gives the late work up to one second of real time; the wait ends early at the first
        // collected exception.
        long left = System.currentTimeMillis();
        waitFor(() -> !crashes.isEmpty() || System.currentTimeMillis() - left > 1000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        // An empty list means no thread threw after the screen was gone.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void registerChecksThePassword() {
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_register);
        type(R.id.account_input, "13900000008");
        // The password rules are checked in order: empty, 5 characters (too short), 20 characters
        // (too long), and then a missing verification code.
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.prompt_password_is_empty), toast());
        type(R.id.password_input, "abc12");
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.less_than_min_pass_word), toast());
        type(R.id.password_input, "abcdefghij0123456789");
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.more_than_min_pass_word), toast());
        type(R.id.password_input, "abc123");
        click(R.id.register_button);
        assertEquals(activity.getString(R.string.prompt_verify_is_empty), toast());
        // All these refusals happen locally; the server log holds no register request.
        assertFalse(server.log().toString().contains("register"));
    }

    private String smsCode(String mobile) {
        for (String line : server.log()) {
            // Scans the log lines in order and takes six digits following any non-digits after
            // "SMS to <mobile>: ". For a line "SMS to 13900000009: code 482913", group 1 is
            // 482913.
            Matcher m = Pattern.compile("SMS to " + mobile + ": \\D*(\\d{6})").matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        // Fails the test with the whole log when no SMS to that number was logged.
        throw new AssertionError("no SMS to " + mobile + " in " + server.log());
    }

    private void logIn(String account, String password) {
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        click(R.id.start_login);
        type(R.id.account_input, account);
        type(R.id.password_input, password);
        // The click's outcome is left to each test to check.
        click(R.id.login_button);
    }

    @Test
    public void certifiedTeacherLogsInToTheMainScreen() {
        logIn("13800000001", "123456");
        // peekNextStartedActivity leaves the intent queued for deliverLoginReady to consume.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(server.log().toString().contains("POST login "));
        deliverLoginReady();
        // Account 13800000001 is user 1; after the new intent, MainActivity starts, and the saved
        // token must be that user's server token.
        waitFor(() -> MainActivity.class.getName().equals(startedActivity()));
        assertEquals(server.find("users", "user_id", "1").get("token").getAsString(),
                SharedPreferencesUtil.getString("token", ""));
    }

    @Test
    public void newTeacherLogsInToIdentityStepOne() {
        // Account 13800000002 goes to the first identity step instead of the main screen.
        logIn("13800000002", "123456");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        deliverLoginReady();
        waitFor(() -> shown() instanceof IdentityFragment1);
    }

    @Test
    public void logInRefusals() {
        logIn("", "123456");
        // An empty account is refused locally.
        assertEquals(activity.getString(R.string.prompt_account_is_empty), toast());
        type(R.id.account_input, "13800000001");
        // A password of spaces counts as empty, so it gets the same prompt and no login request is
        // made.
        type(R.id.password_input, "  ");
        click(R.id.login_button);
        assertEquals(activity.getString(R.string.prompt_password_is_empty), toast());
        assertFalse(server.log().toString().contains("login"));

        // A wrong password reaches the server; the screen keeps the login fragment and the typed
        // text and starts nothing.
        type(R.id.password_input, "wrong-password");
        click(R.id.login_button);
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertTrue(shown() instanceof LoginFragment);
        assertEquals("wrong-password", ((TextView) activity.findViewById(R.id.password_input)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedSessionGoesStraightOn() {
        // signInAs stores a session, so launching checks it with check_login and moves on without
        // showing the welcome fragment.
        signInAs("1");
        launch();
        waitFor(() -> MainActivity.class.getName().equals(startedActivity()));
        assertTrue(server.log().toString().contains("check_login"));
        assertFalse(shown() instanceof StartFragment);
    }

    @Test
    public void storedSessionWithoutAChatAccountGoesOn() {
        // she has no mobile number, so no chat account: entry goes on without chat
        signInAs("1");
        // Without a mobile number on the server, the stored session must still lead to
        // MainActivity.
        server.find("users", "user_id", "1").remove("mobile");
        launch();
        waitFor(() -> MainActivity.class.getName().equals(startedActivity()));
    }

    @Test
    public void staleSessionShowsTheWelcome() {
        signInAs("2");
        // The server token no longer matches the stored one, so the session is refused, the
        // welcome fragment shows, and nothing is started.
        server.find("users", "user_id", "2").addProperty("token", "another-token");
        launch();
        waitFor(() -> shown() instanceof StartFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOpensTheWebPage() {
        // Both fields are empty, so the login click only toasts, and the login fragment stays on
        // screen.
        logIn("", "");
        click(R.id.forget_password);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is fed to a new WebViewActivity; the test checks its title text and
        // that the shadow WebView loaded an http(s) URL.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(texts(web).contains("忘记密码"));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("http"));
    }

    /**
     * Hides JUnit's assertNull in this class so a failure prints the unexpected value, such as a
     * started Intent.
     */
    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(String.valueOf(o), o);
    }
}
