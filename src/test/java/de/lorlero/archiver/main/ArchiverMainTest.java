/*
 * Starts each archiver main class in its own JVM, feeds it space-separated Base64 parameters on
 * standard input, and compares its decoded standard output with the expected protocol lines. One
 * test runs both mains up to the licence check; the other feeds malformed or incomplete
 * parameters. The DMS tables written through the support class decide which token, data and
 * archives the child process sees.
 */
package de.lorlero.archiver.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.lorlero.archiver.ArchiverTestSupport;
import de.lorlero.archiver.email.main.LorleRoEmailArchiverMain;
import de.lorlero.archiver.file.main.LorleRoFileArchiverMain;

/**
 * Starts the mains as the DMS does: a child process fed with Base64 JSON strings.
 */
class ArchiverMainTest extends ArchiverTestSupport {

	/**
	 * Each parameter is the Base64 of UTF-8 JSON text, so strings keep their quotes and null is
	 * passed as the literal null.
	 */
	private static String enc(String json) {
		return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	private String input(String token, String id) {
		// Five parameters in order: token, archiver data id, server directory, the string false,
		// and the DATASENT marker that ends the input. Token and id arrive already as JSON, so a
		// test can pass null or a quoted string.
		return String.join(" ", enc(token), enc(id), enc("\"" + serverDir + "\""), enc("\"false\""), enc("\"DATASENT\""));
	}

	/**
	 * Returns the decoded protocol lines of standard output.
	 */
	private List<String> start(Class<?> main, String input, Path workingDir) throws Exception {
		// The child gets this test's java binary and classpath; standard error is discarded, so
		// only protocol lines are read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(workingDir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		if (input != null) {
			p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Standard input is closed in every case so that the child sees its end; with null input
		// nothing is written first.
		p.getOutputStream().close();
		List<String> lines = new ArrayList<>();
		// Output is read in full before waitFor. An empty output still yields one empty line,
		// since split returns the whole string when no separator occurs.
		for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			String[] parts = line.split(": ", 2);
			// A line with a colon and a space is a prefix followed by a Base64 payload, which is
			// decoded; other lines, such as RETRIEVE, are kept as they are.
			lines.add(parts.length < 2 ? line : parts[0] + ": " + new String(Base64.getDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8));
		}
		p.waitFor();
		return lines;
	}

	@Test
	void aStartedRunStopsAtTheLicenceGateAndDeactivatesItsRepeatingArchiver() throws Exception {
		// /nowhere and {} are enough here, since neither run gets past the licence check.
		writeDms("fileArchiverData", List.of(record(common("file-1", "/nowhere"), "importMode", "REPEATING", "isActivated", true)));
		writeDms("emailArchiverData", List.of(record(common("email-1", "{}"), "importMode", "ONCE", "isActivated", true)));
		Path tmp = Files.createDirectories(serverDir.resolve("data/ecotmp/archiver"));
		Files.writeString(tmp.resolve("left-over.tmp"), "x");
		// dms.server.data points the main at the data folder whose temporary archiver files it
		// clears on start.
		Files.writeString(serverDir.resolve("lorlero.properties"), "dms.server.data=" + serverDir.resolve("data") + "\n");

		assertEquals(List.of(LorleRoFileArchiverMain.PRINT_PREFIX + "RETRIEVE", LorleRoFileArchiverMain.PRINT_PREFIX + "ERROR: WORKZ IS NOT ENABLED!"),
				start(LorleRoFileArchiverMain.class, input("\"" + TOKEN + "\"", "\"file-1\""), serverDir));
		// The REPEATING file archiver is deactivated, while the ONCE email archiver below stays
		// active.
		assertEquals(false, readDms("fileArchiverData").get(0).get("isActivated"));
		assertFalse(Files.exists(tmp.resolve("left-over.tmp")));

		assertEquals(List.of(LorleRoEmailArchiverMain.PRINT_PREFIX + "RETRIEVE", LorleRoEmailArchiverMain.PRINT_PREFIX + "ERROR: WORKZ IS NOT ENABLED!"),
				start(LorleRoEmailArchiverMain.class, input("\"" + TOKEN + "\"", "\"email-1\""), serverDir));
		assertEquals(true, readDms("emailArchiverData").get(0).get("isActivated"));
	}

	@Test
	void badInputEndsInOneErrorLine() throws Exception {
		String p = LorleRoFileArchiverMain.PRINT_PREFIX;
		Class<?> main = LorleRoFileArchiverMain.class;
		// Three parameters fail before RETRIEVE is printed.
		assertEquals(List.of(p + "ERROR: Invalid parameter size retrieved"),
				start(main, enc("\"a\"") + " " + enc("\"b\"") + " " + enc("\"DATASENT\""), serverDir));
		assertEquals(List.of(p + "RETRIEVE", p + "ERROR: Token is empty"), start(main, input("null", "\"file-1\""), serverDir));
		assertEquals(List.of(p + "RETRIEVE", p + "ERROR: File archiver data for id 'file-9' not found"),
				start(main, input("\"" + TOKEN + "\"", "\"file-9\""), serverDir));

		// A token missing from tokens.json fails when the DMS is opened, and that error message
		// ends in unknown token.
		List<String> lines = start(main, input("\"wrong\"", "\"file-1\""), serverDir);
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).startsWith(p + "ERROR: ") && lines.get(1).contains("unknown token"), lines.get(1));

		// Input that is not Base64 ends in a single error line.
		lines = start(main, "%%%", serverDir);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith(p + "ERROR: "));

		String e = LorleRoEmailArchiverMain.PRINT_PREFIX;
		// The email main gets past RETRIEVE with these four parameters and then reports the null
		// server directory.
		assertEquals(List.of(e + "RETRIEVE", e + "ERROR: ServerDir is empty"),
				start(LorleRoEmailArchiverMain.class, String.join(" ", enc("\"t\""), enc("\"email-1\""), enc("null"), enc("\"false\"")), serverDir));
		// With no input at all, the email main reports only a read timeout.
		assertEquals(List.of(e + "ERROR: Read timeout reached"), start(LorleRoEmailArchiverMain.class, null, new File(".").toPath()));
	}
}
