/*
 * Callback that receives a chosen image, or a reason string on failure.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

public interface ImageChooserListener {

    public void onImageChosen(ChosenImage image);
    public void onError(String reason);
    
}
