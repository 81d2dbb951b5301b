/*
 * Base class for archiver workers with shared services: interrupt checks against the data access
 * provider, validation of required archive data, scan input path building, MD5 file hashing,
 * throwing of translated exceptions, and periodic keep-alive output on standard output. Subclasses
 * supply the data id and name for log messages, the logger, and the prefix for encoded output
 * lines. The constructor reads the keep-alive interval and file size limit from the property
 * provider for the server directory and starts the keep-alive clock. A keep-alive line appears
 * only if checkKeepAlive is called regularly.
 */
package de.lorlero.archiver.worker;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.dms.LorleRoPropertyProvider;
import de.lorlero.archiver.error.LorleRoArchiverErrorConstants;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.exception.LorleRoDataAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

public abstract class LorleRoArchiverWorker {
	

    private static final String SCANINPUT_STANDARD_FOLDER = "scaninput";

	private static final String KEEP_ALIVE = "KEEPALIVE";
	
    protected LorleRoArchiverErrorHelper errorHelper = null;
    protected LorleRoDataAccessProvider dataAccessProvider = null;
    protected String serverDir = null;
    protected boolean onlyProcessQueue;
    protected Map<String, LorleRoArchiverQueue> queueMap;
    
	/**
	 * Time of the last keep-alive signal. It starts at construction and is reset each time
	 * checkKeepAlive sends a signal.
	 */
	private Date keepAliveTime;
	
	/**
	 * Keep-alive interval in minutes, read from the server properties and compared in
	 * checkKeepAlive.
	 */
	private Integer KEEP_ALIVE_MIN;
	
	/**
	 * The initial 1024 is overwritten by the constructor with the value from the property
	 * provider.
	 */
	protected Long FILE_SIZE_LIMIT = 1024L;

    public LorleRoArchiverWorker(LorleRoArchiverErrorHelper errorHelper, LorleRoDataAccessProvider dataAccessProvider,
            String serverDir, boolean onlyProcessQueue, Map<String, LorleRoArchiverQueue> queueMap) {
        this.errorHelper = errorHelper;
        this.dataAccessProvider = dataAccessProvider;
        this.serverDir = serverDir;
        this.onlyProcessQueue = onlyProcessQueue;
        this.queueMap = queueMap;
        this.keepAliveTime = Calendar.getInstance().getTime();
    	this.KEEP_ALIVE_MIN = LorleRoPropertyProvider.getKeepAliveMin(serverDir);
    	this.FILE_SIZE_LIMIT = LorleRoPropertyProvider.getFileSizeLimit(serverDir);
    }
    
    /**
     * Id of the data being processed, used in log messages.
     */
    protected abstract String getDataId();

    /**
     * Name of the data being processed, used in log messages.
     */
    protected abstract String getDataName();

    /**
     * Asks the provider whether this run should stop. A failed check also throws the interrupted
     * exception with the cause's message after logging the stack, so callers stop in both cases.
     */
    public void checkInterrupted(String id, String type) throws LorleRoArchiverInterruptedException {
        boolean ret = false;

        try {
            ret = dataAccessProvider.wasArchiverInterrupted(id, type);
        } catch (LorleRoDataAccessException e) {
            getLogger().error(e.getMessage(), e);
            getLogger().error(String.format("CAN NOT CHECK FOR INTERRUPT!!! Data id: %s, name: %s", getDataId(), getDataName()));
            throw new LorleRoArchiverInterruptedException(e.getMessage());
        }

        if (ret) {
            getLogger().info(String.format("Process INTERRUPTED! Data id: %s, name: %s", getDataId(), getDataName()));
            throw new LorleRoArchiverInterruptedException();
        }
    }

