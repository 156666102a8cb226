/*
 * Builds the form-encoded query for one request from two sources: QueryParam objects added
 * directly, and indexes into ChatSession.items whose AppState entries supply field values.
 * buildRequest joins all non-empty pairs with "&" and percent-encodes values through encode, which
 * writes UTF-8 bytes via appendHex. Field values are read when buildRequest runs, not when their
 * indexes are added, so later edits to those fields are reflected. The method string decides
 * whether the query goes onto the URL or into the body slot of the returned array.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.DeviceCapabilities;
import calrarel.CalraRel;

class HttpRequest {
    public String method;
    public String url;
    /**
     * Indexes into ChatSession.items, boxed as Integer; each is resolved only when buildRequest
     * runs.
     */
    public Vector fieldIndexes;
    /**
     * QueryParam objects, emitted in insertion order before any field values.
     */
    public Vector params;

    static {
        CalraRel.classLoaded("m");
    }
    
    HttpRequest(final String method, final String url) {
        this.fieldIndexes = new Vector(1);
        this.params = new Vector(1);
        this.method = method;
        this.url = url;
    }
    
    public void addFieldIndex(final int n) {
        this.fieldIndexes.addElement(new Integer(n));
    }
    
    public void addParam(final QueryParam queryParam) {
        this.params.addElement(queryParam);
    }
    
    // Returns {"1", url (with query for GET), body (for other methods)}.
    public String[] buildRequest() {
        // Slot 2 stays null when the query goes onto the URL.
        final String[] array = new String[3];
        String s = "";
        // Pairs whose value is null or empty are skipped, so no bare "name=" appears; names are
        // appended without encoding.
        for (int i = 0; i < this.params.size(); ++i) {
            final QueryParam queryParam = (QueryParam) this.params.elementAt(i);
            if (queryParam.value != null && queryParam.value.length() > 0) {
                if (s.length() != 0) {
                    s = new StringBuffer(String.valueOf(s)).append("&").toString();
                }
                s = new StringBuffer(String.valueOf(s)).append(queryParam.name).append("=").append(encode(queryParam.value)).toString();
            }
        }
        for (int j = 0; j < this.fieldIndexes.size(); ++j) {
            // Unboxing relies on each element being an Integer, as addFieldIndex stores; an index
            // outside ChatSession.items throws.
            final int intValue = (Integer) this.fieldIndexes.elementAt(j);
            final AppState appState = (AppState) ChatSession.items.elementAt(intValue);
            // offsetX selects which AppState member holds the field; values other than 2, 3, 4, 6
            // and 8 add nothing.
            switch (appState.offsetX) {
                case 4: {
                    final ValueParam view = appState.view;
                    if (view.value == null) {
                        continue;
                    }
                    if (view.value.length() <= 0) {
                        continue;
                    }
                    if (s.length() != 0) {
                        s = new StringBuffer(String.valueOf(s)).append("&").toString();
                    }
                    s = new StringBuffer(String.valueOf(s)).append(view.name).append("=").append(encode(view.value)).toString();
                    continue;
                }
                case 6: {
                    final ListMenu menu = appState.menu;
                    // The menu's title is the parameter name, and the selected item's value is the
                    // parameter value.
                    final NameValuePair nameValuePair = (NameValuePair) menu.items.elementAt(menu.selected);
                    if (nameValuePair.value == null) {
                        continue;
                    }
                    if (nameValuePair.value.length() <= 0) {
                        continue;
                    }
                    if (s.length() != 0) {
                        s = new StringBuffer(String.valueOf(s)).append("&").toString();
                    }
                    s = new StringBuffer(String.valueOf(s)).append(menu.title).append("=").append(encode(nameValuePair.value)).toString();
                    continue;
                }
                case 3: {
                    final CheckBoxField game = appState.game;
                    // A checked box sends name=on; an unchecked one is omitted entirely.
                    if (!game.checked) {
                        continue;
                    }
                    if (s.length() != 0) {
                        s = new StringBuffer(String.valueOf(s)).append("&").toString();
                    }
                    s = new StringBuffer(String.valueOf(s)).append(game.name).append("=").append("on").toString();
                    continue;
                }
                case 8: {
                    final WrappedText dialog = appState.dialog;
                    if (dialog.text == null) {
                        continue;
                    }
                    if (dialog.text.length() <= 0) {
                        continue;
                    }
                    if (s.length() != 0) {
                        s = new StringBuffer(String.valueOf(s)).append("&").toString();
                    }
                    s = new StringBuffer(String.valueOf(s)).append(dialog.caption).append("=").append(encode(dialog.text)).toString();
                    continue;
                }
                // Both name and value must be non-empty here, while the other cases check only the
                // value.
                case 2: {
                    final HiddenParam input = appState.input;
                    if (input.name == null) {
                        continue;
                    }
                    if (input.name.length() <= 0) {
                        continue;
                    }
                    if (input.value == null) {
                        continue;
                    }
                    if (input.value.length() <= 0) {
                        continue;
                    }
                    if (s.length() != 0) {
                        s = new StringBuffer(String.valueOf(s)).append("&").toString();
                    }
                    s = new StringBuffer(String.valueOf(s)).append(input.name).append("=").append(encode(input.value)).toString();
                    continue;
                }
            }
        }
        // Encoded values hold no raw spaces, so this only affects spaces in the unencoded names,
        // e.g. "first name=x" becomes "first%20name=x".
        final String query = DeviceCapabilities.replace(s, " ", "%20");
        array[0] = "1";
        // The comparison is case-sensitive: only "get" appends the query as url?a=1&b=2, and with
        // no pairs the URL ends in a bare "?"; any other method keeps the URL and returns the
        // query as the body.
        if (this.method.equals("get")) {
            array[1] = new StringBuffer(String.valueOf(this.url)).append("?").append(query).toString();
        }
        else {
            array[1] = this.url;
            array[2] = query;
        }
        return array;
    }

    // Percent-encodes a value as UTF-8, leaving unreserved characters as they are.
    private static String encode(final String value) {
        // Letters, digits and - _ . * are kept; everything else becomes %XX per UTF-8 byte, so a
        // space gives %20 and "é" (0xE9) gives 0xC0|3 and 0x80|0x29, i.e. %C3%A9.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            int c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                sb.append((char) c);
                continue;
            }
            // A high surrogate followed by a low one is combined into one code point and the low
            // one skipped: D83D DE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600, written as
            // %F0%9F%98%80. An unpaired surrogate falls through and is written as three bytes.
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < value.length()) {
                final int d = value.charAt(i + 1);
                if (d >= 0xDC00 && d <= 0xDFFF) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (d - 0xDC00);
                    ++i;
                }
            }
            // The remaining ASCII lands here, such as "&" giving %26.
            if (c < 0x80) {
                appendHex(sb, c);
            }
            else if (c < 0x800) {
                appendHex(sb, 0xC0 | (c >> 6));
                appendHex(sb, 0x80 | (c & 0x3F));
            }
            else if (c < 0x10000) {
                appendHex(sb, 0xE0 | (c >> 12));
                appendHex(sb, 0x80 | ((c >> 6) & 0x3F));
                appendHex(sb, 0x80 | (c & 0x3F));
            }
            else {
                appendHex(sb, 0xF0 | (c >> 18));
                appendHex(sb, 0x80 | ((c >> 12) & 0x3F));
                appendHex(sb, 0x80 | ((c >> 6) & 0x3F));
                appendHex(sb, 0x80 | (c & 0x3F));
            }
        }
        return sb.toString();
    }

    /**
     * Writes one byte as % and two upper-case hex digits, high nibble first; b must be within
     * 0..255, which the branches in encode ensure.
     */
    private static void appendHex(final StringBuffer sb, final int b) {
        sb.append('%').append("0123456789ABCDEF".charAt((b >> 4) & 0xF)).append("0123456789ABCDEF".charAt(b & 0xF));
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine() {}
}
