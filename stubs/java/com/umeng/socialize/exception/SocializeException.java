// Stand-in for the share and sign-in SDK (not served): the error a sign-in reports.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
    public SocializeException(String message) {
        super(message);
    }
}
