/*
 * Signals a stop request for a product line that is not planting.
 */
package cn.fenverel.phone.plant.exception;

public class StopPlantingExeption extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StopPlantingExeption(String message) {
        super(message);
    }
}
