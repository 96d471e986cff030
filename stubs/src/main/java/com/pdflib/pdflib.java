/*
 * Stand-in for the PDFlib Java binding, which can't be had here. One class with the members that
 * the four drivers call, in the forms they call them. It keeps a PDFBox document and hands each call
 * on to it, so every run writes a real PDF. Handles of fonts, images, PDI documents and pages,
 * actions, graphics states and structure items are indexes into its own lists; bookmark ids count
 * from 1. PDFBox's exceptions come out as PDFlibException.
 */
package com.pdflib;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Version;

public class pdflib {
	private static final int ERR_IO = 1000;
	private static final int ERR_IMAGE_TYPE = 1054;
	private static final int ERR_IMAGE = 1100;
	private static final int ERR_USAGE = 2000;
	private static final int ERR_FONT = 2500;
	private static final int ERR_PROTECTED = 3204;
	private static final int ERR_PAGE = 4100;

	private int errnum;
	private String errmsg = "";
	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, Float> values = new HashMap<>();
	private final Map<String, String> fontOutlines = new HashMap<>();
	private final List<String> searchPath = new ArrayList<>();
	private final Map<String, byte[]> virtualFiles = new HashMap<>();

	private PDDocument doc;
	private OutputStream out;
	private PDPage page;
	private PDPageContentStream content;
	private PDFont font;
	private float fontSize;
	private float textX;
	private float textY;
	private float lineX;
	private PDStructureElement currentItem;
	private final List<PDFont> fonts = new ArrayList<>();
	private final List<PDImageXObject> images = new ArrayList<>();
	private final List<PDDocument> pdiDocuments = new ArrayList<>();
	/** Imported documents stay open until the output is saved, since PDFBox still reads them then. */
	private final List<PDDocument> sources = new ArrayList<>();
	private final List<PDFormXObject> pdiPages = new ArrayList<>();
	private final List<PDOutlineItem> bookmarks = new ArrayList<>();
	private final List<PDOutlineItem> openBookmarks = new ArrayList<>();
	private final List<PDExtendedGraphicsState> gstates = new ArrayList<>();
	private final List<PDAction> actions = new ArrayList<>();
	private final List<PDStructureElement> items = new ArrayList<>();

	private interface Work<T> {
		T run() throws Exception;
	}

	private interface Step {
		void run() throws Exception;
	}

	public pdflib() throws PDFlibException {
	}

	// ---- documents and pages

	public int open_file(String filename) throws PDFlibException {
		return begin_document(filename, "");
	}

	/**
	 * Options: pdfa (such as PDF/A-1b:2005) and lang. -1 when the file can't be written.
	 */
	public int begin_document(String filename, String optlist) throws PDFlibException {
		clearError();
		Map<String, String> options = options(optlist);
		try {
			// An empty file name fails here with an I/O error and -1, whereas PDFlib takes an
			// empty file name as a request to build the document in memory.
			out = new FileOutputStream(filename);
		} catch (IOException e) {
			return failed(ERR_IO, "Couldn't open PDF file '" + filename + "' for writing: " + e.getMessage());
		}
		doc = new PDDocument();
		// Only pdfa and lang are read from the option list; every other begin_document option that
		// PDFlib knows is ignored here.
		if (options.containsKey("pdfa"))
			run(() -> pdfa(options.get("pdfa")));
		doc.getDocumentCatalog().setLanguage(options.get("lang"));
		return 1;
	}

	private void pdfa(String level) throws PDFlibException, IOException {
		Matcher m = Pattern.compile("PDF/A-(\\d)([ab])", Pattern.CASE_INSENSITIVE).matcher(level);
		if (!m.find())
			throw error(ERR_USAGE, "Unknown PDF/A level " + level);
		String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
				+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" pdfaid:part=\""
				+ m.group(1) + "\" pdfaid:conformance=\"" + m.group(2).toUpperCase()
				+ "\"/></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
		PDMetadata metadata = new PDMetadata(doc);
		metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
		doc.getDocumentCatalog().setMetadata(metadata);
	}

	public void close() throws PDFlibException {
		end_document("");
	}

	public void end_document(String optlist) throws PDFlibException {
		run(() -> {
			PDDocument document = document();
			try (OutputStream o = out) {
				for (PDOutlineItem item : openBookmarks)
					item.openNode();
				document.save(o);
			} finally {
				free();
			}
		});
	}

	public void delete() {
		free();
	}

