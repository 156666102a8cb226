/*
 * Lays out a simple HTML page on a MIDP canvas, draws it, and handles key-driven navigation over
 * it. layoutPage reads htmlLines, where each entry is a single tag or a run of text. It turns them
 * into positioned AppState elements, link Spans, background ColorBoxes, forms and a queue of image
 * resources, then asks the loader for the first image. setImageData fills images in one at a time
 * and requests the next missing one. paint draws only the elements inside the vertical window
 * scrollY..scrollYLimit, and the scroll and select methods move that window and the selected link.
 * Most page state is held in static fields, so each new session resets that state for every user
 * of the class.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.ChatCanvas;
import com.quavovia.Roshan.DeviceCapabilities;

import calrarel.CalraRel;

/**
 * Implements Runnable only to drive the spinner animation thread started by startAnimation. All
 * element geometry is in page coordinates: x from the left content margin, y from the top of the
 * laid-out page.
 */
public class ChatSession
    implements Runnable
{

    /**
     * The constructor replaces the shared static vectors (htmlLines, links, floats, elements,
     * forms) and the derived screen metrics. Any earlier session's page state is therefore
     * discarded. The static font and screen size must already be set by the static initialiser.
     */
    public ChatSession(com.quavovia.Roshan.ChatCanvas chatcanvas, com.quavovia.Roshan.ProtocolThread protocolthread)
    {
        scrollY = 0;
        scrollYLimit = 0;
        scrollX = 0;
        contentHeight = 0;
        backgroundColor = 0xffffff;
        stretchBackground = false;
        animationThread = null;
        spinnerFrame = 28;
        spinning = false;
        canvas = chatcanvas;
        loader = protocolthread;
        htmlLines = new Vector();
        links = new Vector();
        floats = new Vector();
        resources = new Vector();
        // lineHeight is the font height plus 2 pixels, for example 16 for a 14-pixel font. It sets
        // the title row height and the offset added to every element's y when painting.
        lineHeight = font.getHeight() + 2;
        imageDecoder = null;
        selectedLinkIndex = -1;
        currentForm = null;
        forms = new Vector();
        elements = new Vector();
        // The content width leaves 13 pixels of the screen width unused, for example 176 - 11 - 2
        // = 163. All wrapping, centring and field widths are measured against this value.
        contentWidth = (screenWidth - 11) - 2;
        // The visible page height excludes two rows (title and status). With a 208-pixel screen
        // and lineHeight 16 it is 208 - 32 = 176, which is also the page step used by scrollUp and
        // scrollDown.
        visibleHeight = screenHeight - 2 * lineHeight;
        lineSpacing = font.getHeight() + 2;
        // The thresholds are three fifths and two fifths of the visible height. With 176 the
        // integer steps give 176/5 = 35, so 105 for scrolling down and 70 for scrolling up.
        // selectNext and selectPrevious jump to a link without scrolling only while it lies within
        // these bands.
        scrollDownThreshold = ((screenHeight - 2 * lineHeight) / 5) * 3;
        scrollUpThreshold = ((screenHeight - 2 * lineHeight) / 5) * 2;
        // The number of text rows fitting between three reserved rows, for example (208 - 48) / 16
        // = 10.
        linesPerScreen = (screenHeight - 3 * lineHeight) / lineSpacing;
        pageTitle = "";
    }

    /**
     * history is static, so it is shared by all sessions. Replacing the vector drops every stored
     * entry at once.
     */
    public static void clearHistory()
    {
        history = new Vector();
    }

    // Splits a tag into its attributes, keeping quoted values with spaces together.
    Vector tokenize(String s)
    {
        Vector vector = new Vector(1);
        // Collapses "= " to "=" so an attribute value stays attached to its name. It strips angle
        // brackets and turns a self-closing "/>" into plain text, leaving only space-separated
        // name=value words.
        s = DeviceCapabilities.replace(s, "= ", "=");
        s = DeviceCapabilities.replace(s, "<", "");
        s = DeviceCapabilities.replace(s, "/>", ">");
        s = DeviceCapabilities.replace(s, ">", "");
        String attribute = "";
        int quotes = 0;
        String token;
        // Walks the space-separated tokens in order until getToken returns null. The starting
        // index and the final flag are passed through to DeviceCapabilities.getToken as given.
        for(int index = 1; (token = DeviceCapabilities.getToken(s, index, ' ', true)) != null; index++)
        {
            // The running quote count decides whether an attribute is complete. After name="a (one
            // quote) the count is odd, so the next token b" is appended with a space. When the
            // count returns to even, name="a b" is emitted as one attribute.
            quotes += DeviceCapabilities.countQuotes(token);
            if(attribute.length() > 0)
                attribute = (new StringBuffer(String.valueOf(attribute))).append(" ").append(token).toString();
            else
                attribute = token;
            // An attribute whose quotes never balance stays in the buffer and is never added to
            // the result.
            if(quotes % 2 == 0)
            {
                vector.addElement(attribute);
                attribute = "";
            }
        }

        return vector;
    }

    // Lays out the queued HTML lines into positioned page elements.
    public void layoutPage(Graphics g)
    {
        // Holds the elements lock while rebuilding the page so setImageData cannot write into the
        // element list part-way through layout. Image counters and the selected link are reset
        // before any element is produced.
        synchronized(elements)
        {
            backgroundColor = 0xffffff;
            ChatCanvas.imageTotal = 0;
            ChatCanvas.imagesLoaded = 0;
            elements.removeAllElements();
            selectedLinkIndex = -1;
            // lineX is the x reached on the current row, and startX is where the next text element
            // on that row begins. y is the top of the current row, and rowHeight is the tallest
            // item so far on it. The left margin is 2 pixels.
            int lineX = 2;
            int startX = 2;
            int textColor = 0;
            int spanColor = 0;
            int divColor = -1;
            int divBackground = -1;
            int y = 0;
            int rowHeight = 0;
            boolean centered = false;
            int imageHeight = 0;
            int imageWidth = 0;
            // floatBottom and floatIndent describe a floating image: text rows above floatBottom
            // start at floatIndent instead of the margin.
            int floatBottom = 0;
            int floatIndent = 0;
            String href = null;
            String tagId = null;
            int tagType = 0;
            boolean inSelect = false;
            boolean inLink = false;
            boolean inBox = false;
            maxContentWidth = 0;
            // Starts in the proportional face, plain style, small size (MIDP constants 64, 0, 8).
            // Each closing inline tag returns to this font.
            g.setFont(Font.getFont(64, 0, 8));
            synchronized(this)
            {
                boolean skipNext = false;
                boolean collectText = false;
                String pending = "";
                String collected = null;
                Span link = null;
                ColorBox colorBox = null;
                currentForm = null;
                ListMenu menu = null;
                NameValuePair menuItem = null;
                WrappedText areaField = null;
                // Each entry of htmlLines must be exactly one tag (compared after trimming) or one
                // run of text. Tags with attributes are recognised by their prefix and split with
                // tokenize.
                for(int lineIndex = 0; lineIndex < htmlLines.size(); lineIndex++)
                {
                    String line = (String)htmlLines.elementAt(lineIndex);
                    // Entries are cleared as they are read, so htmlLines can be laid out only
                    // once. A second call needs freshly loaded lines.
                    htmlLines.setElementAt(null, lineIndex);
                    String s = line.trim();
                    if(s.length() == 0)
                        continue;
                    // These closing tags end the skip state and produce nothing. They are tested
                    // before skipNext, so they are never swallowed by it.
                    if(s.endsWith("</html>") || s.equals("</head>") || s.equals("</body>"))
                    {
                        skipNext = false;
                        continue;
                    }
                    // After <html> the next line that reaches the skipNext test below is dropped.
                    if(s.equals("<html>"))
                        skipNext = true;
                    else
                    if(s.equals("<title>"))
                        collectText = true;
                    else
                    if(s.equals("</title>"))
                    {
                        // Only the last text line seen between <title> and </title> is kept,
                        // because every collected line overwrites the previous one. If there was
                        // none, the page title becomes null.
                        pageTitle = collected;
                        collected = null;
                        collectText = false;
                    } else
                    if(s.equals("</textarea>"))
                    {
                        // The collected text becomes the textarea's content, and its caption
                        // serves as the hint when no alt was given. The element is always placed
                        // at the left margin, with a height of maxLines rows.
                        areaField.text = collected;
                        collected = null;
                        collectText = false;
                        if(areaField.hint == null)
                            areaField.hint = areaField.caption;
                        // The element index used here matches the Span and form field index
                        // recorded at the opening <textarea>, since collected text adds no
                        // elements in between.
                        elements.addElement(makeTextAreaElement(2, y, areaField.maxWidth, areaField.maxLines * lineSpacing, areaField));
                        y += areaField.maxLines * lineSpacing;
                        areaField = null;
                    } else
                    if(s.equals("<b>") || s.equals("<strong>") || s.equals("<em>"))
                    {
                        // <b>, <strong> and <em> all select bold small. <big> selects bold large,
                        // <u> underlined small and <i> italic small, using the MIDP style and size
                        // constants.
                        g.setFont(Font.getFont(64, 1, 8));
                    } else
                    if(s.equals("<big>"))
                    {
                        g.setFont(Font.getFont(64, 1, 16));
                    } else
                    if(s.equals("<u>"))
                    {
                        g.setFont(Font.getFont(64, 4, 8));
                    } else
                    if(s.equals("</u>") || s.equals("</i>") || s.equals("</b>") || s.equals("</big>") || s.equals("</small>") || s.equals("<small>") || s.equals("</strong>") || s.equals("</em>"))
                    {
                        // Inside a coloured div the div's text colour is restored; otherwise the
                        // paragraph colour is. <small> is handled here too, so it only resets the
                        // style.
                        if(inBox && divColor != -1)
                            g.setColor(divColor);
                        else
                            g.setColor(textColor);
                        g.setFont(Font.getFont(64, 0, 8));
                    } else
                    if(s.equals("<i>"))
                        g.setFont(Font.getFont(64, 2, 8));
                    else
                    if(s.equals("<center>"))
                        centered = true;
                    else
                    if(s.equals("</center>"))
                    {
                        // Centres the text elements of the current row (kinds 1 and 7 whose top
                        // equals y). It walks backwards from the last element and shifts each by
                        // half the unused width. For example, with contentWidth 163 and lineX 63
                        // each element moves right by 50. Offset 1 marks them as centred.
                        for(int idx = elements.size() - 1; centered && idx >= 0 && (((AppState)elements.elementAt(idx)).offsetX == 1 || ((AppState)elements.elementAt(idx)).offsetX == 7) && ((AppState)elements.elementAt(idx)).scrollOffset == y; idx--)
                        {
                            ((AppState)elements.elementAt(idx)).offsetY = 1;
                            ((AppState)elements.elementAt(idx)).cursorY += (contentWidth - lineX) / 2;
                        }

                        centered = false;
                    } else
                    if(s.equals("</form>"))
                    {
                        // The form is appended on close, so a button's formIndex, taken as
                        // forms.size() while the form is open, is the index this form receives
                        // here.
                        forms.addElement(currentForm);
                        currentForm = null;
                    } else
                    if(s.equals("</div>"))
                    {
                        inBox = false;
                        divBackground = -1;
                        divColor = -1;
                        g.setColor(textColor);
                    } else
                    if(s.equals("</p>"))
                    {
                        // Ends a paragraph. The new row starts below both the current row and any
                        // floating image, whichever is lower. Float and image state are cleared,
                        // and the colour returns to black.
                        startX = 2;
                        lineX = 2;
                        y = floatBottom > 0 && floatBottom > y + rowHeight ? floatBottom : y + rowHeight;
                        contentHeight = y;
                        rowHeight = g.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                        g.setColor(0, 0, 0);
                    } else
                    if(s.equals("</a>"))
                    {
                        // Keeps the current size but drops underline and bold. The link's Span is
                        // closed at the last element added, so it covers every text element
                        // produced inside the anchor.
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        g.setColor(textColor);
                        // Links from <a> are registered only when they close, unlike form fields,
                        // which are registered as soon as they are created.
                        link.end = elements.size() - 1;
                        links.addElement(link);
                        link = null;
                        href = null;
                        inLink = false;
                    } else
                    if(s.equals("</span>"))
                    {
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        if(inBox && divColor != -1)
                            g.setColor(divColor);
                        else
                            g.setColor(textColor);
                    } else
                    if(s.equals("</tag>"))
                    {
                        // A </tag> closes a tag-link like </a> and also clears its id and type, so
                        // the next tag-link starts fresh.
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        g.setColor(textColor);
                        link.end = elements.size() - 1;
                        links.addElement(link);
                        link = null;
                        tagId = null;
                        tagType = 0;
                        inLink = false;
                        href = null;
                    } else
                    if(skipNext)
                        skipNext = false;
                    else
                    if(collectText)
                        collected = s;
                    else
                    if(s.equals("<br>"))
                    {
                        // A line break while still beside a floating image keeps the indent.
                        // Otherwise the row returns to the margin. The row height resets to the
                        // current font, so a tall image no longer enlarges following rows.
                        if(y + rowHeight < floatBottom)
                        {
                            startX = floatIndent;
                            lineX = floatIndent;
                        } else
                        {
                            startX = 2;
                            lineX = 2;
                        }
                        y += rowHeight;
                        rowHeight = g.getFont().getHeight();
                        contentHeight = y;
                    } else
                    if(s.startsWith("</"))
                    {
                        // Other closing tags not matched above are ignored, apart from these two
                        // select-related ones.
                        if(s.equals("</option>"))
                        {
                            menu.items.addElement(menuItem);
                            menuItem = null;
                        } else
                        if(s.equals("</select>"))
                        {
                            inSelect = false;
                            // Lets the menu reapply the option chosen with "selected" now that all
                            // items are known. The whole select then becomes one element with its
                            // own one-element link Span.
                            menu.restoreSelection();
                            link = new Span(elements.size(), elements.size());
                            links.addElement(link);
                            if(currentForm != null)
                                currentForm.addFieldIndex(elements.size());
                            elements.addElement(makeSelectElement(menu, startX, y, menu.width, lineSpacing));
                            menu = null;
                            lineX = 2;
                            startX = 2;
                            y += lineSpacing;
                            contentHeight = y;
                            rowHeight = g.getFont().getHeight();
                            imageHeight = 0;
                            floatBottom = 0;
                        }
                    } else
                    if(s.startsWith("<"))
                    {
                        // Attribute values below are cut with substring(n, length - 1), which
                        // removes the prefix name=" and the closing quote. For example, size="7"
                        // gives substring(6, 8) = "7". A value without quotes loses its first and
                        // last characters.
                        Vector vector = tokenize(s);
                        if(s.startsWith("<textarea"))
                        {
                            // Opens a textarea. The following text line is collected as its
                            // content, and the element itself is created at </textarea>.
                            areaField = new WrappedText();
                            collectText = true;
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("name="))
                                    areaField.caption = attr.substring(6, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("rows="))
                                    areaField.maxLines = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                else
                                if(attr.toLowerCase().startsWith("cols="))
                                {
                                    // Only cols values 5, 7 and 10 set a width: half, three
                                    // quarters, or the full content width minus 4. With 163 these
                                    // give 81, 120 and 159. Other values leave maxWidth as
                                    // WrappedText sets it.
                                    int cols = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    if(cols == 5)
                                        areaField.maxWidth = contentWidth / 2;
                                    else
                                    if(cols == 7)
                                        areaField.maxWidth = (contentWidth / 4) * 3;
                                    else
                                    if(cols == 10)
                                        areaField.maxWidth = contentWidth - 4;
                                } else
                                if(attr.toLowerCase().startsWith("alt="))
                                    areaField.hint = attr.substring(5, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("size="))
                                    areaField.boxWidth = Integer.parseInt(attr.substring(6, attr.length() - 1));
                            }

                            // The field index and Span point at elements.size(), which is the
                            // index the textarea element gets when </textarea> adds it.
                            if(currentForm != null)
                                currentForm.addFieldIndex(elements.size());
                            link = new Span(elements.size(), elements.size());
                            links.addElement(link);
                            continue;
                        }
                        if(s.startsWith("<div"))
                        {
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                int sep = 0;
                                // Reads a style attribute declaration by declaration. After the
                                // prefix is cut, each pass handles the declaration at the front
                                // and removes it up to the next ';'. The loop ends when no ';' is
                                // left, where the last value also drops the closing quote.
                                if(attr.toLowerCase().startsWith("style=\""))
                                {
                                    String style = attr.substring(7);
                                    do
                                    {
                                        style = style.trim();
                                        // For example, style="color:#ff0000;background-color:#000"
                                        // sends "#ff0000" to parseColor, then on the next pass
                                        // sends "#000" (the trailing quote removed).
                                        if(style.startsWith("color:"))
                                        {
                                            sep = style.indexOf(";");
                                            if(sep != -1)
                                            {
                                                divColor = DeviceCapabilities.parseColor(style.substring(6, sep));
                                                style = style.substring(sep + 1, style.length());
                                            } else
                                            {
                                                divColor = DeviceCapabilities.parseColor(style.substring(6, style.length() - 1));
                                            }
                                        } else
                                        if(style.startsWith("background-color:"))
                                        {
                                            sep = style.indexOf(";");
                                            if(sep != -1)
                                            {
                                                divBackground = DeviceCapabilities.parseColor(style.substring(17, sep));
                                                style = style.substring(sep + 1, style.length());
                                            } else
                                            {
                                                divBackground = DeviceCapabilities.parseColor(style.substring(17, style.length() - 1));
                                            }
                                        } else
                                        if(style.startsWith("display:"))
                                        {
                                            sep = style.indexOf(";");
                                            String display;
                                            if(sep != -1)
                                            {
                                                display = style.substring(8, sep);
                                                style = style.substring(sep + 1, style.length());
                                            } else
                                            {
                                                display = style.substring(8, style.length() - 1);
                                            }
                                            // A display value is read and removed from the style,
                                            // but it does not affect layout.
                                            boolean displayBlock = display.equals("block");
                                        } else
                                        {
                                            // Skip declarations that are not supported.
                                            sep = style.indexOf(";");
                                            if(sep != -1)
                                                style = style.substring(sep + 1, style.length());
                                        }
                                        try
                                        {
                                            Thread.sleep(200L);
                                        }
                                        catch(Exception exception) { }
                                    } while(sep != -1);
                                }
                            }

                            // A div text colour applies immediately. A div background switches on
                            // inBox, which makes each text row below record a ColorBox until
                            // </div>.
                            if(divColor != -1)
                                g.setColor(divColor);
                            else
                                g.setColor(textColor);
                            if(divBackground != -1)
                                inBox = true;
                            continue;
                        }
                        if(s.startsWith("<body"))
                        {
                            skipNext = false;
                            textColor = 0;
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                // bgcolor sets the fill drawn behind the whole page in paint.
                                if(attr.toLowerCase().startsWith("bgcolor="))
                                {
                                    backgroundColor = DeviceCapabilities.parseColor(attr.substring(9, attr.length() - 1));
                                } else
                                if(attr.toLowerCase().startsWith("background="))
                                {
                                    // The page background image is queued like any other image.
                                    // Key 1 holds its URL, and key 2 holds -1 in place of an
                                    // element index, which tells setImageData to store it as
                                    // backgroundImage.
                                    ProfileRecord rec = new ProfileRecord((short)999);
                                    rec.add(new TypedValue((short)1, attr.substring(12, attr.length() - 1)));
                                    rec.add(new TypedValue((short)2, -1));
                                    resources.addElement(rec);
                                    ChatCanvas.imageTotal++;
                                } else
                                if(attr.toLowerCase().equals("stretched"))
                                {
                                    // The bare word stretched makes paint scale the background
                                    // image to the full screen instead of centring it.
                                    stretchBackground = true;
                                }
                            }

                            continue;
                        }
                        if(s.startsWith("<p"))
                        {
                            // Each paragraph starts in black unless its style begins with color:.
                            // The chosen colour is applied at once to the following text.
                            textColor = 0;
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("style=\"color:"))
                                    textColor = DeviceCapabilities.parseColor(attr.substring(13, attr.length() - 1));
                            }

                            g.setColor(textColor);
                            continue;
                        }
                        if(s.startsWith("<span"))
                        {
                            // spanColor is kept between spans, so a span without a colour style
                            // reuses the colour of the previous styled span.
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("style=\"color:"))
                                    spanColor = DeviceCapabilities.parseColor(attr.substring(13, attr.length() - 1));
                            }

                            g.setColor(spanColor);
                            continue;
                        }
                        if(s.startsWith("<a"))
                        {
                            // Anchor text is drawn blue and underlined. The href is resolved
                            // against baseUrl, so relative links become full URLs before being
                            // stored as the Span label.
                            inLink = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(64, 4, g.getFont().getSize()));
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("href="))
                                    href = DeviceCapabilities.resolveUrl(attr.substring(6, attr.length() - 1), baseUrl);
                            }

                            // The Span starts at the next element to be added. Text placement
                            // extends its end while the anchor is open.
                            link = new Span(elements.size(), elements.size());
                            link.label = href;
                            continue;
                        }
                        if(s.startsWith("<tag"))
                        {
                            inLink = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(64, 4, g.getFont().getSize()));
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                // A tag-link keeps its href unresolved. Its numeric type is stored
                                // as the Span depth and its id as the tooltip, and
                                // getSelectedFormValues later chooses between these by type.
                                if(attr.toLowerCase().startsWith("id="))
                                    tagId = attr.substring(4, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("type="))
                                    tagType = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                else
                                if(attr.toLowerCase().startsWith("href="))
                                    href = attr.substring(6, attr.length() - 1);
                            }

                            link = new Span(elements.size(), elements.size());
                            link.depth = tagType;
                            link.tooltip = tagId;
                            link.label = href;
                            continue;
                        }
                        if(s.startsWith("<img"))
                        {
                            // An image ends any row height built so far. imageWidth and
                            // imageHeight are shared across images, so an <img> without width or
                            // height reuses the previous image's values.
                            String src = "";
                            int align = 0;
                            boolean floating = false;
                            int vspace = 0;
                            int hspace = 0;
                            rowHeight = 0;
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("src="))
                                    src = attr.substring(5, attr.length() - 1);
                                else
                                if(!centered && attr.toLowerCase().startsWith("style=\"float:"))
                                {
                                    floating = true;
                                    if(attr.toLowerCase().indexOf("right") != -1)
                                        align = 2;
                                } else
                                if(attr.toLowerCase().startsWith("hspace="))
                                    hspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                else
                                if(attr.toLowerCase().startsWith("vspace="))
                                    vspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                else
                                if(attr.toLowerCase().startsWith("width="))
                                    imageWidth = Integer.parseInt(attr.substring(7, attr.length() - 1));
                                else
                                if(attr.toLowerCase().startsWith("height="))
                                    imageHeight = Integer.parseInt(attr.substring(8, attr.length() - 1));
                            }

                            // The horizontal scroll extent grows only when an image is wider than
                            // the widest so far. It then includes both hspace margins, for example
                            // 200 + 2*5 = 210.
                            if(imageWidth > maxContentWidth)
                                maxContentWidth = imageWidth + 2 * hspace;
                            // The resource record links the image URL to the index of the element
                            // about to be added. setImageData uses that index to place the
                            // downloaded image.
                            ProfileRecord record = new ProfileRecord((short)999);
                            record.add(new TypedValue((short)1, src));
                            record.add(new TypedValue((short)2, elements.size()));
                            resources.addElement(record);
                            // Images wider than the content area are placed at hspace and always
                            // push following content down. Horizontal scrolling reveals the rest.
                            if(imageWidth > contentWidth)
                            {
                                elements.addElement(makeImageElement(null, hspace, y + vspace, 0, imageWidth, imageHeight));
                                y += imageHeight + 2 * vspace;
                            } else
                            if(imageWidth <= contentWidth / 2 && !centered)
                            {
                                // Small images (at most half the content width, and not centred)
                                // can float. A floating image does not move y. Instead, text rows
                                // continue beside it from floatIndent until floatBottom, for
                                // example until y + 40 + 2*4 for a 40-pixel image with vspace 4.
                                elements.addElement(makeImageElement(null, hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                                if(floating)
                                {
                                    floatBottom = y + imageHeight + 2 * vspace;
                                    floatIndent = imageWidth + 2 * hspace;
                                    startX = floatIndent;
                                    lineX = floatIndent;
                                } else
                                {
                                    y += imageHeight + 2 * vspace;
                                }
                            } else
                            {
                                // Medium or centred images take a full row band. A centred image's
                                // x is computed in makeImageElement.
                                elements.addElement(makeImageElement(null, hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                                y += imageHeight + 2 * vspace;
                            }
                            ChatCanvas.imageTotal++;
                            continue;
                        }
                        if(s.startsWith("<form"))
                        {
                            // Defaults to a GET request with an empty action. A given action is
                            // resolved against baseUrl. Fields created before </form> register
                            // their element indices with this request.
                            String method = "get";
                            String action = "";
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("method="))
                                    method = attr.substring(8, attr.length() - 1).toLowerCase();
                                else
                                if(attr.toLowerCase().startsWith("action="))
                                    action = DeviceCapabilities.resolveUrl(attr.substring(8, attr.length() - 1), baseUrl);
                            }

                            currentForm = new HttpRequest(method, action);
                            continue;
                        }
                        if(s.startsWith("<input"))
                        {
                            String type = "";
                            String name = "";
                            String value = "";
                            String alt = "";
                            int size = 5;
                            boolean checked = false;
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("type="))
                                    type = attr.substring(6, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("name="))
                                    name = attr.substring(6, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("value="))
                                    value = attr.substring(7, attr.length() - 1);
                                else
                                if(attr.toLowerCase().equals("checked"))
                                    checked = true;
                                else
                                if(attr.toLowerCase().startsWith("alt="))
                                    alt = attr.substring(5, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("size="))
                                    size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                            }

                            // An input without a type attribute is treated as a text field.
                            if(type.length() == 0)
                                type = "text";
                            // Hidden inputs add a name/value pair straight to the enclosing form
                            // and create no element. Outside a form they are ignored.
                            if(type.equals("hidden") && currentForm != null)
                            {
                                QueryParam queryParam = new QueryParam(name, value);
                                currentForm.addParam(queryParam);
                                continue;
                            }
                            if(type.equals("text") || type.equals("password"))
                            {
                                boolean password = false;
                                if(type.equals("password"))
                                    password = true;
                                int width;
                                // The size attribute picks the field width in the same way as
                                // textarea cols: 5 is half, 7 is three quarters, and anything else
                                // is the full width minus 4. The default is 5.
                                if(size == 5)
                                    width = contentWidth / 2;
                                else
                                if(size == 7)
                                    width = (contentWidth / 4) * 3;
                                else
                                    width = contentWidth - 4;
                                // Each field is its own one-element link so the selection can land
                                // on it. The form records the same element index.
                                link = new Span(elements.size(), elements.size());
                                links.addElement(link);
                                if(currentForm != null)
                                    currentForm.addFieldIndex(elements.size());
                                elements.addElement(makeInputElement(name, value, alt, password, startX, y, width, lineSpacing));
                            } else
                            if(type.equals("submit") || type.equals("reset"))
                            {
                                link = new Span(elements.size(), elements.size());
                                links.addElement(link);
                                if(currentForm != null)
                                    currentForm.addFieldIndex(elements.size());
                                // The button is as wide as its value text. It stores the index the
                                // current form will have in forms, which getSelectedFormValues
                                // uses to build the request.
                                elements.addElement(makeButtonElement(name, value, startX, y, g.getFont().stringWidth(value), lineSpacing, forms.size()));
                            } else
                            {
                                if(type.equals("checkbox"))
                                {
                                    link = new Span(elements.size(), elements.size());
                                    links.addElement(link);
                                    if(currentForm != null)
                                        currentForm.addFieldIndex(elements.size());
                                    // A checkbox is a 12-pixel box at startX + 2. Its label
                                    // continues on the same row at x 18, and that row is at least
                                    // 12 pixels tall.
                                    elements.addElement(makeCheckBoxElement(name, checked, startX + 2, y, 12, lineSpacing));
                                    floatIndent = 18;
                                    startX = floatIndent;
                                    lineX = floatIndent;
                                    rowHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
                                }
                                continue;
                            }
                            // Text fields and buttons occupy a whole row. The next content starts
                            // one lineSpacing lower at the margin.
                            startX = 2;
                            lineX = 2;
                            y += lineSpacing;
                            contentHeight = y;
                            rowHeight = g.getFont().getHeight();
                            continue;
                        }
                        if(s.startsWith("<select"))
                        {
                            inSelect = true;
                            int size = 5;
                            String name = "";
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                if(attr.toLowerCase().startsWith("name="))
                                    name = attr.substring(6, attr.length() - 1);
                                else
                                if(attr.toLowerCase().startsWith("size="))
                                    size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                            }

                            int width;
                            // Same width mapping as text inputs. The menu is created empty and
                            // filled by the following option lines.
                            if(size == 5)
                                width = contentWidth / 2;
                            else
                            if(size == 7)
                                width = (contentWidth / 4) * 3;
                            else
                                width = contentWidth - 4;
                            menu = new ListMenu(name, startX, y, 0, width, null);
                            menu.items = new Vector();
                            continue;
                        }
                        if(s.startsWith("<option"))
                        {
                            String value = "";
                            for(int i = 0; i < vector.size(); i++)
                            {
                                String attr = (String)vector.elementAt(i);
                                // "selected" records the index this option will get, which is the
                                // current item count, because the item is appended only at
                                // </option>.
                                if(attr.toLowerCase().startsWith("value="))
                                    value = attr.substring(7, attr.length() - 1);
                                else
                                if(attr.toLowerCase().equals("selected"))
                                    menu.selected = menu.items.size();
                            }

                            // The option's display name is filled in by the text line that
                            // follows. That line goes to the branch for text inside a select.
                            menuItem = new NameValuePair(null, value);
                        }
                    } else
                    if(!inSelect)
                    {
                        // Entity handling runs only when the text contains '&'.
                        if(s.indexOf('&') >= 0)
                        {
                            // Numeric character references are shown as '*'.
                            int start;
                            // Each numeric character reference up to its ';' is replaced by one
                            // '*'. For example, "a&#233;b" becomes "a*b". If no ';' follows the
                            // first "&#", the loop stops and leaves the rest unchanged.
                            while((start = s.indexOf("&#")) != -1)
                            {
                                int end = start;
                                int length = s.length();
                                for(int c = start; c < length; c++)
                                    if(s.charAt(c) == ';')
                                    {
                                        end = c;
                                        break;
                                    }

                                if(end == start)
                                    break;
                                s = (new StringBuffer(String.valueOf(s.substring(0, start)))).append("*").append(s.substring(end + 1)).toString();
                            }
                            s = DeviceCapabilities.replace(s, "&copy;", "(c)");
                            s = DeviceCapabilities.replace(s, "&amp;", "&");
                            s = DeviceCapabilities.replace(s, "&lt;", "<");
                            s = DeviceCapabilities.replace(s, "&gt;", ">");
                            s = DeviceCapabilities.replace(s, "&nbsp;", " ");
                        }
                        // Splits on single spaces. Consecutive spaces yield empty words, and a
                        // space at the very start of the text yields a word of one space.
                        Vector words = new Vector();
                        int from = 0;
                        int space;
                        while((space = s.indexOf(" ", from)) != -1)
                        {
                            if(space > 0)
                                words.addElement(s.substring(from, space));
                            else
                                words.addElement(" ");
                            from = space + 1;
                        }
                        words.addElement(s.substring(from, s.length()));
                        // The row is at least as tall as the current font, so mixing fonts on one
                        // row takes the tallest.
                        rowHeight = rowHeight > g.getFont().getHeight() ? rowHeight : g.getFont().getHeight();
                        // In a background box, each row's ColorBox starts at the row's left x, or
                        // at 0 when the row starts at the margin. Its right edge and bottom are
                        // set when the row is emitted.
                        if(inBox)
                            colorBox = new ColorBox(divBackground, lineX == 2 ? 0 : lineX, y);
                        for(int wordIndex = 0; wordIndex < words.size(); wordIndex++)
                        {
                            int wordWidth = g.getFont().stringWidth(words.elementAt(wordIndex).toString());
                            // Case 1: words are appended to the pending row text while a space
                            // plus the word still fits in contentWidth - lineX.
                            if(pending.length() > 0 && g.getFont().stringWidth(" ") + wordWidth <= contentWidth - lineX)
                            {
                                pending = pending.concat((new StringBuffer(" ")).append(words.elementAt(wordIndex)).toString());
                                lineX += g.getFont().stringWidth(" ") + wordWidth;
                            } else
                            if(pending.length() == 0 && g.getFont().stringWidth(words.elementAt(wordIndex).toString()) <= contentWidth - lineX)
                            {
                                pending = words.elementAt(wordIndex).toString();
                                lineX += wordWidth;
                            } else
                            if(g.getFont().stringWidth(words.elementAt(wordIndex).toString()) > contentWidth - floatIndent)
                            {
                                // The word is wider than a line and is broken over several lines.
                                String rest = words.elementAt(wordIndex).toString();
                                // Case 3: a word wider than a whole row is cut greedily, one
                                // character at a time, into row-sized pieces. For example, if 20
                                // of 30 characters fit, the first 20 are emitted and the other 10
                                // continue. These widths are measured with the current Graphics
                                // font.
                                do
                                {
                                    int fit = 0;
                                    // fit counts how many leading characters of rest fit, counting
                                    // pending text and a joining space when a row is already
                                    // started.
                                    while(rest.length() >= fit + 1)
                                    {
                                        if(pending.length() > 0 && g.getFont().stringWidth((new StringBuffer(String.valueOf(pending))).append(" ").append(rest.substring(0, fit + 1)).toString()) <= contentWidth - floatIndent)
                                        {
                                            fit++;
                                            continue;
                                        }
                                        if(pending.length() != 0 || g.getFont().stringWidth(rest.substring(0, fit + 1)) > contentWidth - floatIndent)
                                            break;
                                        fit++;
                                    }
                                    // Each piece becomes its own text element on the current row,
                                    // joined to any pending words. The row then advances, applying
                                    // the float indent while still above floatBottom.
                                    if(pending.length() > 0)
                                        elements.addElement(makeTextElement((new StringBuffer(String.valueOf(pending))).append(" ").append(rest.substring(0, fit)).toString(), g, startX, y, 0, g.getFont().getSize(), inLink ? 7 : 1));
                                    else
                                        elements.addElement(makeTextElement(rest.substring(0, fit), g, startX, y, 0, g.getFont().getSize(), inLink ? 7 : 1));
                                    pending = "";
                                    rest = rest.substring(fit, rest.length());
                                    if(inBox)
                                    {
                                        colorBox.right = ChatCanvas.screenWidth;
                                        colorBox.bottom = y + rowHeight;
                                        floats.addElement(colorBox);
                                    }
                                    // Moving to a new row ends the current ColorBox above and
                                    // starts a fresh one at the new row's left x.
                                    y += rowHeight;
                                    rowHeight = g.getFont().getHeight();
                                    if(y < floatBottom)
                                    {
                                        startX = floatIndent;
                                        lineX = wordWidth + floatIndent;
                                        if(inBox)
                                            colorBox = new ColorBox(divBackground, floatIndent, y);
                                    } else
                                    {
                                        startX = 2;
                                        lineX = wordWidth + 2;
                                        floatIndent = 0;
                                        imageHeight = 0;
                                        if(inBox)
                                            colorBox = new ColorBox(divBackground, 0, y);
                                    }
                                } while(g.getFont().stringWidth(rest) > contentWidth - floatIndent);
                                pending = rest;
                            } else
                            {
                                // Case 4: the word does not fit on this row. Pending words are
                                // emitted as one element, the row is centred if needed, and the
                                // word starts the next row. At the first word pending is always
                                // empty, so nothing is emitted.
                                if(wordIndex != 0)
                                {
                                    elements.addElement(makeTextElement(pending, g, startX, y, 0, g.getFont().getSize(), inLink ? 7 : 1));
                                    if(inBox)
                                    {
                                        colorBox.right = ChatCanvas.screenWidth;
                                        colorBox.bottom = y + g.getFont().getHeight();
                                        floats.addElement(colorBox);
                                    }
                                    if(href != null)
                                        link.end = elements.size() - 1;
                                }
                                // Same centring as at </center>, using lineX before it is reset
                                // for the new row.
                                for(int idx = elements.size() - 1; centered && idx >= 0 && (((AppState)elements.elementAt(idx)).offsetX == 1 || ((AppState)elements.elementAt(idx)).offsetX == 7) && ((AppState)elements.elementAt(idx)).scrollOffset == y; idx--)
                                {
                                    ((AppState)elements.elementAt(idx)).offsetY = 1;
                                    ((AppState)elements.elementAt(idx)).cursorY += (contentWidth - lineX) / 2;
                                }

                                // Once below a float's bottom, floatIndent is cleared, so later
                                // rows use the full width again.
                                pending = words.elementAt(wordIndex).toString();
                                y += rowHeight;
                                rowHeight = g.getFont().getHeight();
                                if(y < floatBottom)
                                {
                                    startX = floatIndent;
                                    lineX = wordWidth + floatIndent;
                                    if(inBox)
                                        colorBox = new ColorBox(divBackground, floatIndent, y);
                                } else
                                {
                                    startX = 2;
                                    lineX = wordWidth + 2;
                                    floatIndent = 0;
                                    imageHeight = 0;
                                    if(inBox)
                                        colorBox = new ColorBox(divBackground, 0, y);
                                }
                            }
                            // After the last word, the pending text is emitted. startX moves past
                            // it plus one space, so the next inline run (for example after a style
                            // tag) continues on the same row.
                            if(pending != null && pending.length() > 0 && wordIndex == words.size() - 1)
                            {
                                elements.addElement(makeTextElement(pending, g, startX, y, 0, g.getFont().getSize(), inLink ? 7 : 1));
                                lineX += g.getFont().stringWidth(" ");
                                startX = lineX;
                                pending = "";
                                if(href != null)
                                    link.end = elements.size() - 1;
                                if(inBox)
                                {
                                    colorBox.right = ChatCanvas.screenWidth;
                                    colorBox.bottom = y + rowHeight;
                                    floats.addElement(colorBox);
                                }
                            }
                        }

                    } else
                    {
                        // Text inside a select names the current option rather than being drawn.
                        menuItem.name = s;
                    }
                }

                // The first visible window ends one row earlier when the page is wider than the
                // content area. That keeps a row free for the horizontal scroll indicator.
                if(maxContentWidth > contentWidth)
                    scrollYLimit = screenHeight - 3 * lineHeight;
                else
                    scrollYLimit = screenHeight - 2 * lineHeight;
                // The first link is selected by default, and -1 remains when the page has no
                // links.
                if(links.size() > 0)
                    selectedLinkIndex = 0;
                // imagesLoaded is a 1-based position in resources, naming the image currently
                // being fetched. It starts at 1 and is advanced by setImageData.
                if(resources.size() > 0)
                {
                    ChatCanvas.imageTotal = resources.size();
                    ChatCanvas.imagesLoaded = 1;
                }
                // Only the first image is requested here. Each later request is made from
                // setImageData when the previous one arrives.
                if(resources.size() > 0)
                {
                    loader.sendNamedValue(((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getString((short)1), ((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getInteger((short)2).intValue());
                }
            }
        }
    }

    /**
     * Creates a text element of the given kind (1 plain, 7 link text). offsetX holds the kind and
     * offsetY the alignment. cursorY and scrollOffset hold the left x and top y. frameCount and
     * lastKey hold the right x (x plus the text width) and the bottom y (y plus font height).
     */
    AppState makeTextElement(String s, Graphics g, int x, int y, int align, int size, int type)
    {
        AppState appState = new AppState();
        appState.offsetX = type;
        appState.offsetY = align;
        appState.panel = new TextRun2(g, s);
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + g.getFont().stringWidth(s);
        appState.lastKey = y + g.getFont().getHeight();
        return appState;
    }

    /**
     * Image elements have kind 5 and start without an image. With alignment 1 the left x is
     * centred, for example 163/2 - 60/2 = 51 for a 60-pixel image. The right edge is computed
     * from that left x.
     */
    AppState makeImageElement(Image image, int x, int y, int align, int width, int height)
    {
        AppState appState = new AppState();
        appState.offsetX = 5;
        appState.offsetY = align;
        if(align == 1)
            appState.cursorY = contentWidth / 2 - width / 2;
        else
            appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = appState.cursorY + width;
        appState.lastKey = y + height;
        appState.background = image;
        return appState;
    }

    /**
     * A kind 4 text or password input, holding its name, value, alt text and password flag in a
     * ValueParam.
     */
    AppState makeInputElement(String s, String s1, String s2, boolean flag, int x, int y, int width, 
            int height)
    {
        AppState appState = new AppState();
        appState.view = new ValueParam(s, s1, s2, flag);
        appState.offsetX = 4;
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + width;
        appState.lastKey = y + height;
        return appState;
    }

    /**
     * A kind 6 select element, drawn and operated through its ListMenu.
     */
    AppState makeSelectElement(ListMenu listMenu, int x, int y, int width, int height)
    {
        AppState appState = new AppState();
        appState.menu = listMenu;
        appState.offsetX = 6;
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + width;
        appState.lastKey = y + height;
        return appState;
    }

    /**
     * A kind 2 submit or reset button. cursorX holds the index in forms of the form it submits.
     */
    AppState makeButtonElement(String s, String s1, int x, int y, int width, int height, int formIndex)
    {
        AppState appState = new AppState();
        appState.input = new HiddenParam(s, s1);
        appState.offsetX = 2;
        appState.cursorX = formIndex;
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + width;
        appState.lastKey = y + height;
        return appState;
    }

    /**
     * A kind 8 textarea element backed by the WrappedText that holds its hint, text and box width.
     */
    AppState makeTextAreaElement(int x, int y, int width, int height, WrappedText areafield)
    {
        AppState appState = new AppState();
        appState.dialog = areafield;
        appState.offsetX = 8;
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + width;
        appState.lastKey = y + height;
        return appState;
    }

    /**
     * A kind 3 checkbox element. The checked state is held in its CheckBoxField and toggled by
     * getSelectedFormValues.
     */
    AppState makeCheckBoxElement(String s, boolean flag, int x, int y, int width, int height)
    {
        AppState appState = new AppState();
        appState.game = new CheckBoxField(s, flag);
        appState.offsetX = 3;
        appState.cursorY = x;
        appState.scrollOffset = y;
        appState.frameCount = x + width;
        appState.lastKey = y + height;
        return appState;
    }

    // Stores a downloaded image, reuses already loaded ones and requests the next missing image.
    public void setImageData(byte data[], int index, int type)
    {
        // Called when an image download finishes. index is the element to receive it, or -1 for
        // the page background, and type 1 routes the bytes through decodeImage. Null data still
        // counts as handled, so the chain moves on to the next resource.
        if(resources.size() > 0)
            synchronized(elements)
            {
                if(data != null)
                {
                    Image loaded;
                    if(type == 1)
                        loaded = decodeImage(data);
                    else
                        loaded = Image.createImage(data, 0, data.length);
                    if(index != -1)
                        ((AppState)elements.elementAt(index)).background = loaded;
                    else
                        backgroundImage = loaded;
                }
                // Advances to the next resource, then reuses images for repeated URLs. For
                // resources [a.png to element 3, b.png to 5, a.png to 9], a.png is fetched first.
                // On its arrival b.png finds only itself, which has no image yet, so it is
                // requested. When b.png arrives, the second a.png copies element 3's image and the
                // chain ends.
                ChatCanvas.imagesLoaded++;
                Image image = null;
                while(ChatCanvas.imagesLoaded <= ChatCanvas.imageTotal)
                {
                    String url = ((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getString((short)1);
                    int target = ((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getInteger((short)2).intValue();
                    // The search includes the current record itself, so a URL seen for the first
                    // time matches its own still-empty slot and is requested below.
                    for(int i = 0; i <= ChatCanvas.imagesLoaded - 1; i++)
                        if(((ProfileRecord)resources.elementAt(i)).getString((short)1).equals(url))
                        {
                            int source = ((ProfileRecord)resources.elementAt(i)).getInteger((short)2).intValue();
                            if(source != -1)
                                image = ((AppState)elements.elementAt(source)).background;
                            else
                                image = backgroundImage;
                            break;
                        }

                    // The first resource without an image found this way is requested, and the
                    // method returns until that download calls back.
                    if(image == null)
                    {
                        loader.sendNamedValue(((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getString((short)1), ((ProfileRecord)resources.elementAt(ChatCanvas.imagesLoaded - 1)).getInteger((short)2).intValue());
                        return;
                    }
                    if(target != -1)
                        ((AppState)elements.elementAt(target)).background = image;
                    else
                        backgroundImage = image;
                    ChatCanvas.imagesLoaded++;
                }

            }
    }

    /**
     * Reads every frame with ImageReader2 and passes each decoded frame to imageDecoder when one
     * is set. An exception stops reading at that frame. With more than one frame queued, the
     * queue's current image is returned; otherwise the last frame read is returned, which is null
     * if none was.
     */
    public static Image decodeImage(byte data[])
    {
        ImageReader2 decoder = new ImageReader2(data);
        Image animated = null;
        while(decoder.hasMoreFrames())
        {
            try
            {
                animated = decoder.readFrame();
                if(imageDecoder != null && animated != null)
                    imageDecoder.addImage(animated);
            }
            catch(Exception e)
            {
                break;
            }
            decoder.nextFrame();
        }
        decoder.close();
        if(imageDecoder != null && imageDecoder.getCount() > 1)
            animated = imageDecoder.getCurrentImage();
        return animated;
    }

    /**
     * Draws one frame of the page. Returns true when an element of the selected link was reached
     * before the window's bottom limit, including elements above scrollY.
     */
    public boolean paint(Graphics graphics)
    {
        int selStartY = -1;
        int selEndY = -1;
        boolean selectedOnScreen = false;
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER. A stretched background fills the
        // screen; otherwise it is centred on the content area.
        if(backgroundImage != null)
            if(stretchBackground)
                graphics.drawImage(DeviceCapabilities.scaleImage(backgroundImage, screenWidth, screenHeight), 0, 0, 20);
            else
                graphics.drawImage(backgroundImage, contentWidth / 2, screenHeight / 2, 3);
        // The selected link's start and end element indices bound the elements drawn highlighted.
        if(selectedLinkIndex != -1)
        {
            selStartY = ((Span)links.elementAt(selectedLinkIndex)).start;
            selEndY = ((Span)links.elementAt(selectedLinkIndex)).end;
        }
        // Background boxes are drawn before the elements so text lies on top of them. Both loops
        // stop at the first item whose top is below scrollYLimit, which relies on items being
        // stored in increasing y order.
        if(floats.size() > 0)
        {
            for(int k = 0; k <= floats.size() - 1; k++)
            {
                ColorBox box = (ColorBox)floats.elementAt(k);
                if(box.top > scrollYLimit)
                    break;
                if(box.bottom >= scrollY)
                    box.paint(graphics, -scrollX, ChatCanvas.menuBarTop + 2 - scrollY);
            }

        }
        // Screen y is page y minus scrollY plus lineHeight, leaving the top row for the title.
        // Elements whose bottom is above scrollY are skipped.
        for(int y = 0; y <= elements.size() - 1; y++)
        {
            AppState appState = (AppState)elements.elementAt(y);
            if(appState.scrollOffset > scrollYLimit)
                break;
            boolean selected = false;
            if(selectedLinkIndex != -1 && y >= selStartY && y <= selEndY)
                selected = true;
            if(selected)
                selectedOnScreen = true;
            if(appState.lastKey >= scrollY)
            {
                // Dispatches on the kind stored in offsetX: 1 and 7 text, 5 image, 4 input, 2
                // button, 6 select, 8 textarea, 3 checkbox.
                if(appState.offsetX == 1 || appState.offsetX == 7)
                    appState.panel.draw(graphics, appState.cursorY - scrollX, appState.scrollOffset - scrollY + lineHeight, selected);
                else
                if(appState.offsetX == 5)
                {
                    if(appState.background != null)
                    {
                        // A selected, loaded image gets a rectangle outline and sets the status
                        // text to "Go!". selectNext and selectPrevious clear that text when they
                        // scroll.
                        graphics.drawImage(appState.background, appState.cursorY - scrollX, (appState.scrollOffset - scrollY) + lineHeight, 20);
                        if(selected)
                        {
                            graphics.setColor(251, 202, 106);
                            graphics.drawRect(appState.cursorY - scrollX, (appState.scrollOffset - scrollY + lineHeight) + 1, appState.frameCount - appState.cursorY, (appState.lastKey - appState.scrollOffset) - 2);
                            statusText = "Go!";
                        }
                    } else
                    {
                        // While the image is still missing, a 12 by 12 sprite is drawn at the
                        // centre of its box. The sprite depends on whether the spinner is running.
                        int sprite[];
                        if(spinning)
                            sprite = ChatCanvas.getSprite(33);
                        else
                            sprite = ChatCanvas.getSprite(37);
                        graphics.drawRGB(sprite, 0, 12, appState.cursorY + (appState.frameCount - appState.cursorY) / 2 - scrollX, appState.scrollOffset + (appState.lastKey - appState.scrollOffset) / 2 - scrollY + lineHeight, 12, 12, true);
                    }
                } else
                if(appState.offsetX == 4)
                {
                    appState.view.draw(graphics, appState.cursorY - scrollX, appState.scrollOffset - scrollY + lineHeight, appState.frameCount - scrollX, (appState.lastKey - scrollY) + lineHeight, selected);
                } else
                if(appState.offsetX == 2)
                {
                    appState.input.draw(graphics, appState.cursorY - scrollX, appState.scrollOffset - scrollY + lineHeight, appState.frameCount - scrollX, (appState.lastKey - scrollY) + lineHeight, selected);
                } else
                if(appState.offsetX == 6)
                {
                    appState.menu.paintItem(graphics, appState.cursorY - scrollX, (appState.scrollOffset - scrollY) + lineHeight, appState.frameCount - scrollX, (appState.lastKey - scrollY) + lineHeight, selected);
                } else
                if(appState.offsetX == 8)
                {
                    appState.dialog.drawText(graphics, appState.cursorY - scrollX, appState.scrollOffset - scrollY + lineHeight, appState.frameCount - scrollX, (appState.lastKey - scrollY) + lineHeight, selected);
                } else
                if(appState.offsetX == 3)
                    appState.game.draw(graphics, appState.cursorY - scrollX, (appState.scrollOffset - scrollY) + lineHeight, selected);
            }
        }

        // The spinner frame chosen by run is drawn at the right of the content area, two rows
        // above the bottom.
        if(spinning)
            graphics.drawRGB(ChatCanvas.getSprite(spinnerFrame), 0, 12, contentWidth, ChatCanvas.screenHeight - 2 * lineHeight, 12, 12, true);
        DeviceCapabilities.drawTitle(graphics, pageTitle, lineHeight, true);
        if(statusText != null)
            graphics.drawString(ChatCanvas.truncateText(statusText, screenWidth - lineHeight, graphics), 2, screenHeight - lineHeight, 20);
        // While a select is open, its menu is painted over the page. The open select is the first
        // element of the selected link.
        if(ChatCanvas.busyWithRequest)
        {
            AppState bState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
            bState.menu.paint(graphics);
        }
        // Scroll indicators appear only where more content exists: above when scrollY > 0, below
        // when the window ends before contentHeight, and at the sides for horizontal scroll.
        if(scrollY > 0)
            ChatCanvas.drawArrowLeft(graphics, screenWidth - lineHeight / 2, lineHeight + 4);
        if(scrollYLimit < contentHeight)
            ChatCanvas.drawArrowDown(graphics, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
        if(scrollX > 0)
            ChatCanvas.drawArrowRight(graphics, 2, screenHeight - 2 * lineHeight + 6);
        if(maxContentWidth > contentWidth && maxContentWidth - scrollX - contentWidth > 0)
            ChatCanvas.drawArrowUp(graphics, screenWidth - lineHeight, screenHeight - 2 * lineHeight + 6);
        return selectedOnScreen;
    }

    /**
     * Acts on the selected link. Link text and images return a 3-slot array. Buttons return the
     * built request of their form. Other fields perform their action and return null.
     * selectedLinkIndex must be a valid index here.
     */
    public String[] getSelectedFormValues()
    {
        synchronized(this)
        {
            AppState appState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
            if(appState.offsetX == 7 || appState.offsetX == 5)
            {
                String values[] = new String[3];
                int type = ((Span)links.elementAt(selectedLinkIndex)).depth;
                // Link types 0 and 4 return the type and the link's label (the href). Type 2
                // returns the tooltip (the tag id). Any other type returns only the type in slot
                // 0, leaving the other slots null.
                if(type == 0 || type == 4)
                {
                    values[0] = (new StringBuffer()).append(type).toString();
                    values[1] = ((Span)links.elementAt(selectedLinkIndex)).label;
                } else
                if(type == 2)
                {
                    values[0] = "2";
                    values[1] = ((Span)links.elementAt(selectedLinkIndex)).tooltip;
                } else
                {
                    values[0] = (new StringBuffer()).append(((Span)links.elementAt(selectedLinkIndex)).depth).toString();
                }
                return values;
            }
            if(appState.offsetX == 2)
                return ((HttpRequest)forms.elementAt(appState.cursorX)).buildRequest();
            // A select sets busyWithRequest, which opens its menu: paint draws it, and selectNext
            // and selectPrevious then move within it. A checkbox toggles, and text fields open a
            // text box with their current value.
            if(appState.offsetX == 6)
                ChatCanvas.busyWithRequest = true;
            else
            if(appState.offsetX == 3)
                appState.game.checked = !appState.game.checked;
            else
            if(appState.offsetX == 4)
                canvas.openTextBox(appState.view.name, appState.view.value, 320, 0, 47);
            else
            if(appState.offsetX == 8)
                canvas.openTextBox(appState.dialog.hint, appState.dialog.text, appState.dialog.boxWidth, 0, 47);
            return null;
        }
    }

    /**
     * Applies the highlighted choice of an open select's menu. For other kinds of selected element
     * it does nothing.
     */
    public void activateSelected()
    {
        synchronized(this)
        {
            AppState appState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
            if(appState.offsetX == 6)
                appState.menu.select();
        }
    }

    /**
     * Writes edited text back into the selected input or textarea, typically the result of the
     * text box opened by getSelectedFormValues.
     */
    public void setSelectedText(String s)
    {
        synchronized(this)
        {
            AppState appState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
            if(appState.offsetX == 4)
                appState.view.value = s;
            else
            if(appState.offsetX == 8)
                appState.dialog.text = s;
        }
    }

    /**
     * Pages up by one visible height, ignored while a select menu is open. For example, with
     * visibleHeight 176 the window 300..476 becomes 124..300. Near the top it snaps to
     * 0..min(contentHeight, visibleHeight).
     */
    public void scrollUp()
    {
        synchronized(this)
        {
            if(!ChatCanvas.busyWithRequest)
            {
                if(scrollY == 0)
                    return;
                if(scrollY - visibleHeight > 0)
                {
                    scrollYLimit = scrollY;
                    scrollY -= visibleHeight;
                } else
                {
                    scrollY = 0;
                    scrollYLimit = contentHeight <= visibleHeight ? contentHeight : visibleHeight;
                }
                int i = 0;
                boolean found = false;
                int previous = 0;
                int top = 0;
                // Selects the first link, from index 1 on, whose start element lies strictly
                // inside the new window. If none does, it selects the last link examined before
                // that, which is index 0 when there are fewer than two links.
                for(; i + 1 <= links.size() - 1; i++)
                {
                    previous = i;
                    top = ((AppState)elements.elementAt(((Span)links.elementAt(i + 1)).start)).scrollOffset;
                    if(top <= scrollY)
                        continue;
                    if(top < scrollYLimit)
                    {
                        i++;
                        found = true;
                    }
                    break;
                }

                if(found)
                    selectedLinkIndex = i;
                else
                    selectedLinkIndex = previous;
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Pages down by one visible height until the window's end reaches contentHeight. The last page
     * is aligned to end exactly at contentHeight. Link selection then follows the same rule as
     * scrollUp.
     */
    public void scrollDown()
    {
        synchronized(this)
        {
            if(!ChatCanvas.busyWithRequest)
            {
                if(scrollYLimit == contentHeight)
                    return;
                // For example, with visibleHeight 176 and contentHeight 500, the window 176..352
                // becomes 352..500 on the next press because 352 + 176 > 500.
                if(scrollYLimit + visibleHeight <= contentHeight)
                {
                    scrollY = scrollYLimit;
                    scrollYLimit += visibleHeight;
                } else
                {
                    scrollYLimit = contentHeight;
                    scrollY = contentHeight <= visibleHeight ? 0 : contentHeight - visibleHeight;
                }
                int i = 0;
                boolean found = false;
                int previous = 0;
                int top = 0;
                for(; i + 1 <= links.size() - 1; i++)
                {
                    previous = i;
                    top = ((AppState)elements.elementAt(((Span)links.elementAt(i + 1)).start)).scrollOffset;
                    if(top <= scrollY)
                        continue;
                    if(top < scrollYLimit)
                    {
                        i++;
                        found = true;
                    }
                    break;
                }

                if(found)
                    selectedLinkIndex = i;
                else
                    selectedLinkIndex = previous;
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Moves the selection down one row of links, or scrolls 20 pixels when the next row is too far
     * down. While a select menu is open it moves the menu's highlight instead.
     */
    public void selectNext()
    {
        synchronized(this)
        {
            if(ChatCanvas.busyWithRequest)
            {
                AppState appState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
                appState.menu.moveDown();
            } else
            {
                if(selectedLinkIndex != -1 && selectedLinkIndex < links.size() - 1)
                {
                    int i = selectedLinkIndex;
                    int rowY = ((AppState)elements.elementAt(((Span)links.elementAt(i)).start)).scrollOffset;
                    int nextY = 0;
                    boolean found = false;
                    // Skips links on the same row, meaning their start element has the same top y,
                    // to find the first link on a different row.
                    while(i + 1 <= links.size() - 1) 
                    {
                        nextY = ((AppState)elements.elementAt(((Span)links.elementAt(i + 1)).start)).scrollOffset;
                        if(nextY != rowY)
                        {
                            i++;
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if(found)
                    {
                        // The next row is selected if it lies above scrollY + scrollDownThreshold,
                        // or if the page cannot scroll further. In the first case no scrolling
                        // happens. For example, with threshold 105 and scrollY 0, a link at y 90
                        // is selected at once, while one at y 150 causes a 20-pixel scroll first.
                        if(scrollYLimit >= contentHeight || nextY < scrollY + scrollDownThreshold)
                            selectedLinkIndex = i;
                        if(nextY < scrollY + scrollDownThreshold)
                        {
                            ((Canvas)canvas).repaint();
                            return;
                        }
                    }
                }
                // Scrolls in steps of 20 pixels, and by the smaller remainder at the end of the
                // content.
                if(scrollYLimit < contentHeight)
                    if(contentHeight - scrollYLimit > 20)
                    {
                        scrollY += 20;
                        scrollYLimit += 20;
                    } else
                    {
                        scrollY += contentHeight - scrollYLimit;
                        scrollYLimit = contentHeight;
                    }
                // On a page where nothing is selected yet, the first link is selected once it
                // enters the upper band.
                if(selectedLinkIndex == -1 && links.size() > 0 && ((AppState)elements.elementAt(((Span)links.elementAt(0)).start)).scrollOffset < scrollY + scrollDownThreshold)
                    selectedLinkIndex = 0;
                statusText = null;
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Mirrors selectNext upwards using scrollUpThreshold. It selects the previous row's link when
     * at the top of the page or when that row lies below scrollY + scrollUpThreshold. Otherwise it
     * scrolls up 20 pixels.
     */
    public void selectPrevious()
    {
        synchronized(this)
        {
            if(ChatCanvas.busyWithRequest)
            {
                AppState appState = (AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start);
                appState.menu.moveUp();
            } else
            {
                if(selectedLinkIndex > 0)
                {
                    int i = selectedLinkIndex;
                    int rowY = ((AppState)elements.elementAt(((Span)links.elementAt(i)).start)).scrollOffset;
                    int previousY = 0;
                    boolean found = false;
                    while(i - 1 >= 0) 
                    {
                        previousY = ((AppState)elements.elementAt(((Span)links.elementAt(i - 1)).start)).scrollOffset;
                        if(previousY != rowY)
                        {
                            i--;
                            found = true;
                            break;
                        }
                        i--;
                    }
                    if(found)
                    {
                        // The method returns without scrolling only when the previous row is below
                        // the threshold. At scrollY 0 the link is selected and the scroll step
                        // below returns anyway.
                        if(scrollY == 0 || previousY > scrollUpThreshold + scrollY)
                        {
                            selectedLinkIndex = i;
                            if(previousY > scrollUpThreshold + scrollY)
                                return;
                        }
                    }
                }
                if(scrollY == 0)
                    return;
                if(scrollY > 20)
                {
                    scrollY -= 20;
                    scrollYLimit -= 20;
                } else
                {
                    scrollYLimit -= scrollY;
                    scrollY = 0;
                }
                statusText = null;
            }
            return;
        }
    }

    /**
     * Appends an entry unless it equals the most recent one, so reloading the same page does not
     * add a duplicate.
     */
    public void pushHistory(String s)
    {
        if(history.size() == 0)
            history.addElement(s);
        else
        if(!history.lastElement().toString().equals(s))
            history.addElement(s);
    }

    /**
     * Drops the current page and returns the one before it. For example, [A, B, C] becomes [A, B]
     * and returns B.
     */
    public String popHistory()
    {
        if(history.size() == 0)
            return null;
        history.removeElementAt(history.size() - 1);
        if(history.size() == 0)
            return null;
        return history.lastElement().toString();
    }

    /**
     * Moves the selection to the previous link when it is on the same row and its left edge is
     * right of scrollX, then scrolls 20 pixels left, stopping at 0. Returns false, without
     * scrolling, when the previous link is on a different row.
     */
    public boolean scrollLeft()
    {
        synchronized(this)
        {
            if(!ChatCanvas.busyWithRequest)
            {
                if(selectedLinkIndex > 0)
                {
                    int rowY = ((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start)).scrollOffset;
                    if(((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex - 1)).start)).scrollOffset != rowY)
                        return false;
                    if(scrollX < ((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex - 1)).start)).cursorY)
                        selectedLinkIndex--;
                }
                if(scrollX > 0)
                    if(scrollX - 20 > 0)
                        scrollX -= 20;
                    else
                        scrollX = 0;
            }
            return true;
        }
    }

    /**
     * Moves the selection to the next link on the same row once its last element ends before
     * scrollX + contentWidth. Then it scrolls right by up to 20 pixels. Returns false when the
     * next link is on another row or nothing is left to scroll.
     */
    public boolean scrollRight()
    {
        synchronized(this)
        {
            if(!ChatCanvas.busyWithRequest)
            {
                if(selectedLinkIndex < links.size() - 1)
                {
                    int rowY = ((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex)).start)).scrollOffset;
                    if(((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex + 1)).start)).scrollOffset != rowY)
                        return false;
                    if(scrollX + contentWidth > ((AppState)elements.elementAt(((Span)links.elementAt(selectedLinkIndex + 1)).end)).frameCount)
                        selectedLinkIndex++;
                }
                // For example, with maxContentWidth 300, contentWidth 163 and scrollX 120, the
                // remainder is 17, so scrollX becomes 137. The next call finds 0 and returns
                // false.
                if(maxContentWidth > contentWidth)
                {
                    int scroll = maxContentWidth - scrollX - contentWidth;
                    if(20 < scroll)
                        scrollX += 20;
                    else
                    if(scroll == 0)
                        return false;
                    else
                        scrollX += scroll;
                }
            }
            return true;
        }
    }

    /**
     * Each call starts a new thread and makes it the current animationThread. Any earlier thread
     * sees it is no longer current and exits on its next pass.
     */
    public synchronized void startAnimation()
    {
        spinning = true;
        animationThread = new Thread(this);
        animationThread.start();
    }

    /**
     * Clearing animationThread makes the running loop exit at its next check, and turning spinning
     * off makes paint stop drawing the spinner.
     */
    public synchronized void stopAnimation()
    {
        spinning = false;
        animationThread = null;
    }

    /**
     * Runs only while it is still the thread stored in animationThread. Once a second it cycles
     * spinnerFrame through 28, 29, 30, 31 and back to 28, repainting just the spinner's area.
     */
    public void run()
    {
        Thread thisThread;
        thisThread = Thread.currentThread();
        do
        {
            if(thisThread != animationThread)
                break;
            try
            {
                if(spinnerFrame == 31)
                    spinnerFrame = 28;
                else
                    spinnerFrame++;
                ((Canvas)canvas).repaint(contentWidth, ChatCanvas.screenHeight - 2 * lineHeight, contentWidth + 12, (ChatCanvas.screenHeight - 2 * lineHeight) + 12);
                Thread.sleep(1000L);
            }
            catch(Exception e)
            {
                break;
            }
        } while(true);
    }

    /**
     * Repeats the static initialisation: it calls CalraRel.classLoaded with "k", then copies screen
     * size and font from ChatCanvas and clears the title and history. It must run after
     * staticSuperCleaningRoutine and before a new session is constructed, because the constructor
     * reads font and the screen size.
     */
    public static void staticClinitSuperClone() { CalraRel.classLoaded("k");
        screenWidth = com.quavovia.Roshan.ChatCanvas.screenWidth;
        screenHeight = com.quavovia.Roshan.ChatCanvas.screenHeight;
        pageTitle = "";
        font = com.quavovia.Roshan.ChatCanvas.measureGraphics.getFont();
        history = new Vector();
    }
    static  { CalraRel.classLoaded("k");
        // Screen size and font are taken from ChatCanvas when this class loads, so ChatCanvas's
        // screen size and measureGraphics must already be set.
        screenWidth = com.quavovia.Roshan.ChatCanvas.screenWidth;
        screenHeight = com.quavovia.Roshan.ChatCanvas.screenHeight;
        pageTitle = "";
        font = com.quavovia.Roshan.ChatCanvas.measureGraphics.getFont();
        history = new Vector();
    }

    /**
     * Nulls the shared page state and zeroes the metrics, and sets selectedLinkIndex to 0. Any use
     * of the page before a new session is constructed, or before staticClinitSuperClone runs, will
     * find these fields empty.
     */
    public static void staticSuperCleaningRoutine() {elements=null;
currentForm=null;
forms=null;
floats=null;
screenWidth=0;
screenHeight=0;
maxContentWidth=0;
contentWidth=0;
visibleHeight=0;
linesPerScreen=0;
pageTitle=null;
statusText=null;
htmlLines=null;
links=null;
font=null;
scrollUpThreshold=0;
scrollDownThreshold=0;
selectedLinkIndex=0;
lineSpacing=0;
imageDecoder=null;
baseUrl=null;
history=null;}
    /**
     * Alignment values stored in an element's offsetY, matching the align arguments used for
     * images and text.
     */
    public final int ALIGN_LEFT = 0;
    public final int ALIGN_CENTER = 1;
    public final int ALIGN_RIGHT = 2;
    /**
     * Laid-out elements in the order layout produced them. Link Spans, form field indices and
     * resource records all refer to positions in this vector.
     */
    public static Vector elements;
    /**
     * The form currently open during layout. Fields register their indices with it until </form>
     * appends it to forms.
     */
    public static HttpRequest currentForm;
    public static Vector forms;
    /**
     * Background ColorBoxes for rows inside coloured divs, painted before the elements.
     */
    public static Vector floats;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The widest image plus its margins, used to decide whether horizontal scrolling is possible.
     */
    private static int maxContentWidth;
    public int lineHeight;
    public static int contentWidth;
    public static int visibleHeight;
    public static int linesPerScreen;
    public static String pageTitle;
    public static String statusText;
    /**
     * The visible window spans page y scrollY up to scrollYLimit. Painting and link selection both
     * test against these bounds.
     */
    public int scrollY;
    public int scrollYLimit;
    public int scrollX;
    /**
     * Input for layoutPage, with one tag or text run per entry. Entries are set to null as they
     * are laid out.
     */
    public static Vector htmlLines;
    /**
     * Selectable items as Spans of element indices, in document order. selectedLinkIndex indexes
     * this vector.
     */
    public static Vector links;
    /**
     * The y just below the last completed row, updated at row breaks. Scrolling never moves the
     * window past it.
     */
    private int contentHeight;
    private int backgroundColor;
    private javax.microedition.lcdui.Image backgroundImage;
    private boolean stretchBackground;
    /**
     * Images to download, as records holding the URL (key 1) and the target element index or -1
     * (key 2). They are fetched in this order.
     */
    private Vector resources;
    public static Font font;
    private static int scrollUpThreshold;
    private static int scrollDownThreshold;
    /**
     * Index into links of the selected item, or -1 when nothing is selected.
     */
    public static int selectedLinkIndex;
    public static int lineSpacing;
    /**
     * Optional frame queue used by decodeImage. When set, every decoded frame is added to it.
     */
    public static ImageQueue imageDecoder;
    private com.quavovia.Roshan.ChatCanvas canvas;
    private com.quavovia.Roshan.ProtocolThread loader;
    /**
     * Volatile so run sees the change made by stopAnimation or startAnimation from another thread.
     */
    private volatile Thread animationThread;
    /**
     * The spinner sprite number, always between 28 and 31.
     */
    private int spinnerFrame;
    private boolean spinning;
    public static String baseUrl;
    /**
     * Page addresses visited, shared by all sessions. Consecutive duplicates are never stored.
     */
    public static Vector history;
}
