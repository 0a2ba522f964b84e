/*
 * Unchecked exception without a message, for an api key that does not exist.
 */
package cn.fenverel.phone.user.exception;

public class ApiKeyNotExistException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
