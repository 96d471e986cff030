/*
 * Checks notes, the annotation calls, PDF/A output, the font map and resource-file fonts across
 * the driver classes, writing each document through Drivers and reading it back with PDFBox. Only
 * pdflib7 is expected to turn the annotation calls into annotations; the others must accept them
 * and add nothing. The PDF/A and font map tests use pdflib7 alone, and the other drivers are only
 * checked for refusing those features.
 */
package de.ralvalix.example;

import static de.ralvalix.example.Drivers.load;
import static de.ralvalix.example.Drivers.newFile;
import static de.ralvalix.example.Drivers.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ser.blueline.IStampOverlay;

import de.ralvalix.pdf.IPdf;
import de.ralvalix.pdf.PDFException;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Notes and annotations, PDF/A, the font map and fonts from a resource file.
 */
class AnnotationTest {

	private static void annotate(IPdf pdf) {
		// The null entry becomes an empty line, so these three strings come out as the contents
		// "first\n\nthird".
		String[] memo = { "first", null, "third" };
		pdf.addArrowAnnotation(10, 10, 100, 100, memo, Color.RED, "Arrow");
		pdf.addSquareAnnotation(10, 10, 50, 50, new String[] { "square" }, Color.GREEN, null);
		// A null memo leaves the contents empty, which describe shows as "Square::Marker".
		pdf.addMarkerAnnotation(10, 10, 50, 50, null, Color.YELLOW, 0.2f, "Marker");
		pdf.addFreehandAnnotation(new float[] { 10, 20, 30, 5, 50, 40 }, memo, Color.BLUE, "Freehand");
		// A single number makes no x, y pair, so no annotation is expected from this call.
		pdf.addFreehandAnnotation(new float[] { 10 }, memo, Color.BLUE, "None");
		// With the note, the ten calls give ten annotations: the one-value freehand call adds none
		// and each link call adds two, a link and a line under it.
		pdf.addLinkAnnotation(10, 10, 90, 20, "web", "https://example.org/a", "Link");
		pdf.addLinkAnnotation(10, 30, 90, 40, null, "\\\\server\\share\\a.pdf", null);
		pdf.addStampAnnotation(100, 100, 200, 150, new IStampOverlay() {
			public String[] getMemo() {
				return new String[] { "Approved" };
			}

			public Color getColor() {
				return Color.MAGENTA;
			}

			public String getCreatingUser() {
				return "clerk";
			}
		}, 0, 0);
	}

