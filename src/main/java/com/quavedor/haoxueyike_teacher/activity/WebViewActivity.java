package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.jpush.MyPushReceiver;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

/**
 * 网页界面：标题栏显示标题，WebView打开地址。也是推送/消息跳转类型WEB的目标，
 * 地址在"jump_to"，标题在"title"。
 */
public class WebViewActivity extends BaseActivity {

    /**
     * shareTitle and shareContent are the share text for the page; every caller passes null and
     * this screen has no share action, so they are not read.
     */
    public static void showWebView(Activity activity, String title, String url, String shareTitle, String shareContent) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(MyPushReceiver.TITLE, title);
        intent.putExtra(MyPushReceiver.JUMP_TO, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title);
        titleBar.setTitle(getIntent().getStringExtra(MyPushReceiver.TITLE));

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(MyPushReceiver.JUMP_TO));
    }
}
