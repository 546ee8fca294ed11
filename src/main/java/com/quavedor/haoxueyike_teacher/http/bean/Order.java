package com.quavedor.haoxueyike_teacher.http.bean;

public class Order {
    public String user_id; // 用户id
    public String nickname; // 用户名称
    public String avatar; // 用户头像
    public String tags; // 标签
    public String course_name; // 课程名称
    public String create_time; // 订单时间
    public String price; // 价格
}
