package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

/**
 * A chosen picture: the copy kept in the chooser's folder and, when asked for, its two thumbnails.
 */
public class ChosenImage {

    private final String filePathOriginal;
    private final String fileThumbnail;
    private final String fileThumbnailSmall;

    ChosenImage(String filePathOriginal, String fileThumbnail, String fileThumbnailSmall) {
        this.filePathOriginal = filePathOriginal;
        this.fileThumbnail = fileThumbnail;
        this.fileThumbnailSmall = fileThumbnailSmall;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    /** Null when the manager was built without thumbnails. */
    public String getFileThumbnail() {
        return fileThumbnail;
    }

    public String getFileThumbnailSmall() {
        return fileThumbnailSmall;
    }
}
