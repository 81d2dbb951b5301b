package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's mail folder reference: the server's folder id and its display name.
 */
public class EcoMailFolder {

	private String id;
	private String name;

	public String getId() { return id; }
	public String getName() { return name; }
}
