/*
 * Downloads a chat file attachment to its local path through the chat SDK and shows progress on a
 * bar. When the download succeeds it opens the file and closes the screen; when it fails it
 * deletes whatever was written, shows a toast and closes.
 */
package com.quavedor.haoxueyike_teacher.chat.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowNormalFileActivity extends BaseActivity {
	private ProgressBar progressBar;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// The launching intent must carry the message body under "msgbody"; if the extra is
		// absent, messageBody is null and the next line fails.
		FileMessageBody messageBody = getIntent().getParcelableExtra("msgbody");
		
		file = new File(messageBody.getLocalUrl());
		Map<String, String> maps = new HashMap<String, String>();
		// The share secret goes out as a "share-secret" header only when it is non-empty, so files
		// without one are requested with an empty map.
		if(!TextUtils.isEmpty(messageBody.getSecret())){
			maps.put("share-secret", messageBody.getSecret());
		}
		EMChatManager.getInstance().downloadFile(messageBody.getRemoteUrl(), messageBody.getLocalUrl(), maps, new EMCallBack() {
			
			@Override
			public void onSuccess() {
			    //文件下载完成, 打开文件
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FileUtils.openFile(file, ShowNormalFileActivity.this);
						finish();
					}
				});
				
			}
			
			@Override
			public void onProgress(final int progress, final String status) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}
			
			@Override
			public void onError(int error, final  String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removes anything written to the local path so no partial file is left
						// behind.
						if(file != null && file.exists() && file.isFile())
							file.delete();
						String failedText = getResources().getString(R.string.Failed_to_download_file);
						// The SDK's error message is appended directly after the localized failure
						// text.
						Toast.makeText(ShowNormalFileActivity.this, failedText+msg, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
	}
}
