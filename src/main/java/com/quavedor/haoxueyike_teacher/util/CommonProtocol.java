/*
 * Server reply; build sets only message, leaving code 0 and info null.
 */
package com.quavedor.haoxueyike_teacher.util;

public class CommonProtocol {
    public int code;
    public String message;
    public String info;

    public static CommonProtocol build(String message) {
        CommonProtocol protocol = new CommonProtocol();
        protocol.message = message;
        return protocol;
    }
}
