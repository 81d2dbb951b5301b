/*
 * Serializable holder that pairs a MIME message with its Commons Email parser so both can be
 * passed together. Both fields start null and change only through the setters. Nothing checks that
 * the parser belongs to the message.
 */
package de.lorlero.archiver.email.worker;

import java.io.Serializable;

public class LorleRoEmailArchiverMimeData implements Serializable {

    private static final long serialVersionUID = 1L;
    private org.apache.commons.mail.util.MimeMessageParser parser = null;
    private javax.mail.internet.MimeMessage message = null;

    public org.apache.commons.mail.util.MimeMessageParser getParser() {
        return parser;
    }

    public void setParser(org.apache.commons.mail.util.MimeMessageParser parser) {
        this.parser = parser;
    }

    public javax.mail.internet.MimeMessage getMessage() {
        return message;
    }

    public void setMessage(javax.mail.internet.MimeMessage message) {
        this.message = message;
    }
}
