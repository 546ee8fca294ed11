package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

/**
 * A chosen video, known by the path of its file.
 */
public class ChosenVideo {

    private final String videoFilePath;

    public ChosenVideo(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }
}
