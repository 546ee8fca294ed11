package com.quavedor.haoxueyike_teacher.http.bean;

/**
 * 朋友圈.
 */
public class Timeline {
    /**
     * 讲师.
     */
    public static class Teacher {
        public String nickname; // 讲师名称
        public String avatar; // 讲师头像
        public String teach_item; // 教学科目
    }

    public Course course;

    public Teacher teacher;

    public String tweet_text; // 文本内容
    public String[] tweet_pictures; // 图片列表

    public String comment_num; // 评论数

    public String tweet_id; // 动态id

    public String like_num; // 点赞
    public int like_status; // 点赞状态
    public String create_time; // 创建时间
}
