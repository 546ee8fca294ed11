/*
 * Chat SDK conversation, keyed by user name, that also carries a public nickname and avatar
 * string.
 */
package com.quavedor.haoxueyike_teacher.chat.bean;

import com.easemob.chat.EMConversation;

public class Conversation extends EMConversation {

    public String nick;
    public String avatar;

    public Conversation(String userName){
        super(userName);
    }
}
