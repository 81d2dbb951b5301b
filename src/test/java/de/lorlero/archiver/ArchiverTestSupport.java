package de.lorlero.archiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.lorlero.archiver.dms.LorleRoDataAccessProvider;
import de.lorlero.archiver.dms.LorleRoPropertyProvider;

/**
 * A server directory with a DMS stand-in that knows one token and the archive "Main". Runs begin
 * behind the licence gate: the provider is authenticated and the worker is built as the mains do.
 */
public abstract class ArchiverTestSupport {

	protected static final ObjectMapper MAPPER = new ObjectMapper();
	protected static final String TOKEN = "test-token";

	@TempDir
	protected Path serverDir;

	@BeforeEach
	void createServerDir() throws IOException {
		Files.createDirectories(serverDir.resolve("dms"));
		writeDms("tokens", List.of(TOKEN));
		writeDms("archives", List.of("Main"));
		settings("archiver.locale=en\narchiver.tools.dir=/usr/bin\n");
	}

	protected void settings(String text) throws IOException {
		Files.writeString(serverDir.resolve("lorlero.properties"), text);
	}

	protected void writeDms(String table, Object value) throws IOException {
		MAPPER.writeValue(serverDir.resolve("dms").resolve(table + ".json").toFile(), value);
	}

	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> readDms(String table) throws IOException {
		File f = serverDir.resolve("dms").resolve(table + ".json").toFile();
		return f.exists() ? MAPPER.readValue(f, List.class) : new ArrayList<>();
	}

	/**
	 * The data set the DMS side configured: base values with the given ones laid over them.
	 */
	protected static Map<String, Object> record(Map<String, Object> base, Object... overrides) {
		Map<String, Object> r = new LinkedHashMap<>(base);
		for (int i = 0; i < overrides.length; i += 2) {
			r.put((String) overrides[i], overrides[i + 1]);
		}
		return r;
	}

	protected static Map<String, Object> common(String id, String folder) {
		return record(Map.of(), "id", id, "name", "Test " + id, "importMode", "ONCE", "folder", folder, "createdBy", "admin",
				"lastChangedBy", "admin", "createdAt", 0, "lastChangedAt", 0, "finalizeVersion", true, "archiveProcess", "CLASSIFY",
				"archive", "Main");
	}

	protected LorleRoDataAccessProvider provider() throws Exception {
		LorleRoDataAccessProvider p = new LorleRoDataAccessProvider();
		p.authenticate(TOKEN, serverDir.toString());
		return p;
	}

	protected String locale() {
		return LorleRoPropertyProvider.getLocale(serverDir.toString());
	}

	/**
	 * The queue of the data id, keyed by object id as the mains key it.
	 */
	protected static Map<String, LorleRoArchiverQueue> queueMap(LorleRoDataAccessProvider p, String dataId, String archive) throws Exception {
		p.selectArchive(archive);
		Map<String, LorleRoArchiverQueue> map = new HashMap<>();
		for (LorleRoArchiverQueue q : p.getArchiverQueue(dataId)) {
			map.put(q.getObjectId(), q);
		}
		return map;
	}

	protected Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}
}
