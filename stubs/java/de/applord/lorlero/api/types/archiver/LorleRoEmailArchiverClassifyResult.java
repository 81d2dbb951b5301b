package de.applord.lorlero.api.types.archiver;

import java.util.Map;

/**
 * Stand-in for the DMS's answer to an email classification: the email's docsId and, by
 * attachment docId, each attachment's docsId.
 */
public class LorleRoEmailArchiverClassifyResult {

	private String emailDocsId;
	private Map<String, String> attachmentDocsIdMap;

	public String getEmailDocsId() { return emailDocsId; }
	public void setEmailDocsId(String emailDocsId) { this.emailDocsId = emailDocsId; }
	public Map<String, String> getAttachmentDocsIdMap() { return attachmentDocsIdMap; }
	public void setAttachmentDocsIdMap(Map<String, String> attachmentDocsIdMap) { this.attachmentDocsIdMap = attachmentDocsIdMap; }
}
