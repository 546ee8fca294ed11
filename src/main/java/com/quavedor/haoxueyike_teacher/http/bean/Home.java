/*
 * Teacher home page figures, all kept as server strings, plus the Menu entries the server lists
 * for that teacher.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

/**
 *
 * 教师主页.
 */
public class Home {
    /**
     * 今日访客量.
     */
    public String today_visit_number;

    /**
     * 今日订单数.
     */
    public String today_order_number;

    /**
     * 总订单数.
     */
    public String total_order_number;

    /**
     * 粉丝数.
     */
    public String fans_num;

    /**
     * 我的功能.
     */
    public Menu[] menu;

    /**
     * One feature entry: id, title, icon and owning teacher id.
     */
    public static class Menu {
        public String id; // 功能id
        public String menu_title; // 功能名称
        public String menu_icon; // 功能图标
        public String teacher_id; // 讲师id
    }

}
