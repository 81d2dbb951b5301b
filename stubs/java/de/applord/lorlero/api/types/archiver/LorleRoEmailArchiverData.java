package de.applord.lorlero.api.types.archiver;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the DMS's email archiver configuration type. folder and moveFolder hold an
 * {@link EcoMailFolder} as JSON.
 */
public class LorleRoEmailArchiverData extends LorleRoArchiverData {

	public enum ACTION_AFTER_READING { NONE, MARK_READ, MARK_DELETED, MOVE }

	public enum ARCHIVE_TYPE { ALL, EMAILS, ATTACHMENTS }

	public enum ATTACHMENT_FILTER { ALL, ARCHIVE_FILES, CUSTOM }

	public enum EMAIL_FILTER { ALL, UNREAD }

	/**
	 * The extensions that ATTACHMENT_FILTER.ARCHIVE_FILES keeps: common document and image formats.
	 */
	public static final Set<String> ARCHIVE_FILE_EXTENSION_SET = Set.of("pdf", "tif", "tiff", "jpg", "jpeg", "png",
			"doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "txt", "rtf");

	private String emailConnectionId;
	private String emailFilter;
	private Boolean attachmentOnly;
	private String actionAfterReading;
	private String attachmentFilter;
	private String moveFolder;
	private String archiveType;
	private Boolean addEmailAttributesToAttachmentDocs;
	private List<String> fileExtensions;
	private Boolean linkAttachmentDocToEmailDoc;
	private Boolean useEmailClassificationForAttachments;
	private Boolean includeInlineAttachments;
	private String attachmentNameDynAttrId;
	private String subjectDynAttrId;
	private String receiveDateDynAttrId;
	private String sentDateDynAttrId;
	private String fromDynAttrId;
	private String toDynAttrId;
	private String ccDynAttrId;
	private String bccDynAttrId;

	public String getEmailConnectionId() { return emailConnectionId; }
	public void setEmailConnectionId(String emailConnectionId) { this.emailConnectionId = emailConnectionId; }
	public String getEmailFilter() { return emailFilter; }
	public void setEmailFilter(String emailFilter) { this.emailFilter = emailFilter; }
	public Boolean getAttachmentOnly() { return attachmentOnly; }
	public void setAttachmentOnly(Boolean attachmentOnly) { this.attachmentOnly = attachmentOnly; }
	public String getActionAfterReading() { return actionAfterReading; }
	public void setActionAfterReading(String actionAfterReading) { this.actionAfterReading = actionAfterReading; }
	public String getAttachmentFilter() { return attachmentFilter; }
	public void setAttachmentFilter(String attachmentFilter) { this.attachmentFilter = attachmentFilter; }
	public String getMoveFolder() { return moveFolder; }
	public void setMoveFolder(String moveFolder) { this.moveFolder = moveFolder; }
	public String getArchiveType() { return archiveType; }
	public void setArchiveType(String archiveType) { this.archiveType = archiveType; }
	public Boolean getAddEmailAttributesToAttachmentDocs() { return addEmailAttributesToAttachmentDocs; }
	public void setAddEmailAttributesToAttachmentDocs(Boolean value) { this.addEmailAttributesToAttachmentDocs = value; }
	public List<String> getFileExtensions() { return fileExtensions; }
	public void setFileExtensions(List<String> fileExtensions) { this.fileExtensions = fileExtensions; }
	public Boolean getLinkAttachmentDocToEmailDoc() { return linkAttachmentDocToEmailDoc; }
	public void setLinkAttachmentDocToEmailDoc(Boolean value) { this.linkAttachmentDocToEmailDoc = value; }
	public Boolean getUseEmailClassificationForAttachments() { return useEmailClassificationForAttachments; }
	public void setUseEmailClassificationForAttachments(Boolean value) { this.useEmailClassificationForAttachments = value; }
	public Boolean getIncludeInlineAttachments() { return includeInlineAttachments; }
	public void setIncludeInlineAttachments(Boolean includeInlineAttachments) { this.includeInlineAttachments = includeInlineAttachments; }
	public String getAttachmentNameDynAttrId() { return attachmentNameDynAttrId; }
	public void setAttachmentNameDynAttrId(String attachmentNameDynAttrId) { this.attachmentNameDynAttrId = attachmentNameDynAttrId; }
	public String getSubjectDynAttrId() { return subjectDynAttrId; }
	public void setSubjectDynAttrId(String subjectDynAttrId) { this.subjectDynAttrId = subjectDynAttrId; }
	public String getReceiveDateDynAttrId() { return receiveDateDynAttrId; }
	public void setReceiveDateDynAttrId(String receiveDateDynAttrId) { this.receiveDateDynAttrId = receiveDateDynAttrId; }
	public String getSentDateDynAttrId() { return sentDateDynAttrId; }
	public void setSentDateDynAttrId(String sentDateDynAttrId) { this.sentDateDynAttrId = sentDateDynAttrId; }
	public String getFromDynAttrId() { return fromDynAttrId; }
	public void setFromDynAttrId(String fromDynAttrId) { this.fromDynAttrId = fromDynAttrId; }
	public String getToDynAttrId() { return toDynAttrId; }
	public void setToDynAttrId(String toDynAttrId) { this.toDynAttrId = toDynAttrId; }
	public String getCcDynAttrId() { return ccDynAttrId; }
	public void setCcDynAttrId(String ccDynAttrId) { this.ccDynAttrId = ccDynAttrId; }
	public String getBccDynAttrId() { return bccDynAttrId; }
	public void setBccDynAttrId(String bccDynAttrId) { this.bccDynAttrId = bccDynAttrId; }
}
