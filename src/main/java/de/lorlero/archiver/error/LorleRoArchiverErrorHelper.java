/*
 * Looks up localized error texts in a properties file. A copy in the working directory is
 * preferred; otherwise the classpath resource with the same name is used. Keys are built as
 * locale, underscore, error name. The file is read again on every lookup, so edits to the
 * working-directory copy take effect at once. The parameterized variant fills the numbered
 * placeholders {1}, {2} and so on.
 */
package de.lorlero.archiver.error;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LorleRoArchiverErrorHelper {

    private static Logger logger = LoggerFactory.getLogger(LorleRoArchiverErrorHelper.class);

    private String fileName;
    private String locale;


    public LorleRoArchiverErrorHelper(String fileName, String locale) {
        this.fileName = fileName;
        this.locale = locale;
    }

    /**
     * Returns null when the file cannot be loaded or the key is absent. A missing classpath
     * resource makes load fail, which also ends in null. Load failures are logged as warnings and
     * not thrown.
     */
    public String getErrorTranslation(String name) {
        String userDir = System.getProperty("user.dir");
        File tmpPropertyFile = new File(userDir + File.separator + this.fileName);
        Properties props = null;
        //NOTE: working directory contains file
        if (tmpPropertyFile.exists() && tmpPropertyFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(tmpPropertyFile);
                 InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                props = new Properties();
                props.load(reader);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                return null;
            }
        } else {
            //NOTE: load from jar local
            try (InputStream is = getClass().getResourceAsStream("/" + this.fileName)) {
                props = new Properties();
                props.load(is);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                return null;
            }
        }
        // Example: locale "de" and name "fileHashError" read the key "de_fileHashError".
        return props.getProperty(this.locale + "_" + name, null);
    }

    public String getErrorTranslation(String name, Object[] params) {
        String translation = getErrorTranslation(name);
        if (translation != null && params != null) {
            for (int i = 0; i < params.length; i++) {
                // Placeholder {i+1} receives params[i], so params[0] replaces every {1}. A null
                // param becomes the text "empty", and quoteReplacement keeps $ and backslashes in
                // values literal.
                translation = translation.replaceAll(String.format("\\{%s\\}", Integer.toString(i + 1)),
                        Matcher.quoteReplacement(params[i] == null ? "empty" : params[i].toString()));
            }
        }
        return translation;
    }
}