    /**
     * Same pattern as checkInterrupted, but it queries the immediate-interrupt flag and uses its
     * own log texts.
     */
    public void checkInterruptedImmediately(String id, String type) throws
            LorleRoArchiverInterruptedException {
        boolean ret = false;
        try {
            ret = dataAccessProvider.wasArchiverInterruptedImmediately(id, type);
        } catch (LorleRoDataAccessException e) {
            getLogger().error(e.getMessage(), e);
            getLogger().error(String.format("CAN NOT CHECK FOR IMMEDIATE INTERRUPT!!! Data id: %s, name: %s", getDataId(), getDataName()));
            throw new LorleRoArchiverInterruptedException(e.getMessage());
        }
        if (ret) {
            getLogger().info(String.format("Process INTERRUPTED IMMEDIATELY (queue existing)! Data id: %s, name: %s", getDataId(), getDataName()));
            throw new LorleRoArchiverInterruptedException();
        }
    }

    /**
     * Builds an id from the type prefix followed by the sum of currentTimeMillis and nanoTime in
     * decimal. A null or empty type uses the prefix "ID".
     */
    public static String getId(final String type) {
        //NOTE: type prefix followed by a time-based number
    	String t = type;
    	if(t == null || t.isEmpty()) {
    		t = "ID";
    	}
        return String.format("%s%d", t, System.currentTimeMillis() + System.nanoTime());
    }
    
