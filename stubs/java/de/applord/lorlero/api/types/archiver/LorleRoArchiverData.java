package de.applord.lorlero.api.types.archiver;

import java.util.Date;

/**
 * Stand-in for the DMS's archiver configuration type: the members the archiver calls.
 */
public class LorleRoArchiverData {

	public enum DMS_ARCHIVER_TYPE { FILE, EMAIL }

	public enum IMPORT_MODE { ONCE, REPEATING }

	public enum ARCHIVE_PROCESS { CLASSIFY, SCANINPUT }

	private String id;
	private String name;
	private String importMode;
	private String folder;
	private String createdBy;
	private String lastChangedBy;
	private Date createdAt;
	private Date lastChangedAt;
	private Boolean finalizeVersion;
	private String archiveProcess;
	private String archive;
	private String scanInputId;
	private String repeatingCron;
	private Boolean isActivated;
	private Integer batchCount;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getImportMode() { return importMode; }
	public void setImportMode(String importMode) { this.importMode = importMode; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
	public String getLastChangedBy() { return lastChangedBy; }
	public void setLastChangedBy(String lastChangedBy) { this.lastChangedBy = lastChangedBy; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
	public Date getLastChangedAt() { return lastChangedAt; }
	public void setLastChangedAt(Date lastChangedAt) { this.lastChangedAt = lastChangedAt; }
	public Boolean getFinalizeVersion() { return finalizeVersion; }
	public void setFinalizeVersion(Boolean finalizeVersion) { this.finalizeVersion = finalizeVersion; }
	public String getArchiveProcess() { return archiveProcess; }
	public void setArchiveProcess(String archiveProcess) { this.archiveProcess = archiveProcess; }
	public String getArchive() { return archive; }
	public void setArchive(String archive) { this.archive = archive; }
	public String getScanInputId() { return scanInputId; }
	public void setScanInputId(String scanInputId) { this.scanInputId = scanInputId; }
	public String getRepeatingCron() { return repeatingCron; }
	public void setRepeatingCron(String repeatingCron) { this.repeatingCron = repeatingCron; }
	public Boolean getIsActivated() { return isActivated; }
	public void setIsActivated(Boolean isActivated) { this.isActivated = isActivated; }
	public Integer getBatchCount() { return batchCount; }
	public void setBatchCount(Integer batchCount) { this.batchCount = batchCount; }
}
