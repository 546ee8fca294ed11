/*
 * Feeds a RecyclerView grid of square picture cells from an array of image URL strings. The
 * constructor measures the screen once and sizes every cell to a third of the width left after two
 * borders, onCreateViewHolder applies that size, and update swaps in a new array and refreshes the
 * grid. A click on any cell opens the picture gallery with the whole array. The context must be an
 * Activity, because it is cast to one both when measuring and when opening the gallery.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxueyike_teacher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图片墙适配器
 */
public class TimelinePictureAdapter extends RecyclerView.Adapter<PictureViewHolder>
        implements View.OnClickListener {
    public static final int CATEGORY_SPAN_COUNT = 3;
    List<String> pictureUrList = new ArrayList<>();
    String[] pictureUrls;
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private int itemWidth;
    private int itemHeight;

    public TimelinePictureAdapter(Context context) {
        this.context = context;
        // The cast throws ClassCastException if a non-Activity context, such as the application
        // context, is passed.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        // This replaces the width read through getSize above, so the DisplayMetrics width is the
        // one used for cell sizing.
        screenWidth = dm.widthPixels;

        Resources resources = context.getResources();
        // Integer division drops the remainder, e.g. a 1080px screen with a 15px border gives
        // (1080 - 30) / 3 = 350px per cell.
        itemWidth = (screenWidth - resources.getDimensionPixelSize(R.dimen.timeline_border_width) * 2) / CATEGORY_SPAN_COUNT;
        itemHeight = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * A null array is ignored and the previous pictures stay shown; otherwise the array is kept
     * for the gallery and copied into the list the grid reads.
     */
    void update(String[] picurls) {
        if (picurls != null) {
            this.pictureUrls = picurls;
            pictureUrList.clear();
            pictureUrList.addAll(Arrays.asList(picurls));
            notifyDataSetChanged();
        }
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.timeline_picture_item_layout, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = itemWidth;
        // The height is also set from itemWidth, which keeps every cell square.
        layoutParams.height = itemWidth;
        // The adapter is the listener for every cell and does not look at which cell was clicked.
        view.setOnClickListener(this);

        return new PictureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        holder.bindPicture(getItem(position));
    }

    private String getItem(int position) {
        return pictureUrList.get(position);
    }

    @Override
    public int getItemCount() {
        return pictureUrList.size();
    }

    @Override
    public void onClick(View v) {
        // The gallery always gets the full array, not the clicked position.
        PictureGalleryActivity.show((Activity) context, pictureUrls);
    }
}
