/*
 * Collects four identity photos (front and back of an identity card, front and back of a work
 * card) and then submits the user's details. Tapping a photo button records the slot in type and
 * opens a camera-or-gallery sheet. The picked image comes back through onActivityResult to
 * ImageChooserManager, which calls onImageChosen. That image is compressed, uploaded to Qiniu and
 * reported to the server with its slot, and slotUploaded gates the submit button. Both submit and
 * skip post the user info and go to the main screen on success.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.MainActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.ActionSheetUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.FileUtil;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.ImageUtil;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证 界面 3
 */
public class IdentityFragment3 extends Fragment implements View.OnClickListener, ImageChooserListener {
    /**
     * Log tag used when an image is chosen.
     */
    private static final String TAG = IdentityFragment3.class.getSimpleName();

    /**
     * Each view shows the image URL the server returns for one slot; the if chain in
     * uploadResourceToCdn decides which view gets which slot.
     */
    private SimpleDraweeView frontIdentificationCard;
    private SimpleDraweeView reverseIdentificationCard;
    private SimpleDraweeView frontWorkCertification;
    private SimpleDraweeView reverseWorkCertification;


    // 统一上传到七牛的 命名规则
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_teach_identification_image";

    // select image
    ImageChooserManager imageChooserManager;
    /**
     * chooserType and filePath are written by takePicture/chooseImage and read back by
     * reinitializeImageChooser.
     */
    int chooserType;
    /**
     * The value returned by ImageChooserManager.choose(), handed to reinitialize() when the
     * manager has to be rebuilt.
     */
    String filePath;
    /**
     * Both paths are set in onImageChosen; only originalFilePath is passed on to compression and
     * upload.
     */
    String thumbnailFilePath;
    String originalFilePath;

    /**
     * The four photo values are the keys of slotUploaded and are sent with each uploaded image key
     * so the server knows which document it is.
     */
    public enum Type {
        DEFAULT,
        FRONT_IDENTIFICATION_CARD,      // 身份证正面
        REVERSE_IDENTIFICATION_CARD,    // 身份证反面
        FRONT_WORK_CARD,                // 工作证正面
        REVERSE_WORK_CARD,              // 工作证反面
    }

    /**
     * Set when a photo slot is tapped and read when the chosen picture's upload starts, so a tap
     * on another slot meanwhile does not move the picture to it.
     */
    private Type type;

    /**
     * The back-stack entry "identity3" lets Back return to the previous fragment.
     * commitAllowingStateLoss still commits after the activity state is saved, but the change can
     * be lost on restore.
     */
    public static void show(FragmentActivity fragmentActivity) {
        Fragment fragment = new IdentityFragment3();

        fragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("identity3")
                .commitAllowingStateLoss();
    }

    /**
     * Unlike the other overload, this replaces the container without a back-stack entry.
     */
    public static void show(FragmentActivity fragmentActivity, String type) {
        Fragment fragment = new IdentityFragment3();
        fragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    private UserInfo userInfo;

    /**
     * A slot's flag turns true only after the server accepts its image key, never on a local pick
     * or a Qiniu upload alone.
     */
    private Map<Type, Boolean> slotUploaded = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = UserInfo.getInstance();

        // Every key must be present. onClick unboxes slotUploaded.get() directly, and a missing key
        // would throw NullPointerException.
        slotUploaded.put(Type.FRONT_IDENTIFICATION_CARD, false);
        slotUploaded.put(Type.REVERSE_IDENTIFICATION_CARD, false);
        slotUploaded.put(Type.FRONT_WORK_CARD, false);
        slotUploaded.put(Type.REVERSE_WORK_CARD, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_identity3, null);

        frontIdentificationCard = (SimpleDraweeView) rootView.findViewById(R.id.front_identification_card);
        reverseIdentificationCard = (SimpleDraweeView) rootView.findViewById(R.id.reverse_identification_card);
        frontWorkCertification = (SimpleDraweeView) rootView.findViewById(R.id.front_work_certification);
        reverseWorkCertification = (SimpleDraweeView) rootView.findViewById(R.id.reverse_work_certification);

        // Button-to-slot mapping in onClick: take_photo1 is the ID front, 2 the ID back, 3 the
        // work-card front and 4 the work-card back.
        rootView.findViewById(R.id.take_photo1).setOnClickListener(this);
        rootView.findViewById(R.id.take_photo2).setOnClickListener(this);
        rootView.findViewById(R.id.take_photo3).setOnClickListener(this);
        rootView.findViewById(R.id.take_photo4).setOnClickListener(this);
        // 跳过
        rootView.findViewById(R.id.ignore).setOnClickListener(this);
        // 提交
        rootView.findViewById(R.id.submit_area).setOnClickListener(this);
        return rootView;
    }

    /**
     * 跳转到首页
     */
    private void redirectToMain() {
        // Finishing the host activity keeps Back from returning to this flow once the main screen
        // is open.
        MainActivity.show(getActivity());
        getActivity().finish();
    }

