package de.applord.mail.data;

/**
 * Stand-in for the maker's mail library: the app registration and mailbox of a Microsoft 365
 * connection.
 */
public class EcoMailM365Connection {

	private String tenantId;
	private String applicationId;
	private String secret;
	private String user;

	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
	public void setSecret(String secret) { this.secret = secret; }
	public void setUser(String user) { this.user = user; }
}
