/*
 * Plain holder for a video's file path, ID, duration, size and title.
 */
package com.quavedor.haoxueyike_teacher.chat.bean;

public class VideoEntity
{
    public String filePath;
    public int ID;
    public int duration;
    public int size;
    public String title;
}
