package com.quavedor.haoxueyike_teacher.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;

/**
 * A titled list in a dialog. Rows are the adapter's own views, and a tap reaches the listener
 * unchanged (callers read the row view's tag).
 */
public class ListDialog extends Dialog {

    public ListDialog(Context context, String title, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_dialog_layout);
        ((TextView) findViewById(R.id.list_dialog_title)).setText(title);
        ListView listView = (ListView) findViewById(R.id.list_dialog_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }
}
