/*
 * Lets a teacher write a timeline post with optional pictures and send it. The pictures live in
 * the static list Bimp.tempSelectBitmap, which the album screen also edits; the camera path adds
 * to it after compressing the captured image. Sending with no pictures posts the text at once.
 * With pictures, each one is compressed and queued on a FileBatchUploader. Each queued task
 * fetches an upload token and uploads to Qiniu, and once the batch reports success the text and
 * the picture keys are posted together. The camera chooser's type and capture path are kept across
 * recreation through the saved instance state.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.timeline.util.Bimp;
import com.quavedor.haoxueyike_teacher.timeline.util.ImageItem;
import com.quavedor.haoxueyike_teacher.uploader.FileBatchUploader;
import com.quavedor.haoxueyike_teacher.uploader.Status;
import com.quavedor.haoxueyike_teacher.uploader.UploadTask;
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
import com.quavedor.haoxueyike_teacher.widget.view.ExpandGridView;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.roc.actionsheet.ActionSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发送动态信息
 *
 */

public class SendTimelineActivity extends BaseActivity implements ImageChooserListener, View.OnClickListener {

    /**
     * Joined to the user's uid and, when sending, to the picture's index to build the base name
     * for each CDN key.
     */
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_teacher_timeline_image_";
    private TitleBar titleBar;
    private EditText sendText;
    String originalFilePath;
    String thumbnailFilePath;
    ImageChooserManager imageChooserManager;
    private ExpandGridView expandGridView;
    private final static int REQUEST_CHOOSE_PICTURE = 1;
    private GridAdapter adapter;
    /**
     * CDN keys for the current send, in the order of tempSelectBitmap; cleared at the start of
     * each send and passed to updateTimeline once every upload has finished.
     */
    private List<String> pictureKeys = new ArrayList<>();
    /**
     * Trimmed text captured when send is pressed, so the delayed post after uploading uses that
     * text and not later edits.
     */
    private String content;
    /**
     * Created anew for each send with pictures; upload tasks report each key's outcome to it
     * through succeed or fail.
     */
    private FileBatchUploader fileBatchUploader;
    private String pictureUrl;
    int position;
    /**
     * Saved in onSaveInstanceState together with filePath so the camera chooser can be rebuilt
     * after recreation.
     */
    int chooserType;
    String filePath;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, SendTimelineActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_timeline);

        // tempSelectBitmap is a static list shared with the album screen. It is cleared here so a
        // new screen never starts with an earlier selection; a recreated screen keeps it and gets
        // back the chooser's type and path.
        if (savedInstanceState == null) {
            Bimp.tempSelectBitmap.clear();
        } else {
            chooserType = savedInstanceState.getInt("chooser_type");
            filePath = savedInstanceState.getString("media_path");
        }
        expandGridView = (ExpandGridView) findViewById(R.id.timeline_picture);
        adapter = new GridAdapter(this);
        expandGridView.setAdapter(adapter);
        titleBar = (TitleBar) findViewById(R.id.title);
        sendText = (EditText) findViewById(R.id.word_message);
        // Only the second listener is set; it starts the send.
        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendTimeline();
            }
        });
    }

    private void sendTimeline() {
        content = sendText.getText().toString().trim();
        pictureKeys.clear();
        // The progress dialog shown here is dismissed on every callback path below, success or
        // failure.
        ProgressUtil.show(this, null);
        if (Bimp.tempSelectBitmap.isEmpty()) {
            NetApi.updateTimeline(content, pictureKeys, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    ProgressUtil.dismiss();
                    ToastUtil.show(result.message);
                    finish();
                }

                @Override
                public void onFailure(CommonProtocol result) {
                    ProgressUtil.dismiss();
                }
            });

        } else {
            // On SUCCESS the dialog is dismissed and shown again around the timeline post; on any
            // other status it is only dismissed and nothing is posted.
            fileBatchUploader = new FileBatchUploader("duplicated_picture_upload",
                    new com.quavedor.haoxueyike_teacher.uploader.Callback() {
                @Override
                public void onComplete(Status status, String failResult) {
                    ProgressUtil.dismiss();
                    if (Status.SUCCESS == status) {
                        ProgressUtil.show(SendTimelineActivity.this, null);
                        NetApi.updateTimeline(content, pictureKeys, new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                ProgressUtil.dismiss();
                                ToastUtil.show(result.message);
                                finish();
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                                ProgressUtil.dismiss();
                            }
                        });
                    }
                }
            });

            // Keys are added to pictureKeys synchronously and in selection order, while each
            // upload is queued only when its compression reports back. For example, with uid "42"
            // the second picture's base name is "42_teacher_timeline_image_1", which goes to
            // generateCdnFileName with "jpg".
            position = 0;
            for (ImageItem imageItem : Bimp.tempSelectBitmap) {
                String imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "")
                        + UPLOAD_FILE_IMAGE_SUFFIX + position, "jpg");
                pictureKeys.add(imageResourceKey);
                pictureUrl = imageItem.imagePath;
                compressImage(position, imageResourceKey, pictureUrl);
                position++;
            }
        }
    }

    /**
     * Runs in two steps: fetch an upload token from the server, then upload the file under
     * resourceKey with Qiniu's UploadManager. Both a failed token request and a failed upload mark
     * the key as failed, so the batch gets exactly one outcome per key.
     */
    private void uploadResourceToCdn(final String filePath, final String resourceKey) {
        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                UploadManager uploadManager = new UploadManager();
                // result.info is used as the upload token; the completion is reported with the
                // caller's resourceKey, not the key Qiniu returns.
                uploadManager.put(filePath, resourceKey, result.info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        MLog.d("TAG", "QiNiu upload info: " + key + " | " + String.valueOf(response) + " | " + String.valueOf(info));
                        if (info != null && info.isOK()) {
                            fileBatchUploader.succeed(resourceKey, null);
                        } else {
                            fileBatchUploader.fail(resourceKey, null);
                        }
                    }
                }, null);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                fileBatchUploader.fail(resourceKey, null);
            }
        });
    }


    /**
     * The album screen edits Bimp.tempSelectBitmap directly, so onActivityResult only has to
     * refresh the grid.
     */
    private void chooseImage() {
        AlbumActivity.show(this, REQUEST_CHOOSE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_PICTURE:
                // Any result other than RESULT_OK empties the shared list, including pictures
                // added earlier by the camera; the grid is refreshed in both cases.
                if (RESULT_OK != resultCode) {
                    Bimp.tempSelectBitmap.clear();
                }
                adapter.notifyDataSetChanged();
                break;
            // 拍照返回
            case ChooserType.REQUEST_CAPTURE_PICTURE:
                // The camera result goes to the chooser manager, which reports the picture back
                // through onImageChosen. It is rebuilt if the screen was recreated meanwhile.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
    }

    private void reinitializeImageChooser() {
        // Built with the saved chooser type, and given the saved capture path, so the picture
        // taken before recreation can still be processed.
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    public void onClick(View v) {
        // The delete icons carry their grid position as a tag; every other view that reaches here
        // is the add tile, which opens the action sheet.
        switch (v.getId()) {
            case R.id.delete_timeline_picture:
                // Unboxing to int makes the next call List.remove(int), removing by index rather
                // than by object.
                int position = (Integer) v.getTag();
                Bimp.tempSelectBitmap.remove(position);
                adapter.notifyDataSetChanged();
                break;
            default:
                ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {

                        // The item indexes follow the order of the labels passed below: 0 is take
                        // picture, 1 is pick from gallery.
                        switch (itemPosition) {
                            case 0:
                                takePicture();
                                break;
                            case 1:
                                chooseImage();
                                break;
                            default:
                                break;
                        }
                    }
                }, getString(R.string.take_picture), getString(R.string.pick_from_gallery));

                break;
        }
    }

    /**
     * chooserType is set before the camera starts so onSaveInstanceState records it. filePath
     * receives the path returned by choose; if choose throws, the exception is printed and
     * filePath keeps its previous value.
     */
    private void takePicture() {
        // 拍照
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
     * Shows one tile per selected picture, each with a delete icon, followed by an add tile while
     * there is room.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;                // 视图容器
        private int selectedPosition = -1;                // 选中的位置
        private boolean shape;
        ViewHolder holder = null;
        ImageItem imageItem;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public void update() {
        }

        /**
         * With fewer than MAX_PICTURES pictures there is one extra position for the add tile: with
         * 2 pictures the count is 3, positions 0 and 1 are pictures and position 2 is the add
         * tile. At exactly MAX_PICTURES the add tile is left out.
         */
        public int getCount() {
            return (Bimp.tempSelectBitmap.size() == AlbumActivity.MAX_PICTURES) ? AlbumActivity.MAX_PICTURES : (Bimp.tempSelectBitmap.size() + 1);
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * ListView Item设置
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.send_timeline_picture_item_layout,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.timeline_picture);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_timeline_picture);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Views are recycled, so the icon is hidden first and shown again only for picture
            // tiles.
            holder.deleteIcon.setVisibility(View.GONE);

            // The position just past the last picture is the add tile.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_add_timeline_picture));
                if (position == AlbumActivity.MAX_PICTURES) {
                    holder.image.setVisibility(View.GONE);
                }

                // Its click reaches the activity's onClick default branch, which opens the
                // take-or-pick action sheet.
                holder.image.setOnClickListener(SendTimelineActivity.this);
            } else {
                // Clears a listener a recycled add tile may have left, so tapping a picture does
                // nothing.
                holder.image.setOnClickListener(null);
                imageItem = Bimp.tempSelectBitmap.get(position);
                originalFilePath = imageItem.imagePath;
                ImageLoader.loadImageAsync(holder.image, Uri.fromFile(new File(originalFilePath)));

                holder.deleteIcon.setVisibility(View.VISIBLE);
                // This tag is the index onClick removes from the shared list.
                holder.deleteIcon.setTag(position);
                holder.deleteIcon.setOnClickListener(SendTimelineActivity.this);
            }

            return convertView;
        }

        public class ViewHolder {
            public SimpleDraweeView image;
            public ImageView deleteIcon;
        }
    }

    /**
     * Used for camera pictures: writes a compressed copy next to the original, replacing every "."
     * in the file name with "_compressed.", so "IMG.jpg" becomes "IMG_compressed.jpg". The
     * compressed path is then added to the shared list and the grid is refreshed.
     */
    private void compressImage(String imageResourceKey, String originalFilePath) {

        File originalFile = new File(originalFilePath);
        final File compressedFile = new File(originalFile.getParent() + File.separator
                + originalFile.getName().replace(".", "_compressed."));
        ImageUtil.compress(originalFilePath, compressedFile.getAbsolutePath(),
                new ImageUtil.OnImageCompression() {
                    @Override
                    public void onCompressionCompleted(String outFile) {
                        ImageItem takePhoto = new ImageItem();
                        takePhoto.setImagePath(outFile);
                        Bimp.tempSelectBitmap.add(takePhoto);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    //    压缩照片后加入上传队列，上传到七牛
    private void compressImage(int position, final String imageResourceKey, String originalFilePath) {

        File originalFile = new File(originalFilePath);
        final File compressedFile = new File(originalFile.getParent()
                + File.separator + originalFile.getName().replace(".", "_compressed."));
        ImageUtil.compress(originalFilePath, compressedFile.getAbsolutePath(),
                new ImageUtil.OnImageCompression() {
                    @Override
                    public void onCompressionCompleted(String outFile) {
                        fileBatchUploader.enqueue(new PictureUploadTask(imageResourceKey, outFile));
                    }
                });
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // The chooser callback is moved to the UI thread before it touches the shared list and the
        // adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    String imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") +
                            UPLOAD_FILE_IMAGE_SUFFIX, "jpg");
                    originalFilePath = image.getFilePathOriginal();
                    compressImage(imageResourceKey, originalFilePath);
                }
            }
        });
    }

    @Override
    public void onError(String s) {

    }

    /**
     * Carries the compressed file path and the key held by UploadTask. When it runs, it starts the
     * token fetch and upload, and the outcome reaches the batch through succeed or fail under that
     * same key.
     */
    class PictureUploadTask extends UploadTask {
        private String filePath;

        public PictureUploadTask(String key, String filePath) {
            super(key);
            this.filePath = filePath;
        }

        @Override
        public void execute() {
            uploadResourceToCdn(filePath, key);
        }
    }
}
