/*
 * Lays out a page of preprocessed markup lines into a flat list of positioned screen items, then
 * draws, scrolls and activates them on a small canvas. layoutPage reads rawLines one tag or text
 * line at a time. It tracks pen position, font, color, floats and any open link or form. It
 * appends ScreenLayout entries to items, selectable ranges to links, and image fetches to
 * imageRequests. Images arrive one at a time: layoutPage sends the first request, and each
 * setImageData call stores its result and sends the next new name. paint, the scroll methods and
 * activateSelected all read the same static items, links and selectedIndex, so layoutPage must run
 * before them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.GatewayClient;
import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.StringUtil;

import calrarel.CalraRel;

// Hjemmelaget HTML layout engine. 
// Håndterer tekst med enkel wordwrap, scrolling via scrollY, bildelasting,
// lenker som Points i 'links' og skjemaelementer (tekstfelt/passord/checkbox/select/textarea/button).
public class ScrollableHtmlPage implements Runnable {
	// Sentrale felt:
	// - rawLines: vector av preprosesserte linjer fra parseren.
	// - items: layout items generert i layoutPage.
	// - links: lenker/bindings mellom skjermelementer og URL-er.
	// - imageRequests: queue av bilder som må lastes.
	// - contentWidth/viewHeight: viewport-dimensjoner.
	public final int FLAG_OFF =0; 
	public final int FLAG_ON =1; 
	public final int FLAG_TWO =2;
	 
	/**
	 * Layout entries, one per drawn element. Each ScreenLayout reuses its fields as follows:
	 * originX is the element kind, originY the alignment, height the left x, spacing the top y,
	 * selectedIndex the right x and rowCount the bottom y. paint stops at the first entry whose
	 * top lies below scrollBottom, so entries are expected in top-to-bottom order.
	 */
	public static Vector items;
	/**
	 * The form open between <form> and </form>. Each control inside it registers its item index
	 * here. It is null outside a form, and controls there belong to no form.
	 */
	public static HttpRequest2 currentForm;
	/**
	 * Closed forms in document order. A button stores forms.size() as its form index when it is
	 * created, and that number equals the position its form takes when </form> appends it.
	 */
	public static Vector forms;
	/**
	 * Div background rectangles, painted under the items. This vector is created in the
	 * constructor and is not reset by layoutPage.
	 */
	public static Vector floatingItems;
	public static int screenWidth, screenHeight;
	private static int maxImageWidth;
	/**
	 * Font height plus 2. layoutPage declares a local lineHeight that hides this field, which is
	 * why the end of layoutPage reads this.lineHeight explicitly.
	 */
	public int lineHeight;//top of screen text row height
	/**
	 * contentWidth leaves 13 pixels of the screen unused, so a 240-pixel screen gives 227.
	 * viewHeight leaves out one title row and one command row.
	 */
	public static int contentWidth, viewHeight, linesPerPage;
	public static String title, actionLabel;//command caption text
	/**
	 * scrollY and scrollBottom bound the visible slice of the page in content coordinates. Every
	 * vertical scroll method moves both of them together.
	 */
	public int scrollY = 0; //scroll position on screen (0..content total height)
	public int scrollBottom = 0; //bottom of the visible area
	public int scrollX = 0;//left to right scroll on screen (0..total list width)
	public static Vector rawLines; //string vector collected from raw tokens
	/**
	 * Each Point marks a selectable run of item indexes: x is the first item and y the last.
	 * label, kind and tag carry what activateSelected returns. selectedIndex indexes into this
	 * vector.
	 */
	public static Vector links; //hot spots on screen where selected index is a reference to a link
	private int contentHeight = 0, bgColor = 0xffffff;//bg color is white by default
	private Image backgroundImage;
	private boolean stretchBackground = false;
	/**
	 * Each entry is an AttributeSet: tag 1 holds the image name and tag 2 the target item index,
	 * or -1 for the body background. The order of entries is the fetch order, and
	 * MainCanvas2.imageLoaded is a 1-based cursor into it.
	 */
	private Vector imageRequests; //list of image and link index name pairs
	public static Font font;
	/**
	 * Rows within the view that trigger selection rather than scrolling: 3/5 and 2/5 of the view
	 * height. A 200-pixel view gives 120 and 80.
	 */
	private static int upScrollThreshold, downScrollThreshold;
	/**
	 * Index into links, or -1 when the page has nothing selectable.
	 */
	public static int selectedIndex; //index of selected link
	public static int lineStep;
	/**
	 * When this is non-null, decodeImage appends every decoded frame to it.
	 */
	public static ImageSequence2 imageCollector; //collects decoded frames
	private MainCanvas2 canvas;
	private GatewayClient imageLoader;
	/**
	 * volatile so that run sees the null written by stopAnimation and leaves its loop.
	 */
	private volatile Thread animThread = null;
	/**
	 * Sprite index shown by the loading animation. run cycles it through 28..31.
	 */
	private int animFrame = 28;
	private boolean animating = false;
	public static String baseUrl; //for URL resolution
	/**
	 * Stack of visited URLs kept by pushHistory and popHistory. It is static, so it survives page
	 * rebuilds.
	 */
	public static Vector history; //back button memory
	
	static {
		// Captures screen size and font from MainCanvas2 once, at class load.
		// staticClinitSuperClone repeats exactly these steps.
		CalraRel.classLoaded("cs");
		screenWidth = MainCanvas2.screenWidth;
		screenHeight = MainCanvas2.screenHeight;
		title = "";
		font = MainCanvas2.measureGraphics.getFont();
		history = new Vector();
	}
	
	/**
	 * Installs a new empty vector instead of emptying the old one, so any holder of the old vector
	 * keeps its contents.
	 */
	public static void clearHistory() {
		history = new Vector();
	}
	
	/**
	 * Resets the shared static state (links, forms, items, selection, current form). Because these
	 * fields are static, building a second instance also wipes the first instance's page.
	 */
	public ScrollableHtmlPage(MainCanvas2 c, GatewayClient imageLd) {
		canvas = c;
		imageLoader = imageLd;
		rawLines = new Vector(); 
		links = new Vector();
		floatingItems = new Vector();
		imageRequests = new Vector();
		lineHeight = font.getHeight() + 2;
		imageCollector = null;
		selectedIndex = -1;
		currentForm = null;
		forms = new Vector();
		items = new Vector(); 
		// With a 240-pixel screen this gives 240 - 13 = 227 pixels of text width.
		contentWidth = screenWidth - 11 - 2;
		viewHeight = screenHeight - 2*lineHeight;
		lineStep = font.getHeight()+2;
		// Integer division happens before the multiplication. A 200-pixel view gives 200/5*3 = 120
		// for the down threshold and 80 for the up threshold.
		downScrollThreshold = ((screenHeight - 2*lineHeight)/5)*3;
		upScrollThreshold = ((screenHeight - 2*lineHeight)/5)*2;
		// Leaves out three rows. For example, with a 320-pixel screen and 16-pixel rows, (320 -
		// 48) / 16 = 17 lines.
		linesPerPage = (screenHeight-3*lineHeight)/lineStep;
		title = "";
	}
	
	/**
	 * Splits one tag line into attribute strings, starting at token index 1. Tokens are joined
	 * back with spaces until the running count of quotes is even, so a quoted value that contains
	 * spaces stays whole. For example, title="a and b" have 1 and then 2 quotes, giving the single
	 * attribute title="a b". Values keep their quotes, which is why callers cut them with
	 * substring(nameLength+2, length-1).
	 */
	Vector parseAttributes(String rawLine) {
		Vector tokens = new Vector(1);
		// Only one space after '=' is removed, so name= "v" becomes one token, name="v".
		rawLine = StringUtil.replace(rawLine, "= ", "=");
		rawLine = StringUtil.replace(rawLine, "<", "");
		rawLine = StringUtil.replace(rawLine, "/>", ">");
		rawLine = StringUtil.replace(rawLine, ">", "");
		String attr = "";
		String tok;
		int i = 1;
		int w = 0;
		while ((tok = StringUtil.getToken(rawLine, i, ' ', true)) != null) {
			//an attribute is complete once its quotes are balanced
			w += StringUtil.countQuotes(tok);
			if (attr.length() > 0)
				attr = attr.concat(" " + tok);
			else
				attr = tok;
			if (w%2 == 0) {
				tokens.addElement(attr);
				attr = "";
			}
			i++;
		}
		return tokens;
	}
	
	/**
	 * Parses the text between start and the last character, which is expected to be the closing
	 * quote. For rows="4" with start 6 this yields 4. Negative, non-numeric or too-short values
	 * give the fallback. An unquoted width=40 with start 7 leaves an empty string, so it also
	 * gives the fallback.
	 */
	private static int parseSize(String param, int start, int fallback) {
		try {
			int v = Integer.parseInt(param.substring(start, param.length() - 1));
			return v < 0 ? fallback : v;
		} catch (NumberFormatException e) {
			return fallback;
		} catch (IndexOutOfBoundsException e) {
			return fallback;
		}
	}
	
	// layoutPage: konverterer `rawLines` til `items` (ScreenLayout-liste).
	// Scrollbar innhold: items lagres global i `items` (Vector).
	// Parameter: Graphics graphics - bruk for å måle tekst og manipulere font/farge.
	public void layoutPage(Graphics graphics) {
		synchronized(items) {
			// Nullstill forrige layout-state.
			bgColor = 0xffffff;
			// Both counters are rebuilt as tags are read. imageTotal is overwritten at the end
			// with the real request count.
			MainCanvas2.imageTotal = 0;
			MainCanvas2.imageLoaded = 0;
			items.removeAllElements();
			selectedIndex = -1;
			// x is the pen's right edge on the current row, and lineStart is where the next text
			// item begins. Both start at the 2-pixel margin and move right past floats and
			// checkboxes.
			int x = 2;
			int lineStart = 2; //last left line start point
			// The local lineHeight tracks the tallest font on the current row. It starts at 0, so
			// the first text line sets it.
			int lineColor = 0, spanColor = 0, divColor = -1, divBgColor = -1, y = 0, lineHeight = 0, lineCenter=0, imgHeight = 0, imgWidth=0;
			int floatY = 0, floatX = 0; //image float y (drop) and x (wrap)
			String url = null, linkTag = null;
			int tagType = 0;
			// isLink decides whether wrapped text becomes kind 7 (link) or kind 1 (plain text).
			int isSelect = FLAG_OFF, isLink = FLAG_OFF, isDiv = FLAG_OFF;
			int isFirstLine = FLAG_OFF;
			maxImageWidth = 0;
			// Every layout starts in the small plain font, whatever the Graphics held before.
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			synchronized (this) {
				// The local title hides the static one. It holds the most recent text line seen
				// while startTitle is set, which serves both <title> and <textarea> bodies.
				String line, preLine = "", title = null;
				boolean startHtml = false, startTitle = false;
				int i;
				// The Point for the link or form control being built. </a> and </tag> close it and
				// add it to links, so both assume a matching opening tag set it.
				Point imgTemp = null;
				FilledRect divBg = null;
				currentForm = null;
				ScrollList2 list = null;
				KeyValuePair2 option = null;
				WrappedText2 textarea = null;
				for (i = 0;i < rawLines.size(); i++) { //for rawLine in rawLines
					line = (String)rawLines.elementAt(i);
					// Each line is nulled as it is read, so rawLines must be refilled before
					// layoutPage runs again.
					rawLines.setElementAt(null, i); //free memory in collected data as we process it
					line = line.trim();
					// The tests below compare the whole trimmed line, so each tag must arrive
					// alone on its own line and in lowercase.
					if (line.length() == 0)
						continue;
					else if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>"))
						startHtml = false;
					else if (line.equals("<html>"))
						startHtml = true;
					else if (line.equals("<title>"))
						startTitle = true;
					else if (line.equals("</title>")) {
						// Commits the collected text as the page title shown by paint.
						ScrollableHtmlPage.title = title;
						startTitle = false;
						title = null;
					}
					else if (line.equals("</textarea>")) {
						// Gives the textarea its collected text, which stays null if no text line
						// came before the closing tag. The area sits at x 2 and takes maxLines
						// rows of lineStep height, and y moves past it.
						textarea.text = title;
						startTitle = false;
						title = null;
						if (textarea.tooltip == null)
							textarea.tooltip = textarea.caption; //fallback to caption
						items.addElement(createTextAreaItem(2, y, textarea.wrapWidth, textarea.maxLines*lineStep, textarea));
						y += textarea.maxLines*lineStep;
						textarea = null;
					}
					else if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>"))
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					else if (line.equals("<big>"))
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					else if (line.equals("<u>"))
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					else if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>") || line.equals("</big>") || line.equals("</small>") || line.equals("<small>") || line.equals("</strong>") || line.equals("</em>")) {
						// Every closing style tag, and <small> as well, returns to the small plain
						// font. The color reverts to the div color inside a colored div, otherwise
						// to the paragraph color.
						if (isDiv != FLAG_OFF && divColor != -1)
							graphics.setColor(divColor);
						else
							graphics.setColor(lineColor);
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					}
					else if (line.equals("<i>"))
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
					else if (line.equals("<center>"))
						lineCenter = FLAG_ON;
					else if (line.equals("</center>")) {
						// Walks back over the text and link items on the current row (spacing ==
						// y), marks them centered and shifts each right by half the free width.
						// With contentWidth 227 and x at 127, each item moves 50 pixels.
						int startItem = items.size()-1;
						//center the text and link items of the current line (types 1 and 7)
						while (lineCenter == FLAG_ON && startItem >= 0 && (((ScreenLayout)items.elementAt(startItem)).originX == 1 || ((ScreenLayout)items.elementAt(startItem)).originX == 7) 
								&& ((ScreenLayout)items.elementAt(startItem)).spacing == y) {
							((ScreenLayout)items.elementAt(startItem)).originY = 1;
							((ScreenLayout)items.elementAt(startItem)).height += (contentWidth - x)/2;
							startItem--;
						}
						lineCenter = FLAG_OFF;
					}
					else if (line.equals("</form>")) {
						// The form's position in forms matches the index its buttons stored when
						// they were created.
						forms.addElement(currentForm);
						currentForm = null;
					}
					else if (line.equals("</div>")) {
						isDiv = FLAG_OFF;
						divBgColor = divColor = -1;
						graphics.setColor(lineColor);
					}
					else if (line.equals("</p>")) {
						lineStart = x = 2;
						// Ends the paragraph below whichever is lower, the row or the float. With
						// y 40, lineHeight 16 and floatY 100, the next row starts at 100 instead
						// of 56.
						y = floatY > 0 && floatY > y + lineHeight ? floatY : y + lineHeight;
						contentHeight = y;
						lineHeight = graphics.getFont().getHeight();
						imgHeight = floatY = 0;
						// The pen returns to black, but lineColor keeps its value until the next
						// <p>.
						graphics.setColor(0, 0, 0);
					}
					else if (line.equals("</a>")) {
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, graphics.getFont().getSize()));
						graphics.setColor(lineColor);
						// The link's run ends at the last item added. Its first item was recorded
						// when <a> opened.
						imgTemp.y = items.size() - 1;
						links.addElement(imgTemp);
						imgTemp = null;
						url = null;
						isLink = FLAG_OFF;
					}
					else if (line.equals("</span>")) {
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, graphics.getFont().getSize()));
						if (isDiv != FLAG_OFF && divColor != -1)
							graphics.setColor(divColor);
						else
							graphics.setColor(lineColor);
					}
					else if (line.equals("</tag>")) {
						graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, graphics.getFont().getSize()));
						graphics.setColor(lineColor);
						// Same closing as </a>, but also clears the id and type that only <tag>
						// sets.
						imgTemp.y = items.size() - 1;
						links.addElement(imgTemp);
						imgTemp = null;
						linkTag = null;
						tagType = 0;
						isLink = FLAG_OFF;
						url = null;
					}
					else if (startHtml != false) //still in html tag (no need to print), in case not starting or ending with tag
						startHtml = false;
					else if (startTitle != false) { //still in title tag
						title = line;
						continue;
					}
					else if (line.equals("<br>")) {
						// A break row that is still beside a float starts at floatX. For example,
						// with floatY 100, y 40 and lineHeight 16, 56 < 100, so x becomes floatX.
						if (y + lineHeight < floatY) { //line overlapping float 
							lineStart = floatX;
							x = floatX;
						}
						else {
							lineStart = 2;
							x = 2;
						}
						y = y + lineHeight;
						lineHeight = graphics.getFont().getHeight();
						contentHeight = y;
					}
					else if (line.startsWith("</")) {
						if (line.equals("</option>")) {
							// The option's key was filled by the text line that came between the
							// tags.
							list.items.addElement(option);
							option = null;
						}
						else if (line.equals("</select>")) {
							isSelect = FLAG_OFF;
							list.restoreSelection();
							// A single-item run: x and y both equal the index the select item is
							// about to get.
							imgTemp = new Point(items.size(), items.size());
							links.addElement(imgTemp);//makes whole object selectable
							if (currentForm != null)
								currentForm.addIndex(items.size());									
							items.addElement(createSelectItem(list, lineStart, y, list.width, lineStep));
							list = null;
							x = 2;
							lineStart = 2;
							y = y + lineStep;
							contentHeight = y;
							lineHeight = graphics.getFont().getHeight();
							imgHeight = floatY = 0;
						}
					}
					else if (line.startsWith("<")) {
						Vector params = parseAttributes(line);
						if (line.startsWith("<textarea")) {
							textarea = new WrappedText2();
							startTitle = true;
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("name="))
									textarea.caption = param.substring(6, param.length()-1);
								else {
									int w;
									if (param.toLowerCase().startsWith("rows=")) {
										// A missing or invalid rows value keeps the textarea's
										// current maxLines.
										w = parseSize(param, 6, textarea.maxLines);
										textarea.maxLines = w;
									}
									else if (param.toLowerCase().startsWith("cols=")) {
										// cols is read only as a size class. With contentWidth
										// 227, 5 gives 113, 7 gives 56*3 = 168 and 10 gives 223.
										// Any other value leaves wrapWidth unchanged.
										w = parseSize(param, 6, -1);
										if (w == 5)
											textarea.wrapWidth = contentWidth/2;
										else if (w == 7)
											textarea.wrapWidth = contentWidth/4*3;
										else if (w == 10) //largest
											textarea.wrapWidth = contentWidth - 4;
									}
									else if (param.toLowerCase().startsWith("alt="))
										textarea.tooltip = param.substring(5, param.length()-1);
									else if (param.toLowerCase().startsWith("size=")) {
										w = parseSize(param, 6, textarea.width);
										textarea.width = w;
									}
								}
							}
							if (currentForm != null)
								currentForm.addIndex(items.size());									
							// The link and form index use items.size(), the index the textarea
							// item receives at </textarea>.
							imgTemp = new Point(items.size(), items.size());
							links.addElement(imgTemp);//makes whole object selectable
						}
						else if (line.startsWith("<div")) {
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								int semiColon = 0;
									// Reads style declarations one at a time: color,
									// background-color and display, skipping the rest. A
									// declaration without ';' is read up to the closing quote, and
									// semiColon then stays -1, which ends the loop.
									if (param.toLowerCase().startsWith("style=\"")) {
										param = param.substring(7);
										do {
											param = param.trim();
											if (param.startsWith("color:")) {
												semiColon = param.indexOf(";");
												if (semiColon != -1) {
													// Offset 6 skips "color:". The value runs up to the
													// semicolon.
													divColor = StringUtil.parseColor(param.substring(6, semiColon));
													param = param.substring(semiColon+1, param.length());//snip out a statement
												}
												else
													divColor = StringUtil.parseColor(param.substring(6, param.length() - 1));
											}
											else if (param.startsWith("background-color:")) {
												semiColon = param.indexOf(";");
												if (semiColon != -1) {
													divBgColor = StringUtil.parseColor(param.substring(17, semiColon));
													param = param.substring(semiColon+1, param.length());//snip out a statement
												}
												else
													divBgColor = StringUtil.parseColor(param.substring(17, param.length() - 1));
											}
											else if (param.startsWith("display:")) {
												semiColon = param.indexOf(";");
												String display;
												if (semiColon != -1) {
													display = param.substring(8, semiColon);
													param = param.substring(semiColon+1, param.length());
												}
												else
													display = param.substring(8, param.length() - 1);
												boolean isBlock = display.equals("block");
											}
											else { //skip an unsupported statement
												semiColon = param.indexOf(";");
												if (semiColon != -1)
													param = param.substring(semiColon+1, param.length());
											}
											try {
												Thread.sleep(200);
											} catch (Exception e) {}
										} while (semiColon != -1);
									}
							}
							// Text inside the div uses its color, otherwise the paragraph color.
							if (divColor != -1)
								graphics.setColor(divColor);
							else
								graphics.setColor(lineColor);//set default to colour
							// Background rectangles are built during text wrapping only while
							// isDiv is on, so a div with only a text color draws no background.
							if (divBgColor != -1)
								isDiv = FLAG_ON;//a background colour turns on the div background
							continue;
						}
						else if (line.startsWith("<body")) {
							// A body tag resets the paragraph color to black and ends any <html>
							// skipping.
							startHtml = false;
							lineColor = 0;
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
									if (param.toLowerCase().startsWith("bgcolor=")) {
										// Offset 9 skips bgcolor=" and the closing quote is
										// dropped. The result is painted by paint as the page
										// fill.
										bgColor = StringUtil.parseColor(param.substring(9, param.length() - 1));
									}
									else if (param.toLowerCase().startsWith("background=")) {
										// Target -1 makes setImageData store the fetched image in
										// backgroundImage instead of an item.
										AttributeSet imageData = new AttributeSet((short)999); //no link required (background)
										imageData.addAttribute(new TaggedValue((short)1, param.substring(12, param.length() - 1)));
										imageData.addAttribute(new TaggedValue((short)2, -1));
										imageRequests.addElement(imageData);
										MainCanvas2.imageTotal++;
									}
									else if (param.toLowerCase().equals("stretched"))
										stretchBackground = true;
							}
						}
						else if (line.startsWith("<p")) {
							// Each <p> resets the color to black unless its style begins exactly
							// with color:.
							lineColor = 0;
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("style=\"color:"))
									lineColor = StringUtil.parseColor(param.substring(13, param.length() - 1));
							}
							graphics.setColor(lineColor);
						}
						else if (line.startsWith("<span")) {
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("style=\"color:"))
									spanColor = StringUtil.parseColor(param.substring(13, param.length() - 1));
							}
							graphics.setColor(spanColor);
						}
						else if (line.startsWith("<a")) {
							// Links are drawn blue and underlined at the current font size.
							isLink = FLAG_ON;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, graphics.getFont().getSize()));
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("href="))
									url = StringUtil.resolveUrl(param.substring(6, param.length() - 1), baseUrl);
							}
							// x is the index of the first item the link text will occupy. y is
							// moved forward as text items are added and at </a>.
							imgTemp = new Point(items.size(), items.size());
							imgTemp.label = url;
						}
						else if (line.startsWith("<tag")) {
							isLink = FLAG_ON;
							graphics.setColor(0, 0, 255);
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, graphics.getFont().getSize()));
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("id="))
									linkTag = param.substring(4, param.length() - 1);
								else
								if (param.toLowerCase().startsWith("type="))
									tagType = parseSize(param, 6, tagType);
								else
								if (param.toLowerCase().startsWith("href="))
									url = param.substring(6, param.length() - 1);
							}
							imgTemp = new Point(items.size(), items.size());
							imgTemp.kind = tagType;
							imgTemp.tag = linkTag;
							imgTemp.label = url;
						}
						else if (line.startsWith("<img")) {
							ScreenLayout item;
							String imageName = "";
							int imageAlign = 0; //left
							int imageDrop = 0;
							int horSpace = 0;
							int verSpace = 0;
							lineHeight = 0;
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("src="))
									imageName = param.substring(5, param.length() - 1);
								else if (lineCenter == FLAG_OFF && param.toLowerCase().startsWith("style=\"float:")) {
									imageDrop = FLAG_ON;
									if (param.toLowerCase().indexOf("right") != -1)
										imageAlign = 2; //right
								}
								else if (param.toLowerCase().startsWith("hspace="))
									horSpace = parseSize(param, 8, horSpace);
								else if (param.toLowerCase().startsWith("vspace="))
									verSpace = parseSize(param, 8, verSpace);
								else if (param.toLowerCase().startsWith("width="))
									imgWidth = parseSize(param, 7, imgWidth);
								else if (param.toLowerCase().startsWith("height="))
									imgHeight = parseSize(param, 8, imgHeight);
							}
							// Stores the width including both horizontal spaces. A 300-pixel image
							// with hspace 5 gives 310, which enables sideways scrolling when it
							// exceeds contentWidth.
							if (imgWidth > maxImageWidth) {
								maxImageWidth = imgWidth + 2*horSpace; //widest image including its spacing
							}
							AttributeSet imageData = new AttributeSet((short)999);
							imageData.addAttribute(new TaggedValue((short)1, imageName));
							// The target is the index the image item is about to receive.
							imageData.addAttribute(new TaggedValue((short)2, items.size()));
							imageRequests.addElement(imageData);
							// Three cases follow. An image wider than the content sits at hspace
							// on its own rows. One at most half as wide, outside center mode, may
							// float. Any other image takes its own rows and is centered in center
							// mode.
							if (imgWidth > contentWidth) {
								//vertical offset plus top padding
								item = createImageItem(null, horSpace, y + verSpace, 0, imgWidth, imgHeight);
								items.addElement(item);
								y = y + imgHeight + 2*verSpace;
							}
							else if (imgWidth <= contentWidth/2 && lineCenter == FLAG_OFF) {
								//vertical offset plus top padding
								item = createImageItem(null, horSpace, y + verSpace, lineCenter != FLAG_OFF ? 1 : imageAlign, imgWidth, imgHeight);
								items.addElement(item);
								// A floating image does not advance y. Text wraps to its right
								// until floatY. With y 20, height 60 and vspace 2, floatY is 84;
								// with width 50 and hspace 3, floatX is 56.
								if (imageDrop == FLAG_ON) {
									floatY = y + imgHeight + 2*verSpace;
									floatX = imgWidth + 2*horSpace;
									x = lineStart = floatX;
								}
								else
									y = y + imgHeight + 2*verSpace;
							}
							else { //draw image as is, center if in center mode
								//vertical offset plus top padding
								item = createImageItem(null, horSpace, y + verSpace, lineCenter != FLAG_OFF ? 1 : imageAlign, imgWidth, imgHeight);
								items.addElement(item);
								y = y + imgHeight + 2*verSpace;
							}
							MainCanvas2.imageTotal++;
							continue;
						}
						else if (line.startsWith("<form")) {
							// Without attributes a form defaults to get with an empty action.
							String method = "get";
							String action = "";
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("method="))
									method = param.substring(8, param.length() - 1).toLowerCase();
								else if (param.toLowerCase().startsWith("action="))
									action = StringUtil.resolveUrl(param.substring(8, param.length() - 1), baseUrl);
							}								
							// Inputs add their item indexes and hidden parameters to this form
							// until </form>.
							currentForm = new HttpRequest2(method, action);
						}
						else if (line.startsWith("<input")) {
							String type = "";
							String name = "";
							String value = "";
							String tooltip = "";
							int size = 5;
							boolean checked = false;
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("type="))
									type = param.substring(6, param.length() - 1);
								else if (param.toLowerCase().startsWith("name="))
									name = param.substring(6, param.length() - 1);
								else if (param.toLowerCase().startsWith("value="))
									value = param.substring(7, param.length() - 1);
								else if (param.toLowerCase().equals("checked"))
									checked = true;
								else if (param.toLowerCase().startsWith("alt="))
									tooltip = param.substring(5, param.length() - 1);
								else if (param.toLowerCase().startsWith("size="))
									size = parseSize(param, 6, size);
							}
							// An input without a type is treated as a text field.
							if (type.length() == 0)
								type = "text";
							// Hidden fields add no item and only add a parameter to the open form.
							// Outside a form they reach the final else branch and are skipped.
							if (type.equals("hidden") && currentForm != null) {
								currentForm.addParam(new KeyValuePair(name, value));//if needed during request
								continue;
							}
							if (type.equals("text") || type.equals("password")) {
								int l;
								boolean secret = false;
								if (type.equals("password"))
									secret = true;
								// Size classes: with contentWidth 227, 5 gives 113, 7 gives 168,
								// and every other size gives 223.
								if (size == 5) //small
									l = (contentWidth)/2;
								else if (size == 7) //medium
									l = (contentWidth)/4*3;
								else //large
									l = contentWidth - 4;
								imgTemp = new Point(items.size(), items.size());
								links.addElement(imgTemp);//makes whole object selectable
								if (currentForm != null)
									currentForm.addIndex(items.size());									
								items.addElement(createTextFieldItem(name, value, tooltip, secret, lineStart, y, l, lineStep));
							}
							else if (type.equals("submit") || type.equals("reset")) {
								imgTemp = new Point(items.size(), items.size());
								links.addElement(imgTemp);//makes whole object selectable

								//add reference to parent form in case of submit
								if (currentForm != null)
									currentForm.addIndex(items.size());									
								// The button is as wide as its label. forms.size() becomes its
								// form index, which activateSelected later uses.
								items.addElement(createButtonItem(name, value, lineStart, y, graphics.getFont().stringWidth(value), lineStep, forms.size()));
							}
							else {
								if (type.equals("checkbox")) {
									imgTemp = new Point(items.size(), items.size());
									links.addElement(imgTemp);//makes whole object selectable
									if (currentForm != null)
										currentForm.addIndex(items.size());									
									// The box is 12 pixels wide. Text then continues on the same
									// row from x 18, and the row is at least 12 pixels tall.
									items.addElement(createCheckboxItem(name, checked, lineStart + 2, y, 12, lineStep));
									floatX = 18;
									lineStart = floatX;
									x = floatX;
									lineHeight = graphics.getFont().getHeight() > 12 ? graphics.getFont().getHeight() : 12;
								}
								// Checkboxes keep the current row. Other unknown input types add
								// nothing.
								continue;
							}
							// Text fields and buttons fill a whole row, so the pen returns to the
							// margin one lineStep lower.
							x = 2;
							lineStart = 2;
							y = y + lineStep;
							contentHeight = y;
							lineHeight = graphics.getFont().getHeight();
						}
						else if (line.startsWith("<select")) {
							isSelect = FLAG_ON;
							String name = "";
							int size = 5; //small
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("name="))
									name = param.substring(6, param.length() - 1);
								else if (param.toLowerCase().startsWith("size="))
									size = parseSize(param, 6, size);
							}
							int w;
							if (size == 5) //small
								w = contentWidth/2;
							else if (size == 7) //medium
								w = contentWidth/4*3;
							else //large
								w = contentWidth - 4;
							// The list collects options until </select> turns it into one item.
							list = new ScrollList2(name, lineStart, y, 0, w, null);
							list.items = new Vector();
						}
						else if (line.startsWith("<option")) {
							String value = "";
							for (int j = 0; j < params.size(); j++) {
								String param = (String)params.elementAt(j);
								if (param.toLowerCase().startsWith("value="))
									value = param.substring(7, param.length() - 1);
								else if (param.toLowerCase().equals("selected"))
									list.savedIndex = list.items.size();
							}
							option = new KeyValuePair2(null, value);
						}
						continue;
					}
					else { //plain text
						// Inside a select, text lines become option labels instead of being laid
						// out.
						if (isSelect == FLAG_OFF) {
							if (line.indexOf('&') >= 0) {
								int amp;
								//replace numeric entities with '*'
								while ((amp = line.indexOf("&#")) != -1) {
									int c = amp;
									int count = line.length();
									for (int y1 = amp; y1 < count; y1++) {
										if (line.charAt(y1) == ';') {
											c = y1;
											break;
										}
									}
									if (c == amp)
										break;
									line = line.substring(0, amp) + "*" + line.substring(c + 1);
								}
								line = StringUtil.replace(line, "&copy;", "(c)");
								line = StringUtil.replace(line, "&amp;", "&");
								line = StringUtil.replace(line, "&lt;", "<");
								line = StringUtil.replace(line, "&gt;", ">");
								line = StringUtil.replace(line, "&nbsp;", " ");
							}
							int pos = 0;
							int i2;
							Vector words = new Vector(); //split wordwrap blocks
							// Splits at each space. A space at index 0 yields a single-space word,
							// and the text after the last space is added below.
							while ((i2 = line.indexOf(" ", pos)) >= 0) {
								if (i2 > 0)
									words.addElement(line.substring(pos, i2));
								else
									words.addElement(" ");
								pos = i2+1;
							}
							if (i2 == -1 && pos >= 0) //last partial (no trailing blank left)
								words.addElement(line.substring(pos, line.length()));
							// The row takes the tallest font seen on it.
							lineHeight = lineHeight > graphics.getFont().getHeight() ? lineHeight : graphics.getFont().getHeight(); //use greatest baseline
							if (isDiv != FLAG_OFF)
								divBg = new FilledRect(divBgColor, x == 2 ? 0 : x, y); //draw on top left
							for (int w = 0; w < words.size(); w++) { //word wrapping
								String b = words.elementAt(w).toString();
								int l = graphics.getFont().stringWidth(b);
								// Four cases follow. A word that fits after existing text is
								// appended with a space. A word that fits an empty row starts it.
								// A word wider than a whole row is split. Otherwise the row is
								// flushed and the word opens a new row.
								if (preLine.length() > 0 && graphics.getFont().stringWidth(" ")+l <= contentWidth - x) { 
									preLine = preLine.concat(" " + words.elementAt(w));
									x = x + (graphics.getFont().stringWidth(" ") + l);
								}
								else if (preLine.length() == 0 && graphics.getFont().stringWidth(words.elementAt(w).toString()) <= contentWidth - x) {
									preLine = words.elementAt(w).toString();
									x = x + l;
								}
								else if (graphics.getFont().stringWidth(words.elementAt(w).toString()) > (contentWidth - floatX)) {
									//word wider than a line: split it over several lines
									String s = words.elementAt(w).toString();
									int l1;
									do {
										// Finds the longest prefix l1 of the word that still fits
										// after preLine within contentWidth - floatX. It measures
										// with the current Graphics font.
										for (l1 = 0; s.length() >= l1+1
										&& (preLine.length() > 0 && graphics.getFont().stringWidth(preLine + " " + s.substring(0, l1+1)) <= contentWidth - floatX
										|| preLine.length() == 0 && graphics.getFont().stringWidth(s.substring(0, l1+1)) <= contentWidth - floatX);
										l1++) //maxWidth <= bounds
												; //grow forward
										if (preLine.length() > 0)
											items.addElement(createTextItem(preLine + " " + s.substring(0, l1), graphics, lineStart, y, 0, graphics.getFont().getSize(), isLink != FLAG_OFF ? 7 : 1));
										else
											items.addElement(createTextItem(s.substring(0, l1), graphics, lineStart, y, 0, graphics.getFont().getSize(), isLink != FLAG_OFF ? 7 : 1));
										preLine = "";
										// The cut-off remainder goes through the loop again until
										// it fits on one row.
										s = s.substring(l1, s.length()); //rest of the word
										if (isDiv != FLAG_OFF) {
											divBg.right = MainCanvas2.screenWidth; //use full size as upper bound
											divBg.bottom = y + lineHeight;
											floatingItems.addElement(divBg);
										}
										y = y + lineHeight;
										lineHeight = graphics.getFont().getHeight();
										if (y < floatY) {
											lineStart = floatX;
											x = floatX + l;
											if (isDiv != FLAG_OFF)
												divBg = new FilledRect(divBgColor, floatX, y);
										}
										else {
											lineStart = 2;
											x = 2 + l;
											floatX = imgHeight = 0;//reset float coordinates
											if (isDiv != FLAG_OFF)
												divBg = new FilledRect(divBgColor, 0, y); //draw on top left
										}
									} while (graphics.getFont().stringWidth(s) > (contentWidth - floatX)); //rest of long word, left in last line
									// The part that fits stays pending, to be joined or flushed by
									// later words.
									preLine = s;
								}
								else { //word does not fit: flush the line and start a new one
									// For the first word preLine is normally empty, because each
									// raw line flushes at its end, so no empty item is emitted.
									if (w != 0) {
										items.addElement(createTextItem(preLine, graphics, lineStart, y, 0, graphics.getFont().getSize(), isLink != FLAG_OFF ? 7 : 1));
										if (isDiv != FLAG_OFF) {
											divBg.right = MainCanvas2.screenWidth; //use full size as upper bound
											divBg.bottom = y + graphics.getFont().getHeight(); //use single line height
											floatingItems.addElement(divBg);
										}
										// Extends the open link's run to cover the item just
										// added.
										if (url != null)
											imgTemp.y = items.size() - 1;
									}
									int k = items.size()-1;
									//center the text and link items of the current line
									while (lineCenter == FLAG_ON && k >= 0 && (((ScreenLayout)items.elementAt(k)).originX == 1 || ((ScreenLayout)items.elementAt(k)).originX == 7) && ((ScreenLayout)items.elementAt(k)).spacing == y) {
										((ScreenLayout)items.elementAt(k)).originY = 1;
										((ScreenLayout)items.elementAt(k)).height += (contentWidth - x)/2;
										k--;
									}
									// The word that did not fit starts the new row, and x is set
									// to its width past the row start.
									preLine = words.elementAt(w).toString();
									y = y + lineHeight;
									lineHeight = graphics.getFont().getHeight();
									if (y < floatY) { //floating image
										lineStart = floatX;
										x = l + floatX; //width of text block
										if (isDiv != FLAG_OFF)
											divBg = new FilledRect(divBgColor, floatX, y);
									}
									else { //no more float
										lineStart = 2;
										x = l + 2; //width of text block
										floatX = imgHeight = 0;//reset float coordinates
										if (isDiv != FLAG_OFF)
											divBg = new FilledRect(divBgColor, 0, y); //draw on top left
									}
								}
								// Flushes after the last word. The pen moves on by one space, and
								// lineStart moves with it, so the next raw line (for example after
								// </b>) continues on the same row as a separate item.
								if (preLine != null && preLine.length() > 0 && w == words.size() - 1) { //flush the rest after the last word
									items.addElement(createTextItem(preLine, graphics, lineStart, y, 0, graphics.getFont().getSize(), isLink != FLAG_OFF ? 7 : 1));
									x = x + graphics.getFont().stringWidth(" ");
									lineStart = x;
									preLine = "";
									if (url != null)
										imgTemp.y = items.size() - 1;
									if (isDiv != FLAG_OFF) {
										divBg.right = MainCanvas2.screenWidth; //use full size as upper bound
										divBg.bottom = y + lineHeight;
										floatingItems.addElement(divBg);
									}
								}
							}
						}
						else
							option.key = line;
					}
				}
				// A wide image reserves one more row at the bottom for the sideways-scroll arrows.
				if (maxImageWidth > contentWidth) //room for sideways scrolling
					scrollBottom = screenHeight - 3*this.lineHeight;
				else
					scrollBottom = screenHeight - 2*this.lineHeight;
				// The first selectable element starts selected.
				if (links.size() > 0)
					selectedIndex = 0;
				if (imageRequests.size() > 0) {
					// imageLoaded is the 1-based index of the request in flight, so 1 means the
					// first request.
					MainCanvas2.imageTotal = imageRequests.size();
					MainCanvas2.imageLoaded = 1;
				}
				if (imageRequests.size() > 0)
					imageLoader.sendSyncRequest(((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getString((short)1), ((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getInt((short)2).intValue());
			}
		}
	}
	 
	/**
	 * Builds a text or link item from the pen position and the text width. With x 2, text width
	 * 50, row 32 and a 14-pixel font, the right edge is 52 and the bottom is 46. The parameter
	 * named y is the alignment value.
	 */
	ScreenLayout createTextItem(String name, Graphics g, int startLocation, int row, int y, int height, int type) {
		ScreenLayout item = new ScreenLayout();
		item.originX = type;
		item.originY = y;//alignment
		item.textPanel = new TextItem(g, name);
		item.height = startLocation;
		item.spacing = row;
		item.selectedIndex = item.height + g.getFont().stringWidth(name);//width
		item.rowCount = item.spacing + g.getFont().getHeight();
		return item;
	}
	
	/**
	 * A centered image starts at contentWidth/2 - width/2, so a 100-pixel image in 227 pixels
	 * starts at 63. The right edge is always that start + width.
	 */
	ScreenLayout createImageItem(Image img, int startLocation, int row, int y, int width, int height) {
		ScreenLayout item = new ScreenLayout();
		item.originX = 5; //image
		item.originY = y;
		if (y == 1) //centered
			item.height = contentWidth/2 - width/2;
		else
			item.height = startLocation;
		item.spacing = row;
		item.selectedIndex = item.height + width;
		item.rowCount = item.spacing + height;
		item.icon = img;
		return item;
	}
	
	/**
	 * Kind 4. The name, value, hint and secret flag live in the TextInputBox that paint draws and
	 * setSelectedText updates.
	 */
	ScreenLayout createTextFieldItem(String name, String value, String hint, boolean secret, int startLocation, int row, int width, int height) {
		ScreenLayout item = new ScreenLayout();
		item.menuPanel = new TextInputBox(name, value, hint, secret);
		item.originX = 4; //text field
		item.height = startLocation;//x
		item.spacing = row;
		item.selectedIndex = item.height + width;//x2
		item.rowCount = item.spacing + height;
		return item;
	}
	
	/**
	 * Kind 6. The ScrollList2 holds the options and draws itself within the item bounds.
	 */
	ScreenLayout createSelectItem(ScrollList2 list, int startLocation, int row, int width, int height) {
		ScreenLayout item = new ScreenLayout();
		item.list = list;
		item.originX = 6; //select
		item.height = startLocation;
		item.spacing = row;
		item.selectedIndex = item.height + width;//x2
		item.rowCount = item.spacing + height;
		return item;
	}
	
	/**
	 * Kind 8. The WrappedText2 supplies the text and tooltip that activateSelected sends to the
	 * text box.
	 */
	ScreenLayout createTextAreaItem(int startLocation, int row, int width, int height, WrappedText2 formTextArea) {
		ScreenLayout item = new ScreenLayout();
		item.toolBar = formTextArea;
		item.originX = 8; //textarea
		item.height = startLocation;//x
		item.spacing = row;//y
		item.selectedIndex = item.height + width; //x2
		item.rowCount = item.spacing + height; //y2
		return item;
	}
	
	/**
	 * Kind 3. The CheckField's checked flag is what activateSelected flips.
	 */
	ScreenLayout createCheckboxItem(String name, boolean selected, int startLocation, int row, int width, int height) {
		ScreenLayout item = new ScreenLayout();
		item.statusBar = new CheckField(name, selected);
		item.originX = 3; //checkbox
		item.height = startLocation;//x
		item.spacing = row;//y
		item.selectedIndex = item.height + width;//x2
		item.rowCount = item.spacing + height;
		return item;
	}
	
	/**
	 * Kind 2. The width field does not hold a width here: it holds the parent form's position in
	 * forms.
	 */
	ScreenLayout createButtonItem(String name, String value, int startLocation, int row, int width, int height, int formIdx) {
		ScreenLayout item = new ScreenLayout();
		item.imagePanel = new PairField(name, value);
		item.originX = 2; //button
		item.height = startLocation;//x
		item.spacing = row;
		item.width = formIdx; //index of the parent form
		item.selectedIndex = item.height + width;//x2
		item.rowCount = item.spacing + height;
		return item;
	}
	
	/**
	 * Receives the bytes for request imageLoaded-1. Type 1 goes through decodeImage to collect
	 * frames; other types are decoded as a single image. A null src stores nothing but still
	 * advances. Later requests whose name was already requested reuse that image without a fetch.
	 * The first request that needs a fetch is sent, and the method stops there until the next
	 * call.
	 */
	public void setImageData(byte[] src, int itemIdx, int type) {
		if (imageRequests.size() > 0) {
			Image img;
			synchronized(items) {
				img = null;
				if (src != null) {
					if (type == 1) //animated image, extract frames
						img = decodeImage(src);
					else //no frames
						img = Image.createImage(src, 0, src.length); //static image handling
					if (itemIdx != -1) {
						((ScreenLayout)items.elementAt(itemIdx)).icon = img;
					}
					else {
						backgroundImage = img;
					}
				}
				MainCanvas2.imageLoaded++;
				img = null;
				// Runs until every request is filled or one needs a fetch.
				for ( ;MainCanvas2.imageLoaded <= MainCanvas2.imageTotal; ) {
					String name = ((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getString((short)1);
					int chkLink = ((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getInt((short)2).intValue();
					//reuse an image already requested under the same name
					for (int i = 0; i <= MainCanvas2.imageLoaded - 1; i++) {
						if (((AttributeSet)imageRequests.elementAt(i)).getString((short)1).equals(name)) {
							int sameLink = ((AttributeSet)imageRequests.elementAt(i)).getInt((short)2).intValue();
							if (sameLink != -1)
								img = ((ScreenLayout)items.elementAt(sameLink)).icon;
							else  
								img = backgroundImage;
							break;
						}
					}
					if (img != null) {
						if (chkLink != -1)
							((ScreenLayout)items.elementAt(chkLink)).icon = img;
						else
							backgroundImage = img;
						MainCanvas2.imageLoaded++;
					}
					else {
						// Only one request is in flight at a time. The next call to setImageData
						// resumes this loop.
						imageLoader.sendSyncRequest(((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getString((short)1), ((AttributeSet)imageRequests.elementAt(MainCanvas2.imageLoaded - 1)).getInt((short)2).intValue());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reads frames in order, stops at the first one that fails, and returns the last frame read.
	 * When more than one frame was collected, it returns the collector's current image instead.
	 */
	public static Image decodeImage(byte[] src) {
		Image img;
		ImageReader r = new ImageReader(src);
		img = null;
		for ( ; r.hasMore(); ) {
			try {
				img = r.readImage();
				if (imageCollector != null && img != null)
					imageCollector.addImage(img);
			}
			catch(Exception e) {
				break;
			}
			r.next();
		}
		r.close();
		r = null;
		// With a single frame, or no collector, the last frame read is returned.
		if (imageCollector != null && imageCollector.getImageCount() > 1)
			img = imageCollector.getCurrentImage();
		return img;
	}
	
	//returns true if the selected link is visible on screen
	public boolean paint(Graphics g) {
		int min = -1, max = -1;
		boolean visible = false;
		int imgOffX = 0;
		//background color/image
		g.setColor(bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) //draw bg if available
			if (stretchBackground) //scaled to the screen
				g.drawImage(StringUtil.scaleImage(backgroundImage, screenWidth, screenHeight), 0, 0, Graphics.TOP|Graphics.LEFT); 
			else //centered
				g.drawImage(backgroundImage, contentWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER); 
		if (selectedIndex != -1) {
			// The selected link's run of item indexes, used to highlight every item in it.
			min = ((Point)links.elementAt(selectedIndex)).x; //start
			max = ((Point)links.elementAt(selectedIndex)).y; //end
		}
		if (floatingItems.size() > 0) {
			for (int j = 0; j <= floatingItems.size() - 1; j++) {
				FilledRect r = (FilledRect)floatingItems.elementAt(j);
				// The rectangles follow text order, so the first one below the window ends the
				// loop.
				if (r.top > scrollBottom)
					break;
				else if (r.bottom >= scrollY)
					r.paint(g, -scrollX, MainCanvas2.contentTop + 2 - scrollY);
			}
		}
		for (int i = 0; i <= items.size() - 1; i++) {
			ScreenLayout item = (ScreenLayout)items.elementAt(i);
			// Relies on the items being in top-to-bottom order.
			if (item.spacing > scrollBottom)
				break;
			else {
				boolean flag = false;
				if (selectedIndex != -1 && i >= min && i <= max) {
					flag = true;
					visible = true;
				}
				// Items ending above the window are skipped but still count toward the return
				// value.
				if (item.rowCount >= scrollY) {
					if (item.originX == 1 || item.originX == 7) //text or link
						item.textPanel.draw(g, item.height - scrollX, item.spacing - scrollY + lineHeight, flag);
					else if (item.originX == 5) { //image
						if (item.icon != null) {
							g.drawImage(item.icon, item.height - scrollX, item.spacing - scrollY + lineHeight, Graphics.TOP | Graphics.LEFT);
							if (flag) { //highlight border
								g.setColor(251, 202, 106);
								g.drawRect(item.height - scrollX, item.spacing - scrollY + lineHeight + 1, item.selectedIndex - item.height, item.rowCount - item.spacing - 2);
								// A selected image sets the command caption shown at the bottom.
								actionLabel = "Go!";
							}
						}
						else //paint placeholder sprite
							g.drawRGB(animating ? MainCanvas2.getSprite(33) : MainCanvas2.getSprite(37), 0, 12, item.height + (item.selectedIndex - item.height)/2 - scrollX, item.spacing + (item.rowCount - item.spacing)/2 - scrollY + lineHeight, 12, 12, true);
						}
					else if (item.originX == 4) //text field
						item.menuPanel.draw(g, item.height - scrollX, item.spacing - scrollY + lineHeight, item.selectedIndex - scrollX, item.rowCount - scrollY + lineHeight, flag);
					else if (item.originX == 2) //button
						item.imagePanel.draw(g, item.height - scrollX, item.spacing - scrollY + lineHeight, item.selectedIndex - scrollX, item.rowCount - scrollY + lineHeight, flag);
					else if (item.originX == 6) //select
						item.list.drawEntry(g, item.height - scrollX, item.spacing - scrollY + lineHeight, item.selectedIndex - scrollX, item.rowCount - scrollY + lineHeight, flag);
					else if (item.originX == 8) //textarea
						item.toolBar.drawWrapped(g, item.height - scrollX, item.spacing - scrollY + lineHeight, item.selectedIndex - scrollX, item.rowCount - scrollY + lineHeight, flag);
					else if (item.originX == 3) //checkbox
						item.statusBar.draw(g, item.height - scrollX, item.spacing - scrollY + lineHeight, flag);
				}
			}
		}
		// The loading sprite sits just right of the content area, above the command row.
		if (animating)
			g.drawRGB(MainCanvas2.getSprite(animFrame), 0, 12, contentWidth, MainCanvas2.screenHeight-2*lineHeight, 12, 12, true);
		StringUtil.drawTitleBar(g, title, lineHeight, true);
		if (actionLabel != null) {
			g.drawString(MainCanvas2.truncateText(actionLabel, screenWidth - lineHeight, g), 2, screenHeight-lineHeight, Graphics.TOP|Graphics.LEFT);
		}
		// cancelRequested is set when a select is activated. Its list is then drawn over the page,
		// and the scroll methods move within it.
		if (MainCanvas2.cancelRequested)
			((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x)).list.paint(g);
		// Arrows appear when the page extends above, below, left or right of the window.
		if (scrollY > 0)
			MainCanvas2.drawUpArrow(g, screenWidth - lineHeight/2, lineHeight + 4);
		if (scrollBottom < contentHeight) 
			MainCanvas2.drawDownArrow(g, screenWidth - lineHeight/2, screenHeight - 2*lineHeight);
		if (scrollX > 0)
			MainCanvas2.drawLeftArrow(g, 2, screenHeight-2*lineHeight + 6);
		// The right-side arrow appears only while part of the widest image is still off screen.
		if (maxImageWidth > contentWidth && maxImageWidth - scrollX - contentWidth > 0)
			MainCanvas2.drawRightArrow(g, screenWidth - lineHeight, screenHeight-2*lineHeight + 6);
		return visible;
	}
	
	/**
	 * Requires a selection, because links.elementAt(-1) throws. A link or image returns [kind,
	 * url] for kind 0 or 4, ["2", tag] for kind 2, or just [kind] otherwise. A button returns its
	 * form's request. Other controls act in place and return null.
	 */
	public String[] activateSelected() {
		String[] params = null;
		synchronized (this) {
			ScreenLayout item = (ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x);
			// An image counts here when it is the first item of a link's run.
			if (item.originX == 7 || item.originX == 5) { //link or image
				params = new String[3];
				int type = ((Point)links.elementAt(selectedIndex)).kind;
				if (type == 4 || type == 0) {
					params[0] = type + "";
					params[1] = ((Point)links.elementAt(selectedIndex)).label;
				}
				else if (type == 2) {
					params[0] = "2";
					params[1] = ((Point)links.elementAt(selectedIndex)).tag;
				}
				else
					params[0] = ((Point)links.elementAt(selectedIndex)).kind + "";
			}
			else if (item.originX == 2) //button
				params = ((HttpRequest2)forms.elementAt(item.width)).buildRequest();
			else if (item.originX == 6) //select
				MainCanvas2.cancelRequested = true;
			else if (item.originX == 3) //checkbox - flip state
				item.statusBar.checked = !item.statusBar.checked;
			else if (item.originX == 4) //textfield
				canvas.showTextBox(item.menuPanel.label, item.menuPanel.text, 320, 0, 47);
			else if (item.originX == 8) //textarea (multi-line field)
				canvas.showTextBox(item.toolBar.tooltip, item.toolBar.text, item.toolBar.width, 0, 47);
		}
		return params;
	}
	
	/**
	 * Only a select item reacts: its list confirms the highlighted option.
	 */
	public void editSelected() {
		synchronized (this) {
			ScreenLayout item = (ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x);
			if (item.originX == 6) { //list selection field
				item.list.saveSelection();
			}
		}
	}
	
	/**
	 * Writes the edited text into the selected text field (kind 4) or textarea (kind 8). Other
	 * kinds are left unchanged.
	 */
	public void setSelectedText(String n) {
		synchronized (this) {
			ScreenLayout item = (ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x);
			if (item.originX == 4) {
				item.menuPanel.text = n;
			}
			else if (item.originX == 8) {
				item.toolBar.text = n;
			}
		}
	}
	
	/**
	 * Moves the window up by one view, or to the top, then selects a link near the new window. The
	 * search selects the first link after link 0 whose first item starts strictly inside (scrollY,
	 * scrollBottom). For example, with link tops 10, 150 and 300 and a window of 100..300, link 1
	 * is chosen.
	 */
	public void pageUp() {
		synchronized (this) {
			if (!MainCanvas2.cancelRequested) {
				int index, prevIndex = 0;
				if (scrollY == 0)
					return;
				else if (scrollY - viewHeight > 0) {
					// The new window ends where the old one began.
					scrollBottom = scrollY;
					scrollY = scrollY - viewHeight;
				}
				else {
					scrollY = 0;
					// At the top, the window is one view tall, or shorter for a short page.
					scrollBottom = contentHeight > viewHeight? viewHeight : contentHeight;
				}
				boolean found = false;
				index = 0;
				// If no link starts inside the window, prevIndex is either the link before the
				// first one below scrollY or the second-to-last link. With a single link the loop
				// never runs, and link 0 stays selected.
				while (index + 1 <= links.size() - 1) {
					prevIndex = index; //only valid if while doesn't break
					int compare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index + 1)).x)).spacing;
					if (compare > scrollY) {
						if (compare < scrollBottom) {
							found = true;
							index++;
						}
						break;
					}
					index++;
				}
				if (found)
					selectedIndex = index;
				else
					selectedIndex = prevIndex;
			}
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Moves the window down by one view, clamped to the page end, then selects links as pageUp
	 * does. With content 500 and view 200, the window goes from 0..200 to 200..400, and then to
	 * 300..500.
	 */
	public void pageDown() {
		synchronized (this) {
			if (!MainCanvas2.cancelRequested) {
				// Nothing moves when the window already ends at the page bottom.
				if (scrollBottom == contentHeight)
					return;
				else if (scrollBottom + viewHeight <= contentHeight) {
					scrollY = scrollBottom;
					scrollBottom = scrollBottom + viewHeight;
				}
				else {
					scrollBottom = contentHeight;
					scrollY = contentHeight <= viewHeight? 0 : contentHeight - viewHeight;
				}
				int index;
				boolean found = false;
				int prevIndex = 0;
				for (index = 0; index + 1 <= links.size() - 1; index++) {
					prevIndex = index; //only valid if while doesn't break
					int compare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index + 1)).x)).spacing;
					if (compare > scrollY) {
						if (compare < scrollBottom) {
							found = true;
							index++;
						}
						break;
					}
				}
				if (found)
					selectedIndex = index;
				else
					selectedIndex = prevIndex;
			}
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Moves the selection to the next link on a lower row if it starts above the 3/5 mark, without
	 * scrolling. Otherwise it scrolls 20 pixels. With the threshold at 120 and scrollY 0, a link
	 * at 100 is selected, while one at 150 makes the page scroll instead.
	 */
	public void scrollDown() {
		synchronized (this) {
			// With a select list open, down moves within the list instead of the page.
			if (MainCanvas2.cancelRequested)
				((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x)).list.moveDown();
			else {
				if (selectedIndex != -1 && selectedIndex < links.size() - 1) {
					int index, compare1, rootCompare;
					index = selectedIndex;
					rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index)).x)).spacing;
					boolean found = false;
					compare1 = 0;
					for (index = selectedIndex; index + 1 <= links.size() - 1; index++) {
						compare1 = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index + 1)).x)).spacing;
						if (compare1 != rootCompare) {
							found = true;
							index++;
							break;
						}
					}
					if (found) {
						// At the page bottom the next row is selected even when it lies past the
						// threshold, because no more scrolling is possible.
						if (scrollBottom >= contentHeight || compare1 < downScrollThreshold + scrollY)
							selectedIndex = index;
						if (compare1 < downScrollThreshold + scrollY) {
							((Canvas)canvas).repaint();
							return;
						}
					}
				}
				if (scrollBottom < contentHeight) {
					// Scrolls in 20-pixel steps, and less for the final step, so scrollBottom
					// never passes contentHeight.
					if (contentHeight - scrollBottom > 20) {
						scrollY = scrollY + 20;
						scrollBottom = scrollBottom + 20;
					}
					else {
						scrollY = scrollY + (contentHeight - scrollBottom);
						scrollBottom = contentHeight;
					}
				}
				// With nothing selected yet, link 0 becomes selected once it rises above the
				// threshold.
				if (selectedIndex == -1 && links.size() > 0) { 
					if (((ScreenLayout)items.elementAt(((Point)links.elementAt(0)).x)).spacing < scrollY + downScrollThreshold)
						selectedIndex = 0;
				}
				actionLabel = null;
			}
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Mirrors scrollDown, using the 2/5 mark. The link chosen on the row above is the last one on
	 * that row, because the walk stops at the first link whose top differs.
	 */
	public void scrollUp() {
		synchronized (this) {
			if (MainCanvas2.cancelRequested)
				((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x)).list.moveUp();
			else {
				if (selectedIndex > 0) {
					int index = selectedIndex;
					int rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index)).x)).spacing;
					boolean found = false;
					int compare1 = 0;
					while (index - 1 >= 0) {
						compare1 = ((ScreenLayout)items.elementAt(((Point)links.elementAt(index - 1)).x)).spacing;
						if (compare1 != rootCompare) {
							found = true;
							index--;
							break;
						}
						index--;
					}
					// At the top of the page the row above is selected even if it lies above the
					// mark.
					if (found && (scrollY == 0 || compare1 > upScrollThreshold + scrollY)) {
						selectedIndex = index;
						if (compare1 > upScrollThreshold + scrollY)
							return;
					}
				}
				if (scrollY == 0)
					return;
				else if (scrollY > 20) {
					scrollY = scrollY - 20;
					scrollBottom = scrollBottom - 20;
				}
				else {
					scrollBottom = scrollBottom - scrollY;
					scrollY = 0;
				}
				actionLabel = null;
			}
		}
	}
	
	/**
	 * Skips consecutive duplicates. Pushing A, A and then B leaves [A, B].
	 */
	public void pushHistory(String url) {
		if (history.size() == 0)
			history.addElement(url);
		else if (!history.lastElement().toString().equals(url)) //no consecutive duplicates
			history.addElement(url);
	}
	
	/**
	 * Drops the current entry and returns the one before it. [A, B] returns A. [A] empties the
	 * stack and returns null.
	 */
	public String popHistory() {
		if (history.size() == 0)
			return null;
		history.removeElementAt(history.size() - 1);
		if (history.size() == 0)
			return null;
		return history.lastElement().toString();
	}
	
	/**
	 * Returns false when the previous link is on another row. Otherwise it selects that link if
	 * its left edge is right of scrollX, then scrolls left 20 pixels, clamped at 0: 30 becomes 10,
	 * then 0.
	 */
	public boolean scrollLeft() {
		synchronized (this) {
			if (!MainCanvas2.cancelRequested) {
				if (selectedIndex > 0) {
					int compare1 = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x)).spacing;
					int rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex-1)).x)).spacing;
					if (rootCompare != compare1)
						return false;
					else {
						rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex-1)).x)).height; //minimum x point
						if (scrollX < rootCompare)
							selectedIndex--;
					}
				}
				if (scrollX > 0) {
					if (scrollX - 20 > 0)
						scrollX = scrollX - 20;
					else
						scrollX = 0;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns false when the next link is on another row, or when nothing is left to scroll. The
	 * next link is selected once its last item's right edge fits in the view. With maxImageWidth
	 * 310, contentWidth 227 and scrollX 70, the remaining 13 pixels are scrolled, and the next
	 * call returns false.
	 */
	public boolean scrollRight() {
		synchronized (this) {
			if (!MainCanvas2.cancelRequested) {
				if (selectedIndex < links.size() - 1) {
					int compare1 = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex)).x)).spacing;
					int rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex+1)).x)).spacing;
					if (rootCompare != compare1)
						return false;
					else {
						rootCompare = ((ScreenLayout)items.elementAt(((Point)links.elementAt(selectedIndex+1)).y)).selectedIndex; //maximum x point
						if (scrollX + contentWidth > rootCompare)
							selectedIndex++;
					}
				}
				if (maxImageWidth > contentWidth) {
					int remaining = maxImageWidth - scrollX - contentWidth;
					if (20 < remaining)
						scrollX = scrollX + 20;
					else if (remaining == 0)
						return false;
					else
						scrollX = scrollX + remaining;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each call starts a new thread. An earlier thread leaves its loop because animThread no
	 * longer refers to it.
	 */
	public synchronized void startAnimation() {
		animating = true;
		animThread = new Thread(this);
		animThread.start();
	}

	/**
	 * Clearing animThread ends run's loop after its current sleep.
	 */
	public synchronized void stopAnimation() {
		animating = false;
		animThread = null;
	}

	/**
	 * Advances the loading sprite through frames 28..31 once per second and repaints only that
	 * corner of the screen.
	 */
	public void run() {
		Thread mythread = Thread.currentThread();
		try { //keep running as long as thread is the same as animThread
			while(mythread==animThread) {
				if (animFrame == 31)
					animFrame = 28;
				else
					animFrame++;
				//repaint the animation area only
				((Canvas)canvas).repaint(contentWidth, MainCanvas2.screenHeight-2*lineHeight, contentWidth+12, MainCanvas2.screenHeight-2*lineHeight+12); 
				Thread.sleep(1000); //sleep 1 sec between frames
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Repeats the static initializer so that the statics can be restored after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cs");
		screenWidth = MainCanvas2.screenWidth;
		screenHeight = MainCanvas2.screenHeight;
		title = "";
		font = MainCanvas2.measureGraphics.getFont();
		history = new Vector();
	}
	
	/**
	 * Clears every static. The constructor reads font and the screen size, so
	 * staticClinitSuperClone must run before a new instance is built.
	 */
	public static void staticSuperCleaningRoutine() {
		items = null;
		currentForm = null;
		forms = null;
		floatingItems = null;
		screenWidth = 0;
		screenHeight = 0;
		maxImageWidth = 0;
		contentWidth = 0;
		viewHeight = 0;
		linesPerPage = 0;
		title = null;
		actionLabel = null;
		rawLines = null;
		links = null;
		font = null;
		upScrollThreshold = 0;
		downScrollThreshold = 0;
		selectedIndex = 0;
		lineStep = 0;
		imageCollector = null;
		baseUrl = null;
		history = null;
	}
	
}
