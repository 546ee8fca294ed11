// Stand-in for the chat SDK's file message body (not served): where a file attachment lives remotely and
// locally, and the secret to fetch it; passed between activities as a Parcelable.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class FileMessageBody implements Parcelable {
    private final String remoteUrl;
    private final String localUrl;
    private final String secret;

    public FileMessageBody(String remoteUrl, String localUrl, String secret) {
        this.remoteUrl = remoteUrl;
        this.localUrl = localUrl;
        this.secret = secret;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getSecret() {
        return secret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remoteUrl);
        dest.writeString(localUrl);
        dest.writeString(secret);
    }

    public static final Creator<FileMessageBody> CREATOR = new Creator<FileMessageBody>() {
        @Override
        public FileMessageBody createFromParcel(Parcel in) {
            return new FileMessageBody(in.readString(), in.readString(), in.readString());
        }

        @Override
        public FileMessageBody[] newArray(int size) {
            return new FileMessageBody[size];
        }
    };
}
