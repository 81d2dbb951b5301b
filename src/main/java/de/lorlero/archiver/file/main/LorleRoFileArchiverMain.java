/*
 * Runs one file-archiver job as a child process that talks to its caller over standard input and
 * output. It reads four Base64-wrapped JSON string values (token, archiver data id, server
 * directory, queue-only flag), sends back RETRIEVE, and then authenticates, loads the archiver
 * data and its queue, and hands them to the worker. Run statistics and error logs go through the
 * same data-access provider, which is disconnected at the end. The last thing printed is one
 * encoded status line: success, interrupt or an error message. Debug switches read from the server
 * directory can force a connection failure or a missing-data path.
 */
package de.lorlero.archiver.file.main;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverRunStatistics;
import de.applord.lorlero.api.types.archiver.LorleRoFileArchiverData;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.dms.LorleRoPropertyProvider;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.exception.LorleRoDataAccessException;
import de.lorlero.archiver.file.debug.LorleRoFileArchiverDebug;
import de.lorlero.archiver.file.error.LorleRoFileArchiverErrorConstants;
import de.lorlero.archiver.file.worker.LorleRoFileArchiverWorker;
import de.lorlero.archiver.file.worker.LorleRoFileArchiverWorkerResult;
import de.lorlero.archiver.main.LorleRoArchiverMain;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the file archiver
 */
public class LorleRoFileArchiverMain extends LorleRoArchiverMain {

  private static Logger logger = LoggerFactory.getLogger(LorleRoFileArchiverMain.class);

  /**
   * printEncoded writes this marker in front of the Base64 payload on every reply line.
   */
  public static final String PRINT_PREFIX = "lorleRoFileArchiverOutput: ";

