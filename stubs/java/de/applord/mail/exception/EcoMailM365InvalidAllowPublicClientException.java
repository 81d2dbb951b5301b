package de.applord.mail.exception;

/**
 * Stand-in for the maker's mail library: the app registration's "allow public client flows"
 * setting does not fit the sign-in.
 */
public class EcoMailM365InvalidAllowPublicClientException extends Exception {

	private static final long serialVersionUID = 1L;
}
