/*
 * A RelativeLayout title bar that inflates its three text views from title_bar_layout in the
 * constructor and keeps references to them for the setters. The left view finishes the hosting
 * activity until setTitleBarOnClickListener installs another listener, and it goes back to
 * finishing whenever that method gets a null left listener. The title and the right text come from
 * the TitleBar XML attributes. The right view is made visible only when its text is non-empty, and
 * setTitle can change the title later.
 */
package com.quavedor.haoxueyike_teacher.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;

/**
 * Title bar: back on the left, the title in the middle, a text button on the right that shows only
 * when it has text (app:titleText, app:rightText).
 */
public class TitleBar extends RelativeLayout {
    private TextView leftButton;
    private TextView titleView;
    private TextView rightButton;

    // Without a left listener, back finishes the activity holding the bar.
    private final View.OnClickListener finishListener = new View.OnClickListener() {
        // The fallback for the left view, kept in a field so that both the constructor and
        // setTitleBarOnClickListener can reinstall the same listener.
        @Override
        public void onClick(View v) {
            // When the view's context is not itself an Activity instance, the tap does nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    };

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.title_bar_layout, this, true);
        // A background given in the layout XML is kept, and only a bar without one gets the theme
        // color.
        if (getBackground() == null) {
            setBackgroundResource(R.color.theme_color);
        }
        // A minimum height, so the bar does not collapse to the height of its text views.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.title_bar_height));
        leftButton = (TextView) findViewById(R.id.title_bar_left_button);
        titleView = (TextView) findViewById(R.id.title_bar_title);
        rightButton = (TextView) findViewById(R.id.title_bar_right_button);
        leftButton.setOnClickListener(finishListener);

        // getString returns null for an attribute that is left out, and setText shows null as
        // empty text. Both values are read before recycle, because the TypedArray must not be used
        // after it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        titleView.setText(a.getString(R.styleable.TitleBar_titleText));
        String rightText = a.getString(R.styleable.TitleBar_rightText);
        a.recycle();
        // When the right text is empty, the right view keeps the visibility the layout gives it.
        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setText(rightText);
            rightButton.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleBarOnClickListener(View.OnClickListener left, View.OnClickListener right) {
        leftButton.setOnClickListener(left != null ? left : finishListener);
        // Unlike the left view, a null right listener is set as it is, with no fallback.
        rightButton.setOnClickListener(right);
    }
}
