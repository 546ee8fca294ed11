package com.quavedor.haoxueyike_teacher.activity;

/**
 * activity包内页面的基类，与根包的BaseActivity相同
 */
public class BaseActivity extends com.quavedor.haoxueyike_teacher.BaseActivity {
}
