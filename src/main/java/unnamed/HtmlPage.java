/*
 * Lays out a page of simple HTML into positioned elements and draws them on a MIDP Canvas; the
 * page arrives in rawLines, one tag or text run per line. layout() makes one pass over the lines
 * and produces ViewState entries in items, focusable ranges in focusTargets, forms, div highlight
 * bands, and a queue of images. The images are fetched one at a time through
 * pageListener.requestImage and attached in setImageData. paint() draws what lies between scrollY
 * and visibleBottom, the key methods move focusIndex and the scroll offsets, and activate() turns
 * the focused element into a link or form request. Much of the page state is static and shared by
 * every instance: the constructor replaces its collections, staticSuperCleaningRoutine releases it
 * and staticClinitSuperClone restores the values taken from MainCanvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Painter;
import com.quavovia.Roshan.Profile;
import calrarel.CalraRel;

/**
 * Runnable is used only for the loading animation: run() loops on the thread created in
 * startRepaintThread, so one HtmlPage drives both its layout and its own spinner.
 */
public class HtmlPage implements Runnable
{

    /**
     * Alignment codes stored in ViewState.height by createTextItem and createImageItem;
     * ALIGN_CENTER also makes createImageItem ignore the x offset it is given.
     */
    public final int ALIGN_LEFT = 0;
    public final int ALIGN_CENTER = 1;
    public final int ALIGN_RIGHT = 2;
    /**
     * Laid-out page elements as ViewState entries, in creation order. Their positions here are the
     * indexes that GridCell ranges, ImageTag key 2 and HtmlForm field indexes refer to, so entries
     * must not be inserted or removed between layout and use. The kind code lives in width: 1
     * text, 7 link text, 5 image, 4 text field, 2 button, 6 select, 8 text area, 3 checkbox. y is
     * the left edge, offsetX the top, offsetY the right edge and index the bottom, all in page
     * coordinates.
     */
    public static Vector items;
    /**
     * Form whose fields are being collected between <form> and </form>. It is null outside a form;
     * inputs there still get items and focus but belong to no form, and hidden inputs are dropped.
     */
    public static HtmlForm currentForm;
    /**
     * Completed forms. A submit or reset button stores forms.size() when it is laid out, which is
     * the index its enclosing form receives when </form> appends it; activate() uses that index to
     * fetch the request.
     */
    public static Vector forms;
    /**
     * Background bands for text inside a <div> that has a background colour. layout appends one
     * per emitted row, and paint draws them before the items.
     */
    public static Vector lineHighlights;
    /**
     * Screen size copied from MainCanvas in the static initializer and in staticClinitSuperClone;
     * all page geometry is derived from these two values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Widest image seen during layout plus twice its hspace; only images raise it. When it exceeds
     * pageWidth, layout shortens visibleBottom by one row for the horizontal arrows, and moveRight
     * allows scrolling up to contentWidth - pageWidth.
     */
    private static int contentWidth;
    /**
     * Font height plus 2 pixels. paint adds it to every item's y so content starts below the title
     * row, and the bottom lineHeight pixels hold the status text.
     */
    public int lineHeight;
    /**
     * Usable line width, screenWidth - 13; for a 176-pixel screen this is 163. Word wrapping,
     * field widths and centring all measure against it.
     */
    public static int pageWidth;
    /**
     * Height of the area between the title row and the status row; scrollUp and scrollDown move by
     * exactly this much. For a 208-pixel screen and lineHeight 14 it is 180.
     */
    public static int viewHeight;
    public static int linesPerPage;
    /**
     * Page y shown at the top of the content area; paint subtracts it from every item's y.
     */
    public int scrollY;
    /**
     * Page y of the bottom edge of the view. paint stops at the first item whose top lies below
     * it, and the down arrow is drawn while it is less than contentHeight.
     */
    public int visibleBottom;
    /**
     * Horizontal scroll offset, nonzero only when contentWidth exceeds pageWidth; moveLeft and
     * moveRight change it in 20-pixel steps.
     */
    public int scrollX;
    /**
     * Input to layout: each element holds one tag or one run of text. layout nulls every element
     * it reads, so the same lines cannot be laid out twice without being refilled.
     */
    public static Vector rawLines;
    /**
     * One GridCell per focusable element, in document order. rowIndex is the first and columnIndex
     * the last item index of its range in items, so a link that wraps onto several text items is
     * highlighted as one unit. focusIndex selects an entry here.
     */
    public static Vector focusTargets;
    /**
     * Page y just below the last completed row, updated on each row break; scrolling never moves
     * visibleBottom past it.
     */
    private int contentHeight;
    private int bgColor;
    /**
     * Page background from <body background=...>; setImageData fills it when the finished ImageTag
     * carries -1 instead of an item index.
     */
    private Image backgroundImage;
    /**
     * Set by a bare stretched attribute on <body>; paint then scales the background to the full
     * screen instead of centring it.
     */
    private boolean stretchBackground;
    /**
     * Images waiting to be fetched, in document order. Key 1 holds the URL, and key 2 holds the
     * index in items of the image entry, or -1 for the page background. MainCanvas.imageIndex
     * walks this list one-based.
     */
    private Vector imageTags;
    private MainCanvas canvas;
    private Profile pageListener;
    /**
     * Thread that animates the loading icon. run() keeps looping only while this field refers to
     * the running thread, so clearing or replacing it ends the old loop; volatile makes that
     * change visible to the animating thread.
     */
    private volatile Thread repaintThread;
    /**
     * Icon number drawn as the loading indicator; run() cycles it through 28, 29, 30, 31 and back
     * to 28.
     */
    private int animFrame;
    /**
     * True between startRepaintThread and stopRepaintThread. paint then draws the spinner and
     * picks a different placeholder icon for images not yet loaded.
     */
    private boolean loading;
    /**
     * Screen font captured at class load. lineHeight and rowHeight are derived from it in the
     * constructor, so it must be set before an HtmlPage is built.
     */
    public static Font font;
    /**
     * Pixel distances below scrollY. focusNext moves focus to a target only if its top is above
     * scrollY + scrollUpThreshold, and focusPrevious only if it is below scrollY +
     * scrollDownThreshold; otherwise they scroll by 20 pixels.
     */
    private static int scrollDownThreshold;
    private static int scrollUpThreshold;
    /**
     * Index into focusTargets of the focused element, or -1 when nothing is focused. activate,
     * pressSelect and setFieldText dereference it, so they require a valid index.
     */
    public static int focusIndex;
    /**
     * Height given to each form control row and to a select item; text areas use rows * rowHeight.
     */
    public static int rowHeight;
    /**
     * Optional frame collector. When set, decodeImage adds every decoded frame to it and returns
     * its current frame once it holds more than one.
     */
    public static ImageSequence imageDecoder;
    public static String title;
    /**
     * Base against which href and form action attributes are resolved by Painter.resolveUrl; href
     * values on <tag> are used as written.
     */
    public static String baseUrl;
    /**
     * Text drawn at the bottom of the screen. paint sets it to "Go!" when a focused image is
     * drawn, and focusNext and focusPrevious clear it when they act.
     */
    public static String statusText;
    /**
     * Visited paths, most recent last; shared by every HtmlPage because it is static.
     */
    public static Vector history;

    /**
     * Discards all history by replacing the vector, so code still holding the old vector keeps the
     * old entries.
     */
    public static void resetHistory()
    {
        history = new Vector();
    }

    /**
     * Runs once when the class loads. Screen size and font come from MainCanvas, so
     * MainCanvas.screenGraphics must already exist.
     */
    static
    {
        CalraRel.classLoaded("bo");
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        title = "";
        font = MainCanvas.screenGraphics.getFont();
        history = new Vector();
    }

    /**
     * Splits a whole tag line into attribute tokens such as name="q". The angle brackets and a
     * trailing slash are removed, then Painter.getToken yields space-separated tokens from index 1
     * until it returns null. Tokens are joined back with single spaces while the running count of
     * quote characters is odd. Example: the tokens name="a and b" give quote counts 1 then 2,
     * producing the single entry name="a b".
     */
    Vector parseAttributes(String attrText)
    {
        Vector attrs = new Vector(1);

        // Pulls a value written after "= " into the same token as its key, since tokens are split
        // on spaces.
        attrText = Painter.replace(attrText, "= ", "=");
        attrText = Painter.replace(attrText, "<", "");
        // Turns a self-closing "/>" into ">" first, so the next replace removes both endings the
        // same way.
        attrText = Painter.replace(attrText, "/>", ">");
        attrText = Painter.replace(attrText, ">", "");
        String key = "";
        String val = null;
        int qCount = 0;
        int i = 1;

        do
        {
            val = Painter.getToken(attrText, i, ' ', true);
            if (val != null)
            {
                qCount += Painter.countQuotes(val);
                if (key.length() > 0)
                {
                    key = (new StringBuffer()).append(key).append(" ").append(val).toString();
                } else
                {
                    key = val;
                }
                // a quoted value may contain spaces; join tokens until the quotes are balanced
                if (qCount % 2 == 0)
                {
                    attrs.addElement(key);
                    key = "";
                }
            }
            i++;
        } while (val != null);
        return attrs;
    }