  /**
   * Input protocol: every value is one whitespace-free token holding Base64 of a JSON string. The
   * first value must arrive within READ_TIMEOUT, and the others follow until a DATA_SENT token.
   */
  public static void main(String[] args) {

    setAndCleanTempDir(logger);

    Scanner scanner = new Scanner(System.in, "UTF-8");

    Long startTime = null;
    String token = null;
    String fileArchiverDataId = null;
    String serverDir = null;
    Boolean onlyProcessQueue = null;
    LorleRoFileArchiverData data = null;
    LorleRoFileArchiverWorker worker = null;
    List<LorleRoArchiverQueue> queue = new ArrayList<LorleRoArchiverQueue>();

    LorleRoDataAccessProvider accessProvider = new LorleRoDataAccessProvider();
    String locale = null;
    ObjectMapper mapper = new ObjectMapper();

    String exitMsg = null;

    try {

      // The loop checks System.in.available() before hasNext() so that it never blocks. It waits
      // in 100 ms steps, so after 30 empty polls currentTimeout is 3000.
      Long currentTimeout = 0L;
      List<String> scannerList = new ArrayList<String>();
      boolean firstRetrieved = false;

      while (!firstRetrieved && currentTimeout < READ_TIMEOUT) {

        if (System.in.available() > 0 && scanner.hasNext()) {
          String first = scanner.next();
          if (first != null) {

            firstRetrieved = true;
            // Two decoding layers: Base64 to text, then a JSON string literal to its value. For
            // example, the text "abc" in quotes becomes abc, and a JSON null becomes Java null.
            String firstDec = new String(Base64.getDecoder().decode(first));
            firstDec = mapper.readValue(firstDec, String.class);

            scannerList.add(firstDec);

            logger.debug("First value retrieved.");
          }
        } else {

          // wait eventually until first line can be read
          // or read timeout kicks in
          Thread.sleep(100);
          currentTimeout += 100;
        }
      }

      // The counter only reaches READ_TIMEOUT when no value arrived. A successful read leaves it
      // below the limit and ends the loop.
      if (currentTimeout >= READ_TIMEOUT) {
        logger.error("Read timeout reached, exiting ...");
        exitError("Read timeout reached");
        return;
      }

      // Each of the remaining reads can block until input arrives. The DATA_SENT token itself is
      // not stored.
      while (scanner.hasNext()) {

        String tmp = scanner.next();
        if (tmp == null) {
          continue;
        }

        String dec = new String(Base64.getDecoder().decode(tmp));
        dec = mapper.readValue(dec, String.class);

        if (DATA_SENT.equals(dec)) {
          logger.debug("All data retrieved");
          break;
        }

        scannerList.add(dec);
      }

      // The first value plus three more makes four. A fifth value before DATA_SENT, or a missing
      // one, ends the run here.
      if (scannerList.size() != 4) {
        logger.error("Invalid parameter size retrieved, exiting ...");
        exitError("Invalid parameter size retrieved");
        return;
      }

      token = scannerList.get(0);
      logger.debug("Token retrieved.");

      fileArchiverDataId = scannerList.get(1);
      logger.debug(String.format("FileArchiverDataId retrieved: %s", fileArchiverDataId));

      serverDir = scannerList.get(2);
      logger.debug(String.format("ServerDir retrieved: %s", serverDir));

      // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
      // gives false. That is why this flag needs no null check below.
      onlyProcessQueue = Boolean.valueOf(scannerList.get(3));
      logger.debug(String.format("OnlyProcessQueue retrieved: %s", onlyProcessQueue));

      logger.debug(String.format("Sending %s to caller ...", RETRIEVE));
      // The acknowledgement goes out before any authentication or archiving starts.
      printEncoded(RETRIEVE);

      // print always to console
      System.out.flush();

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      // The reason is printed before System.exit(1) stops the JVM, so the caller still receives
      // it.
      exitError(e.getMessage());
      System.exit(1);
    } finally {
      scanner.close();
    }

    // A JSON null value in the input reaches this point. Each check prints its error and stops.
    if (token == null) {
      logger.error("Token is null, exiting ...");
      exitError("Token is empty");
      return;
    }

    if (fileArchiverDataId == null) {
      logger.error("FileArchiverDataId is null, exiting ...");
      exitError("FileArchiverDataId is empty");
      return;
    }

    if (serverDir == null) {
      logger.error("ServerDir is null, exiting ...");
      exitError("ServerDir is empty");
      return;
    }

    // Debug settings are read once, from serverDir/archiver/file_debug.properties. If that file is
    // missing, every debug check below returns false.
    LorleRoFileArchiverDebug debug = new LorleRoFileArchiverDebug(serverDir);

    try {

      locale = LorleRoPropertyProvider.getLocale(serverDir);

      if (debug.debugPropertySet(LorleRoFileArchiverDebug.DEBUG_TYPE.CONNECT_ERROR)) {
        // This simulates a connection failure. It takes the data-access catch below, and the
        // status becomes ERROR_PREFIX plus "Debug".
        throw new LorleRoDataAccessException("Debug");
      }

      accessProvider.authenticate(token, serverDir);

      data = accessProvider.getFileArchiverData(fileArchiverDataId);
      if (debug.debugPropertySet(LorleRoFileArchiverDebug.DEBUG_TYPE.NO_IMPORTER_FOUND)) {
        data = null;
      }

      // Returning here skips the final printEncoded, since exitError already printed the status.
      // The finally block still disconnects.
      if (data == null) {
        logger.error(String.format("File archiver data for id '%s' not found!", fileArchiverDataId));
        exitError(String.format("File archiver data for id '%s' not found", fileArchiverDataId));
        return;
      }

      if (!accessProvider.isWorkzEnabled()) {
        // LorleRoArchiverException cannot be a subtype of the two exceptions caught before it,
        // because its catch would then be unreachable. So it always lands in the third handler,
        // where its flags decide the error log and the scheduler stop.
        throw new LorleRoArchiverException("WORKZ IS NOT ENABLED!", true, false, LorleRoArchiverException.SEVERITY.FATAL.toString());
      }

      accessProvider.selectArchive(data.getArchive());

      queue = accessProvider.getArchiverQueue(fileArchiverDataId);
      logger.info(String.format("Archiver queue with %s entries retrieved for archiver data '%s', '%s'", queue.size(), fileArchiverDataId, data.getName()));

      // Keyed by object id: if two queue entries share an id, only the later one is kept.
      Map<String, LorleRoArchiverQueue> queueMap = new HashMap<String, LorleRoArchiverQueue>();
      for (LorleRoArchiverQueue q : queue) {
        queueMap.put(q.getObjectId(), q);
      }

      logger.info(String.format("Starting process for archiver data '%s', '%s'", fileArchiverDataId, data.getName()));

      worker = new LorleRoFileArchiverWorker(data, locale, accessProvider, serverDir, onlyProcessQueue, queueMap, debug);

      // Elapsed time is taken with nanoTime and divided by 1,000,000, so 2,500,000,000 ns gives
      // 2500 ms.
      startTime = System.nanoTime();
      worker.archiveFiles();

      long elapsedTime = System.nanoTime() - startTime;
      long elapsedTimeMillis = elapsedTime / 1000000;

      LorleRoFileArchiverWorkerResult result = worker.getResult();

      logger.info(String.format("Process for archiver data '%s', '%s' sucessfully finished, successful files: %s, failed files: %s, failed files after archiving: %s!", fileArchiverDataId, data.getName(), result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount()));

      try {
        // A failure to write statistics is only logged, and the run is still reported as SUCCESS.
        accessProvider.writeArchiverRunStatistic(getRunStatistics(data.getId(), result.getErrorCount(), result.getActionAfterArchiveErrorCount(), result.getSuccessCount(), elapsedTimeMillis, false, data.getArchive()));
      } catch (LorleRoDataAccessException e) {
        logger.error(String.format("Could not write statistics for data  '%s', '%s'!", fileArchiverDataId, data.getName()));
      }

      exitMsg = SUCCESS;

    } catch (LorleRoDataAccessException e) {
      logger.error(e.getMessage(), e);
      exitMsg = ERROR_PREFIX + e.getMessage();
    } catch (LorleRoArchiverInterruptedException e) {

      // An interrupted run still records statistics, with wasInterrupted set to true, and reports
      // INTERRUPT instead of an error.
      long elapsedTime = System.nanoTime() - startTime;
      long elapsedTimeMillis = elapsedTime / 1000000;

      LorleRoFileArchiverWorkerResult result = worker.getResult();
      logger.info(String.format("Process for archiver data '%s', '%s' INTERRUPTED, successful files: %s, failed files: %s, failed files after archiving: %s!", fileArchiverDataId, data.getName(), result.getSuccessCount(), result.getErrorCount(), result.getActionAfterArchiveErrorCount()));

      try {
        accessProvider.writeArchiverRunStatistic(getRunStatistics(data.getId(), result.getErrorCount(), result.getActionAfterArchiveErrorCount(), result.getSuccessCount(), elapsedTimeMillis, true, data.getArchive()));
      } catch (LorleRoDataAccessException ee) {
        logger.error(ee.getMessage(), ee);
        logger.error(String.format("Could not write statistics for data  '%s', '%s'!", fileArchiverDataId, data.getName()));
      }
      exitMsg = INTERRUPT;
    } catch (LorleRoArchiverException e) {

      if (e.isWriteErrorLog()) {
        try {
          logger.info(String.format("Writing error log for archiver data '%s', '%s' ...", fileArchiverDataId, data.getName()));
          accessProvider.writeErrorLog(fileArchiverDataId, data.getName(), e.getMessage(), e.getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString(), e.isStopScheduler());
        } catch (LorleRoDataAccessException ee) {
          logger.error(ee.getMessage(), ee);
          logger.error(String.format("Could not write error log for data  '%s', '%s'!", fileArchiverDataId, data.getName()));
        }
      }

      // The scheduler is deactivated only when the import mode is REPEATING and the exception asks
      // for a stop. If deactivation fails, a translated COULD_NOT_STOP_SCHEDULER entry is logged
      // with severity ERROR instead.
      if (LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode()) && e.isStopScheduler()) {
        try {
          logger.info(String.format("Stopping scheduler for id '%s', name '%s' ...", fileArchiverDataId, data.getName()));
          accessProvider.deactivateArchiver(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
        } catch (LorleRoDataAccessException ee) {
          logger.error(ee.getMessage(), ee);
          logger.error(String.format("Could not stop scheduler for data  '%s', '%s'!", fileArchiverDataId, data.getName()));

          LorleRoArchiverErrorHelper errorHelper = new LorleRoArchiverErrorHelper("fileArchiverErrorTranslations.properties", locale);
          String error = errorHelper.getErrorTranslation(LorleRoFileArchiverErrorConstants.COULD_NOT_STOP_SCHEDULER);

          try {
            accessProvider.writeErrorLog(fileArchiverDataId, data.getName(), error, LorleRoArchiverException.SEVERITY.ERROR.toString(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString(), true);
          } catch (LorleRoDataAccessException eee) {
            logger.error(eee.getMessage(), eee);
            logger.error(String.format("Could not write error log for data  '%s', '%s'!", fileArchiverDataId, data.getName()));
          }

        }
      }

      exitMsg = ERROR_PREFIX + e.getMessage();
    } finally {
      if (accessProvider != null) {
        // This runs on every way out of the try, including the early return for missing archiver
        // data.
        accessProvider.disconnect();
      }
    }

    // exitMsg holds SUCCESS, INTERRUPT or ERROR_PREFIX plus the exception message, depending on
    // which path finished the try.
    printEncoded(exitMsg);
  }

  /**
   * Bundles one run's counts, its runtime in milliseconds and the interruption flag into a
   * statistics record. The archiver type is always FILE.
   */
  private static LorleRoArchiverRunStatistics getRunStatistics(String fileArchiverDataId, Long errorCount, Long failedAfterArchiveCount, Long successCount, Long runTime, boolean wasInterrupted, String archive) {

    LorleRoArchiverRunStatistics stats = new LorleRoArchiverRunStatistics();
    stats.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
    stats.setDataId(fileArchiverDataId);
    stats.setErrorCount(errorCount);
    stats.setFailedAfterArchiveCount(failedAfterArchiveCount);
    stats.setSuccessCount(successCount);
    stats.setRunTime(runTime);
    stats.setWasInterrupted(wasInterrupted);
    stats.setArchive(archive);

    return stats;
  }

  /**
   * Error replies use the same encoded line format as normal replies, with ERROR_PREFIX in front
   * of the message.
   */
  private static void exitError(String msg) {
    printEncoded(ERROR_PREFIX + msg);
  }

  private static void printEncoded(String strToPrint) {
    // getBytes uses the platform default charset. For example, "abc" encodes to "YWJj", and
    // println ends each reply with a line separator.
    String enc = Base64.getEncoder().encodeToString(strToPrint.getBytes());
    System.out.println(PRINT_PREFIX + enc);
  }

}
