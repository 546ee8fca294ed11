/*
 * Uses the platform MediaController as an IMediaController. showOnce sets the anchor first because
 * the bar is placed relative to its anchor view.
 */
package com.quavedor.haoxueyike_teacher.video.player.widget.media;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * 系统的播放控制条，作为IMediaController交给IjkVideoView
 */
public class AndroidMediaController extends MediaController implements IMediaController {

    public AndroidMediaController(Context context) {
        super(context);
    }

    /**
     * 挂到给定的View上，按默认时长显示一次
     */
    @Override
    public void showOnce(View view) {
        setAnchorView(view);
        show();
    }
}
