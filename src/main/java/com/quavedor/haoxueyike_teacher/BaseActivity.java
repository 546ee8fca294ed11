package com.quavedor.haoxueyike_teacher;

import android.app.Activity;

/**
 * 所有普通页面的基类
 */
public class BaseActivity extends Activity {
}
