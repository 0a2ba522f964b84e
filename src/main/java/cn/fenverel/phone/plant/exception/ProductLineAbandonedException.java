/*
 * Signals an attempt to use a product line that has already been abandoned.
 */
package cn.fenverel.phone.plant.exception;

public class ProductLineAbandonedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProductLineAbandonedException(String message) {
        super(message);
    }
}
