package de.lorlero.archiver.file.debug;

import java.io.File;
import java.io.FileReader;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * File reader for archiver debug settings
 */
public class LorleRoFileArchiverDebug {

  /**
   * The settings file is read from serverDir/archiver/file_debug.properties. If it is missing,
   * every debug check returns false and no sleep is set.
   */
  private static final String DEBUG_FILE_NAME = "file_debug.properties";
  private static final String DEBUG_PROPERTY = "archiver.debug";
  private static final String SLEEP_PROPERTY = "archiver.sleep.sec";

  private String prop;
  private Long sleep;
  private String serverDir;

  public enum DEBUG_TYPE {
    CONNECT_ERROR,
    NO_IMPORTER_FOUND,
    FOLDER_NOT_EXISTING,
    FOLDER_NO_READ_PERMISSIONS,
    FOLDER_NO_WRITE_PERMISSIONS,
    SUB_FOLDER_NOT_EXISTING,
    SUB_FOLDER_NO_READ_PERMISSIONS,
    SUB_FOLDER_NO_WRITE_PERMISSIONS,
    MOVE_FOLDER_NOT_EXISTING,
    MOVE_FOLDER_NO_READ_PERMISSIONS,
    MOVE_FOLDER_NO_WRITE_PERMISSIONS,
    SCANINPUT_FOLDER_NOT_EXISTING,
    SCANINPUT_FOLDER_NO_READ_PERMISSIONS,
    SCANINPUT_FOLDER_NO_WRITE_PERMISSIONS,
    FILE_NOT_EXITING,
    FILE_NO_READ_PERMISSIONS,
    FILE_NO_WRITE_PERMISSIONS,
    FILE_SIZE_EXCEEDED,
    ARCHIVE_ERROR,
    CLASSIFY_ERROR,
    SCANINPUT_ERROR,
    DELETE_ERROR,
    MOVE_FOLDER_CREATE_ERROR,
    MOVE_ERROR
  }

  public enum FOLDER_TYPE {
    DATA,
    SUB, MOVE, SCANINPUT
  }


  public LorleRoFileArchiverDebug(String serverDir) {
    this.serverDir = serverDir;
    getProperties();
  }

  /**
   * Returns debug property for specified type and folder type
   *
   * @param type       debug type
   * @param folderType folder type
   * @return flag if the debug property for specified type and folder type is set
   */
  public boolean debugPropertyForFolderSet(DEBUG_TYPE type, FOLDER_TYPE folderType) {

    // DATA checks the bare type name. Other folder types add a prefix, so SUB with
    // FOLDER_NOT_EXISTING checks "SUB_FOLDER_NOT_EXISTING". Both arguments must be non-null.
    String prefix = "";

    if (!FOLDER_TYPE.DATA.equals(folderType)) {
      prefix = folderType.toString() + "_";
    }

    String typeToCheck = prefix + type.toString();
    return internalDebugPropertySet(typeToCheck);
  }

  /**
   * Returns debug property for specified type
   *
   * @param type debug type
   * @return flag if the debug property for specified type is set
   */
  public boolean debugPropertySet(DEBUG_TYPE type) {
    // A null type counts as not set.
    return type == null ? false : internalDebugPropertySet(type.toString());
  }

  private void getProperties() {

    // Both values are reset first, so a missing or unreadable file leaves every check false and no
    // sleep.
    prop = null;
    sleep = null;

    String fileName = serverDir + File.separator + "archiver" + File.separator + DEBUG_FILE_NAME;
    File f = new File(fileName);

    if (!f.exists() || f.isDirectory()) {
      return;
    }

    try (FileReader reader = new FileReader(f)) {
      PropertiesConfiguration props = new PropertiesConfiguration();
      props.read(reader);
      prop = (String) props.getProperty(DEBUG_PROPERTY);
      // A sleep value that is not a number leaves sleep null but keeps the debug value already
      // read.
      try {
        String tmp = (String) props.getProperty(SLEEP_PROPERTY);
        if (tmp != null) {
          sleep = Long.parseLong(tmp);
        }
      } catch (Exception e) {

      }
    } catch (Exception e) {

    }
  }

  private boolean internalDebugPropertySet(String type) {

    boolean ret = false;

    if (prop != null) {
      // Only one debug type can be active, because the whole property value must equal the name
      // exactly, including case.
      ret = prop.equals(type);
    }

    return ret;
  }

  public Long getSleep() {
    return sleep;
  }
}
