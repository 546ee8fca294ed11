package com.quavedor.haoxueyike_teacher.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;

/**
 * The app's confirm dialog: optional title, body, an enter button and an optional cancel button.
 */
public class CustomDialog extends Dialog {
    private TextView titleView;
    private TextView bodyView;
    private TextView enterButton;
    private TextView cancelButton;
    private View.OnClickListener onClickListener;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_layout);
        titleView = (TextView) findViewById(R.id.dialog_title);
        bodyView = (TextView) findViewById(R.id.dialog_body);
        enterButton = (TextView) findViewById(R.id.dialog_enter);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel);

        // Callers that set a listener dismiss the dialog in it; without one, enter just closes.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setDialogBody(String body) {
        bodyView.setText(body);
    }

    public void setEnterText(String text) {
        enterButton.setText(text);
    }

    /** The cancel button shows only once it has a text. */
    public void setCancelText(String text) {
        cancelButton.setText(text);
        cancelButton.setVisibility(View.VISIBLE);
    }

    // The tag is put on the enter button, the view the enter listener receives; callers never read it.
    public void setConfirmTag(String tag) {
        enterButton.setTag(tag);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
}
