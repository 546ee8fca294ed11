/*
 * Shows the app version and starts an update check, with a progress indicator, when check_update
 * is tapped. It also hides a dialog listing the stored uid, token, channel, media, device and push
 * ids, which opens after repeated taps on the icon. The dialog text is built once in onCreate from
 * SharedPreferencesUtil. Values stored later while this activity stays open therefore do not
 * appear until it is created again.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.update.ApkUpdater;
import com.quavedor.haoxueyike_teacher.util.PackageUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;

public class AboutActivity extends com.quavedor.haoxueyike_teacher.BaseActivity{
    private TextView version;
    private TextView checkUpdate;
    private TextView footTip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        version= (TextView) findViewById(R.id.version);
        checkUpdate= (TextView) findViewById(R.id.check_update);
        // The label is "V " followed by PackageUtil.getVersionName().
        version.setText("V "+ PackageUtil.getVersionName());

        checkUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress indicator is shown with an empty message just before the updater is
                // asked to check.
                ProgressUtil.show(AboutActivity.this,"");
                new ApkUpdater().checkToUpdate(AboutActivity.this,true);
            }
        });

        // contentBuilder is final so the anonymous icon listener can read it. Each lookup defaults
        // to an empty string, so a missing key leaves its label followed by nothing.
        final StringBuilder contentBuilder = new StringBuilder("Wohahaha...\n");
        contentBuilder.append("uid: ").append(SharedPreferencesUtil.getString("uid",""))
                .append("\n")
                .append("token: ").append(SharedPreferencesUtil.getString("token",""))
                .append("\n")
                .append("channel: ").append(SharedPreferencesUtil.getString("UMENG_CHANNEL",""))
                .append("\n")
                .append("media: ").append(SharedPreferencesUtil.getString("media_id",""))
                .append("\n")
                .append("udid: ").append(SharedPreferencesUtil.getString("device_id",""))
                .append("\n")
                .append("jpush_id: ").append(SharedPreferencesUtil.getString("jpush_register_id",""));


        // Hidden debug info: shown after tapping the icon more than 10 times
        findViewById(R.id.about_icon).setOnClickListener(new View.OnClickListener() {
            private int tapCount;
            @Override
            public void onClick(View v) {
                // tapCount is per listener instance, so it restarts whenever the activity is
                // recreated.
                tapCount++;
                // Because the test is strict, the dialog opens on the 11th tap. Resetting to 0
                // means the next dialog needs another 11 taps.
                if(tapCount>10){
                    tapCount=0;
                    CustomDialog dialog=new CustomDialog(AboutActivity.this);
                    dialog.setDialogBody(contentBuilder.toString());
                    dialog.setEnterText("确定");
                    dialog.show();
                }
            }
        });
    }
}
