/*
 * Shared setup for the email archiver tests: helpers write the email-1 archiver record and its
 * conn-1 connection into the DMS tables, run the worker on them and inspect what it produced. Both
 * data and connection must be called before run, which loads email-1 and then the connection named
 * by its emailConnectionId. mail builds plain messages for delivery, while documentNames, workDir
 * and workDirEmpty read back the DMS and the worker's files.
 */
package de.lorlero.archiver.email;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverData;
import de.lorlero.archiver.ArchiverTestSupport;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.email.debug.LorleRoEmailArchiverDebug;
import de.lorlero.archiver.email.worker.LorleRoEmailArchiverWorker;
import de.lorlero.archiver.email.worker.LorleRoEmailArchiverWorkerResult;
import io.bmuskalla.system.properties.PropertyEnvironment;
import io.bmuskalla.system.properties.ScopedSystemProperties;

/**
 * Email archiver data over one connection, run as LorleRoEmailArchiverMain runs it after the
 * licence gate.
 */
abstract class EmailTestSupport extends ArchiverTestSupport {

	/**
	 * Writes the only email archiver record, so each call replaces the previous one. The overrides
	 * are alternating names and values laid over these defaults, which is how EmailPdfTest
	 * switches archiveType to ALL. The folder is given as JSON with the same id and name.
	 */
	protected void data(String folderId, Object... overrides) throws Exception {
		Map<String, Object> base = record(common("email-1", "{\"id\":\"" + folderId + "\",\"name\":\"" + folderId + "\"}"),
				"emailConnectionId", "conn-1", "emailFilter", "UNREAD", "attachmentOnly", false, "actionAfterReading", "MARK_READ",
				"attachmentFilter", "ALL", "archiveType", "ATTACHMENTS", "addEmailAttributesToAttachmentDocs", true,
				"linkAttachmentDocToEmailDoc", false, "useEmailClassificationForAttachments", false, "includeInlineAttachments", false,
				"subjectDynAttrId", "subject", "attachmentNameDynAttrId", "attachmentName");
		writeDms("emailArchiverData", List.of(record(base, overrides)));
	}

	/**
	 * The connection always gets id conn-1, the id the default data record refers to.
	 */
	protected void connection(Map<String, Object> connection) throws Exception {
		writeDms("emailConnections", List.of(record(connection, "id", "conn-1", "name", "Test connection")));
	}

	/**
	 * The queue map for email-1 and the data's archive is built before the worker, and it is
	 * handed to the worker together with onlyProcessQueue.
	 */
	protected LorleRoEmailArchiverWorkerResult run(boolean onlyProcessQueue) throws Exception {
		LorleRoDataAccessProvider p = provider();
		LorleRoEmailArchiverData data = p.getEmailArchiverData("email-1");
		LorleRoEmailArchiverConnection connection = p.getEmailArchiverConnection(data.getEmailConnectionId());
		LorleRoEmailArchiverWorker worker = new LorleRoEmailArchiverWorker(data, connection, locale(), p, serverDir.toString(), onlyProcessQueue,
				queueMap(p, "email-1", data.getArchive()), new LorleRoEmailArchiverDebug(serverDir.toString()));
		// The lenient mail.mime settings hold only while archiveEmails runs; closing the
		// environment restores the previous system properties, even when the worker throws.
		try (PropertyEnvironment env = ScopedSystemProperties.newPropertyEnvironment()) {
			env.setProperty("mail.mime.parameters.strict", "false");
			env.setProperty("mail.mime.address.strict", "false");
			env.setProperty("mail.mime.decodefilename", "true");
			env.setProperty("mail.mime.ignoreunknownencoding", "true");
			worker.archiveEmails();
		} finally {
			// The provider is disconnected even when archiving throws; the exception then
			// propagates and no result is returned.
			p.disconnect();
		}
		return worker.getResult();
	}

	/**
	 * A plain text email with attachments given as name, content, name, content ...
	 */
	protected static MimeMessage mail(String subject, String... attachments) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setSubject(subject);
		m.setFrom(new InternetAddress("sender@example.org"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("archive@example.org"));
		m.setSentDate(new java.util.Date(1765792800000L));
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Body of " + subject);
		mp.addBodyPart(text);
		// The array is read in pairs, so an odd length throws ArrayIndexOutOfBoundsException at
		// the last name, which has no content after it.
		for (int i = 0; i < attachments.length; i += 2) {
			MimeBodyPart att = new MimeBodyPart();
			att.setContent(attachments[i + 1], "text/plain");
			att.setFileName(attachments[i]);
			att.setDisposition(MimeBodyPart.ATTACHMENT);
			mp.addBodyPart(att);
		}
		m.setContent(mp);
		m.saveChanges();
		return m;
	}

	protected List<String> documentNames() throws Exception {
		// The names are sorted so that assertions do not depend on the order in which the worker
		// archived the documents.
		return readDms("documents").stream().map(d -> (String) d.get("name")).sorted().toList();
	}

	protected Path workDir() {
		return serverDir.resolve("work/emailArchiver/email-1");
	}

	protected boolean workDirEmpty() throws Exception {
		// Files.list throws when the folder does not exist, so the worker must have created it;
		// the stream is closed to release the directory handle.
		try (var files = Files.list(workDir())) {
			return files.findAny().isEmpty();
		}
	}
}
