/*
 * Runs the email archiver against GraphStandInServer, which serves the mailbox tree under the
 * server directory. The tests place messages as <id>.eml files in folder directories and mark one
 * read with an <id>.read file. The server's base URL goes to the archiver through
 * EcoMailHelper.GRAPH_URL_PROPERTY, and the property is cleared after each test. The page size is
 * set to 2 so the runs span several pages.
 */
package de.lorlero.archiver.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import de.applord.mail.EcoMailHelper;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import standin.graph.GraphStandInServer;

class EmailM365Test extends EmailTestSupport {

	private GraphStandInServer graph;
	private Path inbox;

	@BeforeEach
	void startGraph() throws Exception {
		inbox = Files.createDirectories(serverDir.resolve("mailbox/archiver@example.org/inbox"));
		graph = new GraphStandInServer(serverDir.resolve("mailbox").toFile(), 0);
		System.setProperty(EcoMailHelper.GRAPH_URL_PROPERTY, graph.getBaseUrl());
		connection(Map.of("connectionType", "M365", "tenantId", "tenant", "applicationId", "app", "secret", "s", "user", "archiver@example.org"));
		// The whole properties file is replaced, so the locale and tools directory are written
		// again next to the page size of 2.
		settings("archiver.locale=en\narchiver.tools.dir=/usr/bin\narchiver.mail.pagesize=2\n");
	}

	@AfterEach
	void stopGraph() {
		System.clearProperty(EcoMailHelper.GRAPH_URL_PROPERTY);
		graph.close();
	}

	private void put(Path folder, String id, MimeMessage m) throws Exception {
		try (FileOutputStream out = new FileOutputStream(folder.resolve(id + ".eml").toFile())) {
			m.writeTo(out);
		}
	}

	@Test
	void pagesPastSkippedUnreadEmailsAndMarksTheArchivedRead() throws Exception {
		put(inbox, "m1", mail("no attachment 1"));
		put(inbox, "m2", mail("no attachment 2"));
		put(inbox, "m3", mail("with attachment", "a.txt", "A"));
		put(inbox, "m4", mail("already read", "b.txt", "B"));
		Files.createFile(inbox.resolve("m4.read"));
		data("inbox", "attachmentOnly", true);

		assertEquals(1L, run(false).getSuccessCount());

		assertEquals(List.of("a.txt"), documentNames());
		assertTrue(Files.exists(inbox.resolve("m3.read")));
		assertFalse(Files.exists(inbox.resolve("m1.read")));
		assertTrue(workDirEmpty());
	}

	@Test
	void movesUpToTheBatchCountAndDeletes() throws Exception {
		Path archived = Files.createDirectories(inbox.resolveSibling("archived"));
		put(inbox, "m1", mail("one", "a.txt", "A"));
		put(inbox, "m2", mail("two", "b.txt", "B"));
		data("inbox", "actionAfterReading", "MOVE", "moveFolder", "{\"id\":\"archived\",\"name\":\"Archived\"}", "batchCount", 1);

		run(false);

		assertTrue(Files.exists(archived.resolve("m1.eml")));
		assertTrue(Files.exists(inbox.resolve("m2.eml")));

		data("inbox", "actionAfterReading", "MARK_DELETED");
		run(false);
		assertFalse(Files.exists(inbox.resolve("m2.eml")));
		assertEquals(List.of("a.txt", "b.txt"), documentNames());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void endsWhenTheFirstPageHoldsOnlyASkippedEmail() throws Exception {
		Path archived = Files.createDirectories(inbox.resolveSibling("archived"));
		put(inbox, "m1", mail("one", "a.txt", "A"));
		put(inbox, "m2", mail("two", "b.txt", "B"));
		put(inbox, "m3", mail("no attachment"));
		put(inbox, "m4", mail("already read", "c.txt", "C"));
		Files.createFile(inbox.resolve("m4.read"));
		data("inbox", "attachmentOnly", true, "actionAfterReading", "MOVE", "moveFolder", "{\"id\":\"archived\",\"name\":\"Archived\"}");

		assertEquals(2L, run(false).getSuccessCount());

		assertEquals(List.of("a.txt", "b.txt"), documentNames());
		assertTrue(Files.exists(archived.resolve("m2.eml")));
		assertTrue(Files.exists(inbox.resolve("m3.eml")));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void archivesEachEmailOnceWhenMarkingReadLeavesItInTheList() throws Exception {
		put(inbox, "m1", mail("one", "a.txt", "A"));
		put(inbox, "m2", mail("two", "b.txt", "B"));
		put(inbox, "m3", mail("three"));
		put(inbox, "m4", mail("four"));
		Files.createFile(inbox.resolve("m4.read"));
		data("inbox", "emailFilter", "ALL", "archiveType", "ALL");

		assertEquals(4L, run(false).getSuccessCount());

		assertEquals(List.of("a.txt", "b.txt", "four", "one", "three", "two"), documentNames());
		assertTrue(Files.exists(inbox.resolve("m3.read")));
	}

	@Test
	void aMissingMailFolderEndsTheRunInAnError() throws Exception {
		// The error text from the mail layer is checked with contains, since it may carry more
		// around that sentence.
		data("missing");
		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertTrue(e.getMessage().contains("The mail folder does not exist."), e.getMessage());
		assertTrue(readDms("documents").isEmpty());
	}
}