    /**
     * Throws on the first missing attribute in the order listed. scanInputId is required only for
     * the SCANINPUT archive process. repeatingCron, isActivated and batchCount are required only
     * in REPEATING import mode.
     */
    protected void checkRequiredDataAttributes(LorleRoArchiverData data) throws LorleRoArchiverException {
        checkRequiredValue("id", data.getId());
        checkRequiredValue("name", data.getName());
        checkRequiredValue("importMode", data.getImportMode());
        checkRequiredValue("folder", data.getFolder());
        checkRequiredValue("createdBy", data.getCreatedBy());
        checkRequiredValue("lastChangedBy", data.getLastChangedBy());
        checkRequiredValue("createdAt", data.getCreatedAt());
        checkRequiredValue("lastChangedAt", data.getLastChangedAt());
        checkRequiredValue("finalizeVersion", data.getFinalizeVersion());
        checkRequiredValue("archiveProcess", data.getArchiveProcess());
        checkRequiredValue("archive", data.getArchive());

        if (LorleRoArchiverData.ARCHIVE_PROCESS.SCANINPUT.toString().equals(data.getArchiveProcess()))
            checkRequiredValue("scanInputId", data.getScanInputId());

        if (LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode())) {
            checkRequiredValue("repeatingCron", data.getRepeatingCron());
            checkRequiredValue("isActivated", data.getIsActivated());
            checkRequiredValue("batchCount", data.getBatchCount());
        }
    }

    /**
     * A value counts as missing when it is null, a String that is blank after trim, or an empty
     * Collection; any other non-null value passes. A failure requests a scheduler stop, skips the
     * error log, uses severity ERROR, and carries a fixed English message, not a translation.
     */
    protected void checkRequiredValue(final String valueName, final Object value) throws LorleRoArchiverException {
        if (value == null) {
        	throw new LorleRoArchiverException(String.format("Attribute '%s' is required but was null!", valueName), true, false,
                    LorleRoArchiverException.SEVERITY.ERROR.toString());
        }
        if (value instanceof String && ((String)value).trim().isEmpty()) {
        	throw new LorleRoArchiverException(String.format("Attribute '%s' is required but was empty!", valueName), true, false,
                    LorleRoArchiverException.SEVERITY.ERROR.toString());
        }
        if (value instanceof Collection && ((Collection) value).isEmpty()) {
        	throw new LorleRoArchiverException(String.format("Attribute '%s' is required but was empty!", valueName), true, false,
                    LorleRoArchiverException.SEVERITY.ERROR.toString());
        }
    }

    protected abstract Logger getLogger();

    /**
     * Returns the configured scan input directory plus a separator. It appends relativeFolder and
     * another separator unless relativeFolder equals "scaninput", which maps to the base directory
     * itself. Example: base /data/in and "invoices" give /data/in/invoices/ with the platform
     * separator.
     */
    protected String getScanInputFolder(final String relativeFolder) throws Exception {
        final StringBuilder build = new StringBuilder();
        build.append(LorleRoPropertyProvider.getScanInputDir(serverDir));
        build.append(File.separator);
        if (!SCANINPUT_STANDARD_FOLDER.equals(relativeFolder)) {
            build.append(relativeFolder);
            build.append(File.separator);
        } else {
            getLogger().debug(String.format("Using standard scaninput folder. Data id: %s, name: %s", getDataId(), getDataName()));
        }
        return build.toString();
    }

    /**
     * Translates the error key with its parameters, then throws. If no translation is found, the
     * exception message is null.
     */
    protected void throwArchiverException(String name, Object[] params, boolean stopScheduler, boolean writeErrorLog,
            String severity) throws LorleRoArchiverException {
        String error = this.errorHelper.getErrorTranslation(name, params);
        throw new LorleRoArchiverException(error, stopScheduler, writeErrorLog, severity);
    }

    /**
     * Same as the five-argument form with writeErrorLog set to true.
     */
    protected void throwArchiverException(String name, Object[] params, boolean stopScheduler, String severity) throws
            LorleRoArchiverException {
        throwArchiverException(name, params, stopScheduler, true, severity);
    }


    /**
     * Turns each backslash into a forward slash for log output, so C:\in\a.pdf becomes
     * C:/in/a.pdf. A null name gives an empty string.
     */
    protected String getFileNameForLog(String name) {
        String ret = "";
        if (name != null) {
            ret = name.replaceAll("\\\\", "/");
        }
        return ret;
    }

    /**
     * Returns the text after the last dot, so report.v2.pdf gives pdf. Null, a name without a dot,
     * or a name ending in a dot gives null. A dot in a directory part also counts, so dir.d/file
     * gives d/file.
     */
    protected String getFileType(String fileName) {
        String fileType = null;
        if (fileName != null && fileName.contains(".") && !fileName.endsWith(".")) {
            fileType = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        }
        return fileType;
    }

    /**
     * Reads the file in 8 KB chunks into an MD5 digest and formats it as 32 lowercase hex digits.
     * The zero padding restores leading zeros that BigInteger drops. Any failure, such as a
     * missing file, is logged and rethrown as a FATAL exception that stops the scheduler, with the
     * translated fileHashError message naming the file.
     */
    protected String getFileHash(String fileName) throws LorleRoArchiverException {
        String checksum = null;
        try (final FileInputStream fis = new FileInputStream(fileName)) {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            final byte[] buffer = new byte[8192];
            int numOfBytesRead;
            while ((numOfBytesRead = fis.read(buffer)) > 0) {
                md.update(buffer, 0, numOfBytesRead);
            }
            final byte[] hash = md.digest();
            checksum = String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            getLogger().error(e.getMessage(), e);
            throwArchiverException(LorleRoArchiverErrorConstants.FILE_HASH_ERROR,
                    new String[]{getFileNameForLog(fileName)}, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
        }
        return checksum;
    }

    /**
     * Prefix printed before each Base64 line on standard output.
     */
    protected abstract String getPrintPrefix();
    
	/**
	 * Sends a keep-alive once at least KEEP_ALIVE_MIN whole minutes have passed since the last
	 * one. Example: with an interval of 5 and 4 min 59 s elapsed, the integer division gives 4, so
	 * nothing is sent. The timestamp is reset before sending.
	 */
	protected void checkKeepAlive() {
    	Date current = Calendar.getInstance().getTime();
    	long diff = current.getTime() - keepAliveTime.getTime();
        long diffMinutes = diff / (60 * 1000);
		if(diffMinutes >= KEEP_ALIVE_MIN.intValue()) {
	    	keepAliveTime = Calendar.getInstance().getTime();
			sendKeepAlive();
		}
	}
	
	protected void sendKeepAlive() {
        printEncoded(KEEP_ALIVE);
	}

	  /**
	   * Prints the prefix followed by the Base64 form of the text. getBytes uses the platform
	   * default charset.
	   */
	  private void printEncoded(String strToPrint)
	  {
        String enc = Base64.getEncoder().encodeToString(strToPrint.getBytes());
        System.out.println(getPrintPrefix() + enc);
	  }
    
}
