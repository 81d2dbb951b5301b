package de.lorlero.archiver.file.worker;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverClassifyData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoFileArchiverData;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverException.SEVERITY;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.exception.LorleRoDataAccessException;
import de.lorlero.archiver.file.debug.LorleRoFileArchiverDebug;
import de.lorlero.archiver.file.debug.LorleRoFileArchiverDebug.DEBUG_TYPE;
import de.lorlero.archiver.worker.LorleRoArchiverWorker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for archive files in filesystem. Takes {@link LorleRoFileArchiverData} for files to be archived and performs archiving on filesystem
 * 
 **/
public class LorleRoFileArchiverWorker extends LorleRoArchiverWorker  {
	
	// ------- Attributes --------
	private static Logger logger = LoggerFactory.getLogger( LorleRoFileArchiverWorker.class );

	/**
	 * Translation file name (in classpath)
	 */
	public static final String TRANSLATION_FILE = "fileArchiverErrorTranslations.properties";
	
	private static final String ERROR_FILE_EXTENSION = ".error";
	
	/**
	 * {@link LorleRoFileArchiverData} to be processed
	 */
	private LorleRoFileArchiverData data = null;
	
	/**
	 * Error counter (increased in case of an error processing a file)
	 */
	private Long fileErrorCounter = 0l;

	/**
	 * Error counter at the action after the file has been archived
	 */
	private Long fileErrorAtActionAfterArchivingCounter = 0l;
	
	/**
	 * Success counter (increased after a file has been cprocessed successfully)
	 */
	private Long fileSuccessCounter = 0l;
	
	/**
	 * Processed file count (increased for every file, irrespective if it is successfully or not)
	 *  Used to decide if IMPORT_MODE is repeating and batch count has been reached
	 */
	private Long processedFileCount = 0l;
	
	/**
	 * Contains data to initiate errors for debugging  
	 */
	private LorleRoFileArchiverDebug debug;
	
	/**
	 * Set with file extensions which should be skipped
	 */
	private Set<String> fileExtensionSetToSkip = null;
	
