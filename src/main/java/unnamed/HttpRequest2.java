/*
 * Collects what a form submits (its method, target URL, hidden fields and the indexes of page
 * items) and turns it into request strings. Hidden fields are added with addParam and page items
 * with addIndex. buildRequest reads the items' current values from ScrollableHtmlPage.items only
 * when it is called, so it reflects any edits made since the items were added.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import com.quavovia.Roshan.StringUtil;

import calrarel.CalraRel;

class HttpRequest2 {
    /**
     * Indexes into ScrollableHtmlPage.items; each must still be valid when buildRequest runs.
     */
    public Vector indexParams = new Vector(1);
    public Vector fieldParams = new Vector(1);
    public String url;
    public String method;

    static {
        CalraRel.classLoaded("cu");
    }

    HttpRequest2(String requestMethod, String requestUrl) {
        this.method = requestMethod;
        this.url = requestUrl;
    }

    public void addIndex(int index) {
        this.indexParams.addElement(new Integer(index));
    }

    public void addParam(KeyValuePair field) {
        this.fieldParams.addElement(field);
    }

    /**
     * Joins non-empty name=value pairs with '&', hidden fields first and then page items in the
     * order added, and replaces spaces with %20. Element 0 is always '1'. When method is exactly
     * 'get', element 1 is url?params and element 2 stays null; otherwise element 1 is the url and
     * element 2 the parameter string. Example: a=1 plus a checked type 3 item c gives
     * '/f?a=1&c=on'.
     */
    public String[] buildRequest() {
        String[] result = new String[3];
        String paramString = "";
        for (int i = 0; i < this.fieldParams.size(); i++) {
            KeyValuePair field = (KeyValuePair) this.fieldParams.elementAt(i);
            if (field.value != null && field.value.length() > 0) {
                if (paramString.length() != 0) {
                    paramString = new StringBuffer().append(paramString).append("&").toString();
                }
                paramString = new StringBuffer().append(paramString).append(field.name).append("=").append(encodeValue(field.value)).toString();
            }
        }
        for (int i2 = 0; i2 < this.indexParams.size(); i2++) {
            int index = ((Integer) this.indexParams.elementAt(i2)).intValue();
            ScreenLayout item = (ScreenLayout) ScrollableHtmlPage.items.elementAt(index);
            int type = item.originX;
            // Type 4 items contribute their menu panel's name and value.
            if (type == 4) {
                TextInputBox menu = item.menuPanel;
                if (menu.text != null && menu.text.length() > 0) {
                    if (paramString.length() != 0) {
                        paramString = new StringBuffer().append(paramString).append("&").toString();
                    }
                    paramString = new StringBuffer().append(paramString).append(menu.label).append("=").append(encodeValue(menu.text)).toString();
                }
            } else if (type == 6) {
                ScrollList2 selField = item.list;
                // The option at the select field's current index supplies the value.
                KeyValuePair2 option = (KeyValuePair2) selField.items.elementAt(selField.savedIndex);
                if (option.value != null && option.value.length() > 0) {
                    if (paramString.length() != 0) {
                        paramString = new StringBuffer().append(paramString).append("&").toString();
                    }
                    paramString = new StringBuffer().append(paramString).append(selField.label).append("=").append(encodeValue(option.value)).toString();
                }
            } else if (type == 3) {
                CheckField status = item.statusBar;
                // A checked type 3 item sends name=on; an unchecked one is left out.
                if (status.checked) {
                    if (paramString.length() != 0) {
                        paramString = new StringBuffer().append(paramString).append("&").toString();
                    }
                    paramString = new StringBuffer().append(paramString).append(status.name).append("=").append("on").toString();
                }
            } else if (type == 8) {
                WrappedText2 toolbar = item.toolBar;
                if (toolbar.text != null && toolbar.text.length() > 0) {
                    if (paramString.length() != 0) {
                        paramString = new StringBuffer().append(paramString).append("&").toString();
                    }
                    paramString = new StringBuffer().append(paramString).append(toolbar.caption).append("=").append(encodeValue(toolbar.text)).toString();
                }
            } else if (type == 2) {
                PairField panel = item.imagePanel;
                // Type 2 items are sent only when they have both a name and a value; other types
                // add nothing.
                if (panel.name != null && panel.name.length() > 0 && panel.value != null && panel.value.length() > 0) {
                    if (paramString.length() != 0) {
                        paramString = new StringBuffer().append(paramString).append("&").toString();
                    }
                    paramString = new StringBuffer().append(paramString).append(panel.name).append("=").append(encodeValue(panel.value)).toString();
                }
            }
        }
        // Values are already percent-encoded above; this escapes any spaces left in names.
        String paramString2 = StringUtil.replace(paramString, " ", "%20");
        result[0] = "1";
        if (this.method.equals("get")) {
            result[1] = new StringBuffer().append(this.url).append("?").append(paramString2).toString();
        } else {
            result[1] = this.url;
            result[2] = paramString2;
        }
        return result;
    }

    private static String encodeValue(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; ++i) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
            }
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
