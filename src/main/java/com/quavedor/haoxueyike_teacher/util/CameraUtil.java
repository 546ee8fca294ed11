/*
 * Reports whether the device has at least one camera by counting them.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.hardware.Camera;

public class CameraUtil {

    /**
     * 设备上是否有可用的摄像头
     */
    public static boolean isCameraEnable() {
        return Camera.getNumberOfCameras() > 0;
    }
}
