/*
 * Each public operation hands a lambda to the private call helper, which checks the dms field and
 * wraps any exception. Operations with no result return null from their lambda, and that null is
 * dropped, so one helper serves both kinds. The dms field is the only state the operations share.
 * selectArchive sets the archive in that session, so it has to run before the queue and archive
 * calls that act on it. ArchiverTestSupport.queueMap follows this order.
 */
package de.lorlero.archiver.dms;

import de.applord.lorlero.api.LorleRoDms;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverClassifyData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverRunStatistics;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverAttachmentData;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverClassifyResult;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoFileArchiverData;
import de.lorlero.archiver.exception.LorleRoDataAccessException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The archiver's client of the DMS. authenticate opens the DMS of the server directory with the
 * token; every other call is handed to it, and a DMS failure comes back as
 * LorleRoDataAccessException. After disconnect, calls are refused until the next authenticate.
 */
public class LorleRoDataAccessProvider {

	private static Logger logger = LoggerFactory.getLogger(LorleRoDataAccessProvider.class);

	/**
	 * Stays null until authenticate succeeds, and is set back to null by disconnect. call reads it
	 * before every operation.
	 */
	private LorleRoDms dms = null;

	/**
	 * Lets a lambda throw any Exception, checked or not, because call turns each one into
	 * LorleRoDataAccessException.
	 */
	private interface DmsCall<T> {
		T call(LorleRoDms dms) throws Exception;
	}

	/**
	 * If the LorleRoDms constructor throws, nothing is assigned, so a session opened by an earlier
	 * authenticate stays in use. The debug line is logged only on success.
	 */
	public void authenticate(String token, String serverDir) throws LorleRoDataAccessException {
		try {
			dms = new LorleRoDms(serverDir, token);
		} catch (Exception e) {
			throw new LorleRoDataAccessException(e);
		}
		logger.debug(String.format("Authenticated at the DMS of %s", serverDir));
	}

	public LorleRoFileArchiverData getFileArchiverData(String id) throws LorleRoDataAccessException {
		return call(d -> d.getFileArchiverData(id));
	}

	public LorleRoEmailArchiverData getEmailArchiverData(String id) throws LorleRoDataAccessException {
		return call(d -> d.getEmailArchiverData(id));
	}

	public LorleRoEmailArchiverConnection getEmailArchiverConnection(String id) throws LorleRoDataAccessException {
		return call(d -> d.getEmailArchiverConnection(id));
	}

	public boolean isWorkzEnabled() throws LorleRoDataAccessException {
		return call(d -> d.isWorkzEnabled());
	}

	/**
	 * Changes the archive inside the current DMS session, so it affects every later call made with
	 * this provider until it is called again.
	 */
	public void selectArchive(String archive) throws LorleRoDataAccessException {
		// The DMS method returns nothing, so the lambda returns null to fit DmsCall; the null
		// result is discarded.
		call(d -> { d.selectArchive(archive); return null; });
	}

	public List<LorleRoArchiverQueue> getArchiverQueue(String dataId) throws LorleRoDataAccessException {
		return call(d -> d.getArchiverQueue(dataId));
	}

	/**
	 * Returns the id of the new entry.
	 */
	public String createArchiverQueueEntry(LorleRoArchiverQueue entry) throws LorleRoDataAccessException {
		return call(d -> d.createArchiverQueueEntry(entry));
	}

	public void updateArchiverQueueEntry(LorleRoArchiverQueue entry) throws LorleRoDataAccessException {
		call(d -> { d.updateArchiverQueueEntry(entry); return null; });
	}

	public void deleteArchiverQueueEntry(String id, String archiverType) throws LorleRoDataAccessException {
		call(d -> { d.deleteArchiverQueueEntry(id); return null; });
	}

	/**
	 * Archives the file (with its PDF rendition, if any) into the selected archive and returns its
	 * docId.
	 */
	public String archiveFile(String name, String fileName, String pdfFileName, Boolean finalizeVersion) throws LorleRoDataAccessException {
		return call(d -> d.archiveFile(name, fileName, pdfFileName, finalizeVersion));
	}

	/**
	 * Returns the docsId of the classification.
	 */
	public String classifyFile(String dataId, String docId, String fileName, LorleRoArchiverClassifyData fileNameData) throws LorleRoDataAccessException {
		return call(d -> d.classifyFile(dataId, docId, fileName, fileNameData));
	}

	public LorleRoEmailArchiverClassifyResult classifyEmail(String dataId, String emailDocId, List<LorleRoEmailArchiverAttachmentData> attachments,
			List<LorleRoArchiverClassifyData> classifyData, Boolean addEmailAttributesToAttachmentDocs, Boolean useEmailClassificationForAttachments,
			String attachmentNameDynAttrId) throws LorleRoDataAccessException {
		return call(d -> d.classifyEmail(dataId, emailDocId, attachments, classifyData, addEmailAttributesToAttachmentDocs,
				useEmailClassificationForAttachments, attachmentNameDynAttrId));
	}

	public void addLinkedDocuments(String docsId, Map<String, String> linkedDocsIdMap) throws LorleRoDataAccessException {
		call(d -> { d.addLinkedDocuments(docsId, linkedDocsIdMap); return null; });
	}

	public String getTypeForDynamicAttribute(String dynAttrId) throws LorleRoDataAccessException {
		return call(d -> d.getTypeForDynamicAttribute(dynAttrId));
	}

	public void writeErrorLog(String dataId, String name, String message, String severity, String archiverType, boolean stopScheduler) throws LorleRoDataAccessException {
		call(d -> { d.writeErrorLog(dataId, name, message, severity, archiverType, stopScheduler); return null; });
	}

	public void writeArchiverRunStatistic(LorleRoArchiverRunStatistics stats) throws LorleRoDataAccessException {
		call(d -> { d.writeArchiverRunStatistic(stats); return null; });
	}

	public void deactivateArchiver(String dataId, String archiverType) throws LorleRoDataAccessException {
		call(d -> { d.deactivateArchiver(dataId, archiverType); return null; });
	}

	public boolean wasArchiverInterrupted(String dataId, String archiverType) throws LorleRoDataAccessException {
		// Both interruption checks go to the same DMS method. The boolean picks the kind: false
		// here, and true in wasArchiverInterruptedImmediately.
		return call(d -> d.wasInterrupted(dataId, false));
	}

	public boolean wasArchiverInterruptedImmediately(String dataId, String archiverType) throws LorleRoDataAccessException {
		return call(d -> d.wasInterrupted(dataId, true));
	}

	/**
	 * Only the field is cleared; the LorleRoDms object itself gets no call here.
	 */
	public void disconnect() {
		dms = null;
	}

	/**
	 * The null check sits outside the try. As a result, the "Not connected" exception reaches the
	 * caller as it is and is not wrapped again by the catch below.
	 */
	private <T> T call(DmsCall<T> c) throws LorleRoDataAccessException {
		if (dms == null) {
			throw new LorleRoDataAccessException("Not connected to the DMS");
		}
		try {
			// Any exception thrown by the operation, including a runtime one, is passed to the
			// LorleRoDataAccessException constructor.
			return c.call(dms);
		} catch (Exception e) {
			throw new LorleRoDataAccessException(e);
		}
	}
}
