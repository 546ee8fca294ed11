// Stand-in for the chat SDK's conversation (not served): a conversation with one user.
package com.easemob.chat;

public class EMConversation {
    public final String userName;

    public EMConversation(String userName) {
        this.userName = userName;
    }
}
