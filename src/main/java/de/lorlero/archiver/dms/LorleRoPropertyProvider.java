package de.lorlero.archiver.dms;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of a server directory, read from <serverDir>/lorlero.properties. A missing or unreadable
 * file, a missing key or a blank value gives the default; a numeric setting that is not a number
 * throws NumberFormatException.
 */
public class LorleRoPropertyProvider {

	private static Logger logger = LoggerFactory.getLogger(LorleRoPropertyProvider.class);

	private static final String PROPERTY_FILE = "lorlero.properties";

	public static String getLocale(String serverDir) {
		return get(serverDir, "archiver.locale", "de");
	}

	public static Integer getKeepAliveMin(String serverDir) {
		return Integer.valueOf(get(serverDir, "archiver.keepalive.min", "5"));
	}

	/**
	 * In megabytes.
	 */
	public static Long getFileSizeLimit(String serverDir) {
		return Long.valueOf(get(serverDir, "archiver.filesize.limit.mb", "1024"));
	}

	public static String getScanInputDir(String serverDir) {
		return get(serverDir, "archiver.scaninput.dir", serverDir + File.separator + "scaninput");
	}

	public static String getWorkdir(String serverDir) {
		return get(serverDir, "archiver.work.dir", serverDir + File.separator + "work");
	}

	/**
	 * The folder holding wkhtmltopdf.
	 */
	public static String getToolsDir(String serverDir) {
		return get(serverDir, "archiver.tools.dir", serverDir + File.separator + "tools");
	}

	public static Boolean getDebugMails(String serverDir) {
		return Boolean.valueOf(get(serverDir, "archiver.mail.debug", "false"));
	}

	public static Integer getMailPageSize(String serverDir) {
		return Integer.valueOf(get(serverDir, "archiver.mail.pagesize", "50"));
	}

	/**
	 * The SSL/TLS protocols allowed for mail connections, separated by blanks.
	 */
	public static String getMailProtocols(String serverDir) {
		return get(serverDir, "archiver.mail.ssl.protocols", "TLSv1.2 TLSv1.3");
	}

	private static String get(String serverDir, String key, String defaultValue) {
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(serverDir, PROPERTY_FILE))) {
			props.load(fis);
		} catch (Exception e) {
			logger.debug(String.format("%s not readable, using defaults: %s", PROPERTY_FILE, e.getMessage()));
		}
		String value = props.getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}
