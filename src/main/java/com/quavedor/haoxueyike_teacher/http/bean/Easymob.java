/*
 * Holds the current user's chat account name, password and profile, plus the friend list as an
 * array of Entitie records.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

/**
 * 环信聊天账户
 *
 */
public class Easymob {

    /**
     * 环信用户昵称
     */
    public String nickname;

    /**
     * 环信用户头像
     */
    public String avatar;

    /**
     * 环信用户名称
     */
    public String easymob_username;

    /**
     * 环信用户密码
     */
    public String easymob_password;

    /**
     * 好友的信息
     */
    public Entitie[] entities;

    /**
     * One friend in the list: display name, avatar and chat user name.
     */
    public static class Entitie {
        /**
         * 好友的昵称
         */
        public String nickname;

        /**
         * 好友头像
         */
        public String avatar;

        /**
         * 好友用户名称
         */
        public String username;

    }
}