    /**
     * Builds an empty page. The static collections are replaced here, so constructing a page
     * discards the previous page's items, forms, focus targets and highlights. Example with a
     * 176x208 screen and a 12-pixel font: lineHeight and rowHeight are 14, pageWidth 163,
     * viewHeight 180, scrollUpThreshold 108 and scrollDownThreshold 72.
     */
    public HtmlPage(MainCanvas canvas, Profile pageListener)
    {
        scrollY = 0;
        visibleBottom = 0;
        scrollX = 0;
        contentHeight = 0;
        bgColor = 0xffffff;
        stretchBackground = false;
        repaintThread = null;
        // First frame of the loading animation cycle used by run().
        animFrame = 28;
        loading = false;
        this.canvas = canvas;
        this.pageListener = pageListener;
        rawLines = new Vector();
        focusTargets = new Vector();
        lineHighlights = new Vector();
        imageTags = new Vector();
        lineHeight = font.getHeight() + 2;
        imageDecoder = null;
        focusIndex = -1;
        currentForm = null;
        forms = new Vector();
        items = new Vector();
        pageWidth = (screenWidth - 11) - 2;
        viewHeight = screenHeight - 2 * lineHeight;
        rowHeight = font.getHeight() + 2;
        // Division happens before multiplication, so a 183-pixel view gives (183 / 5) * 3 = 108
        // rather than 109.
        scrollUpThreshold = ((screenHeight - 2 * lineHeight) / 5) * 3;
        scrollDownThreshold = ((screenHeight - 2 * lineHeight) / 5) * 2;
        linesPerPage = (screenHeight - 3 * lineHeight) / rowHeight;
        title = "";
    }

