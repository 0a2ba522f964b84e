/*
 * Unchecked exception without a message, for an api key that has expired.
 */
package cn.fenverel.phone.user.exception;

public class ApiKeyExpiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
