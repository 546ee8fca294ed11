/*
 * Keeps the signed-in teacher's profile in one process-wide instance and mirrors part of it into
 * shared preferences. build merges server JSON in, overwriting only fields the reply fills, then
 * saves; clear blanks the account fields and saves again. The stored "token" is what Constants
 * attaches to every request. The stored level drives both permission checks, which read
 * preferences rather than the instance. Parcels create separate instances, not the shared one.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

/**
 * 老师信息.
 */
public class UserInfo implements Parcelable {
    private static final String TAG = UserInfo.class.getSimpleName();
    /**
     * Created lazily by getInstance; build, save and clear all act on this one object.
     */
    private static UserInfo sInstance;
    private static final Object lock = new Object();

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new UserInfo();
                }
            }
        }
        return sInstance;
    }

    /**
     * Blanks identity, contact and teaching fields, then saves, so the stored token becomes empty
     * and teacher_permission becomes 0, which makes both permission checks false; username, tags,
     * counts, type and codes keep their values in memory.
     */
    public static void clear() {
        UserInfo ui = getInstance();
        ui.user_id = "";
        ui.token = "";
        ui.avatar = "";
        ui.mobile = "";
        ui.email = "";
        ui.nickname = "";
        ui.sex = 0;
        ui.teach_course = "";
        ui.introduce = "";
        ui.location = "";
        ui.seniority = 0;
        ui.level = 0;

        save();
    }

    public boolean useMobileAsAccountName() {
        // True only when both values are set and equal, e.g. mobile "a1" with username "a1"; a
        // null mobile or username gives false.
        return mobile != null ? mobile.equals(username) : false;
    }

    public boolean useEmailAsAccountName() {
        return email != null ? email.equals(username) : false;
    }

    public static void save() {
        getInstance().saveUser();
    }

    /**
     * Persists only some fields: seniority goes under "teach_year" and level under
     * "teacher_permission", while email, username, introduce, tags and the counts stay in memory
     * only.
     */
    private void saveUser() {
        SharedPreferencesUtil.saveString("uid", user_id);
        SharedPreferencesUtil.saveString("token", token);
        SharedPreferencesUtil.saveString("avatar", avatar);
        SharedPreferencesUtil.saveString("mobile", mobile);
        SharedPreferencesUtil.saveString("nickname", nickname);
        SharedPreferencesUtil.saveString("location", location);
        SharedPreferencesUtil.saveInt("sex", sex);
        SharedPreferencesUtil.saveInt("teach_year", seniority);
        SharedPreferencesUtil.saveString("teach_course", teach_course);

        SharedPreferencesUtil.saveInt("teacher_permission", level);
    }

    public static UserInfo build(String userJson) {
        // Parsing into a temporary object lets the merge below copy only the fields this reply
        // actually carries.
        UserInfo userInfo = JsonUtil.json2Bean(userJson, UserInfo.class);
        if (userInfo != null) {
            UserInfo user = getInstance();
            // Empty or null strings, zero ints and a null tags array are skipped, so a partial
            // reply keeps earlier values. For example, a reply with nickname "" leaves the stored
            // nickname unchanged, and no field can be blanked through build.
            if (!TextUtils.isEmpty(userInfo.user_id)) {
                user.user_id = userInfo.user_id;
            }
            if (!TextUtils.isEmpty(userInfo.token)) {
                user.token = userInfo.token;
            }
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                user.avatar = userInfo.avatar;
            }
            if (!TextUtils.isEmpty(userInfo.mobile)) {
                user.mobile = userInfo.mobile;
            }
            if (!TextUtils.isEmpty(userInfo.email)) {
                user.email = userInfo.email;
            }
            if (!TextUtils.isEmpty(userInfo.username)) {
                user.username = userInfo.username;
            }
            if (!TextUtils.isEmpty(userInfo.nickname)) {
                user.nickname = userInfo.nickname;
            }
            if (userInfo.sex != 0) {
                user.sex = userInfo.sex;
            }
            if (!TextUtils.isEmpty(userInfo.teach_course)) {
                user.teach_course = userInfo.teach_course;
            }
            if (!TextUtils.isEmpty(userInfo.introduce)) {
                user.introduce = userInfo.introduce;
            }
            if (!TextUtils.isEmpty(userInfo.location)) {
                user.location = userInfo.location;
            }

            if (userInfo.seniority != 0) {
                user.seniority = userInfo.seniority;
            }
            if (!TextUtils.isEmpty(userInfo.asking_num)) {
                user.asking_num = userInfo.asking_num;
            }
            if (!TextUtils.isEmpty(userInfo.course_num)) {
                user.course_num = userInfo.course_num;
            }
            if (!TextUtils.isEmpty(userInfo.fans_num)) {
                user.fans_num = userInfo.fans_num;
            }
            if (userInfo.tags != null) {
                user.tags = userInfo.tags;
            }

            if (userInfo.level != 0) {
                user.level = userInfo.level;
            }

            // Saving happens only when the JSON parsed, so a failed parse leaves preferences
            // untouched.
            save();
        }

        // Returns the field directly: if parsing gave null and no instance existed yet, the result
        // is null.
        return sInstance;
    }

    public String user_id;  //用户Id
    public String token;//用户票据
    /**
     * type and sum_message_count are never copied by build, parceled or saved; only direct
     * assignment sets them.
     */
    public String type; // 用户类型
    public String avatar;//用户头像
    public String mobile;//用户手机号
    public String email;//邮箱
    public String username;//用户名称
    public String nickname;//用户昵称
    public int sex;//性别
    public String teach_course;//教学课程
    public String introduce;//个人简介
    public String location;//地址
    public int sum_message_count; //消息总条数

    public int seniority; // 教龄
    public String asking_num; // 问题数
    public String course_num; // 课程数
    public String fans_num; // 粉丝数
    public String[] tags;

    public String codes;

    public int level; // 教师等级

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format and must match the Parcel constructor below field
        // for field.
        dest.writeString(this.user_id);
        dest.writeString(this.token);
        dest.writeString(this.avatar);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeString(this.nickname);
        dest.writeInt(this.sex);
        dest.writeString(this.teach_course);
        dest.writeString(this.introduce);
        dest.writeString(this.location);
        dest.writeStringArray(this.tags);
        dest.writeString(this.codes);

        dest.writeInt(this.seniority);
        dest.writeString(this.asking_num);
        dest.writeString(this.course_num);
        dest.writeString(this.fans_num);

        dest.writeInt(this.level);
    }

    private UserInfo(Parcel in) {
        this.user_id = in.readString();
        this.token = in.readString();
        this.avatar = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.username = in.readString();
        this.nickname = in.readString();
        this.sex = in.readInt();
        this.teach_course = in.readString();
        this.introduce = in.readString();
        this.location = in.readString();
        this.tags = in.createStringArray();
        this.codes = in.readString();

        this.seniority = in.readInt();
        this.asking_num = in.readString();
        this.course_num = in.readString();
        this.fans_num = in.readString();

        this.level = in.readInt();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * A non-empty introduce counts as identified, so clear, which blanks introduce, makes this
     * false.
     */
    public boolean identified() {
        return !TextUtils.isEmpty(introduce);
    }

    /**
     * Reads the saved level, so it reflects the last save rather than unsaved edits; e.g. level 2
     * passes here but fails checkVPermission, which needs 3 or more.
     */
    public static boolean checkReplyPermission() {
        return SharedPreferencesUtil.getInt("teacher_permission", 0) > 1;
    }

    public static boolean checkVPermission() {
        return SharedPreferencesUtil.getInt("teacher_permission", 0) > 2;
    }
}
