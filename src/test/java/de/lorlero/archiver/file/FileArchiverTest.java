/*
 * Tests the file archiver worker on an input folder under the server directory. Each test places
 * files there, writes the file-1 archiver record through data, runs the worker, then checks the
 * result counts, the DMS tables and what remains on disk. The tests cover archiving and
 * classifying, copying to scan input, moving after archiving, resuming queued files, batch limits,
 * interrupts, configuration and translation errors, and a failed classification. Debug property
 * files and the settings helper steer the worker into error paths without needing faulty input.
 */
package de.lorlero.archiver.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.lorlero.archiver.ArchiverTestSupport;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.exception.LorleRoArchiverException;
import de.lorlero.archiver.exception.LorleRoArchiverInterruptedException;
import de.lorlero.archiver.file.debug.LorleRoFileArchiverDebug;
import de.lorlero.archiver.file.worker.LorleRoFileArchiverWorker;
import de.lorlero.archiver.file.worker.LorleRoFileArchiverWorkerResult;

class FileArchiverTest extends ArchiverTestSupport {

	private Path in() {
		return serverDir.resolve("in");
	}

	/**
	 * Writes the only file archiver record and replaces any earlier one, so a test can call it
	 * again to change settings between runs. The overrides are name/value pairs over these
	 * defaults, which delete each file after archiving and record its name in fileName.
	 */
	private void data(Object... overrides) throws Exception {
		Map<String, Object> base = record(common("file-1", in().toString()), "includeSubFolders", true, "actionAfterReading", "DELETE",
				"fileNameDynAttrId", "fileName");
		writeDms("fileArchiverData", List.of(record(base, overrides)));
	}

	/**
	 * Runs the worker as LorleRoFileArchiverMain does after the licence gate.
	 */
	private LorleRoFileArchiverWorkerResult run(boolean onlyProcessQueue) throws Exception {
		// Unlike the email runs, no system properties are changed; the provider is disconnected
		// even when the worker throws, and then no result is returned.
		LorleRoDataAccessProvider p = provider();
		var data = p.getFileArchiverData("file-1");
		LorleRoFileArchiverWorker worker = new LorleRoFileArchiverWorker(data, locale(), p, serverDir.toString(), onlyProcessQueue,
				queueMap(p, "file-1", data.getArchive()), new LorleRoFileArchiverDebug(serverDir.toString()));
		try {
			worker.archiveFiles();
		} finally {
			p.disconnect();
		}
		return worker.getResult();
	}

	private static String md5(Path f) throws Exception {
		// A BigInteger with signum 1 reads the digest as a positive number, and %032x pads it to
		// the full 32 hex digits, so a digest that starts with a zero byte still gives 32
		// characters. The queue test uses this value as the objectId of an unchanged file.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f))));
	}

	@Test
	void archivesAndClassifiesEveryFileOfTheFolderAndItsSubfolders() throws Exception {
		write(in().resolve("a.txt"), "A");
		write(in().resolve("sub/b.txt"), "B");
		// Files ending in .error are skipped and stay in place, so only two of the three files are
		// archived.
		write(in().resolve("old.txt.error"), "skipped");
		data();

		LorleRoFileArchiverWorkerResult result = run(false);

		assertEquals(2L, result.getSuccessCount());
		List<Map<String, Object>> docs = readDms("documents");
		assertEquals(2, docs.size());
		for (Map<String, Object> doc : docs) {
			assertEquals("Main", doc.get("archive"));
			assertTrue(new File((String) doc.get("file")).isFile());
		}
		List<Map<String, Object>> cls = readDms("classifications");
		assertEquals(2, cls.size());
		// Each classification's fileName attribute equals the name the classification was made
		// with.
		assertEquals(Map.of("fileName", cls.get(0).get("name")), cls.get(0).get("attributes"));
		assertFalse(Files.exists(in().resolve("a.txt")));
		assertFalse(Files.exists(in().resolve("sub/b.txt")));
		// DELETE removes the archived files but leaves the skipped one.
		assertTrue(Files.exists(in().resolve("old.txt.error")));
		assertTrue(readDms("queue").isEmpty());
	}

