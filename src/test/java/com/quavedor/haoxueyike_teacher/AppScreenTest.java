/*
 * A Robolectric test that starts the launcher activity with no stored session and checks its first
 * screen. It waits for the fragment tagged login_start to be attached, prints every visible text
 * under the app name and the screen's class name, and then asserts that the two expected button
 * labels are among those texts.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertTrue;

import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** "Starts the app": the launcher with no stored session, and what its screen shows. */
public class AppScreenTest extends AppTest {

    @Test
    public void launcherShowsWelcome() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The fragment is attached after setup returns, so the main looper is run until it is
        // found, for at most 10 seconds.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login_start") != null);
        List<String> texts = texts(activity);
        System.out.println("== " + activity.getString(R.string.app_name) + ": " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The full text list is the failure message, so a failing run shows what the screen did
        // show.
        assertTrue(texts.toString(), texts.contains("登录") && texts.contains("注册"));
    }
}
