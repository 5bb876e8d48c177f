/*
 * Converts a small subset of HTML markup into a list of iText Paragraph objects for PDF output,
 * using a SAX parser with this class as its handler. process wraps the text in an html root when
 * needed, parses it and returns the result list. startElement and endElement track the open
 * paragraph and switch bold, italic and underline on and off, while characters appends each text
 * run as a Chunk whose Font is built from those flags at that moment. Tags other than the six
 * named ones are ignored, but the text inside them is still kept.
 */
package gim.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLParser extends DefaultHandler
{
    private static final String TAG_HTML = "html";
    private static final String TAG_P = "p";
    private static final String TAG_BR = "br";
    private static final String TAG_B = "b";
    private static final String TAG_I = "i";
    private static final String TAG_U = "u";

    private static final String ATTR_VALUE_CENTER = "center";
    private static final String ATTR_VALUE_RIGHT = "right";
    private static final String ATTR_VALUE_JUSTIFIED = "justified";

    private static final String ATTR_ALIGN = "align";

    /**
     * The same list instance is returned by every process call and cleared at the start of the
     * next one, so a caller that keeps results across calls must copy them first.
     */
    private List<Paragraph> result = null;
    private Paragraph currentParagraph = null;

    private BaseFont baseFont;
    private int fontSize;
    private Color fontColor;
    /**
     * Current style flags: they start from the constructor values, start tags set them and the
     * matching end tags clear them.
     */
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;


    public HTMLParser( BaseFont baseFont, int fontSize, Color fontColor, boolean bold, boolean italic, boolean underline )
    {
        super();
        this.baseFont = baseFont;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        result = new ArrayList<Paragraph>();
    }


    public List<Paragraph> process( String htmlText ) throws Exception
    {
        result.clear();
        // Wrapping happens only when the text does not already begin with the literal "<html>",
        // giving the parser a single root; for example "a<p>b</p>" becomes
        // "<html>a<p>b</p></html>". Because this is an XML parser, the markup must also be
        // well-formed, so an unclosed <br> makes parse throw a SAXException.
        String begin = "<" + TAG_HTML + ">";
        String end = "</" + TAG_HTML + ">";
        if ( !htmlText.startsWith( begin ) )
        {
            htmlText = begin + htmlText + end;
        }

        // A default factory is not namespace aware, so the handlers receive the tag name as
        // written in qName and compare it case-insensitively.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // no external entities or DTDs are resolved
        saxParserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        saxParserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        saxParserFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        SAXParser saxParser = saxParserFactory.newSAXParser();
        InputSource is = new InputSource( new StringReader( htmlText ) );
        // Parsing calls back into startElement, endElement and characters on this object, which
        // fill result.
        saxParser.parse( is, this );

        return this.result;
    }


    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        if ( qName.equalsIgnoreCase( TAG_HTML ) )
        {
            // The root tag resets currentParagraph, so text before the first <p> starts a new
            // paragraph inside characters.
            currentParagraph = null;
            return;
        }
        else if ( qName.equalsIgnoreCase( TAG_P ) )
        {
            // An open paragraph is flushed before a new one starts, so text outside <p> tags, such
            // as the "a" in "a<p>b</p>", becomes its own paragraph.
            if ( currentParagraph != null )
            {
                result.add( currentParagraph );
            }
            int align = Paragraph.ALIGN_LEFT;
            currentParagraph = new Paragraph();
            int index = 0;
            // Looks for the first attribute named exactly "align" (the name match is
            // case-sensitive, the value match is not); any other value, for example "left", keeps
            // ALIGN_LEFT.
            while ( attributes != null && index < attributes.getLength() )
            {
                String name = attributes.getQName( index );
                if ( name.equals( ATTR_ALIGN ) )
                {
                    if ( attributes.getValue( index ).equalsIgnoreCase( ATTR_VALUE_CENTER ) )
                    {
                        align = Paragraph.ALIGN_CENTER;
                    }
                    else if ( attributes.getValue( index ).equalsIgnoreCase( ATTR_VALUE_RIGHT ) )
                    {
                        align = Paragraph.ALIGN_RIGHT;
                    }
                    else if ( attributes.getValue( index ).equalsIgnoreCase( ATTR_VALUE_JUSTIFIED ) )
                    {
                        align = Paragraph.ALIGN_JUSTIFIED;
                    }
                    break;
                }
                ++index;
            }
            currentParagraph.setAlignment( align );
            return;
        }
        else if ( qName.equalsIgnoreCase( TAG_BR ) )
        {
            // A line break adds a newline chunk, opening a paragraph if none is open; it does not
            // end the paragraph.
            if ( currentParagraph == null )
                currentParagraph = new Paragraph();
            currentParagraph.add( new Chunk( new String( "\n" ), getFont() ) );
        }
        else if ( qName.equalsIgnoreCase( TAG_B ) )
        {
            bold = true;
        }
        else if ( qName.equalsIgnoreCase( TAG_I ) )
        {
            italic = true;
        }
        else if ( qName.equalsIgnoreCase( TAG_U ) )
        {
            underline = true;
        }
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if ( qName.equalsIgnoreCase( TAG_HTML ) )
        {
            // Closing the root flushes any paragraph still open, such as trailing text after the
            // last </p>.
            if ( currentParagraph != null )
            {
                result.add( currentParagraph );
            }
            currentParagraph = null;
        }
        else if ( qName.equalsIgnoreCase( TAG_P ) )
        {
            // After </p> the paragraph is cleared, so following text starts a fresh left-aligned
            // paragraph in characters; whitespace between "</p>" and "<p>" therefore becomes a
            // paragraph of its own.
            if ( currentParagraph != null )
            {
                result.add( currentParagraph );
            }
            currentParagraph = null;
        }
        else if ( qName.equalsIgnoreCase( TAG_B ) )
        {
            bold = false;
        }
        else if ( qName.equalsIgnoreCase( TAG_I ) )
        {
            italic = false;
        }
        else if ( qName.equalsIgnoreCase( TAG_U ) )
        {
            underline = false;
        }
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // SAX may deliver one text run in several calls; each call adds a separate Chunk, and
        // those chunks sit back to back in the same paragraph.
        if ( currentParagraph == null )
        {
            currentParagraph = new Paragraph();
        }
        Chunk chunk = new Chunk( new String( ch, start, length ), getFont() );
        currentParagraph.add( chunk );
    }

    /**
     * Builds a new Font for each chunk by OR-ing style bits; with bold and underline set, the
     * style is Font.BOLD | Font.UNDERLINE in the constructor's base font, size and color.
     */
    private Font getFont()
    {
        int style = 0;
        if ( bold )
            style |= Font.BOLD;
        if ( italic )
            style |= Font.ITALIC;
        if ( underline )
            style |= Font.UNDERLINE;

        Font font = new Font( baseFont, fontSize, style, fontColor );

        return font;
    }
}
