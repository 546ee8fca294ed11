package com.quavedor.haoxueyike_teacher.http.bean;

/**
 * 未读消息.
 */
public class MessageCount {
}
