package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's reference to an archived attachment that is to be classified.
 */
public class LorleRoEmailArchiverAttachmentData {

	private String attachmentName;
	private String docId;

	public String getAttachmentName() { return attachmentName; }
	public void setAttachmentName(String attachmentName) { this.attachmentName = attachmentName; }
	public String getDocId() { return docId; }
	public void setDocId(String docId) { this.docId = docId; }
}
