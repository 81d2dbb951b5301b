/*
 * Runs one email archiving pass as a child process that talks to its caller through standard input
 * and output. It reads Base64-wrapped JSON strings from stdin until a DATA_SENT marker arrives:
 * token, archiver data id, server directory and onlyProcessQueue flag. It acknowledges them with
 * RETRIEVE, then authenticates against the DMS, loads the archiver data and its email connection,
 * maps the queued entries and hands everything to the worker. Counts are logged and stored as run
 * statistics. A final status (SUCCESS, INTERRUPT or an error-prefixed message) is printed in the
 * same prefixed Base64 form, and debug types read from the server directory can force specific
 * failures along the way.
 */
package de.lorlero.archiver.email.main;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverRunStatistics;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverData;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.dms.LorleRoPropertyProvider;
import de.lorlero.archiver.email.debug.LorleRoEmailArchiverDebug;
import de.lorlero.archiver.email.debug.LorleRoEmailArchiverDebug.DEBUG_TYPE;
import de.lorlero.archiver.email.error.LorleRoEmailArchiverErrorConstants;
import de.lorlero.archiver.email.worker.LorleRoEmailArchiverWorker;
import de.lorlero.archiver.email.worker.LorleRoEmailArchiverWorkerResult;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.exception.LorleRoDataAccessException;
import de.lorlero.archiver.main.LorleRoArchiverMain;

import io.bmuskalla.system.properties.PropertyEnvironment;
import io.bmuskalla.system.properties.ScopedSystemProperties;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * READ_TIMEOUT, DATA_SENT, RETRIEVE, SUCCESS, INTERRUPT, ERROR_PREFIX and setAndCleanTempDir are
 * not declared here; they come from LorleRoArchiverMain.
 */
public class LorleRoEmailArchiverMain extends LorleRoArchiverMain {
	
	private static Logger logger = LoggerFactory.getLogger(LorleRoEmailArchiverMain.class);
	
	/**
	 * The caller picks out result lines by this prefix; each line from printEncoded is the prefix
	 * followed by the Base64 text of one message.
	 */
	public static final String PRINT_PREFIX = "lorleRoEmailArchiverOutput: ";
	
