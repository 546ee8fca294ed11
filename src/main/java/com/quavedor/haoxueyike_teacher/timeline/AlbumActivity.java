/*
 * Multi-select picker over every image on the device. It queries MediaStore once for file paths,
 * shows them in a grid, and toggles a path in selectedPaths on each tap. The limit counts the
 * pictures already held in Bimp.tempSelectBitmap plus the new ones. On finishing, each selected
 * path is wrapped in an ImageItem and appended there in tap order.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.timeline.util.Bimp;
import com.quavedor.haoxueyike_teacher.timeline.util.ImageItem;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册多选：选中的图片在"完成"时加入Bimp.tempSelectBitmap并返回RESULT_OK，返回键为RESULT_CANCELED
 */
public class AlbumActivity extends BaseActivity {
    // 一条动态最多9张图片（与SendTimelineActivity的图片格数一致），包括已选的
    static final int MAX_PICTURES = 9;

    /**
     * Every image path from the query, in grid order; grid positions index into this list.
     */
    private List<String> picturePaths = new ArrayList<>();
    /**
     * The paths ticked in this session only, in tap order; nothing reaches Bimp until
     * finishSelection.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private AlbumAdapter adapter;

    public static void show(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title);
        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSelection();
            }
        });

        // Runs before the adapter is created, so the grid's first layout already sees all paths.
        loadPictures();
        GridView gridView = (GridView) findViewById(R.id.album_grid);
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(picturePaths.get(position));
            }
        });
    }

    // 设备上的全部图片，最新的在前
    private void loadPictures() {
        // Only the DATA column, the file path, is requested, which is why getString reads column
        // 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty and the grid blank.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                picturePaths.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    private void toggle(String path) {
        // Unticking is always allowed, even at the limit.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (Bimp.tempSelectBitmap.size() + selectedPaths.size() >= MAX_PICTURES) {
            ToastUtil.show("最多只能选择" + MAX_PICTURES + "张图片");
        } else {
            selectedPaths.add(path);
        }
        // Redraws the whole grid so every visible check box is rebound to the new selection.
        adapter.notifyDataSetChanged();
    }

    private void finishSelection() {
        for (String path : selectedPaths) {
            ImageItem item = new ImageItem();
            item.setImagePath(path);
            // Appended after any pictures already held, so those keep their order.
            Bimp.tempSelectBitmap.add(item);
        }
        setResult(RESULT_OK);
        finish();
    }

    class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return picturePaths.size();
        }

        @Override
        public String getItem(int position) {
            return picturePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.album_item, parent, false);
            }
            SimpleDraweeView picture = (SimpleDraweeView) convertView.findViewById(R.id.album_picture);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.album_check);
            String path = getItem(position);
            ImageLoader.loadImageAsync(picture, Uri.fromFile(new File(path)));
            // Set on every bind, because a recycled cell would otherwise keep the previous
            // picture's check state.
            check.setChecked(selectedPaths.contains(path));
            return convertView;
        }
    }
}
