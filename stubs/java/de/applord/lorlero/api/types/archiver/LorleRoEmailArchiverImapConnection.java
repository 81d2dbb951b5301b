package de.applord.lorlero.api.types.archiver;

/**
 * Stand-in for the DMS's IMAP/POP3 connection. serverType is the store protocol (IMAP, POP3),
 * protocol one of EMAIL_PROTOCOL or none.
 */
public class LorleRoEmailArchiverImapConnection extends LorleRoEmailArchiverConnection {

	public enum EMAIL_PROTOCOL { SSL_TLS, STARTTLS }

	private String hostName;
	private Integer port;
	private String user;
	private String password;
	private String serverType;
	private String protocol;
	private Boolean ignoreCertificateErrors;
	private Integer timeout;
	private Boolean enablePartialFetch;
	private Integer partialFetchSize;

	public String getHostName() { return hostName; }
	public void setHostName(String hostName) { this.hostName = hostName; }
	public Integer getPort() { return port; }
	public void setPort(Integer port) { this.port = port; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getServerType() { return serverType; }
	public void setServerType(String serverType) { this.serverType = serverType; }
	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }
	public Boolean getIgnoreCertificateErrors() { return ignoreCertificateErrors; }
	public void setIgnoreCertificateErrors(Boolean ignoreCertificateErrors) { this.ignoreCertificateErrors = ignoreCertificateErrors; }
	public Integer getTimeout() { return timeout; }
	public void setTimeout(Integer timeout) { this.timeout = timeout; }
	public Boolean getEnablePartialFetch() { return enablePartialFetch; }
	public void setEnablePartialFetch(Boolean enablePartialFetch) { this.enablePartialFetch = enablePartialFetch; }
	public Integer getPartialFetchSize() { return partialFetchSize; }
	public void setPartialFetchSize(Integer partialFetchSize) { this.partialFetchSize = partialFetchSize; }
}
