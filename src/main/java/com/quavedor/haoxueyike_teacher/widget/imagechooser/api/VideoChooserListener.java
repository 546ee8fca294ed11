/*
 * Callback that receives a chosen video, or a reason string on failure.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

public interface VideoChooserListener {

    public void onVideoChosen(ChosenVideo video);
    public void onError(String reason);
    
}
