package de.lorlero.archiver.main;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public abstract class LorleRoArchiverMain {

	/**
	 * Milliseconds. It is counted in 100 ms steps, only while no input is waiting, so it allows
	 * 100 empty polls.
	 */
	protected final static int READ_TIMEOUT = 10000;
	protected final static String INTERRUPT = "INTERRUPT";
	protected final static String ERROR_PREFIX = "ERROR: ";
	protected final static String SUCCESS = "SUCCESS";
	protected final static String RETRIEVE = "RETRIEVE"; 
	protected final static String DATA_SENT = "DATASENT";

	/**
	 * If lorlero.properties is missing from the working directory, the empty catch skips the whole
	 * cleanup.
	 */
	protected static void setAndCleanTempDir(Logger logger){
		// set tempdir
		try (FileInputStream propIS = new FileInputStream("lorlero.properties");) {
			Properties props = new Properties();
			props.load(propIS);
			
			// Falls back to the JVM temp directory.
			String tmpPath = props.getProperty("dms.server.data",
					System.getProperty("java.io.tmpdir"));
		
		File tmpDir = new File(tmpPath + File.separator + "ecotmp"
				+ File.separator + "archiver");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		// Rechecked since mkdirs may fail; cleanDirectory empties the folder but keeps it.
		if (tmpDir.exists()) {
			FileUtils.cleanDirectory(tmpDir);
		}
		} catch (Exception e) {
		}		
	}
	
}
