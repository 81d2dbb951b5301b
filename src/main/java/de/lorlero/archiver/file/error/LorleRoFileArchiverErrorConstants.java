/*
 * Declares the string keys for file-archiver errors, on top of the keys inherited from the base
 * archiver constants class. The main class passes COULD_NOT_STOP_SCHEDULER to an error helper
 * built on fileArchiverErrorTranslations.properties to get a localized message.
 */
package de.lorlero.archiver.file.error;

import de.lorlero.archiver.error.LorleRoArchiverErrorConstants;

/**
 * Error constant for lorlero file archiver
 */
public class LorleRoFileArchiverErrorConstants extends LorleRoArchiverErrorConstants {

  /**
   * Only the string value is passed on, not the constant name, as with COULD_NOT_STOP_SCHEDULER,
   * so editing a value changes the key that gets looked up.
   */
  public static final String FOLDER_NOT_EXISTING = "folderNotExisting";
  public static final String FOLDER_NO_READ_PERMISSIONS = "folderNoReadPermissions";
  public static final String FOLDER_NO_WRITE_PERMISSIONS = "folderNoWritePermissions";
  public static final String FILE_NOT_EXISTING = "fileNotExisting";
  public static final String FILE_NO_READ_PERMISSIONS = "fileNoReadPermissions";
  public static final String FILE_NO_WRITE_PERMISSIONS = "fileNoWritePermissions";
  public static final String FILE_SIZE_EXCEEDED = "fileSizeExceeded";
  public static final String FILE_RENAME_ERROR = "fileRenameError";
  public static final String FILE_DELETE_ERROR = "fileDeleteError";
  public static final String FILE_MOVE_ERROR = "fileMoveError";
  public static final String CREATE_FOLDER_ERROR = "createFolderError";
  public static final String COPY_TO_SCANINPUT_ERROR = "copyToScanInputError";
  public static final String COULD_NOT_STOP_SCHEDULER = "couldNotStopScheduler";
  public static final String CLASSIFY_ERROR = "classifyError";

}
