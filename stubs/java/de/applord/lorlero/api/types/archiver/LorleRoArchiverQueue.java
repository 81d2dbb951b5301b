package de.applord.lorlero.api.types.archiver;

import java.util.Date;

/**
 * Stand-in for the DMS's archiver queue entry: one file, email or attachment on its way into the
 * DMS, with the state it has reached.
 */
public class LorleRoArchiverQueue {

	public enum FILE_ARCHIVER_STATE { ARCHIVED, CLASSIFIED, COPIED_TO_SCANINPUT }

	public enum EMAIL_ARCHIVER_STATE { SAVED, CONVERTED_TO_PDF, ARCHIVED, PDF_DELETED, CLASSIFIED, LINKED }

	public enum EMAIL_ARCHIVER_ATTACHMENT_STATE { SAVED, ARCHIVED, DELETED, CLASSIFIED, COPIED_TO_SCANINPUT }

	private String id;
	private String parentId;
	private String archiverId;
	private String archiverType;
	private String fileName;
	private String additionalFilename;
	private String objectId;
	private String additionalObjectId;
	private String state;
	private String initialComment;
	private String docId;
	private String docsId;
	private Date createdAt;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getArchiverId() { return archiverId; }
	public void setArchiverId(String archiverId) { this.archiverId = archiverId; }
	public String getArchiverType() { return archiverType; }
	public void setArchiverType(String archiverType) { this.archiverType = archiverType; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getAdditionalFilename() { return additionalFilename; }
	public void setAdditionalFilename(String additionalFilename) { this.additionalFilename = additionalFilename; }
	public String getObjectId() { return objectId; }
	public void setObjectId(String objectId) { this.objectId = objectId; }
	public String getAdditionalObjectId() { return additionalObjectId; }
	public void setAdditionalObjectId(String additionalObjectId) { this.additionalObjectId = additionalObjectId; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getInitialComment() { return initialComment; }
	public void setInitialComment(String initialComment) { this.initialComment = initialComment; }
	public String getDocId() { return docId; }
	public void setDocId(String docId) { this.docId = docId; }
	public String getDocsId() { return docsId; }
	public void setDocsId(String docsId) { this.docsId = docsId; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
}
