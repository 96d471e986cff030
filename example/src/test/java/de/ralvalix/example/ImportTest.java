/*
 * Checks images from files and memory and pages imported from other PDFs across the driver
 * classes. makeFiles builds the shared inputs once: a PNG, a two-colour indexed PNG, a two-page
 * TIFF and a two-page PDF. Each test draws through Drivers.write or a loaded driver and reads the
 * result back with PDFBox. pdflib3 is expected to import no PDF pages, and its import calls are
 * checked as no-ops.
 */
package de.ralvalix.example;

import static de.ralvalix.example.Drivers.load;
import static de.ralvalix.example.Drivers.newFile;
import static de.ralvalix.example.Drivers.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Images from files and memory, and imported PDF pages.
 */
class ImportTest {
	/**
	 * Made once in makeFiles and shared by every test; newFile marks each for deletion on exit.
	 */
	private static File png;
	private static File redWhitePng;
	private static File tiff;
	private static File twoPages;

	@BeforeAll
	static void makeFiles() throws Exception {
		png = newFile(".png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		redWhitePng = newFile(".png");
		// The palette's red entries are both 255 while green and blue run 0 then 255, so index 0
		// is red and index 1 white.
		byte[] on = { (byte) 255, (byte) 255 };
		BufferedImage redWhite = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_BINARY,
				new IndexColorModel(1, 2, on, new byte[] { 0, (byte) 255 }, new byte[] { 0, (byte) 255 }));
		Graphics2D white = redWhite.createGraphics();
		white.setColor(Color.WHITE);
		// Columns 5 to 9 turn white and columns 0 to 4 stay red, which the checks of pixels (0, 0)
		// and (9, 0) rely on.
		white.fillRect(5, 0, 5, 10);
		ImageIO.write(redWhite, "png", redWhitePng);
		tiff = newFile(".tif");
		// Two grayscale pages, 8 × 8 then 16 × 4, so that a page option can be seen to pick the
		// second.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			writer.writeToSequence(new IIOImage(new BufferedImage(16, 4, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			writer.endWriteSequence();
		}
		// Page sizes 300 × 400 and 500 × 600; the first one's width is what the import tests
		// check.
		twoPages = pdf(null, new PDRectangle(300, 400), new PDRectangle(500, 600));
	}

	/**
	 * Writes a PDF with one page per rectangle, none when no rectangle is given, encrypted when a
	 * policy is passed.
	 */
	private static File pdf(StandardProtectionPolicy protection, PDRectangle... pages) throws Exception {
		File file = newFile(".pdf");
		try (PDDocument doc = new PDDocument()) {
			for (PDRectangle box : pages)
				doc.addPage(new PDPage(box));
			if (protection != null)
				doc.protect(protection);
			doc.save(file);
		}
		return file;
	}

	/**
	 * The first page's XObjects in the order PDFBox lists their names.
	 */
	private static List<PDXObject> xobjects(PDDocument doc) throws Exception {
		PDResources resources = doc.getPage(0).getResources();
		List<PDXObject> found = new ArrayList<>();
		for (COSName name : resources.getXObjectNames())
			found.add(resources.getXObject(name));
		return found;
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void placesImagesFromFilesAndMemory(String driver) throws Exception {
		BufferedImage bilevel = new BufferedImage(16, 2, BufferedImage.TYPE_BYTE_BINARY);
		byte[] ccitt;
		// CCITTFactory encodes the all-zero 16 × 2 bilevel image in a scratch document; the raw
		// stream gives the still-encoded bytes to hand to openImage.
		try (PDDocument scratch = new PDDocument()) {
			ccitt = CCITTFactory.createFromImage(scratch, bilevel).getCOSObject().createRawInputStream().readAllBytes();
		}
		try (PDDocument doc = write(driver, pdf -> {
			int image = pdf.openImageFile("png", png.getPath(), "", 0);
			pdf.placeImage(image, 10, 10, 2, 2);
			pdf.closeImage(image);
			// The page option with value 2 picks the TIFF's second page, which is why 16x4 appears
			// in the sizes.
			pdf.placeImage(pdf.openImageFile("tiff", tiff.getPath(), "page", 2), 100, 10, 1, 1);
			// Six bytes for 3 × 2 pixels with one 8-bit component; the second byte, 127, is the
			// sample read back at (1, 0).
			pdf.placeImage(pdf.openImage("raw", "memory", new byte[] { 0, 127, (byte) 255, 0, 1, 2 }, 6, 3, 2, 1, 8, ""),
					200, 10, 1, 1);
			// The params string is expected to end up in DecodeParms as K -1 and BlackIs1 true.
			pdf.placeImage(pdf.openImage("ccitt", "memory", ccitt, ccitt.length, 16, 2, 1, 1, "/K -1 /BlackIs1 true"),
					300, 10, 1, 1);
			// auto leaves the type to the driver; this is the red and white image, the only one 10
			// pixels wide.
			pdf.placeImage(pdf.openImageFile("auto", redWhitePng.getPath(), "", 0), 300, 300, 3, 3);
		})) {
			List<String> sizes = new ArrayList<>();
			for (PDXObject xobject : xobjects(doc)) {
				PDImageXObject image = (PDImageXObject) xobject;
				sizes.add(image.getWidth() + "x" + image.getHeight());
				if (image.getWidth() == 3)
					assertEquals(127, image.getImage().getRaster().getSample(1, 0, 0));
				if (image.getWidth() == 16 && image.getHeight() == 2) {
					COSDictionary parameters = image.getCOSObject().getCOSDictionary(COSName.DECODE_PARMS);
					assertEquals(-1, parameters.getInt(COSName.K));
					assertTrue(parameters.getBoolean(COSName.BLACK_IS_1, false));
					// With BlackIs1 set, the all-zero source is expected to read back white.
					assertEquals(0xFFFFFFFF, image.getImage().getRGB(0, 0));
				}
				if (image.getWidth() == 10) {
					assertEquals(0xFFFF0000, image.getImage().getRGB(0, 0));
					assertEquals(0xFFFFFFFF, image.getImage().getRGB(9, 0));
				}
			}
			// One XObject per placed image, in placing order; the first image still counts though
			// closed after placing.
			assertEquals(List.of("20x10", "16x4", "3x2", "16x2", "10x10"), sizes);
			assertTrue(Drivers.operators(doc.getPage(0)).contains("Do"));
		}
	}

	@Test
	void pdflib7PlacesImagesWithTwoScales() throws Exception {
		try (PDDocument doc = write("pdflib7",
				pdf -> pdf.placeImage(pdf.openImageFile("png", png.getPath(), "", 0), 10, 10, 2, 3))) {
			List<Object> tokens = new PDFStreamParser(doc.getPage(0)).parse();
			List<Float> matrix = new ArrayList<>();
			// The six operands before the first cm are its matrix: 20 × 2 = 40 wide, 10 × 3 = 30
			// high, moved to (10, 10).
			int cm = tokens.indexOf(Operator.getOperator("cm"));
			for (Object operand : tokens.subList(cm - 6, cm))
				matrix.add(((COSNumber) operand).floatValue());
			assertEquals(List.of(40f, 0f, 0f, 30f, 10f, 10f), matrix);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void imageOfOtherTypeOrMissingFails(String driver) throws Exception {
		write(driver, pdf -> {
			// A PNG opened as jpeg: pdflib7 is expected to retry as auto and hand back a handle,
			// the others a negative value.
			int retried = pdf.openImageFile("jpeg", png.getPath(), "", 0);
			assertEquals(driver.equals("pdflib7"), retried >= 0, "retried as auto");
			// A missing file gives -1 from every driver rather than an exception.
			assertEquals(-1, pdf.openImageFile("png", png.getPath() + ".missing", "", 0));
		});
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib5", "pdflib6", "pdflib7" })
	void placesImportedPage(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			int source = pdf.openPdi(null, twoPages.getPath(), "", 0);
			// Page numbers count from 1, so this is the 300 × 400 page.
			int page = pdf.openPdiPage(source, 1, "");
			assertEquals(300, pdf.getPdiValue("width", source, page, 0));
			assertEquals(400, pdf.getPdiValue("height", source, page, 0));
			pdf.placePdiPage(page, 10, 20, 1, 1);
			pdf.closePdiPage(page);
			pdf.closePdi(source);
		})) {
			// The imported page becomes a form XObject whose box keeps the source page's width.
			PDFormXObject form = (PDFormXObject) xobjects(doc).get(0);
			assertEquals(300, form.getBBox().getWidth());
		}
	}

	@Test
	void pdflib3ImportsNothing() throws Exception {
		try (PDDocument doc = write("pdflib3", pdf -> {
			// pdflib3's import calls return -1 or 0, and placing and closing with handle 0 must
			// not throw.
			assertEquals(-1, pdf.openPdi(null, twoPages.getPath(), "", 0));
			assertEquals(-1, pdf.openPdiPage(0, 1, ""));
			assertEquals(0, pdf.getPdiValue("width", 0, 0, 0));
			pdf.placePdiPage(0, 0, 0, 1, 1);
			pdf.closePdiPage(0);
			pdf.closePdi(0);
		})) {
			assertTrue(xobjects(doc).isEmpty());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib5", "pdflib6", "pdflib7" })
	void missingBrokenOrProtectedPdfFails(String driver) throws Exception {
		IPdf pdf = load(driver);
		pdf.openFile(newFile(".pdf").getPath());
		File broken = newFile(".pdf");
		Files.writeString(broken.toPath(), "no PDF");
		File protectedPdf = pdf(new StandardProtectionPolicy("owner", "user", new AccessPermission()),
				PDRectangle.A4);
		// The message quotes the path as given and ends with a number in parentheses.
		assertTrue(assertThrows(PDFException.class, () -> pdf.openPdi(null, "missing.pdf", "", 0)).getMessage()
				.matches("Couldn't open PDF file 'missing.pdf'.* \\(\\d+\\)"));
		assertTrue(assertThrows(PDFException.class, () -> pdf.openPdi(null, broken.getPath(), "", 0)).getMessage()
				.startsWith("Couldn't open PDF file"));
		// The protected file's message differs: pdflib7 gives its own text, the other two name the
		// file and a number.
		assertEquals(driver.equals("pdflib7") ? "The PDF document is protected and can't be imported."
				: "PDF file '" + protectedPdf + "' is protected (3204)",
				assertThrows(PDFException.class, () -> pdf.openPdi(null, protectedPdf.getPath(), "", 0)).getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib5", "pdflib6", "pdflib7" })
	void pageBeyondTheEnd(String driver) throws Exception {
		IPdf pdf = load(driver);
		pdf.openFile(newFile(".pdf").getPath());
		// Page 3 of the two-page file gives -1 from every driver.
		assertEquals(-1, pdf.openPdiPage(pdf.openPdi(null, twoPages.getPath(), "", 0), 3, ""));
		// With no pages at all, pdflib5 still returns -1, while the others throw.
		int empty = pdf.openPdi(null, pdf(null).getPath(), "", 0);
		if (driver.equals("pdflib5"))
			assertEquals(-1, pdf.openPdiPage(empty, 1, ""));
		else
			assertTrue(assertThrows(PDFException.class, () -> pdf.openPdiPage(empty, 1, "")).getMessage()
					.endsWith("doesn't exist (4100)"));
	}

	@Test
	void pdflib7GetPdiValueTakesWidthAndHeightOnly() throws Exception {
		IPdf pdf = load("pdflib7");
		pdf.openFile(newFile(".pdf").getPath());
		int source = pdf.openPdi(null, twoPages.getPath(), "", 0);
		int page = pdf.openPdiPage(source, 1, "");
		// pdflib7 is expected to refuse the key rotate with this message.
		assertEquals("Key rotate not allowed in getPdiValue",
				assertThrows(PDFException.class, () -> pdf.getPdiValue("rotate", source, page, 0)).getMessage());
	}
}