    /**
     * 提交用户输入的信息到服务器
     */
    private void submitUserInfo() {
        // The progress dialog is dismissed in both callbacks.
        ProgressUtil.show(getActivity(), null);
        NetApi.uploadUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                // The returned info replaces the cached UserInfo before the redirect.
                UserInfo.build(result.info);
                redirectToMain();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The photo cases break so that control reaches the action sheet below. Submit and skip
        // return before it.
        switch (v.getId()) {
            case R.id.submit_area:
                // Example: if three flags are true and REVERSE_WORK_CARD is still false, a toast
                // is shown and no request is sent.
                if (!slotUploaded.get(Type.FRONT_IDENTIFICATION_CARD)
                        || !slotUploaded.get(Type.REVERSE_IDENTIFICATION_CARD)
                        || !slotUploaded.get(Type.FRONT_WORK_CARD)
                        || !slotUploaded.get(Type.REVERSE_WORK_CARD)) {
                    ToastUtil.show("信息提交不完整 ！");
                    return;
                }
                submitUserInfo();
                return;
            case R.id.take_photo1:
                type = Type.FRONT_IDENTIFICATION_CARD;
                break;
            case R.id.take_photo2:
                type = Type.REVERSE_IDENTIFICATION_CARD;
                break;
            case R.id.take_photo3:
                type = Type.FRONT_WORK_CARD;
                break;
            case R.id.take_photo4:
                type = Type.REVERSE_WORK_CARD;
                break;
            case R.id.ignore:
                // Skip posts the user info without checking any slot flags.
                submitUserInfo();
                return;
        }
        // Item positions follow the order of the two strings passed: 0 is the camera, 1 is the
        // gallery.
        ActionSheetUtil.show(getActivity(), new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:     // 拍照
                                takePicture();
                                break;
                            case 1:     // 从相册选择
                                chooseImage();
                                break;
                        }
                    }
                },
                getString(R.string.take_picture),
                getString(R.string.pick_from_gallery));
    }

    private void chooseImage() {
        // chooserType is kept so reinitializeImageChooser can rebuild a manager of the same kind.
        // The type must match the request code checked in onActivityResult.
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.clearOldFiles();
        try {
            // filePath is saved so a rebuilt manager can resume this request.
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void takePicture() {
        // The type must match the request code checked in onActivityResult.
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

    /**
     * Called only from onActivityResult when the manager is null. It uses the last chooserType and
     * filePath so the pending result can still be submitted.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as a cancel, are ignored, so the slot keeps its earlier state.
        if (resultCode == Activity.RESULT_OK) {
            // Only the two chooser request codes (gallery, camera) are forwarded. A null
            // manager here means the fragment was recreated while the chooser was open, so it is
            // rebuilt from the saved fields.
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            }
        }
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // The handling is posted to the UI thread, whichever thread the chooser calls back on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLog.d(TAG, "Chosen Image: T - " + image.getFileThumbnail());

                originalFilePath = image.getFilePathOriginal();
                thumbnailFilePath = image.getFileThumbnail();

                if (image != null) {
                    // The CDN key is built from the uid stored in preferences plus the suffix,
                    // with a jpg extension, by FileUtil.generateCdnFileName.
                    final String imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") + UPLOAD_FILE_IMAGE_SUFFIX, "jpg");
                    compressAndUploadImage(imageResourceKey, originalFilePath);
                }
            }
        });
    }

    /**
     * 压缩图片后上传
     */
    private void compressAndUploadImage(final String imageResourceKey, String originalFileName) {
        File originalFile = new File(originalFileName);
        // The compressed copy sits next to the original. Example: photo.jpg becomes
        // photo_compressed.jpg. Every dot is replaced, so a.b.jpg becomes
        // a_compressed.b_compressed.jpg.
        File fileTemp = new File(originalFile.getParent() + File.separator + originalFile.getName().replace(".", "_compressed."));
        ImageUtil.compress(originalFileName, fileTemp.getAbsolutePath(), new ImageUtil.OnImageCompression() {
            @Override
            public void onCompressionCompleted(String filePath) {
                // This filePath is the callback's compressed-file path, not the field, and it is
                // what gets uploaded.
                uploadResourceToCdn(filePath, imageResourceKey);
            }
        });
    }

    /**
     * 上传图片到Cdn
     */
    private void uploadResourceToCdn(final String filePath, final String resourceKey) {
        // Three steps in order: fetch an upload token, put the file to Qiniu under resourceKey,
        // then report the key with the slot type taken now. A failure at any step leaves the slot
        // flag false, so submit stays blocked.
        final Type slot = type;
        // result.info from this call is passed to Qiniu as the upload token.
        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(filePath, resourceKey, result.info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        MLog.d("TAG", "QiNiu upload info: " + key + " | " + String.valueOf(response) + " | " + info.toString());
                        // When Qiniu reports failure, nothing is sent to the server and the slot
                        // flag is left unchanged.
                        if (!info.isOK()) {
                            return;
                        }
                        NetApi.uploadImageUrl(resourceKey, slot, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                // The flag is set before the response is parsed, so a response
                                // without image_url still unlocks submit even though no preview is
                                // shown.
                                slotUploaded.put(slot, true);
                                try {
                                    // result.info must be a JSON object holding image_url; a
                                    // JSONException is only printed.
                                    JSONObject jsonObject = new JSONObject(result.info);
                                    String url = jsonObject.getString("image_url");

                                    // The returned image_url is shown in the view of the slot
                                    // the picture was taken for.
                                    if (slot.equals(Type.FRONT_IDENTIFICATION_CARD)) {
                                        ImageLoader.loadImageAsync(frontIdentificationCard, url);
                                    } else if (slot.equals(Type.REVERSE_IDENTIFICATION_CARD)) {
                                        ImageLoader.loadImageAsync(reverseIdentificationCard, url);
                                    } else if (slot.equals(Type.FRONT_WORK_CARD)) {
                                        ImageLoader.loadImageAsync(frontWorkCertification, url);
                                    } else if (slot.equals(Type.REVERSE_WORK_CARD)) {
                                        ImageLoader.loadImageAsync(reverseWorkCertification, url);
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

            }
        });
    }

    @Override
    public void onError(String reason) {

    }
}
