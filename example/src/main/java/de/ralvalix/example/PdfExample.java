package de.ralvalix.example;

import de.ralvalix.pdf.IPdf;

/**
 * Does a host program's part: loads the driver named on the command line by its class name and
 * writes one page into the file named there.
 * <p>
 * Usage: PdfExample DRIVER-CLASS OUTPUT-FILE, such as de.ralvalix.pdf.pdflib7 example.pdf
 */
public class PdfExample {
	public static void main(String[] args) throws ReflectiveOperationException {
		IPdf pdf = (IPdf) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String driver = pdf.getImplementationName() + " " + pdf.getVersion();
		if (pdf.openFile(args[1]) == -1)
			throw new IllegalStateException("Can't write " + args[1]);
		pdf.beginPage(595, 842, "");
		pdf.addBookmark("Example page", 0, 1);
		pdf.setFont(pdf.findFont("#DEFAULT_FONT#", "unicode", 0), 12);
		pdf.setTextPos(72, 770);
		pdf.show("Written by " + driver);
		pdf.setLineWidth(1);
		pdf.moveTo(72, 760);
		pdf.lineTo(523, 760);
		pdf.stroke();
		pdf.addNote(72, 700, 200, 740, "A note of the example", "Example", "Comment", 0);
		pdf.endPage("");
		pdf.close();
		pdf.delete();
		System.out.println(driver);
	}
}
