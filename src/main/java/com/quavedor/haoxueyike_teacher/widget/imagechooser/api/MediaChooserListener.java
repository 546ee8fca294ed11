/*
 * Combines the image and video callbacks; their identical onError declarations become one method.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

public interface MediaChooserListener extends ImageChooserListener, VideoChooserListener{

}
