/*
 * Archives mail from an IMAP mailbox or a Microsoft 365 mailbox, reached through Microsoft Graph,
 * either into a document store or by copying attachments into a scan-input folder. archiveEmails
 * checks the settings and connects, then drops queue entries whose .eml file is missing or
 * changed. It replays the remaining queue and, unless only the queue is to be processed, fetches
 * new mail. Each fetched message is written to an .eml file in a per-archiver work directory and
 * filtered by its attachments. The configured mailbox action runs, a queue entry is written, and
 * the message goes to internalArchiveEmail. That method moves the email and attachment queue
 * entries through states and saves each state before the next step, so a later run skips finished
 * steps. It then deletes the work files and the email's queue entry. Success, error and attachment
 * counters are shared by all these paths and read through getResult.
 */
package de.lorlero.archiver.email.worker;

import com.google.gson.Gson;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody;
import com.sun.mail.imap.IMAPFolder;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverClassifyData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverAttachmentData;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverClassifyResult;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverImapConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverM365Connection;
import de.applord.lorlero.api.types.archiver.EcoMailFolder;
import de.applord.mail.EcoMailHelper;
import de.applord.mail.data.EcoMailImapPop3Connection;
import de.applord.mail.data.EcoMailM365Connection;
import de.applord.mail.exception.EcoMailM365InvalidAllowPublicClientException;
import de.applord.mail.exception.EcoMailM365MissingPermissionsException;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.dms.LorleRoPropertyProvider;
import de.lorlero.archiver.email.debug.LorleRoEmailArchiverDebug;
import de.lorlero.archiver.email.debug.LorleRoEmailArchiverDebug.DEBUG_TYPE;
import de.lorlero.archiver.email.mimeparser.MimeMessageConverter;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.exception.LorleRoDataAccessException;
import de.lorlero.archiver.worker.LorleRoArchiverWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.activation.MimeType;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.util.MimeMessageParser;
import org.apache.tika.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The email archiver worker
 */
public class LorleRoEmailArchiverWorker extends LorleRoArchiverWorker {
	
	private static Logger logger = LoggerFactory.getLogger(LorleRoEmailArchiverWorker.class);
	
    /**
     * Name of the properties file the error helper loads; translation keys passed to
     * throwArchiverException and getErrorTranslation are resolved against it for the given locale.
     */
    public static final String TRANSLATION_FILE = "emailArchiverErrorTranslations.properties";
    /**
     * Header read with getHeader; a value is used only when the header occurs exactly once,
     * otherwise the message id stays null and later becomes the attrEmpty placeholder.
     */
    private static final String MSG_HEADER_MESSAGE_ID = "Message-ID";
    /**
     * Middle part of every stored attachment file name, built as id, this prefix and the sanitized
     * attachment name, separated by underscores.
     */
    public static final String EMAIL_ATTACHMENT_PREFIX = "lorleRoEmailArchiver";
	
	private LorleRoEmailArchiverData data = null;
	private LorleRoEmailArchiverConnection connection = null;
	/**
	 * Incremented once per email that fails during queue replay, MIME parsing or archiving;
	 * stop-scheduler failures are counted before they are rethrown.
	 */
	private Long emailErrorCounter = 0L;
	private Long emailSuccessCounter = 0L;
	/**
	 * Counts only failures of the mailbox action (mark read, mark deleted, move). Such emails are
	 * not added to emailErrorCounter and are not archived in this run.
	 */
	private Long emailErrorAtActionAfterArchivingCounter = 0L;
	/**
	 * Grows by the number of attachments sent to classification in classify mode, and by one per
	 * attachment copied in scan-input mode; it is never reset within a worker.
	 */
	private Long emailProcessedAttachmentCount = 0L;
	/**
	 * Translated placeholder used in logs and error messages whenever a message id or subject
	 * could not be read.
	 */
	private String attrEmpty = null;
	/**
	 * Cache from dynamic attribute id to its type name, filled lazily by isStringClassifyAttribute
	 * so each id is looked up through the data access provider at most once per worker.
	 */
	private Map<String, String> attrTypeMap = null;
	
	/**
	 * Mail session set by connectToImap; archiveImapEmails opens its store from it, and
	 * archiveEmails clears it in its finally block.
	 */
	private Session session = null;
	/**
	 * Graph client set by connectToM365 and used by all Microsoft 365 calls; cleared in the
	 * finally block of archiveEmails.
	 */
	private GraphServiceClient graphClient = null;
	private EcoMailHelper mailHelper = null;
	
	/**
	 * Graph message ids already handled while reading the current page: skipped mails, and mails
	 * marked read when the filter is not UNREAD. Reset at the start of archiveM365Emails and
	 * cleared whenever the page loop moves to the next link.
	 */
	private Set<String> manuallySkippedMails = null;
	/**
	 * Number of times the page loop followed a next link; it is only written to the debug log.
	 */
	private int manuallySkippedIterations;
	/**
	 * Top-level email queue entries keyed by object id, which is the hash of the saved .eml file.
	 */
	private Map<String, LorleRoArchiverQueue> emailQueue;
	/**
	 * Attachment queue entries grouped by the queue id (not the object id) of their parent email
	 * entry.
	 */
	private Map<String, List<LorleRoArchiverQueue>> attachmentQueue;
    
	LorleRoEmailArchiverDebug debug;
	
    /**
     * Constructor
     * 
     * @param data         The email archiver data
     * @param connection   The email server connection data
     * @param locale       The locale for translations
     * @param accessProvider The data access provider instance
     * @param serverDir      The server property directory
     * @param onlyProcessQueue If only queue should be processed
     * @param emailQueueMap    Queue map
     * @param debug 	   The debug data
     */
    public LorleRoEmailArchiverWorker(LorleRoEmailArchiverData data, LorleRoEmailArchiverConnection connection, String locale, LorleRoDataAccessProvider accessProvider,
    		String serverDir, boolean onlyProcessQueue, Map<String, LorleRoArchiverQueue> emailQueueMap, LorleRoEmailArchiverDebug debug) {
    	super(new LorleRoArchiverErrorHelper(TRANSLATION_FILE, locale), accessProvider, serverDir, onlyProcessQueue, emailQueueMap); 
    	this.data = data;
    	this.connection = connection;
    	this.debug = debug;
    	this.attrTypeMap = new HashMap<>();
    	// Looked up once here so every later null message id or subject is replaced by the same
    	// translated text.
    	attrEmpty = errorHelper.getErrorTranslation("attrEmpty");
    	// The debug-mails property is read from the server directory and handed to the mail helper
    	// before any connection is made.
    	mailHelper = new EcoMailHelper(getDebugEmails());
    	
    	emailQueue = new HashMap<>();
    	attachmentQueue = new HashMap<>();
    	// Splits the inherited queue map. Entries with a parent id are appended to the list of
    	// their parent's queue id; all others are email entries keyed by object id. If two email
    	// entries share an object id, the one iterated last wins. Example: entries E(id 5),
    	// A(parent 5) and B(parent 5) give emailQueue {E} and attachmentQueue {5 -> [A, B]}.
    	for (LorleRoArchiverQueue q : queueMap.values()) {
    		if (q.getParentId() != null) {
    			List<LorleRoArchiverQueue> aList = new ArrayList<LorleRoArchiverQueue>();
    			if (attachmentQueue.containsKey(q.getParentId())) {
    				aList = attachmentQueue.get(q.getParentId());
    			}
    			aList.add(q);
    			attachmentQueue.put(q.getParentId(), aList);
    		}
    		else {
    			emailQueue.put(q.getObjectId(), q);
    		}
    	}
    }

    /* (non-Javadoc)
     * @see de.lorlero.archiver.worker.LorleRoArchiverWorker#getLogger()
     */
	@Override
	protected Logger getLogger() {		
		return logger;
	}
	
	/**
	 * @return the archive result data
	 */
	public LorleRoEmailArchiverWorkerResult getResult() {
		// Builds a new result from the current counter values each time it is called, so a call
		// during a run shows partial totals.
		return new LorleRoEmailArchiverWorkerResult(emailSuccessCounter, emailErrorCounter, emailErrorAtActionAfterArchivingCounter, emailProcessedAttachmentCount);
	}
	
	
    /**
     * Archives emails
     * 
     * @throws LorleRoArchiverException  In case of an error
     * @throws LorleRoArchiverInterruptedException In case of an interrupted process
     */
    public void archiveEmails() throws LorleRoArchiverException, LorleRoArchiverInterruptedException {
    	
    	String scanInputFolder = null;
    	File workDir = null;
    	
    	try {
    		
    		// check for debug
    		if (debug.getSleep() != null) {
    			logger.debug(String.format("DEBUG: sleeping for %s seconds ...", debug.getSleep()));    			
    			Thread.sleep(debug.getSleep().longValue() * 1000);
    		}
    		
    		// Settings are validated before any connection or file access, so a missing value
    		// fails the run without touching the mailbox.
    		checkRequiredEmailDataAttributes(data);
    		checkRequiredEmailConnectionAttributes();
    		
    		// check scaninput permissions
    		if (LorleRoArchiverData.ARCHIVE_PROCESS.SCANINPUT.toString().equals(data.getArchiveProcess())) {
    			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
    			scanInputFolder = getScanInputFolder(data.getScanInputId());      			
    			logger.debug(String.format("Data will be copied to scaninput folder %s. Data id: %s, name: %s", 
	    			getFileNameForLog(scanInputFolder), data.getId(), data.getName()));
	    		checkScanInputFolderAndPermissions(new File(scanInputFolder));
    		}
    	
    		checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		
    		// Connects before the work directory is created. The session or Graph client set here
    		// is needed by archiveImapEmails or archiveM365Emails later.
    		connect();
    		
        	// create work directory
        	workDir = new File(getArchiverRunWorkDir());
        	// The work directory is per archiver id. It is created on first use, and failing to
        	// create it is fatal because every .eml, PDF and attachment file lives there.
        	if (!workDir.exists()) {
        		if (!workDir.mkdirs()) {
        			throwArchiverException("canNotCreateFolder", new Object[] {getFileNameForLog(workDir.getAbsolutePath())}, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
        		}        		
        		logger.debug(String.format("Directory %s created. Data id: %s, name: %s", getFileNameForLog(workDir.getAbsolutePath()), data.getId(), data.getName()));
        	}    	 
        	
        	// Must run before processQueue: it removes entries whose .eml file is gone or has
        	// another hash, so the replay only sees entries that can still be read.
        	checkQueue(workDir.getAbsolutePath());
        	checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		
        	
        	Gson gson = new Gson();
        	// Folders are stored as JSON; the move folder is parsed only when one is configured
        	// and stays null otherwise.
        	EcoMailFolder mailFolder = gson.fromJson(data.getFolder(), EcoMailFolder.class);
        	EcoMailFolder mailMoveFolder = data.getMoveFolder() == null ? null : gson.fromJson(data.getMoveFolder(), EcoMailFolder.class);

        	// An empty set means no extension filtering at all (see skipAttachment); the set is
        	// the same for queue replay and new mail.
        	Set<String> fileExtensionSet = cleanFileExtensions(getFileExtensions());  

        	// Queued emails from earlier runs are finished before new mail is fetched, even when
        	// new mail will also be read in this run.
        	processQueue(mailFolder, workDir, scanInputFolder, fileExtensionSet);
        	
        	// A connection that is neither IMAP nor Microsoft 365 falls through both branches, so
        	// only the queue is processed.
        	if (!onlyProcessQueue) {
        		if (connection instanceof LorleRoEmailArchiverImapConnection) {
        			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
        			archiveImapEmails((LorleRoEmailArchiverImapConnection)connection, workDir, scanInputFolder, mailFolder, mailMoveFolder, fileExtensionSet);
        		}
        		else if (connection instanceof LorleRoEmailArchiverM365Connection) {
        			checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
        			archiveM365Emails((LorleRoEmailArchiverM365Connection)connection, workDir, scanInputFolder, mailFolder, mailMoveFolder, fileExtensionSet);
        		}
        	}
    		
    	}
    	catch (Exception e) {
    		logger.error(e.getMessage(), e);
    		if (e instanceof LorleRoArchiverException) {
    			throw (LorleRoArchiverException)e;
    		}
    		else if (e instanceof LorleRoArchiverInterruptedException) {
    			throw (LorleRoArchiverInterruptedException)e;
    		}
    		else {
    			throw new LorleRoArchiverException(e, LorleRoArchiverException.SEVERITY.ERROR.toString());    			
    		}
    	}
    	finally {    		
    		// Runs on success and on failure alike, so a reused worker must connect again before
    		// it can read mail.
    		session = null;
    		graphClient = null;
    	}   	
    }

    /**
     * Replays each queued email through internalArchiveEmail with null MIME data and attachment
     * list. The .eml file is re-read from the work directory, and attachments are re-extracted and
     * matched against the entries stored under the email's queue id.
     */
    private void processQueue(EcoMailFolder mailFolder, File workDir, String scanInputFolder, Set<String> fileExtensionSet) throws Exception {
		// Only logs; with an empty queue the loop below does nothing and the caller then skips
		// fetching new mail.
		if (onlyProcessQueue && emailQueue.isEmpty()) {
			logger.info(String.format("Only queue is processed and queue is empty for data id %s, name %s. Exiting ...", data.getId(), data.getName()));
		}
    	for (LorleRoArchiverQueue q : emailQueue.values()) {
			checkKeepAlive();
    		
    		List<LorleRoArchiverQueue> atQueue = new ArrayList<LorleRoArchiverQueue>();
    		// Attachment entries are grouped by the parent's queue id, so q.getId() is used here,
    		// not the object id that keys emailQueue.
    		if (attachmentQueue.containsKey(q.getId())) {
    			atQueue = attachmentQueue.get(q.getId());
    		}
    		
			try {
				internalArchiveEmail(null, null, mailFolder, workDir, scanInputFolder, fileExtensionSet, q, atQueue);
				emailSuccessCounter++;
				logger.debug(String.format("Email file '%s' successfully processed! Data id: %s, name: %s", q.getFileName(), data.getId(), data.getName()));
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
			}
			catch (Exception e) {
				logger.error(String.format("Error processing email file '%s'! Data id: %s, name: %s", q.getFileName(), data.getId(), data.getName()));
				logger.error(e.getMessage(), e);
				emailErrorCounter++;
				if (e instanceof LorleRoArchiverException) {
					if (((LorleRoArchiverException)e).isStopScheduler()) {
						throw (LorleRoArchiverException)e;
					}
					if (((LorleRoArchiverException)e).isWriteErrorLog()) {
						try {
							dataAccessProvider.writeErrorLog(data.getId(), data.getName(), ((LorleRoArchiverException)e).getMessage(), ((LorleRoArchiverException)e).getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), ((LorleRoArchiverException)e).isStopScheduler());
						}
						catch (LorleRoDataAccessException e2) {
							logger.error(e2.getMessage(), e2);
							logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
						}
					}
				}
				else {
					checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
				}
			}
    	}
    }
    
