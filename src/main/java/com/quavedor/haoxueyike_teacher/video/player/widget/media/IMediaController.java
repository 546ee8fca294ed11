/*
 * Declares the controls a playback controller offers: showing and hiding it, with or without a
 * timeout, anchoring it to a view, enabling it and attaching a player.
 */
package com.quavedor.haoxueyike_teacher.video.player.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

    public void hide();

    public boolean isShowing();

    public void setAnchorView(View view);

    public void setEnabled(boolean enabled);

    public void setMediaPlayer(MediaController.MediaPlayerControl player);

    public void show(int timeout);

    public void show();

    public void showOnce(View view);
}
