/*
 * Checked exception that carries handling hints with its cause or message: whether the scheduler
 * should stop, whether an error log entry should be written, and a severity name. Constructors
 * that omit a flag delegate with stopScheduler false and writeErrorLog true. The flags are set
 * only in the constructors and have no setters.
 */
package de.lorlero.archiver.exception;

public class LorleRoArchiverException extends Exception {

    private static final long serialVersionUID = 1L;

    private boolean stopScheduler = false;

    private boolean writeErrorLog = false;

    private String severity = null;

    public LorleRoArchiverException(Exception e, String severity) {
        this(e, false, true, severity);
    }

    public LorleRoArchiverException(String message, String severity) {
        this(message, false, true, severity);
    }

    public LorleRoArchiverException(Exception e, boolean stopScheduler, String severity) {
        this(e, stopScheduler, true, severity);
    }

    public LorleRoArchiverException(String message, boolean stopScheduler, String severity) {
        this(message, stopScheduler, true, severity);
    }

    public LorleRoArchiverException(Exception e, boolean stopScheduler, boolean writeErrorLog, String severity) {
        super(e);
        this.stopScheduler = stopScheduler;
        this.writeErrorLog = writeErrorLog;
        this.severity = severity;
    }

    public LorleRoArchiverException(String message, boolean stopScheduler, boolean writeErrorLog, String severity) {
        super(message);
        this.stopScheduler = stopScheduler;
        this.writeErrorLog = writeErrorLog;
        this.severity = severity;
    }

    public boolean isStopScheduler() {
        return stopScheduler;
    }

    public boolean isWriteErrorLog() {
        return writeErrorLog;
    }

    public String getSeverity() {
        return severity;
    }

    /**
     * Severity levels. Callers pass the enum's toString() name, such as "ERROR" or "FATAL", into
     * the String severity field.
     */
    public static enum SEVERITY {
        FATAL,
        ERROR,
        WARN,
        INFO,
        DEBUG
    }
}
