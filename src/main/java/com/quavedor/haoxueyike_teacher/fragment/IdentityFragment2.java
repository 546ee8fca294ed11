/*
 * Second step of the profile form: takes a self-introduction of at least 10 characters and,
 * optionally, an avatar. The avatar comes either from the camera, through a temp file and the
 * system crop activity, or from the gallery, through the Crop library's picker and square crop.
 * Both paths end with a Bitmap in uploadAvatar. uploadAvatar writes it as JPEG, builds a CDN key,
 * fetches an upload token, puts the file with the Qiniu UploadManager and then reports the key to
 * the server. On success the returned avatar URL is stored in UserInfo and shown.
 * captureAvatarPath and imageResourceKey hold state between a request and its later callback.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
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
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.roc.actionsheet.ActionSheet;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityFragment2 extends Fragment implements View.OnClickListener{

    /**
     * Subdirectory created under the external storage root to hold the camera photo and the
     * compressed upload file.
     */
    private static final String ROOT_DIR = "haoxue_teacher";
    private static final String AVATAR_CROPPED_FILE_NAME = "avatar_cropped.jpg";
    private static final String AVATAR_IMAGE_FILE_NAME = "avatar";
    private static final String AVATAR_IMAGE_TYPE = "jpg";
    /**
     * Codes for the camera and system-crop activities; Crop.REQUEST_PICK and Crop.REQUEST_CROP
     * come from the Crop library and share the same onActivityResult switch.
     */
    private static final int REQUEST_CROP_FINISH = 3;
    private static final int REQUEST_TAKE_PHOTO = 4;
    /**
     * Sent as outputX/outputY to the system crop activity, which returns a bitmap of this size.
     */
    private static final int AVATAR_WIDTH = 160;
    private static final int AVATAR_HEIGHT = 160;
    /**
     * Shared singleton: the introduction and avatar URL are written into it here on top of the
     * step-one fields.
     */
    UserInfo userInfo = UserInfo.getInstance();
    private EditText introduceInput;
    /**
     * Appended to the stored uid to form the base name that is passed to generateCdnFileName.
     */
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_student_asking_image";
    /**
     * Set before the camera starts and read when REQUEST_TAKE_PHOTO returns, since the full-size
     * photo is written to this file and not returned in the intent.
     */
    private String captureAvatarPath;
    private SimpleDraweeView userAvatar;
    /**
     * Written in uploadAvatar and read in the upload completion handler to tell the server which
     * key was stored.
     */
    private String imageResourceKey;
    public static void show(FragmentActivity activity) {
        Fragment fragment = new IdentityFragment2();
        // Added to the back stack, so Back pops this step and brings back the previous fragment.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack("identity2")
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_identity2, null);

        introduceInput = (EditText) rootView.findViewById(R.id.introduce);
        userAvatar = (SimpleDraweeView) rootView.findViewById(R.id.user_avatar);
        rootView.findViewById(R.id.next).setOnClickListener(this);
        rootView.findViewById(R.id.user_avatar).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar:
                // itemPosition follows the order of the two titles passed after the listener: 0 is
                // take picture, 1 is pick from gallery.
                ActionSheetUtil.show(getActivity(), new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                dispatchTakePictureIntent();
                                break;
                            case 1:
                                // Passing this fragment routes the pick result to this fragment
                                // with Crop.REQUEST_PICK.
                                Crop.pickImage(getActivity(), IdentityFragment2.this);
                                break;
                        }
                    }
                } , getString(R.string.take_picture), getString(R.string.pick_from_gallery));
                break;
            case R.id.next:
                String introduce = introduceInput.getText().toString().trim();
                if (TextUtils.isEmpty(introduce)) {
                    ToastUtil.show("请输入您的自我介绍");
                } else if (introduce.length() < 10) {
                    ToastUtil.show("您的自我介绍不能少于10个字");
                } else {
                    // Kept only in memory here; nothing calls UserInfo.save on this path.
                    userInfo.introduce = introduce;
                    IdentityFragment3.show(getActivity());
                }
                break;
        }
    }


    private void dispatchTakePictureIntent() {

        // The camera must be available and the permission granted, otherwise only a toast is
        // shown.
        if (!verifyPermission(Manifest.permission.CAMERA)) {
            ToastUtil.show("摄像头打开失败，请检查设备并开放权限");
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile == null) {
                return;
            }
            // EXTRA_OUTPUT makes the camera write the photo to this file, whose path is kept for
            // the result.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            captureAvatarPath = photoFile.getPath();
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    private boolean verifyPermission(String permission) {
        return CameraUtil.isCameraEnable() && (PackageManager.PERMISSION_GRANTED == getActivity().checkCallingOrSelfPermission(permission));
    }

    private File createImageFile() {
        // Create an image file
        File image = null;
        try {
            // createTempFile puts random digits between prefix and suffix and appends the suffix
            // as given; if getAlbumStorageDir returns null, Java's default temp directory is used.
            image = File.createTempFile(
                    AVATAR_IMAGE_FILE_NAME,  /* prefix */
                    AVATAR_IMAGE_TYPE,         /* suffix */
                    getAlbumStorageDir()      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when creation threw, which makes dispatchTakePictureIntent return without starting
        // the camera.
        return image;
    }

    public File getAlbumStorageDir() {
        String externalStorageDirectory = StorageManager.getInstance(getActivity()).getExternalStorageDirectory();
        File file = null;
        // An empty storage path, or a directory that can't be created, gives null.
        if (!TextUtils.isEmpty(externalStorageDirectory)) {
            externalStorageDirectory += "/" + ROOT_DIR + "/";
            File contentFile = new File(externalStorageDirectory);
            if (contentFile.exists() || contentFile.mkdirs()) {
                file = new File(externalStorageDirectory);
            }
        }

        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The path was set by dispatchTakePictureIntent, and the saved photo is sent to
                // the system crop.
                if (!TextUtils.isEmpty(captureAvatarPath)) {
                    File file = new File(captureAvatarPath);
                    Uri selectImage = Uri.fromFile(file);
                    startPhotoZoom(selectImage);
                }
                break;
            case REQUEST_CROP_FINISH:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // return-data=true makes the crop activity return the cropped bitmap in
                        // the "data" extra.
                        Bitmap image = extras.getParcelable("data");
                        if (image != null) {
                            uploadAvatar(image);
                        }
                    }
                }
                break;

            case Crop.REQUEST_PICK:
                // The picked image's URI is cropped to a square and comes back with
                // Crop.REQUEST_CROP.
                beginCrop(data.getData());
                break;

            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }
    }

    private void beginCrop(Uri source) {
        // Fixed file name in the cache dir, so each crop overwrites the previous output.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getActivity(), this);
    }

    private void handleCrop(int resultCode, Intent result) {
        Bitmap image = null;
        try {
            // Any exception while decoding the crop output leaves image null, which shows the
            // failure toast.
            image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(result));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (image != null) {
            uploadAvatar(image);
        } else {
            ToastUtil.show("头像上传失败!");
        }
    }

    private void startPhotoZoom(Uri uri) {
        // Implicit intent to a system crop activity; if none is installed, the exception is caught
        // and the photo is dropped without a message.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", AVATAR_WIDTH);
        intent.putExtra("outputY", AVATAR_HEIGHT);
        intent.putExtra("return-data", true);


        try {
            startActivityForResult(intent, REQUEST_CROP_FINISH);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void uploadAvatar(Bitmap image) {

        File file = new File(getAlbumStorageDir(), AVATAR_CROPPED_FILE_NAME);
        if (image != null) {
            OutputStream localOutputStream;
            try {
                localOutputStream = new FileOutputStream(file);
                // JPEG at quality 95; the file is then uploaded as it stands on disk.
                image.compress(Bitmap.CompressFormat.JPEG, 95, localOutputStream);
                localOutputStream.flush();
                localOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //生成唯一标识作为key
        imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid","") + UPLOAD_FILE_IMAGE_SUFFIX, AVATAR_IMAGE_TYPE);
        //上传图片
        uploadResourceToCdn(file,imageResourceKey);

    }

    private HttpClient.HttpCallback avatarUploadCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {

            try {
                // result.info is parsed as JSON; only a non-empty "avatar" value updates UserInfo,
                // is saved and is loaded into the view.
                String avatar =  new JSONObject(result.info).optString("avatar");
                if (!TextUtils.isEmpty(avatar)) {
                    //存储用户信息
                    userInfo.avatar = avatar;
                    UserInfo.save();
                    ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            
        }

        @Override
        public void onFailure(CommonProtocol result) {

        }
    };

    /**
     * Order: fetch an upload token, put the file under resourceKey, then, if the put succeeded,
     * send the key with NetApi.uploadAvatar. The progress dialog covers only the token request
     * and is dismissed before the file upload starts.
     */
    private void uploadResourceToCdn(final File file,final String resourceKey) {
        ProgressUtil.show(getActivity(), "");

        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                final UploadManager uploadManager = new UploadManager();
                // result.info from the token request is used as the upload token for this put.
                uploadManager.put(file, resourceKey, result.info,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                MLog.d("TAG","QiNiu upload info: " + key + " | " +  String.valueOf(response) + " | " + info.toString());
                                // A failed put stops here, so the server is only told about keys
                                // that were stored.
                                if (!info.isOK()) {
                                    return;
                                }
                                // Sends the imageResourceKey field; it matches resourceKey unless
                                // uploadAvatar ran again before this completion.
                                NetApi.uploadAvatar(imageResourceKey,avatarUploadCallback);
                            }
                        }, null);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }
}
