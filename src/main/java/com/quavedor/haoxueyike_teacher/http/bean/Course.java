/*
 * Describes one course as received from the server and lets it travel between Android components
 * as a Parcelable. getInstance creates one shared instance lazily, while CREATOR builds separate
 * instances from parcels, so the two never share state. Payment and price status are read only
 * through isPay and isFree.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课程.
 */
public class Course implements Parcelable {
    private static Course sInstance;
    private static final Object lock = new Object();

    private Course() {
    }

    public static Course getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new Course();
                }
            }
        }
        return sInstance;
    }

    public String course_id;
    public String name;
    public String duration;
    public double price;
    public String video_url;
    public String description;
    public String subject_name;
    public String knowledge_name;
    public String study_num;
    public String comment_num;
    public String praise_num;
    public String collect_num;

    public String[] tags; // 标签

    public String subject_id;
    public String knowledge_id;

    /**
     * A value of 1 means bought; any other value reads as not bought through isPay.
     */
    private int is_pay; // 是否已经购买

    public boolean isFree() {
        // A price of 0 or below counts as free, e.g. 0.0 and -1.0 both return true.
        return price <= 0D;
    }

    public boolean isPay() {
        return 1 == is_pay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: the Parcel constructor below reads in exactly this
        // sequence, so adding or moving a field means changing both together.
        dest.writeString(this.course_id);
        dest.writeString(this.name);
        dest.writeString(this.duration);
        dest.writeDouble(this.price);
        dest.writeString(this.video_url);
        dest.writeString(this.study_num);
        dest.writeString(this.collect_num);
        dest.writeString(this.praise_num);
        dest.writeString(this.comment_num);
        dest.writeInt(this.is_pay);
        dest.writeString(this.subject_id);
        dest.writeString(this.subject_name);
        dest.writeString(this.knowledge_id);
        dest.writeString(this.knowledge_name);
        dest.writeString(this.description);
        // A null tags array is written as a length marker that createStringArray turns back into
        // null.
        dest.writeStringArray(this.tags);
    }

    private Course(Parcel in) {
        this.course_id = in.readString();
        this.name = in.readString();
        this.duration = in.readString();
        this.price = in.readDouble();
        this.video_url = in.readString();
        this.study_num = in.readString();
        this.collect_num = in.readString();
        this.praise_num = in.readString();
        this.comment_num = in.readString();
        this.is_pay = in.readInt();
        this.subject_id = in.readString();
        this.subject_name = in.readString();
        this.knowledge_id = in.readString();
        this.knowledge_name = in.readString();
        this.description = in.readString();
        this.tags = in.createStringArray();
    }

    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
        public Course createFromParcel(Parcel source) {
            return new Course(source);
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
