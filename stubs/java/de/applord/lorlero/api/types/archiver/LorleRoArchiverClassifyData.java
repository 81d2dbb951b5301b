package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's classification value: one dynamic attribute id and its value.
 */
public class LorleRoArchiverClassifyData {

	public enum ARCHIVER_DATA_TYPE { FILE, EMAIL }

	private String archiverDataId;
	private String archiverDataType;
	private String dynAttrId;
	private String dynAttrValue;

	public String getArchiverDataId() { return archiverDataId; }
	public void setArchiverDataId(String archiverDataId) { this.archiverDataId = archiverDataId; }
	public String getArchiverDataType() { return archiverDataType; }
	public void setArchiverDataType(String archiverDataType) { this.archiverDataType = archiverDataType; }
	public String getDynAttrId() { return dynAttrId; }
	public void setDynAttrId(String dynAttrId) { this.dynAttrId = dynAttrId; }
	public String getDynAttrValue() { return dynAttrValue; }
	public void setDynAttrValue(String dynAttrValue) { this.dynAttrValue = dynAttrValue; }
}
