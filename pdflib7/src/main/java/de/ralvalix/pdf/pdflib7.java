/*
 * Implements the IPdf drawing interface on top of the native PDFlib Java binding, with one pdflib
 * object per instance. Most methods forward to a single PDFlib call and rethrow PDFlibException as
 * PDFException. Annotation and image methods first build PDFlib option-list strings from their
 * arguments. assureCompatibility sets PDF/A flags that openFile, findFont, beginPage and endPage
 * read later, so it must run before openFile to take effect. The check methods probe the native
 * binding for entry points and report the result as a numeric code.
 */
package de.ralvalix.pdf;

import com.pdflib.PDFlibException;
import com.pdflib.pdflib;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import de.ralvalix.messages.BluelineMessage;
import de.ralvalix.tools.BluelineUtils;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Holds per-document state: pagenr is never reset, so the structure-item handling in beginPage and
 * endPage applies only to the first page this instance begins.
 */
public class pdflib7 implements IPdf {

	/**
	 * Created in the constructor and released by delete(); every other method needs it.
	 */
	private pdflib pdf;

	/**
	 * Static and shared by all instances, so it is only read and changed inside the synchronized
	 * getCounter.
	 */
	private static long tmpCounter = 0;
	/**
	 * Set to true by either accepted compatibility string; forces font embedding and turns on the
	 * pdfa option and output intent in openFile.
	 */
	private boolean generatePDFA = false;
	/**
	 * True only for PDF/A-1a, which adds the structure item around the first page.
	 */
	private boolean generatePDFA_1A = false;
	/**
	 * Holds the exact string accepted by assureCompatibility, passed as the pdfa option value in
	 * openFile.
	 */
	private String modePDFA = null;
	private static final Log log = BluelineUtils.getLog(pdflib7.class);

	/**
	 * Maps "fontname,encoding" keys to "fontname,encoding" values and is consulted only after a
	 * direct font load fails; null disables the lookup.
	 */
	private Map<String, String> fontMap = null;
	/**
	 * Handle from begin_item on the first page, closed again in endPage after that page ends.
	 */
	private int structureId;
	/**
	 * Counts beginPage calls; it is raised after the first-page check, so that check sees 0 only
	 * on the very first call.
	 */
	private int pagenr = 0;

