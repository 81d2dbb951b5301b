package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's Microsoft 365 connection: app registration and mailbox user.
 */
public class LorleRoEmailArchiverM365Connection extends LorleRoEmailArchiverConnection {

	private String tenantId;
	private String applicationId;
	private String secret;
	private String user;

	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getApplicationId() { return applicationId; }
	public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
	public String getSecret() { return secret; }
	public void setSecret(String secret) { this.secret = secret; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
}
