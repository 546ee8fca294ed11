/*
 * Callback that receives a chosen file, or a reason string on failure.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

public interface FileChooserListener {
    public void onFileChosen(ChosenFile image);
    public void onError(String reason);
}
