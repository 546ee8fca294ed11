/*
 * The screen where a teacher composes a reply to the question whose id arrives in the launching
 * intent: an optional picture, an optional voice clip recorded while the mic button is
 * long-pressed, free text, and an optional linked course picked on another screen. Chosen pictures
 * are compressed before their path is kept, and recordings are written to new files. Submitting
 * uploads each attached file that is not yet in uploadedPaths to the CDN, one per call. Each
 * successful upload calls submit again, and the reply itself is posted only once nothing is left
 * to upload. audioRecordState decides how the mic button looks and what a tap on it does.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.util.ActionSheetUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.FileUtil;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.ImageUtil;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.util.StorageManager;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.imagechooser.api.ChooserType;
import com.quavedor.haoxueyike_teacher.widget.imagechooser.api.ChosenImage;
import com.quavedor.haoxueyike_teacher.widget.imagechooser.api.ImageChooserListener;
import com.quavedor.haoxueyike_teacher.widget.imagechooser.api.ImageChooserManager;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.roc.actionsheet.ActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AskingReplyActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, ImageChooserListener {
    private static final String TAG = AskingReplyActivity.class.getSimpleName();
    private static final int REQUEST_COURSE_SELECTION = 1;

    /**
     * Extra key written by show and read back in onCreate. Both sides use this constant, so its
     * value only has to match itself.
     */
    private static final String PARAMS_ASK_ID = "asking _id";
    private static final String ROOT_DIR = "haoxue_teacher";
    private static final String VOICE_FILE_PREFIX = "user_voice";
    /**
     * Used both as the temp-file suffix and as the CDN key extension. createTempFile appends a
     * suffix as given, so with no dot the local name ends in the bare letters.
     */
    private static final String VOICE_TYPE = "amr";
    /**
     * Appended to the stored uid to form the base name of the image CDN key; the next constant
     * does the same for voice.
     */
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_teacher_asking_image";
    private static final String UPLOAD_FILE_AUDIO_SUFFIX = "_teacher_asking_voice";

    private TextView courseDuration;
    private TextView courseName;
    private View courseItem;
    private ImageView addCourse;

    private SimpleDraweeView pictureButton;
    private TextView deletePicture;
    private EditText description;

    private View micRecordingView;
    private GifImageView audioButton;
    private TextView deleteAudio;

    private String askingId;
    /**
     * Lazily generated CDN keys, cached for the life of this activity, so a submit that follows an
     * upload sends the same key the file was stored under.
     */
    private String imageResourceKey;
    private String audioResourceKey;
    /**
     * Null until a course is chosen and empty after deleteCourse; it is passed to the server as it
     * stands.
     */
    private String courseId;

    private Course course;

    public static void show(final Activity activity, final String askingId) {
        Intent intent = new Intent(activity, AskingReplyActivity.class);
        intent.putExtra(PARAMS_ASK_ID, askingId);
        activity.startActivity(intent);
    }

    /**
     * Long press starts a recording, and the next ACTION_UP stops it. The touch listener only
     * watches for that release and returns the activity's onTouchEvent result; when that result is
     * false, the button's own handling still runs, and that handling fires the click and
     * long-click listeners.
     */
    private void configMicTouchEvent() {
        micRecordingView = findViewById(R.id.mic_recording_view);
        audioButton = (GifImageView) findViewById(R.id.audio_button);
        audioButton.setOnClickListener(this);
        audioButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isMicLongPressed = true;
                startRecording();
                // Consuming the long press keeps the release from also counting as a click, so
                // ending a recording does not start playback.
                return true;
            }
        });
        audioButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && isMicLongPressed) {
                    isMicLongPressed = false;
                    stopRecording();
                }
                return AskingReplyActivity.this.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; it is only used later, as the question id sent with the
        // reply.
        askingId = getIntent().getStringExtra(PARAMS_ASK_ID);
        setContentView(R.layout.activity_reply);

        courseDuration = (TextView) findViewById(R.id.course_duration);
        courseName = (TextView) findViewById(R.id.course_name);
        courseItem = findViewById(R.id.course_item);
        addCourse = (ImageView) findViewById(R.id.add_course);
        courseItem.setOnClickListener(this);
        addCourse.setOnClickListener(this);

        pictureButton = (SimpleDraweeView) findViewById(R.id.picture_button);
        pictureButton.setOnClickListener(this);

        configMicTouchEvent();
        try {
            // Loaded once and reused for every playback; updateAudioButtonState starts and stops
            // this same drawable.
            audioPlayingGif = new GifDrawable(getResources(), R.drawable.icon_audio_playing);
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateAudioButtonState(RECORD_STATE_IDLE);

        deletePicture = (TextView) findViewById(R.id.delete_picture);
        setTextUnderlined(deletePicture, "删除");
        deleteAudio = (TextView) findViewById(R.id.delete_audio);
        setTextUnderlined(deleteAudio, "删除");

        deletePicture.setOnClickListener(this);
        deleteAudio.setOnClickListener(this);
        // At creation both upload paths are still null, so both delete links start hidden and the
        // picture button shows its placeholder.
        configPictureStatus();
        configAudioStatus();

        description = (EditText) findViewById(R.id.asking_description);

        findViewById(R.id.submit_button).setOnClickListener(this);
    }

    /**
     * With no path, the placeholder comes back. Otherwise the thumbnail that onImageChosen loaded
     * is left in place and only the delete link is shown.
     */
    private void configPictureStatus() {
        if (TextUtils.isEmpty(imagePathToUpload)) {
            pictureButton.setImageResource(R.drawable.icon_picture);
            deletePicture.setVisibility(View.GONE);
        } else {
            deletePicture.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for voice: with no recording, the button returns to idle and the delete link
     * hides.
     */
    private void configAudioStatus() {
        if (TextUtils.isEmpty(audioPathToUpload)) {
            updateAudioButtonState(RECORD_STATE_IDLE);
            deleteAudio.setVisibility(View.GONE);
        } else {
            deleteAudio.setVisibility(View.VISIBLE);
        }
    }

    private void setTextUnderlined(final TextView textView, final String text) {
        SpannableString content = new SpannableString(text);
        // The underline span covers the whole text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
    }

    /**
     * Holds one of the four RECORD_STATE values below; onClick reads it to choose between play and
     * stop.
     */
    private int audioRecordState;
    private GifDrawable audioPlayingGif;
    private static final int RECORD_STATE_IDLE = 0;
    private static final int RECORD_STATE_RECORDING = 1;
    private static final int RECORD_STATE_FINISHED = 2;
    private static final int RECORD_STATE_PLAYING = 3;

    /**
     * Every call first resets the button to the idle look (mic overlay hidden, plain icon, no
     * image) and then applies the changes for the given state. Each state therefore starts from
     * the same baseline. For example, PLAYING clears the background and shows the running GIF.
     */
    private void updateAudioButtonState(final int audioRecordState) {
        this.audioRecordState = audioRecordState;
        micRecordingView.setVisibility(View.GONE);
        audioButton.setBackgroundResource(R.drawable.icon_audio);
        audioButton.setImageDrawable(null);
        switch (audioRecordState) {
            case RECORD_STATE_IDLE:
                break;
            case RECORD_STATE_RECORDING:
                micRecordingView.setVisibility(View.VISIBLE);
                break;
            case RECORD_STATE_FINISHED:
                // Going from playing to finished stops the animation before the static play icon
                // replaces it.
                audioPlayingGif.stop();
                audioButton.setBackgroundResource(R.drawable.icon_audio_play);
                audioButton.setImageDrawable(null);
                break;
            case RECORD_STATE_PLAYING:
                audioButton.setBackgroundDrawable(null);
                audioButton.setImageDrawable(audioPlayingGif);
                audioPlayingGif.start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                submitTeacherInvitation();
                break;
            case R.id.picture_button:
                // Menu positions follow the order of the titles passed below: 0 takes a photo, 1
                // picks from the gallery.
                ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                takePicture();
                                break;
                            case 1:
                                chooseImage();
                                break;
                        }
                    }
                }, getString(R.string.take_picture), getString(R.string.pick_from_gallery));
                break;
            case R.id.delete_picture:
                // Only the path is cleared; the cached image key and uploadedPaths keep their
                // values.
                imagePathToUpload = "";
                configPictureStatus();
                break;
            case R.id.add_course:
                CourseSelectionActivity.show(this, REQUEST_COURSE_SELECTION, courseId);
                break;
            case R.id.audio_button:
                // Taps act only on a finished or playing clip. In the idle or recording state a
                // tap does nothing.
                if (RECORD_STATE_FINISHED == audioRecordState) {
                    startPlaying();
                } else if (RECORD_STATE_PLAYING == audioRecordState) {
                    stopPlaying();
                }
                break;
            case R.id.delete_audio:
                audioPathToUpload = "";
                configAudioStatus();
                break;
            case R.id.course_item:
                // A single item, so position 0 is the only choice and it removes the course.
                ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                deleteCourse();
                                break;
                        }
                    }
                }, getString(R.string.delete));
                break;
        }
    }

    /**
     * Setting an empty string rather than null means the next submit sends a blank course id.
     */
    private void deleteCourse() {
        courseId = "";
        courseItem.setVisibility(View.GONE);
        addCourse.setVisibility(View.VISIBLE);
    }

    /**
     * CDN keys are made before the request so the reply can refer to the uploaded files by name.
     * The image key is non-empty exactly when an image path is set, and the same holds for voice.
     * That makes the check below reject a reply with no picture, no voice and only blank text.
     * The reply is sent only once its files are on the CDN: each file not yet uploaded is
     * uploaded first, and a successful upload submits again.
     */
    private void submitTeacherInvitation() {
        // These locals share the fields' names. The fields are filled through the getters, and the
        // locals stay empty when nothing is attached.
        String imageResourceKey = "";
        String audioResourceKey = "";
        if (!TextUtils.isEmpty(imagePathToUpload)) {
            imageResourceKey = getImageResourceKey();
        }
        if (!TextUtils.isEmpty(audioPathToUpload)) {
            audioResourceKey = getAudioResourceKey();
        }

        String descriptionInput = description.getText().toString().trim();
        // Recomputed in whole seconds on every submit, so it always matches the clip attached at
        // that moment.
        audioDuration = getAudioDuration(audioPathToUpload);
        if (TextUtils.isEmpty(imageResourceKey) && TextUtils.isEmpty(audioResourceKey) && TextUtils.isEmpty(descriptionInput)) {
            ToastUtil.show("什么都不说，肿么约？");
        } else if (!TextUtils.isEmpty(imageResourceKey) && !uploadedPaths.contains(imagePathToUpload)) {
            uploadResourceToCdn(imagePathToUpload, imageResourceKey);
        } else if (!TextUtils.isEmpty(audioResourceKey) && !uploadedPaths.contains(audioPathToUpload)) {
            uploadResourceToCdn(audioPathToUpload, audioResourceKey);
        } else {
            // Reached once the text, picture or voice is present and every attached file is in
            // uploadedPaths. Example: with a picture and a clip, neither uploaded, the first call
            // uploads the picture. Its completion calls back here and uploads the clip, and that
            // completion's call posts the reply.
            ProgressUtil.show(AskingReplyActivity.this, null);
            NetApi.submitTeacherReply(audioDuration, askingId, courseId, imageResourceKey, audioResourceKey, descriptionInput, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(final CommonProtocol result) {
                    ProgressUtil.dismiss();
                    ToastUtil.show(result.message);
                    // The screen closes only on success. After a failure it stays open, and a
                    // retry skips files that were already uploaded.
                    finish();
                }

                @Override
                public void onFailure(final CommonProtocol result) {
                    ProgressUtil.dismiss();
                }
            });
        }

    }

    private void takePicture() {
        // capture a picture with the camera
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void chooseImage() {
        // pick a picture from the gallery
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, true);
        imageChooserManager.setImageChooserListener(this);
        // Only the gallery path clears earlier chooser files before opening.
        imageChooserManager.clearOldFiles();
        try {
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Path of the latest recording, or null/empty when there is none; set by startRecording and
     * cleared by the delete link.
     */
    private String audioPathToUpload;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    /**
     * The player is created lazily. stopPlaying releases it and sets it to null, so each playback
     * sets its data source on a new instance. An IOException from prepare falls back to the
     * finished state.
     */
    private void startPlaying() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
        }
        try {
            if (!TextUtils.isEmpty(audioPathToUpload)) {
                mPlayer.setDataSource(audioPathToUpload);
                mPlayer.prepare();
                mPlayer.start();
            }
            updateAudioButtonState(RECORD_STATE_PLAYING);
        } catch (IOException e) {
            MLog.w(TAG, "prepare() failed");
            stopPlaying();
        }
    }

    /**
     * Ends in the finished state, so the button shows the play icon. It is called on natural
     * completion, on a second tap, after a prepare failure and from onDestroy.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        updateAudioButtonState(RECORD_STATE_FINISHED);
    }

    /**
     * Set by the long press and cleared on the following ACTION_UP, or at once when recording
     * can't start, which pairs each stopRecording with a started recording.
     */
    boolean isMicLongPressed = false;

    /**
     * Each recording goes to a new file, and its path replaces audioPathToUpload right away. When
     * the file can't be made or the recorder can't be prepared, nothing is recorded.
     * MediaRecorder needs the calls in this order: source, output format, encoder, output file,
     * then prepare and start. Another order throws IllegalStateException. The output is a 3GPP
     * container holding AMR-NB audio.
     */
    private void startRecording() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        File voiceFile = createVoiceFile();
        if (voiceFile == null) {
            // Clearing the flag here keeps the following ACTION_UP from calling stopRecording on a
            // recorder that never started.
            isMicLongPressed = false;
            return;
        }
        audioPathToUpload = voiceFile.getAbsolutePath();

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(audioPathToUpload);

        // The field is set before prepare, so a tap during setup is ignored by onClick.
        audioRecordState = RECORD_STATE_RECORDING;

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            MLog.e(TAG, "prepare() failed");
            isMicLongPressed = false;
            mRecorder.release();
            mRecorder = null;
            audioPathToUpload = "";
            configAudioStatus();
            return;
        }
        mRecorder.start();
        updateAudioButtonState(RECORD_STATE_RECORDING);
    }

    /**
     * Releasing and nulling the recorder means the next long press builds a new one.
     * configAudioStatus then shows the delete link, because the path is set.
     */
    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        updateAudioButtonState(RECORD_STATE_FINISHED);
        configAudioStatus();
    }

    /**
     * The name is the prefix, the current millis, a random part chosen by createTempFile, and the
     * suffix. Returns null when creation throws. When getVoiceStorageDir returns null,
     * createTempFile falls back to the system temp directory.
     */
    private File createVoiceFile() {
        File audio = null;
        try {
            String voiceFilePrefix = VOICE_FILE_PREFIX + System.currentTimeMillis();
            audio = File.createTempFile(
                    voiceFilePrefix,  /* prefix */
                    VOICE_TYPE,         /* suffix */
                    getVoiceStorageDir()      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return audio;
    }

    /**
     * Builds the app folder under the external storage root reported by StorageManager and creates
     * it when missing. Returns null when that root is empty or the folder cannot be made.
     */
    public File getVoiceStorageDir() {
        File externalFilesDir = null;
        String path = StorageManager.getInstance(this).getExternalStorageDirectory();
        if (!TextUtils.isEmpty(path)) {
            path = path + "/" + ROOT_DIR + "/";
            File file = new File(path);
            if (file.exists() || file.mkdirs()) {
                externalFilesDir = new File(path);
            }
        }
        return externalFilesDir;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the screen ends a clip still playing and frees its player.
        stopPlaying();
    }

    /**
     * The manager, requested file path and chooser type are kept together; after recreation,
     * onActivityResult rebuilds the manager from the last two.
     */
    ImageChooserManager imageChooserManager;
    String filePath;
    int chooserType;
    private String imagePathToUpload;
    /**
     * Local paths that reached the CDN. Every recording uses a new file, so a fresh clip is never
     * in the set and is always uploaded again.
     */
    private final Set<String> uploadedPaths = new HashSet<>();
    String originalFilePath;
    String thumbnailFilePath;

    @Override
    public void onImageChosen(final ChosenImage image) {
        // Work is posted to the UI thread before any view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLog.d(TAG, "Chosen Image: O - " + image.getFilePathOriginal());
                MLog.d(TAG, "Chosen Image: T - " + image.getFileThumbnail());
                MLog.d(TAG, "Chosen Image: Ts - " + image.getFileThumbnailSmall());
                originalFilePath = image.getFilePathOriginal();
                thumbnailFilePath = image.getFileThumbnail();
                if (image != null) {
                    MLog.d(TAG, "Chosen Image: Is not null");
                    // The thumbnail appears at once, but imagePathToUpload is set only when
                    // compression completes. A submit made before then sees no picture.
                    ImageLoader.loadImageAsync(pictureButton, Uri.fromFile(new File(thumbnailFilePath)));
                    compressImageToUpload(originalFilePath);
                } else {
                    MLog.d(TAG, "Chosen Image: Is null");
                }
            }
        });
    }

    private void compressImageToUpload(final String originalFilePath) {
        File originalFile = new File(originalFilePath);
        // Inserts "_compressed" at every dot of the name: "IMG_1.jpg" becomes
        // "IMG_1_compressed.jpg", and "a.b.jpg" becomes "a_compressed.b_compressed.jpg". The file
        // sits next to the original.
        File compressedFile = new File(originalFile.getParent() + File.separator + originalFile.getName().replace(".", "_compressed."));
        ImageUtil.compress(originalFilePath, compressedFile.getAbsolutePath(), new ImageUtil.OnImageCompression() {
            @Override
            public void onCompressionCompleted(final String imagePath) {
                imagePathToUpload = imagePath;
                configPictureStatus();
            }
        });
    }

    @Override
    public void onError(String reason) {

    }

    /**
     * Each call fetches a fresh upload token (result.info). The file then goes to the Qiniu
     * UploadManager under the given key; once it is there, the reply is submitted again.
     */
    private void uploadResourceToCdn(final String filePath, final String resourceKey) {
        ProgressUtil.show(this, "");
        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(final CommonProtocol result) {
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(filePath, resourceKey, result.info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        ProgressUtil.dismiss();
                        // On failure the path stays out of uploadedPaths, so the next submit
                        // uploads it again.
                        if (info != null && info.isOK()) {
                            uploadedPaths.add(filePath);
                            submitTeacherInvitation();
                        } else {
                            ToastUtil.show("上传失败，请重试！");
                        }
                    }

                }, null);
            }

            @Override
            public void onFailure(final CommonProtocol result) {
                // A failed token request only hides the progress dialog; nothing is uploaded or
                // submitted.
                ProgressUtil.dismiss();
            }
        });

    }

    /**
     * Built once from the stored uid plus the image suffix with a "jpg" extension, then reused.
     * Removing and re-adding a picture therefore uploads it under the same key.
     */
    private String getImageResourceKey() {
        if (TextUtils.isEmpty(imageResourceKey)) {
            imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") + UPLOAD_FILE_IMAGE_SUFFIX, "jpg");
        }
        return imageResourceKey;
    }

    /**
     * Same as the image key, with the voice suffix and VOICE_TYPE as the extension.
     */
    private String getAudioResourceKey() {
        if (TextUtils.isEmpty(audioResourceKey)) {
            audioResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") + UPLOAD_FILE_AUDIO_SUFFIX, VOICE_TYPE);
        }
        return audioResourceKey;
    }

    /**
     * For the two chooser request codes the manager may be null if the activity was recreated
     * while the camera or gallery was open. It is then rebuilt from the saved type and path. Those
     * codes return before super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ChooserType.REQUEST_PICK_PICTURE:
                case ChooserType.REQUEST_CAPTURE_PICTURE:
                    if (imageChooserManager == null) {
                        reinitializeImageChooser();
                    }
                    imageChooserManager.submit(requestCode, data);
                    return;
                case REQUEST_COURSE_SELECTION:
                    // A result carrying the chosen course hides the add button and shows the
                    // course row. Choosing again replaces the earlier course.
                    if (data != null) {
                        addCourse.setVisibility(View.GONE);
                        course = data.getParcelableExtra("course");
                        courseId = course.course_id;
                        courseItem.setVisibility(View.VISIBLE);
                        courseDuration.setText(course.duration);
                        courseName.setText(course.name);
                    }
                    break;
            }
        }
        // Course results and other request codes reach super; the two chooser codes returned
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the manager with the type and path saved by takePicture or chooseImage, so the
     * pending result is matched to the file that was requested.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    /**
     * Clip length in seconds, refreshed by each submit and sent with the reply.
     */
    int audioDuration = 0;

    /**
     * MediaPlayer.create returns null when the file cannot be opened, and the duration then stays
     * 0. Integer division truncates: 4700 ms gives 4 seconds. An empty path gives 0 without
     * opening anything.
     */
    private int getAudioDuration(final String audioPathToUpload) {
        int duration = 0;
        if (!TextUtils.isEmpty(audioPathToUpload)) {
            MediaPlayer mp = MediaPlayer.create(this, Uri.parse(audioPathToUpload));
            if (mp != null) {
                duration = mp.getDuration();
                mp.release();
            }
            duration = duration / 1000; //seconds
        }
        return duration;
    }
}
