// Stand-in for the action sheet library (not served): a dialog at the bottom of the window with one
// button per menu item and a "取消" button; a tap on an item closes it and reports the item's index.
package com.roc.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Builds one full-width button per item plus a cancel button each time showMenu runs, in a
 * title-less dialog pinned to the window's bottom; a tap dismisses before reporting the item's
 * index.
 */
public class ActionSheet extends Dialog {
    public interface MenuItemClickListener {
        void onItemClick(int itemPosition);
    }

    private String[] items = new String[0];
    private MenuItemClickListener listener;

    public ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setMenuItems(String... items) {
        this.items = items;
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    public void showMenu() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            addButton(layout, items[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        }
        addButton(layout, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(layout);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
