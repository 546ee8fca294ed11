/*
 * Posted when an upload finishes; uploaders match host, tasks match key.
 */
package com.quavedor.haoxueyike_teacher.uploader;

class UploadEvent {
    public String host;
    public String key;
    public Status status;
    public String result;
}
