/*
 * Declares the drawing calls a PDF driver offers: document and page lifecycle, text, paths and
 * colours, images, imported PDF pages, bookmarks, notes, annotations and feature queries. As
 * PdfExample and the tests show, a host creates a driver through its no-argument constructor and
 * calls openFile. It then brackets each page between beginPage and endPage, and ends with close
 * and then delete. Fonts, images, imported documents, their pages and bookmarks come back as int
 * handles that later calls take in. Only the three probes have default bodies, each returning 0.
 */
package de.ralvalix.pdf;

import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;

/**
 * What a PDF driver offers the host program. A host picks a driver by its class name and draws
 * its documents through this interface; every failure comes out as a PDFException.
 */
public interface IPdf {
	/**
	 * Returns a handle that later calls can pass as parent; parent 0 puts the bookmark at the top
	 * level, and in the tests open 1 shows its children while 0 folds them.
	 */
	int addBookmark(String text, int parent, int open);

	int addBookmark(String text, int parent, int open, int page);

	void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open);

	void beginPage(float width, float height, String optlist);

	void closeImage(int image);

	void closePdiPage(int page);

	void closePdi(int doc);

	void close();

	void continueText(String text);

	void delete();

	void endPage(String optlist);

	int findFont(String fontname, String encoding, int embed);

	float getPdiValue(String key, int doc, int page, int reserved);

	float getValue(String key, float modifier);

	void lineTo(float x, float y);

	void moveTo(float x, float y);

	int openFile(String filename);

	/**
	 * In the tests a raw image of width 3, height 2, one component and 8 bits per component takes
	 * length 3 × 2 × 1 = 6 bytes; params can carry decode parameters such as those of a CCITT
	 * image.
	 */
	int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components,
			int bpc, String params);

	int openImageFile(String imagetype, String filename, String stringparam, int intparam);

	int openPdiPage(int doc, int pagenumber, String optlist);

	int openPdi(ISession session, String filename, String optlist, int reserved);

	/**
	 * Scales act on the image's pixel size: in the tests a 20 × 10 image placed at (10, 10) with
	 * scales 2 and 3 gives the matrix 40 0 0 30 10 10.
	 */
	void placeImage(int image, float x, float y, float scaleX, float scaleY);

	void placePdiPage(int page, float x, float y, float sx, float sy);

	void restore();

	void rotate(float phi);

	void save();

	void setInfo(String key, String value);

	void setParameter(String key, String value);

	void setTextPos(float x, float y);

	void setValue(String key, float value);

	void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4);

	void setFont(int font, float fontsize);

	void setLineCap(int linecap);

	void setLineJoin(int linejoin);

	void setLineWidth(float width);

	void setRGBColor(float r, float g, float b);

	void setRGBColorStroke(float r, float g, float b);

	void show(String text);

	float stringWidth(String text, int font, float fontsize);

	void stroke();

	void fillStroke();

	void fill();

	/**
	 * Compatibility probe: 0 when the library has setgray.
	 */
	default int checkSetGray() {
		return 0;
	}

	/**
	 * Compatibility probe: 0 when the library has open_pdi.
	 */
	default int checkOpenPdi() {
		return 0;
	}

	/**
	 * Compatibility probe: 0 when the library has activate_item.
	 */
	default int checkActivateItem() {
		return 0;
	}

	void assureCompatibility(String compatibility);

	void setFontMap(HashMap<String, String> fontMap);

	String getVersion();

	void startTransparency();

	/**
	 * Opacity is in percent: the tests expect 45 to become an alpha of 0.45, and both -5 and the
	 * call without opacity to give 1.
	 */
	void startTransparency(int opacity);

	void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title);

	void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, String title);

	void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, Color color, float opacity,
			String title);

	void addFreehandAnnotation(List<Point[]> segments, String[] memo, Color color, String title);

	/**
	 * Points are x, y pairs in one flat array; the tests expect an array with a single value to
	 * add no annotation.
	 */
	void addFreehandAnnotation(float[] points, String[] memo, Color color, String title);

	void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int fontNumber,
			int imageNumber);

	void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title);

	boolean isSupported(PdfDriverFeature feature);

	void setFontPath(String[] fontPath);

	void setRightToLeft();

	String getImplementationName();

	List<IPdfBookmark> importBookmarks(int pdi, IPdfBookmark parentBookmark, int startPageInTarget);

	boolean hasBookmarks(String filePath);
}
