package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

/**
 * A chosen file, known by its path.
 */
public class ChosenFile {

    private final String filePath;

    public ChosenFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
