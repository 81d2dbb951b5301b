/*
 * Keeps each DMS table as a JSON file under <serverDir>/dms. Every method reads the whole table,
 * changes it in memory and writes it back, and a missing file reads as an empty list or map.
 * Tables are shared only through these files, so a new instance sees what another one wrote. An
 * instance holds only the folder and the archive chosen by selectArchive, which archiveFile needs.
 * Methods are synchronized per instance, which does not order writes coming from two instances or
 * processes.
 */
package de.applord.lorlero.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.applord.lorlero.api.types.archiver.LorleRoArchiverClassifyData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverQueue;
import de.applord.lorlero.api.types.archiver.LorleRoArchiverRunStatistics;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverAttachmentData;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverClassifyResult;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverConnection;
import de.applord.lorlero.api.types.archiver.LorleRoEmailArchiverData;
import de.applord.lorlero.api.types.archiver.LorleRoFileArchiverData;

/**
 * Stand-in for the DMS and its API. It keeps the DMS's records as JSON files in the folder
 * <serverDir>/dms, so that the DMS side (a person, a test) prepares them there and reads back what
 * the archiver wrote:
 * tokens.json (accepted tokens), archives.json (archive names), fileArchiverData.json,
 * emailArchiverData.json, emailConnections.json, dynamicAttributes.json (attribute id to type),
 * interrupts.json (data id to NORMAL or IMMEDIATE), queue.json, documents.json (files under
 * archives/<archive>/<docId>/), classifications.json, links.json, errorLog.json, statistics.json.
 * Workz is never licensed here.
 */
public class LorleRoDms {

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.enable(SerializationFeature.INDENT_OUTPUT);

	private final File dir;
	private String archive;

	/**
	 * Opens the DMS of the server directory for a token that tokens.json lists.
	 */
	public LorleRoDms(String serverDir, String token) throws IOException {
		this.dir = new File(serverDir, "dms");
		if (token == null || !readList("tokens", String.class).contains(token)) {
			throw new IOException("Authentication failed: unknown token");
		}
	}

	/**
	 * The Workz licence is not part of this stand-in: it always answers false.
	 */
	public boolean isWorkzEnabled() {
		return false;
	}

	public synchronized LorleRoFileArchiverData getFileArchiverData(String id) throws IOException {
		return find(readList("fileArchiverData", LorleRoFileArchiverData.class), id);
	}

	public synchronized LorleRoEmailArchiverData getEmailArchiverData(String id) throws IOException {
		return find(readList("emailArchiverData", LorleRoEmailArchiverData.class), id);
	}

	public synchronized LorleRoEmailArchiverConnection getEmailArchiverConnection(String id) throws IOException {
		for (LorleRoEmailArchiverConnection c : readList("emailConnections", LorleRoEmailArchiverConnection.class)) {
			if (c.getId().equals(id)) {
				return c;
			}
		}
		return null;
	}

	public synchronized void selectArchive(String name) throws IOException {
		if (!readList("archives", String.class).contains(name)) {
			throw new IOException(String.format("Archive '%s' not found", name));
		}
		this.archive = name;
	}

	public synchronized String getTypeForDynamicAttribute(String dynAttrId) throws IOException {
		Object type = readMap("dynamicAttributes").get(dynAttrId);
		return type == null ? null : type.toString();
	}

	public synchronized List<LorleRoArchiverQueue> getArchiverQueue(String dataId) throws IOException {
		List<LorleRoArchiverQueue> ret = new ArrayList<>();
		for (LorleRoArchiverQueue q : readList("queue", LorleRoArchiverQueue.class)) {
			if (dataId.equals(q.getArchiverId())) {
				ret.add(q);
			}
		}
		return ret;
	}

	public synchronized String createArchiverQueueEntry(LorleRoArchiverQueue entry) throws IOException {
		List<LorleRoArchiverQueue> queue = readList("queue", LorleRoArchiverQueue.class);
		entry.setId(newId("Q"));
		entry.setCreatedAt(new Date());
		queue.add(entry);
		write("queue", queue);
		return entry.getId();
	}

	public synchronized void updateArchiverQueueEntry(LorleRoArchiverQueue entry) throws IOException {
		List<LorleRoArchiverQueue> queue = readList("queue", LorleRoArchiverQueue.class);
		int i = indexOf(queue, entry.getId());
		queue.set(i, entry);
		write("queue", queue);
	}

	/**
	 * Deletes the entry together with the entries whose parent it is (an email's attachments).
	 */
	public synchronized void deleteArchiverQueueEntry(String id) throws IOException {
		List<LorleRoArchiverQueue> queue = readList("queue", LorleRoArchiverQueue.class);
		queue.remove(indexOf(queue, id));
		queue.removeIf(q -> id.equals(q.getParentId()));
		write("queue", queue);
	}

	/**
	 * Stores the file, and its PDF rendition when given, as a new document of the selected archive.
	 */
	public synchronized String archiveFile(String name, String file, String pdf, Boolean finalizeVersion) throws IOException {
		if (archive == null) {
			throw new IOException("No archive selected");
		}
		String docId = newId("DOC");
		File docDir = new File(dir, "archives" + File.separator + archive + File.separator + docId);
		Files.createDirectories(docDir.toPath());
		Map<String, Object> doc = new LinkedHashMap<>();
		doc.put("docId", docId);
		doc.put("archive", archive);
		doc.put("name", name);
		doc.put("finalized", finalizeVersion);
		doc.put("file", store(file, docDir));
		doc.put("pdf", pdf == null ? null : store(pdf, docDir));
		append("documents", doc);
		return docId;
	}