	private void free() {
		List<Closeable> open = new ArrayList<>(sources);
		open.addAll(Arrays.asList(content, doc, out));
		for (Closeable c : open) {
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
				// what is left is freed all the same
			}
		}
		doc = null;
		out = null;
		page = null;
		content = null;
		font = null;
		currentItem = null;
		for (List<?> list : Arrays.asList(fonts, images, pdiDocuments, sources, pdiPages, bookmarks, openBookmarks,
				gstates, actions, items))
			list.clear();
	}

	public void begin_page(float width, float height) throws PDFlibException {
		begin_page_ext(width, height, "");
	}

	/**
	 * A structure item that is current and has no page yet is set over the new page.
	 */
	public void begin_page_ext(float width, float height, String optlist) throws PDFlibException {
		run(() -> {
			PDDocument document = document();
			page = new PDPage(new PDRectangle(width, height));
			document.addPage(page);
			content = new PDPageContentStream(document, page);
			if (currentItem != null && currentItem.getPage() == null)
				currentItem.setPage(page);
		});
	}

	public void end_page() throws PDFlibException {
		end_page_ext("");
	}

	public void end_page_ext(String optlist) throws PDFlibException {
		run(() -> {
			content().close();
			content = null;
		});
	}

	public void set_info(String key, String value) throws PDFlibException {
		PDDocumentInformation info = document().getDocumentInformation();
		switch (key) {
		case "Title":
			info.setTitle(value);
			break;
		case "Author":
			info.setAuthor(value);
			break;
		case "Subject":
			info.setSubject(value);
			break;
		case "Keywords":
			info.setKeywords(value);
			break;
		case "Creator":
			info.setCreator(value);
			break;
		default:
			info.setCustomMetadataValue(key, value);
		}
	}

	// ---- parameters, values and errors

	/**
	 * FontOutline ("Name=file"), SearchPath (a folder for relative font files) and resourcefile (a
	 * resource file with both) take effect; any other key is kept for get_parameter.
	 */
	public void set_parameter(String key, String value) throws PDFlibException {
		switch (key) {
		case "FontOutline":
			fontOutline(value);
			break;
		case "SearchPath":
			searchPath.add(value);
			break;
		case "resourcefile":
			run(() -> resourceFile(value));
			break;
		default:
			// Any unknown key is stored and accepted, whereas PDFlib rejects parameter names it
			// doesn't know.
			parameters.put(key, value);
		}
	}

	public String get_parameter(String key, double modifier) throws PDFlibException {
		// Gives the PDFBox version string, not a PDFlib version.
		if ("version".equals(key))
			return Version.getVersion();
		if (!parameters.containsKey(key))
			throw error(ERR_USAGE, "Unknown parameter '" + key + "'");
		return parameters.get(key);
	}

	private void fontOutline(String entry) {
		int eq = entry.indexOf('=');
		if (eq > 0)
			fontOutlines.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
	}

	/**
	 * First line PS-Resources-1.0, then sections headed FontOutline or SearchPath, one entry a line,
	 * each ended by a line holding ".".
	 */
	private void resourceFile(String filename) throws PDFlibException, IOException {
		List<String> lines = Files.readAllLines(Paths.get(filename));
		if (lines.isEmpty() || !"PS-Resources-1.0".equals(lines.get(0).trim()))
			throw error(ERR_IO, "'" + filename + "' is no resource file");
		String section = null;
		for (String line : lines.subList(1, lines.size())) {
			line = line.trim();
			if (".".equals(line))
				section = null;
			else if (section == null)
				section = line;
			else if ("FontOutline".equals(section))
				fontOutline(line);
			else if ("SearchPath".equals(section))
				searchPath.add(line);
		}
	}

	public void set_value(String key, float value) throws PDFlibException {
		// Any key is stored without a check, whereas PDFlib rejects value names it doesn't know.
		values.put(key, value);
	}

	/**
	 * textx and texty give the text position, leading the one continue_text uses, imagewidth and
	 * imageheight the size in pixels of the image whose handle is the modifier; other keys give
	 * what set_value kept.
	 */
	public float get_value(String key, double modifier) throws PDFlibException {
		switch (key) {
		case "textx":
			return textX;
		case "texty":
			return textY;
		case "leading":
			return leading();
		case "imagewidth":
			return handle(images, (int) modifier, "image").getWidth();
		case "imageheight":
			return handle(images, (int) modifier, "image").getHeight();
		default:
			if (!values.containsKey(key))
				throw error(ERR_USAGE, "Unknown value '" + key + "'");
			return values.get(key);
		}
	}

	public int get_errnum() throws PDFlibException {
		return errnum;
	}

	public String get_errmsg() throws PDFlibException {
		return errmsg;
	}

	// ---- fonts and text

	public int findfont(String fontname, String encoding, int embed) throws PDFlibException {
		return load_font(fontname, encoding, embed != 0 ? "embedding=true" : "");
	}

	/**
	 * A name mapped by FontOutline loads from its TrueType file, embedded; the 14 standard fonts load
	 * by their names unless embedding is asked for. Options: embedding, errorpolicy (return: -1
	 * instead of an exception).
	 */
	public int load_font(String fontname, String encoding, String optlist) throws PDFlibException {
		clearError();
		Map<String, String> options = options(optlist);
		boolean embedding = "true".equals(options.get("embedding"));
		// The encoding argument is used only in the error message, and a FontOutline font is
		// loaded embedded even without embedding=true; PDFlib applies the encoding and honours the
		// embedding option.
		String file = fontOutlines.get(fontname);
		String message = "Font '" + fontname + "' with encoding '" + encoding + "' not found";
		try {
			if (file != null)
				return add(fonts, PDType0Font.load(document(), fontFile(file)));
			for (FontName standard : FontName.values()) {
				if (standard.getName().equals(fontname) && !embedding)
					return add(fonts, new PDType1Font(standard));
				if (standard.getName().equals(fontname))
					message = "Font '" + fontname + "' can't be embedded: no font file";
			}
		} catch (IOException e) {
			message = "Font file '" + file + "' can't be loaded: " + e.getMessage();
		}
		if ("return".equals(options.get("errorpolicy")))
			return failed(ERR_FONT, message);
		throw error(ERR_FONT, message);
	}

	private File fontFile(String name) {
		for (String folder : searchPath) {
			File file = new File(folder, name);
			if (file.isFile())
				return file;
		}
		return new File(name);
	}

	public void setfont(int font, float fontsize) throws PDFlibException {
		this.font = handle(fonts, font, "font");
		this.fontSize = fontsize;
	}

	public void set_text_pos(float x, float y) throws PDFlibException {
		textX = x;
		lineX = x;
		textY = y;
	}

	/**
	 * Writes at the text position, which then moves on by the text's width.
	 */
	public void show(String text) throws PDFlibException {
		run(() -> {
			PDPageContentStream c = content();
			if (font == null)
				throw error(ERR_USAGE, "No font set");
			c.beginText();
			c.setFont(font, fontSize);
			c.newLineAtOffset(textX, textY);
			c.showText(text);
			c.endText();
			textX += width(text, font, fontSize);
		});
	}

	/**
	 * Writes on the next line: back at the line's starting x, down by the leading.
	 */
	public void continue_text(String text) throws PDFlibException {
		textX = lineX;
		textY -= leading();
		show(text);
	}

	private float leading() {
		return values.getOrDefault("leading", fontSize);
	}

	public float stringwidth(String text, int font, float fontsize) throws PDFlibException {
		return call(() -> width(text, handle(fonts, font, "font"), fontsize));
	}

	private static float width(String text, PDFont font, float size) throws IOException {
		return font.getStringWidth(text) / 1000 * size;
	}

	// ---- lines, shapes and colours

	public void moveto(float x, float y) throws PDFlibException {
		run(() -> content().moveTo(x, y));
	}

	public void lineto(float x, float y) throws PDFlibException {
		run(() -> content().lineTo(x, y));
	}

	public void stroke() throws PDFlibException {
		run(() -> content().stroke());
	}

	public void fill() throws PDFlibException {
		run(() -> content().fill());
	}

	public void fill_stroke() throws PDFlibException {
		run(() -> content().fillAndStroke());
	}

	public void setlinewidth(float width) throws PDFlibException {
		run(() -> content().setLineWidth(width));
	}

	public void setlinecap(int linecap) throws PDFlibException {
		run(() -> content().setLineCapStyle(linecap));
	}

	public void setlinejoin(int linejoin) throws PDFlibException {
		run(() -> content().setLineJoinStyle(linejoin));
	}

	public void save() throws PDFlibException {
		run(() -> content().saveGraphicsState());
	}

	public void restore() throws PDFlibException {
		run(() -> content().restoreGraphicsState());
	}

	public void rotate(float phi) throws PDFlibException {
		run(() -> content().transform(Matrix.getRotateInstance(Math.toRadians(phi), 0, 0)));
	}

	/**
	 * fstype fill, stroke or both; colorspace rgb, gray or cmyk.
	 */
	public void setcolor(String fstype, String colorspace, double c1, double c2, double c3, double c4)
			throws PDFlibException {
		// Only rgb, gray and cmyk are known here, and any other colour space throws; PDFlib also
		// takes further colour spaces, such as spot and pattern colours.
		run(() -> {
			PDColor color;
			if ("rgb".equals(colorspace))
				color = new PDColor(new float[] { (float) c1, (float) c2, (float) c3 }, PDDeviceRGB.INSTANCE);
			else if ("gray".equals(colorspace))
				color = new PDColor(new float[] { (float) c1 }, PDDeviceGray.INSTANCE);
			else if ("cmyk".equals(colorspace))
				color = new PDColor(new float[] { (float) c1, (float) c2, (float) c3, (float) c4 },
						PDDeviceCMYK.INSTANCE);
			else
				throw error(ERR_USAGE, "Unknown color space '" + colorspace + "'");
			if (!Arrays.asList("fill", "stroke", "both").contains(fstype))
				throw error(ERR_USAGE, "Unknown type '" + fstype + "'");
			if (!"stroke".equals(fstype))
				content().setNonStrokingColor(color);
			if (!"fill".equals(fstype))
				content().setStrokingColor(color);
		});
	}

	public void setrgbcolor(float red, float green, float blue) throws PDFlibException {
		setcolor("both", "rgb", red, green, blue, 0);
	}

	public void setrgbcolor_fill(float red, float green, float blue) throws PDFlibException {
		setcolor("fill", "rgb", red, green, blue, 0);
	}

	public void setrgbcolor_stroke(float red, float green, float blue) throws PDFlibException {
		setcolor("stroke", "rgb", red, green, blue, 0);
	}

	public void setgray(float gray) throws PDFlibException {
		setcolor("both", "gray", gray, 0, 0, 0);
	}

	/**
	 * Options: opacityfill, opacitystroke, blendmode.
	 */
	public int create_gstate(String optlist) throws PDFlibException {
		Map<String, String> options = options(optlist);
		return call(() -> {
			PDExtendedGraphicsState state = new PDExtendedGraphicsState();
			if (options.containsKey("opacityfill"))
				state.setNonStrokingAlphaConstant(Float.valueOf(options.get("opacityfill")));
			if (options.containsKey("opacitystroke"))
				state.setStrokingAlphaConstant(Float.valueOf(options.get("opacitystroke")));
			if (options.containsKey("blendmode"))
				state.setBlendMode(BlendMode.getInstance(COSName.getPDFName(options.get("blendmode"))));
			return add(gstates, state);
		});
	}

	public void set_gstate(int gstate) throws PDFlibException {
		run(() -> content().setGraphicsStateParameters(handle(gstates, gstate, "graphics state")));
	}

	// ---- images

	public int open_image_file(String imagetype, String filename, String stringparam, int intparam)
			throws PDFlibException {
		return load_image(imagetype, filename, "page".equals(stringparam) ? "page " + intparam : "");
	}

	/**
	 * Type png, jpeg, gif, tiff, bmp or auto; raw and ccitt take the options width, height,
	 * components, bpc, K and invert. A virtual file of the name is read before the disk. -1, with
	 * errnum 1054 when the file is of another type than asked for.
	 */
	public int load_image(String imagetype, String filename, String optlist) throws PDFlibException {
		clearError();
		Map<String, String> options = options(optlist);
		byte[] data;
		try {
			data = read(filename);
		} catch (IOException | InvalidPathException e) {
			return failed(ERR_IO, "Couldn't open image file '" + filename + "': " + e);
		}
		if ("raw".equals(imagetype))
			return call(() -> add(images, raw(data, number(options, "width"), number(options, "height"),
					number(options, "components"), number(options, "bpc"))));
		if ("ccitt".equals(imagetype))
			return call(() -> add(images, ccitt(data, number(options, "width"), number(options, "height"),
					Integer.parseInt(options.getOrDefault("k", "0")), "true".equals(options.get("invert")))));
		return image(imagetype, filename, data, Integer.parseInt(options.getOrDefault("page", "1")));
	}

	/**
	 * From memory: jpeg, raw (1 component gray or 3 rgb, bpc 1 or 8) or ccitt, whose params such as
	 * "/K -1 /BlackIs1 true" become the decode parameters.
	 */
	public int open_image(String imagetype, String source, byte[] data, long length, int width, int height,
			int components, int bpc, String params) throws PDFlibException {
		clearError();
		byte[] bytes = Arrays.copyOf(data, (int) length);
		String decode = params == null ? "" : params;
		Matcher k = Pattern.compile("/K\\s+(-?\\d+)").matcher(decode);
		if ("raw".equals(imagetype))
			return call(() -> add(images, raw(bytes, width, height, components, bpc)));
		if ("ccitt".equals(imagetype))
			return call(() -> add(images, ccitt(bytes, width, height, k.find() ? Integer.parseInt(k.group(1)) : 0,
					decode.contains("/BlackIs1 true"))));
		return image(imagetype, source, bytes, 1);
	}

	private int image(String imagetype, String filename, byte[] data, int pageNumber) throws PDFlibException {
		String format = format(data);
		if (format == null)
			return failed(ERR_IMAGE, "Image file '" + filename + "' is of an unknown format");
		if (!"auto".equals(imagetype) && !format.equals(imagetype))
			return failed(ERR_IMAGE_TYPE, "Image file '" + filename + "' is no " + imagetype + " file");
		PDDocument document = document();
		try {
			if ("jpeg".equals(format))
				return add(images, JPEGFactory.createFromByteArray(document, data));
			ImageReader reader = ImageIO.getImageReadersByFormatName(format).next();
			try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
				reader.setInput(in);
				return add(images, LosslessFactory.createFromImage(document, colouredBilevelAsRgb(reader.read(pageNumber - 1))));
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			return failed(ERR_IMAGE, "Couldn't read image file '" + filename + "': " + e);
		}
	}

	/**
	 * PDFBox takes every image of 1 bit a pixel as gray: one whose palette holds a colour is drawn
	 * in RGB first.
	 */
	private static BufferedImage colouredBilevelAsRgb(BufferedImage image) {
		if (image.getColorModel().getPixelSize() != 1 || !(image.getColorModel() instanceof IndexColorModel))
			return image;
		IndexColorModel palette = (IndexColorModel) image.getColorModel();
		for (int i = 0; i < palette.getMapSize(); i++)
			if (palette.getRed(i) != palette.getGreen(i) || palette.getGreen(i) != palette.getBlue(i)) {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, null);
				return rgb;
			}
		return image;
	}

	private static String format(byte[] data) {
		String head = new String(data, 0, Math.min(data.length, 4), StandardCharsets.ISO_8859_1);
		if (head.startsWith("\u0089PNG"))
			return "png";
		if (head.startsWith("\u00FF\u00D8"))
			return "jpeg";
		if (head.startsWith("GIF8"))
			return "gif";
		if (head.equals("II*\0") || head.equals("MM\0*"))
			return "tiff";
		if (head.startsWith("BM"))
			return "bmp";
		return null;
	}

	private PDImageXObject raw(byte[] data, int width, int height, int components, int bpc) throws Exception {
		PDColorSpace space = components == 3 ? PDDeviceRGB.INSTANCE : PDDeviceGray.INSTANCE;
		return new PDImageXObject(document(), new ByteArrayInputStream(data), null, width, height, bpc, space);
	}

	private PDImageXObject ccitt(byte[] data, int width, int height, int k, boolean blackIs1) throws Exception {
		PDImageXObject image = new PDImageXObject(document(), new ByteArrayInputStream(data),
				COSName.CCITTFAX_DECODE, width, height, 1, PDDeviceGray.INSTANCE);
		COSDictionary parameters = new COSDictionary();
		parameters.setInt(COSName.K, k);
		parameters.setInt(COSName.COLUMNS, width);
		parameters.setInt(COSName.ROWS, height);
		parameters.setBoolean(COSName.BLACK_IS_1, blackIs1);
		image.getCOSObject().setItem(COSName.DECODE_PARMS, parameters);
		return image;
	}

	/**
	 * One pixel takes scale points.
	 */
	public void place_image(int image, float x, float y, float scale) throws PDFlibException {
		drawImage(image, x, y, scale, scale);
	}

	/**
	 * Option: scale, one factor for both directions or one for x and one for y; 1 when not given.
	 */
	public void fit_image(int image, float x, float y, String optlist) throws PDFlibException {
		// Only the scale option is read; PDFlib's other fitting options, such as boxsize,
		// fitmethod, position and orientate, have no effect here.
		String[] scale = options(optlist).getOrDefault("scale", "1").trim().split("\\s+");
		run(() -> drawImage(image, x, y, Float.parseFloat(scale[0]), Float.parseFloat(scale[scale.length - 1])));
	}

	private void drawImage(int image, float x, float y, float scaleX, float scaleY) throws PDFlibException {
		run(() -> {
			PDImageXObject i = handle(images, image, "image");
			content().drawImage(i, x, y, i.getWidth() * scaleX, i.getHeight() * scaleY);
		});
	}

	public void close_image(int image) throws PDFlibException {
		close(images, image, "image");
	}

	public void create_pvf(String filename, byte[] data, String optlist) throws PDFlibException {
		virtualFiles.put(filename, data);
	}

	public int delete_pvf(String filename) throws PDFlibException {
		return virtualFiles.remove(filename) != null ? 1 : -1;
	}

	private byte[] read(String filename) throws IOException {
		byte[] data = virtualFiles.get(filename);
		return data != null ? data : Files.readAllBytes(Paths.get(filename));
	}

	// ---- imported PDF pages

	public int open_pdi(String filename, String optlist, int reserved) throws PDFlibException {
		return open_pdi_document(filename, optlist);
	}

	/**
	 * -1 when the document can't be read, with errnum 3204 when it is encrypted.
	 */
	public int open_pdi_document(String filename, String optlist) throws PDFlibException {
		clearError();
		try {
			PDDocument source = Loader.loadPDF(read(filename));
			sources.add(source);
			// Every encrypted document is refused and no password is tried, whereas PDFlib can
			// open a protected document when the password is given in the option list.
			if (!source.isEncrypted())
				return add(pdiDocuments, source);
		} catch (InvalidPasswordException e) {
			// protected, as is an encrypted document that opens without a password
		} catch (IOException | InvalidPathException e) {
			return failed(ERR_IO, "Couldn't open PDF file '" + filename + "': " + e.getMessage());
		}
		return failed(ERR_PROTECTED, "PDF file '" + filename + "' is protected");
	}

	/**
	 * Page n counting from 1; -1 with errnum 4100 for a page the document doesn't have.
	 */
	public int open_pdi_page(int doc, int pagenumber, String optlist) throws PDFlibException {
		clearError();
		PDDocument source = handle(pdiDocuments, doc, "PDI document");
		if (pagenumber < 1 || pagenumber > source.getNumberOfPages())
			return failed(ERR_PAGE, "Page " + pagenumber + " of the PDI document doesn't exist");
		return call(() -> add(pdiPages, new LayerUtility(document()).importPageAsForm(source, pagenumber - 1)));
	}

	public void place_pdi_page(int page, float x, float y, float sx, float sy) throws PDFlibException {
		run(() -> {
			PDPageContentStream c = content();
			c.saveGraphicsState();
			c.transform(new Matrix(sx, 0, 0, sy, x, y));
			c.drawForm(handle(pdiPages, page, "PDI page"));
			c.restoreGraphicsState();
		});
	}

	/**
	 * At x, y at the page's own size.
	 */
	public void fit_pdi_page(int page, float x, float y, String optlist) throws PDFlibException {
		// The option list is ignored, so PDFlib's fitting options, such as scale, boxsize and
		// fitmethod, have no effect and the page is always drawn at its own size.
		place_pdi_page(page, x, y, 1, 1);
	}

	public float get_pdi_value(String key, int doc, int page, int reserved) throws PDFlibException {
		handle(pdiDocuments, doc, "PDI document");
		PDRectangle box = handle(pdiPages, page, "PDI page").getBBox();
		if ("width".equals(key))
			return box.getWidth();
		if ("height".equals(key))
			return box.getHeight();
		throw error(ERR_USAGE, "Unknown key '" + key + "'");
	}

	/**
	 * The paths pages[i]/width and pages[i]/height, page i counting from 0.
	 */
	public double pcos_get_number(int doc, String path) throws PDFlibException {
		// Only these two paths are known; pCOS in PDFlib accepts many other paths, and those throw
		// here.
		Matcher m = Pattern.compile("pages\\[(\\d+)\\]/(width|height)").matcher(path);
		if (!m.matches())
			throw error(ERR_USAGE, "Unknown pCOS path '" + path + "'");
		PDDocument source = handle(pdiDocuments, doc, "PDI document");
		return call(() -> {
			PDRectangle box = source.getPage(Integer.parseInt(m.group(1))).getMediaBox();
			return "width".equals(m.group(2)) ? box.getWidth() : box.getHeight();
		});
	}

	public void close_pdi_page(int page) throws PDFlibException {
		close(pdiPages, page, "PDI page");
	}

	public void close_pdi(int doc) throws PDFlibException {
		close(pdiDocuments, doc, "PDI document");
	}

	public void close_pdi_document(int doc) throws PDFlibException {
		close_pdi(doc);
	}

	// ---- bookmarks, notes, annotations and actions

	public int add_bookmark(String text, int parent, int open) throws PDFlibException {
		return create_bookmark(text, "parent=" + parent + (open != 0 ? " open=true" : ""));
	}

	/**
	 * Options: parent (a bookmark id, 0 for the top level) and open. The bookmark points at the
	 * current page.
	 */
	public int create_bookmark(String text, String optlist) throws PDFlibException {
		Map<String, String> options = options(optlist);
		return call(() -> {
			int parent = Integer.parseInt(options.getOrDefault("parent", "0"));
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(text);
			if (page != null) {
				PDPageFitDestination destination = new PDPageFitDestination();
				destination.setPage(page);
				item.setDestination(destination);
			}
			if (parent == 0)
				outline().addLast(item);
			else
				handle(bookmarks, parent - 1, "bookmark").addLast(item);
			if ("true".equals(options.get("open")))
				openBookmarks.add(item);
			bookmarks.add(item);
			return bookmarks.size();
		});
	}

	private PDDocumentOutline outline() throws PDFlibException {
		PDDocumentCatalog catalog = document().getDocumentCatalog();
		if (catalog.getDocumentOutline() == null)
			catalog.setDocumentOutline(new PDDocumentOutline());
		return catalog.getDocumentOutline();
	}

	public void add_note(float llx, float lly, float urx, float ury, String contents, String title, String icon,
			int open) throws PDFlibException {
		run(() -> {
			PDAnnotationText note = new PDAnnotationText();
			note.setName(icon);
			note.setOpen(open != 0);
			annotate(note, llx, lly, urx, ury, contents, title);
		});
	}

	/**
	 * Types Text, Square, Line, Ink and Link. Options: contents, title, iconname, open, annotcolor,
	 * interiorcolor ({rgb r g b}), opacity, locked, linewidth, endingstyles, line, polylinelist and
	 * action ({activate N}).
	 */
	public void create_annotation(float llx, float lly, float urx, float ury, String type, String optlist)
			throws PDFlibException {
		Map<String, String> options = options(optlist);
		run(() -> {
			PDAnnotation annotation;
			if ("Text".equals(type)) {
				PDAnnotationText text = new PDAnnotationText();
				text.setName(options.get("iconname"));
				text.setOpen("true".equals(options.get("open")));
				annotation = text;
			} else if ("Square".equals(type)) {
				annotation = new PDAnnotationSquare();
			} else if ("Line".equals(type)) {
				PDAnnotationLine line = new PDAnnotationLine();
				line.setLine(numbers(options.get("line")));
				String[] endings = options.getOrDefault("endingstyles", "none none").split("\\s+");
				line.setStartPointEndingStyle(ending(endings[0]));
				line.setEndPointEndingStyle(ending(endings[1]));
				annotation = line;
			} else if ("Ink".equals(type)) {
				List<float[]> paths = new ArrayList<>();
				for (String path : options.get("polylinelist").split("}"))
					if (!path.isBlank())
						paths.add(numbers(path));
				PDAnnotationInk ink = new PDAnnotationInk();
				ink.setInkList(paths.toArray(new float[0][]));
				annotation = ink;
			} else if ("Link".equals(type)) {
				PDAnnotationLink link = new PDAnnotationLink();
				if (options.containsKey("action"))
					link.setAction(handle(actions,
							Integer.parseInt(options.get("action").replace("activate", "").trim()), "action"));
				annotation = link;
			} else {
				// Types other than the five above throw here, whereas PDFlib accepts further
				// annotation types, such as Circle, Highlight and FileAttachment.
				throw error(ERR_USAGE, "Unknown annotation type '" + type + "'");
			}
			if (options.containsKey("annotcolor"))
				annotation.setColor(color(options.get("annotcolor")));
			if (options.containsKey("interiorcolor"))
				annotation.getCOSObject().setItem(COSName.IC, color(options.get("interiorcolor")).toCOSArray());
			if (options.containsKey("opacity"))
				annotation.getCOSObject().setFloat(COSName.CA, Float.parseFloat(options.get("opacity")));
			if (options.containsKey("linewidth")) {
				PDBorderStyleDictionary border = new PDBorderStyleDictionary();
				border.setWidth(Float.parseFloat(options.get("linewidth")));
				annotation.getCOSObject().setItem(COSName.BS, border);
			}
			annotation.setLocked("true".equals(options.get("locked")));
			annotate(annotation, llx, lly, urx, ury, options.get("contents"), options.get("title"));
		});
	}

	private void annotate(PDAnnotation annotation, float llx, float lly, float urx, float ury, String contents,
			String title) throws Exception {
		content();
		annotation.setRectangle(new PDRectangle(llx, lly, urx - llx, ury - lly));
		annotation.setContents(contents);
		annotation.getCOSObject().setString(COSName.T, title);
		page.getAnnotations().add(annotation);
	}

	private static String ending(String style) {
		return "openarrow".equals(style) ? PDAnnotationLine.LE_OPEN_ARROW : PDAnnotationLine.LE_NONE;
	}

	private static PDColor color(String value) {
		return new PDColor(numbers(value.replace("rgb", "")), PDDeviceRGB.INSTANCE);
	}

	/**
	 * Type URI with the option url.
	 */
	public int create_action(String type, String optlist) throws PDFlibException {
		// Only URI actions exist here, whereas PDFlib also creates other action types, such as
		// GoTo, Launch and JavaScript.
		if (!"URI".equals(type))
			throw error(ERR_USAGE, "Unknown action type '" + type + "'");
		PDActionURI action = new PDActionURI();
		action.setURI(options(optlist).get("url"));
		return add(actions, action);
	}

	// ---- PDF/A: output intent and structure items

	/**
	 * sRGB, as the output intent.
	 */
	public int load_iccprofile(String profilename, String optlist) throws PDFlibException {
		// Only the name sRGB is known and any other profile throws. The option list is ignored,
		// the profile always becomes the output intent, and 0 is returned as the handle. PDFlib
		// loads profiles from files and sets an output intent only when the options ask for one.
		if (!"sRGB".equals(profilename))
			throw error(ERR_IO, "ICC profile '" + profilename + "' not found");
		PDDocument document = document();
		return call(() -> {
			byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
			PDOutputIntent intent = new PDOutputIntent(document, new ByteArrayInputStream(profile));
			intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
			intent.setInfo("sRGB IEC61966-2.1");
			intent.setRegistryName("http://www.color.org");
			document.getDocumentCatalog().addOutputIntent(intent);
			return 0;
		});
	}

	/**
	 * A structure element of the type, with the option Title, under the current item; the document
	 * is then tagged.
	 */
	public int begin_item(String tag, String optlist) throws PDFlibException {
		PDDocumentCatalog catalog = document().getDocumentCatalog();
		if (catalog.getStructureTreeRoot() == null) {
			catalog.setStructureTreeRoot(new PDStructureTreeRoot());
			PDMarkInfo mark = new PDMarkInfo();
			mark.setMarked(true);
			catalog.setMarkInfo(mark);
		}
		PDStructureNode parent = currentItem != null ? currentItem : catalog.getStructureTreeRoot();
		PDStructureElement item = new PDStructureElement(tag, parent);
		item.setTitle(options(optlist).get("title"));
		parent.appendKid(item);
		currentItem = item;
		return add(items, item);
	}

	public void end_item(int id) throws PDFlibException {
		PDStructureNode parent = handle(items, id, "open structure item").getParent();
		items.set(id, null);
		currentItem = parent instanceof PDStructureElement ? (PDStructureElement) parent : null;
	}

	public void activate_item(int id) throws PDFlibException {
		currentItem = handle(items, id, "open structure item");
	}

	// ---- helpers

	private PDDocument document() throws PDFlibException {
		if (doc == null)
			throw error(ERR_USAGE, "No document is open");
		return doc;
	}

	private PDPageContentStream content() throws PDFlibException {
		if (content == null)
			throw error(ERR_USAGE, "No page is open");
		return content;
	}

	private static <T> int add(List<T> list, T item) {
		list.add(item);
		return list.size() - 1;
	}

	private <T> T handle(List<T> list, int handle, String what) throws PDFlibException {
		T item = handle >= 0 && handle < list.size() ? list.get(handle) : null;
		if (item == null)
			throw error(ERR_USAGE, "Invalid " + what + " handle " + handle);
		return item;
	}

	private <T> void close(List<T> list, int handle, String what) throws PDFlibException {
		handle(list, handle, what);
		list.set(handle, null);
	}

	private static int number(Map<String, String> options, String key) {
		return Integer.parseInt(options.get(key));
	}

	private static float[] numbers(String text) {
		List<Float> list = new ArrayList<>();
		for (String word : text.split("[\\s{}]+"))
			if (!word.isEmpty())
				list.add(Float.valueOf(word));
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	/**
	 * An option list holds "key=value" or "key value" words; a value may be a {braced list}, whose
	 * outer braces are dropped. Keys come out in lower case.
	 */
	private static Map<String, String> options(String optlist) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean started = false;
		int depth = 0;
		for (char c : (optlist == null ? " " : optlist + " ").toCharArray()) {
			if (depth == 0 && (c == '=' || Character.isWhitespace(c))) {
				if (started)
					words.add(word.toString());
				word.setLength(0);
				started = false;
			} else {
				started = true;
				if (!(c == '{' && depth++ == 0 || c == '}' && --depth == 0))
					word.append(c);
			}
		}
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < words.size(); i += 2)
			options.put(words.get(i).toLowerCase(), words.get(i + 1));
		return options;
	}

	private void clearError() {
		errnum = 0;
		errmsg = "";
	}

	private int failed(int number, String message) {
		errnum = number;
		errmsg = message;
		return -1;
	}

	private PDFlibException error(int number, String message) {
		failed(number, message);
		return new PDFlibException(message);
	}

	private <T> T call(Work<T> work) throws PDFlibException {
		try {
			return work.run();
		} catch (PDFlibException e) {
			throw e;
		} catch (Exception e) {
			throw error(ERR_USAGE, String.valueOf(e.getMessage() != null ? e.getMessage() : e));
		}
	}

	private void run(Step step) throws PDFlibException {
		call(() -> {
			step.run();
			return null;
		});
	}
}
