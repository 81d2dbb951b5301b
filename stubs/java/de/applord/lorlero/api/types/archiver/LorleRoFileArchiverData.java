package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's file archiver configuration type.
 */
public class LorleRoFileArchiverData extends LorleRoArchiverData {

	public enum ACTION_AFTER_READING { NONE, DELETE, MOVE }

	private Boolean includeSubFolders;
	private String actionAfterReading;
	private String moveFolder;
	private String fileNameDynAttrId;

	public Boolean getIncludeSubFolders() { return includeSubFolders; }
	public void setIncludeSubFolders(Boolean includeSubFolders) { this.includeSubFolders = includeSubFolders; }
	public String getActionAfterReading() { return actionAfterReading; }
	public void setActionAfterReading(String actionAfterReading) { this.actionAfterReading = actionAfterReading; }
	public String getMoveFolder() { return moveFolder; }
	public void setMoveFolder(String moveFolder) { this.moveFolder = moveFolder; }
	public String getFileNameDynAttrId() { return fileNameDynAttrId; }
	public void setFileNameDynAttrId(String fileNameDynAttrId) { this.fileNameDynAttrId = fileNameDynAttrId; }
}
