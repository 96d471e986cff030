package de.ralvalix.pdf;

/**
 * Features that a host asks a driver about with IPdf.isSupported.
 */
public enum PdfDriverFeature {
	TRANSPARENCY, OLD_STYLE_JPEG_COMPRESSION, PDF_ANNOTATIONS
}
