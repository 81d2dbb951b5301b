/*
 * Checked exception for data access failures, wrapping either a cause or a message.
 */
package de.lorlero.archiver.exception;

public class LorleRoDataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public LorleRoDataAccessException(Exception e) {
        super(e);
    }

    public LorleRoDataAccessException(String msg) {
        super(msg);
    }
}
