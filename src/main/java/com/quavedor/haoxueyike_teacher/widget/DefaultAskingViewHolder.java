/*
 * Binds one question or reply row of a list. It fills in the time, the nickname, a coloured type
 * label before the text, an optional picture, the avatar and an audio clip button. The audio url
 * is stored as the button's tag at bind time, and onClick reads it back to start or stop playback
 * according to the current state. Playback uses a single MediaPlayer field, which is either handed
 * in through setPlayer or created when needed, and each stop releases and drops it.
 * updateAudioButtonState keeps the state field and the icon (a static play icon or an animated
 * gif) in step.
 */
package com.quavedor.haoxueyike_teacher.widget;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.AskingDetailListActivity;
import com.quavedor.haoxueyike_teacher.http.bean.Ask;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DefaultAskingViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, MediaPlayer.OnCompletionListener {

    protected ImageView applyIcon;
    protected TextView askingTime;
    protected TextView studentName;
    protected TextView questionDescription;
    protected SimpleDraweeView questionPicture;
    protected TextView audioDuration;
    protected GifImageView audioButton;
    private SimpleDraweeView userAvatar;
    protected TextView nickname;


    protected static final String TYPE_APPLIED = "1";
    protected static final int TYPE_SELECTOR_LECTURE = 1; // 单选--约讲课
    protected static final int TYPE_SELECTOR_ANSWER = 2;// 约答疑
    protected static final int TYPE_SELECTOR_DIRECTION = 3;// 学习指导

    /**
     * IDLE is only the starting value, because every bind runs stopPlaying and that leaves the
     * state at FINISHED.
     */
    private static final int AUDIO_STATE_FINISHED = 2;
    private static final int AUDIO_STATE_PLAYING = 3;
    protected static final int AUDIO_STATE_IDLE = 0;
    /**
     * stopPlaying releases and clears this, so the next start builds a fresh player unless
     * setPlayer has supplied one.
     */
    private MediaPlayer mPlayer = null;

    protected String type;
    private int audioPlayState = AUDIO_STATE_IDLE;
    protected GifDrawable audioPlayingGif;
    protected Ask asking;

    protected AskingDetailListActivity.ReplyItem replyItem;


    public DefaultAskingViewHolder(View itemView) {
        super(itemView);
        askingTime = (TextView) itemView.findViewById(R.id.asking_time);
        studentName = (TextView) itemView.findViewById(R.id.student_name);
        questionDescription = (TextView) itemView.findViewById(R.id.question_description);
        questionPicture = (SimpleDraweeView) itemView.findViewById(R.id.question_picture);
        audioDuration = (TextView) itemView.findViewById(R.id.audio_duration);
        audioButton = (GifImageView) itemView.findViewById(R.id.audio_button);
        userAvatar = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);

        audioButton.setOnClickListener(this);
        try {
            audioPlayingGif = new GifDrawable(itemView.getResources(), R.drawable.icon_audio_playing);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Supplies the player used on the next start, and returns this so the call can be chained
     * after construction.
     */
    public DefaultAskingViewHolder setPlayer(MediaPlayer mediaPlayer) {
        this.mPlayer = mediaPlayer;
        return this;
    }


    /**
     * The bean is kept in asking here, while the ReplyItem overload keeps it in replyItem instead.
     */
    public void bindData(Ask replyItem) {
        this.asking = replyItem;
        setViewData(replyItem);
    }

    /**
     * ReplyItem is an Ask, so both overloads share setViewData.
     */
    public void bindData(AskingDetailListActivity.ReplyItem replyItem) {
        this.replyItem = replyItem;
        setViewData(replyItem);
    }

    private void setViewData(Ask replyItem) {
        // Storing the url on the button lets onClick read it without a reference to the bean; the
        // tag is null when the item has no audio.
        audioButton.setTag(null != replyItem.audio ? replyItem.audio.url : null);
        audioButton.setVisibility(View.GONE);
        audioDuration.setVisibility(View.GONE);
        // Rebinding a recycled holder releases any clip still playing and shows the play icon
        // again.
        stopPlaying();

        // The button and the duration appear only when the url is non-empty, and the duration
        // string is shown exactly as given.
        if (null != replyItem.audio && !TextUtils.isEmpty(replyItem.audio.url)) {
            audioButton.setVisibility(View.VISIBLE);
            audioDuration.setVisibility(View.VISIBLE);
            audioDuration.setText(replyItem.audio.duration);
        }

        askingTime.setText(replyItem.create_time);
        studentName.setText(replyItem.user.nickname);
        // Type 1, 2 and 3 each map to a booking label, and any other value keeps the reply label;
        // for example, type 2 with text "ok" yields a cyan [约答疑] followed by a grey "ok".
        type = "[答复] ";
        if (TYPE_SELECTOR_LECTURE == replyItem.type) {
            type = "[约讲课]";
        } else if (TYPE_SELECTOR_ANSWER == replyItem.type) {
            type = "[约答疑]";
        } else if (TYPE_SELECTOR_DIRECTION == replyItem.type) {
            type = "[约学习指导]";
        }

        // Null or empty text is written back into the bean as "", so the markup never shows the
        // word null.
        if (TextUtils.isEmpty(replyItem.text)) {
            replyItem.text = "";
        }
        String name = "<font color=#2ACBD8>" + type + "</font>"
                + " <font color=#999999>" + replyItem.text + "</font>";
        questionDescription.setText(Html.fromHtml(name));

        // The picture is hidden first so that a recycled row does not keep the previous item's
        // picture.
        questionPicture.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(replyItem.picture)) {
            questionPicture.setVisibility(View.VISIBLE);
            ImageLoader.loadImageAsync(questionPicture,replyItem.picture);
        }


        if (!TextUtils.isEmpty(replyItem.user.avatar)) {
            ImageLoader.loadImageAsync(userAvatar,replyItem.user.avatar);
        }
    }



    @Override
    public void onClick(View v) {
        // The tag was set in setViewData; IDLE and FINISHED both start the clip and PLAYING stops
        // it, so the button toggles.
        String audioUrl = (String) v.getTag();
        switch (v.getId()) {
            case R.id.audio_button:
                if (audioPlayState == AUDIO_STATE_IDLE) {
                    startPlaying(audioUrl);
                } else if (AUDIO_STATE_FINISHED == audioPlayState) {
                    startPlaying(audioUrl);
                } else if (AUDIO_STATE_PLAYING == audioPlayState) {
                    stopPlaying();
                }
                break;
        }
    }


    /**
     * Releases the player if there is one and puts the play icon back; this runs on completion, on
     * every rebind and when setDataSource throws.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        updateAudioButtonState(AUDIO_STATE_FINISHED);
    }

    /**
     * Stores the state first: FINISHED stops the gif and shows the static play icon, PLAYING
     * clears the background and runs the gif, and any other value changes only the stored state.
     */
    protected void updateAudioButtonState(int state) {
        this.audioPlayState = state;
        switch (state) {
            case AUDIO_STATE_FINISHED:
                audioPlayingGif.stop();
                audioButton.setBackgroundResource(R.drawable.icon_audio_play);
                audioButton.setImageDrawable(null);
                break;
            case AUDIO_STATE_PLAYING:
                audioButton.setBackgroundDrawable(null);
                audioButton.setImageDrawable(audioPlayingGif);
                audioPlayingGif.start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }

    /**
     * Reuses the current player or creates one wired to this holder's onCompletion; the button
     * switches to playing right after prepareAsync, before any sound starts.
     */
    private void startPlaying(String audioUrl) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
        }
        try {
            mPlayer.setDataSource(audioUrl);
            // prepareAsync() returns at once; the clip starts when the source is ready, and a
            // failure ends in onCompletion.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();
            updateAudioButtonState(AUDIO_STATE_PLAYING);
        } catch (IOException e) {
            stopPlaying();
        }
    }
}