	@Test
	void copiesToScanInputWithACounterForAnExistingName() throws Exception {
		write(in().resolve("x.txt"), "new");
		// The target already holds x.txt, so the copy takes the name x_1.txt instead of
		// overwriting it.
		write(serverDir.resolve("scaninput/x.txt"), "old");
		data("archiveProcess", "SCANINPUT", "scanInputId", "scaninput", "actionAfterReading", "NONE");

		run(false);

		assertEquals("old", Files.readString(serverDir.resolve("scaninput/x.txt")));
		assertEquals("new", Files.readString(serverDir.resolve("scaninput/x_1.txt")));
		// Copying to scan input creates no document and no queue entry; NONE leaves the source
		// file in place.
		assertTrue(readDms("documents").isEmpty());
		assertTrue(readDms("queue").isEmpty());

		// SCANINPUT requires its scan-input id
		data("archiveProcess", "SCANINPUT", "actionAfterReading", "NONE");
		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Attribute 'scanInputId' is required but was null!", e.getMessage());
	}

	@Test
	void movesIntoTheMirroredSubfolderAndRenamesAFileThatCanNotBeMoved() throws Exception {
		write(in().resolve("sub/b.txt"), "B");
		Files.createDirectories(serverDir.resolve("moved"));
		// The path below the input folder is kept when moving, so in/sub/b.txt ends up as
		// moved/sub/b.txt.
		data("actionAfterReading", "MOVE", "moveFolder", serverDir.resolve("moved").toString());

		run(false);

		assertEquals("B", Files.readString(serverDir.resolve("moved/sub/b.txt")));
		assertFalse(Files.exists(in().resolve("sub/b.txt")));

		write(in().resolve("c.txt"), "C");
		// MOVE_ERROR makes the move fail after archiving. The file still counts as a success, the
		// failed action is counted separately, and the file is renamed with .error, so later runs
		// skip it as the first test shows.
		write(serverDir.resolve("archiver/file_debug.properties"), "archiver.debug=MOVE_ERROR\n");
		LorleRoFileArchiverWorkerResult result = run(false);

		assertEquals(1L, result.getActionAfterArchiveErrorCount());
		assertEquals(1L, result.getSuccessCount());
		assertTrue(Files.exists(in().resolve("c.txt.error")));
	}

	@Test
	void resumesAQueuedFileWithItsDocIdAndDropsStaleEntries() throws Exception {
		// Q1 matches queued.txt by its absolute path and MD5 and is already ARCHIVED under
		// DOC-earlier; Q2 points at a file that does not exist.
		Path queued = write(in().resolve("queued.txt"), "Q");
		write(in().resolve("new.txt"), "N");
		writeDms("queue", List.of(
				Map.of("id", "Q1", "archiverId", "file-1", "fileName", queued.toAbsolutePath().toString(), "objectId", md5(queued),
						"state", "ARCHIVED", "docId", "DOC-earlier", "createdAt", 0),
				Map.of("id", "Q2", "archiverId", "file-1", "fileName", in().resolve("gone.txt").toString(), "objectId", "x",
						"state", "ARCHIVED", "docId", "DOC-gone", "createdAt", 0)));
		data();

		// Passing true processes only the queue: queued.txt is classified under its earlier docId
		// instead of being archived again, and new.txt is not touched.
		LorleRoFileArchiverWorkerResult result = run(true);

		assertEquals(1L, result.getSuccessCount());
		assertTrue(readDms("documents").isEmpty());
		assertEquals("DOC-earlier", readDms("classifications").get(0).get("docId"));
		// Both entries are gone: Q1 because it was completed, Q2 because its file is missing.
		assertTrue(readDms("queue").isEmpty());
		// DELETE still applies to the resumed file.
		assertFalse(Files.exists(queued));
		assertTrue(Files.exists(in().resolve("new.txt")));
	}

	@Test
	void aRepeatingRunStopsAtItsBatchCount() throws Exception {
		for (String n : new String[] { "1", "2", "3" }) {
			write(in().resolve(n + ".txt"), n);
		}
		// With three files and batchCount 2, the repeating run stops after two and leaves one file
		// in the folder.
		data("importMode", "REPEATING", "repeatingCron", "* * * * *", "isActivated", true, "batchCount", 2);

		assertEquals(2L, run(false).getSuccessCount());
		assertEquals(1, in().toFile().list().length);
	}