	// ----------- Public Methods ---------------
	public LorleRoFileArchiverWorker(LorleRoFileArchiverData data, String locale, LorleRoDataAccessProvider accessProvider, String serverDir, boolean onlyProcessQueue, Map<String, LorleRoArchiverQueue> fileQueueMap, LorleRoFileArchiverDebug debug) {
		// The error helper resolves messages from TRANSLATION_FILE in the given locale.
		super(new LorleRoArchiverErrorHelper(TRANSLATION_FILE, locale), accessProvider, serverDir, onlyProcessQueue, fileQueueMap);
		this.data = data;
		this.debug = debug;
		initFileExtensionSet();
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	private void initFileExtensionSet() {
		fileExtensionSetToSkip = new HashSet<String>();
		// Files renamed after a failed delete or move end with this extension, so they are skipped
		// on later runs.
		fileExtensionSetToSkip.add(ERROR_FILE_EXTENSION);
	}
	
	/**
	 * Returnes {@link LorleRoFileArchiverWorkerResult} with the result of the worker execution
	 */
	public LorleRoFileArchiverWorkerResult getResult() {
		// The result holds a snapshot of the three counters at the time of the call.
		return new LorleRoFileArchiverWorkerResult(fileSuccessCounter, fileErrorCounter, fileErrorAtActionAfterArchivingCounter);
	}
	
	/**
	 * Performs the whole archiving process for the {@link LorleRoFileArchiverData} passed in the constructor
	 * @throws LorleRoArchiverException
	 * @throws LorleRoArchiverInterruptedException 
	 */
	public void archiveFiles() throws LorleRoArchiverException, LorleRoArchiverInterruptedException {
		String scanInputFolder = null;
		try {
			// initial sleep for debugging
			if (debug.getSleep() != null) {
				logger.debug(String.format("DEBUG: sleeping for %s seconds ...", debug.getSleep()));
				// The debug sleep value is in seconds.
				Thread.sleep(debug.getSleep().longValue() * 1000L);
			}
			
			// check required attributes
			checkRequiredFileDataAttributes(data);
			// Write permission on the data folder (and its subfolders) is needed only when files
			// are deleted or moved out of it.
			boolean checkWrite = LorleRoFileArchiverData.ACTION_AFTER_READING.DELETE.toString().equals(data.getActionAfterReading()) ||
								 LorleRoFileArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading()); 
			File dataFolder = new File(data.getFolder());
			
			// Check data folder and permissions
			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
			checkFolderAndPermissions(dataFolder, checkWrite, LorleRoFileArchiverDebug.FOLDER_TYPE.DATA);
			
			// check subfolders
			if (data.getIncludeSubFolders()) {
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				// Every subfolder is checked up front, before any file is processed.
				checkSubFolders(dataFolder, checkWrite);
			}
			
			// check move folder if it is configured for move
			if (LorleRoFileArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				checkFolderAndPermissions(new File(data.getMoveFolder()), true, LorleRoFileArchiverDebug.FOLDER_TYPE.MOVE);
			}
			
			//check scanInput if needed
			if (LorleRoArchiverData.ARCHIVE_PROCESS.SCANINPUT.toString().equals(data.getArchiveProcess())) {
				// The scanInput folder must be writable, because files are copied into it.
				scanInputFolder = getScanInputFolder(data.getScanInputId());
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				checkFolderAndPermissions(new File(scanInputFolder), true, LorleRoFileArchiverDebug.FOLDER_TYPE.SCANINPUT);
			}
			
			// check queue
			String subFolderStructure = File.separator;
			// This runs before the empty-queue check below, so a queue that held only stale
			// entries counts as empty.
			checkQueue();
			
			// process folder (and subfolders)  
			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
			// In queue-only mode with no remaining entries, the folders are not even listed.
			if (onlyProcessQueue && queueMap.isEmpty()) {
				// only queue is processed and queue is empty -> nothing to do
				logger.info(String.format("Only queue is processed and queue is empty for data id %s, name %s. Exiting ...", data.getId(), data.getName())); 
			}
			else {
				processFolder(dataFolder, scanInputFolder, subFolderStructure);
				// This only logs. The batch stop itself happens in processFolder.
				if (LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode()) && processedFileCount >= data.getBatchCount()) {
					logger.info(String.format("Batch count (%s) reached for data id %s, name %s.", data.getBatchCount(), data.getId(), data.getName()));
				}
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Archiver and interruption exceptions pass through unchanged. Any other exception is
			// wrapped with ERROR severity.
			if (e instanceof LorleRoArchiverException) throw (LorleRoArchiverException)e;
			else if (e instanceof LorleRoArchiverInterruptedException) throw (LorleRoArchiverInterruptedException)e;
			else throw new LorleRoArchiverException(e, SEVERITY.ERROR.toString());
		}
	}
	
