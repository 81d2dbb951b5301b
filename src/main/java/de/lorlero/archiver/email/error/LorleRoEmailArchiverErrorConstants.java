/*
 * Holds string keys for email archiver errors and for message attributes, adding them to the
 * constants of the general archiver error class it extends. The values act as lookup keys rather
 * than display text: the main class passes COULD_NOT_STOP_SCHEDULER to an error helper built on
 * emailArchiverErrorTranslations.properties for the current locale, so renaming a value breaks
 * that lookup unless the file changes with it.
 */
package de.lorlero.archiver.email.error;

import de.lorlero.archiver.error.LorleRoArchiverErrorConstants;

public class LorleRoEmailArchiverErrorConstants extends LorleRoArchiverErrorConstants {

	/**
	 * Every value in this class is distinct, so a key resolves to exactly one entry.
	 */
	public static final String CONNECTION_ERROR = "connectionError";
	public static final String M365_MISSING_PERMISSIONS = "m365MissingPermissions";
	public static final String M365_INVALID_ALLOWPUBLICCLIENT = "m365InvalidAllowPublicClient";
	public static final String FOLDER_NOT_EXISTING = "folderNotExisting";
	public static final String FOLDER_NO_READ_PERMISSIONS = "folderNoReadPermissions";
	public static final String FOLDER_NO_WRITE_PERMISSIONS = "folderNoWritePermissions";
	public static final String CAN_NOT_CREATE_FOLDER = "canNotCreateFolder";
	public static final String FILE_SIZE_EXCEEDED = "fileSizeExceeded";
	public static final String EMAIL_FOLDER_NOT_EXISTING = "emailFolderNotExisting";
	public static final String EMAIL_CAN_NOT_BE_READ = "emailCanNotBeRead";
	public static final String CAN_NOT_MOVE_EMAIL = "canNotMoveEmail";
	public static final String CAN_NOT_MARK_EMAIL_READ = "canNotMarkEmailRead";
	public static final String CAN_NOT_MARK_EMAIL_DELETED = "canNotMarkEmailDeleted";
	public static final String ERROR_RETRIEVING_ATTRIBUTE = "errorRetrievingAttribute";
	/**
	 * Used when deactivating a repeating archiver fails; the translated text is then written to
	 * the error log.
	 */
	public static final String COULD_NOT_STOP_SCHEDULER = "couldNotStopScheduler";
	public static final String EMAIL_ARCHIVE_ERROR = "emailArchiveError";
	public static final String ATTACHMENT_ARCHIVE_ERROR = "attachmentArchiveError";
	public static final String EMAIL_CLASSIFY_ERROR = "emailClassifyError";
	public static final String EMAIL_LINK_ERROR = "emailLinkError";
	public static final String SCANINPUT_COPY_ERROR = "scanInputCopyError";
	public static final String DUPLICATE_ATTACHMENT = "duplicateAttachment";
	public static final String EMAIL_TO_PDF_ERROR = "emailToPdfError";
	
	/**
	 * Keys prefixed ATTR_ form a separate group from the error keys above.
	 */
	public static final String ATTR_EMPTY = "attrEmpty";
	public static final String ATTR_SUBJECT = "attrSubject";
	public static final String ATTR_RECEIVEDATE = "attrReceiveDate";
	public static final String ATTR_FROM = "attrFrom";
	public static final String ATTR_TO = "attrTo";
	public static final String ATTR_ATTACHMENTS = "attrAttachments";
	public static final String ATTR_SENTDATE = "attrSentDate";
	/**
	 * ATTR_CC and ATTR_BCC keep their letters upper-case in the value, so any lookup must match
	 * that casing.
	 */
	public static final String ATTR_CC = "attrCC";
	public static final String ATTR_BCC = "attrBCC";
	public static final String ATTR_DATE = "attrDate";
}
