/*
 * Static helpers shared by the screens: device checks for the photo menus, string and URL helpers
 * for the page parser, and the plain drawing of frames, highlights, gradients and title bars. All
 * rectangles are given as (x1, x2, y1, y2): both x edges first, then both y edges.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StringUtil {

    /**
     * Cuts the query off a page URL and keeps everything up to and including the last '/', so
     * relative links can be appended to it. Example: "http://h/a/b.php?x=1" gives "http://h/a/",
     * and "http://h" gives "http://h/".
     */
    public static String extractBase(String url) {
        int end = url.indexOf('?');
        if (end == -1) {
            end = url.length();
        }
        int hostStart = url.indexOf("://");
        hostStart = (hostStart == -1) ? 0 : hostStart + 3;
        int slash = url.lastIndexOf('/', end - 1);
        if (slash < hostStart) {
            return url.substring(0, end).concat("/");
        }
        return url.substring(0, slash + 1);
    }

    /**
     * False only when the device says "supports.video.capture" is "false". MicroEmulator sets no
     * such property, and its camera comes from the stand-in Manager; when there is no camera after
     * all, PhotoCapture throws and the caller shows its error popup.
     */
    public static boolean supportsCapture() {
        return !"false".equals(System.getProperty("supports.video.capture"));
    }

    /**
     * True when the JSR-75 FileConnection API is there. Devices announce it with the
     * "microedition.io.file.FileConnection.version" property; MicroEmulator sets that property
     * only when started with --impl, but has the API whenever microemu-jsr-75 is on the class
     * path, so the class itself is looked up as well.
     */
    public static boolean supportsFileBrowser() {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return true;
        }
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Replaces every occurrence of from by to, scanning left to right; replaced text is not
     * searched again.
     */
    public static String replace(String s, String from, String to) {
        int index = s.indexOf(from);
        if (index == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (index != -1) {
            sb.append(s.substring(pos, index)).append(to);
            pos = index + from.length();
            index = s.indexOf(from, pos);
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }

    /**
     * Returns token number index (0 is the first) of s split at sep, or null when there are fewer
     * tokens. With skipEmpty, runs of separators count as one, so "a  b" has the tokens "a" and
     * "b"; without it, the empty token between them counts too.
     */
    public static String getToken(String s, int index, char sep, boolean skipEmpty) {
        int count = 0;
        int pos = 0;
        while (pos <= s.length()) {
            int end = s.indexOf(sep, pos);
            if (end == -1) {
                end = s.length();
            }
            if (!skipEmpty || end > pos) {
                if (count == index) {
                    return s.substring(pos, end);
                }
                ++count;
            }
            pos = end + 1;
        }
        return null;
    }

    /**
     * Number of '"' characters in s.
     */
    public static int countQuotes(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '"') {
                ++count;
            }
        }
        return count;
    }

    private static final String[] COLOR_NAMES = {
        "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
        "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"
    };
    private static final int[] COLOR_VALUES = {
        0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
        0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff
    };

    /**
     * Turns an HTML colour into 0xRRGGBB: "#rrggbb", "#rgb" or one of the sixteen HTML colour
     * names, in any case and with surrounding spaces. Only the text before a ';' is read, so
     * "red; font-weight:bold" gives red. Anything else gives 0 (black).
     */
    public static int parseColor(String s) {
        int semi = s.indexOf(';');
        if (semi != -1) {
            s = s.substring(0, semi);
        }
        s = s.trim().toLowerCase();
        try {
            if (s.startsWith("#")) {
                s = s.substring(1);
                if (s.length() == 3) {
                    s = new StringBuffer().append(s.charAt(0)).append(s.charAt(0)).append(s.charAt(1)).append(s.charAt(1)).append(s.charAt(2)).append(s.charAt(2)).toString();
                }
                if (s.length() == 6) {
                    return Integer.parseInt(s, 16);
                }
                return 0;
            }
        }
        catch (NumberFormatException e) {
            return 0;
        }
        for (int i = 0; i < COLOR_NAMES.length; ++i) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        return 0;
    }

    /**
     * Makes a link or form action absolute. A URL with "://" is kept as it is, one starting with
     * '/' is put after the scheme and host of base, and anything else is appended to base, which
     * extractBase made end with '/'. A null base keeps rel.
     */
    public static String resolveUrl(String rel, String base) {
        if (base == null || rel.indexOf("://") != -1) {
            return rel;
        }
        if (rel.startsWith("/")) {
            int hostStart = base.indexOf("://");
            hostStart = (hostStart == -1) ? 0 : hostStart + 3;
            int slash = base.indexOf('/', hostStart);
            return ((slash == -1) ? base : base.substring(0, slash)).concat(rel);
        }
        return base.concat(rel);
    }

    /**
     * Returns a new width x height image by picking the nearest source pixel for each target
     * pixel; transparency is kept.
     */
    public static Image scaleImage(Image src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int[] in = new int[srcWidth * srcHeight];
        src.getRGB(in, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] out = new int[width * height];
        for (int y = 0; y < height; ++y) {
            int row = (y * srcHeight / height) * srcWidth;
            for (int x = 0; x < width; ++x) {
                out[y * width + x] = in[row + x * srcWidth / width];
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }

    /**
     * a / b rounded up, for positive b: 9 items in rows of 4 need 3 rows.
     */
    public static int divideRoundUp(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Fills the whole screen white.
     */
    public static void drawBackground(Graphics g, int width, int height) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
    }

    /**
     * A white box with a black outline on its edges x1, x2, y1 and y2. The colour is left black,
     * which is what text drawn next into the box uses.
     */
    public static void drawFrame(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(255, 255, 255);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0, 0, 0);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Marks the selected box: an orange outline (the page's selection colour) over its edges.
     */
    public static void drawHighlight(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(251, 202, 106);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Fills the inside of a frame (its edges stay visible) with a vertical gradient, one line per
     * row, from r1,g1,b1 at the top to r2,g2,b2 at the bottom.
     */
    public static void fillGradient(Graphics g, int x1, int x2, int y1, int y2, int r1, int g1, int b1, int r2, int g2, int b2) {
        int top = y1 + 1;
        int rows = y2 - top;
        for (int y = top; y < y2; ++y) {
            int step = y - top;
            int span = (rows > 1) ? rows - 1 : 1;
            g.setColor(r1 + (r2 - r1) * step / span, g1 + (g2 - g1) * step / span, b1 + (b2 - b1) * step / span);
            g.drawLine(x1 + 1, y, x2 - 1, y);
        }
    }

    /**
     * A light-blue bar height pixels tall across the top of the screen with the title in black at
     * its left, cut to fit. With bottomBar the same bar also closes the bottom of the screen, for
     * the status text the caller writes there next; the colour is left black for it.
     */
    public static void drawTitleBar(Graphics g, String title, int height, boolean bottomBar) {
        drawBar(g, 0, height);
        g.setColor(59, 97, 156);
        g.drawLine(0, height - 1, MainCanvas2.screenWidth, height - 1);
        if (bottomBar) {
            drawBar(g, MainCanvas2.screenHeight - height, MainCanvas2.screenHeight);
            g.setColor(59, 97, 156);
            g.drawLine(0, MainCanvas2.screenHeight - height, MainCanvas2.screenWidth, MainCanvas2.screenHeight - height);
        }
        g.setColor(0, 0, 0);
        g.drawString(MainCanvas2.truncateText(title, MainCanvas2.screenWidth - 4, g), 2, (height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Full-width gradient from (213,230,251) at top to (142,179,231) at bottom over rows top to
     * bottom - 1.
     */
    private static void drawBar(Graphics g, int top, int bottom) {
        int span = (bottom - top > 1) ? bottom - top - 1 : 1;
        for (int y = top; y < bottom; ++y) {
            int step = y - top;
            g.setColor(213 + (142 - 213) * step / span, 230 + (179 - 230) * step / span, 251 + (231 - 251) * step / span);
            g.drawLine(0, y, MainCanvas2.screenWidth, y);
        }
    }
}
