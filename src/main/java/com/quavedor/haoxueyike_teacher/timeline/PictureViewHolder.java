/*
 * Holds one picture cell of the timeline grid. The constructor looks up the image view once, and
 * bindPicture loads a URL into it each time the holder is reused for another position.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;

/**
 * 动态图片墙的一格（timeline_picture_item_layout）
 */
public class PictureViewHolder extends RecyclerView.ViewHolder {
    private SimpleDraweeView picture;

    public PictureViewHolder(View itemView) {
        super(itemView);
        picture = (SimpleDraweeView) itemView.findViewById(R.id.timeline_picture_cell);
    }

    public void bindPicture(String url) {
        ImageLoader.loadImageAsync(picture, url);
    }
}