	public synchronized String classifyFile(String dataId, String docId, String fileName, LorleRoArchiverClassifyData fileNameData) throws IOException {
		Map<String, String> attrs = new LinkedHashMap<>();
		if (fileNameData != null) {
			attrs.put(fileNameData.getDynAttrId(), fileNameData.getDynAttrValue());
		}
		return classify(dataId, docId, fileName, attrs);
	}

	/**
	 * Classifies the email document (when there is one) with the email's attributes, and each
	 * attachment with its name attribute, plus the email's attributes when either flag asks for them.
	 */
	public synchronized LorleRoEmailArchiverClassifyResult classifyEmail(String dataId, String emailDocId, List<LorleRoEmailArchiverAttachmentData> attachments,
			List<LorleRoArchiverClassifyData> emailAttributes, Boolean addEmailAttributesToAttachments, Boolean useEmailClassification,
			String attachmentNameDynAttrId) throws IOException {
		Map<String, String> emailAttrs = new LinkedHashMap<>();
		for (LorleRoArchiverClassifyData c : emailAttributes) {
			emailAttrs.put(c.getDynAttrId(), c.getDynAttrValue());
		}
		LorleRoEmailArchiverClassifyResult result = new LorleRoEmailArchiverClassifyResult();
		if (emailDocId != null) {
			result.setEmailDocsId(classify(dataId, emailDocId, null, emailAttrs));
		}
		Map<String, String> attachmentDocsIds = new LinkedHashMap<>();
		for (LorleRoEmailArchiverAttachmentData a : attachments) {
			Map<String, String> attrs = new LinkedHashMap<>();
			if (Boolean.TRUE.equals(addEmailAttributesToAttachments) || Boolean.TRUE.equals(useEmailClassification)) {
				attrs.putAll(emailAttrs);
			}
			if (attachmentNameDynAttrId != null) {
				attrs.put(attachmentNameDynAttrId, a.getAttachmentName());
			}
			attachmentDocsIds.put(a.getDocId(), classify(dataId, a.getDocId(), a.getAttachmentName(), attrs));
		}
		result.setAttachmentDocsIdMap(attachmentDocsIds);
		return result;
	}

	public synchronized void addLinkedDocuments(String docsId, Map<String, String> linkedDocsIds) throws IOException {
		for (String linked : linkedDocsIds.values()) {
			Map<String, Object> link = new LinkedHashMap<>();
			link.put("docsId", docsId);
			link.put("linkedDocsId", linked);
			append("links", link);
		}
	}

	public synchronized void writeErrorLog(String dataId, String name, String message, String severity, String type, boolean stopScheduler) throws IOException {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("dataId", dataId);
		entry.put("name", name);
		entry.put("message", message);
		entry.put("severity", severity);
		entry.put("type", type);
		entry.put("stopScheduler", stopScheduler);
		append("errorLog", entry);
	}

	public synchronized void writeArchiverRunStatistic(LorleRoArchiverRunStatistics stats) throws IOException {
		append("statistics", stats);
	}

	/**
	 * Clears the activation flag of the FILE or EMAIL archiver data.
	 */
	public synchronized void deactivateArchiver(String dataId, String type) throws IOException {
		boolean file = LorleRoArchiverData.DMS_ARCHIVER_TYPE.FILE.toString().equals(type);
		String table = file ? "fileArchiverData" : "emailArchiverData";
		Class<? extends LorleRoArchiverData> dataType = file ? LorleRoFileArchiverData.class : LorleRoEmailArchiverData.class;
		List<? extends LorleRoArchiverData> list = readList(table, dataType);
		LorleRoArchiverData data = find(list, dataId);
		if (data == null) {
			throw new IOException(String.format("Archiver data '%s' not found", dataId));
		}
		data.setIsActivated(false);
		write(table, list);
	}

	/**
	 * True when the DMS side asked to interrupt the run in that way (NORMAL or IMMEDIATE).
	 */
	public synchronized boolean wasInterrupted(String dataId, boolean immediately) throws IOException {
		return (immediately ? "IMMEDIATE" : "NORMAL").equals(readMap("interrupts").get(dataId));
	}

	private String classify(String dataId, String docId, String name, Map<String, String> attrs) throws IOException {
		String docsId = newId("DOCS");
		Map<String, Object> cl = new LinkedHashMap<>();
		cl.put("docsId", docsId);
		cl.put("docId", docId);
		cl.put("archiverDataId", dataId);
		cl.put("name", name);
		cl.put("attributes", attrs);
		append("classifications", cl);
		return docsId;
	}

	private String store(String path, File docDir) throws IOException {
		File src = new File(path);
		File target = new File(docDir, src.getName());
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target.getAbsolutePath();
	}

	private static String newId(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	private static <T extends LorleRoArchiverData> T find(List<T> list, String id) {
		for (T t : list) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	private static int indexOf(List<LorleRoArchiverQueue> queue, String id) throws IOException {
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).getId().equals(id)) {
				return i;
			}
		}
		throw new IOException(String.format("Queue entry '%s' not found", id));
	}

	private File file(String table) {
		return new File(dir, table + ".json");
	}

	private <T> List<T> readList(String table, Class<T> type) throws IOException {
		File f = file(table);
		if (!f.exists()) {
			return new ArrayList<>();
		}
		JavaType listType = MAPPER.getTypeFactory().constructCollectionType(List.class, type);
		return MAPPER.readValue(f, listType);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readMap(String table) throws IOException {
		File f = file(table);
		return f.exists() ? MAPPER.readValue(f, Map.class) : new LinkedHashMap<>();
	}

	private void append(String table, Object record) throws IOException {
		List<Object> list = readList(table, Object.class);
		list.add(record);
		write(table, list);
	}

	private void write(String table, Object value) throws IOException {
		Files.createDirectories(dir.toPath());
		MAPPER.writeValue(file(table), value);
	}
}
