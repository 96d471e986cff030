/*
 * Adapts the native com.pdflib.pdflib engine to the IPdf interface, so callers draw pages, text,
 * images and imported PDF pages through one object per document. The constructor loads the native
 * library and creates the single pdflib instance that every method then uses. Most methods forward
 * their arguments to the matching pdflib call and turn the checked PDFlibException into an
 * unchecked PDFException. The wrapper keeps no page or path state of its own, so PDFlib's own
 * rules on call order apply unchanged. Two checker methods probe which native entry points exist
 * and return numeric codes, and several annotation and bookmark operations do nothing or return
 * empty results.
 */
package de.ralvalix.pdf;

import com.pdflib.PDFlibException;
import com.pdflib.pdflib;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every method works on the one pdflib handle in the field pdf, so an instance belongs to one
 * document being built.
 */
public class pdflib5 implements IPdf {
	/*
	 * PDF-Objekt
	 * */
	private pdflib pdf;

	/*
	 * Konstruktor
	 * */
	public pdflib5() {
		try {
			// The native library has to be loaded before the pdflib constructor runs, because the
			// Java class calls into it; if loading fails, construction stops before pdf is ever
			// assigned.
			System.loadLibrary("pdf_java");
		} catch (UnsatisfiedLinkError err) {
			// The UnsatisfiedLinkError is replaced by a PDFException, so callers only have to
			// handle one exception type when the driver cannot start.
			throw new PDFException("DLL pdf_java is not available");
		}

		try {
			pdf = new pdflib();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int addBookmark(String text, int parent, int open) {
		try {
			return pdf.add_bookmark(text, parent, open);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}
	
	@Override
	public int addBookmark(String text, int parent, int open, int pageNumber) {
		return addBookmark(text, parent, open);
	}

	@Override
	public void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open) {
		try {
			pdf.add_note(llx, lly, urx, ury, contents, title, icon, open);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void beginPage(float width, float height, String optlist) {
		try {
			pdf.begin_page(width, height);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void closeImage(int image) {
		try {
			pdf.close_image(image);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void closePdiPage(int page) {
		try {
			pdf.close_pdi_page(page);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void closePdi(int doc) {
		try {
			pdf.close_pdi(doc);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void close() {
		try {
			pdf.close();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void continueText(String text) {
		try {
			pdf.continue_text(text);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void delete() {
		pdf.delete();
	}

	@Override
	public void endPage(String optlist) {
		try {
			pdf.end_page();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int findFont(String fontname, String encoding, int embed) {
		try {
			// The marker "#DEFAULT_FONT#" is not a real font name, so it is replaced by Courier
			// before lookup; any other name, including null, is passed through unchanged.
			if ("#DEFAULT_FONT#".equals(fontname)) {
				fontname = "Courier";
			}
			return pdf.findfont(fontname, encoding, embed);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float getPdiValue(String key, int doc, int page, int reserved) {
		try {
			return pdf.get_pdi_value(key, doc, page, reserved);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float getValue(String key, float modifier) {
		try {
			return pdf.get_value(key, modifier);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		try {
			pdf.lineto(x, y);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void moveTo(float x, float y) {
		try {
			pdf.moveto(x, y);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openFile(String filename) {
		try {
			return pdf.open_file(filename);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components, int bpc,
			String params) {
		try {
			return pdf.open_image(imagetype, source, data, length, width, height, components, bpc, params);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openImageFile(String imagetype, String filename, String stringparam, int intparam) {
		try {
			return pdf.open_image_file(imagetype, filename, stringparam, intparam);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openPdiPage(int doc, int pagenumber, String optlist) {
		try {
			return pdf.open_pdi_page(doc, pagenumber, optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openPdi(ISession session, String filename, String optlist, int reserved) {
		try {
			// The session parameter is not used here; only the file name, option list and reserved
			// value reach PDFlib.
			int val = pdf.open_pdi(filename, optlist, reserved);
			// A result of -1 means open_pdi failed without throwing, so the error text and error
			// number are read from the pdflib object and raised as a PDFException, for example
			// "message (number)".
			if (val == -1)
				throw new PDFException(pdf.get_errmsg() + " (" + pdf.get_errnum() + ")");
			return val;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void placeImage(int image, float x, float y, float scaleX, float scaleY) {
		try {
			pdf.place_image(image, x, y, scaleX);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void placePdiPage(int page, float x, float y, float sx, float sy) {
		try {
			pdf.place_pdi_page(page, x, y, sx, sy);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void restore() {
		try {
			pdf.restore();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void rotate(float phi) {
		try {
			pdf.rotate(phi);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void save() {
		try {
			pdf.save();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setInfo(String key, String value) {
		try {
			pdf.set_info(key, value);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setParameter(String key, String value) {
		try {
			pdf.set_parameter(key, value);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setTextPos(float x, float y) {
		try {
			pdf.set_text_pos(x, y);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setValue(String key, float value) {
		try {
			pdf.set_value(key, value);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4) {
		try {
			pdf.setcolor(fstype, colorspace, c1, c2, c3, c4);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setFont(int font, float fontsize) {
		try {
			pdf.setfont(font, fontsize);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineCap(int linecap) {
		try {
			pdf.setlinecap(linecap);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineJoin(int linejoin) {
		try {
			pdf.setlinejoin(linejoin);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setLineWidth(float width) {
		try {
			pdf.setlinewidth(width);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setRGBColor(float r, float g, float b) {
		try {
			pdf.setrgbcolor(r, g, b);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void setRGBColorStroke(float r, float g, float b) {
		try {
			pdf.setrgbcolor_stroke(r, g, b);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void show(String text) {
		try {
			pdf.show(text);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float stringWidth(String text, int font, float fontsize) {
		try {
			return pdf.stringwidth(text, font, fontsize);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void stroke() {
		try {
			pdf.stroke();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void fillStroke() {
		try {
			pdf.fill_stroke();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void fill() {
		try {
			pdf.fill();
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	// METHODEN FÜR DEN COMPATIBILITY-CHECKER

	@Override
	public int checkSetGray() {
		// The result code stays 0 when setgray runs without error; the catch branches below set a
		// nonzero code when the native method cannot be resolved.
		int result = 0;
		try {
			pdf.setgray(0);
		} catch (UnsatisfiedLinkError | NoSuchMethodError err) {
			String msg = err.getMessage();

			// An error without a message cannot be matched to a method name, so it gets the
			// generic code 1.
			if (msg == null) {
				result = 1;
			} else if (msg.indexOf("PDF_setgray") > -1) {
				result = 2;
			} else if (msg.indexOf("PDF_setcolor") > -1) {
				result = 3;
			} else if (msg.indexOf("setgray") > -1) {
				result = 4;
			} else {
				result = 1;
			}
		} catch (Exception exe) {

		}
		// A PDFlibException or any other Exception is swallowed, so it also returns 0; callers
		// only see codes 1 to 4 for link or method resolution errors.
		return result;
	}

	@Override
	public int checkOpenPdi() {
		int result = 0;

		// The inner try sorts the two linkage errors into codes, and the outer catch swallows
		// ordinary exceptions such as a PDFlibException raised when the file cannot be opened.
		try {
			try {
				pdf.open_pdi("FILENAME", "", 0);
			} catch (NoSuchMethodError err) {
				String msg = err.getMessage();

				if (msg == null) {
					result = 1;
				} else if (msg.indexOf("PDF_open_pdi") > -1) {
					result = 5;
				} else if (msg.indexOf("open_pdi") > -1) {
					result = 6;
				} else {
					result = 1;
				}
			} catch (UnsatisfiedLinkError err) {
				String msg = err.getMessage();

				if (msg == null) {
					result = 1;
				} else if (msg.indexOf("PDF_open_pdi") > -1) {
					result = 5;
				} else if (msg.indexOf("open_pdi") > -1) {
					result = 6;
				} else {
					result = 1;
				}
			}
		} catch (Exception exe) {

		}
		// Returns 0 when open_pdi could be called at all, whether it succeeded or threw an
		// ordinary exception.
		return result;
	}

	@SuppressWarnings("unused")
	public void assureCompatibility(String compatibility) {
		// Throws for every argument, so no compatibility level can be set through this driver.
		throw new PDFException("Compatibility to " + compatibility + " cannot be assured");
	}

	@SuppressWarnings("unused")
	public void setFontMap(HashMap<String, String> fontMap) {
		// Throws for every map, including null or empty ones.
		throw new PDFException("FontMaps are not handled by PDFlib5 driver.");
	}

	@Override
	public String getVersion() {
		try {
			// The version text from PDFlib is prefixed with "PDFlib ", for example "PDFlib "
			// followed by whatever the version parameter holds.
			return "PDFlib " + pdf.get_parameter("version", 0);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void startTransparency() {
		try {
			// Creates a graphics state with full fill and stroke opacity and the Darken blend
			// mode, and makes it current for the drawing that follows.
			int gState = pdf.create_gstate("opacityfill=1.0 opacitystroke=1.0 blendmode=Darken");
			pdf.set_gstate(gState);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}

	}

	@Override
	public void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity,
			String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addFreehandAnnotation(List<Point[]> segments, String[] memo, Color color, String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addFreehandAnnotation(float[] points, String[] memo, Color color, String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int fontId, int imageId) {
		// Maps the stamp's memo, colour and creating user onto the square annotation's memo,
		// colour and title; the font and image ids are not passed on.
		addSquareAnnotation(llx, lly, urx, ury, stamp.getMemo(), stamp.getColor(), stamp.getCreatingUser());
	}

	@Override
	public void startTransparency(int transparency) {
		try {
			// Values outside 0 to 100 keep "1.0", so negative or larger inputs give full opacity.
			String val = "1.0";
			if (transparency >= 0 && transparency <= 100) {
				// The percentage becomes a fraction string, for example 50 gives 0.5 and "0.5",
				// and 7 gives "0.07"; any longer float text is cut to four characters, two
				// decimals after "0.".
				val = "" + transparency / 100f;
				if (val.length() > 4)
					val = val.substring(0, 4);
			}
			// The same opacity is used for fill and stroke, combined with the Darken blend mode as
			// in the parameterless variant.
			int gState = pdf.create_gstate("opacityfill=" + val + " opacitystroke=" + val + " blendmode=Darken");
			pdf.set_gstate(gState);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public boolean isSupported(PdfDriverFeature feature) {
		// Only TRANSPARENCY has a case; every other feature, and any value added to the enum
		// later, falls through to false.
		switch (feature) {
		case TRANSPARENCY:
			return true;
		}
		return false;
	}

	@Override
	public void setFontPath(String[] fontPath) {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...
	}

	@Override
	public void setRightToLeft() {
		// TODO The old driver PDFlib5 has no support for this, do nothing yet...	
	}

	@Override
	public String getImplementationName() {
		// Returns the fully qualified name of this class as a fixed string.
		return "de.ralvalix.pdf.pdflib5";
	}

	@Override
	public List<IPdfBookmark> importBookmarks(int pdiDocHandle, IPdfBookmark parentBookmark, int pageNr) {
		// No bookmarks are read from the imported document; the result is always a new, empty,
		// modifiable list.
		return new ArrayList<IPdfBookmark>(0);
	}

	@Override
	public boolean hasBookmarks(String pdfOutlinefile) {
		// Reports false for every file name without opening the file.
		return false;
	}
}