	public static void main(String[] args) {
		
		setAndCleanTempDir(logger);
		
		// Scanner splits on whitespace, and Base64 contains none, so each token is exactly one
		// encoded value.
		Scanner scanner = new Scanner(System.in, "UTF-8");
		
		Long startTime = null;
		
		String token = null;
		String emailArchiverDataId = null;
		String serverDir = null;
		Boolean onlyProcessQueue = null;
		LorleRoEmailArchiverData data = null;
		LorleRoEmailArchiverConnection connection = null;
		LorleRoEmailArchiverWorker worker = null;
		List<LorleRoArchiverQueue> queue = new ArrayList<LorleRoArchiverQueue>();
		LorleRoDataAccessProvider accessProvider = new LorleRoDataAccessProvider();
		String locale = null;
		ObjectMapper mapper = new ObjectMapper();
		String exitMsg = null;
		
		try {
			
			// Counts only the time spent sleeping, so the real wait can run somewhat longer than
			// READ_TIMEOUT.
			Long currentTimeout = 0L;
			String first = null;
			List<String> scannerList = new ArrayList<String>();
			boolean firstRetrieved = false;
			
			// hasNext waits for input, so it is asked only once input is waiting. Otherwise each
			// round sleeps and adds 100 ms until READ_TIMEOUT.
			while(!firstRetrieved && currentTimeout < READ_TIMEOUT) {
				if(System.in.available() > 0 && scanner.hasNext()) {				
					first = scanner.next();
					
					if(first != null) {
						firstRetrieved = true;
						
						// Each value is Base64 of a JSON string literal: decoding gives the quoted
						// JSON, and readValue unquotes it, so "\"abc\"" becomes abc.
						String firstDec = new String(Base64.getDecoder().decode(first));
						firstDec = mapper.readValue(firstDec, String.class);
						
						// [0] Token
						scannerList.add(firstDec);
						logger.debug("First value retrieved.");
					}
				} else {
					Thread.sleep(100);
					currentTimeout += 100;
				}
			}
			
			// A value that arrives on the last round leaves currentTimeout below READ_TIMEOUT, so
			// it is still accepted.
			if(currentTimeout >= READ_TIMEOUT) {
				logger.error("Read timeout reached, exiting ...");
				exitError("Read timeout reached");
				return;
			}
		
			// The remaining values are read without a timeout; the loop stops at the DATA_SENT
			// marker or when input ends.
			while(scanner.hasNext()) {
				
				String tmp = scanner.next();
				
				if(tmp == null) {
					continue;
				}
				
				String dec = new String(Base64.getDecoder().decode(tmp));
				dec = mapper.readValue(dec, String.class);
				
				// The marker is compared after decoding, so the caller must encode it the same way
				// as the other values.
				if(DATA_SENT.equals(dec)) {
					logger.debug("All data retrieved");
					break;
				} else {
					// [1] EmailArchiverDataId; [2] serverDir; [3] onlyProcessQueue
					scannerList.add(dec);
				}					
			}
			
			// Exactly four values are required. If onlyProcessQueue is left out, for example, the
			// size is 3 and the run ends with an error before anything is acknowledged.
			if(scannerList.size() == 4) {
				token = scannerList.get(0);
				logger.debug("Token retrieved.");
				
				emailArchiverDataId = scannerList.get(1);
				logger.debug(String.format("EmailArchiverDataId retrieved: %s", emailArchiverDataId));
				
				serverDir = scannerList.get(2);
				logger.debug(String.format("ServerDir retrieved: %s", serverDir));
				
				// Boolean.valueOf yields true only for "true" in any letter case; any other text,
				// or null, yields false.
				onlyProcessQueue = Boolean.valueOf(scannerList.get(3));
				logger.debug(String.format("OnlyProcessQueue retrieved: %s", onlyProcessQueue));
				
				logger.debug(String.format("Sending %s to caller ...", RETRIEVE));
				// The acknowledgement is sent only after all four values are accepted, and it is
				// flushed so the caller sees it at once.
				printEncoded(RETRIEVE);
				System.out.flush();
			} else {
				logger.error("Invalid parameter size retrieved, exiting ...");
				exitError("Invalid parameter size retrieved");
				return;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			exitError(e.getMessage());
			// This path ends the process with status 1, whereas the validation failures above only
			// return and let main end normally.
			System.exit(1);
		} finally {
			scanner.close();
		}
		
		// A value sent as JSON null decodes to null, which is how these checks can still fail
		// after the size check passed.
		if(token == null) {
			logger.error("Token is null, exiting ...");
			exitError("Token is empty");
			return;
		}
		
		if(emailArchiverDataId == null) {
			logger.error("EmailArchiverDataId is null, exiting ...");
			exitError("EmailArchiverDataId is empty");
			return;
		}
		
		if(serverDir == null) {
			logger.error("ServerDir is null, exiting ...");
			exitError("ServerDir is empty");
			return;
		}
		
		// Debug settings are read once here; every later check and the worker use this snapshot.
		LorleRoEmailArchiverDebug debug = new LorleRoEmailArchiverDebug(serverDir);
		
		try {
			
			locale = LorleRoPropertyProvider.getLocale(serverDir);
			
			// The forced DMS error is thrown before authentication, so it takes the
			// LorleRoDataAccessException path below.
			if(debug.debugPropertySet(DEBUG_TYPE.DMS_CONNECT_ERROR)) {
				throw new LorleRoDataAccessException("Debug");
			}
			
			accessProvider.authenticate(token, serverDir);
			
			data = accessProvider.getEmailArchiverData(emailArchiverDataId);
			
			if(debug.debugPropertySet(DEBUG_TYPE.NO_IMPORTER_FOUND)) {
				data = null;
			}
			
			if(data == null) {
				logger.error(String.format("Email archiver data for id '%s' not found!", emailArchiverDataId));
				exitError(String.format("Email archiver data for id '%s' not found", emailArchiverDataId));
				return;
			}
			
			// This is thrown as LorleRoArchiverException, so it is handled by that catch below,
			// with its error-log and scheduler handling.
			if(!accessProvider.isWorkzEnabled()) {
				throw new LorleRoArchiverException("WORKZ IS NOT ENABLED!", true, false, LorleRoArchiverException.SEVERITY.FATAL.toString());
			}
			
			if(data.getEmailConnectionId() == null) {
				logger.error(String.format("Email archiver connection id for email archiver data '%s' is empty!", emailArchiverDataId));
				exitError(String.format("Email archiver connection id for email archiver data '%s' is empty!", emailArchiverDataId));
				return;
			}
			
			connection = accessProvider.getEmailArchiverConnection(data.getEmailConnectionId());
			
			if(debug.debugPropertySet(DEBUG_TYPE.NO_CONNECTION_FOUND)) {
				connection = null;
			}
			
			if(connection == null) {
				logger.error(String.format("Email archiver connection for id '%s', name '%s' not found!", emailArchiverDataId, data.getName()));
				exitError(String.format("Email archiver connection for id '%s', name '%s' not found!", emailArchiverDataId, data.getName()));
				return;
			}	
			
			// The archive must be selected before the queue is fetched, because the queue is read
			// in that context.
			accessProvider.selectArchive(data.getArchive());
			queue = accessProvider.getArchiverQueue(emailArchiverDataId);
						
			logger.info(String.format("Archiver queue with %s entries retrieved for archiver data '%s', '%s'", queue.size(), emailArchiverDataId, data.getName()));
			
			// Keyed by object id; if two queue entries share an id, the later entry replaces the
			// earlier one in the map.
			Map<String, LorleRoArchiverQueue> queueMap = new HashMap<String, LorleRoArchiverQueue>();
			
			for(LorleRoArchiverQueue q : queue) {
				queueMap.put(q.getObjectId(), q);
			}
			
			logger.info(String.format("Starting process for archiver data '%s', '%s'", emailArchiverDataId, data.getName()));
			worker = new LorleRoEmailArchiverWorker(data, connection, locale, accessProvider, serverDir, onlyProcessQueue, queueMap, debug);
			
			// Timing starts only here, so DMS lookups and setup above are not counted in the run
			// time.
			startTime = System.nanoTime();
		
			
			// These JavaMail settings relax MIME parameter and address parsing, decode encoded
			// file names and tolerate unknown encodings. The scoped environment restores the
			// previous system properties when the block closes, so the settings apply only while
			// archiveEmails runs.
			try(PropertyEnvironment env = ScopedSystemProperties.newPropertyEnvironment()){
				env.setProperty("mail.mime.parameters.strict", "false");
				env.setProperty("mail.mime.address.strict", "false");
				env.setProperty("mail.mime.decodefilename", "true");
				env.setProperty("mail.mime.ignoreunknownencoding", "true");
				worker.archiveEmails();
			}
								
			long elapsedTime = System.nanoTime() - startTime;
			// Nanoseconds to milliseconds, for example 2,500,000,000 ns becomes 2500 ms.
			long elapsedTimeMillis = elapsedTime / 1000000;
			
			LorleRoEmailArchiverWorkerResult result = worker.getResult();
								
			logger.info(String.format("Process for archiver data '%s', '%s' sucessfully finished, successful emails: %s, failed emails: %s, failed emails after archiving: %s!", emailArchiverDataId, data.getName(), 
						result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount()));
			
			// A failure to write statistics is only logged; the run still reports SUCCESS.
			try {
				accessProvider.writeArchiverRunStatistic(getRunStatistics(data.getId(), result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount(), 
															result.getProcessedAttachmentCount(), elapsedTimeMillis, false, data.getArchive()));
			} catch(LorleRoDataAccessException e1) {
				logger.error(String.format("Could not write statistics for data  '%s', '%s'!", emailArchiverDataId, data.getName()));
			}
							
			exitMsg = SUCCESS;
			
		} catch(LorleRoDataAccessException e) {
			logger.error(e.getMessage(), e);
			exitMsg = ERROR_PREFIX + e.getMessage();
		} catch(LorleRoArchiverInterruptedException e) {
			// An interrupted run still records its partial counts, with wasInterrupted set to
			// true, and reports INTERRUPT.
			long elapsedTime = System.nanoTime() - startTime;
			long elapsedTimeMillis = elapsedTime / 1000000;
			
			LorleRoEmailArchiverWorkerResult result = worker.getResult();
			
			logger.info(String.format("Process for archiver data '%s', '%s' INTERRUPTED, successful emails: %s, failed emails: %s, failed emails after archiving: %s!", emailArchiverDataId, data.getName(), 
					result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount()));

			try {
				accessProvider.writeArchiverRunStatistic(getRunStatistics(data.getId(), result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount(), 
						 									result.getProcessedAttachmentCount(), elapsedTimeMillis, true, data.getArchive()));
			} catch(LorleRoDataAccessException e1) {
				logger.error(e1.getMessage(), e1);
				logger.error(String.format("Could not write statistics for data  '%s', '%s'!", emailArchiverDataId, data.getName()));
			}
			
			exitMsg = INTERRUPT;
		} catch(LorleRoArchiverException e) {
			
			// The error log is written only when the exception asks for it. After that, the
			// scheduler is deactivated only when the exception asks for that too and the import
			// mode is REPEATING.
			if(e.isWriteErrorLog()) {
				try {
					logger.info("Writing error log ...");
					accessProvider.writeErrorLog(emailArchiverDataId, data.getName(), e.getMessage(), e.getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), e.isStopScheduler());
				} catch(LorleRoDataAccessException e1) {
					logger.error(e1.getMessage(), e1);
					logger.error(String.format("Could not write error log for data  '%s', '%s'!", emailArchiverDataId, data.getName()));
				}
			}
			
			if(LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode()) && e.isStopScheduler()) {
				try {
					logger.info(String.format("Stopping scheduler for id '%s', name '%s' ...", emailArchiverDataId, data.getName()));
					
					accessProvider.deactivateArchiver(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
					
				} catch(LorleRoDataAccessException e1) {
					logger.error(e1.getMessage(), e1);
					logger.error(String.format("Could not stop scheduler for data  '%s', '%s'!", emailArchiverDataId, data.getName()));
					
					// If deactivation fails, the localized COULD_NOT_STOP_SCHEDULER text is
					// written to the error log with ERROR severity and the stop flag set.
					LorleRoArchiverErrorHelper errorHelper = new LorleRoArchiverErrorHelper("emailArchiverErrorTranslations.properties", locale);
					
					String error = errorHelper.getErrorTranslation(LorleRoEmailArchiverErrorConstants.COULD_NOT_STOP_SCHEDULER);
					
					try {
						accessProvider.writeErrorLog(emailArchiverDataId, data.getName(), error, LorleRoArchiverException.SEVERITY.ERROR.toString(), 
							LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), true);
					} catch(LorleRoDataAccessException e2) {
						logger.error(e2.getMessage(), e2);
						logger.error(String.format("Could not write error log for data  '%s', '%s'!", emailArchiverDataId, data.getName()));
					}
				}
			}
			
			exitMsg = ERROR_PREFIX + e.getMessage();
		} finally {
			// must disconnect when finished
			if(accessProvider != null) {
				accessProvider.disconnect();
			}
		}
		
