/*
 * Adapts the IPdf interface to a native PDFlib binding by forwarding most calls to one pdflib
 * instance and rethrowing its checked PDFlibException as the unchecked PDFException. The
 * constructor must load the native library before creating that instance, and the object exists
 * only when both steps succeed. A few methods adapt their arguments or add checks: font-name
 * substitution, tolerating one error number when opening PDI pages, and building opacity strings.
 * The annotation, font-path and bookmark-import methods do nothing or return empty results, and
 * the compatibility and font-map calls always throw. checkActivateItem and checkOpenPdi probe the
 * native library for single entry points and report what is missing as a numeric code.
 */
package de.ralvalix.pdf;

import com.pdflib.PDFlibException;
import com.pdflib.pdflib;
import com.ser.blueline.ISession;
import com.ser.blueline.IStampOverlay;

import java.util.ArrayList;
import java.util.HashMap;

public class pdflib6 implements IPdf
{
	/**
	 * The one native handle behind every method; set once in the constructor and handed to the
	 * library's delete by delete(), which leaves the field in place.
	 */
	private pdflib pdf;
	
	public pdflib6()
	{
		try
		{
			// Loading has to come before new pdflib(), since the binding's methods are native; a
			// missing library is turned into a PDFException whose text includes the link error.
			System.loadLibrary("pdf_java");
		}
		catch( UnsatisfiedLinkError e )
		{
			throw new PDFException( "DLL pdf_java is not available " + e );
		}
		
		try
		{
			this.pdf = new pdflib();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int addBookmark( String text, int parent, int open )
	{
		try
		{
			return this.pdf.add_bookmark( text, parent, open );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	/**
	 * The page argument is dropped and the three-argument overload is used, so the bookmark is
	 * made exactly as if no page had been given.
	 */
	@Override
	public int addBookmark(String text, int parent, int open, int page) {
		return this.addBookmark(text, parent, open);
	}
	
	@Override
	public void addNote(float llx, float lly, float urx, float ury, String contents, String title, String icon, int open)
	{
		try
		{
			this.pdf.add_note( llx, lly, urx, ury, contents, title, icon, open );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	/**
	 * optlist is not passed on; only width and height reach begin_page.
	 */
	@Override
	public void beginPage(float width, float height, String optlist)
	{
		try
		{
			this.pdf.begin_page(width, height);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void closeImage( int image )
	{
		try
		{
			this.pdf.close_image( image );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void closePdiPage( int page )
	{
		try
		{
			this.pdf.close_pdi_page( page );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void closePdi(int doc)
	{
		try
		{
			this.pdf.close_pdi( doc );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void close()
	{
		try
		{
			this.pdf.close();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void continueText(String text)
	{
		try
		{
			this.pdf.continue_text(text);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	/**
	 * No try block here: Java rejects a catch of a checked exception the block cannot throw, so
	 * the library's delete declares no PDFlibException.
	 */
	@Override
	public void delete()
	{
		this.pdf.delete();
	}
	
	/**
	 * optlist is ignored; end_page takes no options.
	 */
	@Override
	public void endPage(String optlist)
	{
		try
		{
			this.pdf.end_page();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int findFont(String requestedName, String encoding, int embed)
	{
		try
		{
			// A non-zero embed becomes the option "embedding=true", while zero leaves the option
			// list empty; for example embed=1 with name "#DEFAULT_FONT#" loads Courier with
			// embedding, and any other name is passed unchanged.
			String options = "";
			if( embed != 0 ) options = "embedding=true";
			
			String fontname = requestedName;
			if( "#DEFAULT_FONT#".equals( fontname ) ) fontname = "Courier";
			
			return this.pdf.load_font( fontname, encoding, options );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public float getPdiValue(String key, int doc, int page, int reserved)
	{
		try
		{
			// The library returns a double, narrowed here to float to fit the interface.
			return (float)this.pdf.get_pdi_value( key, doc, page, reserved );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public float getValue(String key, float modifier)
	{
		try
		{
			return (float)this.pdf.get_value( key, modifier );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void lineTo(float x, float y)
	{
		try
		{
			this.pdf.lineto(x, y);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void moveTo(float x, float y)
	{
		try
		{
			this.pdf.moveto(x, y);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int openFile( String filename )
	{
		try
		{
			return this.pdf.open_file( filename );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int openImage(String imagetype, String source, byte[] data, long length, int width, int height, int components, int bpc, String params)
	{
		try
		{
			return this.pdf.open_image( imagetype, source, data, length, width, height, components, bpc, params );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int openImageFile(String imagetype, String filename, String stringparam, int intparam)
	{
		try
		{
			return this.pdf.open_image_file( imagetype, filename, stringparam, intparam );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int openPdiPage(int doc, int pagenumber, String optlist)
	{
		try
		{
			int rc = this.pdf.open_pdi_page( doc, pagenumber, optlist );
			// The error number is read straight after the open so it belongs to this call; for
			// example 4100 on page 3 returns rc, but 4100 on page 1 throws with the message
			// followed by " (4100)".
			int error = this.pdf.get_errnum();
			
			// error 4100 is tolerated on every page except the first
			if( (error != 0) && (error != 4100 || pagenumber == 1) )
			{
				throw new PDFException( this.pdf.get_errmsg() + " (" + this.pdf.get_errnum() + ")" );
			}
			
			return rc;
			
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public int openPdi(ISession session, String filename, String optlist, int reserved)
	{
		try
		{
			// session is not used; a result of -1 marks failure and is turned into a PDFException
			// with the library's message and error number.
			int val = this.pdf.open_pdi( filename, optlist, reserved );
			
			if( val == -1 )
			{
				throw new PDFException( this.pdf.get_errmsg() + " (" + this.pdf.get_errnum() + ")" );
			}
			return val;
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void placeImage( int image, float x, float y, float scaleX, float scaleY )
	{
		try
		{
			// Only scaleX reaches place_image, as one scale for both axes; scaleY is not used.
			this.pdf.place_image(image, x, y, scaleX);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void placePdiPage(int page, float x, float y, float sx, float sy)
	{
		try
		{
			this.pdf.place_pdi_page(page, x, y, sx, sy);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void restore()
	{
		try
		{
			this.pdf.restore();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void rotate(float phi)
	{
		try
		{
			this.pdf.rotate(phi);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void save()
	{
		try
		{
			this.pdf.save();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setInfo(String key, String value)
	{
		try
		{
			this.pdf.set_info(key, value);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setParameter(String key, String value)
	{
		try
		{
			this.pdf.set_parameter( key, value );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setTextPos(float x, float y)
	{
		try
		{
			this.pdf.set_text_pos(x, y);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setValue(String key, float value)
	{
		try
		{
			this.pdf.set_value( key, value );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setColor(String fstype, String colorspace, float c1, float c2, float c3, float c4)
	{
		try
		{
			this.pdf.setcolor(fstype, colorspace, c1, c2, c3, c4);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	@Override
	public void setFont(int font, float fontsize)
	{
		try
		{
			this.pdf.setfont(font, fontsize);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setLineCap(int linecap)
	{
		try
		{
			this.pdf.setlinecap(linecap);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setLineJoin(int linejoin)
	{
		try
		{
			this.pdf.setlinejoin(linejoin);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setLineWidth(float width)
	{
		try
		{
			this.pdf.setlinewidth(width);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setRGBColor(float r, float g, float b)
	{
		try
		{
			// "both" sets fill and stroke colour together; the fourth component is passed as 0
			// because rgb uses only three.
			this.pdf.setcolor("both", "rgb", r, g, b, 0.0D);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void setRGBColorStroke(float r, float g, float b)
	{
		try
		{
			// Same as setRGBColor but changes only the stroke colour, leaving the fill colour as
			// it was.
			this.pdf.setcolor("stroke", "rgb", r, g, b, 0.0D); 
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	@Override
	public void show(String text)
	{
		try
		{
			this.pdf.show(text);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public float stringWidth( String text, int font, float fontsize)
	{
		try
		{
			return (float)this.pdf.stringwidth(text, font, fontsize);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void stroke()
	{
		try
		{
			this.pdf.stroke();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void fillStroke()
	{
		try
		{
			this.pdf.fill_stroke();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void fill()
	{
		try
		{
			this.pdf.fill();
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}

	@Override
	public int checkActivateItem()
	{
		// Result codes: 0 when the call returns or throws an ordinary Exception, including
		// PDFlibException; 1 for a link error with no message or an unrecognised one; 2 when the
		// message names PDF_activate_item; 3 when it names only activate_item. The PDF_ test must
		// come first, because "PDF_activate_item" also contains "activate_item".
		int result = 0;
		try
		{
			this.pdf.activate_item( 1 );
		}
		catch( UnsatisfiedLinkError e )
		{
			String msg = e.getMessage();
			if( msg == null ) { result = 1; }
			else if( msg.indexOf("PDF_activate_item") > -1 ) { result = 2; } // fehlt in der DLL
			else if( msg.indexOf("activate_item") > -1 ) { result = 3; }
			else { result = 1; }
		}
		catch( NoSuchMethodError e )
		{
			String msg = e.getMessage();
			if( msg == null ) { result = 1; }
			else if( msg.indexOf("PDF_activate_item") > -1 ) { result = 2; } // fehlt in der DLL
			else if( msg.indexOf("activate_item") > -1 ) { result = 3; }
			else { result = 1; }
		}
		catch( Exception e ) {}

		return result;
	}

	@Override
	public int checkOpenPdi()
	{
		// Same scheme as checkActivateItem with codes 4 and 5 for open_pdi; the return value is
		// discarded, since only whether the native method can be reached matters.
		int result = 0;
		try
		{
			this.pdf.open_pdi( "FILENAME", "", 0 );
		}
		catch( UnsatisfiedLinkError e )
		{
			String msg = e.getMessage();
			if( msg == null ) { result = 1; }
			else if( msg.indexOf("PDF_open_pdi") > -1 ) { result = 4; } // fehlt in der DLL
			else if( msg.indexOf("open_pdi") > -1 ) { result = 5; }
			else { result = 1; }
		}
		catch( NoSuchMethodError e )
		{
			String msg = e.getMessage();
			if( msg == null ) { result = 1; }
			else if( msg.indexOf("PDF_open_pdi") > -1 ) { result = 4; } // fehlt in der DLL
			else if( msg.indexOf("open_pdi") > -1 ) { result = 5; }
			else { result = 1; }
		}
		catch( Exception e ) {}

		return result;
	}
	
	@Override
	public void assureCompatibility( String compatibility )
	{
		// Throws for every argument; this driver never confirms a compatibility level.
		throw new PDFException( "Compatibility to " + compatibility + " cannot be assured" );
	}
	
	@Override
	public void setFontMap(HashMap<String,String> fontMap)
	{
		// Always throws, whatever map is given, so callers must not rely on font maps with this
		// driver.
		throw new PDFException( "FontMaps are not handled by PDFlib6 driver." );
	}
	
	@Override
	public String getVersion()
	{
		try
		{
			// Prefixes the library's "version" parameter, giving a string of the form "PDFlib "
			// plus that value.
			return "PDFlib " + this.pdf.get_parameter( "version", 0.0D );
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public void startTransparency()
	{
		try
		{
			// A new graphics state with full opacity and the Darken blend mode is created and
			// applied on every call.
			int gstate = this.pdf.create_gstate("opacityfill=1.0 opacitystroke=1.0 blendmode=Darken");
			this.pdf.set_gstate(gstate);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	/**
	 * The annotation methods below have empty bodies, so calls return without adding anything to
	 * the page.
	 */
	@Override
	public void addArrowAnnotation(float llx, float lly, float urx, float ury, String[] memo, java.awt.Color color, String title)
	{
	}
	@Override
	public void addSquareAnnotation(float llx, float lly, float urx, float ury, String[] memo, java.awt.Color color, String title)
	{
	}
	@Override
	public void addMarkerAnnotation(float llx, float lly, float urx, float ury, String[] memo, java.awt.Color color, float opacity, String title)
	{
	}
	@Override
	public void addFreehandAnnotation(java.util.List<java.awt.Point[]> segments, String[] memo, java.awt.Color color, String title)
	{
	}
	@Override
	public void addFreehandAnnotation(float[] points, String[] memo, java.awt.Color color, String title)
	{
	}
	
	@Override
	public void addStampAnnotation(float llx, float lly, float urx, float ury, IStampOverlay stamp, int fontNumber, int imageNumber)
	{
		// Delegates to addSquareAnnotation with the stamp's memo and colour and the fixed title
		// "Stempel"; fontNumber and imageNumber are not used.
		this.addSquareAnnotation( llx, lly, urx, ury, stamp.getMemo(), stamp.getColor(), "Stempel" );
	}
	@Override
	public void addLinkAnnotation(float llx, float lly, float urx, float ury, String memo, String url, String title)
	{
	}
	@Override
	public void startTransparency(int opacity)
	{
		try
		{
			// opacity is a percentage: values 0 to 100 become 0.0 to 1.0, and anything outside
			// falls back to 1.0; for example 50 gives "0.5", 100 gives "1.0" and 150 gives "1.0".
			String opString = "1.0";
			if( opacity < 0 || opacity > 100 )
			{
				opString = "1.0";
			}
			else
			{
				opString = "" + ((float)opacity/100);
				// Float text longer than four characters is cut to four, keeping at most two
				// decimals in the option string.
				if( opString.length() > 4 ) opString = opString.substring(0, 4);
			}
			// Fill and stroke get the same opacity, with Darken as in the no-argument overload.
			int gstate = this.pdf.create_gstate("opacityfill=" + opString + " opacitystroke=" + opString + " blendmode=Darken");
			this.pdf.set_gstate(gstate);
		}
		catch( PDFlibException e )
		{
			throw new PDFException( e );
		}
	}
	
	@Override
	public boolean isSupported( PdfDriverFeature feature)
	{
		// TRANSPARENCY is the only feature reported as supported; every other value falls to
		// false.
		switch( feature )
		{
			case TRANSPARENCY:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * No-op: font paths are not applied by this driver.
	 */
	@Override
	public void setFontPath(String[] fontPath) {}
	
	@Override
	public void setRightToLeft() {}
	
	@Override
	public String getImplementationName() {
		// Fixed name matching this class's package and class name.
		return "de.ralvalix.pdf.pdflib6";
	}
	@Override
	public java.util.List<IPdfBookmark> importBookmarks( int pdi, IPdfBookmark parentBookmark, int startPageInTarget )
	{
		// Returns a new empty list on each call; no bookmarks are read from the source document.
		return new ArrayList<IPdfBookmark>(0);
	}
	
	@Override
	public boolean hasBookmarks( String filePath )
	{
		// Always false, whatever the path, without opening the file.
		return false;
	}
}
