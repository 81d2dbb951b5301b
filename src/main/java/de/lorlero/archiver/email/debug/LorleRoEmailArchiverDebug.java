/*
 * Reads an optional debug properties file from the server directory's "archiver" subfolder and
 * exposes its values: a debug type that callers check to force a named failure path, a sleep value
 * and an attachment number. The constructor loads the file once, and debugPropertySet compares
 * each requested type against that single loaded value, so at most one type can be active. A
 * missing file, a read failure or a malformed number leaves the defaults: no debug type, null
 * sleep and attachment number 1.
 */
package de.lorlero.archiver.email.debug;

import java.io.File;
import java.io.FileReader;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LorleRoEmailArchiverDebug {

	private static final String DEBUG_FILE_NAME = "email_debug.properties";
	private static final String DEBUG_PROPERTY = "archiver.debug";
	private static final String SLEEP_PROPERTY = "archiver.sleep.sec";
	private static final String ATTACHMENT_NO_PROPERTY = "archiver.attachment.no";
	
	/**
	 * Types are matched by their toString name, so the file must hold the exact constant name, for
	 * example archiver.debug=READ_ERROR.
	 */
	public static enum DEBUG_TYPE {DMS_CONNECT_ERROR, NO_IMPORTER_FOUND, NO_CONNECTION_FOUND, MAIL_CONNECT_ERROR, FOLDER_NOT_EXISTING, MOVE_FOLDER_NOT_EXISTING,
									SCANINPUT_FOLDER_NOT_EXISTING, SCANINPUT_FOLDER_NO_READ_PERMISSIONS, SCANINPUT_FOLDER_NO_WRITE_PERMISSIONS,
									FILE_SIZE_EXCEEDED, READ_ERROR, ARCHIVE_ERROR, ATTACHMENT_ARCHIVE_ERROR, CONVERT_TO_PDF_ERROR, CLASSIFY_ERROR, 
									LINK_ERROR, SCANINPUT_ERROR, DELETE_ERROR, MOVE_FOLDER_CREATE_ERROR, MOVE_ERROR, MARK_READ_ERROR, 
									DELETE_PDF_ERROR, DELETE_ATTACHMENT_ERROR};
	
	private String prop;
	private Long sleep;
	private String serverDir;
	private Integer attachmentNo;
		
	public LorleRoEmailArchiverDebug(String serverDir) {
		this.serverDir = serverDir;
		// Set before getProperties so that 1 remains when the file, the property or a parseable
		// integer is missing.
		attachmentNo = 1;
		getProperties();
	}
	
	public boolean debugPropertySet(DEBUG_TYPE type) {
		return type == null ? false : internalDebugPropertySet(type.toString());
	}
	
	private void getProperties() {
		
		prop = null;
		sleep = null;
		// With serverDir "/srv" on Unix this gives "/srv/archiver/email_debug.properties".
		String fileName = this.serverDir + File.separator + "archiver" + File.separator + DEBUG_FILE_NAME;
		
		File f = new File(fileName);
		
		if(f.exists() && !f.isDirectory()) {
			try (FileReader reader = new FileReader(f)) {
				PropertiesConfiguration props = new PropertiesConfiguration();
				props.read(reader);
				prop = (String)props.getProperty(DEBUG_PROPERTY);
			
				// Each number is parsed in its own try, so a bad sleep value does not stop the
				// attachment number from being read.
				try {
					String tmp = (String)props.getProperty(SLEEP_PROPERTY);
					
					if(tmp != null) {
						this.sleep = Long.parseLong(tmp);
					}				
				} catch(Exception e) {
				}
				
				try {
					String tmp = (String)props.getProperty(ATTACHMENT_NO_PROPERTY);
					
					if(tmp != null) {
						this.attachmentNo = Integer.parseInt(tmp);
					}				
				} catch(Exception e) {
				}
				
			} catch(Exception e) {
			}			
		}		
	}
	
	private boolean internalDebugPropertySet(String type) {
		
		boolean ret = false;
		
		if(prop != null) {
			// Exact, case-sensitive comparison; a null type never reaches here because
			// debugPropertySet returns false first.
			ret = prop.equals(type);
		}
		
		return ret;
	}
	
	public Long getSleep() {
		return this.sleep;
	}
	
	public Integer getAttachmentNo() {
		return this.attachmentNo;
	}
}