	@Test
	void aDmsInterruptStopsTheRun() throws Exception {
		write(in().resolve("a.txt"), "A");
		data();
		// NORMAL stops the run before anything is archived, so a.txt is still there for the second
		// run.
		writeDms("interrupts", Map.of("file-1", "NORMAL"));

		assertThrows(LorleRoArchiverInterruptedException.class, () -> run(false));
		assertTrue(readDms("documents").isEmpty());

		// an immediate interrupt stops after archiving and leaves the file queued
		writeDms("interrupts", Map.of("file-1", "IMMEDIATE"));
		// The second run leaves one document whose queue entry is ARCHIVED but not classified,
		// which is the state the queue test resumes from.
		assertThrows(LorleRoArchiverInterruptedException.class, () -> run(false));
		assertEquals(1, readDms("documents").size());
		assertEquals("ARCHIVED", readDms("queue").get(0).get("state"));
		assertTrue(readDms("classifications").isEmpty());
	}

	@Test
	void folderFileAndAttributeRulesEndInTheirTranslatedErrors() throws Exception {
		// The input folder has not been created yet, so the run fails before reading any files and
		// asks the scheduler to stop.
		data();
		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Folder '" + in().toAbsolutePath() + "' does not exist.", e.getMessage());
		assertTrue(e.isStopScheduler());

		// a dollar sign in the folder name is written as it is
		Path odd = serverDir.resolve("in$1");
		data("folder", odd.toString());
		e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Folder '" + odd + "' does not exist.", e.getMessage());
		data();

		// With the locale set to de, the same error comes back in German.
		settings("archiver.locale=de\n");
		e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Der Ordner '" + in().toAbsolutePath() + "' existiert nicht.", e.getMessage());

		// a translation file in the working directory comes first
		String userDir = System.getProperty("user.dir");
		// The key is the locale, an underscore and the message name, and {1} in the text receives
		// the folder path, so Fehlt: {1} yields Fehlt: followed by that path.
		write(serverDir.resolve(LorleRoFileArchiverWorker.TRANSLATION_FILE), "de_folderNotExisting=Fehlt: {1}\n");
		// user.dir is switched so that the worker finds the file in the server directory, and it
		// is restored in finally so that later tests do not see the file.
		System.setProperty("user.dir", serverDir.toString());
		try {
			e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertEquals("Fehlt: " + in().toAbsolutePath(), e.getMessage());

		// A limit of 0 MB still lets the one-byte file through, while the 2 MiB file (2097152
		// bytes) fails, counts as one error and is left in place; the locale goes back to English.
		settings("archiver.locale=en\narchiver.filesize.limit.mb=0\n");
		write(in().resolve("small.txt"), "s");
		Files.write(in().resolve("big.bin"), new byte[2 * 1024 * 1024]);
		LorleRoFileArchiverWorkerResult result = run(false);
		assertEquals(1L, result.getErrorCount());
		assertEquals(1L, result.getSuccessCount());
		assertTrue(Files.exists(in().resolve("big.bin")));

		// A name made only of blanks counts as empty.
		data("name", " ");
		e = assertThrows(LorleRoArchiverException.class, () -> run(false));
		assertEquals("Attribute 'name' is required but was empty!", e.getMessage());
	}

	@Test
	void theClassifyErrorSwitchStopsWithTheFileArchivedAndQueued() throws Exception {
		write(in().resolve("a.txt"), "A");
		// CLASSIFY_ERROR makes classification fail after the file has been stored.
		write(serverDir.resolve("archiver/file_debug.properties"), "archiver.debug=CLASSIFY_ERROR\n");
		data();

		LorleRoArchiverException e = assertThrows(LorleRoArchiverException.class, () -> run(false));

		String docId = (String) readDms("documents").get(0).get("docId");
		// The message names the file and the docId it was archived under, with FATAL severity; the
		// ARCHIVED queue entry lets a later run classify the file without archiving it again.
		assertEquals("File '" + in().toAbsolutePath() + "/a.txt' was archived (docId " + docId + ") but could not be classified.", e.getMessage());
		assertEquals("FATAL", e.getSeverity());
		assertEquals("ARCHIVED", readDms("queue").get(0).get("state"));
	}
}