	public pdflib7() {
		try {
			// The native library must be loaded before the pdflib constructor runs; a link failure
			// becomes a PDFException whose text includes the error.
			System.loadLibrary("pdf_java");
		} catch (UnsatisfiedLinkError e) {
			throw new PDFException("DLL pdf_java is not available" + e);
		}

		try {
			pdf = new pdflib();

			// Optional; when unset or blank, PDFlib keeps its own resource lookup and no parameter
			// is set.
			String resource = System.getenv("PDFLIBRESOURCE");
			if (resource != null && resource.trim().length() > 0) {
				log.info("Using PDFLIBRESOURCE=" + resource);
				pdf.set_parameter("resourcefile", resource);
			}
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Yields 1 to 2097152 and then wraps: the call after 2097152 returns 1 again, which keeps the
	 * temporary file names short and bounded.
	 */
	private static synchronized long getCounter() {
		tmpCounter++;
		if (tmpCounter > 2097152)
			tmpCounter = 1;
		return tmpCounter;
	}

	/**
	 * Returns the PDFlib bookmark handle, which callers pass back as parent for child entries; for
	 * example parent 0 and open 1 give the option list "parent=0 open=true".
	 */
	@Override
	public int addBookmark(String text, int parent, int open) {
		try {
			String optlist = "parent=" + parent;
			if (open != 0)
				optlist += " open=true";
			return pdf.create_bookmark(text, optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * The page argument is not used; the call is the same as the three-argument form.
	 */
	@Override
	public int addBookmark(String text, int parent, int open, int page) {
		return addBookmark(text, parent, open);
	}


	/**
	 * Builds a Text annotation option list; blank or null contents give contents={}, blank title
	 * or icon are left out, and every note is yellow and locked.
	 */
	@Override
	public void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open) {
		try {
			String optlist = "";
			if (contents != null && contents.trim().length() > 0) {
				optlist += ' ' + getContentsInfo(contents);
			} else {
				optlist += ' ' + getContentsInfo("");
			}
			if (title != null && title.trim().length() > 0)
				optlist += " title={" + title + "}";
			if (icon != null && icon.trim().length() > 0)
				optlist += " iconname=" + icon;
			if (open != 0)
				optlist += " open=true";
			optlist += " annotcolor={rgb 1 1 0} locked=true";
			pdf.create_annotation(llx, lly, urx, ury, "Text", optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void beginPage(float width, float height, String optlist) {
		try {
			
			// The structure item opens before the first page begins, so the first page's content
			// lies inside it; endPage closes it.
			if (pagenr == 0 && generatePDFA_1A) {
				
				structureId = pdf.begin_item("P", "Title = {Simple Paragraph}");
			}

			pagenr++;
			pdf.begin_page_ext(width, height, optlist);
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
			pdf.close_pdi_document(doc);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void close() {
		try {
			// Ends the document started by openFile; the native object stays alive until delete is
			// called.
			pdf.end_document("");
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
		// Releases the native PDFlib object; the instance is not usable for further calls
		// afterwards.
		pdf.delete();
	}

	@Override
	public void endPage(String optlist) {
		try {
			pdf.end_page_ext(optlist);
			// Only after the first page; a second page has pagenr 2, so end_item runs once per
			// instance.
			if (pagenr == 1 && generatePDFA_1A) {
				pdf.end_item(structureId);
			}
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Tries a lowercase key first, then an uppercase one; for example "Arial" with "winansi" looks
	 * up "arial,winansi" and then "ARIAL,WINANSI", and a null encoding leaves nothing after the
	 * comma.
	 */
	private String getFontNameAndEncoding(String fontname, String encoding) {
		String fe = null;
		if (fontMap != null && fontname != null) {
			String key = fontname.toLowerCase() + "," + (encoding != null ? encoding.toLowerCase() : "");
			fe = fontMap.get(key);
			if (fe == null) {
				key = BluelineUtils.toUpper(fontname) + "," + (encoding != null ? BluelineUtils.toUpper(encoding) : "");
				fe = fontMap.get(key);
			}
			if (fe == null)
				log.info("No font found for " + fontname + " with encoding " + encoding);
		}
		return fe;
	}

	/**
	 * Turns any failure into -1 so the default-font chain in findFont can move on to the next
	 * candidate.
	 */
	private int findFontSilently(String fontname, String encoding, int embed) {
		try {
			return findFont(fontname, encoding, embed);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Embedding is requested when the caller asks for it or when PDF/A output is active, since the
	 * flag overrides embed.
	 */
	@Override
	public int findFont(String fontname, String encoding, int embed) {
		try {
			String options = "";
			if (embed != 0 || generatePDFA)
				options = "embedding=true";
			if ("#DEFAULT_FONT#".equals(fontname)) {
				// Fallback order: Arial Unicode MS, then Arial, Courier New and Courier
				String unicodeEncoding = "unicode";
				String hostEncoding = "host";
				// Each attempt goes through findFont again, which rebuilds the embedding option;
				// the first handle other than -1 wins, and if all seven fail this branch returns
				// -1 rather than throwing.
				int val = findFontSilently("Arial Unicode MS", unicodeEncoding, embed);
				if (val == -1)
					val = findFontSilently("Arial", unicodeEncoding, embed);
				if (val == -1)
					val = findFontSilently("Arial", hostEncoding, embed);
				if (val == -1)
					val = findFontSilently("Courier New", unicodeEncoding, embed);
				if (val == -1)	
					val = findFontSilently("Courier New", hostEncoding, embed);
				if (val == -1)	
					val = findFontSilently("Courier", unicodeEncoding, embed);
				if (val == -1)	
					val = findFontSilently("Courier", hostEncoding, embed);
				return val;
			}
			// errorpolicy return makes load_font report failure as -1 instead of an exception,
			// which lets the font-map fallback run.
			int val = pdf.load_font(fontname, encoding, options + " errorpolicy return");
			if (val == -1) {
				String fe = getFontNameAndEncoding(fontname, encoding);
				if (fe != null) {
					// The mapped value must have the form "name,encoding"; the part before the
					// comma is the font name and the part after it the encoding.
					String fs[] = fe.split(",");
					val = pdf.load_font(fs[0], fs[1], options + " errorpolicy return");
				}
			}
			// Reached when neither the direct load nor the mapped load produced a font; the
			// exception carries PDFlib's last error message.
			if (val == -1)
				throw new PDFException(pdf.get_errmsg());
			return val;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Only width and height are accepted; page goes into a pCOS path unchanged, so page 0 with key
	 * width reads "pages[0]/width"; reserved is not used.
	 */
	@Override
	public float getPdiValue(String key, int doc, int page, int reserved) {
		try {
			if (!"width".equals(key) && !"height".equals(key)) {
				throw new PDFException("Key " + key + " not allowed in getPdiValue");
			}
			String path = "pages[" + page + "]/" + key;
			return (float) pdf.pcos_get_number(doc, path);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public float getValue(String key, float modifier) {
		try {
			return (float) pdf.get_value(key, modifier);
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

	/**
	 * With PDF/A active the option list is, for example, "pdfa=PDF/A-1b:2005 lang=DE"; otherwise
	 * it is empty.
	 */
	@Override
	public int openFile(String filename) {
		try {
			String optlist = "";
			if (generatePDFA) {
				optlist = "pdfa=" + modePDFA + " lang=DE";
			}
			int file = pdf.begin_document(filename, optlist);
			// begin_document signals failure by returning -1, which is turned into an exception
			// carrying PDFlib's message and error number.
			if (file == -1)
				throw new PDFException(pdf.get_errmsg() + " (" + pdf.get_errnum() + ")");
			if (generatePDFA)
				pdf.load_iccprofile("sRGB", "usage=outputintent");

			return file;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	
	/**
	 * Converts a filter-style parameter string into a PDFlib option list and loads raw bytes
	 * through a virtual file; params must not be null, and source and length are not used.
	 */
	@Override
	public int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components, int bpc, String params) {
		try {
			boolean isInverted = params.indexOf("/BlackIs1 true") >= 0;

			String valueCompression;
			// The three K values are tested in this order and the first match wins; a string with
			// none of them adds no compression option.
			if (params.indexOf("/K -1") >= 0)
				valueCompression = "K -1";
			else if (params.indexOf("/K 0") >= 0)
				valueCompression = "K 0";
			else if (params.indexOf("/K 1") >= 0)
				valueCompression = "K 1";
			else
				valueCompression = "";
			
			// Values of -1 or less are left out; for example width 100, height 50, components 1,
			// bpc 1 and params "/K -1 /BlackIs1 true" give "width 100 height 50 components 1 bpc 1
			// K -1 invert true".
			StringBuilder intParams = new StringBuilder();
			if (width > -1)
				intParams.append("width " + width);
			if (height > -1)
				intParams.append(" height " + height);
			if (components > -1)
				intParams.append(" components " + components);
			if (bpc > -1)
				intParams.append(" bpc " + bpc);
			if (valueCompression.length() > 0)
				intParams.append(" " + valueCompression);
			if (isInverted)
				intParams.append(" invert true");
			
			// The counter makes each virtual file name distinct across calls and instances, such
			// as "pdflib_7".
			String fileName = "pdflib_" + getCounter(); 
			pdf.create_pvf(fileName, data, "");
			int rc = pdf.load_image(imagetype, fileName, intParams.toString());
			// Removed right after loading, so each call leaves no virtual file behind; the
			// load_image result is returned as it came.
			pdf.delete_pvf(fileName);
			
			return rc;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openImageFile(String imagetype, String filename, String stringparam, int intparam) {
		try {
			log.debug("pdfint7.openImageFile(" + imagetype + ", " + filename + ", " + stringparam + ", " + intparam + ")");

			String intParams = "";
			// Only the exact value "page" adds a page option; for example "page" with 3 gives "
			// page 3".
			if (stringparam != null && "page".equals(stringparam))
				intParams += " page " + intparam;

			int rc =  pdf.load_image(imagetype, filename, intParams);
			if (rc != -1) {
				return rc;
			}
			int error = pdf.get_errnum();
			// On error 1054 with an explicit image type, try again with image type auto
			if (error == 1054 && !"auto".equalsIgnoreCase(imagetype)) {
				return openImageFile("auto", filename, stringparam, intparam);
			} else {
				// Failures other than the retried case are logged and the -1 handle is returned to
				// the caller rather than thrown.
				log.error("Image not loaded to PDF: " + pdf.get_errmsg() + " (" + pdf.get_errnum() + ")");
				return rc;
			}
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public int openPdiPage(int doc, int pagenumber, String optlist) {
		try {
			int rc = pdf.open_pdi_page(doc, pagenumber, optlist);
			// The error number is read after the call whatever rc is; error 4100 is tolerated for
			// every page number except 1, and any other nonzero number throws.
			int error = pdf.get_errnum();
			if (error != 0 && !(error == 4100 && pagenumber != 1))
				throw new PDFException(pdf.get_errmsg() + " (" + pdf.get_errnum() + ")");
			return rc;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	
	@Override
	public int openPdi(ISession session, String filename, String optlist, int reserved) {
		try {
			int val = pdf.open_pdi_document(filename, optlist);
			
			if (val == -1) {
				long errnum = pdf.get_errnum();
								
				// Every other failure throws with PDFlib's message and the error number appended.
				if (errnum == 3204L) {// Protected document
				    throw new PDFException(BluelineMessage.getInstance().getMessage(session, "ERR_PDF_PROTECTED", new String[0]), false);
				}
				
				throw new PDFException(pdf.get_errmsg() + " (" + errnum + ")");
			}
			return val;
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	
	@Override
	public void placeImage(int image, float x, float y, float scaleX, float scaleY) {
		try {
			// Scales within 0.0001 of each other count as equal, and place_image takes one uniform
			// scale; fit_image takes the two scales as its scale option.
			if (Math.abs(scaleX - scaleY) > 0.0001) {
				// For example scaleX 0.5 and scaleY 0.25 give the option scale={0.5 0.25}, while
				// 0.5 and 0.5 go to place_image with 0.5.
				String options = "scale={" + scaleX + " " + scaleY + "}";
				pdf.fit_image(image, x, y, options);
			} else {
				pdf.place_image(image, x, y, scaleX);
			}
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void placePdiPage(int page, float x, float y, float sx, float sy) {
		try {
			// sx and sy become the box width and height for fit_pdi_page, not scale factors.
			String optlist = "boxsize={" + sx + " " + sy + "}";
			pdf.fit_pdi_page(page, x, y, optlist);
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
			// Sets fill and stroke together; the fourth component is unused for rgb and passed as
			// 0.
			pdf.setcolor("both", "rgb", r, g, b, 0.0);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}

	}

	@Override
	public void setRGBColorStroke(float r, float g, float b) {
		try {
			// Sets only the stroke colour, leaving the fill colour as it was.
			pdf.setcolor("stroke", "rgb", r, g, b, 0.0);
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
			return (float) pdf.stringwidth(text, font, fontsize);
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

	// Returns:
	// 0: activate_item exists
	// 1: general Unsatisfied Link error
	// 2: PDF_activate_item not found
	// 3: activate_item not found
	public int checkActivateItem() {
		int result = 0;
		try {
			// Calls the method only to see whether the binding can reach it; a link error is
			// classified by its message, and any ordinary exception still counts as present (0).
			pdf.activate_item(1);
		} catch (UnsatisfiedLinkError | NoSuchMethodError e) {
			String msg = e.getMessage();
			if (msg == null) {
				result = 1;
			} else if (msg.indexOf("PDF_activate_item") > -1) {
				result = 2; // PDF_activate_item not found
			} else if (msg.indexOf("activate_item") > -1) {
				result = 3; // activate_item not found
			} else {
				result = 1;
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;

	}

	/**
	 * Codes continue the numbering of checkActivateItem: 4 and 5 for missing entry points, 1 for
	 * an unrecognised link error, 0 when the call reached the binding.
	 */
	public int checkOpenPdi() {
		int result = 0;
		try {
			// The dummy arguments only probe the binding; any ordinary exception they raise is
			// read as the method being present.
			pdf.open_pdi("FILENAME", "", 0);
		} catch (UnsatisfiedLinkError | NoSuchMethodError e) {
			String msg = e.getMessage();
			if (msg == null) {
				result = 1;
			} else if (msg.indexOf("PDF_open_pdi") > -1) {
				result = 4; // PDF_open_pdi not found
			} else if (msg.indexOf("open_pdi") > -1) {
				result = 5; // open_pdi not found
			} else {
				result = 1;
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Codes 6 and 7 mark the two missing entry points, following the same rules as checkOpenPdi.
	 */
	public int checkOpenPdiDocument() {
		int result = 0;
		try {
			pdf.open_pdi_document("", "");
		} catch (UnsatisfiedLinkError | NoSuchMethodError e) {
			String msg = e.getMessage();
			if (msg == null) {
				result = 1;
			} else if (msg.indexOf("PDF_open_pdi_document") > -1) {
				result = 6; // PDF_open_pdi_document not found
			} else if (msg.indexOf("open_pdi_document") > -1) {
				result = 7; // open_pdi_document not found
			} else {
				result = 1;
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Accepts only two strings; PDF/A-1a sets both flags and PDF/A-1b only the general one; any
	 * other value throws before modePDFA is touched, so earlier settings stay.
	 */
	@Override
	public void assureCompatibility(String compatibility) {
		if ("PDF/A-1a:2005".equals(compatibility)) {
			generatePDFA = true;
			generatePDFA_1A = true;
		}
		else if ("PDF/A-1b:2005".equals(compatibility)) {
			generatePDFA = true;
			generatePDFA_1A = false;
		}			
		else
			throw new PDFException("Compatibility to " + compatibility + " cannot be assured");
		modePDFA = compatibility;
	}

	/**
	 * Keeps the caller's map itself, so entries added later are seen by the next findFont lookup.
	 */
	public void setFontMap(HashMap<String, String> fontMap) {
		this.fontMap = fontMap;
	}

	@Override
	public String getVersion() {
		try {
			// The result is "PDFlib " followed by the version string PDFlib reports.
			return "PDFlib " + pdf.get_parameter("version", 0.0);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void startTransparency() {
		try {
			// Fully opaque state with the Darken blend mode; it applies to drawing after
			// set_gstate.
			int gstate = pdf.create_gstate(
					"opacityfill=1.0 opacitystroke=1.0 blendmode=Darken");
			pdf.set_gstate(gstate);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Scales 0 to 255 components to 0 to 1; Color(255,128,0) gives " annotcolor={rgb 1.0 0.5019608
	 * 0.0} ", with spaces on both sides so results can be appended directly.
	 */
	private String getAnnotColorOption(Color color, String optionname) {
		float red = ((float)color.getRed() / 255);
		float green = ((float)color.getGreen()/255);
		float blue = ((float)color.getBlue()/255);
		return " " +optionname+"={rgb " + red + " " + green + " " + blue + "} ";
	}
	private String getAnnotColorOption(Color color) {
		return getAnnotColorOption(color, "annotcolor");
	}
	
	/**
	 * Draws a Line annotation from (llx,lly) to (urx,ury) with an open arrow at the end, inside
	 * the same rectangle.
	 */
	@Override
	public void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
		try {
			String optlist = createOptListWithContentsAndTitle(memo, title);
			optlist +=  getAnnotColorOption(color) + " endingstyles={none openarrow} line={" + llx + " " + lly + " " + urx + " " + ury + "} locked=true";
			pdf.create_annotation(llx, lly, urx, ury, "Line", optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Joins lines with "\n" and turns null lines into empty ones; {"a",null,"b"} gives "a\n\nb",
	 * and a null array gives "".
	 */
	private String getContentFromMemo(String[] memo) {
		StringBuilder contentBuilder = new StringBuilder();
		if (memo != null) {
			for (int i = 0; i < memo.length; i++) {
				String line = memo[i];
				if (line == null) line = "";
				if (i == 0)
					contentBuilder.append(line);
				else
					contentBuilder.append("\n" + line);
			}
		}
		return contentBuilder.toString();
	}

	@Override
	public void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title) {
		try {
			String optlist = createOptListWithContentsAndTitle(memo, title);

			optlist += getAnnotColorOption(color) + " locked=true"; 
			pdf.create_annotation(llx, lly, urx, ury, "Square", optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * Blank text gives contents={} and a blank or null title is left out, so every result starts
	 * with a contents option.
	 */
	private String createOptListWithContentsAndTitle(String[] memo, String title) {
		String optlist = "";
		String contents = getContentFromMemo(memo);
		if (contents != null && contents.trim().length() > 0) {
			optlist += ' ' + getContentsInfo(contents);
		} else {
			optlist += ' ' + getContentsInfo("");
		}
		if (title != null && title.trim().length() > 0)
			optlist += " title={" + title + "}";
		return optlist;
	}

	private String getContentsInfo(String contents) {
		// The text is placed between braces without escaping.
		return "contents={" + contents + '}';
	}

	@Override
	public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity, String title) {
		try {
			String optlist = createOptListWithContentsAndTitle(memo, title);

			optlist += getAnnotColorOption(color) + getAnnotColorOption(color, "interiorcolor")
				+ " opacity=" + opacity + " " + " locked=true";
			pdf.create_annotation(llx, lly, urx, ury, "Square", optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	/**
	 * This overload draws nothing; segment lists are not turned into annotations.
	 */
	@Override
	public void addFreehandAnnotation(List<Point[]> segments, String[] memo, Color color, String title) {
	}

	/**
	 * Points are interleaved x,y values; with fewer than two values nothing is drawn.
	 */
	@Override
	public void addFreehandAnnotation(float[] points, String[] memo, Color color, String title) {
		if (points.length < 2) return;
		float llx = points[0];
		float urx = points[0];
		float lly = points[1];
		float ury = points[1];
		// Even indexes are x and odd indexes are y; {10,20,30,5,15,40} gives llx 10, urx 30, lly
		// 5, ury 40, and with an odd count the last value is taken as an x.
		for (int i = 2; i < points.length; i++) {
			if (i % 2 == 0) {
				if (points[i] < llx) llx = points[i];
				if (points[i] > urx) urx = points[i];
			} else {
				if (points[i] < lly) lly = points[i];
				if (points[i] > ury) ury = points[i];
			}
		}

		try {
			StringBuilder optlist = new StringBuilder(createOptListWithContentsAndTitle(memo, title));

			optlist.append(getAnnotColorOption(color));
			optlist.append(" locked=true");
			// All points form one polyline inside the polylinelist option, each value followed by
			// a space.
			optlist.append(" polylinelist={{");
			for (float point : points) {
				optlist.append(point + " ");
			}
			optlist.append("}}");
			pdf.create_annotation(llx, lly, urx, ury, "Ink", optlist.toString());
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int fontNumber, int imageNumber) {
		// Drawn as a square annotation from the stamp's memo and colour, titled with its creating
		// user; fontNumber and imageNumber are not used.
		addSquareAnnotation(llx, lly, urx, ury, stamp.getMemo(), stamp.getColor(), stamp.getCreatingUser());
	}

	@Override
	public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String pUrl, String title) {
		String url = pUrl;
		if (url != null && url.startsWith("\\\\")) {
			url = "file:" + url.replace('\\', '/'); // Replace backslashs by slash
		}
		String contents = null;
		if (memo != null && memo.trim().length() > 0) contents = memo;

		String optlist = "";
		if (contents != null && contents.trim().length() > 0)
			optlist += " contents={" + contents + "}";
		else
			optlist += " contents={}";
		if (title != null && title.trim().length() > 0)
			optlist += " title={" + title + "}";
		// linewidth=0 keeps the Link border invisible; the blue Line annotation drawn afterwards
		// shows the link instead.
		optlist += " annotcolor={rgb 0 0 1} linewidth=0 locked=true";
		try {
			// We write the action itself only in the Link annotation and not in the Line annotation
			if (url != null) {
				String actionOptlist = "url={" + url + "}";				
				// The action handle is activated from the Link annotation; with a null URL no
				// action is created and the link does nothing.
				int act = pdf.create_action("URI", actionOptlist);
				optlist += " action={activate " + act + "}";
			}
			pdf.create_annotation(llx, lly, urx, ury, "Link", optlist);

			optlist = "";
			if (contents != null && contents.trim().length() > 0)
				optlist += " contents={" + contents + "}";
			else
				optlist += " contents={}";
			if (title != null && title.trim().length() > 0)
				optlist += " title={" + title + "}";
			// The line runs along the bottom edge of the rectangle, from (llx,lly) to (urx,lly),
			// and acts as an underline.
			optlist += " annotcolor={rgb 0 0 1} endingstyles={none none} line={" + llx + " " + lly + " " + urx + " " + lly + "} locked=true";
			pdf.create_annotation(llx, lly, urx, ury, "Line", optlist);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public void startTransparency(int opacity) {
		try {
			String opString = "1.0";
			// Opacity is a percentage; 33 gives "0.33" and 5 gives "0.05", and values outside 0 to
			// 100 leave "1.0"; the substring keeps at most four characters.
			if (opacity >= 0 && opacity <= 100) {
				opString = "" + opacity / 100.0f;
				if (opString.length() > 4)
					opString = opString.substring(0, 4);
			}
			int gstate = 0;
			// Darken blending is added only below 100, which includes negative values that kept
			// "1.0"; 100 and above give a plain opaque state.
			if (opacity < 100)
				gstate = pdf.create_gstate("opacityfill=" + opString + " opacitystroke=" + opString + " blendmode=Darken");
			else
				gstate = pdf.create_gstate("opacityfill=" + opString + " opacitystroke=" + opString);
			pdf.set_gstate(gstate);
		} catch (PDFlibException e) {
			throw new PDFException(e);
		}
	}

	@Override
	public boolean isSupported(PdfDriverFeature feature) {
		// Only these three features are reported as supported.
		switch (feature) {
		case OLD_STYLE_JPEG_COMPRESSION:
		case PDF_ANNOTATIONS:
		case TRANSPARENCY:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void setFontPath(String[] fontPath) {
	}

	@Override
	public void setRightToLeft() {
		// Not supported
	}

	@Override
	public String getImplementationName() {
		return "de.ralvalix.pdf.pdflib7";
	}

	@Override
	public List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, int startPageInTarget) {
		log.warn("Reading external bookmarks not supported for pdflib7");
		return new ArrayList<IPdfBookmark>(0);
	}

	@Override
	public boolean hasBookmarks(String filePath) {
		log.warn("Reading external bookmarks not supported for pdflib. Assume no bookmarks.");
		return false;
	}
}
