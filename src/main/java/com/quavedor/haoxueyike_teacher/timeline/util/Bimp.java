/*
 * Process-wide static holder for a max count and the shared list of selected images.
 */
package com.quavedor.haoxueyike_teacher.timeline.util;

import java.util.ArrayList;

public class Bimp {

    public static int max = 0;
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>(); // 选择的图片的临时列表
}
