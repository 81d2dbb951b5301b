package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's record of one archiver run.
 */
public class LorleRoArchiverRunStatistics {

	private String archiverType;
	private String dataId;
	private Long errorCount;
	private Long failedAfterArchiveCount;
	private Long successCount;
	private Long processedAttachmentCount;
	private Long runTime;
	private boolean wasInterrupted;
	private String archive;

	public String getArchiverType() { return archiverType; }
	public void setArchiverType(String archiverType) { this.archiverType = archiverType; }
	public String getDataId() { return dataId; }
	public void setDataId(String dataId) { this.dataId = dataId; }
	public Long getErrorCount() { return errorCount; }
	public void setErrorCount(Long errorCount) { this.errorCount = errorCount; }
	public Long getFailedAfterArchiveCount() { return failedAfterArchiveCount; }
	public void setFailedAfterArchiveCount(Long failedAfterArchiveCount) { this.failedAfterArchiveCount = failedAfterArchiveCount; }
	public Long getSuccessCount() { return successCount; }
	public void setSuccessCount(Long successCount) { this.successCount = successCount; }
	public Long getProcessedAttachmentCount() { return processedAttachmentCount; }
	public void setProcessedAttachmentCount(Long processedAttachmentCount) { this.processedAttachmentCount = processedAttachmentCount; }
	public Long getRunTime() { return runTime; }
	public void setRunTime(Long runTime) { this.runTime = runTime; }
	public boolean getWasInterrupted() { return wasInterrupted; }
	public void setWasInterrupted(boolean wasInterrupted) { this.wasInterrupted = wasInterrupted; }
	public String getArchive() { return archive; }
	public void setArchive(String archive) { this.archive = archive; }
}