    /**
     * Converts rawLines into positioned items in one top-to-bottom pass. Styling is carried by g
     * itself: tags set its font and colour, and text runs are measured and captured with whatever
     * is current, so g is changed freely. rowY is the top of the current row, and a row break adds
     * currentLineHeight to it. items is cleared here, while focusTargets, forms, lineHighlights
     * and imageTags are only emptied by the constructor. At the end the first focus target is
     * selected and the first image request is sent.
     */
    public void layout(Graphics g)
    {
        // setImageData also locks items, so images cannot be attached while the vector is being
        // rebuilt.
        synchronized (items)
        {
            bgColor = 0xffffff;
            // Reset so a page without images leaves both counters at 0; they are set from
            // imageTags after the pass.
            MainCanvas.imageCount = 0;
            MainCanvas.imageIndex = 0;
            items.removeAllElements();
            focusIndex = -1;
            // rowX is the pen position after the last word on the current row and drives wrapping;
            // x is where the next item starts. Both are 2 at a plain row start, or floatIndentX
            // beside a floating image.
            int rowX = 2;
            int x = 2;
            int textColor = 0;
            int textBgColor = 0;
            // 0xffffffff marks a div colour as unset; every test against it decides whether div
            // colouring applies.
            int divColor = 0xffffffff;
            int divBgColor = 0xffffffff;
            int rowY = 0;
            // Height of the tallest element on the current row; each row break advances rowY by
            // it.
            int currentLineHeight = 0;
            boolean centeredRow = false;
            // Height attribute of the last <img>, which sets both its item height and the space it
            // takes; cleared when wrapped rows pass below a float.
            int lineHeight2 = 0;
            int imgWidth = 0;
            // Page y of the bottom of the current floating image, or 0 when there is none; rows
            // whose top is above it start at floatIndentX.
            int lowestFloat = 0;
            // Left indent for rows beside a floating image; a checkbox also sets it to 18 so its
            // label starts beside the box.
            int floatIndentX = 0;
            String linkUrl = null;
            String tagTitle = null;
            int tagFont = 0;
            boolean inSelect = false;
            // True inside <a> or <tag>; text items made then get kind 7, which activate treats as
            // link text.
            boolean inTag = false;
            // True only while a div with a background colour is open; it gates the creation of
            // highlight bands.
            boolean inDiv = false;
            contentWidth = 0;

            // Font.getFont(64, 0, 8) is the proportional, plain, small font. The other calls vary
            // only the style (1 bold, 2 italic, 4 underlined) or the size (16 large).
            g.setFont(Font.getFont(64, 0, 8));
            // Navigation, activate and field updates also lock this object, so they never see the
            // layout half-built.
            synchronized (this)
            {
                // set by <html>: the next plain line is skipped
                boolean readingTitle = false;
                // When true, the next plain text line is held in mTitle; <title> and <textarea>
                // set it, and their closing tags take the text.
                boolean waitingForStyle = false;
                // Words gathered for the current row but not yet emitted as a text item.
                String pendingText = "";
                String mTitle = null;
                // GridCell for the link, <tag> element or form control being built; its range
                // starts at the item index current when it was created.
                GridCell link = null;
                LineHighlight lineHighlight = null;
                currentForm = null;
                ScrollList box = null;
                SelectOption opt = null;
                TextAreaBox textarea = null;
                for (int i = 0; i < rawLines.size(); i++)
                {
                    String line = (String)rawLines.elementAt(i);
                    // Each entry is released as soon as it is read, freeing the page source line
                    // by line during layout.
                    rawLines.setElementAt(null, i);
                    line = line.trim();
                    if (line.length() == 0)
                    {
                        continue;
                    }
                    // A line ending with </html> also matches when the closing tag shares its line
                    // with other text.
                    if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>"))
                    {
                        readingTitle = false;
                        continue;
                    }
                    if (line.equals("<html>"))
                    {
                        readingTitle = true;
                        continue;
                    }
                    if (line.equals("<title>"))
                    {
                        waitingForStyle = true;
                        continue;
                    }
                    // If no text line came between <title> and </title>, mTitle is still null, and
                    // so is the title.
                    if (line.equals("</title>"))
                    {
                        title = mTitle;
                        mTitle = null;
                        waitingForStyle = false;
                        continue;
                    }
                    // The text area is added only now, after its content line was captured. It
                    // spans the full row at x 2 and is rows * rowHeight tall; for example, rows=3
                    // with rowHeight 14 gives 42 pixels. A missing alt falls back to the field
                    // name as the editor title.
                    if (line.equals("</textarea>"))
                    {
                        textarea.text = mTitle;
                        mTitle = null;
                        waitingForStyle = false;
                        if (textarea.title == null)
                        {
                            textarea.title = textarea.name;
                        }
                        items.addElement(createTextAreaItem(2, rowY, textarea.width, textarea.rows * rowHeight, textarea));
                        rowY += textarea.rows * rowHeight;
                        textarea = null;
                    } else
                    if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>"))
                    {
                        // Style tags replace the font outright, so nested styles do not combine;
                        // the last one opened wins.
                        g.setFont(Font.getFont(64, 1, 8));
                    } else
                    if (line.equals("<big>"))
                    {
                        g.setFont(Font.getFont(64, 1, 16));
                    } else
                    if (line.equals("<u>"))
                    {
                        g.setFont(Font.getFont(64, 4, 8));
                    } else
                    if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>") || line.equals("</big>") || line.equals("</small>") || line.equals("<small>") || line.equals("</strong>") || line.equals("</em>"))
                    {
                        // Any closing style tag, and <small> itself, returns to the plain small
                        // font and to the div or paragraph colour, ending every style open at that
                        // point.
                        if (inDiv && divColor != 0xffffffff)
                        {
                            g.setColor(divColor);
                        } else
                        {
                            g.setColor(textColor);
                        }
                        g.setFont(Font.getFont(64, 0, 8));
                    } else
                    if (line.equals("<i>"))
                    {
                        g.setFont(Font.getFont(64, 2, 8));
                    } else
                    if (line.equals("<center>"))
                    {
                        // Rows are centred as they end, at </center> or at each wrap while this
                        // flag is on. Text and link items (kinds 1 and 7) whose top equals rowY
                        // are marked centred and shifted right by half the unused width. With
                        // pageWidth 163 and rowX 63 they shift by 50.
                        centeredRow = true;
                    } else
                    if (line.equals("</center>"))
                    {
                        // centre the text items of the current row
                        for (int j = items.size() - 1; centeredRow && j >= 0 && (((ViewState)items.elementAt(j)).width == 1 || ((ViewState)items.elementAt(j)).width == 7) && ((ViewState)items.elementAt(j)).offsetX == rowY; j--)
                        {
                            ((ViewState)items.elementAt(j)).height = ALIGN_CENTER;
                            ((ViewState)items.elementAt(j)).y += (pageWidth - rowX) / 2;
                        }

                        centeredRow = false;
                    } else
                    if (line.equals("</form>"))
                    {
                        // Appending now gives the form index forms.size() - 1, the value its
                        // submit buttons stored when they were laid out.
                        forms.addElement(currentForm);
                        currentForm = null;
                    } else
                    if (line.equals("</div>"))
                    {
                        // Closing a div drops both div colours, so further text uses the paragraph
                        // colour and no more highlight bands are made.
                        inDiv = false;
                        int divTop = 0;
                        divBgColor = 0xffffffff;
                        divColor = 0xffffffff;
                        g.setColor(textColor);
                    } else
                    if (line.equals("</p>"))
                    {
                        // Ends the paragraph row. If a floating image reaches lower than this row,
                        // the next row starts below the image: rowY 40, currentLineHeight 14 and
                        // lowestFloat 80 give rowY 80 rather than 54. The float is then forgotten
                        // and the drawing colour returns to black.
                        x = 2;
                        rowX = 2;
                        if (lowestFloat > 0 && lowestFloat > rowY + currentLineHeight)
                        {
                            rowY = lowestFloat;
                        } else
                        {
                            rowY += currentLineHeight;
                        }
                        contentHeight = rowY;
                        currentLineHeight = g.getFont().getHeight();
                        lineHeight2 = 0;
                        lowestFloat = 0;
                        g.setColor(0, 0, 0);
                    } else
                    if (line.equals("</a>"))
                    {
                        // The link covers the items from the index saved at <a> to the last item
                        // created, and becomes focusable only now.
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        g.setColor(textColor);
                        link.columnIndex = items.size() - 1;
                        focusTargets.addElement(link);
                        link = null;
                        linkUrl = null;
                        inTag = false;
                    } else
                    if (line.equals("</span>"))
                    {
                        // Ends a span: the font keeps its size but loses bold, italic and
                        // underline, and the colour returns to the div or paragraph colour.
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        if (inDiv && divColor != 0xffffffff)
                        {
                            g.setColor(divColor);
                        } else
                        {
                            g.setColor(textColor);
                        }
                    } else
                    if (line.equals("</tag>"))
                    {
                        // Closes a <tag> element the way </a> closes a link, and also clears its
                        // id and type so the next one starts from type 0.
                        g.setFont(Font.getFont(64, 0, g.getFont().getSize()));
                        g.setColor(textColor);
                        link.columnIndex = items.size() - 1;
                        focusTargets.addElement(link);
                        link = null;
                        tagTitle = null;
                        tagFont = 0;
                        inTag = false;
                        linkUrl = null;
                    } else
                    if (readingTitle)
                    {
                        readingTitle = false;
                    } else
                    if (waitingForStyle)
                    {
                        // Each plain line overwrites mTitle, so of several lines between the tags
                        // only the last is kept.
                        mTitle = line;
                    } else
                    if (line.equals("<br>"))
                    {
                        // A line break indents the next row to floatIndentX only if that row still
                        // starts above the float's bottom.
                        if (rowY + currentLineHeight < lowestFloat)
                        {
                            x = floatIndentX;
                            rowX = floatIndentX;
                        } else
                        {
                            x = 2;
                            rowX = 2;
                        }
                        rowY += currentLineHeight;
                        currentLineHeight = g.getFont().getHeight();
                        contentHeight = rowY;
                    } else
                    if (line.startsWith("</"))
                    {
                        // Closing tags other than </option> and </select> are ignored. The option
                        // is added only at its closing tag, after its text line set opt.text, so
                        // its position in box.items matches the selected index recorded at
                        // <option>.
                        if (line.equals("</option>"))
                        {
                            box.items.addElement(opt);
                            opt = null;
                        } else
                        if (line.equals("</select>"))
                        {
                            // The select becomes one focusable item of kind 6, registered with the
                            // form, and always takes a full row of rowHeight. restoreSelection is
                            // called once all options are present.
                            inSelect = false;
                            box.restoreSelection();
                            link = new GridCell(items.size(), items.size());
                            focusTargets.addElement(link);
                            if (currentForm != null)
                            {
                                currentForm.addFieldIndex(items.size());
                            }
                            items.addElement(createSelectItem(box, x, rowY, box.width, rowHeight));
                            box = null;
                            rowX = 2;
                            x = 2;
                            rowY += rowHeight;
                            contentHeight = rowY;
                            currentLineHeight = g.getFont().getHeight();
                            lineHeight2 = 0;
                            lowestFloat = 0;
                        }
                    } else
                    if (line.startsWith("<"))
                    {
                        // Opening tags: each branch reads only the attributes it knows and ignores
                        // the rest. Values are taken with substring(key length + 2, length - 1),
                        // which assumes they are wrapped in double quotes.
                        Vector attrs = parseAttributes(line);
                        // The index registered for the form and the focus target is items.size()
                        // now. That is where </textarea> will append the item, since the text
                        // lines in between go to mTitle instead of items.
                        if (line.startsWith("<textarea"))
                        {
                            textarea = new TextAreaBox();
                            waitingForStyle = true;
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("name="))
                                {
                                    textarea.name = attr.substring(6, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("rows="))
                                {
                                    textarea.rows = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("cols="))
                                {
                                    // Only cols values 5, 7 and 10 set a width: half, three
                                    // quarters or nearly all of pageWidth, which is 81, 120 or 159
                                    // for pageWidth 163. Other values leave the width TextAreaBox
                                    // starts with.
                                    int s = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    if (s == 5)
                                    {
                                        textarea.width = pageWidth / 2;
                                    } else
                                    if (s == 7)
                                    {
                                        textarea.width = (pageWidth / 4) * 3;
                                    } else
                                    if (s == 10)
                                    {
                                        textarea.width = pageWidth - 4;
                                    }
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("alt="))
                                {
                                    textarea.title = attr.substring(5, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("size="))
                                {
                                    textarea.maxLength = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                }
                            }

                            if (currentForm != null)
                            {
                                currentForm.addFieldIndex(items.size());
                            }
                            link = new GridCell(items.size(), items.size());
                            focusTargets.addElement(link);
                            continue;
                        }
                        // Reads style="..." one property per pass. Each handled property is cut
                        // off up to its ";", and the loop ends on the first property without one,
                        // whose trailing quote is dropped by length - 1. For
                        // style="color:A;background-color:B" the first pass takes A, and the
                        // second takes B and stops.
                        if (line.startsWith("<div"))
                        {
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                int s = 0;
                                if (attr.toLowerCase().startsWith("style=\""))
                                {
                                    attr = attr.substring(7);
                                    do
                                    {
                                        attr = attr.trim();
                                        if (attr.startsWith("color:"))
                                        {
                                            s = attr.indexOf(";");
                                            if (s != -1)
                                            {
                                                divColor = Painter.parseColor(attr.substring(6, s));
                                                attr = attr.substring(s + 1, attr.length());
                                            } else
                                            {
                                                divColor = Painter.parseColor(attr.substring(6, attr.length() - 1));
                                            }
                                        } else
                                        if (attr.startsWith("background-color:"))
                                        {
                                            s = attr.indexOf(";");
                                            if (s != -1)
                                            {
                                                divBgColor = Painter.parseColor(attr.substring(17, s));
                                                attr = attr.substring(s + 1, attr.length());
                                            } else
                                            {
                                                divBgColor = Painter.parseColor(attr.substring(17, attr.length() - 1));
                                            }
                                        } else
                                        if (attr.startsWith("display:"))
                                        {
                                            String display = null;
                                            s = attr.indexOf(";");
                                            if (s != -1)
                                            {
                                                display = attr.substring(8, s);
                                                attr = attr.substring(s + 1, attr.length());
                                            } else
                                            {
                                                display = attr.substring(8, attr.length() - 1);
                                            }
                                            boolean isVisible = display.equals("block");
                                        } else
                                        {
                                            // skip an unsupported property
                                            s = attr.indexOf(";");
                                            if (s != -1)
                                            {
                                                attr = attr.substring(s + 1, attr.length());
                                            }
                                        }
                                        try
                                        {
                                            Thread.sleep(200L);
                                        }
                                        catch (Exception e) { }
                                    } while (s != -1);
                                }
                            }

                            // Text colour follows the div colour if one was given; inDiv, which
                            // turns on highlight bands, needs a background colour.
                            if (divColor != 0xffffffff)
                            {
                                g.setColor(divColor);
                            } else
                            {
                                g.setColor(textColor);
                            }
                            if (divBgColor != 0xffffffff)
                            {
                                inDiv = true;
                            }
                            continue;
                        }
                        // Body attributes set the page background colour, queue a background image
                        // with target -1, or request stretching; the text colour is reset to
                        // black.
                        if (line.startsWith("<body"))
                        {
                            readingTitle = false;
                            textColor = 0;
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("bgcolor="))
                                {
                                    bgColor = Painter.parseColor(attr.substring(9, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("background="))
                                {
                                    // Target -1 tells setImageData to store the result in
                                    // backgroundImage rather than in an item.
                                    ImageTag image = new ImageTag((short)999);
                                    image.add(new DataValue((short)1, attr.substring(12, attr.length() - 1)));
                                    image.add(new DataValue((short)2, -1));
                                    imageTags.addElement(image);
                                    MainCanvas.imageCount++;
                                    continue;
                                }
                                if (attr.toLowerCase().equals("stretched"))
                                {
                                    stretchBackground = true;
                                }
                            }

                            continue;
                        }
                        // Each paragraph starts in black unless its style begins with color:,
                        // whose value runs to the closing quote.
                        if (line.startsWith("<p"))
                        {
                            textColor = 0;
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("style=\"color:"))
                                {
                                    textColor = Painter.parseColor(attr.substring(13, attr.length() - 1));
                                }
                            }

                            g.setColor(textColor);
                            continue;
                        }
                        // The span colour is applied to g directly and stays until </span> or
                        // another colour change.
                        if (line.startsWith("<span"))
                        {
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("style=\"color:"))
                                {
                                    textBgColor = Painter.parseColor(attr.substring(13, attr.length() - 1));
                                }
                            }

                            g.setColor(textBgColor);
                            continue;
                        }
                        // Links are drawn blue and underlined at the current size. href is
                        // resolved against baseUrl and stored as the GridCell label that activate
                        // returns, and the cell's range starts at the next item index.
                        if (line.startsWith("<a"))
                        {
                            inTag = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(64, 4, g.getFont().getSize()));
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("href="))
                                {
                                    linkUrl = attr.substring(6, attr.length() - 1);
                                    linkUrl = Painter.resolveUrl(linkUrl, baseUrl);
                                }
                            }

                            link = new GridCell(items.size(), items.size());
                            link.label = linkUrl;
                            continue;
                        }
                        // A <tag> element is styled and ranged like a link but also records id in
                        // hint and the numeric type in count; activate uses count to choose what
                        // it returns.
                        if (line.startsWith("<tag"))
                        {
                            inTag = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(64, 4, g.getFont().getSize()));
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("id="))
                                {
                                    tagTitle = attr.substring(4, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("type="))
                                {
                                    tagFont = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("href="))
                                {
                                    linkUrl = attr.substring(6, attr.length() - 1);
                                }
                            }

                            link = new GridCell(items.size(), items.size());
                            link.count = tagFont;
                            link.hint = tagTitle;
                            link.label = linkUrl;
                            continue;
                        }
                        // Images are placed in one of three ways. Wider than the page, they go at
                        // the left with ALIGN_LEFT. Up to half the page and outside a centred
                        // block, they are stored with their float alignment code and may float.
                        // Otherwise they take a row of their own. Only floating images let text
                        // continue beside them; the others advance rowY by the height plus twice
                        // the vspace.
                        if (line.startsWith("<img"))
                        {
                            String src = "";
                            int align = 0;
                            boolean startBox = false;
                            int vSpace = 0;
                            int hSpace = 0;
                            // Reset so the row height after the image comes only from later text.
                            currentLineHeight = 0;
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("src="))
                                {
                                    src = attr.substring(5, attr.length() - 1);
                                    continue;
                                }
                                if (!centeredRow && attr.toLowerCase().startsWith("style=\"float:"))
                                {
                                    startBox = true;
                                    if (attr.toLowerCase().indexOf("right") != -1)
                                    {
                                        align = ALIGN_RIGHT;
                                    }
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("hspace="))
                                {
                                    hSpace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("vspace="))
                                {
                                    vSpace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("width="))
                                {
                                    imgWidth = Integer.parseInt(attr.substring(7, attr.length() - 1));
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("height="))
                                {
                                    lineHeight2 = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                }
                            }

                            // Only images widen the page; for example, width 200 with hspace 4
                            // makes contentWidth 208.
                            if (imgWidth > contentWidth)
                            {
                                contentWidth = imgWidth + 2 * hSpace;
                            }
                            ImageTag image = new ImageTag((short)999);
                            image.add(new DataValue((short)1, src));
                            // items.size() here is the index the image entry gets a few lines
                            // below, so the fetched image can be attached to it.
                            image.add(new DataValue((short)2, items.size()));
                            imageTags.addElement(image);
                            if (imgWidth > pageWidth)
                            {
                                items.addElement(createImageItem(null, hSpace, rowY + vSpace, ALIGN_LEFT, imgWidth, lineHeight2));
                                rowY += lineHeight2 + 2 * vSpace;
                            } else
                            if (imgWidth <= pageWidth / 2 && !centeredRow)
                            {
                                items.addElement(createImageItem(null, hSpace, rowY + vSpace, centeredRow ? ALIGN_CENTER : align, imgWidth, lineHeight2));
                                if (startBox)
                                {
                                    // floating image: following text flows beside it
                                    lowestFloat = rowY + lineHeight2 + 2 * vSpace;
                                    // Example: an image 40 wide with hspace 3, at rowY 20 with
                                    // height 50 and vspace 2, gives floatIndentX 46 and
                                    // lowestFloat 74. Text rows starting above 74 begin at x 46.
                                    floatIndentX = imgWidth + 2 * hSpace;
                                    x = floatIndentX;
                                    rowX = floatIndentX;
                                } else
                                {
                                    rowY += lineHeight2 + 2 * vSpace;
                                }
                            } else
                            {
                                items.addElement(createImageItem(null, hSpace, rowY + vSpace, centeredRow ? ALIGN_CENTER : align, imgWidth, lineHeight2));
                                rowY += lineHeight2 + 2 * vSpace;
                            }
                            // Counts queued images; after the pass the value is replaced by
                            // imageTags.size().
                            MainCanvas.imageCount++;
                            continue;
                        }
                        // The method defaults to get and is lower-cased, and the action is
                        // resolved against baseUrl. A new form simply replaces currentForm.
                        if (line.startsWith("<form"))
                        {
                            String method = "get";
                            String action = "";
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("method="))
                                {
                                    method = attr.substring(8, attr.length() - 1).toLowerCase();
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("action="))
                                {
                                    action = attr.substring(8, attr.length() - 1);
                                    action = Painter.resolveUrl(action, baseUrl);
                                }
                            }

                            currentForm = new HtmlForm(method, action);
                            continue;
                        }
                        // Inputs default to type text and size 5. Hidden fields become form
                        // parameters with no item, and types other than text, password, submit,
                        // reset and checkbox are skipped with no item or focus.
                        if (line.startsWith("<input"))
                        {
                            String fieldType = "";
                            String fieldName = "";
                            String fieldVal = "";
                            String alt = "";
                            int size = 5;
                            boolean chk = false;
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("type="))
                                {
                                    fieldType = attr.substring(6, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("name="))
                                {
                                    fieldName = attr.substring(6, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("value="))
                                {
                                    fieldVal = attr.substring(7, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().equals("checked"))
                                {
                                    chk = true;
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("alt="))
                                {
                                    alt = attr.substring(5, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("size="))
                                {
                                    size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                }
                            }

                            if (fieldType.length() == 0)
                            {
                                fieldType = "text";
                            }
                            if (fieldType.equals("hidden") && currentForm != null)
                            {
                                currentForm.addParam(new StringPair(fieldName, fieldVal));
                                continue;
                            }
                            // Text and password fields share one item kind; keyFilter marks the
                            // password case. Size 5 gives half the page, 7 three quarters, and
                            // anything else pageWidth - 4.
                            if (fieldType.equals("text") || fieldType.equals("password"))
                            {
                                boolean keyFilter = false;
                                if (fieldType.equals("password"))
                                {
                                    keyFilter = true;
                                }
                                int fieldWidth;
                                if (size == 5)
                                {
                                    fieldWidth = pageWidth / 2;
                                } else
                                if (size == 7)
                                {
                                    fieldWidth = (pageWidth / 4) * 3;
                                } else
                                {
                                    fieldWidth = pageWidth - 4;
                                }
                                link = new GridCell(items.size(), items.size());
                                focusTargets.addElement(link);
                                if (currentForm != null)
                                {
                                    currentForm.addFieldIndex(items.size());
                                }
                                items.addElement(createTextFieldItem(fieldName, fieldVal, alt, keyFilter, x, rowY, fieldWidth, rowHeight));
                            } else
                            if (fieldType.equals("submit") || fieldType.equals("reset"))
                            {
                                // Buttons are as wide as their value text in the current font and
                                // remember forms.size() as the index of their form.
                                link = new GridCell(items.size(), items.size());
                                focusTargets.addElement(link);
                                if (currentForm != null)
                                {
                                    currentForm.addFieldIndex(items.size());
                                }
                                items.addElement(createButtonItem(fieldName, fieldVal, x, rowY, g.getFont().stringWidth(fieldVal), rowHeight, forms.size()));
                            } else
                            {
                                // The checkbox is a 12-pixel box at x + 2 and does not end the
                                // row. The following text lands beside it at x 18, on a row at
                                // least 12 pixels tall.
                                if (fieldType.equals("checkbox"))
                                {
                                    link = new GridCell(items.size(), items.size());
                                    focusTargets.addElement(link);
                                    if (currentForm != null)
                                    {
                                        currentForm.addFieldIndex(items.size());
                                    }
                                    items.addElement(createCheckBoxItem(fieldName, chk, x + 2, rowY, 12, rowHeight));
                                    // the label follows the box on the same row
                                    floatIndentX = 18;
                                    x = floatIndentX;
                                    rowX = floatIndentX;
                                    currentLineHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
                                }
                                continue;
                            }
                            // Text fields and buttons take a full row each; the next element
                            // starts at the left edge, one rowHeight lower.
                            x = 2;
                            rowX = 2;
                            rowY += rowHeight;
                            contentHeight = rowY;
                            currentLineHeight = g.getFont().getHeight();
                            continue;
                        }
                        // Until </select>, inSelect routes plain lines into the current option's
                        // text; the width rule matches the one for text inputs.
                        if (line.startsWith("<select"))
                        {
                            inSelect = true;
                            int size = 5;
                            String fieldName = "";
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("name="))
                                {
                                    fieldName = attr.substring(6, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().startsWith("size="))
                                {
                                    size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                }
                            }

                            int fieldWidth;
                            if (size == 5)
                            {
                                fieldWidth = pageWidth / 2;
                            } else
                            if (size == 7)
                            {
                                fieldWidth = (pageWidth / 4) * 3;
                            } else
                            {
                                fieldWidth = pageWidth - 4;
                            }
                            box = new ScrollList(fieldName, x, rowY, 0, fieldWidth, null);
                            box.items = new Vector();
                            continue;
                        }
                        // Option values default to an empty string. A selected attribute stores
                        // the current option count, which is the index this option takes when
                        // </option> appends it.
                        if (line.startsWith("<option"))
                        {
                            String optionVal = "";
                            for (int j = 0; j < attrs.size(); j++)
                            {
                                String attr = (String)attrs.elementAt(j);
                                if (attr.toLowerCase().startsWith("value="))
                                {
                                    optionVal = attr.substring(7, attr.length() - 1);
                                    continue;
                                }
                                if (attr.toLowerCase().equals("selected"))
                                {
                                    box.selected = box.items.size();
                                }
                            }

                            opt = new SelectOption(null, optionVal);
                        }
                    } else
                    if (inSelect)
                    {
                        // Inside a select, a plain line is the text of the option opened last.
                        opt.text = line;
                    } else
                    {
                        // Plain text: entities are replaced, the line is split into words, and the
                        // words are packed into rows no wider than pageWidth. Each row becomes one
                        // text item, or one link text item of kind 7 inside a link.
                        if (line.indexOf('&') >= 0)
                        {
                            // numeric character references are shown as '*'
                            int entityStart;
                            while ((entityStart = line.indexOf("&#")) != -1)
                            {
                                int entityEnd = entityStart;
                                int length = line.length();
                                for (int j = entityStart; j < length; j++)
                                {
                                    if (line.charAt(j) == ';')
                                    {
                                        entityEnd = j;
                                        break;
                                    }
                                }

                                // An "&#" with no ";" after it is left as written and ends the
                                // replacement loop.
                                if (entityEnd == entityStart)
                                {
                                    break;
                                }
                                // Example: x&#123;y becomes x*y.
                                line = (new StringBuffer(String.valueOf(line.substring(0, entityStart)))).append("*").append(line.substring(entityEnd + 1)).toString();
                            }
                            // Named entities are replaced after the numeric ones, in this fixed
                            // order; any others are kept as written.
                            line = Painter.replace(line, "&copy;", "(c)");
                            line = Painter.replace(line, "&amp;", "&");
                            line = Painter.replace(line, "&lt;", "<");
                            line = Painter.replace(line, "&gt;", ">");
                            line = Painter.replace(line, "&nbsp;", " ");
                        }
                        // Splits on single spaces, so "ab cd" yields ab and cd. A space at index 0
                        // yields a section holding one space, and two spaces in a row yield an
                        // empty section.
                        Vector sections = new Vector();
                        int start = 0;
                        int spaceIndex;
                        while (true)
                        {
                            spaceIndex = line.indexOf(" ", start);
                            if (spaceIndex > 0)
                            {
                                sections.addElement(line.substring(start, spaceIndex));
                            } else
                            if (spaceIndex == 0)
                            {
                                sections.addElement(" ");
                            } else
                            {
                                break;
                            }
                            start = spaceIndex + 1;
                        }
                        if (spaceIndex == -1 && start >= 0)
                        {
                            sections.addElement(line.substring(start, line.length()));
                        }
                        // The row grows to the current font height if that font is taller than
                        // anything already on it.
                        currentLineHeight = currentLineHeight > g.getFont().getHeight() ? currentLineHeight : g.getFont().getHeight();
                        // A div with a background gets a band starting at the pen position, or at
                        // 0 when the row is still empty.
                        if (inDiv)
                        {
                            lineHighlight = new LineHighlight(divBgColor, rowX != 2 ? rowX : 0, rowY);
                        }
                        // Each word goes to the first case that applies: append it to the row
                        // after a space, start the row text, break a word wider than a whole row,
                        // or emit the row and move the word to a new row. Example: pageWidth 163,
                        // rowX 150 and a 20-pixel word leave only 13 pixels, so the last case
                        // applies.
                        for (int j = 0; j < sections.size(); j++)
                        {
                            int wordWidth = g.getFont().stringWidth(sections.elementAt(j).toString());
                            if (pendingText.length() > 0 && g.getFont().stringWidth(" ") + wordWidth <= pageWidth - rowX)
                            {
                                pendingText = pendingText.concat((new StringBuffer(" ")).append(sections.elementAt(j)).toString());
                                rowX += g.getFont().stringWidth(" ") + wordWidth;
                            } else
                            if (pendingText.length() == 0 && g.getFont().stringWidth(sections.elementAt(j).toString()) <= pageWidth - rowX)
                            {
                                pendingText = sections.elementAt(j).toString();
                                rowX += wordWidth;
                            } else
                            if (g.getFont().stringWidth(sections.elementAt(j).toString()) > pageWidth - floatIndentX)
                            {
                                // a word wider than a whole row is broken across rows
                                String remainder = sections.elementAt(j).toString();
                                do
                                {
                                    int index;
                                    // index ends as the count of leading characters that still fit
                                    // in pageWidth - floatIndentX, counting pendingText and a
                                    // space when the row already holds text.
                                    for (index = 0; remainder.length() >= index + 1; index++)
                                    {
                                        if (pendingText.length() > 0 && g.getFont().stringWidth((new StringBuffer(String.valueOf(pendingText))).append(" ").append(remainder.substring(0, index + 1)).toString()) <= pageWidth - floatIndentX)
                                        {
                                            continue;
                                        }
                                        if (pendingText.length() == 0 && g.getFont().stringWidth(remainder.substring(0, index + 1)) <= pageWidth - floatIndentX)
                                        {
                                            continue;
                                        }
                                        break;
                                    }

                                    // The fitted part is emitted together with any waiting row
                                    // text, the band for this row is closed, and the rest of the
                                    // word continues on the next row.
                                    if (pendingText.length() > 0)
                                    {
                                        items.addElement(createTextItem((new StringBuffer(String.valueOf(pendingText))).append(" ").append(remainder.substring(0, index)).toString(), g, x, rowY, ALIGN_LEFT, g.getFont().getSize(), inTag ? 7 : 1));
                                    } else
                                    {
                                        items.addElement(createTextItem(remainder.substring(0, index), g, x, rowY, ALIGN_LEFT, g.getFont().getSize(), inTag ? 7 : 1));
                                    }
                                    pendingText = "";
                                    remainder = remainder.substring(index, remainder.length());
                                    if (inDiv)
                                    {
                                        lineHighlight.right = MainCanvas.screenWidth;
                                        lineHighlight.bottom = rowY + currentLineHeight;
                                        lineHighlights.addElement(lineHighlight);
                                    }
                                    rowY += currentLineHeight;
                                    currentLineHeight = g.getFont().getHeight();
                                    // Rows still beside a floating image start at floatIndentX;
                                    // below it, the float is cleared and rows start at 2.
                                    if (rowY < lowestFloat)
                                    {
                                        x = floatIndentX;
                                        rowX = wordWidth + floatIndentX;
                                        if (inDiv)
                                        {
                                            lineHighlight = new LineHighlight(divBgColor, floatIndentX, rowY);
                                        }
                                    } else
                                    {
                                        x = 2;
                                        rowX = wordWidth + 2;
                                        floatIndentX = 0;
                                        lineHeight2 = 0;
                                        if (inDiv)
                                        {
                                            lineHighlight = new LineHighlight(divBgColor, 0, rowY);
                                        }
                                    }
                                } while (g.getFont().stringWidth(remainder) > pageWidth - floatIndentX);
                                // The part of the word left once it fits within a row becomes the
                                // pending row text.
                                pendingText = remainder;
                            } else
                            {
                                // At j == 0 pendingText is empty, because the previous line's last
                                // section flushed it, so only the row break below is needed.
                                if (j != 0)
                                {
                                    items.addElement(createTextItem(pendingText, g, x, rowY, ALIGN_LEFT, g.getFont().getSize(), inTag ? 7 : 1));
                                    if (inDiv)
                                    {
                                        lineHighlight.right = MainCanvas.screenWidth;
                                        lineHighlight.bottom = rowY + g.getFont().getHeight();
                                        lineHighlights.addElement(lineHighlight);
                                    }
                                    if (linkUrl != null)
                                    {
                                        link.columnIndex = items.size() - 1;
                                    }
                                }
                                // Centres the row just emitted the same way </center> does, before
                                // the row changes.
                                for (int itemIndex = items.size() - 1; centeredRow && itemIndex >= 0 && (((ViewState)items.elementAt(itemIndex)).width == 1 || ((ViewState)items.elementAt(itemIndex)).width == 7) && ((ViewState)items.elementAt(itemIndex)).offsetX == rowY; itemIndex--)
                                {
                                    ((ViewState)items.elementAt(itemIndex)).height = ALIGN_CENTER;
                                    ((ViewState)items.elementAt(itemIndex)).y += (pageWidth - rowX) / 2;
                                }

                                // The word that did not fit opens the new row.
                                pendingText = sections.elementAt(j).toString();
                                rowY += currentLineHeight;
                                currentLineHeight = g.getFont().getHeight();
                                if (rowY < lowestFloat)
                                {
                                    x = floatIndentX;
                                    rowX = wordWidth + floatIndentX;
                                    if (inDiv)
                                    {
                                        lineHighlight = new LineHighlight(divBgColor, floatIndentX, rowY);
                                    }
                                } else
                                {
                                    x = 2;
                                    rowX = wordWidth + 2;
                                    floatIndentX = 0;
                                    lineHeight2 = 0;
                                    if (inDiv)
                                    {
                                        lineHighlight = new LineHighlight(divBgColor, 0, rowY);
                                    }
                                }
                            }
                            // After the line's last word the pending text is emitted, and x moves
                            // one space width past it so an element from the next line continues
                            // on the same row. A link's range is extended to cover this item.
                            if (pendingText != null && pendingText.length() > 0 && j == sections.size() - 1)
                            {
                                items.addElement(createTextItem(pendingText, g, x, rowY, ALIGN_LEFT, g.getFont().getSize(), inTag ? 7 : 1));
                                rowX += g.getFont().stringWidth(" ");
                                x = rowX;
                                pendingText = "";
                                if (linkUrl != null)
                                {
                                    link.columnIndex = items.size() - 1;
                                }
                                if (inDiv)
                                {
                                    lineHighlight.right = MainCanvas.screenWidth;
                                    lineHighlight.bottom = rowY + currentLineHeight;
                                    lineHighlights.addElement(lineHighlight);
                                }
                            }
                        }
                    }
                }

                // A page wider than the screen keeps one more row free at the bottom for the
                // horizontal arrows. With a 208-pixel screen and lineHeight 14, visibleBottom
                // becomes 166 instead of 180.
                if (contentWidth > pageWidth)
                {
                    visibleBottom = screenHeight - 3 * lineHeight;
                } else
                {
                    visibleBottom = screenHeight - 2 * lineHeight;
                }
                // The first focus target gets focus, whether or not it is on the first screen.
                if (focusTargets.size() > 0)
                {
                    focusIndex = 0;
                }
                // Image fetching is a chain: the first tag is requested here, and each
                // setImageData call moves on to the next. imageIndex is one-based, so 1 means the
                // first tag is pending.
                if (imageTags.size() > 0)
                {
                    MainCanvas.imageCount = imageTags.size();
                    MainCanvas.imageIndex = 1;
                }
                if (imageTags.size() > 0)
                {
                    pageListener.requestImage(((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getString((short)1), ((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getInteger((short)2).intValue());
                }
            }
        }
    }

    /**
     * Text item geometry: the left edge at x, the top at y, the right edge at x plus the string
     * width and the bottom at y plus the font height. The last argument is the kind, 1 for text or
     * 7 inside a link, and the alignment goes into height.
     */
    ViewState createTextItem(String text, Graphics g, int xOffset, int yOffset, int alignment, int elementHeight, int width)
    {
        ViewState item = new ViewState();
        item.width = width;
        item.height = alignment;
        item.panel = new TextRun(g, text);
        item.y = xOffset;
        item.offsetX = yOffset;
        item.offsetY = xOffset + g.getFont().stringWidth(text);
        item.index = yOffset + g.getFont().getHeight();
        return item;
    }

    /**
     * An image item starts without an image, and setImageData fills it later. Centred images
     * ignore xOffset and sit at pageWidth / 2 - width / 2, which is 61 for pageWidth 163 and width
     * 40.
     */
    ViewState createImageItem(Image image, int xOffset, int yOffset, int alignment, int elementWidth, int elementHeight)
    {
        ViewState item = new ViewState();
        item.width = 5;
        item.height = alignment;
        if (alignment == ALIGN_CENTER)
        {
            item.y = pageWidth / 2 - elementWidth / 2;
        } else
        {
            item.y = xOffset;
        }
        item.offsetX = yOffset;
        item.offsetY = item.y + elementWidth;
        item.index = yOffset + elementHeight;
        item.image = image;
        return item;
    }

    /**
     * Text and password field item, kind 4. The input component goes in scrollBar, and the box
     * spans the given width and height from its top-left corner.
     */
    ViewState createTextFieldItem(String name, String value, String hint, boolean keyFilter, int xOffset, int yOffset, int elementWidth, int elementHeight)
    {
        ViewState item = new ViewState();
        item.scrollBar = new TextInputBox(name, value, hint, keyFilter);
        item.width = 4;
        item.y = xOffset;
        item.offsetX = yOffset;
        item.offsetY = xOffset + elementWidth;
        item.index = yOffset + elementHeight;
        return item;
    }

    /**
     * Select item, kind 6, holding the ScrollList that activate opens and paint draws.
     */
    ViewState createSelectItem(ScrollList list, int xOffset, int yOffset, int elementWidth, int elementHeight)
    {
        ViewState item = new ViewState();
        item.list = list;
        item.width = 6;
        item.y = xOffset;
        item.offsetX = yOffset;
        item.offsetY = xOffset + elementWidth;
        item.index = yOffset + elementHeight;
        return item;
    }

    /**
     * Button item, kind 2; x holds the index into forms that activate uses to build the request.
     */
    ViewState createButtonItem(String name, String value, int xOffset, int yOffset, int elementWidth, int elementHeight, int formIndex)
    {
        ViewState item = new ViewState();
        item.frame = new SubmitButton(name, value);
        item.width = 2;
        item.x = formIndex;
        item.y = xOffset;
        item.offsetX = yOffset;
        item.offsetY = xOffset + elementWidth;
        item.index = yOffset + elementHeight;
        return item;
    }

    /**
     * Checkbox item, kind 3, whose state is held in the CheckBoxItem that activate toggles.
     */
    ViewState createCheckBoxItem(String name, boolean checked, int xOffset, int yOffset, int width, int height)
    {
        ViewState item = new ViewState();
        item.footer = new CheckBoxItem(name, checked);
        item.width = 3;
        item.y = xOffset;
        item.offsetX = yOffset;
        item.offsetY = xOffset + width;
        item.index = yOffset + height;
        return item;
    }

    /**
     * Text area item, kind 8; the TextAreaBox in header supplies the text, title and maxLength
     * used for editing.
     */
    ViewState createTextAreaItem(int xOffset, int yOffset, int elementWidth, int elementHeight, TextAreaBox textarea)
    {
        ViewState vs = new ViewState();
        vs.header = textarea;
        vs.width = 8;
        vs.y = xOffset;
        vs.offsetX = yOffset;
        vs.offsetY = xOffset + elementWidth;
        vs.index = yOffset + elementHeight;
        return vs;
    }

    /**
     * Receives the data for the image requested last. imageId is the target item index, or -1 for
     * the background. Type 1 goes through decodeImage and any other type through
     * Image.createImage, while null data stores nothing but still advances. Each following tag
     * then reuses the image of the first tag with the same URL. That search always finds a match,
     * since it includes the tag itself; when the match has no image yet, its URL is requested and
     * the method returns to wait for the next call.
     */
    public void setImageData(byte imageData[], int imageId, int type)
    {
        if (imageTags.size() <= 0)
        {
            return;
        }
        synchronized (items)
        {
            Image imageFromCache = null;
            if (imageData != null)
            {
                Image image;
                if (type == 1)
                {
                    image = decodeImage(imageData);
                } else
                {
                    image = Image.createImage(imageData, 0, imageData.length);
                }
                if (imageId != -1)
                {
                    ((ViewState)items.elementAt(imageId)).image = image;
                } else
                {
                    backgroundImage = image;
                }
            }
            // Example: tags A for item 3, B for item 7 and A again for item 9. After A arrives, B
            // matches only itself and is still empty, so B is requested. After B arrives, the
            // second A matches tag 0 and reuses its image for item 9. imageIndex then passes
            // imageCount, which ends the chain.
            MainCanvas.imageIndex++;
            // reuse images already loaded for the same URL; request the first missing one
            while (MainCanvas.imageIndex <= MainCanvas.imageCount)
            {
                String imageUrl = ((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getString((short)1);
                imageId = ((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getInteger((short)2).intValue();
                for (int i = 0; i <= MainCanvas.imageIndex - 1; i++)
                {
                    if (!((ImageTag)imageTags.elementAt(i)).getString((short)1).equals(imageUrl))
                    {
                        continue;
                    }
                    int n = ((ImageTag)imageTags.elementAt(i)).getInteger((short)2).intValue();
                    if (n != -1)
                    {
                        imageFromCache = ((ViewState)items.elementAt(n)).image;
                    } else
                    {
                        imageFromCache = backgroundImage;
                    }
                    break;
                }

                if (imageFromCache == null)
                {
                    pageListener.requestImage(((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getString((short)1), ((ImageTag)imageTags.elementAt(MainCanvas.imageIndex - 1)).getInteger((short)2).intValue());
                    return;
                }
                if (imageId != -1)
                {
                    ((ViewState)items.elementAt(imageId)).image = imageFromCache;
                } else
                {
                    backgroundImage = imageFromCache;
                }
                MainCanvas.imageIndex++;
            }
        }
    }

    /**
     * Reads every frame from the ImageReader until it runs out or a read throws, and returns the
     * last frame read. When imageDecoder is set it receives each frame, and once it holds more
     * than one, its current frame is returned instead. Frames accumulate across calls, since
     * imageDecoder is not emptied here.
     */
    public static Image decodeImage(byte rawImageData[])
    {
        ImageReader decoder = new ImageReader(rawImageData);
        Image image = null;
        while (decoder.hasNext())
        {
            try
            {
                image = decoder.readImage();
                if (imageDecoder != null && image != null)
                {
                    imageDecoder.addImage(image);
                }
            }
            catch (Exception e)
            {
                break;
            }
            decoder.next();
        }
        decoder.close();
        if (imageDecoder != null && imageDecoder.getCount() > 1)
        {
            image = imageDecoder.getCurrent();
        }
        return image;
    }

    /**
     * Draws the whole screen in this order: background, background image, div bands, items in the
     * view, loading icon, title, status line, any open select list, then scroll arrows. Items are
     * shifted by -scrollX and by -scrollY + lineHeight. Returns true when an item of the focused
     * range lies at or above visibleBottom, including one scrolled above the top.
     */
    public boolean paint(Graphics g)
    {
        int focusStart = -1;
        int focusEnd = -1;
        boolean hasFocusedItem = false;
        int tmp = 0;
        LineHighlight hl = null;
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null)
        {
            if (stretchBackground)
            {
                // Anchor 20 is TOP | LEFT and anchor 3 is HCENTER | VCENTER, so the unstretched
                // background is centred on x pageWidth / 2 and the middle of the screen.
                g.drawImage(Painter.scaleImage(backgroundImage, screenWidth, screenHeight), 0, 0, 20);
            } else
            {
                g.drawImage(backgroundImage, pageWidth / 2, screenHeight / 2, 3);
            }
        }
        // The focused element covers items focusStart to focusEnd inclusive, and each of them is
        // drawn with focus.
        if (focusIndex != -1)
        {
            focusStart = ((GridCell)focusTargets.elementAt(focusIndex)).rowIndex;
            focusEnd = ((GridCell)focusTargets.elementAt(focusIndex)).columnIndex;
        }
        if (lineHighlights.size() > 0)
        {
            hl = null;
            for (int i = 0; i <= lineHighlights.size() - 1; i++)
            {
                hl = (LineHighlight)lineHighlights.elementAt(i);
                // Bands are stored top to bottom, so the first one below the view ends the loop.
                if (hl.top > visibleBottom)
                {
                    break;
                }
                if (hl.bottom >= scrollY)
                {
                    hl.draw(g, -scrollX, MainCanvas.contentTop + 2 - scrollY);
                }
            }

        }
        for (int i = 0; i <= items.size() - 1; i++)
        {
            ViewState item = (ViewState)items.elementAt(i);
            if (item.offsetX > visibleBottom)
            {
                break;
            }
            boolean hasFocus = false;
            if (focusIndex != -1 && i >= focusStart && i <= focusEnd)
            {
                hasFocus = true;
            }
            if (hasFocus)
            {
                hasFocusedItem = true;
            }
            // Items above the view are skipped but still count toward the return value.
            if (item.index < scrollY)
            {
                continue;
            }
            // Dispatch on the kind code. Text and checkbox components take only a position; the
            // others get both corners in screen coordinates.
            switch (item.width)
            {
                case 1:
                case 7:
                    item.panel.draw(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, hasFocus);
                    break;

                case 5:
                    if (item.image != null)
                    {
                        g.drawImage(item.image, item.y - scrollX, (item.offsetX - scrollY) + lineHeight, 20);
                        if (hasFocus)
                        {
                            // The focus frame sits one pixel below the image top and is two pixels
                            // shorter than the item box.
                            g.setColor(251, 202, 106);
                            g.drawRect(item.y - scrollX, ((item.offsetX - scrollY) + lineHeight) + 1, item.offsetY - item.y, item.index - item.offsetX - 2);
                            statusText = "Go!";
                        }
                    } else
                    {
                        // placeholder icon while the image is not loaded
                        g.drawRGB(loading ? MainCanvas.getIcon(33) : MainCanvas.getIcon(37), 0, 12, (item.y + (item.offsetY - item.y) / 2) - scrollX, (item.offsetX + (item.index - item.offsetX) / 2 - scrollY) + lineHeight, 12, 12, true);
                    }
                    break;

                case 4:
                    item.scrollBar.draw(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, item.offsetY - scrollX, item.index - scrollY + lineHeight, hasFocus);
                    break;

                case 2:
                    item.frame.draw(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, item.offsetY - scrollX, item.index - scrollY + lineHeight, hasFocus);
                    break;

                case 6:
                    item.list.drawItem(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, item.offsetY - scrollX, item.index - scrollY + lineHeight, hasFocus);
                    break;

                case 8:
                    item.header.draw(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, item.offsetY - scrollX, item.index - scrollY + lineHeight, hasFocus);
                    break;

                case 3:
                    item.footer.draw(g, item.y - scrollX, item.offsetX - scrollY + lineHeight, hasFocus);
                    break;
            }
        }

        // The loading icon sits at x pageWidth just above the status row; run() repaints starting
        // from that spot.
        if (loading)
        {
            g.drawRGB(MainCanvas.getIcon(animFrame), 0, 12, pageWidth, MainCanvas.screenHeight - 2 * lineHeight, 12, 12, true);
        }
        Painter.drawTitle(g, title, lineHeight, true);
        if (statusText != null)
        {
            g.drawString(MainCanvas.fitText(statusText, screenWidth - lineHeight, g), 2, screenHeight - lineHeight, 20);
        }
        // An open select list is painted after everything else so it covers the page; it belongs
        // to the first item of the focused target.
        if (MainCanvas.listOpen)
        {
            ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex)).list.paint(g);
        }
        if (scrollY > 0)
        {
            MainCanvas.drawUpArrow(g, screenWidth - (lineHeight / 2), lineHeight + 4);
        }
        // The down arrow shows while content lies below the view; the right arrow needs at least
        // one pixel of content past the right edge.
        if (visibleBottom < contentHeight)
        {
            MainCanvas.drawDownArrow(g, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
        }
        if (scrollX > 0)
        {
            MainCanvas.drawLeftArrow(g, 2, (screenHeight - 2 * lineHeight) + 6);
        }
        if (contentWidth > pageWidth && contentWidth - scrollX - pageWidth > 0)
        {
            MainCanvas.drawRightArrow(g, screenWidth - lineHeight, (screenHeight - 2 * lineHeight) + 6);
        }
        return hasFocusedItem;
    }

    /**
     * Acts on the focused element and returns a request only for links and buttons. For link text
     * or images, result[0] is the GridCell count as text; count 0 or 4 adds the label in
     * result[1], count 2 adds the hint, and result[2] is always null. A button returns its form's
     * request. A select opens its list, a checkbox toggles, and text fields and text areas open
     * the canvas text editor with a 320-character limit or maxLength; these return null.
     */
    public String[] activate()
    {
        synchronized (this)
        {
            ViewState item = (ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex);
            if (item.width == 7 || item.width == 5)
            {
                String results[] = new String[3];
                int tag = ((GridCell)focusTargets.elementAt(focusIndex)).count;
                if (tag == 0 || tag == 4)
                {
                    results[0] = (new StringBuffer()).append(tag).toString();
                    results[1] = ((GridCell)focusTargets.elementAt(focusIndex)).label;
                } else
                if (tag == 2)
                {
                    results[0] = "2";
                    results[1] = ((GridCell)focusTargets.elementAt(focusIndex)).hint;
                } else
                {
                    results[0] = (new StringBuffer()).append(((GridCell)focusTargets.elementAt(focusIndex)).count).toString();
                }
                return results;
            }
            if (item.width == 2)
            {
                return ((HtmlForm)forms.elementAt(item.x)).getRequest();
            }
            if (item.width == 6)
            {
                MainCanvas.listOpen = true;
            } else
            if (item.width == 3)
            {
                item.footer.checked = !item.footer.checked;
            } else
            if (item.width == 4)
            {
                canvas.openTextEditor(item.scrollBar.title, item.scrollBar.text, 320, 0, 47);
            } else
            if (item.width == 8)
            {
                canvas.openTextEditor(item.header.title, item.header.text, item.header.maxLength, 0, 47);
            }
            return null;
        }
    }

    /**
     * For a focused select, calls saveSelection on its list; other kinds are ignored. Requires a
     * valid focusIndex.
     */
    public void pressSelect()
    {
        synchronized (this)
        {
            ViewState item = (ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex);
            if (item.width == 6)
            {
                item.list.saveSelection();
            }
        }
    }

    /**
     * Stores edited text in the focused text field or text area; other kinds are left unchanged.
     */
    public void setFieldText(String result)
    {
        synchronized (this)
        {
            ViewState item = (ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex);
            if (item.width == 4)
            {
                item.scrollBar.text = result;
            } else
            if (item.width == 8)
            {
                item.header.text = result;
            }
        }
    }

    /**
     * Pages up by viewHeight, or to the top when less remains: scrollY 360 becomes 180 with
     * visibleBottom 360, and scrollY 100 becomes 0. Focus goes to the first target from index 1 on
     * whose top lies below scrollY if that top is also above visibleBottom, and otherwise to the
     * target before it. If none lies below scrollY, focus goes to the second-to-last target, and
     * with fewer than two targets it becomes 0. At scrollY 0 it returns at once without
     * repainting.
     */
    public void scrollUp()
    {
        synchronized (this)
        {
            if (!MainCanvas.listOpen)
            {
                if (scrollY == 0)
                {
                    return;
                }
                if (scrollY - viewHeight > 0)
                {
                    visibleBottom = scrollY;
                    scrollY -= viewHeight;
                } else
                {
                    scrollY = 0;
                    visibleBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
                }
                boolean pageHasFocus = false;
                int i = 0;
                int closestFocusY = 0;
                do
                {
                    if (i + 1 > focusTargets.size() - 1)
                    {
                        break;
                    }
                    closestFocusY = i;
                    int top = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i + 1)).rowIndex)).offsetX;
                    if (top > scrollY)
                    {
                        if (top < visibleBottom)
                        {
                            i++;
                            pageHasFocus = true;
                        }
                        break;
                    }
                    i++;
                } while (true);
                if (pageHasFocus)
                {
                    focusIndex = i;
                } else
                {
                    focusIndex = closestFocusY;
                }
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Pages down by viewHeight, or to the end when less remains: with contentHeight 500,
     * visibleBottom 360 and viewHeight 180, the view becomes 320 to 500. Focus is then chosen as
     * in scrollUp. When the view already ends at contentHeight it returns without repainting.
     */
    public void scrollDown()
    {
        synchronized (this)
        {
            if (!MainCanvas.listOpen)
            {
                if (visibleBottom == contentHeight)
                {
                    return;
                }
                if (visibleBottom + viewHeight <= contentHeight)
                {
                    scrollY = visibleBottom;
                    visibleBottom += viewHeight;
                } else
                {
                    visibleBottom = contentHeight;
                    scrollY = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
                }
                boolean pageHasFocus = false;
                int i = 0;
                int closestFocusY = 0;
                do
                {
                    if (i + 1 > focusTargets.size() - 1)
                    {
                        break;
                    }
                    closestFocusY = i;
                    int top = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i + 1)).rowIndex)).offsetX;
                    if (top > scrollY)
                    {
                        if (top < visibleBottom)
                        {
                            i++;
                            pageHasFocus = true;
                        }
                        break;
                    }
                    i++;
                } while (true);
                if (pageHasFocus)
                {
                    focusIndex = i;
                } else
                {
                    focusIndex = closestFocusY;
                }
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Down key. With a select list open it moves within the list. Otherwise it finds the next
     * target on a different row, since targets on the same row are reached with moveRight. Focus
     * moves there if its top is above scrollY + scrollUpThreshold or the page is already at its
     * end. Otherwise the page scrolls 20 pixels, or the remaining distance. Example: with
     * threshold 108, scrollY 0 and next top 150, presses scroll to 20, 40 and 60; the next press
     * finds 150 above 168 and moves focus.
     */
    public void focusNext()
    {
        synchronized (this)
        {
            if (MainCanvas.listOpen)
            {
                ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex)).list.moveDown();
            } else
            {
                if (focusIndex != -1 && focusIndex < focusTargets.size() - 1)
                {
                    int i = focusIndex;
                    int currentFocusTop = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i)).rowIndex)).offsetX;
                    int top = 0;
                    boolean foundNextFocus = false;
                    for (; i + 1 <= focusTargets.size() - 1; i++)
                    {
                        top = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i + 1)).rowIndex)).offsetX;
                        if (top != currentFocusTop)
                        {
                            i++;
                            foundNextFocus = true;
                            break;
                        }
                    }

                    if (foundNextFocus)
                    {
                        if (visibleBottom >= contentHeight || top < scrollUpThreshold + scrollY)
                        {
                            focusIndex = i;
                        }
                        if (top < scrollUpThreshold + scrollY)
                        {
                            ((Canvas)canvas).repaint();
                            return;
                        }
                    }
                }
                if (visibleBottom < contentHeight)
                {
                    if (contentHeight - visibleBottom > 20)
                    {
                        scrollY += 20;
                        visibleBottom += 20;
                    } else
                    {
                        scrollY += contentHeight - visibleBottom;
                        visibleBottom = contentHeight;
                    }
                }
                // When nothing is focused yet, the first target takes focus once it comes above
                // the threshold line.
                if (focusIndex == -1 && focusTargets.size() > 0 && ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(0)).rowIndex)).offsetX < scrollY + scrollUpThreshold)
                {
                    focusIndex = 0;
                }
                statusText = null;
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Up key, mirroring focusNext. Focus moves to the nearest target on a different row above if
     * its top lies below scrollY + scrollDownThreshold or the page is at the top. Otherwise the
     * page scrolls up 20 pixels, or to 0. Example: with threshold 72, a target at 150 and scrollY
     * 100, two presses scroll to 80 and 60; the third finds 150 below 132 and moves focus.
     */
    public void focusPrevious()
    {
        synchronized (this)
        {
            if (MainCanvas.listOpen)
            {
                ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex)).list.moveUp();
            } else
            {
                if (focusIndex > 0)
                {
                    int i = focusIndex;
                    int currentFocusTop = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i)).rowIndex)).offsetX;
                    int top = 0;
                    boolean foundNextFocus = false;
                    for (; i - 1 >= 0; i--)
                    {
                        top = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(i - 1)).rowIndex)).offsetX;
                        if (top != currentFocusTop)
                        {
                            i--;
                            foundNextFocus = true;
                            break;
                        }
                    }

                    if (foundNextFocus && (scrollY == 0 || top > scrollDownThreshold + scrollY))
                    {
                        focusIndex = i;
                        if (top > scrollDownThreshold + scrollY)
                        {
                            return;
                        }
                    }
                }
                if (scrollY == 0)
                {
                    return;
                }
                if (scrollY > 20)
                {
                    scrollY -= 20;
                    visibleBottom -= 20;
                } else
                {
                    visibleBottom -= scrollY;
                    scrollY = 0;
                }
                statusText = null;
            }
        }
    }

    /**
     * Adds a path unless it equals the last entry, so reloading the same page does not stack
     * duplicates.
     */
    public void pushHistory(String path)
    {
        if (history.size() == 0)
        {
            history.addElement(path);
        } else
        if (!history.lastElement().toString().equals(path))
        {
            history.addElement(path);
        }
    }

    /**
     * Removes the current entry and returns the one before it, or null if none remains: [a, b, c]
     * returns b and leaves [a, b].
     */
    public String popHistory()
    {
        if (history.size() == 0)
        {
            return null;
        } else
        {
            history.removeElementAt(history.size() - 1);
            if (history.size() == 0)
            {
                return null;
            }
            return history.lastElement().toString();
        }
    }

    /**
     * Left key. If the previous target shares the current target's top, focus moves to it when its
     * left edge is right of scrollX. A previous target on another row makes it return false
     * without scrolling. Otherwise the page scrolls 20 pixels left, stopping at 0, and it returns
     * true even when nothing moved.
     */
    public boolean moveLeft()
    {
        synchronized (this)
        {
            if (!MainCanvas.listOpen)
            {
                if (focusIndex > 0)
                {
                    int currentFocusTop = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex)).offsetX;
                    if (((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex - 1)).rowIndex)).offsetX != currentFocusTop)
                    {
                        return false;
                    }
                    if (scrollX < ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex - 1)).rowIndex)).y)
                    {
                        focusIndex--;
                    }
                }
                if (scrollX > 0)
                {
                    if (scrollX - 20 > 0)
                    {
                        scrollX -= 20;
                    } else
                    {
                        scrollX = 0;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Right key. If the next target shares the current row, focus moves to it when the right edge
     * of its last item is left of scrollX + pageWidth; a next target on another row returns false.
     * On a wide page it then scrolls 20 pixels right or the remaining distance. With contentWidth
     * 250, pageWidth 163 and scrollX 80, 7 pixels remain, so scrollX becomes 87, and the next call
     * returns false.
     */
    public boolean moveRight()
    {
        synchronized (this)
        {
            if (!MainCanvas.listOpen)
            {
                if (focusIndex < focusTargets.size() - 1)
                {
                    int currentFocusTop = ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex)).rowIndex)).offsetX;
                    if (((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex + 1)).rowIndex)).offsetX != currentFocusTop)
                    {
                        return false;
                    }
                    if (scrollX + pageWidth > ((ViewState)items.elementAt(((GridCell)focusTargets.elementAt(focusIndex + 1)).columnIndex)).offsetY)
                    {
                        focusIndex++;
                    }
                }
                if (contentWidth > pageWidth)
                {
                    int rightMargin = contentWidth - scrollX - pageWidth;
                    if (20 < rightMargin)
                    {
                        scrollX += 20;
                    } else
                    {
                        if (rightMargin == 0)
                        {
                            return false;
                        }
                        scrollX += rightMargin;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets loading and starts a new animation thread. Any older thread still running stops at its
     * next check, because repaintThread no longer refers to it.
     */
    public synchronized void startRepaintThread()
    {
        loading = true;
        repaintThread = new Thread(this);
        repaintThread.start();
    }

    /**
     * Clears loading at once; the animation thread ends after its current one-second sleep, when
     * it finds repaintThread is no longer itself.
     */
    public synchronized void stopRepaintThread()
    {
        loading = false;
        repaintThread = null;
    }

    /**
     * On each pass it advances the icon frame, repaints the region starting at the icon's position
     * and sleeps one second; an interrupt or other exception ends the loop.
     */
    public void run()
    {
        Thread thisThread = Thread.currentThread();
        try
        {
            // animates the loading icon until stopRepaintThread() is called
            while (thisThread == repaintThread)
            {
                if (animFrame == 31)
                {
                    animFrame = 28;
                } else
                {
                    animFrame++;
                }
                ((Canvas)canvas).repaint(pageWidth, MainCanvas.screenHeight - 2 * lineHeight, 12 + pageWidth, (MainCanvas.screenHeight - 2 * lineHeight) + 12);
                Thread.sleep(1000L);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Repeats the static initializer: screen size, empty title, font and a new history. It must
     * run after staticSuperCleaningRoutine and before another HtmlPage is constructed, since the
     * constructor reads font.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bo");
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        title = "";
        font = MainCanvas.screenGraphics.getFont();
        history = new Vector();
    }

    /**
     * Drops every static reference and zeros the static sizes so the page data can be collected;
     * focusIndex becomes 0 here, not -1. Until staticClinitSuperClone and a constructor run again,
     * layout, paint and navigation would meet null vectors.
     */
    public static void staticSuperCleaningRoutine()
    {
        items = null;
        currentForm = null;
        forms = null;
        lineHighlights = null;
        screenWidth = 0;
        screenHeight = 0;
        contentWidth = 0;
        pageWidth = 0;
        viewHeight = 0;
        linesPerPage = 0;
        title = null;
        statusText = null;
        rawLines = null;
        focusTargets = null;
        font = null;
        scrollDownThreshold = 0;
        scrollUpThreshold = 0;
        focusIndex = 0;
        rowHeight = 0;
        imageDecoder = null;
        baseUrl = null;
        history = null;
    }

}
