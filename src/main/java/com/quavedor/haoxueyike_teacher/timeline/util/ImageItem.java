/*
 * Holds the file path of one picked picture, filled by AlbumActivity.
 */
package com.quavedor.haoxueyike_teacher.timeline.util;

/**
 * 选中的一张图片
 */
public class ImageItem {
    public String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
