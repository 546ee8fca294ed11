/*
 * Bean for a question or a reply that can be passed between screens as a Parcelable. writeToParcel
 * flattens the nested Audio and User objects into their string fields. The Parcel constructor
 * reads the same values back in the same order and rebuilds both objects, so the two lists must
 * change together.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学生的提问，或对提问的回复.
 */
public class Ask implements Parcelable {

    public String asking_id;
    public int status; // 状态：0 已关闭，1 可回答
    public int type; // 类型：1 讲解，2 答疑，3 指导
    public String text;
    public String picture;
    public Audio audio;
    public User user;
    public String create_time;
    public String reply_count;
    public String adopt_status; // 1 已采纳
    public Course course;

    public Ask() {
    }

    /**
     * 语音
     */
    public static class Audio {
        public String url;
        public String duration;
    }

    /**
     * 提问或回复的用户
     */
    public static class User {
        private static final String TYPE_TEACHER = "2";

        public String user_id;
        public String nickname;
        public String avatar;
        public String type; // 用户类型：1 学生，2 老师

        /**
         * Compares against the string "2"; a null or any other type, such as "1", is not a
         * teacher.
         */
        public boolean isTeacher() {
            return TYPE_TEACHER.equals(type);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.asking_id);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeString(this.text);
        dest.writeString(this.picture);
        dest.writeString(this.create_time);
        dest.writeString(this.reply_count);
        dest.writeString(this.adopt_status);
        // A missing audio or user is written as nulls, so the number of values read back stays
        // fixed.
        dest.writeString(audio != null ? audio.url : null);
        dest.writeString(audio != null ? audio.duration : null);
        dest.writeString(user != null ? user.user_id : null);
        dest.writeString(user != null ? user.nickname : null);
        dest.writeString(user != null ? user.avatar : null);
        dest.writeString(user != null ? user.type : null);
        dest.writeParcelable(this.course, flags);
    }

    protected Ask(Parcel in) {
        this.asking_id = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        this.text = in.readString();
        this.picture = in.readString();
        this.create_time = in.readString();
        this.reply_count = in.readString();
        this.adopt_status = in.readString();
        // Audio and user are always rebuilt here, so after a round trip they are non-null even
        // when the sender had none; only their fields can be null.
        this.audio = new Audio();
        this.audio.url = in.readString();
        this.audio.duration = in.readString();
        this.user = new User();
        this.user.user_id = in.readString();
        this.user.nickname = in.readString();
        this.user.avatar = in.readString();
        this.user.type = in.readString();
        // Uses Course's class loader so the nested Parcelable's class can be found on read.
        this.course = in.readParcelable(Course.class.getClassLoader());
    }

    public static final Creator<Ask> CREATOR = new Creator<Ask>() {
        public Ask createFromParcel(Parcel source) {
            return new Ask(source);
        }

        public Ask[] newArray(int size) {
            return new Ask[size];
        }
    };
}
