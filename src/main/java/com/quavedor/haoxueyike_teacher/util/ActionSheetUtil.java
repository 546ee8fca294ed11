/*
 * Wraps the action sheet library: it builds a sheet from the item labels, attaches the listener
 * and shows the sheet at once.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.app.Activity;

import com.roc.actionsheet.ActionSheet;

/**
 * 弹出底部菜单，点击某项时回调其下标（items 中的位置）。
 */
public class ActionSheetUtil {

    public static void show(Activity activity, ActionSheet.MenuItemClickListener listener, String... items) {
        ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.setMenuItems(items);
        actionSheet.setMenuItemClickListener(listener);
        actionSheet.showMenu();
    }
}
