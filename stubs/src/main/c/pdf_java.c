/* Stand-in for PDFlib's native library pdf_java: it holds nothing. The drivers only load it, and the
 * Java stand-in com.pdflib.pdflib does the work. */
