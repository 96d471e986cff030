/*
 * Adapts the IPdf interface to the PDFlib 3 Java binding, keeping one native pdflib object that
 * the constructor creates after loading the pdf_java native library. Most methods forward their
 * arguments to the matching native call and rewrap any exception as a PDFException, so callers
 * deal with only one exception type. Where the binding lacks a feature, some methods drop
 * arguments, such as the page option lists, the second scale factor and the bookmark page. The PDI
 * and annotation methods do nothing or return -1, 0, false or an empty list, while transparency,
 * font maps and compatibility requests throw at once.
 */
package de.ralvalix.pdf;

import com.pdflib.pdflib;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class pdflib3 implements IPdf {
	/**
	 * Native document handle used by every forwarding method; assigned only in the constructor.
	 */
	private pdflib pdf;
	/**
	 * Result of checkSetGray when setgray ran or failed with an ordinary exception; codes 1 to 4
	 * report a link failure instead.
	 */
	public static final int NO_ERROR_DETECTED = 0;

	public pdflib3() {
		try {
			// The library is loaded before the pdflib object is created so that its native methods
			// can bind; a missing library surfaces as a PDFException rather than an Error.
			System.loadLibrary("pdf_java");
		} catch (UnsatisfiedLinkError e) {
			throw new PDFException("DLL pdf_java is not available");
		}

		try {
			pdf = new pdflib();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int addBookmark(String text, int parent, int open) {
		try {
			// Returns the native bookmark handle, which callers can pass back as parent for nested
			// bookmarks.
			return pdf.add_bookmark(text, parent, open);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int addBookmark(String text, int parent, int open, int page) {
		// The page argument is dropped, so the bookmark is created exactly as by the
		// three-argument form.
		return addBookmark(text, parent, open);
	}

	@Override
	public void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon,
			int open) {
		try {
			pdf.add_note(llx, lly, urx, ury, contents, title, icon, open);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void beginPage(float width, float height, String optlist) {
		try {
			// optlist is ignored; only width and height reach the native call.
			pdf.begin_page(width, height);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void closeImage(int image) {
		try {
			pdf.close_image(image);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void closePdiPage(int page) {
	}

	@Override
	public void closePdi(int doc) {
	}

	@Override
	public void close() {
		try {
			pdf.close();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void continueText(String text) {
		try {
			pdf.continue_text(text);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void delete() {
	}

	@Override
	public void endPage(String optlist) {
		try {
			// optlist is ignored, as in beginPage.
			pdf.end_page();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int findFont(String fontname, String encoding, int embed) {
		try {
			// The placeholder name maps to the built-in Courier font, e.g.
			// findFont("#DEFAULT_FONT#", "unicode", 0) ends up calling findfont("Courier", "host",
			// 0).
			if ("#DEFAULT_FONT#".equals(fontname)) {
				fontname = "Courier";
			}
			// Requests for unicode encoding fall back to host encoding; any other encoding string
			// is passed through unchanged.
			if ("unicode".equals(encoding)) {
				return pdf.findfont(fontname, "host", embed);
			} else {
				return pdf.findfont(fontname, encoding, embed);
			}
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float getPdiValue(String key, int doc, int page, int reserved) {
		// No PDI data exists, so every key yields 0.
		return 0.0f;
	}

	@Override
	public float getValue(String key, float modifier) {
		try {
			return pdf.get_value(key, modifier);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		try {
			pdf.lineto(x, y);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void moveTo(float x, float y) {
		try {
			pdf.moveto(x, y);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openFile(String filename) {
		try {
			return pdf.open_file(filename);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openImage(String imagetype, String source, byte[] data, long length, int width, int height,
			int components, int bpc, String params) {
		try {
			// All raw image parameters pass through unchanged; the returned handle is what
			// placeImage and closeImage expect.
			return pdf.open_image(imagetype, source, data, length, width, height, components, bpc, params);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openImageFile(String imagetype, String filename, String stringparam, int intparam) {
		try {
			// Like openImage, returns an image handle for placeImage and closeImage.
			return pdf.open_image_file(imagetype, filename, stringparam, intparam);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openPdiPage(int doc, int pagenumber, String optlist) {
		// -1 signals that no PDI page could be opened.
		return -1;
	}

	@Override
	public int openPdi(ISession session, String filename, String optlist, int reserved) {
		return -1;
	}

	@Override
	public void placeImage(int image, float x, float y, float scaleX, float scaleY) {
		// scaleY never reaches the native call, so an image requested at 2 by 1 is drawn at 2 on
		// both axes.
		try {
			// PDFlib 3 only knows a single scale factor
			pdf.place_image(image, x, y, scaleX);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void placePdiPage(int page, float x, float y, float sx, float sy) {
	}

	@Override
	public void restore() {
		try {
			pdf.restore();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void rotate(float phi) {
		try {
			pdf.rotate(phi);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void save() {
		try {
			pdf.save();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setInfo(String key, String value) {
		try {
			pdf.set_info(key, value);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setParameter(String key, String value) {
		try {
			pdf.set_parameter(key, value);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setTextPos(float x, float y) {
		try {
			pdf.set_text_pos(x, y);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setValue(String key, float value) {
		try {
			pdf.set_value(key, value);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4) {
		try {
			// Only the three RGB components are used; c4 is ignored.
			if (!"rgb".equals(colorspace)) {
				throw new PDFException(new Exception("Only rgb as colorspace supported."));
			} else {
				// both sets the stroke and fill colours to the same values, and stroke sets only
				// the stroke colour; fill or any other value is rejected.
				if ("both".equals(fstype)) {
					pdf.setrgbcolor_stroke(c1, c2, c3);
					pdf.setrgbcolor_fill(c1, c2, c3);
				} else if ("stroke".equals(fstype)) {
					pdf.setrgbcolor_stroke(c1, c2, c3);
				} else {
					throw new PDFException(new Exception("Only both and stroke in pdflib3.setColor supported."));
				}
			}
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setFont(int font, float fontsize) {
		try {
			// font is a handle obtained from findFont.
			pdf.setfont(font, fontsize);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineCap(int linecap) {
		try {
			pdf.setlinecap(linecap);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineJoin(int linejoin) {
		try {
			pdf.setlinejoin(linejoin);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineWidth(float width) {
		try {
			pdf.setlinewidth(width);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setRGBColor(float r, float g, float b) {
		try {
			pdf.setrgbcolor(r, g, b);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setRGBColorStroke(float r, float g, float b) {
		try {
			pdf.setrgbcolor_stroke(r, g, b);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void show(String text) {
		try {
			pdf.show(text);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float stringWidth(String text, int font, float fontsize) {
		try {
			// Width of text at the given font handle and size, as measured by the native library.
			return pdf.stringwidth(text, font, fontsize);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void stroke() {
		try {
			pdf.stroke();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void fillStroke() {
		try {
			pdf.fill_stroke();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void fill() {
		try {
			pdf.fill();
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	// Probes the native library for setgray; the result code tells which symbol was missing
	@Override
	public int checkSetGray() {
		int returnValue = NO_ERROR_DETECTED;

		try {
			// The gray level 0 serves only as a probe to see whether the binding and the loaded
			// native library both provide setgray.
			pdf.setgray(0.0f);
		} catch (UnsatisfiedLinkError | NoSuchMethodError e) {
			// The message decides the code, with the checks run in order: null gives 1, text
			// containing PDF_setgray gives 2, PDF_setcolor gives 3, any other text containing
			// setgray gives 4, and anything else gives 1. A message naming both PDF_setgray and
			// PDF_setcolor therefore yields 2.
			String errorInfo = e.getMessage();
			if (errorInfo == null) {
				returnValue = 1;
			} else if (errorInfo.indexOf("PDF_setgray") > -1) {
				returnValue = 2;
			} else if (errorInfo.indexOf("PDF_setcolor") > -1) {
				returnValue = 3;
			} else if (errorInfo.indexOf("setgray") > -1) {
				returnValue = 4;
			} else {
				returnValue = 1;
			}
		} catch (Exception e) {
		}

		// An ordinary exception from the probe leaves NO_ERROR_DETECTED, since only a link failure
		// counts as missing support.
		return returnValue;
	}

	@Override
	public void assureCompatibility(String compatibility) {
		// Always throws, whatever compatibility level is asked for.
		throw new PDFException("Compatibility to " + compatibility + " cannot be assured");
	}

	@Override
	public void setFontMap(HashMap<String, String> fontMap) {
		throw new PDFException("FontMaps are not handled by PDFlib3 driver.");
	}

	@Override
	public String getVersion() {
		try {
			// The native version parameter is returned with "PDFlib " in front of it.
			return "PDFlib " + pdf.get_parameter("version", 0.0f);
		} catch (Exception e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void startTransparency() {
		throw new PDFException("Transparency is not supported.");
	}

	@Override
	public void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color,
			String title) {
	}

	@Override
	public void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color,
			String title) {
	}

	@Override
	public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color,
			float opacity, String title) {
	}

	@Override
	public void addFreehandAnnotation(List<Point[]> segments, String[] memo, Color color, String title) {
	}

	@Override
	public void addFreehandAnnotation(float[] points, String[] memo, Color color, String title) {
	}

	@Override
	public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int fontNumber,
			int imageNumber) {
		// das hier ist nur ein Dummy, der ein Quadrat zeichnet
		this.addSquareAnnotation(llx, lly, urx, ury, stamp.getMemo(), stamp.getColor(), stamp.getCreatingUser());
	}

	@Override
	public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title) {
	}

	@Override
	public void startTransparency(int opacity) {
		throw new PDFException("Transparency is not supported.");
	}

	@Override
	public boolean isSupported(PdfDriverFeature feature) {
		// The switch has only a default branch, so no driver feature is reported as supported.
		switch (feature) {
		default:
			return false;
		}
	}

	@Override
	public void setFontPath(String[] fontPath) {

	}

	@Override
	public void setRightToLeft() {

	}

	@Override
	public String getImplementationName() {
		// Returned as a literal rather than derived from the class, so moving or renaming the
		// class does not change it.
		return "de.ralvalix.pdf.pdflib3";
	}

	@Override
	public List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, int startPageInTarget) {
		// No PDI document can be opened, so there are never bookmarks to import.
		return new ArrayList<IPdfBookmark>(0);
	}

	@Override
	public boolean hasBookmarks(String filePath) {
		// Returns false for any path without reading the file.
		return false;
	}
}
