/*
 * Distinct integer request codes for picking or capturing pictures or videos, picking either kind,
 * or picking a file.
 */
package com.quavedor.haoxueyike_teacher.widget.imagechooser.api;

public interface ChooserType {

    public final static int REQUEST_PICK_PICTURE = 291;
    public final static int REQUEST_CAPTURE_VIDEO = 292;
    public final static int REQUEST_CAPTURE_PICTURE = 294;
    public final static int REQUEST_PICK_VIDEO = 295;
    public final static int REQUEST_PICK_PICTURE_OR_VIDEO = 300;
    public final static int REQUEST_PICK_FILE =500;
    
}
