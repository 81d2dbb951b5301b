/*
 * Holds error keys that are translated into messages; FILE_HASH_ERROR names the file-hash failure.
 */
package de.lorlero.archiver.error;

public class LorleRoArchiverErrorConstants {

    public static final String FILE_HASH_ERROR = "fileHashError";

}
