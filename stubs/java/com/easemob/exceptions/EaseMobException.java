// Stand-in for the chat SDK's checked exception (not served): thrown when an account can't be created.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
