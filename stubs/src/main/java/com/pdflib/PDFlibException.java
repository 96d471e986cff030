package com.pdflib;

/**
 * Stand-in for the PDFlib binding's checked exception.
 */
public class PDFlibException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFlibException(String message) {
		super(message);
	}
}
