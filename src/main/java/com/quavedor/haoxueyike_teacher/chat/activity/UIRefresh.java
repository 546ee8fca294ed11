/*
 * Callback contract for a component that is asked to redraw its UI through refreshUI.
 */
package com.quavedor.haoxueyike_teacher.chat.activity;

/**
 * UI刷新的接口
 */
public interface UIRefresh {
	public void refreshUI();
}
