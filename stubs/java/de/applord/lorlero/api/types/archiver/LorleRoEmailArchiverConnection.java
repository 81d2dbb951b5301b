package de.applord.lorlero.api.types.archiver;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Stand-in for the DMS's email server connection. The DMS stand-in picks the subclass by
 * connectionType (IMAP or M365).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "connectionType", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = LorleRoEmailArchiverImapConnection.class, name = "IMAP"),
		@JsonSubTypes.Type(value = LorleRoEmailArchiverM365Connection.class, name = "M365") })
public abstract class LorleRoEmailArchiverConnection {

	private String id;
	private String name;
	private String connectionType;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getConnectionType() { return connectionType; }
	public void setConnectionType(String connectionType) { this.connectionType = connectionType; }
}
