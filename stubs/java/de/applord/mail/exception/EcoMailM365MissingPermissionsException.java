package de.applord.mail.exception;

import java.util.List;

/**
 * Stand-in for the maker's mail library: the app registration lacks Graph permissions.
 */
public class EcoMailM365MissingPermissionsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<String> missingPermissions;

	public EcoMailM365MissingPermissionsException(List<String> missingPermissions) {
		super("Missing permissions: " + missingPermissions);
		this.missingPermissions = missingPermissions;
	}

	public List<String> getMissingPermissions() {
		return missingPermissions;
	}
}