	// ------------ Private Methods ---------------	
	/**
	 * Checks queue entries for existence of their file and matching file hash
	 * Entries that no longer match are deleted from the queue
	 * @throws Exception 
	 */
	private void checkQueue() throws Exception {
		logger.debug(String.format("Checking queue for data id %s, name %s.", data.getId(), data.getName()));	
		// Each queue id maps to its log reason. An empty string means the entry is kept.
		List<LorleRoArchiverQueue> listToDelete = new ArrayList<LorleRoArchiverQueue>(); 
		Map<String, String> addInfoMap = new HashMap<>();
		// Entries are only collected while iterating queueMap.values(). They are removed in the
		// second loop, so the map is not modified during the iteration.
		for (LorleRoArchiverQueue queue : queueMap.values()) {
			String additionalInfo = "";
			String filePath = queue.getFileName();
			// check file of the queue entry
			File f = new File(filePath);
			if (!f.exists()) {
				listToDelete.add(queue);		
				additionalInfo = " (not existing)";
			}
			else if (f.isDirectory()) {
				listToDelete.add(queue);
				additionalInfo = " (is folder)";
			}
			else {
				// check if file hash equals object id
				String hash = getFileHash(filePath);
				if (!hash.equals(queue.getObjectId())) {
					listToDelete.add(queue);
					additionalInfo = String.format(" (File hash [%s] does not equal object id [%s])", hash, queue.getObjectId());
				}
			}
			addInfoMap.put(queue.getId(), additionalInfo);
		}
		
		// delete not existing and not equal files from queue
		for (LorleRoArchiverQueue queue : listToDelete) {
			String addInfo = "";
			if (addInfoMap.containsKey(queue.getId())) {
				addInfo = addInfoMap.get(queue.getId());
			}
			logger.info(String.format("Queue file '%s' in state %s (docId: %s) is no longer existing%s, deleting queue entry ... Data id %s, name %s.", 
					getFileNameForLog(queue.getFileName()), queue.getState(), queue.getDocId() == null ? "empty" : queue.getDocId(), addInfo, data.getId(), data.getName()));
			dataAccessProvider.deleteArchiverQueueEntry(queue.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
			// The map is keyed by object id, not by queue id, so the entry is removed with the
			// object id.
			queueMap.remove(queue.getObjectId());
		}
		addInfoMap.clear();
		logger.debug(String.format("Finished checking queue for data id %s, name %s.", data.getId(), data.getName()));
	}
	
	/**
	 * Checks if file should be skipped
	 * skip = true if
	 * - file has file extension in fileExtensionSetToSkip or
	 * - only the queue is processed and file is not in queue 
	 * @param file - file name
	 * @param fullFileName - full file name including path
	 * @return true if the file should be skipped
	 */
	private boolean skipFile(String file, String fullFileName) {
		boolean skip = false;
		// Matching is a plain suffix test, so "x.pdf.error" is skipped, while "x.error.pdf" is
		// not.
		for (String ext : fileExtensionSetToSkip) {
			if (file.endsWith(ext)) {
				skip = true;
				break;
			}
		}
		// In queue-only mode, the full path must equal the stored file name exactly. That path is
		// built as absolute folder path + separator + name.
		if (onlyProcessQueue) {
			// check if in queue
			boolean entryFound = false;
			for (LorleRoArchiverQueue q : queueMap.values()) {
				if (fullFileName.equals(q.getFileName())) {
					entryFound = true;
					break;
				}
			}
			if (!entryFound) {
				logger.debug(String.format("File %s will be skipped (only queue is processed and file is not in queue). Data id: %s, name: %s.", 
						getFileNameForLog(fullFileName), data.getId(), data.getName()));
				skip = true;
			}
		}
		return skip;
	}
	
	/**
	 * Recursively processes the folder and subfolders for the {@link LorleRoFileArchiverData} passed in the constructor
	 * @param folder - folder containing files to be processes
	 * @param scanInputFolder - scanInput folder, null if scanInput is not used
	 * @param subFolderStructure - current subfolder of the data folder
	 * @throws LorleRoArchiverException
	 * @throws LorleRoArchiverInterruptedException 
	 */
	private void processFolder(File folder, String scanInputFolder, String subFolderStructure) throws LorleRoArchiverException, LorleRoArchiverInterruptedException {
		// In REPEATING mode, once the batch count is reached this returns before listing the
		// folder. That stops the recursion into the remaining subfolders as well.
		if (LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode()) && processedFileCount >= data.getBatchCount()) {
			return;
		}
		checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
		logger.debug(String.format("Processing folder %s for data with id %s and name %s ...", getFileNameForLog(folder.getAbsolutePath()), data.getId(), data.getName()));
		String[] files = folder.list(new FilenameFilter() {
			  @Override
			  public boolean accept(File current, String name) {
			    return new File(current, name).isFile();
			  }
			});
		// File.list returns null on an I/O error or when the path is not a directory. In that case
		// no files are processed, but subfolders are still visited.
		if (files != null) {
			for (String f : files) {
				String fullFileName = folder.getAbsolutePath() + File.separator + f;
				// skip file if needed
				if (!skipFile(f, fullFileName)) {
					String fileHash = getFileHash(fullFileName);
					// check if file is in queue
					LorleRoArchiverQueue queue = null;
					if (queueMap.containsKey(fileHash)) {
						queue = queueMap.get(fileHash);
					}
					checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
					processFile(folder, fullFileName, scanInputFolder, subFolderStructure, queue, fileHash);
					// Every file handed to processFile is counted, whether or not it succeeded,
					// because processFile swallows non-fatal errors. Skipped files are not
					// counted.
					processedFileCount++;
					if (LorleRoArchiverData.IMPORT_MODE.REPEATING.toString().equals(data.getImportMode()) && processedFileCount >= data.getBatchCount()) {
						// The keep-alive check is left out for the file that completes the batch.
						break;
					}
					checkKeepAlive();
				}
				else {
					logger.debug(String.format("File '%s' is skipped (due to file extension). Data id: %s, name: %s", f, data.getId(), data.getName()));
				}
			}
		}
		logger.debug(String.format("Folder %s for data with id %s and name %s: %s files processed.", getFileNameForLog(folder.getAbsolutePath()), data.getId(), data.getName(), processedFileCount));
		// process subdirectories if configured
		if (data.getIncludeSubFolders()) {
			String[] directories = getSubDirectories(folder);
			if (directories != null && directories.length != 0) {
				// subdirectories found
				logger.debug(String.format("Subdirectories for folder %s found, processing ... Data id %s, name %s.", 
						getFileNameForLog(folder.getAbsolutePath()), data.getId(), data.getName()));
				for (String dir : directories) {
					File dirFile = new File(folder + File.separator + dir);
					// The structure grows by one folder per level. For example, with data folder
					// /in and file /in/a/b/x.pdf, it goes from "/" to "/a/" to "/a/b/". The move
					// action later mirrors this below the move folder.
					String newSubFolderStructure = subFolderStructure + dirFile.getName() + File.separator;
					processFolder(dirFile, scanInputFolder, newSubFolderStructure);
				}
			}
		}
	}
	
