/*
 * Runs the email archiver end to end against an in-process GreenMail IMAP server that holds one
 * HTML email, then checks what the archiver left in the DMS tables and on disk. Before each test a
 * fresh server on a free port gets the message. The connection, the dynamic attribute types and
 * the archiver data for email-1 are also written, so that run(false) from the support class can
 * read them. The first test checks the email document with its PDF rendition, the attachment
 * document, both classifications and their link. The second turns on a debug switch and checks
 * that a failed PDF conversion leaves the email queued.
 */
package de.lorlero.archiver.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class EmailPdfTest extends EmailTestSupport {

	private GreenMail greenMail;

	@BeforeEach
	void startImap() throws Exception {
		// dynamicPort() lets the server choose a free port, so the port written into the
		// connection below has to be read back from getImap() after start().
		greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		greenMail.start();
		// The message is delivered before any run, so the INBOX the archiver reads holds exactly
		// this one mail; the user name and password match the connection record.
		greenMail.setUser("archiver@example.org", "archiver", "secret").deliver(htmlMail());
		connection(Map.of("connectionType", "IMAP", "hostName", "127.0.0.1", "port", greenMail.getImap().getPort(), "user", "archiver",
				"password", "secret", "serverType", "IMAP", "protocol", "NONE", "ignoreCertificateErrors", false, "timeout", 5000,
				"enablePartialFetch", false));
		// The attribute types decide how the dates are written: received, typed date, ends up as a
		// day only, while sent, typed string, keeps the day and the time, as the attributes map in
		// the first test shows.
		writeDms("dynamicAttributes", Map.of("received", "date", "sent", "string"));
		// archiveType ALL stores both the email and its attachment as documents; the null
		// attachmentNameDynAttrId replaces the default name attribute, so attachment documents
		// carry the email's attributes and nothing else.
		data("INBOX", "archiveType", "ALL", "linkAttachmentDocToEmailDoc", true, "attachmentNameDynAttrId", null, "receiveDateDynAttrId", "received",
				"sentDateDynAttrId", "sent", "fromDynAttrId", "from", "toDynAttrId", "to", "ccDynAttrId", "cc", "bccDynAttrId", "bcc");
	}

	@AfterEach
	void stopImap() {
		greenMail.stop();
	}

	/**
	 * Builds a multipart/mixed message whose first part is a multipart/related HTML body with an
	 * inline image and whose second part is a PDF attachment, so the archiver meets one inline
	 * part and one real attachment.
	 */
	private static MimeMessage htmlMail() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setSubject("Quarterly report");
		m.setFrom(new InternetAddress("sender@example.org"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("archive@example.org"));
		m.setRecipient(Message.RecipientType.CC, new InternetAddress("cc@example.org"));
		m.setRecipient(Message.RecipientType.BCC, new InternetAddress("bcc@example.org"));
		m.setHeader("Date", "Mon, 14 Dec 2026 09:30:00 +0000");
		m.addHeader("Received", "from mx.example.org by mail.example.org; Tue, 15 Dec 2026 10:00:00 +0000");

		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		// The img tag points at cid:logo, which the Content-ID set on the image part resolves; the
		// first test expects this image in the rendered PDF.
		html.setContent("<html><body><p>Figures attached</p><img src=\"cid:logo\"></body></html>", "text/html; charset=utf-8");
		related.addBodyPart(html);
		// A blank 40 by 40 pixel image is enough, because only its presence in the PDF is checked,
		// not its look.
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		MimeBodyPart logo = new MimeBodyPart();
		logo.setDataHandler(new DataHandler(new ByteArrayDataSource(png.toByteArray(), "image/png")));
		logo.setContentID("<logo>");
		logo.setDisposition(MimeBodyPart.INLINE);
		related.addBodyPart(logo);

		MimeMultipart mixed = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(related);
		mixed.addBodyPart(body);
		MimeBodyPart pdf = new MimeBodyPart();
		// The attachment bytes only begin like a PDF; the test checks the attachment's file name,
		// never whether the file opens.
		pdf.setDataHandler(new DataHandler(new ByteArrayDataSource("%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII), "application/pdf")));
		pdf.setFileName("report.pdf");
		pdf.setDisposition(MimeBodyPart.ATTACHMENT);
		mixed.addBodyPart(pdf);
		m.setContent(mixed);
		// saveChanges updates the MIME headers from the content set above, so the message can be
		// delivered as it stands.
		m.saveChanges();
		return m;
	}

	/**
	 * Runs an external command and returns its standard output and error merged. The output is
	 * read completely before waitFor so that a full pipe cannot block the child. The exit code is
	 * not checked, so a missing tool shows up as failing text assertions.
	 */
	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	void archivesTheEmailWithItsPdfAndTheLinkedAttachment() throws Exception {
		// One email in the inbox gives one success.
		assertEquals(1L, run(false).getSuccessCount());

		List<Map<String, Object>> docs = readDms("documents");
		assertEquals(List.of("Quarterly report", "report.pdf"), documentNames());
		// Only the email document has a PDF rendition, so the document with a non-null pdf entry
		// is the email and the other one is the attachment.
		Map<String, Object> email = docs.stream().filter(d -> d.get("pdf") != null).findFirst().get();
		String pdf = (String) email.get("pdf");
		// With - as the output, pdftotext writes the extracted text to standard output, so the
		// rendered subject, the body and the listed attachment name can be searched in it.
		String text = run("pdftotext", pdf, "-");
		assertTrue(text.contains("Quarterly report") && text.contains("Figures attached") && text.contains("report.pdf"), text);
		// pdfimages -list prints two header lines and then one line per image, so more than two
		// lines means at least one image was embedded.
		assertTrue(run("pdfimages", "-list", pdf).lines().count() > 2, "inline image rendered");

		// Both documents are expected to carry these email attributes: subject and addresses come
		// from the headers, received from the Received header and sent from the Date header.
		Map<String, Object> attrs = Map.of("subject", "Quarterly report", "received", "2026-12-15", "sent", "2026-12-14 09:30:00",
				"from", "sender@example.org", "to", "archive@example.org", "cc", "cc@example.org", "bcc", "bcc@example.org");
		List<Map<String, Object>> cls = readDms("classifications");
		// There are two classifications, the email first and then its single attachment; the
		// inline image is no document because includeInlineAttachments stays false.
		assertEquals(2, cls.size());
		assertEquals(attrs, cls.get(0).get("attributes"));
		assertEquals(email.get("docId"), cls.get(0).get("docId"));
		assertEquals(attrs, cls.get(1).get("attributes"));
		// linkAttachmentDocToEmailDoc gives exactly one link, from the email's classification to
		// the attachment's.
		assertEquals(List.of(Map.of("docsId", cls.get(0).get("docsId"), "linkedDocsId", cls.get(1).get("docsId"))), readDms("links"));
		// After a successful run the working files and the queue entries are all cleared.
		assertTrue(workDirEmpty());
		assertTrue(readDms("queue").isEmpty());
	}

	@Test
	void theConvertToPdfSwitchLeavesTheEmailQueued() throws Exception {
		// The debug file in the server directory makes the PDF conversion fail on purpose.
		write(serverDir.resolve("archiver/email_debug.properties"), "archiver.debug=CONVERT_TO_PDF_ERROR\n");

		assertEquals(1L, run(false).getErrorCount());

		assertTrue(readDms("documents").isEmpty());
		// Attachment entries point at their email through parentId, so the entry without one is
		// the email itself.
		Map<String, Object> queued = readDms("queue").stream().filter(q -> q.get("parentId") == null).findFirst().get();
		// The entry stays SAVED with its saved file still in the working folder, ready for a later
		// run, and no document is created.
		assertEquals("SAVED", queued.get("state"));
		assertTrue(workDir().resolve((String) queued.get("fileName")).toFile().isFile());
	}
}
