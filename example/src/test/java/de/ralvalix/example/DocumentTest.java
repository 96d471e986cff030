/*
 * Checks document-level behaviour across the four driver classes and where they differ: loading by
 * class name with feature flags, info fields and pages, failing file opens, text positions, line
 * and colour operators, bookmarks, transparency and the compatibility probes. Each test loads
 * drivers by simple class name in de.ralvalix.pdf and inspects the written file with PDFBox.
 */
package de.ralvalix.example;

import static de.ralvalix.example.Drivers.load;
import static de.ralvalix.example.Drivers.newFile;
import static de.ralvalix.example.Drivers.operators;
import static de.ralvalix.example.Drivers.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;
import de.ralvalix.pdf.PdfDriverFeature;
import de.ralvalix.pdf.pdflib7;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Version;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Loading, documents, text, lines and colours, bookmarks, transparency and the compatibility
 * probes.
 */
class DocumentTest {

	@ParameterizedTest
	@CsvSource({ "pdflib3,''", "pdflib5,TRANSPARENCY", "pdflib6,TRANSPARENCY",
			"pdflib7,TRANSPARENCY OLD_STYLE_JPEG_COMPRESSION PDF_ANNOTATIONS" })
	void loadsByClassName(String driver, String features) throws Exception {
		IPdf pdf = load(driver);
		assertEquals("de.ralvalix.pdf." + driver, pdf.getImplementationName());
		// The tests expect the version to be "PDFlib " followed by the PDFBox version in use.
		assertEquals("PDFlib " + Version.getVersion(), pdf.getVersion());
		for (PdfDriverFeature feature : PdfDriverFeature.values())
			assertEquals(features.contains(feature.name()), pdf.isSupported(feature), feature.name());
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void writesDocumentWithInfoAndPages(String driver) throws Exception {
		IPdf pdf = load(driver);
		File file = newFile(".pdf");
		// A successful open returns 1 here; Drivers.write only checks that it is not -1.
		assertEquals(1, pdf.openFile(file.getPath()));
		pdf.setInfo("Title", "Jobs");
		pdf.setInfo("Department", "Archive");
		pdf.setParameter("SearchPath", file.getParent());
		pdf.setValue("leading", 14);
		// getValue reads back the leading value just set.
		assertEquals(14f, pdf.getValue("leading", 0));
		for (int i = 0; i < 3; i++) {
			pdf.beginPage(300, 400, "");
			pdf.endPage("");
		}
		pdf.close();
		pdf.delete();
		try (PDDocument doc = Loader.loadPDF(file)) {
			assertEquals(3, doc.getNumberOfPages());
			// getPage is zero-based, so index 2 is the third of the three pages begun above.
			assertEquals(300, doc.getPage(2).getMediaBox().getWidth());
			assertEquals("Jobs", doc.getDocumentInformation().getTitle());
			assertEquals("Archive", doc.getDocumentInformation().getCustomMetadataValue("Department"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void openFileIntoMissingFolderFails(String driver) throws Exception {
		IPdf pdf = load(driver);
		// A path inside folders that don't exist, so the file can't be created.
		String file = new File(newFile(".pdf").getParent(), "no/such/folder.pdf").getPath();
		// pdflib7 throws with the path and a number in parentheses in its message; the others
		// return -1.
		if (driver.equals("pdflib7"))
			assertTrue(assertThrows(PDFException.class, () -> pdf.openFile(file)).getMessage()
					.matches("Couldn't open PDF file .*folder.pdf.* \\(\\d+\\)"));
		else
			assertEquals(-1, pdf.openFile(file));
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void showsAndContinuesText(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			int font = pdf.findFont("#DEFAULT_FONT#", "unicode", 0);
			pdf.setFont(font, 12);
			pdf.setTextPos(50, 700);
			pdf.show("Hello");
			float width = pdf.stringWidth("Hello", font, 12);
			// The default font resolves to Courier (asserted below), whose glyphs are 600 units of
			// 1000 wide: 5 × 0.6 × 12 = 36.
			assertEquals(36, width, 0.01);
			assertEquals(50 + width, pdf.getValue("textx", 0), 0.01);
			// continueText starts a new line at the x of setTextPos, one leading down; World has
			// the same width as Hello, so textx again ends at 50 + 36 and texty drops from 700 to
			// 688.
			pdf.continueText("World");
			assertEquals(50 + width, pdf.getValue("textx", 0), 0.01);
			assertEquals(688, pdf.getValue("texty", 0), 0.01);
		})) {
			assertEquals("Hello\nWorld", new PDFTextStripper().getText(doc).trim());
			PDResources resources = doc.getPage(0).getResources();
			assertEquals("Courier", resources.getFont(resources.getFontNames().iterator().next()).getName());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void fontThatCannotBeLoadedFails(String driver) throws Exception {
		IPdf pdf = load(driver);
		pdf.openFile(newFile(".pdf").getPath());
		// The message must name the font that failed.
		assertTrue(assertThrows(PDFException.class, () -> pdf.findFont("No Such Font", "winansi", 0)).getMessage()
				.contains("No Such Font"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void drawsLinesShapesAndColours(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			pdf.save();
			pdf.rotate(30);
			pdf.setLineWidth(2);
			pdf.setLineCap(1);
			pdf.setLineJoin(2);
			// Three colour calls in a row, so each colour operator shows up; the test only checks
			// which operators and names occur, not their order or values.
			pdf.setColor("both", "rgb", 1, 0, 0, 0);
			pdf.setRGBColor(0, 1, 0);
			pdf.setRGBColorStroke(0, 0, 1);
			pdf.moveTo(10, 10);
			pdf.lineTo(100, 100);
			pdf.stroke();
			pdf.moveTo(10, 10);
			pdf.lineTo(100, 10);
			pdf.lineTo(100, 100);
			pdf.fill();
			pdf.moveTo(10, 10);
			pdf.lineTo(10, 100);
			pdf.lineTo(100, 100);
			pdf.fillStroke();
			pdf.restore();
		})) {
			assertTrue(operators(doc.getPage(0))
					.containsAll(Arrays.asList("q", "cm", "w", "J", "j", "DeviceRGB", "cs", "sc", "CS", "SC", "m", "l", "S",
					"f", "B", "Q")));
		}
	}

	@ParameterizedTest
	@CsvSource({ "pdflib5,fill,gray,DeviceGray,cs", "pdflib6,stroke,cmyk,DeviceCMYK,CS", "pdflib7,both,cmyk,DeviceCMYK,cs" })
	void setsColourSpaces(String driver, String type, String space, String name, String operator) throws Exception {
		// Each driver is checked with one fill type and colour space; fill is expected to produce
		// lower-case cs, stroke upper-case CS.
		try (PDDocument doc = write(driver, pdf -> pdf.setColor(type, space, 0.5f, 0.5f, 0.5f, 0.5f))) {
			assertTrue(operators(doc.getPage(0)).containsAll(Arrays.asList(name, operator)));
		}
	}

	@ParameterizedTest
	@CsvSource({ "fill,rgb,Only both and stroke in pdflib3.setColor supported.",
			"both,gray,Only rgb as colorspace supported." })
	void pdflib3RefusesOtherColours(String type, String space, String message) throws Exception {
		// pdflib3 refuses any type but both and stroke, and any colour space but rgb, with these
		// exact messages.
		write("pdflib3", pdf -> assertEquals(message,
				assertThrows(PDFException.class, () -> pdf.setColor(type, space, 0, 0, 0, 0)).getMessage()));
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void addsNestedBookmarks(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			int top = pdf.addBookmark("Open", 0, 1);
			pdf.addBookmark("Inner", top, 0);
			// Page numbers count from 1: the destination checked below is the first page.
			int closed = pdf.addBookmark("Closed", 0, 0, 1);
			pdf.addBookmark("Hidden", closed, 1);
			// Without an imported document, importBookmarks is expected to return an empty list
			// and hasBookmarks false.
			assertTrue(pdf.importBookmarks(0, null, 1).isEmpty());
			assertFalse(pdf.hasBookmarks("any.pdf"));
		})) {
			List<String> seen = new ArrayList<>();
			for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
				// + marks an open item and - a closed one, each followed by its first child's
				// title.
				seen.add(item.getTitle() + (item.isNodeOpen() ? "+" : "-") + item.getFirstChild().getTitle());
				assertEquals(doc.getPage(0), item.findDestinationPage(doc));
			}
			assertEquals(Arrays.asList("Open+Inner", "Closed-Hidden"), seen);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib5", "pdflib6", "pdflib7" })
	void startsTransparency(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			pdf.startTransparency();
			// Each call is expected to add one graphics state with equal fill and stroke alpha and
			// the Darken blend mode; 45 gives 0.45, while -5 and the call without an opacity give
			// 1.
			pdf.startTransparency(45);
			pdf.startTransparency(-5);
		})) {
			PDResources resources = doc.getPage(0).getResources();
			List<Float> opacities = new ArrayList<>();
			for (COSName name : resources.getExtGStateNames()) {
				PDExtendedGraphicsState state = resources.getExtGState(name);
				opacities.add(state.getNonStrokingAlphaConstant());
				assertEquals(state.getNonStrokingAlphaConstant(), state.getStrokingAlphaConstant());
				assertEquals(BlendMode.DARKEN, state.getBlendMode());
			}
			// The list follows the order in which PDFBox returns the state names.
			assertEquals(Arrays.asList(1f, 0.45f, 1f), opacities);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { -1, 50 })
	void pdflib3RefusesTransparency(int opacity) throws Exception {
		// pdflib3 throws for any opacity inside a document, and for the call without opacity even
		// before a file is opened.
		write("pdflib3", pdf -> assertThrows(PDFException.class,
				() -> pdf.startTransparency(opacity)));
		assertThrows(PDFException.class, () -> load("pdflib3").startTransparency());
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void probesFindTheEntryPoints(String driver) throws Exception {
		IPdf pdf = load(driver);
		assertEquals(0, pdf.checkSetGray());
		assertEquals(0, pdf.checkOpenPdi());
		assertEquals(0, pdf.checkActivateItem());
		// pdflib7 has a further probe not in IPdf, reached through a cast.
		if (pdf instanceof pdflib7)
			assertEquals(0, ((pdflib7) pdf).checkOpenPdiDocument());
	}
}