	/**
	 * Process the single file passed in f
	 * @param folder - current data folder
	 * @param file - file to be processed, full name
	 * @param scanInputFolder - scanInput folder, null if scanInput is not used
	 * @param subFolderStructure - current subfolder of the data folder
	 * @param queue - queue entry for this file, null if no entry is found for this file
	 * @param fileHash - unique id (hash code) for the file
	 * @throws LorleRoArchiverException
	 * @throws LorleRoArchiverInterruptedException 
	 */
	private void processFile (File folder, String file, String scanInputFolder, String subFolderStructure, LorleRoArchiverQueue queue, String fileHash) throws LorleRoArchiverException, LorleRoArchiverInterruptedException {
		try {
			logger.debug(String.format("Starting to process file '%s' ... Data id: %s, name: %s", file, data.getId(), data.getName()));
			File f = new File(file);
			// check if all file attributes are ok (exists, file size ...)
			checkFileAndPermissions(f);
			
			// archive and classify
			if (LorleRoArchiverData.ARCHIVE_PROCESS.CLASSIFY.toString().equals(data.getArchiveProcess())) {
				String docId = null;
				if (queue == null) {
					docId = archiveFile(folder, file);
					// save queue entry
					queue = new LorleRoArchiverQueue();
					queue.setArchiverId(data.getId());
					queue.setDocId(docId);
					queue.setFileName(file);
					queue.setInitialComment(new File(file).getName());
					queue.setObjectId(fileHash);
					queue.setState(LorleRoArchiverQueue.FILE_ARCHIVER_STATE.ARCHIVED.toString());
					queue.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
					// The queue entry is stored in ARCHIVED state before classification starts. If
					// classification fails or the run is stopped, the next run finds this entry by
					// file hash and reuses its docId instead of archiving the file a second time.
					queue.setId(dataAccessProvider.createArchiverQueueEntry(queue));
				}
				else {
					docId = queue.getDocId();
				}
				
				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				// Only entries still in ARCHIVED state are classified. An entry already CLASSIFIED
				// by an earlier, stopped run skips straight to the action after reading.
				if (LorleRoArchiverQueue.FILE_ARCHIVER_STATE.ARCHIVED.toString().equals(queue.getState())) {
					String result = classifyFile(docId, folder, file);
					queue.setDocsId(result);
					queue.setState(LorleRoArchiverQueue.FILE_ARCHIVER_STATE.CLASSIFIED.toString());
					dataAccessProvider.updateArchiverQueueEntry(queue);
					checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				}
			}
			else if (LorleRoArchiverData.ARCHIVE_PROCESS.SCANINPUT.toString().equals(data.getArchiveProcess())) {
				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				// An existing queue entry means the copy was already made by an earlier run, so
				// the file is not copied to scanInput again.
				if (queue == null) {
					// copy file to scan input folder
					copyFileToScanInput(folder, f, scanInputFolder);
					// save queue entry
					queue = new LorleRoArchiverQueue();
					queue.setArchiverId(data.getId());
					queue.setFileName(file);
					queue.setInitialComment(new File(file).getName());
					queue.setObjectId(fileHash);
					queue.setState(LorleRoArchiverQueue.FILE_ARCHIVER_STATE.COPIED_TO_SCANINPUT.toString());
					queue.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
					queue.setId(dataAccessProvider.createArchiverQueueEntry(queue));
					checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				}
			}			
			// perform action after reading
			try {
				performActionAfterReading(folder, f, subFolderStructure);
			} catch (LorleRoArchiverException e) {
				// just count the errors at rename/delete
				fileErrorAtActionAfterArchivingCounter++;
				logger.error(e.getMessage(), e);
				try {
					renameFile(f, ERROR_FILE_EXTENSION);
				}
				catch (Exception e2) {
					logger.error(e2.getMessage(), e2);
				}
			} finally {
				// delete queue entry
				if (queue != null) {
					dataAccessProvider.deleteArchiverQueueEntry(queue.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				}
			}
			
			// This is reached even after a failed delete or move. Such a file counts both as a
			// success and in fileErrorAtActionAfterArchivingCounter.
			fileSuccessCounter++;
			logger.debug(String.format("File '%s' sucessfully processed! Data id: %s, name: %s", getFileNameForLog(file), data.getId(), data.getName()));
			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
		}
		catch (Exception e) {
			logger.error(String.format("Error processing file '%s'! Data id: %s, name: %s", getFileNameForLog(file), data.getId(), data.getName()));
			logger.error(e.getMessage(), e);
			fileErrorCounter++;
			// A stop-scheduler exception or an interruption ends the whole run, and the remaining
			// files are not processed. fileErrorCounter has already been increased for this file.
			if (e instanceof LorleRoArchiverException && ((LorleRoArchiverException)e).isStopScheduler()) {
				throw (LorleRoArchiverException)e;
			}
			else if (e instanceof LorleRoArchiverInterruptedException) {
				throw (LorleRoArchiverInterruptedException)e;
			}
			else {
				// else following exceptions: LorleRoArchiverException not stopping the scheduler, all other exceptions
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString());
				// in case of all these exceptions, goon with processing all other files
			}			
		}
	}
	
