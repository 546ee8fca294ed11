/*
 * File helpers that name uploads and find a free download path, reporting failures as status codes
 * through GenerateSaveFileException.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /**
     * 存储空间不足
     */
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;

    /**
     * 存储不可用
     */
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;

    /**
     * 生成上传到CDN的唯一文件名，如 "42_teacher_avatar_1450000000000.jpg"
     */
    public static String generateCdnFileName(String baseName, String extension) {
        return baseName + "_" + System.currentTimeMillis() + "." + extension;
    }

    /**
     * 在下载目录中生成保存文件的路径，同名文件已存在时加序号。
     *
     * @param contentLength 文件大小，0表示未知
     */
    public static String generateSaveFile(Context context, String fileName, String mimeType, long contentLength)
            throws GenerateSaveFileException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            // Falls back to internal storage when no external files directory is available.
            directory = context.getFilesDir();
        }
        // exists is checked first, so a directory that is already there is not treated as a mkdirs
        // failure.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new GenerateSaveFileException(STATUS_DEVICE_NOT_FOUND_ERROR, "unable to create " + directory);
        }
        StatFs stat = new StatFs(directory.getPath());
        // A length of 0 or less skips the space check.
        if (contentLength > 0 && stat.getAvailableBytes() < contentLength) {
            throw new GenerateSaveFileException(STATUS_INSUFFICIENT_SPACE_ERROR, "insufficient space on " + directory);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = "download";
        }
        File file = new File(directory, fileName);
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0, as in ".nomedia", is not taken as an extension, so the whole name is
        // kept as the base.
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // Example: if "report.pdf" and "report-1.pdf" exist, the loop stops at "report-2.pdf".
        // Only the path is returned; no file is created.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, name + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public static class GenerateSaveFileException extends Exception {
        /**
         * One of the STATUS_ constants, set by generateSaveFile.
         */
        private final int status;

        public GenerateSaveFileException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
