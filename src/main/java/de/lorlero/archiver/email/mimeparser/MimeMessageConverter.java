/*
 * Loads the message from the file with the default JavaMail session. It then walks every MIME part
 * depth first and sorts each one into inline images (turned into base64 data URIs), attachment
 * names, or the first HTML and first plain-text body. From those it builds one UTF-8 page and
 * writes it to a temp file in the work directory. wkhtmltopdf is then run on that file with stdout
 * and stderr merged, and the run fails unless the exit code is 0 and the PDF exists. The temp page
 * is deleted in a finally block on both success and failure.
 */
package de.lorlero.archiver.email.mimeparser;

import de.lorlero.archiver.email.error.LorleRoEmailArchiverErrorConstants;
import de.lorlero.archiver.email.mimeparser.util.StringReplacer;
import de.lorlero.archiver.error.LorleRoArchiverErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders an .eml file to a PDF: a HTML page with a header table and the body (the HTML part with
 * its cid: images inlined, else the plain text) is written to the work directory and turned into
 * the PDF by wkhtmltopdf from the tools directory.
 */
public class MimeMessageConverter {

    private static Logger logger = LoggerFactory.getLogger(MimeMessageConverter.class);

    private static final String WKHTMLTOPDF = "wkhtmltopdf";
    /**
     * Group 1 is the id after "cid:", up to a quote, whitespace, ">" or ")". For src="cid:logo@x"
     * it captures logo@x, which is then looked up in inlineImages.
     */
    private static final Pattern CID_PATTERN = Pattern.compile("cid:([^\"'\\s>)]+)", Pattern.CASE_INSENSITIVE);