	/**
	 * Archive the file (archive function type)
	 * @param folder - folder the file is located on
	 * @param fileName - name of the file to be archived
	 * @return docId
	 * @throws LorleRoArchiverException
	 */
	private String archiveFile(File folder, String fileName) throws LorleRoArchiverException {
		String docId = null;
		try {
			String fName = new File(fileName).getName();
			// The debug flag simulates a data access failure, so it takes the same ERROR wrapping
			// as a real one.
			if (debug.debugPropertySet(DEBUG_TYPE.ARCHIVE_ERROR)) throw new LorleRoDataAccessException("Debug");
			docId = dataAccessProvider.archiveFile(fName, fileName, null, data.getFinalizeVersion());
			logger.debug(String.format("File %s archived - docId: %s. Data id: %s, name: %s", getFileNameForLog(fileName), docId, data.getId(), data.getName()));
		}
		catch (LorleRoDataAccessException e) {
			logger.error(e.getMessage(), e);
			throw new LorleRoArchiverException(e, SEVERITY.ERROR.toString());
		}
		return docId;
	}
	
	/**
	 * Classify the file (classify function type)
	 * @param docId - docId of the file to be classified
	 * @param folder - folder the file is located on
	 * @param fileName - name of the file to be classified
	 * @return docsId
	 * @throws LorleRoArchiverException
	 */
	private String classifyFile(String docId, File folder, String fileName) throws LorleRoArchiverException {
		String result = null;
		try {
			LorleRoArchiverClassifyData fileNameData = null;
			String fName = new File(fileName).getName();
			// The file name is set as a dynamic attribute only when an attribute id is configured.
			// Otherwise null is passed.
			if (data.getFileNameDynAttrId() != null) {
				// fileName needs to be set as dyn attribute
				fileNameData = new LorleRoArchiverClassifyData();
				fileNameData.setArchiverDataId(data.getId());
				fileNameData.setArchiverDataType(LorleRoArchiverClassifyData.ARCHIVER_DATA_TYPE.FILE.toString());
				fileNameData.setDynAttrId(data.getFileNameDynAttrId());
				fileNameData.setDynAttrValue(fName);
			}
			if (debug.debugPropertySet(DEBUG_TYPE.CLASSIFY_ERROR)) throw new LorleRoDataAccessException("Debug");
			result = dataAccessProvider.classifyFile(data.getId(), docId, fName, fileNameData);
			logger.debug(String.format("File %s with docId %s classified - docsId: %s. Data id: %s, name: %s", getFileNameForLog(fileName), docId, result, data.getId(), data.getName()));
		}
		catch (LorleRoDataAccessException e) {
			// By this point the file is already archived but has no docsId, so this is raised with
			// FATAL severity.
			logger.error(e.getMessage(), e);
			// file was archived but the docsId is unknown
			throwArchiverException("classifyError", new String[]{getFileNameForLog(fileName), docId}, true, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
		return result;
	}
	
	/**
	 * Copies the file to scanInput
	 * @param folder - folder the file is located on
	 * @param file - file to be copied
	 * @param scanInputFolder - scanInput folder
	 * @throws LorleRoArchiverException
	 */
	private void copyFileToScanInput(File folder, File file, String scanInputFolder) throws LorleRoArchiverException {
		String copyFileName = scanInputFolder + File.separator + file.getName();
		try {
			if (debug.debugPropertySet(DEBUG_TYPE.SCANINPUT_ERROR)) throw new IOException("Debug");
			File copyFile = new File(copyFileName);
			// An existing file in scanInput is not overwritten. The copy gets a counter suffix via
			// getUniqueFileName.
			if (copyFile.exists()) {
				// scanInput file exists, change file name
				copyFile = getUniqueFileName(copyFile);
			}
			FileUtils.copyFile(file, copyFile);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);	
			throwArchiverException("copyToScanInputError", new String[]{getFileNameForLog(file.getAbsolutePath()), scanInputFolder}, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
	}

	/**
	 * Performs the action after the file has been processed
	 * @param folder - folder of the source file
	 * @param file - source file
	 * @param subFolderStructure - subfolder of the data folder
	 * @throws LorleRoArchiverException
	 */
	private void performActionAfterReading(File folder, File file, String subFolderStructure) throws LorleRoArchiverException {
		// delete or move file
		if (LorleRoFileArchiverData.ACTION_AFTER_READING.DELETE.toString().equals(data.getActionAfterReading())) {
			try {
				logger.debug(String.format("Deleting file %s... Data id: %s, name: %s", getFileNameForLog(file.getAbsolutePath()), data.getId(), data.getName()));
				if (debug.debugPropertySet(DEBUG_TYPE.DELETE_ERROR)) throw new Exception("Debug");
				// A file that vanished before deletion is logged and treated as done, not as an
				// error.
				if (!file.exists()) {
					logger.debug(String.format("Can not delete file (no longer existing) %s ... Data id: %s, name: %s", 
							getFileNameForLog(file.getAbsolutePath()), data.getId(), data.getName()));
				}
				else {
					FileUtils.forceDelete(file);
					logger.info(String.format("File %s successfully deleted. Data id: %s, name: %s", getFileNameForLog(file.getAbsolutePath()), data.getId(), data.getName()));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throwArchiverException("fileDeleteError", new String[]{getFileNameForLog(file.getAbsolutePath())}, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}
		}
		else if (LorleRoFileArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
			// create folder if needed (in moveFolder, subfolder structure should be the same as in data folder)
			File moveFolder = new File(data.getMoveFolder() + subFolderStructure);
			if (!moveFolder.exists()) {
				// mkdirs also creates any missing parent folders of the mirrored structure.
				if (debug.debugPropertySet(DEBUG_TYPE.MOVE_FOLDER_CREATE_ERROR) || !moveFolder.mkdirs()) {
					throwArchiverException("createFolderError", new String[]{getFileNameForLog(moveFolder.getAbsolutePath())}, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
				}
			}
			// move file
			try {
				logger.debug(String.format("Moving file %s to folder %s ... Data id: %s, name: %s", getFileNameForLog(file.getAbsolutePath()), 
						getFileNameForLog(moveFolder.getAbsolutePath()), data.getId(), data.getName()));
				File moveFile = new File(moveFolder.getAbsolutePath() + File.separator + file.getName());
				// An existing target is not overwritten. A counter is added instead, for example
				// x.pdf becomes x_1.pdf.
				if (moveFile.exists()) {
					// exists, change file name
					moveFile = getUniqueFileName(moveFile);
				}
				// move file
				if (debug.debugPropertySet(DEBUG_TYPE.MOVE_ERROR)) throw new Exception("Debug");
				FileUtils.moveFile(file, moveFile);
				logger.debug(String.format("File %s successfully moved to %s. Data id: %s, name: %s", getFileNameForLog(file.getAbsolutePath()), 
						getFileNameForLog(moveFile.getAbsolutePath()), data.getId(), data.getName()));
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				throwArchiverException("fileMoveError", new String[]{getFileNameForLog(file.getAbsolutePath()), getFileNameForLog(moveFolder.getAbsolutePath())}, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}
		}
	}
	
	/**
	 * Creates unique file name by adding an counter number to the file name
	 * @param fileToCheck - file which name should be transformed to unique file name
	 * @return new file if no file already exists with the name otherwise the same file with a counter
	 */
	private File getUniqueFileName(File fileToCheck) {
		String fName = fileToCheck.getAbsolutePath();
		String fileType = getFileType(fileToCheck.getName());
		String fNameNoType = fName;
		if (fileType != null) {
			// The type is cut at the last dot, so "a.tar.gz" keeps "a.tar" as its base name.
			fNameNoType = fNameNoType.substring(0, fNameNoType.lastIndexOf('.'));
		}
		// check if file with this name exists , add counter if needed
		File fRename = new File(fNameNoType + (fileType == null ? "" : ("." + fileType)));
		Integer counter = 1;
		// check if renamed file exists, if yes -> increase counter
		while (fRename.exists()) {
			logger.debug(String.format("File with name %s already exists, increasing counter ... Data id: %s, name: %s", getFileNameForLog(fRename.getAbsolutePath()), 
					data.getId(), data.getName()));
			fRename = new File(fNameNoType + "_" + counter.toString() + (fileType == null ? "" : ("." + fileType)));
			counter++;
		}
		return fRename;
	}
	
	/**
	 * Renames a file with a different file name, checks if new file name already exists, adds a counter if needed
	 * @param f - file to be renamed
	 * @param fExtension - extension appended to the file name
	 * @throws LorleRoArchiverException 
	 */
	private void renameFile(File f, String fExtension) throws LorleRoArchiverException {
		String fName = f.getAbsolutePath();
		// check if file with this name exists , add counter if needed
		File fRename = new File(fName + fExtension);
		Integer counter = 1;
		// check if renamed file exists, if yes -> increase counter
		while (fRename.exists()) {
			logger.debug(String.format("File with name %s already exists, increasing counter ... Data id: %s, name: %s", getFileNameForLog(fRename.getAbsolutePath()), 
					data.getId(), data.getName()));
			fRename = new File(fName + "_" + counter.toString() + fExtension);
			counter++;
		}
		// rename file
		logger.debug(String.format("Renaming file %s to %s ... Data id: %s, name: %s", getFileNameForLog(f.getAbsolutePath()), 
				getFileNameForLog(fRename.getAbsolutePath()), data.getId(), data.getName()));
		// File.renameTo reports failure only through its return value, not by throwing.
		boolean result = f.renameTo(fRename);
		if (!result) {
			throwArchiverException("fileRenameError", new String[]{getFileNameForLog(fName), getFileNameForLog(fRename.getAbsolutePath())}, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		else {
			logger.debug(String.format("File %s successfully renamed to %s. Data id: %s, name: %s", getFileNameForLog(f.getAbsolutePath()), 
					getFileNameForLog(fRename.getAbsolutePath()), data.getId(), data.getName()));
		}
	}
	
	/**
	 * Gets a list of subfolders for a folder
	 * @param dir - folder to get subfolders for
	 * @return list with all subfolders
	 */
	private String[] getSubDirectories(File dir) {		
		return dir.list(new FilenameFilter() {
		  @Override
		  public boolean accept(File current, String name) {
		    return new File(current, name).isDirectory();
		  }
		});
	}

	/**
	 * Checks all subfolders of dataFolder recursively
	 * @param folder - data folder to be checked for subfolders
	 * @param checkWrite - check write permission
	 */
	private void checkSubFolders(File folder, boolean checkWrite) throws LorleRoArchiverException {
		// The check recurses to any depth, in the same order processFolder later visits the
		// folders.
		String[] directories = getSubDirectories(folder);
		if (directories != null) {
			for (String dir : directories) {
				File dirFile = new File(folder + File.separator + dir);
				checkFolderAndPermissions(dirFile, checkWrite, LorleRoFileArchiverDebug.FOLDER_TYPE.SUB);
				// subfolders within subfolder
				checkSubFolders(dirFile, checkWrite);
			}
		}
	}
	
	/**
	 * Checks all required attributes in {@link LorleRoFileArchiverData}
	 * @param data - instance of {@link LorleRoFileArchiverData} to be checked
	 * @throws LorleRoArchiverException 
	 */
	private void checkRequiredFileDataAttributes(LorleRoFileArchiverData data) throws LorleRoArchiverException {
		// checks common required attributes
		checkRequiredDataAttributes(data);
		checkRequiredValue("includeSubFolders", data.getIncludeSubFolders());
		checkRequiredValue("actionAfterReading", data.getActionAfterReading());
		if (LorleRoFileArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
			checkRequiredValue("moveFolder", data.getMoveFolder());
		}
	}
	
	/**
	 * Checks data folder or subfolder for existence and read permission, if checkWrite = true it checks also write permission
	 * For debugging an exception for a folder is triggered 
	 * @param folderFile - folder to be checked
	 * @param checkWrite - check write permission
	 * @param folderType - type of folder, needed for debugging
	 * @throws LorleRoArchiverException
	 */
	private void checkFolderAndPermissions(File folderFile, boolean checkWrite, LorleRoFileArchiverDebug.FOLDER_TYPE folderType) throws LorleRoArchiverException {
		// Existence is checked before read and write permission. A missing folder is reported as
		// not existing rather than as unreadable.
		if (!folderFile.exists() || !folderFile.isDirectory() || debug.debugPropertyForFolderSet(DEBUG_TYPE.FOLDER_NOT_EXISTING, folderType)) {
			throwArchiverException("folderNotExisting", new String[]{getFileNameForLog(folderFile.getAbsolutePath())}, 
					true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
		if (!folderFile.canRead() || debug.debugPropertyForFolderSet(DEBUG_TYPE.FOLDER_NO_READ_PERMISSIONS, folderType)) {
			throwArchiverException("folderNoReadPermissions", new String[]{getFileNameForLog(folderFile.getAbsolutePath())}, 
					true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
		// Without checkWrite, only the debug flag can trigger this error.
		if ((checkWrite && !folderFile.canWrite()) || debug.debugPropertyForFolderSet(DEBUG_TYPE.FOLDER_NO_WRITE_PERMISSIONS, folderType)) {
			throwArchiverException("folderNoWritePermissions", new String[]{getFileNameForLog(folderFile.getAbsolutePath())}, 
					true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
	}
	
	/**
	 * Checks the file for existence, read permission, write permission and file size
	 * For debugging an exception for a file is triggered  
	 * @param f - file to be checked
	 * @throws LorleRoArchiverException
	 */
	private void checkFileAndPermissions(File f) throws LorleRoArchiverException {
		// The checks run in order: existence, read, write, size. Only the first failing check is
		// reported.
		if (!f.exists() || f.isDirectory() || debug.debugPropertySet(DEBUG_TYPE.FILE_NOT_EXITING))  {
			throwArchiverException("fileNotExisting", new String[]{getFileNameForLog(f.getAbsolutePath())}, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		if (!f.canRead() || debug.debugPropertySet(DEBUG_TYPE.FILE_NO_READ_PERMISSIONS))  {
			throwArchiverException("fileNoReadPermissions", new String[]{getFileNameForLog(f.getAbsolutePath())}, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		// Write permission on the file is required regardless of the configured action after
		// reading.
		if (!f.canWrite() || debug.debugPropertySet(DEBUG_TYPE.FILE_NO_WRITE_PERMISSIONS))  {
			throwArchiverException("fileNoWritePermissions", new String[]{getFileNameForLog(f.getAbsolutePath())}, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		// get file size in mb, check against configured file size limit
		Long fileSizeMb = f.length() / 1024 / 1024; 
		if (fileSizeMb > FILE_SIZE_LIMIT || debug.debugPropertySet(DEBUG_TYPE.FILE_SIZE_EXCEEDED)) {
			throwArchiverException("fileSizeExceeded", new String[]{getFileNameForLog(f.getAbsolutePath()), FILE_SIZE_LIMIT.toString()}, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		
	}

		@Override
		protected String getDataId() {
			// data may be null here, so a null id is returned instead of dereferencing it.
			return data == null ? null : data.getId();
		}

		@Override
		protected String getDataName() {
			return data == null ? null : data.getName();
		}
		
		@Override
		protected String getPrintPrefix() {
			return "lorleRoFileArchiverOutput: ";
		}
	
}
