/*
 * Shows a feedback form whose title, input hint, footer text and submit handling all come from a
 * FeedbackDelegate. show stores the delegate in a static field before starting the activity, and
 * onCreate reads it back to fill the screen. Submit passes the typed text to the delegate, and
 * onDestroy clears the field unless the screen is only being recreated.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

public class FeedbackActivity extends com.quavedor.haoxueyike_teacher.BaseActivity {
    private EditText feedbackInput;
    static FeedbackDelegate feedbackDelegate;
    private TextView footTip;

    public static void show(Activity activity, FeedbackDelegate delegate) {
        // A negative request code makes startActivityForResult act like startActivity, so no
        // result comes back to the caller.
        show(activity, delegate, -1);
    }

    public static void show(Activity activity, FeedbackDelegate delegate, int requestCode) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        // Stored before the activity starts so that onCreate can read it; a later show call
        // replaces it.
        feedbackDelegate = delegate;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // A screen restored after its process ended has no delegate to ask: it closes.
        if (feedbackDelegate == null) {
            finish();
            return;
        }
        feedbackInput = (EditText) findViewById(R.id.feedback_input);
        footTip = (TextView) findViewById(R.id.footer_tip);
        ((TitleBar) findViewById(R.id.feedback_title)).setTitle(feedbackDelegate.title());
        String hint = feedbackDelegate.hint();
        Spanned foot = feedbackDelegate.foot();
        // An empty hint or footer leaves whatever the layout sets.
        if (!TextUtils.isEmpty(hint))
            feedbackInput.setHint(hint);
        if (!TextUtils.isEmpty(foot))
            footTip.setText(foot);
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On submit the screen neither closes nor clears the input; the delegate gets the
                // activity and the raw text and decides what follows.
                feedbackDelegate.onSubmit(FeedbackActivity.this, feedbackInput.getText().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep the delegate alive after this screen; kept
        // while the screen is recreated for a configuration change, whose new instance reads it.
        if (!isChangingConfigurations()) {
            feedbackDelegate = null;
        }
    }

    public static interface FeedbackDelegate {
        String title();

        String hint();

        Spanned foot();

        void onSubmit(Activity activity, String content);
    }
}
