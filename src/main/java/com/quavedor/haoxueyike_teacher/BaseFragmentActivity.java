package com.quavedor.haoxueyike_teacher;

import android.support.v4.app.FragmentActivity;

/**
 * 承载Fragment的页面的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
}
