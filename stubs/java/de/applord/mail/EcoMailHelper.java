package de.applord.mail;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.authentication.AnonymousAuthenticationProvider;

import de.applord.mail.data.EcoMailImapPop3Connection;
import de.applord.mail.data.EcoMailM365Connection;
import de.applord.mail.exception.EcoMailM365InvalidAllowPublicClientException;
import de.applord.mail.exception.EcoMailM365MissingPermissionsException;

/**
 * Stand-in for the maker's mail library, written from the archiver's calls: it opens IMAP/POP3
 * sessions with JavaMail and Microsoft 365 clients with the Graph SDK. The Microsoft sign-in is not
 * rebuilt: the Graph client sends no credentials, to the base URL of the system property
 * GRAPH_URL_PROPERTY (Microsoft's by default).
 */
public class EcoMailHelper {

	public static final String GRAPH_URL_PROPERTY = "ecomail.m365.graph.url";
	public static final String GRAPH_URL_DEFAULT = "https://graph.microsoft.com/v1.0";

	private final boolean debug;

	public EcoMailHelper(Boolean debug) {
		this.debug = Boolean.TRUE.equals(debug);
	}

	/**
	 * Builds the session for the connection, proves the login with it and returns it.
	 */
	public Session connectToImapPop3(EcoMailImapPop3Connection conn, String sslProtocols) throws Exception {
		boolean ssl = "SSL_TLS".equals(conn.getProtocol());
		String store = conn.getServerType().toLowerCase() + (ssl ? "s" : "");
		String prefix = "mail." + store + ".";
		Properties props = new Properties();
		props.put(prefix + "host", conn.getHostName());
		props.put(prefix + "port", String.valueOf(conn.getPort()));
		props.put(prefix + "connectiontimeout", String.valueOf(conn.getTimeout()));
		props.put(prefix + "timeout", String.valueOf(conn.getTimeout()));
		props.put(prefix + "ssl.enable", String.valueOf(ssl));
		// Reading a message leaves its SEEN flag alone; marking read is the archiver's own action.
		props.put(prefix + "peek", "true");
		if ("STARTTLS".equals(conn.getProtocol())) {
			props.put(prefix + "starttls.enable", "true");
			props.put(prefix + "starttls.required", "true");
		}
		if (Boolean.TRUE.equals(conn.getIgnoreCertificateErrors())) {
			props.put(prefix + "ssl.trust", "*");
			props.put(prefix + "ssl.checkserveridentity", "false");
		}
		if (sslProtocols != null) {
			props.put(prefix + "ssl.protocols", sslProtocols);
		}
		props.put(prefix + "partialfetch", String.valueOf(Boolean.TRUE.equals(conn.getEnablePartialFetch())));
		if (conn.getPartialFetchSize() != null) {
			props.put(prefix + "fetchsize", String.valueOf(conn.getPartialFetchSize()));
		}
		Session session = Session.getInstance(props);
		session.setDebugOut(System.err);
		session.setDebug(debug);
		try (Store s = session.getStore(store)) {
			s.connect(conn.getHostName(), conn.getPort(), conn.getUser(), conn.getPassword());
		}
		return session;
	}

	public GraphServiceClient connectToM365(EcoMailM365Connection conn) throws EcoMailM365MissingPermissionsException, EcoMailM365InvalidAllowPublicClientException {
		GraphServiceClient client = new GraphServiceClient(new AnonymousAuthenticationProvider());
		client.getRequestAdapter().setBaseUrl(System.getProperty(GRAPH_URL_PROPERTY, GRAPH_URL_DEFAULT));
		return client;
	}

	/**
	 * Decodes MIME encoded words ("=?charset?B|Q?...?="); other text comes back as it is.
	 */
	public static String resolveEncodedAttachmentName(String name) {
		try {
			return MimeUtility.decodeText(name);
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}
}
