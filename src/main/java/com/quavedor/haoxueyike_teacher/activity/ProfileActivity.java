/*
 * Teacher profile editing screen. It fills its fields from the shared UserInfo instance, and the
 * user changes them in several ways: sex icons, plus and minus year steppers that also repeat
 * while held, a subject picker, a location fragment, and an avatar taken with the camera or picked
 * from the gallery and then cropped. A cropped avatar is written to a JPEG file and sent to Qiniu
 * with a token fetched from the server; the stored key is then registered so the server can return
 * the avatar URL. Saving copies the edits into UserInfo, stores them locally, uploads them and
 * closes the screen on success.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.BaseFragmentActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.time.TimeFragment;
import com.quavedor.haoxueyike_teacher.uploader.FileBatchUploader;
import com.quavedor.haoxueyike_teacher.uploader.Status;
import com.quavedor.haoxueyike_teacher.uploader.UploadTask;
import com.quavedor.haoxueyike_teacher.util.ActionSheetUtil;
import com.quavedor.haoxueyike_teacher.util.CameraUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.FileUtil;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.util.StorageManager;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.roc.actionsheet.ActionSheet;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料设置页面--老师端
 */
public class ProfileActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener,
        TimeFragment.UpdateLocation {

    /**
     * Message codes for the hold-to-repeat handler. They differ, so removeMessages can cancel one
     * repeat loop without touching the other.
     */
    private static final int REDUCE_WHAT = 1;
    private static final int ADD_WHAT = 0;
    private static final int REQUEST_CODE_AREA = 2;
    /**
     * Request code passed to SubjectListActivity; its result carries "subject_id" and
     * "subject_name".
     */
    private static final int REQUEST_CODE_SUBJECT = 1;
    /**
     * Request codes for the camera and the system crop screen. All request codes are told apart in
     * the one switch in onActivityResult, together with the Crop library's codes.
     */
    private static final int REQUEST_TAKE_PHOTO = 4;
    private static final int REQUEST_CROP_FINISH = 3;
    /**
     * Appended to the uid from preferences to form the remote key base; for example, uid "42"
     * gives "42_teacher_avatar", which goes to FileUtil.generateCdnFileName with type "jpg".
     */
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_teacher_avatar";
    /**
     * Fixed name, so each cropped avatar overwrites the previous file in the album directory.
     */
    private static final String AVATAR_CROPPED_FILE_NAME = "avatar_cropped.jpg";

    /**
     * Prefix and suffix for the camera's temp file; the suffix is also the CDN file type.
     */
    private static final String AVATAR_IMAGE_FILE_NAME = "avatar";
    private static final String ROOT_DIR = "haoxue_teacher";
    private static final String AVATAR_IMAGE_TYPE = "jpg";

    /**
     * 教学年份减少上限
     */
    private static final int MIN_TEACHER_YEAR = 1;

    /**
     * Output size requested from the system crop, which returns a 160 by 160 bitmap.
     */
    private static final int AVATAR_WIDTH = 160;
    private static final int AVATAR_HEIGHT = 160;
    
    private ImageView iconMaleOn;
    private ImageView iconFemaleOn;
    private ImageView iconMaleOff;
    private ImageView iconFemaleOff;
    /**
     * 1 is male, 2 is female and 0 is unset; saveProfileEditorInfo only writes a nonzero value.
     */
    private int sex;
    private TextView addView;
    private TextView reduceView;
    private EditText nicknameInput;
    private EditText introductionInput;
    private EditText emailInput;
    private EditText mobileInput;
    /**
     * onCreate replaces this with the stored seniority; the minus paths only decrement while the
     * value is above 1.
     */
    private int year = MIN_TEACHER_YEAR;// 年份下限
    private TextView teacherTags;
    private SimpleDraweeView userAvatar;
    private TextView teachYear;

    private UserInfo userInfo;
    /**
     * Tags joined with "/" for display, built by configTags.
     */
    private String tagsString;
    /**
     * Written to userInfo.tags on save; a subject result replaces it.
     */
    private List<String> teachTagList = new ArrayList<>();
    /**
     * Upper limit on selectable subjects, passed to SubjectListActivity.
     */
    private int subscribeMaxNumber = 3;
    private TextView location;
    private String subjectId;
    private String subjectName;

    /**
     * Camera output path, set before the camera starts and read when its result returns.
     */
    private String captureAvatarPath;
    /**
     * Remote key of the latest avatar; after a successful upload it is what gets registered with
     * the server.
     */
    private String imageResourceKey;
    /**
     * Replaced on each avatar upload; the upload callbacks report success or failure to whichever
     * instance is current.
     */
    FileBatchUploader fileBatchUploader;

    public static void show(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ProfileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // All fields are read from this shared instance, and saving writes back into it.
        userInfo = UserInfo.getInstance();

        userAvatar = (SimpleDraweeView) findViewById(R.id.user_avatar);
        teachYear = (TextView) findViewById(R.id.teacher_year);
        // Seeds the stepper with the stored value, so plus and minus start from it.
        year = userInfo.seniority;
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        introductionInput = (EditText) findViewById(R.id.introduction_input);
        emailInput = (EditText) findViewById(R.id.email_input);
        mobileInput = (EditText) findViewById(R.id.mobile_input);
        teacherTags = (TextView) findViewById(R.id.teacher_tag);
        location = (TextView) findViewById(R.id.location);
        iconMaleOn = (ImageView) findViewById(R.id.male_on_icon);
        iconFemaleOn = (ImageView) findViewById(R.id.female_on_icon);
        iconMaleOff = (ImageView) findViewById(R.id.male_off_icon);
        iconFemaleOff = (ImageView) findViewById(R.id.female_off_icon);
        addView = (TextView) findViewById(R.id.add_year);
        reduceView = (TextView) findViewById(R.id.reduce_year);

        ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);

        nicknameInput.setText(userInfo.nickname);
        introductionInput.setText(userInfo.introduce);
        emailInput.setText(userInfo.email);
        mobileInput.setText(userInfo.mobile);
        teachYear.setText(userInfo.seniority + " 年");
        // An email or mobile that serves as the account name is shown read-only.
        emailInput.setEnabled(! userInfo.useEmailAsAccountName());
        mobileInput.setEnabled(!userInfo.useMobileAsAccountName());

        location.setText(userInfo.location);
        // Overrides the text set just above with the placeholder "所在地" when the stored location is
        // empty.
        showArea();
        // Sets sex to 1 and shows male; the next line then reloads the stored value, so a stored 0
        // shows male but stays 0 and is not saved unless the user taps an icon.
        switchSex(true, false);// 默认为男

        sex = userInfo.sex;
        if (sex == 1) {
            switchSex(true, false);
        } else if (sex == 2) {
            switchSex(false, true);
        }
        iconMaleOn.setOnClickListener(this);
        iconFemaleOn.setOnClickListener(this);
        iconMaleOff.setOnClickListener(this);
        iconFemaleOff.setOnClickListener(this);
        location.setOnClickListener(this);

        // Each stepper gets both listeners: a tap steps once through onClick, and a press starts
        // the repeat through onTouch, which returns false so the click still fires.
        reduceView.setOnClickListener(this);
        reduceView.setOnTouchListener(this);
        addView.setOnClickListener(this);
        addView.setOnTouchListener(this);
        this.userAvatar.setOnClickListener(this);
        findViewById(R.id.teacher_tag_item).setOnClickListener(this);
        TitleBar titleBar = (TitleBar)findViewById(R.id.profile_title);
        // The second listener of the title bar triggers the save; the first is null.
        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfileEditorInfo();
            }
        });
        configTags();
    }

    /**
     * tag显示方式：科目1/科目2/科目3
     */
    private void configTags() {
        // Joins the tags with "/", so {"Math", "Physics"} gives "Math/Physics". The same tags are
        // also appended to teachTagList.
        tagsString = "";
        String[] tags = userInfo.tags;
        teachTagList.addAll(Arrays.asList(tags));
        for (String tag : userInfo.tags) {
            if (!TextUtils.isEmpty(tagsString)) {
                tagsString += "/" + tag;
            } else {
                tagsString += tag;
            }
        }
        teacherTags.setText(tagsString);
    }

    private void showArea() {
        String locationText = userInfo.location;
        // An empty location shows the placeholder text instead of a blank label.
        location.setText(TextUtils.isEmpty(locationText)? "所在地" : locationText);
    }

    /**
     * 切换性别
     * @param boy 是否选择男
     * @param girl 是否选择女
     */
    private void switchSex(boolean boy, boolean girl) {
        // Hides all four icons first, then shows exactly one on/off pair.
        iconMaleOn.setVisibility(View.GONE);
        iconFemaleOff.setVisibility(View.GONE);
        iconMaleOff.setVisibility(View.GONE);
        iconFemaleOn.setVisibility(View.GONE);

        // With both flags false, sex keeps its old value, but the female pair is still shown.
        if (boy) {
            sex = 1;
        } else if (girl) {
            sex = 2;
        }

        // The chosen sex shows its "on" icon and the other shows its "off" icon; only the off
        // icons have cases in onClick, so tapping one switches the selection.
        if (boy) {
            iconMaleOn.setVisibility(View.VISIBLE);
            iconFemaleOff.setVisibility(View.VISIBLE);
            iconMaleOff.setVisibility(View.GONE);
            iconFemaleOn.setVisibility(View.GONE);
        } else {
            iconMaleOn.setVisibility(View.GONE);
            iconFemaleOff.setVisibility(View.GONE);
            iconMaleOff.setVisibility(View.VISIBLE);
            iconFemaleOn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views that have a listener but no case here, such as the two "on" icons, do nothing when
        // tapped.
        switch (v.getId()) {
            case R.id.male_off_icon:
                switchSex(true, false);
                break;
            case R.id.female_off_icon:
                switchSex(false, true);
                break;

            case R.id.user_avatar:
                // Item 0 opens the camera and item 1 the gallery through the Crop library; both
                // results come back in onActivityResult.
                ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                dispatchTakePictureIntent();
                                break;
                            case 1:
                                Crop.pickImage(ProfileActivity.this);
                                break;
                        }
                    }
                }, getString(R.string.take_picture), getString(R.string.pick_from_gallery));
                break;
            case R.id.reduce_year:
                // Stops at MIN_TEACHER_YEAR; for example, at 2 one tap gives 1, and further taps
                // change nothing.
                if (year > MIN_TEACHER_YEAR) {
                    teachYear.setText((--year) + " 年");
                }
                break;
            case R.id.add_year:
                // No upper limit is applied when adding.
                teachYear.setText((++year) + " 年");
                break;
            case R.id.teacher_tag_item:
                SubjectListActivity.show(this, null, REQUEST_CODE_SUBJECT, subscribeMaxNumber);
                break;
            case R.id.location:
                // TimeFragment reports the chosen place back through updateLocationCallBack.
                TimeFragment.show(this).setLocation(this);
                break;
        }
    }

    /**
     * Non-OK results, such as a cancel, are dropped. Camera flow: REQUEST_TAKE_PHOTO, then the
     * system crop, then REQUEST_CROP_FINISH, then uploadAvatar. Gallery flow: Crop.REQUEST_PICK,
     * then beginCrop, then Crop.REQUEST_CROP, then handleCrop, then uploadAvatar.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SUBJECT:
                subjectId = data.getStringExtra("subject_id");
                subjectName = data.getStringExtra("subject_name");
                if (!TextUtils.isEmpty(subjectName)) {
                    teacherTags.setText(subjectName);
                    // Splits on commas, so "Math,Physics" gives two tags while the label shows the
                    // raw string.
                    teachTagList = Arrays.asList(subjectName.split(","));
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // The camera writes to EXTRA_OUTPUT and may return no data, so the path saved
                // before launch is used.
                if (!TextUtils.isEmpty(captureAvatarPath)) {
                    File file = new File(captureAvatarPath);
                    startPhotoZoom(Uri.fromFile(file));
                }
                break;
            case REQUEST_CROP_FINISH:
                if(data != null) {
                    Bundle extras = data.getExtras();
                    if(extras != null) {
                        // Because "return-data" was true, the cropped bitmap comes back in the
                        // "data" extra.
                        Bitmap image = extras.getParcelable("data");
                        if(image != null) {
                            uploadAvatar(image);
                        }
                    }
                }
                break;
            case Crop.REQUEST_PICK:
                // Hands the picked image's Uri to the Crop library.
                beginCrop(data.getData());
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 95 to one fixed file name, so each new avatar
     * overwrites the last. That file is then uploaded; a failed write stops with a toast.
     */
    private void uploadAvatar(Bitmap bitmap) {
        // Both callers pass a non-null bitmap; with null, the write is skipped and whatever file
        // is already at this path gets uploaded.
        File file = new File(getAlbumStorageDir(), AVATAR_CROPPED_FILE_NAME);
        if(bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ToastUtil.show("头像上传失败!");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtil.show("头像上传失败!");
                return;
            }
        }
        // Recomputed per upload, so the key registered later belongs to the latest avatar.
        imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "")
                + UPLOAD_FILE_IMAGE_SUFFIX, AVATAR_IMAGE_TYPE);

        // The completion callback is empty, so results are handled inside uploadResourceToCdn
        // instead.
        fileBatchUploader = new FileBatchUploader("duplicated_avatar_upload", new com.quavedor.haoxueyike_teacher.uploader.Callback() {
            @Override
            public void onComplete(Status status, String remoteKey) {
            }
        });
        // Enqueues the task for this key and file. Its execute runs uploadResourceToCdn.
        fileBatchUploader.enqueue(new AvatarUploadTask(imageResourceKey, file));
    }
    
    /**
     * Shows progress while the upload token is fetched, then hides it and uploads with Qiniu's
     * UploadManager using the token in result.info. On completion it marks the task succeeded or
     * failed under resourceKey. On success it also registers imageResourceKey with the server, and
     * the avatar URL in the reply is stored, saved and shown.
     */
    private void uploadResourceToCdn(final File file, final String resourceKey) {
        ProgressUtil.show(this, "");
        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                // A new manager is made per upload; the trailing null passes no upload options.
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(file, resourceKey, result.info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        MLog.d("TAG", "QiNiu upload info: " + key + " | " + response + " | " + info.toString());
                        // A failed upload fails the task; no key is registered for it.
                        if (!info.isOK()) {
                            fileBatchUploader.fail(resourceKey, "");
                            return;
                        }
                        fileBatchUploader.succeed(resourceKey, "");
                        // Uses the field rather than resourceKey; these are equal unless a later
                        // uploadAvatar has replaced the field.
                        NetApi.uploadAvatar(imageResourceKey, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.info);
                                    String url = jsonObject.optString("avatar");
                                    // A reply with no "avatar" URL leaves the current picture in
                                    // place.
                                    if (!TextUtils.isEmpty(url)) {
                                        userInfo.avatar = url;
                                        UserInfo.save();
                                        ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                            }
                        });
                    }
                }, null);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();

                // Without a token nothing is uploaded, so the task is failed right away.
                fileBatchUploader.fail(resourceKey, "");
            }
        });
    }
    
    private void beginCrop(Uri source) {
        // The output goes to a fixed cache file, overwritten each time; asSquare forces a 1:1
        // crop, and the result arrives as Crop.REQUEST_CROP.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        Bitmap bitmap = null;
        try {
            // Any exception while decoding the cropped output leaves the bitmap null, which shows
            // the failure toast.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(result));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            uploadAvatar(bitmap);
        } else {
            ToastUtil.show("头像上传失败!");
        }
    }

    /**
     * 使用系统裁剪功能对图片进行裁剪
     */
    private void startPhotoZoom(Uri uri) {

        // Uses the system crop action; if no app handles it, the exception is caught and the photo
        // is silently dropped.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", AVATAR_WIDTH);
        intent.putExtra("outputY", AVATAR_HEIGHT);
        // Makes the crop app return the bitmap in the result extras rather than writing a file.
        intent.putExtra("return-data", true);

        try {
            startActivityForResult(intent, REQUEST_CROP_FINISH);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    private void dispatchTakePictureIntent() {
        // Requires a usable camera and the CAMERA permission already granted; it never asks for
        // permission, it only shows a toast.
        if(!verifyPermission(Manifest.permission.CAMERA)) {
            ToastUtil.show("摄像头打开失败，请检查设备并开放权限");
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = createImageFile();

            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));

                // Saved because the camera's result intent can carry no data when EXTRA_OUTPUT is
                // set.
                captureAvatarPath = photoFile.getPath();
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private boolean verifyPermission(String permission) {
        return CameraUtil.isCameraEnable() && checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private File createImageFile() {
        File image = null;
        try {
            // createTempFile picks a unique name in the album directory; an IOException returns
            // null and the camera is not started.
            image = File.createTempFile(AVATAR_IMAGE_FILE_NAME, AVATAR_IMAGE_TYPE, getAlbumStorageDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns the external storage path plus "/haoxue_teacher/", creating it if needed. It returns
     * null when the storage path is empty or the directory cannot be made.
     */
    public File getAlbumStorageDir() {
        File appCache = null;

        String sdCardStatus = StorageManager.getInstance(ProfileActivity.this).getExternalStorageDirectory();
        if(!TextUtils.isEmpty(sdCardStatus)) {
            String appCachePath = sdCardStatus + "/" + ROOT_DIR + "/";
            File file = new File(appCachePath);
            if (file.exists() || file.mkdirs()) {
                appCache = new File(appCachePath);
            }
        }

        return appCache;
    }

    /**
     * One repeat step: it cancels any pending message, schedules the next in 200 ms, then adds a
     * year. Holding for 1.5 s gives steps at about 1000, 1200 and 1400 ms.
     */
    private void sendAddMessage() {
        uiHandler.removeMessages(ADD_WHAT);
        uiHandler.sendEmptyMessageDelayed(ADD_WHAT, 200);
        teachYear.setText((++year) + " 年");
    }

    /**
     * The next tick is scheduled before the bounds check, so at the minimum the loop keeps running
     * until release without changing the value.
     */
    private void sendReduceMessage() {
        uiHandler.removeMessages(REDUCE_WHAT);
        uiHandler.sendEmptyMessageDelayed(REDUCE_WHAT, 200);
        if (year <= MIN_TEACHER_YEAR) {
            return;
        }
        teachYear.setText((--year) + " 年");
    }


    /**
     * Created during construction on the UI thread, so these messages run there and may update
     * views.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_WHAT:
                    sendAddMessage();
                    break;
                case REDUCE_WHAT:
                    sendReduceMessage();
                    break;
            }
        }
    };

    /**
     * Down schedules the first repeat after 1000 ms; up or cancel removes the pending message,
     * which ends the loop.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.reduce_year:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    uiHandler.sendEmptyMessageDelayed(REDUCE_WHAT, 1000);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    uiHandler.removeMessages(REDUCE_WHAT);
                }
                break;
            case R.id.add_year:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    uiHandler.sendEmptyMessageDelayed(ADD_WHAT, 1000);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    uiHandler.removeMessages(ADD_WHAT);
                }
                break;
        }
        return false;
    }

    /**
     * Only the nickname is trimmed. Empty nickname, email or mobile keep their old values. An
     * empty introduction aborts after the nickname and sex are already assigned on the shared
     * instance, but before anything is saved.
     */
    private void saveProfileEditorInfo() {
        String nickname = nicknameInput.getText().toString().trim();
        String introduce = introductionInput.getText().toString();
        String email = emailInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        UserInfo userInfo = UserInfo.getInstance();
        if (!TextUtils.isEmpty(nickname)) {
            userInfo.nickname = nickname;
        }

        if(sex != 0) {
            userInfo.sex = sex;
        }
        
        if (TextUtils.isEmpty(introduce)) {
            ToastUtil.show("请输入您的自我介绍");
            return;
        } else {
            userInfo.introduce = introduce;
        }

        if (!TextUtils.isEmpty(email)) {
            userInfo.email = email;
        }

        if (!TextUtils.isEmpty(mobile)) {
            userInfo.mobile = mobile;
        }

        // Copies the current list, whether from configTags or the subject result, into
        // userInfo.tags.
        if (teachTagList != null) {
            String[] userTags = new String[teachTagList.size()];
            userInfo.tags = teachTagList.toArray(userTags);
        }

        // Saved locally before the network call; on failure only the progress is dismissed, and
        // the local changes and the open page remain.
        userInfo.seniority = year;
        UserInfo.save();

        ProgressUtil.show(this, "");
        NetApi.uploadUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                ToastUtil.show("保存成功！");
                // The page closes only after the server confirms.
                finish();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    @Override
    public void updateLocationCallBack(String locationString) {
        location.setText(locationString);
    }

    /**
     * Upload task that holds the avatar file; key comes from UploadTask. execute passes both to
     * uploadResourceToCdn, which reports back through fileBatchUploader under the same key.
     */
    class AvatarUploadTask extends UploadTask {
        private File file;

        public AvatarUploadTask(String key, File file) {
            super(key);

            this.file = file;
        }

        @Override
        public void execute() {
            uploadResourceToCdn(file, key);
        }
    }
}