	/**
	 * Subtype, contents and the T entry joined by colons; a missing value prints as null.
	 */
	private static String describe(PDAnnotation annotation) {
		return annotation.getSubtype() + ":" + annotation.getContents() + ":"
				+ annotation.getCOSObject().getString(COSName.T);
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6", "pdflib7" })
	void addsNoteAndAnnotations(String driver) throws Exception {
		try (PDDocument doc = write(driver, pdf -> {
			pdf.addNote(300, 300, 400, 350, "Memo", "Author", "Comment", 1);
			annotate(pdf);
		})) {
			List<PDAnnotation> annotations = doc.getPage(0).getAnnotations();
			PDAnnotationText note = (PDAnnotationText) annotations.get(0);
			assertEquals("Text:Memo:Author", describe(note));
			assertEquals("Comment", note.getName());
			assertTrue(note.getOpen());
			assertEquals(300, note.getRectangle().getLowerLeftX());
			// Older drivers must accept every annotation call without error yet keep only the
			// note.
			if (!driver.equals("pdflib7")) {
				assertEquals(1, annotations.size());
				return;
			}
			assertTrue(note.isLocked());
			assertArrayEquals(new float[] { 1, 1, 0 }, note.getColor().getComponents());
			List<String> seen = new ArrayList<>();
			for (PDAnnotation annotation : annotations)
				seen.add(describe(annotation));
			// The order matches the calls, and the stamp becomes a square titled with the
			// overlay's creating user.
			assertEquals(List.of("Text:Memo:Author", "Line:first\n\nthird:Arrow", "Square:square:null", "Square::Marker",
					"Ink:first\n\nthird:Freehand", "Link:web:Link", "Line:web:Link", "Link::null", "Line::null",
					"Square:Approved:clerk"), seen);
			PDAnnotationLine arrow = (PDAnnotationLine) annotations.get(1);
			assertEquals("None OpenArrow", arrow.getStartPointEndingStyle() + " " + arrow.getEndPointEndingStyle());
			assertArrayEquals(new float[] { 10, 10, 100, 100 }, arrow.getLine());
			assertEquals(0.2f, annotations.get(3).getCOSObject().getFloat(COSName.CA));
			assertEquals(3, annotations.get(3).getCOSObject().getCOSArray(COSName.IC).size());
			PDAnnotationInk ink = (PDAnnotationInk) annotations.get(4);
			assertArrayEquals(new float[] { 10, 20, 30, 5, 50, 40 }, ink.getInkList()[0]);
			// The ink rectangle spans the points: the lowest y of 20, 5 and 40 is 5, and the
			// highest x of 10, 30 and 50 is 50.
			assertEquals(5, ink.getRectangle().getLowerLeftY());
			assertEquals(50, ink.getRectangle().getUpperRightX());
			assertEquals("https://example.org/a",
					((PDActionURI) ((PDAnnotationLink) annotations.get(5)).getAction()).getURI());
			assertEquals("file://server/share/a.pdf",
					((PDActionURI) ((PDAnnotationLink) annotations.get(7)).getAction()).getURI());
			// The line under a link runs along the rectangle's lower edge, from (10, 10) to (90,
			// 10).
			assertArrayEquals(new float[] { 10, 10, 90, 10 }, ((PDAnnotationLine) annotations.get(6)).getLine());
			assertArrayEquals(new float[] { 1, 0, 1 }, annotations.get(9).getColor().getComponents());
		}
	}

	/**
	 * A resource file that maps Arial to PDFBox's Liberation Sans in a search path folder.
	 */
	private static File resourceFile() throws Exception {
		// PDFBox's bundled font is copied to a real folder so that the resource file can name it;
		// the text then maps Arial to that file under FontOutline and names the folder under
		// SearchPath, each section closed by a line holding a dot.
		File folder = Files.createTempDirectory("fonts").toFile();
		folder.deleteOnExit();
		File font = new File(folder, "LiberationSans-Regular.ttf");
		font.deleteOnExit();
		try (InputStream in = PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
			Files.copy(in, font.toPath());
		}
		File resources = newFile(".upr");
		Files.writeString(resources.toPath(), "PS-Resources-1.0\nFontOutline\nArial=LiberationSans-Regular.ttf\n.\nSearchPath\n"
				+ folder + "\n.\n");
		return resources;
	}

	@ParameterizedTest
	@CsvSource({ "PDF/A-1b:2005,B", "PDF/A-1a:2005,A" })
	void writesPdfA(String level, String conformance) throws Exception {
		IPdf pdf = load("pdflib7");
		pdf.setParameter("resourcefile", resourceFile().getPath());
		pdf.assureCompatibility(level);
		try (PDDocument doc = write(pdf, p -> {
			// In PDF/A mode the test expects the default font to be embedded from the Liberation
			// Sans file that the resource file maps Arial to.
			p.setFont(p.findFont("#DEFAULT_FONT#", "unicode", 0), 12);
			p.setTextPos(50, 700);
			p.show("PDF/A");
		})) {
			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			String xmp = new String(catalog.getMetadata().toByteArray(), "UTF-8");
			assertTrue(xmp.contains("pdfaid:part=\"1\" pdfaid:conformance=\"" + conformance + "\""), xmp);
			// Besides the identification in the XMP metadata, the driver is expected to set the
			// language DE and an sRGB output intent.
			assertEquals("DE", catalog.getLanguage());
			assertEquals("sRGB IEC61966-2.1", catalog.getOutputIntents().get(0).getOutputConditionIdentifier());
			PDResources resources = doc.getPage(0).getResources();
			PDFont font = resources.getFont(resources.getFontNames().iterator().next());
			assertTrue(font.isEmbedded() && font.getName().contains("LiberationSans"), font.getName());
			// Level A adds tagging: the shown text becomes one P element on the first page and the
			// document is marked; level B writes no structure tree.
			if (conformance.equals("A")) {
				PDStructureElement item = (PDStructureElement) catalog.getStructureTreeRoot().getKids().get(0);
				assertEquals("P Simple Paragraph", item.getStructureType() + " " + item.getTitle());
				assertEquals(doc.getPage(0), item.getPage());
				assertTrue(catalog.getMarkInfo().isMarked());
			} else {
				assertEquals(null, catalog.getStructureTreeRoot());
			}
		}
	}

	@ParameterizedTest
	@CsvSource({ "pdflib3,PDF/A-1b:2005", "pdflib5,PDF/A-1a:2005", "pdflib6,PDF/A-1b:2005", "pdflib7,PDF/A-2b" })
	void refusesOtherCompatibility(String driver, String level) throws Exception {
		// Each driver is checked with a level it can't assure, pdflib7 included, and the message
		// names the level as given.
		assertEquals("Compatibility to " + level + " cannot be assured",
				assertThrows(PDFException.class, () -> load(driver).assureCompatibility(level)).getMessage());
	}

	@Test
	void fontMapServesFontThatCannotBeLoaded() throws Exception {
		IPdf pdf = load("pdflib7");
		HashMap<String, String> fontMap = new HashMap<>();
		// Keys are the requested font name and encoding, upper-cased and joined by a comma; the
		// value names the font and encoding used instead.
		fontMap.put("NO SUCH FONT,HOST", "Helvetica,winansi");
		pdf.setFontMap(fontMap);
		try (PDDocument doc = write(pdf, p -> {
			// Courier with embedding has no map entry, so it is expected to fail.
			assertThrows(PDFException.class, () -> p.findFont("Courier", "winansi", 1));
			p.setFont(p.findFont("No Such Font", "host", 0), 10);
			p.setTextPos(50, 700);
			p.show("mapped");
		})) {
			PDResources resources = doc.getPage(0).getResources();
			assertEquals("Helvetica", resources.getFont(resources.getFontNames().iterator().next()).getName());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pdflib3", "pdflib5", "pdflib6" })
	void otherDriversRefuseFontMaps(String driver) throws Exception {
		// Even an empty map is refused.
		assertThrows(PDFException.class, () -> load(driver).setFontMap(new HashMap<>()));
	}
}
