/*
 * Runs the email archiver against a GreenMail IMAP server. The server is started on a free port
 * before each test and stopped after it. The DMS connection record points at this server. Each
 * test delivers messages to the mailbox, sets the archiver's data set through the support helpers,
 * calls run, and then checks the DMS tables, the work directory and the IMAP folders. folder and
 * markRead open their own JavaMail store, so they see the server's state and not the archiver's.
 */
package de.lorlero.archiver.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.lorlero.archiver.exception.LorleRoArchiverException;

class EmailImapTest extends EmailTestSupport {

	private GreenMail greenMail;
	private GreenMailUser user;

	@BeforeEach
	void startImap() throws Exception {
		// dynamicPort lets GreenMail pick a free port. That is why every later connection reads
		// the port back from greenMail.getImap().
		greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		greenMail.start();
		// The login "archiver" with password "secret" is what imapConnection, folder and markRead
		// all use.
		user = greenMail.setUser("archiver@example.org", "archiver", "secret");
		imapConnection("secret");
	}

	@AfterEach
	void stopImap() {
		greenMail.stop();
	}

	/**
	 * Writes the connection record with the given password, plain IMAP (protocol NONE) and no
	 * partial fetch. Tests that need a failed login call it again with another password.
	 */
	private void imapConnection(String password) throws Exception {
		connection(Map.of("connectionType", "IMAP", "hostName", "127.0.0.1", "port", greenMail.getImap().getPort(), "user", "archiver",
				"password", password, "serverType", "IMAP", "protocol", "NONE", "ignoreCertificateErrors", false, "timeout", 5000,
				"enablePartialFetch", false));
	}

	/**
	 * Subject and SEEN flag of each message in the folder, e.g. "a:true".
	 */
	private List<String> folder(String name) throws Exception {
		// getInstance creates a new session on each call, so this check shares no state with the
		// archiver's connection.
		Store store = Session.getInstance(System.getProperties()).getStore("imap");
		store.connect("127.0.0.1", greenMail.getImap().getPort(), "archiver", "secret");
		try {
			Folder f = store.getFolder(name);
			List<String> ret = new ArrayList<>();
			// A folder that does not exist reads as an empty list, not as an error.
			if (f.exists()) {
				// READ_ONLY keeps this check from changing any flag it then reports.
				f.open(Folder.READ_ONLY);
				for (Message m : f.getMessages()) {
					ret.add(m.getSubject() + ":" + m.isSet(Flags.Flag.SEEN));
				}
				// false means no expunge, so reading never removes messages.
				f.close(false);
			}
			return ret;
		} finally {
			store.close();
		}
	}

	private void markRead(String subject) throws Exception {
		Store store = Session.getInstance(System.getProperties()).getStore("imap");
		store.connect("127.0.0.1", greenMail.getImap().getPort(), "archiver", "secret");
		Folder f = store.getFolder("INBOX");
		// READ_WRITE is needed to set SEEN. close(false) keeps all messages.
		f.open(Folder.READ_WRITE);
		for (Message m : f.getMessages()) {
			if (subject.equals(m.getSubject())) {
				m.setFlag(Flags.Flag.SEEN, true);
			}
		}
		f.close(false);
		store.close();
	}

	@Test
	void archivesAndClassifiesTheAttachmentsOfUnreadEmailsAndMarksThemRead() throws Exception {
		user.deliver(mail("one", "a.pdf", "A"));
		user.deliver(mail("two", "b.txt", "B"));
		user.deliver(mail("none"));
		user.deliver(mail("old", "c.pdf", "C"));
		markRead("old");
		data("INBOX");

		assertEquals(2L, run(false).getSuccessCount());

		assertEquals(List.of("a.pdf", "b.txt"), documentNames());
		List<Map<String, Object>> cls = readDms("classifications");
		assertEquals(2, cls.size());
		Map<String, Object> a = cls.stream().filter(c -> "a.pdf".equals(c.get("name"))).findFirst().get();
		assertEquals(Map.of("subject", "one", "attachmentName", "a.pdf"), a.get("attributes"));
		assertEquals(List.of("one:true", "two:true", "none:false", "old:true"), folder("INBOX"));
		assertTrue(readDms("queue").isEmpty());
		assertTrue(workDirEmpty());
	}

	@Test
	void theExtensionAndAttachmentFiltersKeepMatchingEmailsUpToTheBatchCount() throws Exception {
		user.deliver(mail("x1", "x1.pdf", "1"));
		user.deliver(mail("x2", "x2.txt", "2"));
		user.deliver(mail("x3", "x3.PDF", "3", "x3.txt", "3"));
		user.deliver(mail("x4", "x4.pdf", "4"));
		user.deliver(mail("x5"));
		data("INBOX", "attachmentFilter", "CUSTOM", "fileExtensions", List.of("pdf"), "attachmentOnly", true, "batchCount", 2);

		run(false);

		assertEquals(List.of("x1.pdf", "x3.PDF"), documentNames());
		assertEquals(List.of("x1:true", "x2:false", "x3:true", "x4:false", "x5:false"), folder("INBOX"));
	}

