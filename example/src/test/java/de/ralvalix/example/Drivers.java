package de.ralvalix.example;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.ralvalix.pdf.IPdf;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * The host's part in the tests: a driver loaded by its class name, one page drawn, the document
 * read back.
 */
final class Drivers {
	interface Draw {
		void on(IPdf pdf) throws Exception;
	}

	private Drivers() {
	}

	static IPdf load(String driver) throws ReflectiveOperationException {
		return (IPdf) Class.forName("de.ralvalix.pdf." + driver).getDeclaredConstructor().newInstance();
	}

	static File newFile(String suffix) throws IOException {
		File file = File.createTempFile("driver", suffix);
		file.deleteOnExit();
		return file;
	}

	static PDDocument write(String driver, Draw draw) throws Exception {
		return write(load(driver), draw);
	}

	/**
	 * Opens a document, draws one page with the given code, closes and deletes the driver and reads
	 * the document back.
	 */
	static PDDocument write(IPdf pdf, Draw draw) throws Exception {
		File file = newFile(".pdf");
		assertNotEquals(-1, pdf.openFile(file.getPath()));
		pdf.beginPage(595, 842, "");
		draw.on(pdf);
		pdf.endPage("");
		pdf.close();
		pdf.delete();
		return Loader.loadPDF(file);
	}

	/**
	 * The operators and names in the page's content.
	 */
	static Set<String> operators(PDPage page) throws IOException {
		Set<String> names = new HashSet<>();
		for (Object token : new PDFStreamParser(page).parse())
			if (token instanceof Operator)
				names.add(((Operator) token).getName());
			else if (token instanceof COSName)
				names.add(((COSName) token).getName());
		return names;
	}
}