    /**
     * Checks the queue
     * 
     * @param workDir
     * @throws Exception 
     */
    private void checkQueue(String workDir) throws Exception {
    	logger.debug(String.format("Checking queue for data id %s, name %s.", data.getId(), data.getName()));
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	// Entries are collected first and removed afterwards, because removing from emailQueue
    	// while iterating its values would throw ConcurrentModificationException.
    	List<LorleRoArchiverQueue> listToDelete = new ArrayList<>();
    	for (LorleRoArchiverQueue em : emailQueue.values()) {   
    		// Entries without a file name are never removed here; entries whose path is missing or
    		// is a directory are always removed.
    		if (em.getFileName() != null) {
	    		File f = new File(workDir + File.separator + em.getFileName());
	    		if (f.exists() && !f.isDirectory()) {
	    			String hash = getFileHash(f.getAbsolutePath());
	        		// The object id was set to the .eml file's hash when the entry was created, so
	        		// a different hash means the file no longer holds that email. Example: stored
	        		// object id H, current hash H2 gives removal.
	        		if (!hash.equals(em.getObjectId())) {        			
	        			listToDelete.add(em);
	        		}
	    		}
	    		else {
	    			listToDelete.add(em);
	    		}
    		}
    	}
    	
    	for (LorleRoArchiverQueue q : listToDelete) {
			logger.info(String.format("Queue: EML file '%s' in state %s (docId: %s) is no longer existing, deleting queue entry and attachment data ... Data id %s, name %s.", 
        		getFileNameForLog(q.getFileName()), q.getState(), q.getDocId() == null ? "empty" : q.getDocId(), data.getId(), data.getName()));
    		
    		List<LorleRoArchiverQueue> atQueue = new ArrayList<LorleRoArchiverQueue>();
    		if (attachmentQueue.containsKey(q.getId())) {
    			atQueue = attachmentQueue.get(q.getId());
    		}
    		
			// delete queue entry
			logger.info(String.format(
					"EMAIL QUEUE ENTRY: File name: [%s], Additional file name:[%s], Additional object id: [%s], State: [%s], Initial Comment: [%s], Creation Date: [%s], DocID: [%s], DocsID: [%s], ObjectID: [%s], ID: [%s],  ParentID: [%s]",
					q.getFileName(), q.getAdditionalFilename(),
					q.getAdditionalObjectId(), q.getState(), q.getInitialComment(),
					sdf.format(new Date(q.getCreatedAt().getTime())), q.getDocId(), q.getDocsId(), q.getObjectId(), q.getId(), q.getParentId()));

    		// Only the email's entry is deleted through the data access provider. For its
    		// attachments only the files are removed below, and their group is dropped from the
    		// in-memory map.
    		dataAccessProvider.deleteArchiverQueueEntry(q.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		
    		if (q.getFileName() != null) {
        		String fullName = workDir + File.separator + q.getFileName();    			
        		deleteFile(new File(fullName));
    		}
			if (q.getAdditionalFilename() != null) {
				String fullName = workDir + File.separator + q.getAdditionalFilename();
				deleteFile(new File(fullName));
			}
			
			// delete attachments
			for (LorleRoArchiverQueue at : atQueue) {
				logger.info(String.format(
						"ATTACHMENT QUEUE ENTRY: File name: [%s], Additional file name:[%s], Additional object id: [%s], State: [%s], Initial Comment: [%s], Creation Date: [%s], DocID: [%s], DocsID: [%s], ObjectID: [%s], ID: [%s],  ParentID: [%s]",
						at.getFileName(), at.getAdditionalFilename(), at.getAdditionalObjectId(), at.getState(),
						at.getInitialComment(), sdf.format(new Date(at.getCreatedAt().getTime())), at.getDocId(), at.getDocsId(), at.getObjectId(), at.getId(),
						at.getParentId()));
	    		if (at.getFileName() != null) {
					String fullName = workDir + File.separator + at.getFileName();
					deleteFile(new File(fullName));
	    		}
				if (at.getAdditionalFilename() != null) {
					String fullName = workDir + File.separator + at.getAdditionalFilename();
					deleteFile(new File(fullName));
				}    			
			}
			
			// The in-memory maps are cleaned as well, so processQueue and the attachment lookup
			// never see the removed email. attachmentQueue is keyed by queue id, emailQueue and
			// queueMap by object id.
			attachmentQueue.remove(q.getId());
			emailQueue.remove(q.getObjectId());
			queueMap.remove(q.getObjectId());			    		
    	}   		
		logger.debug(String.format("Finished checking queue for data id %s, name %s.", data.getId(), data.getName()));
	}

	/**
	 * Base attributes are checked first. Some values are required only for certain choices:
	 * moveFolder for MOVE, the attachment-doc flag for ALL or ATTACHMENTS, extensions for a CUSTOM
	 * filter, and link and classification flags only for classify mode with archive type ALL.
	 */
	private void checkRequiredEmailDataAttributes(LorleRoEmailArchiverData data) throws LorleRoArchiverException {
		checkRequiredDataAttributes(data);
		
		checkRequiredValue("emailConnectionId", data.getEmailConnectionId());
		checkRequiredValue("emailFilter", data.getEmailFilter());
		checkRequiredValue("attachmentOnly", data.getAttachmentOnly());
		checkRequiredValue("actionAfterReading", data.getActionAfterReading());
		checkRequiredValue("attachmentFilter", data.getAttachmentFilter());
		if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
			checkRequiredValue("moveFolder", data.getMoveFolder());			
		}
		checkRequiredValue("archiveType", data.getArchiveType());
		if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType()) || LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
			checkRequiredValue("addEmailAttributesToAttachmentDocs", data.getAddEmailAttributesToAttachmentDocs());						
		}
		if (LorleRoEmailArchiverData.ATTACHMENT_FILTER.CUSTOM.toString().equals(data.getAttachmentFilter())) {
			checkRequiredValue("fileExtensions", data.getFileExtensions());						
		}
		if (LorleRoArchiverData.ARCHIVE_PROCESS.CLASSIFY.toString().equals(data.getArchiveProcess()) && LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType())) {
			checkRequiredValue("linkAttachmentDocToEmailDoc", data.getLinkAttachmentDocToEmailDoc());						
			checkRequiredValue("useEmailClassificationForAttachments", data.getUseEmailClassificationForAttachments());						
		}
		checkRequiredValue("includeInlineAttachments", data.getIncludeInlineAttachments());
	}
	
	/**
	 * Common connection fields are checked for every connection; type-specific fields are checked
	 * only for the IMAP and Microsoft 365 subtypes.
	 */
	private void checkRequiredEmailConnectionAttributes() throws LorleRoArchiverException {
		checkRequiredValue("id", connection.getId());
		checkRequiredValue("name", connection.getName());
		checkRequiredValue("connectionType", connection.getConnectionType());
		
		if (connection instanceof LorleRoEmailArchiverImapConnection) {
			checkRequiredEmailImapConnectionAttributes((LorleRoEmailArchiverImapConnection)connection);
		}
		else if (connection instanceof LorleRoEmailArchiverM365Connection) {
			checkRequiredEmailM365ConnectionAttributes((LorleRoEmailArchiverM365Connection)connection);
		}
	}

	private void checkScanInputFolderAndPermissions(File folderFile) throws LorleRoArchiverException {
		// Each debug flag forces the matching failure even when the folder is fine. The checks run
		// in order, so only the first failing one is reported.
		if (!folderFile.exists() || !folderFile.isDirectory() || debug.debugPropertySet(DEBUG_TYPE.SCANINPUT_FOLDER_NOT_EXISTING)) {
			throwArchiverException("folderNotExisting", new String[] { getFileNameForLog(folderFile.getAbsolutePath()) }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
		if (!folderFile.canRead() || debug.debugPropertySet(DEBUG_TYPE.SCANINPUT_FOLDER_NO_READ_PERMISSIONS)) {
			throwArchiverException("folderNoReadPermissions", new String[] { getFileNameForLog(folderFile.getAbsolutePath()) }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}
		if (!folderFile.canWrite() || debug.debugPropertySet(DEBUG_TYPE.SCANINPUT_FOLDER_NO_WRITE_PERMISSIONS)) {
			throwArchiverException("folderNoWritePermissions", new String[] { getFileNameForLog(folderFile.getAbsolutePath()) }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}		
	}

	/**
	 * Sets session for IMAP or graphClient for Microsoft 365; for any other connection type both
	 * stay null.
	 */
	private void connect() throws LorleRoArchiverException {
		if (connection instanceof LorleRoEmailArchiverImapConnection) {
			connectToImap((LorleRoEmailArchiverImapConnection)connection);
		}
		else if (connection instanceof LorleRoEmailArchiverM365Connection) {
			connectToM365((LorleRoEmailArchiverM365Connection)connection);
		}		
	}
	
	/**
	 * Gets the archiver work directory
	 * 
	 * @return The archiver work directory
	 * @throws Exception 
	 */
	private String getArchiverRunWorkDir() throws Exception {
		// Example: a work directory "/w" and data id "42" give "/w/emailArchiver/42", so each
		// archiver has its own directory.
		return getWorkDir() + File.separator + "emailArchiver" + File.separator + data.getId();
	}
	
	/**
	 * Gets the work directory
	 * 
	 * @return The directory
	 * @throws Exception 
	 */
	private String getWorkDir() throws Exception {
		return LorleRoPropertyProvider.getWorkdir(serverDir);
	}
	
	/**
	 * Null entries and empty strings are dropped; the rest are trimmed and lowercased, e.g. " PDF
	 * " becomes "pdf". The set removes duplicates such as "pdf" and "PDF".
	 */
	private Set<String> cleanFileExtensions(List<String> fileExtensionList) {
		Set<String> ret = new HashSet<>();
		if (fileExtensionList != null) {
			for (String ext : fileExtensionList) {
				if (ext != null && !ext.isEmpty()) {
					ret.add(ext.trim().toLowerCase());
				}
			}
		}
		return ret;
	}
	
	/**
	 * ARCHIVE_FILES uses the predefined extension set and CUSTOM uses the configured list. Any
	 * other filter value yields an empty list, which cleanFileExtensions turns into an empty set,
	 * meaning no filtering.
	 */
	private List<String> getFileExtensions() {
		List<String> fileExtensions = new ArrayList<String>();
		if (LorleRoEmailArchiverData.ATTACHMENT_FILTER.ARCHIVE_FILES.toString().equals(data.getAttachmentFilter())) {
			fileExtensions.addAll(LorleRoEmailArchiverData.ARCHIVE_FILE_EXTENSION_SET);
		}
		else if (LorleRoEmailArchiverData.ATTACHMENT_FILTER.CUSTOM.toString().equals(data.getAttachmentFilter())) {
			fileExtensions.addAll(data.getFileExtensions());
		}
		return fileExtensions;		
	}
	
	/**
	 * Returns true when the file is gone afterwards, including when it never existed. On a failed
	 * delete the file is scheduled for deletion at JVM exit and false is returned. Callers then
	 * leave the queue state unchanged, so the step is retried later.
	 */
	private boolean deleteFile(File tFile) {
		boolean deleted = false;
		logger.debug(String.format("Deleting file %s ... Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
		if (!tFile.exists()) {
			logger.debug(String.format("Can not delete file (no longer existing) %s ... Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
			deleted = true;
		}
		else if (!tFile.delete()) {
			logger.error(String.format("The file %s could not be deleted. Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
			tFile.deleteOnExit();
		}
		else {
			deleted = true;
			logger.debug(String.format("File %s deleted. Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
		}
		return deleted;
	}
	
	/**
	 * Read from the server's properties on each call; passed to the mail helper in the
	 * constructor.
	 */
	private Boolean getDebugEmails() {
		return LorleRoPropertyProvider.getDebugMails(serverDir);
	}
	
	/**
	 * Page size used as the Graph $top value, and as the threshold of remembered ids for moving to
	 * the next page.
	 */
	private Integer getMailPageSize() {
		return LorleRoPropertyProvider.getMailPageSize(serverDir);
	}

	/**
	 * @return the data id
	 */
	@Override
	protected String getDataId() {
		// Null-safe, because the base class may ask for the id when no archiver data is set.
		return data == null ? null : data.getId();
	}
	
	/**
	 * @return the data name
	 */
	@Override
	protected String getDataName() {
		return data == null ? null : data.getName();
	}
	
	// IMAP connection
	private void checkRequiredEmailImapConnectionAttributes(LorleRoEmailArchiverImapConnection imapConnection) throws LorleRoArchiverException {
		checkRequiredValue("hostName", imapConnection.getHostName());
		checkRequiredValue("port", imapConnection.getPort());
		checkRequiredValue("user", imapConnection.getUser());
		checkRequiredValue("password", imapConnection.getPassword());
		checkRequiredValue("serverType", imapConnection.getServerType());
		checkRequiredValue("protocol", imapConnection.getProtocol());
		checkRequiredValue("ignoreCertificateErrors", imapConnection.getIgnoreCertificateErrors());
		checkRequiredValue("timeout", imapConnection.getTimeout());
		checkRequiredValue("enablePartialFetch", imapConnection.getEnablePartialFetch());
		// Unboxing is safe here because the previous check already rejected a null value; the
		// fetch size is required only when partial fetch is on.
		if (imapConnection.getEnablePartialFetch()) {
			checkRequiredValue("partialFetchSize", imapConnection.getPartialFetchSize());			
		}
	}	

	private void connectToImap(LorleRoEmailArchiverImapConnection imapConnection) throws LorleRoArchiverException {
    	logger.debug(String.format("Connecting to IMAP ... Data id: %s, name: %s", data.getId(), data.getName()));
		try {
			// Debug hook that makes the connection fail without contacting the server.
			if (debug.debugPropertySet(DEBUG_TYPE.MAIL_CONNECT_ERROR)) {
				throw new Exception("Debug");
			}
			// The session is built from a copy of the connection settings and the SSL protocol
			// list from the server properties; opening the store happens later in
			// archiveImapEmails.
			session = mailHelper.connectToImapPop3(mapImapConnection(imapConnection), getImapSslProtocols());
			logger.debug(String.format("IMAP connection successful. Data id: %s, name: %s", data.getId(), data.getName()));
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throwArchiverException("connectionError", null, false, LorleRoArchiverException.SEVERITY.FATAL.toString());
		}		
	}
	
	/**
	 * Copies the ten IMAP fields one to one into the mail helper's connection type; nothing is
	 * defaulted or checked here.
	 */
	private EcoMailImapPop3Connection mapImapConnection(LorleRoEmailArchiverImapConnection conn) {
		EcoMailImapPop3Connection ret = new EcoMailImapPop3Connection();
		ret.setEnablePartialFetch(conn.getEnablePartialFetch());
		ret.setHostName(conn.getHostName());
		ret.setIgnoreCertificateErrors(conn.getIgnoreCertificateErrors());
		ret.setPartialFetchSize(conn.getPartialFetchSize());
		ret.setPassword(conn.getPassword());
		ret.setPort(conn.getPort());
		ret.setProtocol(conn.getProtocol());
		ret.setServerType(conn.getServerType());
		ret.setTimeout(conn.getTimeout());
		ret.setUser(conn.getUser());
		return ret;
	}
	
	/**
	 * Protocol list read from the server properties and passed to the mail helper together with
	 * the connection.
	 */
	private String getImapSslProtocols() {
		return LorleRoPropertyProvider.getMailProtocols(serverDir);
	}
	
	/**
	 * Archives the IMAP emails
	 * 
	 * @param workDir
	 * @param scanInputFolder
	 * @param mailFolder
	 * @param mailMoveFolder
	 * @param fileExtensionSet
	 * @throws Exception 
	 */
	private void archiveImapEmails(LorleRoEmailArchiverImapConnection imapConnection, File workDir, String scanInputFolder, EcoMailFolder mailFolder, EcoMailFolder mailMoveFolder, Set<String> fileExtensionSet) throws Exception {
    	IMAPFolder folder = null;
    	IMAPFolder moveFolder = null;
    	Store store = null;

    	logger.debug(String.format("Importing IMAP E-Mails ... Data id: %s, name: %s", data.getId(), data.getName()));
		try {
			// The store type is derived from server type and protocol (see getStoreType), e.g.
			// "imaps" for IMAP over SSL/TLS.
			store = session.getStore(getStoreType(imapConnection));
			store.connect(imapConnection.getHostName(), imapConnection.getPort(), imapConnection.getUser(), imapConnection.getPassword());
        	// A failing folder lookup is only logged; the null folder is then reported by the
        	// existence check below as a fatal emailFolderNotExisting.
        	try {
        		folder = (IMAPFolder)store.getFolder(mailFolder.getId());                	
        	}
        	catch (Exception e) {
        		folder = null;
        		logger.error(e.getMessage(), e);
        	} 
        	if (debug.debugPropertySet(DEBUG_TYPE.FOLDER_NOT_EXISTING)) {
        		folder = null;
        	}
        	if (folder == null || !folder.exists()) {
        		throwArchiverException("emailFolderNotExisting", new String[] { mailFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
        	}
        	
        	// The move target is resolved only for MOVE. If it is missing, it is created so it can
        	// hold both messages and subfolders, then looked up again. Failing to create it is
        	// fatal before any mail is read.
        	if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {    
            	try {
            		moveFolder = (IMAPFolder)store.getFolder(mailMoveFolder.getId());
            	}
            	catch (Exception e) {
            		moveFolder = null;
            		logger.error(e.getMessage(), e);
            	}
            	if (debug.debugPropertySet(DEBUG_TYPE.MOVE_FOLDER_NOT_EXISTING)) {
            		moveFolder = null;
            	}                	
            	if (moveFolder == null || !moveFolder.exists()) {
            		// create new folder
            		try {
			            store.getFolder(mailMoveFolder.getId()).create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
			            logger.debug(String.format("Move folder %s created for data id: %s, name: %s", mailMoveFolder.getName(), data.getId(), data.getName()));
						getLogger().debug("Target IMAP Folder {} created", mailMoveFolder.getName());
						moveFolder = (IMAPFolder)store.getFolder(mailMoveFolder.getId());
            		}
					catch (Exception e) {
						moveFolder = null;
						logger.error(e.getMessage(), e);
					}  
                	if (moveFolder == null || !moveFolder.exists()) {
                		throwArchiverException("canNotCreateFolder", new Object[] {mailMoveFolder.getName()}, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
                	}
            	}            	
        	}
        	
        	// message data to prefetch
        	FetchProfile profile = new FetchProfile();
        	profile.add(IMAPFolder.FetchProfileItem.MESSAGE);
        	profile.add(IMAPFolder.FetchProfileItem.FLAGS);

        	FlagTerm term = null;
        	SearchTerm attachmentCondition = null;
        	SearchTerm countTerm = null;
        	
        	// With the UNREAD filter only messages without the SEEN flag match.
        	if (LorleRoEmailArchiverData.EMAIL_FILTER.UNREAD.toString().equals(data.getEmailFilter())) {
        		term = new FlagTerm(new Flags(Flags.Flag.SEEN), false);	        		
        	}
           	// Attachment matching is needed when attachmentOnly is set, when an extension filter
           	// exists, or when only attachments are archived.
           	if (data.getAttachmentOnly() || (fileExtensionSet != null && !fileExtensionSet.isEmpty()) || LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
           		attachmentCondition =new SearchTerm() {

					private static final long serialVersionUID = 1L;

					@Override
			        public boolean match(Message message) {
			        	boolean matches = false;
			        	try {
			        		Set<String> attachmentSet = new HashSet<String>(); 
			        		String subject = null;
			        		String messageId = null;
			        		try {
			        			subject = message.getSubject();
			        			String tmp[] = message.getHeader(MSG_HEADER_MESSAGE_ID);
			        			if (tmp != null && tmp.length == 1) {
			        				messageId = tmp[0];
			        			}
			        		}
			        		catch (Exception e) {
			        			logger.error(e.getMessage(), e);
			        		}
			        		
			        		if (message instanceof MimeMessage) {
			        			MimeMessageParser parser = new MimeMessageParser((MimeMessage)message);
			        			parser.parse();		
			        			LorleRoEmailArchiverMimeData mimeData = new LorleRoEmailArchiverMimeData();
			        			mimeData.setParser(parser);
			        			mimeData.setMessage((MimeMessage)message);
			        			// getMimeAttachments already drops attachments whose extension is
			        			// not in the set. It may briefly write a temporary file into the
			        			// work directory for unnamed attachments.
			        			List<LorleRoEmailArchiverMimeAttachmentData> attList = getMimeAttachments(mimeData, mailFolder.getName(), workDir, messageId, subject, fileExtensionSet);		        			
			        			for (LorleRoEmailArchiverMimeAttachmentData att : attList) {
			        				attachmentSet.add(att.getFileName());
			        			} 
			        			// With attachmentOnly or archive type ATTACHMENTS, a message
			        			// matches only if at least one attachment is left after filtering.
			        			if (data.getAttachmentOnly() || LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
				        			matches = !attachmentSet.isEmpty();
			        			}
			        			// With an extension filter the result is decided again. It is true
			        			// if any remaining name's file type, lowercased, is in the set.
			        			// With no attachments left, it is true only when neither
			        			// attachmentOnly nor ATTACHMENTS applies, so plain mails are still
			        			// archived. Example: filter {pdf}, type ALL, no attachments gives
			        			// a match.
			        			if (fileExtensionSet != null && !fileExtensionSet.isEmpty()) {
			        				if (!attachmentSet.isEmpty()) {
			        					matches = false;
				        				for (String fileName : attachmentSet) {
				        					String fileType = getFileType(fileName);
				        					if (fileType != null && fileExtensionSet.contains(fileType.toLowerCase())) {
			        							matches = true;
			        							break;
				        					}
				        				}
			        				}
			        				else if (!data.getAttachmentOnly() && !LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
			        					matches = true;
			        				}
			        			}
			        		}
			        		else {
			        			// Attachments of a non-MIME message cannot be inspected, so it is
			        			// left out of the search result rather than archived unchecked.
			        			logger.error(String.format("Message with Message-ID '%s' and subject '%s' in folder '%s' is not a MimeMessage! Skipping because attachments can not be checked ... Data id: %s, name: %s", 
			        				messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
			        			matches = false;
			        		}
			        	}
			            catch (Exception ex) {
			            	matches = false;
			                logger.error(ex.getMessage(), ex);
			            }
			            return matches;
			        }		        	
				};
           	}
           	
           	if (data.getBatchCount() != null) {
           		// Limits the search result to the batch count. Because AndTerm stops at the first
           		// failing term and this term is added last, only messages passing the other
           		// conditions are counted. Example with batch count 2: calls 1 and 2 match (0 < 2,
           		// 1 < 2), call 3 fails (2 < 2 is false).
           		countTerm = new SearchTerm() {

					private static final long serialVersionUID = 1L;
					public Integer counter = 0;
					
					@Override
					public boolean match(Message message) {
						counter++;
						return counter - 1 < data.getBatchCount(); 
					}
        		};
           	}
        	   
           	// Terms are chained in order: flag term, then attachment condition, then count term.
           	// The count must come last so that it counts only messages that pass the others.
           	SearchTerm st = null;
           	if (term != null) {
           		st = term;
           	}
           	if (attachmentCondition != null) {
           		if (st == null) {
           			st = attachmentCondition;
           		}
           		else {
           			st = new AndTerm(st, attachmentCondition);
           		}
           	}
           	if (countTerm != null) {
           		if (st == null) {
           			st = countTerm;
           		}
           		else {
           			st = new AndTerm(st, countTerm);
           		}
           	}
           	
        	// The source folder is opened for writing because flags are set and messages are moved
        	// or copied from it; the move folder is opened for writing as well.
        	folder.open(Folder.READ_WRITE);
        	if (moveFolder != null) {
        		moveFolder.open(Folder.READ_WRITE);
        	}
        	
        	checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          
        	
        	logger.debug(String.format("Getting E-Mails for IMAP folder %s ... Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
        	Message[] emailsToProcess = null;
    		// Without any term, all messages of the folder are taken, with no batch limit.
    		if (st != null) {
    			emailsToProcess = folder.search(st);        		
        	}
        	else {
        		emailsToProcess = folder.getMessages();
        	}
        	logger.debug(String.format("%d E-Mails for IMAP folder %s found. Data id: %s, name: %s", 
    			emailsToProcess == null ? "0" : emailsToProcess.length, mailFolder.getName(), data.getId(), data.getName()));						

    		checkKeepAlive();

        	// The prefetch is skipped for an empty result, since there is nothing to fetch.
        	if (emailsToProcess != null && emailsToProcess.length != 0) {        		 
        		folder.fetch(emailsToProcess, profile);
        	}
        	
        	checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		
        	
            // Each message is handled separately, and a failure in one usually does not stop the
            // loop. Only stop-scheduler archiver exceptions, interrupts and errors outside the
            // inner try blocks abort the folder.
            for (Integer i = 0; i < emailsToProcess.length; i++) {            	
            	checkKeepAlive();
            	// The id prefix makes the file name unique per run; the index and the server
            	// message number are added below.
            	String id = getId("MAIL");
            	Message m = emailsToProcess[i]; 

            	String subject = m.getSubject();
            	String messageId = null;
            	try {
            		String tmp[] = m.getHeader(MSG_HEADER_MESSAGE_ID);
        			if (tmp != null && tmp.length == 1) {
        				messageId = tmp[0];
        			}
            	}
            	catch (Exception e) {
            		logger.error(e.getMessage(), e);            		
            	}

            	// Example: id "X", loop index 0 and message number 17 give "X_0_17.eml" in the
            	// work directory.
            	File tFile = new File(workDir.getAbsolutePath() + File.separator + String.format("%s_%d_%d.eml", id, i, m.getMessageNumber()));
            	// The raw message is written to disk first. From here on all parsing works on this
            	// file, which is also what the queue entry points to.
            	try (OutputStream out = new FileOutputStream(tFile)) {   
                	m.writeTo(out);
                	getLogger().debug(String.format("Temporary e-mail file written to %s. Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
                	out.flush();
            	}
                
            	boolean skipMail = false;
            	List<LorleRoEmailArchiverMimeAttachmentData> attList = null;
            	LorleRoEmailArchiverMimeData mimeData = null;
            	
            	try {           
	        		// Parsed once from the saved file. The MIME data and attachment list are
	        		// handed on to internalArchiveEmail so it does not parse again.
	        		mimeData = getMimeData(mailFolder, tFile, subject);
	            	attList = getMimeAttachments(mimeData, mailFolder.getName(), workDir, messageId, subject, fileExtensionSet);
	            	// An empty attachment list skips the mail only for attachmentOnly or archive
	            	// type ATTACHMENTS. With type ALL or EMAILS it is still archived.
	            	if (attList.isEmpty()) {
	        			if (data.getAttachmentOnly()) {
	        				skipMail = true;
	        				logger.debug(String.format("Skipping email with Message-ID '%s' and subject '%s' in folder '%s' (due to attachment filter). Data id: %s, name: %s", 
            					messageId, subject, folder.getName(), data.getId(), data.getName()));
	        			}
	        			else if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
	        				skipMail = true;
	        				logger.debug(String.format("Skipping email with Message-ID '%s' and subject '%s' in folder '%s' (due to no attachments or attachment filter). Data id: %s, name: %s", 
            					messageId, subject, folder.getName(), data.getId(), data.getName()));
	        			}
	        		}
            	}
    			catch (Exception e) {
    				skipMail = true;
    				logger.error(String.format("Error processing email file '%s'! Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
    				logger.error(e.getMessage(), e);
    				emailErrorCounter++;
    				deleteFile(tFile);
    				
    				if (e instanceof LorleRoArchiverException) {
    					if (((LorleRoArchiverException)e).isStopScheduler()) {
    						throw (LorleRoArchiverException)e;
    					}
    					if (((LorleRoArchiverException)e).isWriteErrorLog()) {
    						try {
    							dataAccessProvider.writeErrorLog(data.getId(), data.getName(), ((LorleRoArchiverException)e).getMessage(), ((LorleRoArchiverException)e).getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), ((LorleRoArchiverException)e).isStopScheduler());
    						}
    						catch (LorleRoDataAccessException e2) {
    							logger.error(e2.getMessage(), e2);
    							logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
    						}
    					}
    				}
    				else {
    					checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
    				}	            						
    			}
            	
            	// action after reading
            	try {
            		if (!skipMail) {
                		performImapActionAfterArchive(m, folder, moveFolder, mailFolder, mailMoveFolder);
            		}
            	}
            	catch (LorleRoArchiverException e) {
            		skipMail = true;
            		emailErrorAtActionAfterArchivingCounter++;
            		logger.error(e.getMessage(), e);
            		deleteFile(tFile);
    				if (e.isWriteErrorLog()) {
    					try {
    						dataAccessProvider.writeErrorLog(data.getId(), data.getName(), e.getMessage(), e.getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), e.isStopScheduler());
    					}
    					catch (LorleRoDataAccessException e2) {
    						logger.error(e2.getMessage(), e2);
    						logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
    					}
    				}        			
            	}

            	if (!skipMail) {
                	// write to queue
            		try {
            			// The queue entry starts in state SAVED. Its object id is the .eml file's
            			// hash, which checkQueue compares in later runs.
            			LorleRoArchiverQueue emQueue = new LorleRoArchiverQueue();
            			emQueue.setArchiverId(data.getId());
            			emQueue.setInitialComment(subject);
            			emQueue.setFileName(tFile.getName());
            			String fileHash = getFileHash(tFile.getAbsolutePath());
            			emQueue.setObjectId(fileHash);
            			emQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
            			emQueue.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());        			 
            			// Without a queue entry the file is deleted at once, and the generic
            			// exception is counted as an error by the catch below.
            			try {
            				emQueue.setId(dataAccessProvider.createArchiverQueueEntry(emQueue));
            			}
            			catch (LorleRoDataAccessException e) {
            				deleteFile(tFile);
            				throw new Exception("Could not create queue entry for file");
            			}            			            			
            			
        				// Checked right after the entry is saved; if the run is interrupted here,
        				// the next run resumes this email through processQueue.
        				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          

            			// A new email has no stored attachment entries, so getAttachments creates
            			// all of them.
            			List<LorleRoArchiverQueue> tmp = new ArrayList<LorleRoArchiverQueue>();            					            			
        				internalArchiveEmail(mimeData, attList, mailFolder, workDir, scanInputFolder, fileExtensionSet, emQueue, tmp); 
        				
                		emailSuccessCounter++;
                		logger.debug(String.format("Email file '%s' successfully processed! Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
        				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
            		}
            		catch (Exception e) {
            			logger.error(String.format("Error processing email file '%s'! Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
            			logger.error(e.getMessage(), e);
            			emailErrorCounter++;
            			if (e instanceof LorleRoArchiverException) {
            				if (((LorleRoArchiverException)e).isStopScheduler()) {
            					throw (LorleRoArchiverException)e;
            				}
            				if (((LorleRoArchiverException)e).isWriteErrorLog()) {
            					try {
            						dataAccessProvider.writeErrorLog(data.getId(), data.getName(), ((LorleRoArchiverException)e).getMessage(), ((LorleRoArchiverException)e).getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), ((LorleRoArchiverException)e).isStopScheduler());
            					}
            					catch (LorleRoDataAccessException e2) {
            						logger.error(e2.getMessage(), e2);
            						logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
            					}
            				}
            			}
            			else {
            				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
            			}	            						
            		}
            	}
            	else {
            		// Skipped mails leave no file behind, since no queue entry refers to them.
            		deleteFile(tFile);
            	}
            	
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				

				checkKeepAlive();
            }
            
            logger.debug(String.format("IMAP E-Mails imported. Data id: %s, name: %s", data.getId(), data.getName()));
		}
		finally {
			// Closing with true expunges the folder, which removes messages flagged DELETED by
			// MARK_DELETED or by the copy-and-delete fallback of MOVE.
			try {
				if (folder != null && folder.isOpen()) {
					folder.close(Boolean.TRUE);
				}
				if (moveFolder != null && moveFolder.isOpen()) {
					moveFolder.close(Boolean.TRUE);
				}
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			folder = null;
			moveFolder = null;
			// The store is closed after its folders; close errors are only logged so they cannot
			// hide an exception from the try block.
			try {
				if (store != null && store.isConnected()) {
					store.close();
				}
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
        
	private String getStoreType(LorleRoEmailArchiverImapConnection imapConnection) {
		// Example: server type "IMAP" with protocol SSL_TLS gives "imaps"; any other protocol
		// gives "imap".
		String serverType = imapConnection.getServerType().toLowerCase();
		return LorleRoEmailArchiverImapConnection.EMAIL_PROTOCOL.SSL_TLS.toString().equals(imapConnection.getProtocol()) ? serverType +"s" : serverType;
	}
	
	/**
	 * The folder flag and move APIs take arrays, so the one message is wrapped in a single-element
	 * array. Every failure becomes an archiver exception with ERROR severity and a translated
	 * message.
	 */
	private void performImapActionAfterArchive(Message m, IMAPFolder f, Folder move, EcoMailFolder mailFolder, EcoMailFolder mailMoveFolder) throws LorleRoArchiverException {
		String messageId = null;
		String subject = null;
		String tmpArr[] = null;
		Message[] messages = new Message[1];
		messages[0] = m;
		try {
			tmpArr = m.getHeader(MSG_HEADER_MESSAGE_ID);
			subject = m.getSubject();			
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if (tmpArr != null && tmpArr.length == 1) {
			messageId = tmpArr[0];
		}
		// Header or subject read errors are only logged; null values are shown as the placeholder
		// in logs and errors.
		messageId = messageId == null ? attrEmpty : messageId;
		subject = subject == null ? attrEmpty : subject;
		
		// Only sets the DELETED flag; the message is removed when the folder is closed with
		// expunge in archiveImapEmails.
		if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MARK_DELETED.toString().equals(data.getActionAfterReading())) {
			try {
				if (debug.debugPropertySet(DEBUG_TYPE.DELETE_ERROR)) {
					throw new Exception("Debug");
				}
				logger.debug(String.format("Marking email with Message-ID '%s' and subject '%s' in folder '%s' as deleted... Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
				f.setFlags(messages, new Flags(Flags.Flag.DELETED), Boolean.TRUE);
				logger.info(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' marked as deleted. Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				String error = errorHelper.getErrorTranslation("canNotMarkEmailDeleted", new String[] { messageId, subject, f.getFullName() });
        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}    				
		}
		else if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MARK_READ.toString().equals(data.getActionAfterReading())) {
			try {
				if (debug.debugPropertySet(DEBUG_TYPE.MARK_READ_ERROR)) {
					throw new Exception("Debug");
				}
				// Messages already marked SEEN are left unchanged, so no flag update is sent for
				// them.
				if (!m.isSet(Flags.Flag.SEEN)) {
					logger.debug(String.format("Marking email with Message-ID '%s' and subject '%s' in folder '%s' as read... Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
					f.setFlags(messages, new Flags(Flags.Flag.SEEN), Boolean.TRUE);
					logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' marked as read. Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
				}
				else {
					logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' already marked as read, skipping... Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
				}
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				String error = errorHelper.getErrorTranslation("canNotMarkEmailRead", new String[] { messageId, subject, f.getFullName() });    		        		
        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}    			
		}
		else if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
			try {
				if (debug.debugPropertySet(DEBUG_TYPE.MOVE_ERROR)) {
					throw new Exception("Debug");
				}
				logger.debug(String.format("Moving email with Message-ID '%s' and subject '%s' in folder '%s' to folder '%s' ... Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));    								
				// The move needs the target folder opened earlier in archiveImapEmails.
				f.moveMessages(messages, move);
				logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' moved to folder '%s'. Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));
			}
			catch (MessagingException me) {        				
				// JavaMail's IMAPFolder reports a server without the MOVE capability with exactly
				// this message; only then is the copy-and-delete path used.
				if ("MOVE not supported".equals(me.getMessage())) {
					// if move command not supported, copy and delete
					logger.debug(String.format("Moving email with Message-ID '%s' and subject '%s' in folder '%s' to folder '%s' not supported, copying and deleting ... Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));   
					try {
						f.copyMessages(messages, move);
						                					
						// After the copy, the source message is flagged DELETED and removed by the
						// expunge when the folder closes.
						Flags deleted = new Flags(Flags.Flag.DELETED);
						f.setFlags(messages, deleted, true);
						logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' copied to folder '%s' and deleted in source folder. Data id: %s, name: %s", 
							messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));    								
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
						String error = errorHelper.getErrorTranslation("canNotMoveEmail", new String[] { messageId, subject, move.getFullName(), f.getFullName() });    		        		
		        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
					}    					
				}
				else {
					logger.error(me.getMessage(), me);
					String error = errorHelper.getErrorTranslation("canNotMoveEmail", new String[] { messageId, subject, move.getFullName(), f.getFullName() });    		        		
	        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
				}
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				String error = errorHelper.getErrorTranslation("canNotMoveEmail", new String[] { messageId, subject, move.getFullName(), f.getFullName() });    		        		
        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}    			
		}    			
	}
    // IMAP end
	
    // M365 connection
	private void checkRequiredEmailM365ConnectionAttributes(LorleRoEmailArchiverM365Connection m365Connection) throws LorleRoArchiverException {
		// All four values are needed by the mail helper to authenticate against Microsoft Graph.
		checkRequiredValue("tenantId", m365Connection.getTenantId());
		checkRequiredValue("applicationId", m365Connection.getApplicationId());
		checkRequiredValue("secret", m365Connection.getSecret());
		checkRequiredValue("user", m365Connection.getUser());
	}
	
	/**
	 * Copies the four connection fields into the mail helper's own connection type.
	 */
	private EcoMailM365Connection mapM365Connection(LorleRoEmailArchiverM365Connection conn) {
		EcoMailM365Connection ret = new EcoMailM365Connection();
		ret.setApplicationId(conn.getApplicationId());
		ret.setSecret(conn.getSecret());
		ret.setTenantId(conn.getTenantId());
		ret.setUser(conn.getUser());
		return ret;
	}
	
	private void connectToM365(LorleRoEmailArchiverM365Connection m365Connection) throws LorleRoArchiverException {
		logger.debug(String.format("Connection to Microsoft365 ... Data id: %s, name: %s", data.getId(), data.getName()));
		try {
			// Debug hook that fails the connection without contacting Graph.
			if (debug.debugPropertySet(DEBUG_TYPE.MAIL_CONNECT_ERROR)) {
				throw new Exception("Debug");
			}
			graphClient = mailHelper.connectToM365(mapM365Connection(m365Connection));
			
			logger.debug(String.format("Microsoft365 connection successful. Data id: %s, name: %s", data.getId(), data.getName()));
		}
		catch (EcoMailM365InvalidAllowPublicClientException e) {
			// This error is reported to the user under its own key.
			throwArchiverException("m365InvalidAllowPublicClient", null, true, LorleRoArchiverException.SEVERITY.FATAL.toString());		
		}
		catch (EcoMailM365MissingPermissionsException e) {
			// Joins the missing permission names with ", ", e.g. ["A", "B"] becomes "A, B", for
			// the fatal m365MissingPermissions error.
			StringBuilder sb = new StringBuilder("");
			boolean isFirst = true;
			for (String perm : e.getMissingPermissions()) {
				if (isFirst) {
					isFirst = false;
				}
				else {
					sb.append(", ");
				}
				sb.append(perm);				
			}
			throwArchiverException("m365MissingPermissions", new String[] { sb.toString() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());		
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throwArchiverException("connectionError", null, false, LorleRoArchiverException.SEVERITY.FATAL.toString());		
		}
	}
	
	/**
	 * Archives the M365 emails
	 * 
	 * @param workDir
	 * @param scanInputFolder
	 * @param mailFolder
	 * @param mailMoveFolder
	 * @param fileExtensionSet
	 * @throws Exception 
	 */
	private void archiveM365Emails(LorleRoEmailArchiverM365Connection m365Connection, File workDir, String scanInputFolder, EcoMailFolder mailFolder, EcoMailFolder mailMoveFolder, Set<String> fileExtensionSet) throws Exception {
		logger.debug(String.format("Importing M365 E-Mails ... Data id: %s, name: %s", data.getId(), data.getName()));

		// Used as the page size of each request and as the threshold for moving to the next page.
		Integer maxSizeOnePage = getMailPageSize();                   	

    	// The source folder must exist; otherwise the run stops with a fatal error before any
    	// message is read.
    	MailFolder mf = graphClient.users().byUserId(m365Connection.getUser()).mailFolders().byMailFolderId(mailFolder.getId()).get();
    	MailFolder moveFolder = null;
    	
    	if (debug.debugPropertySet(DEBUG_TYPE.FOLDER_NOT_EXISTING)) {
    		mf = null;
    	}
    	if (mf == null) {
    		throwArchiverException("emailFolderNotExisting", new String[] { mailFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
    	}    	
    	// The move target is looked up only for MOVE. Unlike the IMAP path it is not created; if
    	// it is missing, the run stops with a fatal error.
    	if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
        	moveFolder = graphClient.users().byUserId(m365Connection.getUser()).mailFolders().byMailFolderId(mailMoveFolder.getId()).get();
        	if (debug.debugPropertySet(DEBUG_TYPE.MOVE_FOLDER_NOT_EXISTING)) {
        		moveFolder = null;
        	}
        	if (moveFolder == null) {
        		throwArchiverException("emailFolderNotExisting", new String[] { mailMoveFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
        	}
    	}

    	String emailFilter = getM365Filter();

    	// Ids remembered from an earlier call must not hide messages in this run, so the set is
    	// recreated and the iteration counter reset.
    	manuallySkippedMails = new HashSet<>();
    	manuallySkippedIterations = 0;
    	MessageCollectionResponse mcp = getM365CollectionResponse(m365Connection, maxSizeOnePage, null, mailFolder, emailFilter);    	
    	checkKeepAlive();
    	
    	int currentCount = 0;
    	String odataNextLink = null;
    	boolean noNextPage = false;
		// The loop ends when a page comes back empty (getM365CollectionResponse then returns
		// null), when a page with nothing left to process has no next link, or when the batch
		// count is reached.
		// Without a batch count the cap is Integer.MAX_VALUE.
		while (mcp != null && currentCount < (data.getBatchCount() == null ? Integer.MAX_VALUE : data.getBatchCount())) {   
			List<com.microsoft.graph.models.Message> currentMsgList = mcp.getValue();
			int processedOnPage = 0;
       		if (currentMsgList != null) {
           		// processM365Messages returns how many messages on this page got past skipping and
           		// the mailbox action; that count feeds the batch limit.
           		logger.debug(String.format("Checking %s E-Mail(s) for folder %s... Data id: %s, name: %s", currentMsgList.size(), mf.getDisplayName(), data.getId(), data.getName()));           			
            	processedOnPage = processM365Messages(m365Connection, mailFolder, mailMoveFolder, currentMsgList, mf, moveFolder, data.getBatchCount(), currentCount, workDir, scanInputFolder, fileExtensionSet);
            	currentCount += processedOnPage;
           		logger.debug(String.format("%s E-Mail(s) processed for folder %s. Data id: %s, name: %s", processedOnPage, mf.getDisplayName(), data.getId(), data.getName()));           			
            	checkKeepAlive();
            	System.gc();
            	System.gc();            	            	
       		}
       		// Skipped messages, and messages that MARK_READ leaves in the list (filter other than
       		// UNREAD), stay in the filtered result, so requesting the same page again would return
       		// them again. Once a whole page's worth has been skipped, or a page brought no email to
       		// process, the next request follows that page's next link instead. Until then the same
       		// page is requested again, as processed messages have left it.
       		if (processedOnPage == 0 || manuallySkippedMails.size() >= maxSizeOnePage) {
    			logger.debug(String.format("%s E-Mail(s) skipped for folder %s. Going to next page. Current iterations: %s. Data id: %s, name: %s", 
						manuallySkippedMails.size(), mf.getDisplayName(), manuallySkippedIterations, data.getId(), data.getName()));
				// Example with page size 10, MARK_READ and filter ALL: all ten mails stay listed
				// and are remembered. The set reaches 10, so it is cleared and the next link is
				// followed. With MOVE, processed mails leave the folder, and the first page is
				// requested again until a page brings nothing.
				manuallySkippedMails.clear();       			
				manuallySkippedIterations++;
				// The next link is kept and reused by later requests until it is replaced by
				// another advance.
				odataNextLink = mcp.getOdataNextLink();				
				if (odataNextLink == null) {
					noNextPage = true;
				}
       		}
       		
    		// Without a next link and with nothing left to process, the loop ends here.
    		if (noNextPage) {
       			mcp = null;
    		}
    		else {
            	// Repeats the last request: the first-page query while no next link has been
            	// taken, otherwise the stored next link. An empty page returns null and ends the
            	// loop.
            	mcp = getM365CollectionResponse(m365Connection, maxSizeOnePage, odataNextLink, mailFolder, emailFilter);    			    			
    		}
    	}
    	
    	if (currentCount > 0) {
    		logger.debug(String.format("All E-Mails were processed for folder %s. Data id: %s, name: %s", mf.getDisplayName(), data.getId(), data.getName()));    		
    	}
    	else {
    		logger.debug(String.format("No E-Mails were found in folder %s. Data id: %s, name: %s", mf.getDisplayName(), data.getId(), data.getName()));
    	}
	}

	/**
	 * Builds the first-page query or follows a next link. An empty or missing message list is
	 * turned into null, which the caller treats as the end of the folder.
	 */
	private MessageCollectionResponse getM365CollectionResponse(LorleRoEmailArchiverM365Connection m365Connection, Integer maxSizeOnePage, String odataNextLink, EcoMailFolder mailFolder, String emailFilter) {
    	MessageCollectionResponse mcp = null;
    	if (odataNextLink != null) {
    		mcp = graphClient.users().byUserId(m365Connection.getUser()).messages().withUrl(odataNextLink).get();    		
    	}    	    	
    	else {
	    	// Messages are read oldest first by receive time, limited to the selected attributes
	    	// and the page size. This order determines which mails a batch count admits first.
	    	mcp = graphClient.users().byUserId(m365Connection.getUser()).mailFolders().byMailFolderId(mailFolder.getId()).messages().get(requestConfiguration -> {
			    requestConfiguration.queryParameters.orderby = new String[] {
			        "ReceivedDateTime asc"
			    };
			    requestConfiguration.queryParameters.select = LorleRoEmailArchiverConstants.GRAPH_MESSAGE_ATTRIBUTE_SELECTION;
			    requestConfiguration.queryParameters.top = maxSizeOnePage;
		    	// getM365Filter never returns an empty string, so the filter is always set; the
		    	// check only guards other callers.
		    	if (!emailFilter.isEmpty()) {
		    		requestConfiguration.queryParameters.filter = emailFilter;
		    	}
			});    
    	}
		if (mcp != null && (mcp.getValue() == null || mcp.getValue().isEmpty())) {
			mcp = null;
		}		
		return mcp;		
	}

	private String getM365Filter() {
		// The receive-time clause alone matches every message. With UNREAD the result is
		// "receivedDateTime ge 1900-01-01T00:00:00Z and IsRead eq false".
		StringBuffer ret = new StringBuffer("receivedDateTime ge 1900-01-01T00:00:00Z");
		if (LorleRoEmailArchiverData.EMAIL_FILTER.UNREAD.toString().equals(data.getEmailFilter())) {
			ret.append(" and IsRead eq false");
		}
		return ret.toString();
	}

	/**
	 * Processes one page in order and returns the number of mails that passed skipping and the
	 * mailbox action. Ids that were skipped are added to manuallySkippedMails. The loop stops
	 * early once the overall count reaches the batch count.
	 */
	private Integer processM365Messages(LorleRoEmailArchiverM365Connection m365Conn, EcoMailFolder mailFolder, EcoMailFolder mailMoveFolder, List<com.microsoft.graph.models.Message> msgList, MailFolder folder, MailFolder moveFolder, Integer batchCount, Integer overallCount, File workDir, String scanInputFolder, Set<String> fileExtensionSet) throws Exception {
		Integer count = 0;
		
    	for (com.microsoft.graph.models.Message msg : msgList) {
    		// These ids were skipped or processed on an earlier request of this page, and their
    		// files are already deleted. They must not be processed again when the page is read anew.
    		if (manuallySkippedMails.contains(msg.getId())) {
    			continue;
    		}
    		
        	checkKeepAlive();
        	checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
        	
        	// read message content
        	try (InputStream msgIs = graphClient.users().byUserId(m365Conn.getUser()).messages().byMessageId(msg.getId()).content().get()) {
        		// A null session is passed, so the message is only used to write the content to
        		// the .eml file.
        		MimeMessage mimeMsg = new MimeMessage(null, msgIs);        		
            	// Running number across pages. Example: 20 mails processed on earlier pages and 3
            	// on this one give 24 for the next file.
            	int num = overallCount + count + 1;        
            	String id = getId("MAIL");
            	// Example: id "X", number 24 and Graph id G give "X_24_G.eml"; the Graph id makes
            	// the name unique per message.
            	File tFile = new File(workDir.getAbsolutePath() + File.separator + String.format("%s_%d_%s.eml", id, num, msg.getId()));
            	try (OutputStream out = new FileOutputStream(tFile)) {   
                	mimeMsg.writeTo(out);
                	getLogger().debug("Temporary e-mail file written to {}", getFileNameForLog(tFile.getAbsolutePath()));
                	out.flush();
            	}
                
            	boolean skipMail = false;
            	List<LorleRoEmailArchiverMimeAttachmentData> attList = null;
            	LorleRoEmailArchiverMimeData mimeData = null;
            	
            	try {           
	        		// Parsed from the saved file, exactly as in the IMAP path; the same skip rules
	        		// for empty attachment lists apply.
	        		mimeData = getMimeData(mailFolder, tFile, msg.getSubject());
	            	attList = getMimeAttachments(mimeData, mailFolder.getName(), workDir, msg.getInternetMessageId(), msg.getSubject(), fileExtensionSet);
	            	if (attList.isEmpty()) {
	        			if (data.getAttachmentOnly()) {
	        				skipMail = true;
	        				logger.debug(String.format("Skipping email with Message-ID '%s' and subject '%s' in folder '%s' (due to attachment filter). Data id: %s, name: %s", 
	        					msg.getInternetMessageId(), msg.getSubject(), folder.getDisplayName(), data.getId(), data.getName()));
	        			}
	        			else if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {
	        				skipMail = true;
	        				logger.debug(String.format("Skipping email with Message-ID '%s' and subject '%s' in folder '%s' (due to no attachments or attachment filter). Data id: %s, name: %s", 
	        					msg.getInternetMessageId(), msg.getSubject(), folder.getDisplayName(), data.getId(), data.getName()));
	        			}
	        		}
            	}
    			catch (Exception e) {
    				skipMail = true;
    				logger.error(String.format("Error processing email file '%s'! Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
    				logger.error(e.getMessage(), e);
    				emailErrorCounter++;
    				deleteFile(tFile);
    				
    				if (e instanceof LorleRoArchiverException) {
    					if (((LorleRoArchiverException)e).isStopScheduler()) {
    						throw (LorleRoArchiverException)e;
    					}
    					if (((LorleRoArchiverException)e).isWriteErrorLog()) {
    						try {
    							dataAccessProvider.writeErrorLog(data.getId(), data.getName(), ((LorleRoArchiverException)e).getMessage(), ((LorleRoArchiverException)e).getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), ((LorleRoArchiverException)e).isStopScheduler());
    						}
    						catch (LorleRoDataAccessException e2) {
    							logger.error(e2.getMessage(), e2);
    							logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
    						}
    					}
    				}
    				else {
    					checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
    				}	            						
    			}           	
            	
            	// action after reading
            	try {
            		// The Graph action runs before the queue entry is written; a failure deletes
            		// the file and counts under the action counter only.
            		if (!skipMail) {
                		performM365ActionAfterArchive(msg, folder, moveFolder, m365Conn.getUser(), mailFolder, mailMoveFolder);            			
            		}
            	}
            	catch (LorleRoArchiverException e) {
            		skipMail = true;
            		emailErrorAtActionAfterArchivingCounter++;
            		logger.error(e.getMessage(), e);
            		deleteFile(tFile);
    				if (e.isWriteErrorLog()) {
    					try {
    						dataAccessProvider.writeErrorLog(data.getId(), data.getName(), e.getMessage(), e.getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), e.isStopScheduler());
    					}
    					catch (LorleRoDataAccessException e2) {
    						logger.error(e2.getMessage(), e2);
    						logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
    					}
    				}        			
            	}
            	
            	if (!skipMail) {
                	// Counted before the queue write, so a mail whose archiving fails still counts
                	// toward the batch and toward processedOnPage.
                	count++;
                	// Marked read, it stays in an unfiltered list: remembered like a skipped one.
                	if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MARK_READ.toString().equals(data.getActionAfterReading())
                			&& !LorleRoEmailArchiverData.EMAIL_FILTER.UNREAD.toString().equals(data.getEmailFilter())) {
                		// The mail stays in the unfiltered page after being marked read, so its id
                		// must be remembered to avoid archiving it again when the page is
                		// requested again.
                		manuallySkippedMails.add(msg.getId());
                	}
                	
                	// write to queue
            		try {
            			LorleRoArchiverQueue emQueue = new LorleRoArchiverQueue();
            			emQueue.setArchiverId(data.getId());
            			emQueue.setInitialComment(mimeMsg.getSubject());
            			emQueue.setFileName(tFile.getName());
            			String fileHash = getFileHash(tFile.getAbsolutePath());
            			emQueue.setObjectId(fileHash);
            			emQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
            			emQueue.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
            			try {
            				emQueue.setId(dataAccessProvider.createArchiverQueueEntry(emQueue));
            			}
            			catch (LorleRoDataAccessException e) {
            				deleteFile(tFile);
            				throw new Exception("Could not create queue entry for file");
            			}

            			// Checked right after the entry is saved, so an interrupt leaves an entry
            			// that processQueue finishes in a later run.
            			checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
            			
            			List<LorleRoArchiverQueue> tmp = new ArrayList<LorleRoArchiverQueue>();
        				internalArchiveEmail(mimeData, attList, mailFolder, workDir, scanInputFolder, fileExtensionSet, emQueue, tmp);
                		
                		emailSuccessCounter++;
            		}
            		catch (Exception e) {
            			logger.error(String.format("Error processing email file '%s'! Data id: %s, name: %s", getFileNameForLog(tFile.getAbsolutePath()), data.getId(), data.getName()));
            			logger.error(e.getMessage(), e);
            			emailErrorCounter++;
            			if (e instanceof LorleRoArchiverException) {
            				if (((LorleRoArchiverException)e).isStopScheduler()) {
            					throw (LorleRoArchiverException)e;
            				}
            				if (((LorleRoArchiverException)e).isWriteErrorLog()) {
            					try {
            						dataAccessProvider.writeErrorLog(data.getId(), data.getName(), ((LorleRoArchiverException)e).getMessage(), ((LorleRoArchiverException)e).getSeverity(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), ((LorleRoArchiverException)e).isStopScheduler());
            					}
            					catch (LorleRoDataAccessException e2) {
            						logger.error(e2.getMessage(), e2);
            						logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
            					}
            				}
            			}
            			else {
            				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
            			}	            						
            		}
            	}
            	else {
            		deleteFile(tFile);
            		// Remembered so the skipped mail is not downloaded again when the same page is
            		// requested again.
            		manuallySkippedMails.add(msg.getId());
            	}
            	
				checkInterrupted(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    				
				
				checkKeepAlive();
        	}    		       	
        	
			// Example: batch count 5, 3 processed on earlier pages and 2 here give 5 >= 5, so the
			// rest of the page is not read. The check does not run for ids skipped by the continue
			// at the top of the loop.
			if (batchCount != null && overallCount + count >= batchCount) {
				logger.debug(String.format("Batch count %s reached", batchCount));
				break;
			}
    	}    		

    	return count;
	}

	/**
	 * Performs the configured action through Graph and turns any failure into an archiver
	 * exception with ERROR severity and a translated message.
	 */
	private void performM365ActionAfterArchive(com.microsoft.graph.models.Message msg, MailFolder folder, MailFolder moveFolder, String accountId, EcoMailFolder mailFolder, EcoMailFolder mailMoveFolder) throws LorleRoArchiverException {
		String messageId = msg.getInternetMessageId() == null ? attrEmpty : msg.getInternetMessageId();
		String subject = msg.getSubject() == null ? attrEmpty : msg.getSubject();
		
		if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MOVE.toString().equals(data.getActionAfterReading())) {
			try {
				if (debug.debugPropertySet(DEBUG_TYPE.MOVE_ERROR)) {
					throw new Exception("Debug");
				}
				logger.debug(String.format("Moving email with Message-ID '%s' and subject '%s' in folder '%s' to folder '%s' ... Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));   				
				// The message is moved by posting the destination folder's Graph id, which
				// archiveM365Emails resolved and checked beforehand.
				MovePostRequestBody movePostRequestBody = new MovePostRequestBody();
				movePostRequestBody.setDestinationId(moveFolder.getId());
				graphClient.users().byUserId(accountId).messages().byMessageId(msg.getId()).move().post(movePostRequestBody);
				logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' moved to folder '%s'. Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), mailMoveFolder.getName(), data.getId(), data.getName()));    								
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				String error = errorHelper.getErrorTranslation("canNotMoveEmail", new String[] { messageId, subject, mailFolder.getName(), mailMoveFolder.getName() });    		        		
        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}    			
		}
		else if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MARK_READ.toString().equals(data.getActionAfterReading())) {
			// Only a message reported as unread is patched; a null read flag is treated like an
			// already read message.
			if (msg.getIsRead() != null && !msg.getIsRead()) {
				try {
					if (debug.debugPropertySet(DEBUG_TYPE.MARK_READ_ERROR)) {
						throw new Exception("Debug");
					}
					logger.debug(String.format("Marking email with Message-ID '%s' and subject '%s' in folder '%s' as read... Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
					// The PATCH body carries only the read flag, so no other message property is
					// sent.
					com.microsoft.graph.models.Message newMsg = new com.microsoft.graph.models.Message();
					newMsg.setIsRead(true);
					graphClient.users().byUserId(accountId).messages().byMessageId(msg.getId()).patch(newMsg);
					logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' marked as read. Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
				}
				catch (Exception e) {
					logger.error(e.getMessage(), e);
					String error = errorHelper.getErrorTranslation("canNotMarkEmailRead", new String[] { messageId, subject, mailFolder.getName() });    		        		
	        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
				}    				
			}
			else {
				logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' already marked as read, skipping... Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
			}
		}	
		else if (LorleRoEmailArchiverData.ACTION_AFTER_READING.MARK_DELETED.toString().equals(data.getActionAfterReading())) {
			try {
				if (debug.debugPropertySet(DEBUG_TYPE.DELETE_ERROR)) {
					throw new Exception("Debug");
				}
				logger.debug(String.format("Marking email with Message-ID '%s' and subject '%s' in folder '%s' as deleted... Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
				// Issues a DELETE for the message id; no separate expunge step exists on this
				// path.
				graphClient.users().byUserId(accountId).messages().byMessageId(msg.getId()).delete();
				logger.info(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' marked as deleted. Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				String error = errorHelper.getErrorTranslation("canNotMarkEmailDeleted", new String[] { messageId, subject, mailFolder.getName() });
        		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}				
		}
	}
    // M365 end

	// Archive classify
	
	private List<LorleRoEmailArchiverAttachmentData> getClassifyAttachmentDataList(List<LorleRoArchiverQueue> attachmentQueue) {
		List<LorleRoEmailArchiverAttachmentData> ret = new ArrayList<>();
		if (attachmentQueue != null) {
			for (LorleRoArchiverQueue q : attachmentQueue) {
				if (!attachmentAlreadyClassified(q)) {
					LorleRoEmailArchiverAttachmentData ad = new LorleRoEmailArchiverAttachmentData();
					ad.setAttachmentName(q.getInitialComment());
					ad.setDocId(q.getDocId());
					ret.add(ad);				
				}
			}
		}		
		return ret;
	}
	
	/**
	 * Each state helper below returns true when the entry's state is not in its list of earlier
	 * states. A null or unknown state therefore counts as done. Here only SAVED means the PDF is
	 * still to be created; CONVERTED_TO_PDF or later gives true.
	 */
	private boolean emailPdfAlreadyCreated(LorleRoArchiverQueue emailQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());    		
		return !previousStateList.contains(emailQueue.getState());
	}
	
	/**
	 * The PDF is still to be deleted while the email is SAVED, CONVERTED_TO_PDF or ARCHIVED;
	 * PDF_DELETED or later returns true.
	 */
	private boolean emailPdfAlreadyDeletedAfterArchive(LorleRoArchiverQueue emailQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.ARCHIVED.toString());
		return !previousStateList.contains(emailQueue.getState());
	}
	
	/**
	 * The email still has to be archived while it is SAVED or CONVERTED_TO_PDF; ARCHIVED or later
	 * returns true.
	 */
	private boolean emailAlreadyArchived(LorleRoArchiverQueue emailQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString());    			
		return !previousStateList.contains(emailQueue.getState());
	}
	
	/**
	 * An attachment in state SAVED still has to be archived; ARCHIVED or later returns true.
	 */
	private boolean attachmentAlreadyArchived(LorleRoArchiverQueue attQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());        			
		return !previousStateList.contains(attQueue.getState());
	}
	
	/**
	 * Attachments in SAVED, ARCHIVED or DELETED are not yet classified; any other state, such as
	 * CLASSIFIED, returns true.
	 */
	private boolean attachmentAlreadyClassified(LorleRoArchiverQueue attQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());        			
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.ARCHIVED.toString());        			
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.DELETED.toString());        			
		return !previousStateList.contains(attQueue.getState());
	}
	
	/**
	 * The attachment file is still to be deleted while the attachment is SAVED or ARCHIVED;
	 * DELETED or later returns true.
	 */
	private boolean attachmentAlreadyDeletedAfterArchived(LorleRoArchiverQueue attQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());        			
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.ARCHIVED.toString());        			
		return !previousStateList.contains(attQueue.getState());
	}
	
	/**
	 * True only when the email is past PDF_DELETED and every attachment is past DELETED. One
	 * unclassified attachment makes it false. With an empty attachment list the email state alone
	 * decides.
	 */
	private boolean dataAlreadyClassified(LorleRoArchiverQueue emailQueue, List<LorleRoArchiverQueue> attQueueList) {
		boolean ret = false;
		
		List<String> previousMailStateList = new ArrayList<String>();
		previousMailStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
		previousMailStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString());
		previousMailStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.ARCHIVED.toString());
		previousMailStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.PDF_DELETED.toString());
		
		List<String> previousAttachmentStateList = new ArrayList<String>();
		previousAttachmentStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());
		previousAttachmentStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.ARCHIVED.toString());
		previousAttachmentStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.DELETED.toString());
		
		ret = !previousMailStateList.contains(emailQueue.getState());
		if (ret) {
			for (LorleRoArchiverQueue atQ : attQueueList) {
				boolean atRet = !previousAttachmentStateList.contains(atQ.getState());
				if (!atRet) {
					ret = false;
					break;
				}				
			}
		}
		
		return ret;
	}
	
	/**
	 * True only for states beyond CLASSIFIED, such as LINKED, so linking is done at most once per
	 * email.
	 */
	private boolean dataAlreadyLinked(LorleRoArchiverQueue emailQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.ARCHIVED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.PDF_DELETED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CLASSIFIED.toString());
		return !previousStateList.contains(emailQueue.getState());
	}
	// Archive classify end
	
	// Archive scaninput
	private boolean attachmentAlreadyCopiedToScaninput(LorleRoArchiverQueue attQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());
		return !previousStateList.contains(attQueue.getState());
	}
	
	/**
	 * The copy in the work directory is still to be deleted while the attachment is SAVED or
	 * COPIED_TO_SCANINPUT.
	 */
	private boolean attachmentAlreadyDeletedAfterCopyToScaninput(LorleRoArchiverQueue attQueue) {
		List<String> previousStateList = new ArrayList<String>();
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());
		previousStateList.add(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.COPIED_TO_SCANINPUT.toString());
		return !previousStateList.contains(attQueue.getState());
	}
	// Archive scaninput end
	
	private void internalArchiveEmail(LorleRoEmailArchiverMimeData mimeData, List<LorleRoEmailArchiverMimeAttachmentData> attList, EcoMailFolder mailFolder, File workDir, String scanInputFolder, Set<String> fileExtensionSet, LorleRoArchiverQueue emailQueue, List<LorleRoArchiverQueue> attachmentQueue) throws Exception {
		File emailFile = new File(workDir + File.separator + emailQueue.getFileName());
		// On replay the PDF created in an earlier run is found through the entry's additional file
		// name; for new mail it is null.
		String emailPdfFileName = emailQueue.getAdditionalFilename() == null ? null : workDir + File.separator + emailQueue.getAdditionalFilename();
		List<LorleRoArchiverClassifyData> classifyDataList = null;
		MimeMessageParser parser = null;
		MimeMessage message = null;
		
		// Null MIME data means a queue replay, so the .eml file is read and parsed again here.
		if (mimeData == null) {
			FileInputStream fis = null;
    		// Integer megabytes, rounded down: 5,767,168 bytes give 5. The email fails with
    		// fileSizeExceeded only when this exceeds FILE_SIZE_LIMIT.
    		Long fileSizeMb = emailFile.length() / 1024 / 1024;
    		if (fileSizeMb > FILE_SIZE_LIMIT || debug.debugPropertySet(DEBUG_TYPE.FILE_SIZE_EXCEEDED)) {
    			throwArchiverException("fileSizeExceeded", new String[] { getFileNameForLog(emailFile.getAbsolutePath()), FILE_SIZE_LIMIT.toString() }, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
			try {				
				if (debug.debugPropertySet(DEBUG_TYPE.READ_ERROR)) {
					throw new Exception("Debug");
				}
				fis = new FileInputStream(emailFile);
				// The message is built on the default session from the system properties; the
				// stream is closed in finally once the message is constructed.
				message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), fis);		            	
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				message = null;
				throwArchiverException("emailCanNotBeRead", new String[] { emailQueue.getInitialComment(), mailFolder.getName() }, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
			}
			finally {
				if (fis != null) {
					fis.close();
				}
			}
			parser = new MimeMessageParser(message);
			parser.parse();
		}
		else {
			parser = mimeData.getParser();
			message = mimeData.getMessage();
		}
		
		String messageId = null;
		String subject = null;
		String origSubject = null;
		try {
			// A failure here is only logged, and the placeholder is used for the id or subject
			// below. origSubject stays null and is passed as the document title.
			messageId = parser.getMimeMessage().getMessageID();
			subject = parser.getSubject();
			origSubject = parser.getSubject();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		messageId = messageId == null ? attrEmpty : messageId;
		subject = subject == null ? attrEmpty : subject;
		
		// attachments        
		if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType()) || LorleRoEmailArchiverData.ARCHIVE_TYPE.ATTACHMENTS.toString().equals(data.getArchiveType())) {		        			
			logger.debug(String.format("Retrieving attachments for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
				messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
			
			// Replaces the passed attachment list with one entry per attachment that is kept.
			// Existing entries are reused when hash and name match, and new entries are created in
			// state SAVED. For archive type EMAILS the passed list is kept unchanged.
			attachmentQueue = getAttachments(attList, parser, mailFolder.getName(), workDir, fileExtensionSet, messageId, subject, attachmentQueue, emailQueue.getId());
			
			logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Data id: %s, name: %s", 
				attachmentQueue.size(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
		}		
		
		// email       
        if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType()) || LorleRoEmailArchiverData.ARCHIVE_TYPE.EMAILS.toString().equals(data.getArchiveType())) {		
        	// The PDF is needed only for the classify process; in scan-input mode no PDF is
        	// created and only attachments are copied.
        	if (LorleRoArchiverData.ARCHIVE_PROCESS.CLASSIFY.toString().equals(data.getArchiveProcess())) {
        		// check if converted PDF still exists
        		if (emailPdfFileName != null && LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString().equals(emailQueue.getState())) {
        			File f = new File(emailPdfFileName);
        			if (!f.exists()) {
						emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.SAVED.toString());
	        			logger.debug(String.format("Converted email PDF no longer existing for email with Message-ID '%s' and subject '%s' in folder '%s', converting anew ... Data id: %s, name: %s",
							messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
        			}
        		}
        		if (!emailPdfAlreadyCreated(emailQueue)) {
        			logger.debug(String.format("Converting email with Message-ID '%s' and subject '%s' in folder '%s' to PDF ... Data id: %s, name: %s", 
        				messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
        			final String logInfo = String.format("Message-ID: '%s', subject: '%s', folder: '%s', Data id: '%s', name: '%s'", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName());
	            	// The PDF is written next to the .eml file; its existence is checked below
	            	// because the converter's own failures may not surface as exceptions.
	            	emailPdfFileName = convertEmailToPdf(emailFile, workDir.getAbsolutePath(), logInfo);
	            	
	            	File tmp = new File(emailPdfFileName);
	            	if (!tmp.exists() || !tmp.isFile()) {
	            		throwArchiverException("emailToPdfError", new String[] { emailQueue.getInitialComment(), mailFolder.getName() }, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
	            	}
	            	
	            	// The PDF's name, hash and new state are saved before archiving, so a rerun
	            	// after an interruption reuses this PDF instead of converting again.
	            	String emailHash = getFileHash(emailPdfFileName);
	            	emailQueue.setAdditionalFilename(new File(emailPdfFileName).getName());
	            	emailQueue.setAdditionalObjectId(emailHash);
	    			emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CONVERTED_TO_PDF.toString());
	            	dataAccessProvider.updateArchiverQueueEntry(emailQueue);
	    			logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' converted to PDF '%s'. Data id: %s, name: %s", 
            			messageId, subject, mailFolder.getName(), emailPdfFileName, data.getId(), data.getName()));    								
	    			
    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
        		}
        		else {
        			logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' was already converted to PDF. Data id: %s, name: %s", 
        				messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
        		}
        	}
		}
		// email end
		
        // classify attributes
        if (LorleRoArchiverData.ARCHIVE_PROCESS.CLASSIFY.toString().equals(data.getArchiveProcess())) {    	
        	// Collected for every classify run. A failure reading an attribute throws and leaves
        	// the email queued.
        	classifyDataList = getDynamicAttributes(parser, mailFolder.getName(), messageId, subject);		                
        	String emailFileName = emailFile == null ? null : emailFile.getAbsolutePath();  
        	
        	// Starts from the stored doc id, so a resumed run that skips archiving still
        	// classifies against the document archived earlier.
        	String emailDocId = emailQueue.getDocId();
        	
    		// emails
           	if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType()) || LorleRoEmailArchiverData.ARCHIVE_TYPE.EMAILS.toString().equals(data.getArchiveType())) {
        		if (!emailAlreadyArchived(emailQueue)) {
        			logger.debug(String.format("Archiving email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s", 
    					messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
        			
    		        try {	
    		        	if (debug.debugPropertySet(DEBUG_TYPE.ARCHIVE_ERROR)) {
    		        		throw new LorleRoDataAccessException("Debug");
    		        	}
    		        	                        
    		        	// The .eml file and its PDF are archived as one document under the
    		        	// original subject, which may be null; the returned doc id is saved with
    		        	// state ARCHIVED.
    		        	emailDocId = dataAccessProvider.archiveFile(origSubject, emailFileName, emailPdfFileName, data.getFinalizeVersion());
    		        	emailQueue.setDocId(emailDocId);
    	    			emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.ARCHIVED.toString());
    	            	dataAccessProvider.updateArchiverQueueEntry(emailQueue);
    	            	logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' was archived. DocId: %s, Data id: %s, name: %s", 
        					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), data.getId(), data.getName()));        				
        		    	        						
        				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
    		        }
    		        catch (LorleRoDataAccessException e) {	        
    		        	logger.error(e.getMessage(), e);
    		        	throwArchiverException("emailArchiveError", new Object[] { origSubject, mailFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
    		        }
        		}
        		else {
        			logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' was already archived. DocId: %s, Data id: %s, name: %s", 
    					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), data.getId(), data.getName()));	        			
        		}
	            // delete pdf
		        if (!emailPdfAlreadyDeletedAfterArchive(emailQueue)) {
					logger.debug(String.format("Deleting PDF for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s", 
						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
					
					if (debug.debugPropertySet(DEBUG_TYPE.DELETE_PDF_ERROR)) {
						throw new Exception("Debug");
					}
					// State PDF_DELETED is saved only when the deletion succeeded; otherwise the
					// entry stays ARCHIVED and deletion is retried on the next run.
					if (deleteFile(new File(emailPdfFileName))) {
		            	emailPdfFileName = null;
		    			emailQueue.setAdditionalFilename(null);
		    			emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.PDF_DELETED.toString());
		            	dataAccessProvider.updateArchiverQueueEntry(emailQueue);
        				logger.debug(String.format("PDF for email with Message-ID '%s' and subject '%s' in folder '%s' deleted. Data id: %s, name: %s", 
    						messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
	    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
		            }					
		        }
		        else {
		        	logger.debug(String.format("PDF for email with Message-ID '%s' and subject '%s' in folder '%s' was already deleted. Data id: %s, name: %s", 
        				messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
		        }
        	}
           	else {
           		logger.debug(String.format("Email with Message-ID '%s' and subject '%s' in folder '%s' will not be archived/classified (only attachments). Data id: %s, name: %s", 
           			messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
           	}
        	
        	// attachments
        	if (attachmentQueue != null) {
        		// One-based position of the attachment, compared with the debug attachment number
        		// so a debug error can target one attachment.
        		int count = 1;
	        	for (LorleRoArchiverQueue q : attachmentQueue) {
	        		
	        		if (!attachmentAlreadyArchived(q)) {
	        			logger.debug(String.format("Archiving attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s'  ... Data id: %s, name: %s", 
	        				q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
					
		    	        try {
		    	        	if (debug.debugPropertySet(DEBUG_TYPE.ATTACHMENT_ARCHIVE_ERROR) && count == debug.getAttachmentNo()) {
		    	        		throw new LorleRoDataAccessException("Debug");
		    	        	}
		    	    		String fullName = workDir + File.separator + q.getFileName();        	                       
		    	        	// Each attachment is archived as its own document under its original
		    	        	// name, without a PDF; the doc id and state ARCHIVED are saved
		    	        	// together.
		    	        	String attDocId = dataAccessProvider.archiveFile(q.getInitialComment(), fullName, null, data.getFinalizeVersion());
		    	        	q.setDocId(attDocId);
		    				q.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.ARCHIVED.toString());
		    	        	dataAccessProvider.updateArchiverQueueEntry(q);
	        				logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' archived. DocId: %s, Data id: %s, name: %s", 
	        					q.getInitialComment(), messageId, subject, mailFolder.getName(), q.getDocId(), data.getId(), data.getName()));        				
		    	    	        						
		    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
		    	        }
		    	        catch (LorleRoDataAccessException e) {	        
		    	        	logger.error(e.getMessage(), e);
		    	        	throwArchiverException("attachmentArchiveError", new Object[] { q.getInitialComment(), origSubject, mailFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
		    	        }
	        		}
	        		else {
	        			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' was already archived. DocId: %s, Data id: %s, name: %s", 
	    					q.getInitialComment(), messageId, subject, mailFolder.getName(), q.getDocId(), data.getId(), data.getName()));
	        		}
	        		
	        		// delete attachment
	        		if (!attachmentAlreadyDeletedAfterArchived(q)) {
	        			logger.debug(String.format("Deleting attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' after archive ... Data id: %s, name: %s", 
		        			q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
	    				
	    				if (debug.debugPropertySet(DEBUG_TYPE.DELETE_ATTACHMENT_ERROR) && count == debug.getAttachmentNo()) {
	    					throw new LorleRoDataAccessException("Debug");
	    				}
		        		String fullName = workDir + File.separator + q.getFileName();
		    			// State DELETED and a null file name are saved only after a successful
		    			// delete, so later cleanup skips this attachment.
		    			if (deleteFile(new File(fullName))) {
		    				q.setFileName(null);		        			
		    				q.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.DELETED.toString());
		    	        	dataAccessProvider.updateArchiverQueueEntry(q);
	        				logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' deleted. Data id: %s, name: %s", 
	        					q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
		    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          	
		    			}        			
	        		}
	        		else {
	        			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' was already deleted. Data id: %s, name: %s", 
        					q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
	        		}
	        		count++;
	        	}
        	}
        		        	
            LorleRoEmailArchiverClassifyResult clResult = null;
            // One call classifies the email together with every attachment not yet CLASSIFIED. The
            // result maps each attachment's doc id to its docs id.
            if (!dataAlreadyClassified(emailQueue, attachmentQueue)) {
    			logger.debug(String.format("Classifying email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' ... Email DocId: %s, Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), data.getId(), data.getName()));
    			
    			try {	
    				if (debug.debugPropertySet(DEBUG_TYPE.CLASSIFY_ERROR)) {
    					throw new LorleRoDataAccessException("Debug");
    				}
    				
    				List<LorleRoEmailArchiverAttachmentData> adList = getClassifyAttachmentDataList(attachmentQueue);
    				clResult = dataAccessProvider.classifyEmail(data.getId(), emailDocId, adList, classifyDataList, data.getAddEmailAttributesToAttachmentDocs(), data.getUseEmailClassificationForAttachments(), data.getAttachmentNameDynAttrId());
    				// Adds the number of attachments sent, whether or not each one appears in the
    				// result map.
    				emailProcessedAttachmentCount += adList.size();
    				emailQueue.setDocsId(clResult.getEmailDocsId());
	    			emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.CLASSIFIED.toString());
	            	dataAccessProvider.updateArchiverQueueEntry(emailQueue);
	            	
        			if (attachmentQueue != null) {
            			for (LorleRoArchiverQueue q : attachmentQueue) {
            				// Only attachments whose doc id appears in the result map become
            				// CLASSIFIED; the others keep their state and are sent again on a
            				// rerun.
            				if (clResult.getAttachmentDocsIdMap().containsKey(q.getDocId())) {
            					q.setDocsId(clResult.getAttachmentDocsIdMap().get(q.getDocId()));
            					q.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.CLASSIFIED.toString());
            	            	dataAccessProvider.updateArchiverQueueEntry(q);
            				}
            			}
            		}
        			
            		logger.debug(String.format("Email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' classified. Email DocId: %s, Email DocsId: %s, Data id: %s, name: %s", 
    					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), emailQueue.getDocsId(), data.getId(), data.getName()));
    						        						
    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
    			}
    			catch (LorleRoDataAccessException e) {
    				logger.error(e.getMessage(), e);
    				// Data access failures during classification are fatal (emailClassifyError);
    				// the email stays in its last saved state.
    				throwArchiverException("emailClassifyError", new Object[] { origSubject, mailFolder.getName() }, true, LorleRoArchiverException.SEVERITY.FATAL.toString());
    			}
            }
            else {
    			logger.debug(String.format("Email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' were already classified. Email DocId: %s, Email DocsId: %s, Data id: %s, name: %s", 
					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), emailQueue.getDocsId(), data.getId(), data.getName()));
            	// Already classified: the result is rebuilt from the stored docs ids so linking
            	// can still run after an interruption. Example: attachments A(doc 1, docs 11) and
            	// B(doc 2, no docs id) give the map {1 -> 11}.
            	clResult = new LorleRoEmailArchiverClassifyResult();
            	if (emailQueue != null) {
            		clResult.setEmailDocsId(emailQueue.getDocsId());
            	}
            	Map<String, String> attMap = new HashMap<String, String>();
            	if (attachmentQueue != null) {
	            	for (LorleRoArchiverQueue q : attachmentQueue) {
	            		if (q.getDocId() != null && q.getDocsId() != null) {
	            			attMap.put(q.getDocId(), q.getDocsId());
	            		}
	            	}
            	}
            	clResult.setAttachmentDocsIdMap(attMap);
            }
            	
            // attachments link
            if (clResult != null && data.getLinkAttachmentDocToEmailDoc()) {
            	if (LorleRoEmailArchiverData.ARCHIVE_TYPE.ALL.toString().equals(data.getArchiveType())) {
	            	if (!dataAlreadyLinked(emailQueue)) {
	        			logger.debug(String.format("Linking email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' ... Email DocId: %s, Email DocsId: %s, Data id: %s, name: %s", 
	    					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), emailQueue.getDocsId(), data.getId(), data.getName()));
	
	    				try {
	    					if (debug.debugPropertySet(DEBUG_TYPE.LINK_ERROR)) {
	    						throw new LorleRoDataAccessException("Debug");
	    					}
	
	    					// The email's docs id is linked with every attachment docs id from the
	    					// map; on success state LINKED is saved.
	    					dataAccessProvider.addLinkedDocuments(clResult.getEmailDocsId(), clResult.getAttachmentDocsIdMap());	            	
	    	    			emailQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_STATE.LINKED.toString());
	    	            	dataAccessProvider.updateArchiverQueueEntry(emailQueue);
	    	    			logger.debug(String.format("Email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' linked. Email DocId: %s, Email DocsId: %s, Data id: %s, name: %s", 
	        					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), emailQueue.getDocsId(), data.getId(), data.getName()));
	    		        	    		    			
	    					checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
	            		}
	            		catch (LorleRoDataAccessException e) {
	            			logger.error(e.getMessage(), e);
	            			throwArchiverException("emailLinkError", new Object[] { origSubject, mailFolder.getName() }, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
	            		}
	            	}
	            	else {
	        			logger.debug(String.format("Email and attachments for email with Message-ID '%s' and subject '%s' in folder '%s' were already linked. Email DocId: %s, Email DocsId: %s, Data id: %s, name: %s", 
	    					messageId, subject, mailFolder.getName(), emailQueue.getDocId(), emailQueue.getDocsId(), data.getId(), data.getName()));
	            	}
            	}
            }              	        				
        }        
        else if (LorleRoArchiverData.ARCHIVE_PROCESS.SCANINPUT.toString().equals(data.getArchiveProcess())) {
        	logger.debug(String.format("Copying attachments for email with Message-ID '%s' and subject '%s' in folder '%s' to scaninput folder '%s'... Data id: %s, name: %s", 
				messageId, subject, mailFolder.getName(), getFileNameForLog(scanInputFolder), data.getId(), data.getName()));    								
        	int count = 1;
        	// Copies each attachment file into the scan-input folder and then deletes it from the
        	// work directory. Each step saves its state, so a rerun neither copies twice nor
        	// deletes again.
        	for (LorleRoArchiverQueue q : attachmentQueue) {
        		
        		checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
        		if (!attachmentAlreadyCopiedToScaninput(q)) {	        			
        			logger.debug(String.format("Copying attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' to scaninput ... Data id: %s, name: %s", 
        				q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
        			
		    		String fullName = workDir + File.separator + q.getFileName();
		        	try {   
		        		if (debug.debugPropertySet(DEBUG_TYPE.SCANINPUT_ERROR) && count == debug.getAttachmentNo()) {
		        			throw new Exception("Debug");
		        		}
		    			// The copy keeps the stored file name, which includes the generated id and
		    			// prefix. Each successful copy adds one to the attachment counter before
		    			// the state is saved.
		    			FileUtils.copyFileToDirectory(new File(fullName), new File(scanInputFolder));
		    			emailProcessedAttachmentCount++;
		    			q.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.COPIED_TO_SCANINPUT.toString());
		            	dataAccessProvider.updateArchiverQueueEntry(q);
	        			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' copied to scaninput. Data id: %s, name: %s", 
	        				q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));			    					        						
	    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          		        					        		    		        		
		        	}
		        	catch (Exception e) {
		        		logger.error(e.getMessage(), e);	        				        		
		        		String errorMessage = errorHelper.getErrorTranslation("scanInputCopyError", new String[] { q.getInitialComment(), messageId, subject, mailFolder.getName(), getFileNameForLog(workDir.getAbsolutePath()), getFileNameForLog(fullName) });	        			        	
		        		try {
		        			dataAccessProvider.writeErrorLog(data.getId(), data.getName(), errorMessage, LorleRoArchiverException.SEVERITY.ERROR.toString(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), false);
		        		}
		        		catch (LorleRoDataAccessException e2) {
		        			logger.error(e2.getMessage(), e2);
		        			logger.error(String.format("Could not write error log for email in folder %s. Data id: %s, name: %s", mailFolder.getName(), data.getId(), data.getName()));
		        		}	        		
		        		throw new LorleRoArchiverException(errorMessage, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());	        		
		        	}
        		}
        		else {
    				logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' was already copied to scaninput. Data id: %s, name: %s", 
						q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));	        			
        		}
        		if (!attachmentAlreadyDeletedAfterCopyToScaninput(q)) {
        			logger.debug(String.format("Deleting attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' after copy to scaninput ... Data id: %s, name: %s", 
	        			q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
    				
    				// Debug hook that simulates a failed delete for the selected attachment
    				// number.
    				if (debug.debugPropertySet(DEBUG_TYPE.DELETE_ATTACHMENT_ERROR) && count == debug.getAttachmentNo()) {
    					throw new LorleRoDataAccessException("Debug");
    				}
	        		String fullName = workDir + File.separator + q.getFileName();
	    			// State DELETED and a null file name are saved only after a successful delete;
	    			// otherwise the attachment stays COPIED_TO_SCANINPUT.
	    			if (deleteFile(new File(fullName))) {
	    				q.setFileName(null);	    			
	    				q.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.DELETED.toString());
	    				dataAccessProvider.updateArchiverQueueEntry(q);
        				logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' after copy to scaninput deleted. Data id: %s, name: %s", 
        					q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));
	    				checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());    		          	
	    			}        			
        		}
        		else {
        			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' after copy to scaninput was already deleted. Data id: %s, name: %s", 
    					q.getInitialComment(), messageId, subject, mailFolder.getName(), data.getId(), data.getName()));    								
        		}	    			
        		count++;
        	}
   			logger.debug(String.format("%d attachments for email with Message-ID '%s' and subject '%s' in folder '%s' copied to scaninput folder '%s'. Data id: %s, name: %s", 
				emailProcessedAttachmentCount, messageId, subject, mailFolder.getName(), getFileNameForLog(scanInputFolder), data.getId(), data.getName()));
        }
        
        try {
        	// Closes the message's content stream; a failure is only logged so cleanup continues.
        	if (message != null && message.getInputStream() != null) {
        		message.getInputStream().close();
        	}
        }
        catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
        parser = null;
        message = null;
        // All work files for this email are removed last: the .eml file, a leftover PDF and any
        // attachment files whose names are still recorded.
        if (emailFile != null && emailFile.exists()) {
        	deleteFile(emailFile);
        }
        if (emailPdfFileName != null) {
        	File pdf = new File(emailPdfFileName);
        	if (pdf.exists()) {
        		deleteFile(pdf);
        	}
        }
        if (attachmentQueue != null) {
	        for (LorleRoArchiverQueue q : attachmentQueue) {
	        	if (q.getFileName() != null) {
		        	String fullName = workDir + File.separator + q.getFileName();
		        	File af = new File(fullName);
		        	if (af.exists()) {
		        		deleteFile(af);
		        	}	        		
	        	}
	        }
        }
        // The email's queue entry is deleted only after every step and the cleanup succeeded; any
        // earlier exception leaves it for processQueue. Attachment entries are not deleted here.
        dataAccessProvider.deleteArchiverQueueEntry(emailQueue.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
	}

	/**
	 * Decodes RFC 2047 encoded-words in a file name. When two encoded-words are joined with no
	 * space between them ("?==?"), a whitespace run is inserted first so decodeText treats them as
	 * two words. Example: "=?UTF-8?Q?a?==?UTF-8?Q?b?=" becomes "a" and "b" joined, "ab". A second
	 * decodeText pass follows.
	 */
	private String resolveAttachmentName(String attName) {
		String ret = String.valueOf(attName);
		if (ret != null) {
			try {
				if (isEncoded(ret) && ret.contains("?==?")) {
					// In the replacement string the backslashes only escape the question marks, so
					// the result is "?=", tab, newline, carriage return and "=?".
					ret = ret.replaceAll("\\?==\\?", "\\?=\t\n\r=\\?");
					ret = MimeUtility.decodeText(ret);
				}
			} catch (UnsupportedEncodingException e1) {
				logger.error(e1.getMessage(), e1);
			}
			
			try {
				// Runs on every name; decoding errors are logged and the text from the previous
				// step is returned.
				ret =  MimeUtility.decodeText(ret);
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return ret;
	}

	/**
	 * Checks only the outline of an encoded-word: "=?" at the start, a second and a third '?',
	 * then "?=". Example: "=?UTF-8?Q?abc?=" gives true, and "abc" gives false because the prefix
	 * is missing.
	 */
	private boolean isEncoded(String text) {
		if (text == null) {
			return false;
		}
		if (!text.startsWith("=?")) {
			return false;
		}

		int start = 2;
		int pos;						
		if ((pos = text.indexOf('?', start)) == -1) {
			return false;
		}
		start = pos + 1;
		if ((pos = text.indexOf('?', start)) == -1) {
			return false;
		}
		start = pos + 1;
		if ((pos = text.indexOf("?=", start)) == -1) {
			return false;
		}
		return true;
	}
	
	// email processing
	private LorleRoEmailArchiverMimeData getMimeData(EcoMailFolder mailFolder, File emailFile, String subject) throws Exception {
		FileInputStream fis = null;
		MimeMessageParser parser = null;
		MimeMessage message = null;
		
		Long fileSizeMb = emailFile.length() / 1024 / 1024;
		if (fileSizeMb > FILE_SIZE_LIMIT || debug.debugPropertySet(DEBUG_TYPE.FILE_SIZE_EXCEEDED)) {
			throwArchiverException("fileSizeExceeded", new String[] { getFileNameForLog(emailFile.getAbsolutePath()), FILE_SIZE_LIMIT.toString() }, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		try {				
			if (debug.debugPropertySet(DEBUG_TYPE.READ_ERROR)) {
				throw new Exception("Debug");
			}
			fis = new FileInputStream(emailFile);
			message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), fis);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			message = null;
			throwArchiverException("emailCanNotBeRead", new String[] { subject, mailFolder.getName() }, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
		
		// parse() collects the attachment list and bodies that getMimeAttachments and
		// internalArchiveEmail read later.
		parser = new MimeMessageParser(message);
		parser.parse();

		LorleRoEmailArchiverMimeData ret = new LorleRoEmailArchiverMimeData();
		ret.setParser(parser);
		ret.setMessage(message);
		return ret;
	}

	/**
	 * Returns the attachments kept by the extension filter, with their names resolved. The IMAP
	 * search condition and the per-mail skip decision both use it, and its result is later passed
	 * to getAttachments.
	 */
	private List<LorleRoEmailArchiverMimeAttachmentData> getMimeAttachments(LorleRoEmailArchiverMimeData mimeData, 
		String folderName, File workDir, String messageId, String subject, Set<String> fileExtensionSet) throws Exception {
		List<LorleRoEmailArchiverMimeAttachmentData> retList = new ArrayList<>();
		List<DataSource> tmpAttachmentList = new ArrayList<>();
        MimeMessageParser parser = mimeData.getParser();
        boolean includeInline = data.getIncludeInlineAttachments();
        
        // check if we include inlines if we have filter for emails
        if (!includeInline && LorleRoEmailArchiverData.ARCHIVE_TYPE.EMAILS.toString().equals(data.getArchiveType()) && fileExtensionSet != null && !fileExtensionSet.isEmpty()) {
        	// With archive type EMAILS and an extension filter, inline parts are always included,
        	// regardless of the inline setting.
        	includeInline = true;        	
        }
        
        if (!includeInline) {
			logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments ... Data id: %s, name: %s", 
    			messageId, subject, folderName, data.getId(), data.getName()));    								
        	// Without inline parts, the multipart tree is walked by extractAttachment; a
        	// non-multipart message falls back to the parser's attachment list.
        	if (parser.hasAttachments()) {
		        Multipart mp = null;
		        Object content = parser.getMimeMessage().getContent();		        
		        if (content instanceof Multipart) {
		        	mp = (Multipart)parser.getMimeMessage().getContent();
		        }
		        if (mp != null) {
		        	tmpAttachmentList = extractAttachment(mp);
		        }
		        else {
					logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments and content is no Multipart ... Data id: %s, name: %s", 
		    			messageId, subject, folderName, data.getId(), data.getName()));    								
		        	tmpAttachmentList.addAll(parser.getAttachmentList());		        	
		        }
        	}
			logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments found. Data id: %s, name: %s", 
				tmpAttachmentList.size(), messageId, subject, folderName, data.getId(), data.getName()));    								
        }
        else {
			logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' including inline attachments ... Data id: %s, name: %s", 
    			messageId, subject, folderName, data.getId(), data.getName()));    								
        	tmpAttachmentList.addAll(parser.getAttachmentList());
			logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' including inline attachments found. Data id: %s, name: %s", 
				tmpAttachmentList.size(), messageId, subject, folderName, data.getId(), data.getName()));    								
        }
        
        for (DataSource act : tmpAttachmentList) {
        	String filename = act.getName();
        	
        	String fileHash = null;
        	File tFile = null;
        	// An empty name, or the literal text "null", gets a generated name. The content is
        	// written to a temporary file only to hash it. Example: content type "image/png" gives
        	// "<hash>.png". The temporary file is deleted right away.
        	if (filename == null || filename.isEmpty() || "null".equals(filename)) {
        		filename = null;
        		if (act.getContentType() != null) {
        			try {
            			MimeType mt = new MimeType(act.getContentType());
            			if (mt != null) {
            				String subtype = mt.getSubType();
            				if (subtype != null && !subtype.isEmpty()) {
            					String tmpFilename = String.format("%s%d", "ATT", System.currentTimeMillis() + System.nanoTime()) + "." + subtype;
            					tFile = new File(workDir.getAbsolutePath() + File.separator + tmpFilename);
            					Files.copy(act.getInputStream(), tFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            		    		fileHash = getFileHash(tFile.getAbsolutePath());
            		    		filename = fileHash + "." + subtype; 
            		    		filename = FilenameUtils.normalize(filename);
            		    		deleteFile(tFile);
            		    		tFile = null;
            		    		logger.info(String.format("Attachment name was empty for attachment with ContentType '%s', generated name '%s' for email with Message-ID '%s' and subject '%s' in folder '%s'", 
            		    			act.getContentType(), filename, messageId, subject, folderName));
            				}
            			}
        			}
        			catch (Exception e) {
        				logger.error(e.getMessage(), e);
        				if (tFile != null && tFile.exists()) {
        					deleteFile(tFile);
        					tFile = null;
        				}
        			}
        		}
        		// An attachment whose name cannot be derived fails the whole email; no partial
        		// attachment list is returned.
        		if (filename == null) {
	        		String errorMsg = String.format("Not all attachments can be processed for email with Message-ID '%s' and subject '%s' in folder '%s'", 
	        			messageId, subject, folderName);
	        		throw new LorleRoArchiverException(errorMsg, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());        		
        		}
        	}      
        	filename = filename.trim();
        	
			// Names are trimmed and decoded before filtering, so the extension check sees the
			// decoded file name.
			filename = EcoMailHelper.resolveEncodedAttachmentName(filename);
        	// check if attachment should be skipped
        	if (!skipAttachment(filename, fileExtensionSet)) {    		
	        	LorleRoEmailArchiverMimeAttachmentData ret = new LorleRoEmailArchiverMimeAttachmentData();
	        	ret.setDataSource(act);
	        	ret.setFileName(filename);
	        	retList.add(ret);        		        		
        	}
    		else {
    			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' skipped (file extension not included) ... Data id: %s, name: %s", 
    				filename, messageId, subject, folderName, data.getId(), data.getName()));    								
    		}
        }
        
        return retList;			
	}

	/**
	 * Saves each attachment to the work directory and matches it to a stored entry of the same
	 * email by content hash and name, creating an entry in state SAVED when none matches.
	 * Duplicates within one email are dropped. Throws when a stored entry is left unmatched.
	 */
	private List<LorleRoArchiverQueue> getAttachments(List<LorleRoEmailArchiverMimeAttachmentData> attList, MimeMessageParser parser, 
			String folderName, File workDir, Set<String> fileExtensionSet, String messageId, String subject, 
			List<LorleRoArchiverQueue> originalQueue, String parentQueueId) throws Exception {
		List<LorleRoArchiverQueue> ret = new ArrayList<>();
		List<LorleRoEmailArchiverMimeAttachmentData> tmpAttachmentList = new ArrayList<>();
		Set<String> attachmentHashSet = new HashSet<String>();
		Set<String> processedQueueSet = new HashSet<String>();
		
		boolean fileNameAndSkipChecked = false;
		
		// A given list has already been name-resolved and filtered by getMimeAttachments, so it is
		// used as is. Otherwise the parts are extracted again, following the inline setting.
		if (attList != null) {
			// file name and skip is already checked
			fileNameAndSkipChecked = true;
			tmpAttachmentList.addAll(attList);
		}
		else if (!data.getIncludeInlineAttachments()) {
			logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments ... Data id: %s, name: %s", 
    			messageId, subject, folderName, data.getId(), data.getName()));    								
			if (parser.hasAttachments()) {
		        Multipart mp = null;
		        Object content = parser.getMimeMessage().getContent();		        
		        if (content instanceof Multipart) {
		        	mp = (Multipart)parser.getMimeMessage().getContent();
		        }
		        
		        if (mp != null) {
		        	List<DataSource> dsList = extractAttachment(mp);
		        	for (DataSource ds : dsList) {
		        		LorleRoEmailArchiverMimeAttachmentData ad = new LorleRoEmailArchiverMimeAttachmentData();
		        		ad.setDataSource(ds);
		        		tmpAttachmentList.add(ad);
		        	}
		        }
		        else {
					logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments and content is no Multipart ... Data id: %s, name: %s", 
		    			messageId, subject, folderName, data.getId(), data.getName()));    								
		        	List<DataSource> dsList = parser.getAttachmentList();		        	
		        	for (DataSource ds : dsList) {
		        		LorleRoEmailArchiverMimeAttachmentData ad = new LorleRoEmailArchiverMimeAttachmentData();
		        		ad.setDataSource(ds);
		        		tmpAttachmentList.add(ad);
		        	}		        	
		        }
			}
			logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' without inline attachments found. Data id: %s, name: %s", 
				tmpAttachmentList.size(), messageId, subject, folderName, data.getId(), data.getName()));    								
		}
		else {
			logger.debug(String.format("Getting attachments for email with Message-ID '%s' and subject '%s' in folder '%s' including inline attachments ... Data id: %s, name: %s", 
    			messageId, subject, folderName, data.getId(), data.getName()));    								
			List<DataSource> dsList = parser.getAttachmentList();
			for (DataSource ds : dsList) {
        		LorleRoEmailArchiverMimeAttachmentData ad = new LorleRoEmailArchiverMimeAttachmentData();
        		ad.setDataSource(ds);
        		tmpAttachmentList.add(ad);
			}
			logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' including inline attachments found. Data id: %s, name: %s", 
				tmpAttachmentList.size(), messageId, subject, folderName, data.getId(), data.getName()));    								
		}
		
		for (LorleRoEmailArchiverMimeAttachmentData ad : tmpAttachmentList) {
			DataSource act = ad.getDataSource();
			
			// For a given list the resolved name is used; otherwise the data source name is
			// resolved below, as in getMimeAttachments.
			String filename = fileNameAndSkipChecked ? ad.getFileName() : act.getName();
        	String fileHash = null;
        	File tFile = null;
        	if (filename == null || filename.isEmpty() || "null".equals(filename)) {
        		filename = null;
        		if (act.getContentType() != null) {
        			try {
            			MimeType mt = new MimeType(act.getContentType());
            			if (mt != null) {
            				String subtype = mt.getSubType();
            				if (subtype != null && !subtype.isEmpty()) {
            					String tmpFilename = String.format("%s%d", "ATT", System.currentTimeMillis() + System.nanoTime()) + "." + subtype;
            					tFile = new File(workDir.getAbsolutePath() + File.separator + tmpFilename);
            					Files.copy(act.getInputStream(), tFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            		    		fileHash = getFileHash(tFile.getAbsolutePath());
            		    		filename = fileHash + "." + subtype;             		    		
            		    		filename = FilenameUtils.normalize(filename);
            		    		deleteFile(tFile);
            		    		tFile = null;
            		    		logger.info(String.format("Attachment name was empty for attachment with ContentType '%s', generated name '%s' for email with Message-ID '%s' and subject '%s' in folder '%s'", 
        		    				act.getContentType(), filename, messageId, subject, folderName));        			
            				}
            			}
        			}
        			catch (Exception e) {
        				logger.error(e.getMessage(), e);
        				if (tFile != null && tFile.exists()) {
        					deleteFile(tFile);
        					tFile = null;
        				}
        			}
        		}
        		if (filename == null) {
	        		String errorMsg = String.format("Not all attachments can be processed for email with Message-ID '%s' and subject '%s' in folder '%s'", 
	        			messageId, subject, folderName);
	        		throw new LorleRoArchiverException(errorMsg, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());        		
        		}
        	}
        	filename = filename.trim();
			filename = EcoMailHelper.resolveEncodedAttachmentName(filename);
        	
        	// check if attachment should be skipped
        	// skip is already checked if the attachment list was given
        	if (fileNameAndSkipChecked || !skipAttachment(filename, fileExtensionSet)) {    		
    			logger.debug(String.format("Processing attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s'. Data id: %s, name: %s", 
    				filename, messageId, subject, folderName, data.getId(), data.getName()));    								
	    		
	    		// Only letters, digits and a few symbols are kept for the stored file. Example:
	    		// "report (1).pdf" is stored as "report__1_.pdf"; the unchanged name stays in the
	    		// queue entry.
	    		String prettyFileName = sanitizeFileName(filename);
				logger.debug(String.format("Filename '%s' changed to '%s' for storing attachment for email with Message-ID '%s' and subject '%s' in folder '%s'. Data id: %s, name: %s",
					filename, prettyFileName, messageId, subject, folderName, data.getId(), data.getName()));    								
	        	
	        	// create attachment
	    		String id = getId("ATT");        			    		
	    		// The generated id keeps the file name unique even when two attachments have the
	    		// same sanitized name.
	    		tFile = new File(workDir.getAbsolutePath() + File.separator + String.format("%s_%s_%s", id, EMAIL_ATTACHMENT_PREFIX, prettyFileName));
	    		Files.copy(act.getInputStream(), tFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	    		fileHash = getFileHash(tFile.getAbsolutePath());
	    		
	    		// A second attachment with the same content hash in one email is deleted and
	    		// reported in the error log, but does not fail the email.
	    		if (attachmentHashSet.contains(fileHash)) {
	    			logger.info(String.format("Duplicate attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s', skipping ... Data id: %s, name: %s", 
	    				filename, messageId, subject, folderName, data.getId(), data.getName()));
	    			deleteFile(tFile);
	    			
	    			// write error log
	    			String errorMessage = errorHelper.getErrorTranslation("duplicateAttachment", new String[] { 
	            			filename, messageId, subject, folderName 
	            		});	        			        
					try {
						dataAccessProvider.writeErrorLog(data.getId(), data.getName(), errorMessage, LorleRoArchiverException.SEVERITY.ERROR.toString(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString(), false);
					}
					catch (LorleRoDataAccessException e2) {
						logger.error(e2.getMessage(), e2);
						logger.error(String.format("Could not write error log for email for attachment %s with message id %s and subject %s in folder %s. Data id: %s, name: %s", 
							filename, messageId, subject, folderName, data.getId(), data.getName()));
					}	            		
					
	        		continue;
	    		}
	    		
	    		LorleRoArchiverQueue attQueue = null;
	    		// A stored entry matches only when both the content hash and the original name are
	    		// equal, so a renamed attachment with the same content gets a new entry.
	    		for (LorleRoArchiverQueue q : originalQueue) {
	    			if (fileHash.equals(q.getObjectId()) && filename.equals(q.getInitialComment())) {
	    				// If the stored entry still expects its file but that file is gone, the
	    				// entry is pointed at the new copy. If the old file still exists, or was
	    				// already deleted after archiving, the new copy is removed.
	    				if (!attachmentAlreadyDeletedAfterArchived(q) && q.getFileName() != null) {
	    					// queued attachment file not yet deleted: use the new file only if the queued one is missing
			        		String fullName = workDir + File.separator + q.getFileName();
			    			File prevFile = new File(fullName);
			    			if (!prevFile.exists()) {
					    		q.setFileName(tFile.getName());
					    		dataAccessProvider.updateArchiverQueueEntry(q);
					    		logger.debug(String.format("File for attachment '%s' in queue no longer existing, updating to newly created file '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
									filename, getFileNameForLog(tFile.getAbsolutePath()), messageId, subject, folderName, data.getId(), data.getName()));
	    				    	checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
			    			}
			    			else {
								logger.debug(String.format("File for attachment '%s' in queue found, deleting newly created file '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
									filename, getFileNameForLog(tFile.getAbsolutePath()), messageId, subject, folderName, data.getId(), data.getName()));
					    		deleteFile(tFile);			    				
			    			}
	    				}
	    				else {
							logger.debug(String.format("File for attachment '%s' in queue already deleted, deleting newly created file '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
								filename, getFileNameForLog(tFile.getAbsolutePath()), messageId, subject, folderName, data.getId(), data.getName()));
				    		deleteFile(tFile);			    				
	    				}

	    				attQueue = q;
						logger.debug(String.format("Attachment '%s' already existing in queue with state '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
							filename, attQueue.getState(), messageId, subject, folderName, data.getId(), data.getName()));
			    		// Records every stored entry that was matched, for the completeness check
			    		// after the loop.
			    		processedQueueSet.add(q.getId());
	    				break;
	    			}
	    		}
	    		
	    		if (attQueue == null) {
	        		attQueue = new LorleRoArchiverQueue();
	        		// New entries are linked to the email through its queue id, which groups them
	        		// under the parent when the queue is loaded again.
	        		attQueue.setParentId(parentQueueId);
	        		attQueue.setArchiverId(data.getId());
	        		attQueue.setFileName(tFile.getName());
	        		attQueue.setInitialComment(filename);
	        		attQueue.setObjectId(fileHash);
	        		attQueue.setState(LorleRoArchiverQueue.EMAIL_ARCHIVER_ATTACHMENT_STATE.SAVED.toString());
	        		attQueue.setArchiverType(LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());        		        		
	        		try {
	        			attQueue.setId(dataAccessProvider.createArchiverQueueEntry(attQueue));
	        		}
	        		catch (LorleRoDataAccessException e) {
	        			deleteFile(tFile);
	        			throw new Exception(String.format("Could not create queue entry for attachment '%s'for email with Message-ID '%s' and subject '%s' in folder '%s'. Data id: %s, name: %s",
		        				filename, messageId, subject, folderName, data.getId(), data.getName()));
	        		}      
	        		
	        		logger.debug(String.format("Attachment '%s' saved to file '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
	        			filename, getFileNameForLog(tFile.getAbsolutePath()), messageId, subject, folderName, data.getId(), data.getName()));
        			checkInterruptedImmediately(data.getId(), LorleRoArchiverData.DMS_ARCHIVER_TYPE.EMAIL.toString());
	    		}
	    		
	    		// Reused and new entries are returned in attachment order; this list replaces the
	    		// one passed in by the caller.
	    		ret.add(attQueue);
	    		attachmentHashSet.add(fileHash);
        	}
        	else {
    			logger.debug(String.format("Attachment '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' skipped (file extension not included) ... Data id: %s, name: %s", 
    				filename, messageId, subject, folderName, data.getId(), data.getName()));    								
        	}
		}
		
		// Every stored attachment entry must be matched again. Example: 3 stored entries but only
		// 2 found now throws, so the email fails and stays queued. For new mail the stored list is
		// empty and the check always passes.
		if (processedQueueSet.size() < originalQueue.size()) {
    		String errorMsg = String.format("Not all attachments can be processed for email with Message-ID '%s' and subject '%s' in folder '%s' (queue does not match)", 
        			messageId, subject, folderName);
    		throw new LorleRoArchiverException(errorMsg, false, false, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
        
		logger.debug(String.format("%s attachments for email with Message-ID '%s' and subject '%s' in folder '%s' found. Data id: %s, name: %s",
			ret.size(), messageId, subject, folderName, data.getId(), data.getName()));
        return ret;
	}
	
	/**
	 * Replaces each character outside the allowed class with an underscore, so the stored name
	 * contains no spaces or path separators.
	 */
	private String sanitizeFileName(String fileName) {
		return fileName.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
	}

	/**
	 * Walks the multipart tree depth first and collects the parts to keep into a flat list. Each
	 * kept part is read into memory with its base MIME type and decoded file name.
	 */
	private List<DataSource> extractAttachment(Multipart multipart) throws IOException, MessagingException, UnsupportedEncodingException {
		List<DataSource> attachments = new ArrayList<>();
	    for (int i = 0; i < multipart.getCount(); i++) {  	    	
	        final BodyPart bodyPart = multipart.getBodyPart(i);
	        
	        // Nested multiparts are descended into first; the container part itself is then
	        // checked like any other part.
	        if (bodyPart.getContent() instanceof Multipart) {
	        	attachments.addAll(extractAttachment((Multipart)bodyPart.getContent()));
	        }

	        boolean checkAttachment = true;	        
	        // A part without a disposition is also taken when it is application/octet-stream and
	        // has a data source, since such parts carry file content without an attachment header.
	        if (bodyPart.getDisposition() == null) {
	        	String contentType = bodyPart.getContentType();
	        	if (contentType != null) {
	        		contentType = contentType.toLowerCase();
		        	if (contentType.startsWith("application/octet-stream")) {
		        		if (bodyPart.getDataHandler() != null && bodyPart.getDataHandler().getDataSource() != null) {
				        	checkAttachment = false;
		        		}	        		
		        	}
	        	}
	        }
	        
	        // take parts with attachment disposition and octet-stream parts without disposition
			if (!checkAttachment || Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
	            try (InputStream is = bodyPart.getInputStream()) {
	            	String fileName = resolveAttachmentName(bodyPart.getFileName());
	            	String contentType = getBaseMimeType(bodyPart.getContentType());
	            	ByteArrayDataSource dataSource = new ByteArrayDataSource(is, contentType);
	            	dataSource.setName(fileName);          
	            	attachments.add(dataSource);
	            }
	        }
	    }
	    return attachments;
	}
	
	/**
	 * Strips parameters from a content type. Example: "application/pdf; name=a.pdf" gives
	 * "application/pdf"; a value without ';' is returned unchanged.
	 */
	private String getBaseMimeType(String fullMimeType) {
		int pos = fullMimeType.indexOf(';');
		if (pos >= 0) {
			return fullMimeType.substring(0, pos);
		}
		return fullMimeType;		
	}
	
	/**
	 * Returns true when the name ends with none of the extensions, compared in lowercase. Example
	 * with {pdf}: "A.PDF" is kept and "a.docx" is skipped. A null or empty set keeps every
	 * attachment.
	 */
	private boolean skipAttachment(String filename, Set<String> fileExtensionSet) {
		boolean ret = true;
		final String fileNameLower = filename.toLowerCase();
		if (fileExtensionSet != null && !fileExtensionSet.isEmpty()) {
			for (String ext : fileExtensionSet) {
				if (fileNameLower.endsWith(ext)) {
					ret = false;
					break;
				}
	    	}			
		}
		else {
			ret = false;
		}
		return ret;
	}
	// email processing end
	
	// conversions
	private String convertEmailToPdf(File emailFile, String workDir, String logInfo) throws Exception {
		// Passed to the converter so the .eml file is not embedded into the PDF.
		final boolean addEmlToPdf = false;
		if (debug.debugPropertySet(DEBUG_TYPE.CONVERT_TO_PDF_ERROR)) {
			throw new Exception("Debug");
		}
        // The PDF path is the .eml path with ".eml" replaced, e.g. "/w/X_0_17.eml" becomes
        // "/w/X_0_17.pdf".
        File destinationFile = new File(emailFile.toString().replace(".eml", ".pdf"));
        MimeMessageConverter.convertToPdf(getToolsDir(), emailFile.toString(), destinationFile.toString(), false, new ArrayList<>(), 
        		workDir, logInfo, errorHelper, addEmlToPdf);
        return destinationFile.toString();
	}
	
	private String getToolsDir() throws Exception {
		return LorleRoPropertyProvider.getToolsDir(serverDir);
	}
	// conversions end
	
	// classification
	private List<LorleRoArchiverClassifyData> getDynamicAttributes(MimeMessageParser parser, String folderName, String logMessageId, String logSubject) throws LorleRoArchiverException {
		logger.debug(String.format("Retrieving email attributes for classification for email with Message-ID '%s' and subject '%s' in folder '%s' ... Data id: %s, name: %s",
				logMessageId, logSubject, folderName, data.getId(), data.getName()));    								
		List<LorleRoArchiverClassifyData> ret = new ArrayList<>();
		Map<String, List<String>> attrMap = new HashMap<>();
		
		String messageId = null;
		String subject = null;
		
		try {
			// The message id is needed for the error messages of the later fields, so a failure
			// here stops attribute collection at once.
			messageId = parser.getMimeMessage().getMessageID();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			String msgIdAttr = "Message-ID";
			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
					msgIdAttr, attrEmpty, attrEmpty, folderName 
        		});        		
    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}		
		
		try {
			subject = parser.getSubject();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			String subjectAttr = errorHelper.getErrorTranslation("attrSubject");
			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
					subjectAttr, messageId, attrEmpty, folderName 
        		});        		
    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
		}
		
		if (data.getSubjectDynAttrId() != null) {
			if (subject != null) {
				addDynAttributeToMap(attrMap, data.getSubjectDynAttrId(), subject);
				logger.debug(String.format("Email attribute 'Subject' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getSubjectDynAttrId(), logMessageId, logSubject, folderName, subject, data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'Subject' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getSubjectDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}
		
		// The receive date comes from the Received headers rather than the Date header;
		// string-typed attributes get date and time, others only the date.
		if (data.getReceiveDateDynAttrId() != null) {
			String receiveDateStr = null;
			String pattern = "yyyy-MM-dd";
    		try {
    			// latest date of the Received headers
    			Date receiveDate = getReceivedDate(parser.getMimeMessage());
    			if (isStringClassifyAttribute(data.getReceiveDateDynAttrId())) {
    				pattern = "yyyy-MM-dd HH:mm:ss";
    			}        			
    			if (receiveDate != null) {
    				receiveDateStr = new SimpleDateFormat(pattern).format(receiveDate);
    			}
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String receiveDateAttr = errorHelper.getErrorTranslation("attrReceiveDate");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					receiveDateAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
			if (receiveDateStr != null) {
				addDynAttributeToMap(attrMap, data.getReceiveDateDynAttrId(), receiveDateStr);
				logger.debug(String.format("Email attribute 'Receive Date' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getReceiveDateDynAttrId(), logMessageId, logSubject, folderName, receiveDateStr, data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'Receive Date' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getReceiveDateDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}
		
		if (data.getSentDateDynAttrId() != null) {
			Date sentDate = null;
			String sentDateStr = null;
			String pattern = "yyyy-MM-dd";
    		try {
    			if (isStringClassifyAttribute(data.getSentDateDynAttrId())) {
    				pattern = "yyyy-MM-dd HH:mm:ss";
    			}
        		// When the message has no parsable sent date, the first Date header is parsed
        		// leniently as a fallback.
        		sentDate = parser.getMimeMessage().getSentDate();        		
	        	if (sentDate == null) {
        			String[] date = parser.getMimeMessage().getHeader("Date");
        			if (date != null) {
            			MailDateFormat dParser = new MailDateFormat();
            			dParser.setLenient(true);
            			sentDate = dParser.parse(date[0]);	        				
        			}
        		}
	        	if (sentDate != null) {
					sentDateStr = new SimpleDateFormat(pattern).format(sentDate);
	        	}
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String sentDateAttr = errorHelper.getErrorTranslation("attrSentDate");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					sentDateAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
  
			if (sentDateStr != null) {        			
				addDynAttributeToMap(attrMap, data.getSentDateDynAttrId(), sentDateStr);
				logger.debug(String.format("Email attribute 'Sent Date' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getSentDateDynAttrId(), logMessageId, logSubject, folderName, sentDateStr, data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'Sent Date' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getSentDateDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}
		
		if (data.getFromDynAttrId() != null) {
			String from = null;
    		try {
    			from = parser.getFrom();
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String fromAttr = errorHelper.getErrorTranslation("attrFrom");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					fromAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
			if (from != null) {        			
				addDynAttributeToMap(attrMap, data.getFromDynAttrId(), from);
				logger.debug(String.format("Email attribute 'From' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getFromDynAttrId(), logMessageId, logSubject, folderName, from, data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'From' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getFromDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}
		
		if (data.getToDynAttrId() != null) {
			// Recipients are joined with ", ". An empty list adds nothing, so an email without To
			// recipients sets no value for this attribute.
			StringBuilder build = new StringBuilder("");
    		try {
    			List<Address> to = parser.getTo();    			    			
    			boolean isFirst = true;
    			for (Address add : to) {
    				if (isFirst) {
    					isFirst = false;
    				}
    				else {
        				build.append(", ");	        					
    				}
    				build.append(add.toString());
    			}
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String toAttr = errorHelper.getErrorTranslation("attrTo");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					toAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
			if (!build.toString().isEmpty()) {
				addDynAttributeToMap(attrMap, data.getToDynAttrId(), build.toString());
				logger.debug(String.format("Email attribute 'To' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getToDynAttrId(), logMessageId, logSubject, folderName, build.toString(), data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'To' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getToDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}
		
		if (data.getCcDynAttrId() != null) {
			StringBuilder build = new StringBuilder("");
    		try {
    			List<Address> cc = parser.getCc();    			    			
    			boolean isFirst = true;
    			for (Address add : cc) {
    				if (isFirst) {
    					isFirst = false;
    				}
    				else {
        				build.append(", ");	        					
    				}
    				build.append(add.toString());
    			}
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String ccAttr = errorHelper.getErrorTranslation("attrCC");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					ccAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
			if (!build.toString().isEmpty()) {        			
				addDynAttributeToMap(attrMap, data.getCcDynAttrId(), build.toString());
				logger.debug(String.format("Email attribute 'Cc' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getCcDynAttrId(), logMessageId, logSubject, folderName, build.toString(), data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'Cc' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getCcDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}	

		if (data.getBccDynAttrId() != null) {
			StringBuilder build = new StringBuilder("");
    		try {
    			List<Address> bcc = parser.getBcc();    			    			
    			boolean isFirst = true;
    			for (Address add : bcc) {
    				if (isFirst) {
    					isFirst = false;
    				}
    				else {
        				build.append(", ");	        					
    				}
    				build.append(add.toString());
    			}
    		}
    		catch (Exception e) {
    			logger.error(e.getMessage(), e);
    			String bccAttr = errorHelper.getErrorTranslation("attrBCC");
    			String error = errorHelper.getErrorTranslation("errorRetrievingAttribute", new String[] { 
    					bccAttr, messageId, subject, folderName 
	        		});        		
	    		throw new LorleRoArchiverException(error, false, true, LorleRoArchiverException.SEVERITY.ERROR.toString());
    		}
    		
			if (!build.toString().isEmpty()) {        			
				addDynAttributeToMap(attrMap, data.getBccDynAttrId(), build.toString());
				logger.debug(String.format("Email attribute 'Bcc' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Value: '%s'. Data id: %s, name: %s",
						data.getBccDynAttrId(), logMessageId, logSubject, folderName, build.toString(), data.getId(), data.getName()));
			}
			else {
				logger.debug(String.format("Email attribute 'Bcc' for classification attribute with id '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' is empty and will not be added. Data id: %s, name: %s",
						data.getBccDynAttrId(), logMessageId, logSubject, folderName, data.getId(), data.getName()));				
			}
		}	
		
		// One classification entry per attribute id, its values joined with ", " in the order they
		// were added.
		for (Map.Entry<String, List<String>> entr : attrMap.entrySet()) {
			LorleRoArchiverClassifyData clData = new LorleRoArchiverClassifyData();
			clData.setArchiverDataId(data.getId());
			clData.setArchiverDataType(LorleRoArchiverClassifyData.ARCHIVER_DATA_TYPE.EMAIL.toString());
			clData.setDynAttrId(entr.getKey());			
			StringBuilder sb = new StringBuilder("");
			boolean isFirst = true;
			for (String val : entr.getValue()) {
				if (!isFirst) {
					sb.append(", ");	
				}
				else {					
					isFirst = false;
				}
				sb.append(val);
			}
			clData.setDynAttrValue(sb.toString());					
			ret.add(clData);
			
			logger.debug(String.format("Value for classification attribute with id '%s': '%s' for email with Message-ID '%s' and subject '%s' in folder '%s' retrieved. Data id: %s, name: %s",
					clData.getDynAttrId(), clData.getDynAttrValue(), logMessageId, logSubject, folderName, data.getId(), data.getName()));
		}
		
		logger.debug(String.format("Data for %s classification attributes retrieved for email with Message-ID '%s' and subject '%s' in folder '%s'. Data id: %s, name: %s",
				ret.size(), logMessageId, logSubject, folderName, data.getId(), data.getName()));
		
		return ret;
	}

	/**
	 * Returns the latest date among all Received headers; headers whose date part cannot be parsed
	 * are ignored. Without any usable header it returns null.
	 */
	private Date getReceivedDate(Message message) throws Exception {
		Date ret = null;
		
		String received[] = message.getHeader("Received");
		if (received != null) {
			for (String v : received) {
				
				String dateStr = getDateString(v);
				if (dateStr != null) {
					try {
						Date receivedDate = new MailDateFormat().parse(dateStr);
						if (ret == null) {
							ret = receivedDate;
						}
						else {
							if (receivedDate.after(ret)) {
								ret = receivedDate;
							}
						}
					}
					catch (Exception e) {
						logger.debug(String.format("Could not parse received date string: %s", dateStr));
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * The date part is taken as the text after the last ';' (or after the last line break when the
	 * header is folded), where Received headers place their timestamp. Example: "from a by b;
	 * <date>" gives " <date>".
	 */
	private String getDateString(String received) {
		String ret = null;
		String tmp = received.replaceAll(";", "\r\n");		
		String spl[] = tmp.split("\r\n");		
		if (spl.length >= 1) {
			ret = spl[spl.length - 1];
		}		
		return ret;
	}
	
	/**
	 * Example: the first lookup for an id returns its type from the data access provider, and
	 * later lookups use the cache. Only the type "string", in any case, counts as a string
	 * attribute.
	 */
	private boolean isStringClassifyAttribute(String dynAttrId) throws Exception {
		String type = null;
		if (!attrTypeMap.containsKey(dynAttrId)) {
			type = dataAccessProvider.getTypeForDynamicAttribute(dynAttrId);
			attrTypeMap.put(dynAttrId, type);
		}
		else {
			type = attrTypeMap.get(dynAttrId);
		}

		return "string".equalsIgnoreCase(type);
	}
	
	/**
	 * Appends the value to the id's list, creating the list on first use, so repeated ids collect
	 * all their values.
	 */
	private void addDynAttributeToMap(Map<String, List<String>> attrMap, String attrId, String attrValue) {
		List<String> valueList = null;
		if (attrMap.containsKey(attrId)) {
			valueList = attrMap.get(attrId);
		}
		else {
			valueList = new ArrayList<>();
		}
		valueList.add(attrValue);
		attrMap.put(attrId, valueList);			
	}
	// classification end
		
    /* (non-Javadoc)
	 * @see de.lorlero.archiver.worker.LorleRoArchiverWorker#getPrintPrefix()
	 */
	@Override
	protected String getPrintPrefix() {
		// Prefix the base class adds to this worker's printed output.
		return "lorleRoEmailArchiverOutput: ";
	}
}
