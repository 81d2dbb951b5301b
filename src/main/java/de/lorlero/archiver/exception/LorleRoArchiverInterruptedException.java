/*
 * Checked exception signalling that archiving was interrupted, either by a stop request or by a
 * failed check for one.
 */
package de.lorlero.archiver.exception;

public class LorleRoArchiverInterruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public LorleRoArchiverInterruptedException(Exception e) {
        super(e);
    }

    public LorleRoArchiverInterruptedException(String msg) {
        super(msg);
    }

    public LorleRoArchiverInterruptedException() {
        super();
    }
}
