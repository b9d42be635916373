/*
 * Unchecked exception for account and sign-in failures that carries an error category and an
 * optional payload. The create factory always uses UNEXPECTED with null data and attaches a cause
 * only when one is given.
 */
package com.dranolio.reading.account.auth;

public class AccountException extends RuntimeException {

    /**
     * create never produces INTERACTION_NEEDED; only the public constructors can set it.
     */
    public enum ErrorType {
        INTERACTION_NEEDED, // 需要用户交互
        UNEXPECTED // 意外
    }

    private ErrorType errorType;
    private Object data;

    public static AccountException create(String msg, Throwable throwable) {
        if (throwable == null) {
            return new AccountException(msg, ErrorType.UNEXPECTED, null);
        } else {
            return new AccountException(msg, throwable, ErrorType.UNEXPECTED, null);
        }
    }

    public AccountException(String message, ErrorType errorType, Object data) {
        super(message);
        this.errorType = errorType;
        this.data = data;
    }

    public AccountException(String message, Throwable cause, ErrorType errorType, Object data) {
        super(message, cause);
        this.errorType = errorType;
        this.data = data;
    }
}
