/*
 * Holds shared strings for Microsoft Graph calls: the default scope, field selections for user,
 * message and attachment queries, and permission names. The message attribute selection is an
 * array of field names, while the other selections are single comma-separated strings.
 */
package de.lorlero.archiver.email.worker;

public class LorleRoEmailArchiverConstants {

    public static final String SCOPE_MS_GRAPH_DEFAULT = "https://graph.microsoft.com/.default";
    public static final String USER_EMAIL_CHECK = "accountEnabled,mailboxSettings";
    public static final String[] GRAPH_MESSAGE_ATTRIBUTE_SELECTION = new String[]{"hasAttachments",
            "isRead", "internetMessageId", "subject"};
    public static final String GRAPH_MESSAGE_ATTACHMENT_SELECTION = "name,isInline";

    public static final String GRAPH_PERMISSION_APPLICATION_READ_ALL = "Application.Read.All";
    public static final String GRAPH_PERMISSION_USER_READ_ALL = "User.Read.All";
    public static final String GRAPH_PERMISSION_MAILBOXSETTINGS_READ = "MailboxSettings.Read";
    public static final String GRAPH_PERMISSION_MAIL_READWRITE = "Mail.ReadWrite";

}