		// The early returns above never reach this line; they have already printed their error
		// through exitError.
		printEncoded(exitMsg);
	}
	
	/**
	 * Packs the worker counts and run time into a statistics record tagged with the EMAIL archiver
	 * type; callers pass data.getId() as the id.
	 */
	private static LorleRoArchiverRunStatistics getRunStatistics(String emailArchiverDataId, Long successCount, Long errorCount, Long failedAfterArchiveCount, Long processedAttachmentCount, Long runTime, boolean wasInterrupted, String archive) {
		
		LorleRoArchiverRunStatistics stats = new LorleRoArchiverRunStatistics();
		stats.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
		stats.setDataId(emailArchiverDataId);
		stats.setErrorCount(errorCount);
		stats.setFailedAfterArchiveCount(failedAfterArchiveCount);
		stats.setSuccessCount(successCount);
		stats.setRunTime(runTime);
		stats.setWasInterrupted(wasInterrupted);
		stats.setProcessedAttachmentCount(processedAttachmentCount);
		stats.setArchive(archive);
		
		return stats;
	}
	
	/**
	 * Only prints the message and does not end the process; each caller returns on its own
	 * afterwards.
	 */
	private static void exitError(String msg) {
		printEncoded(ERROR_PREFIX + msg);		
	}
	
	private static void printEncoded(String strToPrint) {
		// getBytes uses the platform default charset. The Base64 text keeps the output line free
		// of spaces and line breaks.
		String enc = Base64.getEncoder().encodeToString(strToPrint.getBytes());
		System.out.println(PRINT_PREFIX + enc);
	}
}
