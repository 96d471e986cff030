package de.ralvalix.pdf;

/**
 * Unchecked exception of the IPdf drivers; the library's own exceptions are rethrown as this one.
 */
public class PDFException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PDFException(String message) {
		super(message);
	}

	/**
	 * Takes the cause's message and keeps the cause.
	 */
	public PDFException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * @param stackTrace false for a message meant for the user, which records no stack trace
	 */
	public PDFException(String message, boolean stackTrace) {
		super(message, null, true, stackTrace);
	}
}