    /**
     * @param toolsDir     folder holding wkhtmltopdf
     * @param emlPath      the .eml to render
     * @param pdfPath      the PDF to write
     * @param hideHeaders  leaves out the header table
     * @param extraParams  further wkhtmltopdf options, placed before the file names
     * @param workDir      where the HTML page is written; it is removed afterwards
     * @param logInfo      names the email in log lines
     * @param errorHelper  gives the header labels (attr* translations)
     * @param addEmlToPdf  embedding the .eml into the PDF is not supported by wkhtmltopdf; its only
     *                     caller passes false
     */
    public static void convertToPdf(String toolsDir, String emlPath, String pdfPath, boolean hideHeaders, List<String> extraParams,
            String workDir, String logInfo, LorleRoArchiverErrorHelper errorHelper, boolean addEmlToPdf) throws Exception {
        MimeMessage message;
        // The constructor parses the whole message from the stream, so the file can be closed
        // here, before the parts are walked.
        try (InputStream is = new FileInputStream(emlPath)) {
            message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), is);
        }

        final Map<String, String> inlineImages = new HashMap<>();
        final List<String> attachmentNames = new ArrayList<>();
        // A two-slot array so the lambda can assign to it. Slot 0 keeps the first text/html part
        // and slot 1 the first text/plain part; later parts of the same type are ignored.
        final String[] body = new String[2];
        // The branch order decides the part's role. An image with a Content-ID is inlined even if
        // it has a file name. Any other part with a file name or an attachment disposition is
        // listed as an attachment before it could be taken as the body.
        walkMimeStructure(message, 0, (part, indent) -> {
            String disposition = part.getDisposition();
            String contentId = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
            // Containers add nothing themselves; walkMimeStructure visits their children on its
            // own.
            if (part.isMimeType("multipart/*")) {
                return;
            }
            if (contentId != null && part.isMimeType("image/*")) {
                // Strips the angle brackets of the header form, so <img1@x> becomes img1@x. That
                // is the form CID_PATTERN captures.
                String id = contentId.replaceAll("^<|>$", "");
                // Drops the parameters from the content type, so "image/png; name=a.png" becomes
                // data:image/png;base64,...
                inlineImages.put(id, "data:" + part.getContentType().split(";")[0].trim() + ";base64,"
                        + Base64.getEncoder().encodeToString(readAll(part.getInputStream())));
            } else if (Part.ATTACHMENT.equalsIgnoreCase(disposition) || part.getFileName() != null) {
                attachmentNames.add(part.getFileName());
            } else if (part.isMimeType("text/html") && body[0] == null) {
                body[0] = (String) part.getContent();
            } else if (part.isMimeType("text/plain") && body[1] == null) {
                body[1] = (String) part.getContent();
            }
        });

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (!hideHeaders) {
            html.append("<table>");
            // addHeaderRow skips null values, so a message with no Cc or no sent date gets no row
            // for it.
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_SUBJECT, message.getSubject());
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_FROM, join(message.getFrom()));
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_TO, join(message.getRecipients(Message.RecipientType.TO)));
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_CC, join(message.getRecipients(Message.RecipientType.CC)));
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_BCC, join(message.getRecipients(Message.RecipientType.BCC)));
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_DATE,
                    message.getSentDate() == null ? null : message.getSentDate().toString());
            addHeaderRow(html, errorHelper, LorleRoEmailArchiverErrorConstants.ATTR_ATTACHMENTS,
                    attachmentNames.isEmpty() ? null : String.join(", ", attachmentNames));
            html.append("</table><hr>");
        }
        // HTML is preferred. Plain text is escaped and wrapped so its line breaks survive. With
        // neither, the page holds only the header table.
        if (body[0] != null) {
            // A cid reference with a known id becomes its data URI. An unknown one is put back
            // unchanged through matcher.group(), so a missing image leaves the original reference.
            html.append(StringReplacer.replace(body[0], CID_PATTERN,
                    matcher -> inlineImages.getOrDefault(matcher.group(1), matcher.group())));
        } else if (body[1] != null) {
            html.append("<pre style=\"white-space: pre-wrap\">").append(escape(body[1])).append("</pre>");
        }
        html.append("</body></html>");

        // createTempFile gives a unique name, so runs sharing the work directory do not overwrite
        // each other's page. The directory must already exist.
        File htmlFile = File.createTempFile("email", ".html", new File(workDir));
        try {
            Files.write(htmlFile.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
            List<String> command = new ArrayList<>();
            command.add(toolsDir + File.separator + WKHTMLTOPDF);
            command.add("--quiet");
            command.add("--encoding");
            command.add("utf-8");
            command.addAll(extraParams);
            command.add(htmlFile.getAbsolutePath());
            command.add(pdfPath);
            // Merging stderr into stdout leaves one stream to read. Reading it to the end before
            // waitFor keeps the tool from blocking on a full output pipe.
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            // wkhtmltopdf needs no display with Qt's offscreen platform.
            pb.environment().putIfAbsent("QT_QPA_PLATFORM", "offscreen");
            Process process = pb.start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            // The file check catches a run that exits 0 without writing the PDF. The collected
            // tool output goes into the exception text.
            if (exitCode != 0 || !new File(pdfPath).isFile()) {
                throw new Exception(String.format("wkhtmltopdf failed with exit code %d for %s: %s", exitCode, logInfo, output));
            }
            logger.debug(String.format("PDF %s written for %s", pdfPath, logInfo));
        } finally {
            // Runs whether the conversion succeeded or threw.
            Files.deleteIfExists(htmlFile.toPath());
        }
    }

    /**
     * Calls the callback for the part and, depth first, for every part below it.
     */
    private static void walkMimeStructure(Part part, int level, WalkMimeCallback callback) throws Exception {
        // The callback sees a container before its children, so parts arrive in document order.
        // This is why "first HTML part" means the first one in the message.
        callback.walkMimeCallback(part, level);
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                walkMimeStructure(mp.getBodyPart(i), level + 1, callback);
            }
        }
    }

    /**
     * Both the translated label and the value are escaped, so a subject such as "a<b" prints as
     * text and not as markup.
     */
    private static void addHeaderRow(StringBuilder html, LorleRoArchiverErrorHelper errorHelper, String labelKey, String value) {
        if (value != null) {
            html.append("<tr><td><b>").append(escape(errorHelper.getErrorTranslation(labelKey))).append("</b></td><td>")
                    .append(escape(value)).append("</td></tr>");
        }
    }

    /**
     * Returns null for a null or empty array, so addHeaderRow leaves the row out. Otherwise the
     * addresses are joined with ", ".
     */
    private static String join(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Address a : addresses) {
            list.add(a.toString());
        }
        return String.join(", ", list);
    }

    /**
     * The ampersand is replaced first. Otherwise the "&" of the entities added by the later
     * replacements would be escaped a second time. A null text gives "".
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The stream passed in is declared as a resource too, so it is closed here along with the
     * buffer.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
