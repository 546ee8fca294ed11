/*
 * Shared string keys for the chat module: fixed usernames that mark special list entries such as
 * new friends, groups, chat rooms and robots, plus message attribute names read from chat
 * messages.
 */
package com.quavedor.haoxueyike_teacher.chat;

public class Constant {
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	public static final String GROUP_USERNAME = "item_groups";
	public static final String CHAT_ROOM = "item_chatroom";
	public static final String CHAT_ROBOT = "item_robots";
	public static final String ACCOUNT_REMOVED = "account_removed";
	
	/** 判断是否是语音通话的attribute */
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	/** 判断是否是视频通话的attribute */
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

	/*************** 机器人相关的消息的attribute *******************/
	/**
	 * 消息类型
	 */
	public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
}
