/*
 * Callback invoked with one MIME part and its nesting depth; it may throw any exception.
 */
package de.lorlero.archiver.email.mimeparser;

import javax.mail.Part;

public interface WalkMimeCallback {

   void walkMimeCallback(Part part, int indent) throws Exception;

}