	@Test
	void movesIntoACreatedFolderOrMarksDeleted() throws Exception {
		user.deliver(mail("m1", "a.txt", "A"));
		data("INBOX", "actionAfterReading", "MOVE", "moveFolder", "{\"id\":\"Archived\",\"name\":\"Archived\"}");
		run(false);
		assertEquals(List.of(), folder("INBOX"));
		assertEquals(List.of("m1:false"), folder("Archived"));

		user.deliver(mail("m2", "b.txt", "B"));
		data("INBOX", "actionAfterReading", "MARK_DELETED");
		run(false);
		assertEquals(List.of(), folder("INBOX"));
		assertEquals(List.of("a.txt", "b.txt"), documentNames());
	}

	@Test
	void aFailingActionAfterReadingIsCountedAndLoggedInTheDms() throws Exception {
		user.deliver(mail("r1", "a.txt", "A"));
		// The debug switch file makes marking read fail. The test expects one action-after-archive
		// error, a matching error log entry in the DMS, no documents, and the message still
		// unread.
		write(serverDir.resolve("archiver/email_debug.properties"), "archiver.debug=MARK_READ_ERROR\n");
		data("INBOX");

		assertEquals(1L, run(false).getActionAfterArchiveErrorCount());

		String message = (String) readDms("errorLog").get(0).get("message");
		assertTrue(message.matches("Email with Message-ID '.+' and subject 'r1' in folder 'INBOX' could not be marked as read\\."), message);
		assertTrue(readDms("documents").isEmpty());
		assertEquals(List.of("r1:false"), folder("INBOX"));
	}

	@Test
	void copiesTheAttachmentsToTheScanInputFolder() throws Exception {
		user.deliver(mail("s1", "a.txt", "A", "b.txt", "B"));
		Files.createDirectories(serverDir.resolve("scaninput/mail"));
		data("INBOX", "archiveProcess", "SCANINPUT", "scanInputId", "mail");

		// With the SCANINPUT process, the attachments go to scaninput/<scanInputId> instead of the
		// DMS. Their names carry an ATT<digits>_ prefix, which the test strips, plus the
		// lorleRoEmailArchiver_ prefix.
		assertEquals(2L, run(false).getProcessedAttachmentCount());

		List<String> copied = new ArrayList<>();
		try (var files = Files.list(serverDir.resolve("scaninput/mail"))) {
			files.forEach(f -> copied.add(f.getFileName().toString().replaceAll("^ATT\\d+_", "")));
		}
		copied.sort(null);
		assertEquals(List.of("lorleRoEmailArchiver_a.txt", "lorleRoEmailArchiver_b.txt"), copied);
		assertTrue(readDms("documents").isEmpty());
		assertTrue(workDirEmpty());
	}

	@Test
	void resumesALeftoverQueueEntryAndDropsAStaleOne() throws Exception {
		// A message file is left in the work directory before the run, with queue entry Q1 naming
		// it.
		Path eml = workDir().resolve("MAIL1_0_1.eml");
		Files.createDirectories(workDir());
		MimeMessage m = mail("queued", "q.txt", "Q");
		try (FileOutputStream out = new FileOutputStream(eml.toFile())) {
			m.writeTo(out);
		}
		// The object id is the MD5 of the file in hex. "%032x" restores the leading zeros that
		// BigInteger drops, so a digest starting with byte 0x0a gives "0a..." and not "a...".
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(eml))));
		// Q1 matches the file and its hash. Q2 names a file that does not exist.
		writeDms("queue", List.of(
				Map.of("id", "Q1", "archiverId", "email-1", "fileName", eml.getFileName().toString(), "objectId", hash, "state", "SAVED",
						"initialComment", "queued", "createdAt", 0),
				Map.of("id", "Q2", "archiverId", "email-1", "fileName", "gone.eml", "objectId", "x", "state", "SAVED", "createdAt", 0)));
		user.deliver(mail("new", "n.txt", "N"));
		data("INBOX");

		// With run(true), the queued message is archived and both entries leave the queue. The
		// newly delivered message stays unread.
		assertEquals(1L, run(true).getSuccessCount());

		assertEquals(List.of("q.txt"), documentNames());
		assertTrue(readDms("queue").isEmpty());
		assertFalse(Files.exists(eml));
		assertEquals(List.of("new:false"), folder("INBOX"));
	}

	@Test
	void wrongCredentialsAndAMissingFolderEndInTheirErrors() throws Exception {
		data("INBOX");
		imapConnection("wrong");
		// A wrong password fails at connecting. A missing folder fails with its own message and
		// also sets the stop-scheduler flag.
		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("The connection to the email server could not be established.", e.getMessage());

		imapConnection("secret");
		data("Missing");
		e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Email folder 'Missing' does not exist.", e.getMessage());
		assertTrue(e.isStopScheduler());
	}

	@Test
	void theAttachmentErrorSwitchHitsTheConfiguredAttachmentNumber() throws Exception {
		user.deliver(mail("two", "a.txt", "A", "b.txt", "B"));
		// archiver.attachment.no=2 makes the second attachment fail. The run throws with b.txt in
		// the message, while a.txt has already been archived.
		write(serverDir.resolve("archiver/email_debug.properties"), "archiver.debug=ATTACHMENT_ARCHIVE_ERROR\narchiver.attachment.no=2\n");
		data("INBOX");

		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));

		assertEquals("Attachment 'b.txt' of email 'two' in folder 'INBOX' could not be archived.", e.getMessage());
		assertEquals(List.of("a.txt"), documentNames());
	}
}
