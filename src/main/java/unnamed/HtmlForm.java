/*
 * Collects a form's method, target URL, fixed key/value params and the ids of its items in
 * HtmlPage.items. buildQuery turns these into a query string and returns the parts of a request to
 * send.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrarel.CalraRel;
import com.quavovia.Roshan.Painter;

class HtmlForm {

   public String method;
   public String url;
   /**
    * Indices into HtmlPage.items, in the order their values are appended.
    */
   public Vector itemIds = new Vector(1);
   public Vector params = new Vector(1);

   static {
      CalraRel.classLoaded("bq");
   }

   HtmlForm(String method, String url) {
      this.method = method;
      this.url = url;
   }

   public void addItemId(int id) {
      this.itemIds.addElement(new Integer(id));
   }

   public void addParam(StringPair param) {
      this.params.addElement(param);
   }

   /**
    * Appends fixed params first, then item values, each as key=value joined by &, with empty
    * values skipped. Returns {"1", url?query, null} for method "get" and {"1", url, query} for any
    * other method. E.g. param q="a b" plus a checked box x gives "q=a%20b&x=on".
    */
   public String[] buildQuery() {
      String[] parts = new String[3];
      String query = "";

      StringPair itemParam;
      for(int i = 0; i < this.params.size(); ++i) {
         itemParam = (StringPair)this.params.elementAt(i);
         if(itemParam.value != null && itemParam.value.length() > 0) {
            if(query.length() != 0) {
               query = new StringBuffer(String.valueOf(query)).append("&").toString();
            }

            query = new StringBuffer(String.valueOf(query)).append(itemParam.key).append("=").append(encodeValue(itemParam.value)).toString();
         }
      }

      for(int i = 0; i < this.itemIds.size(); ++i) {
         int itemId = ((Integer)this.itemIds.elementAt(i)).intValue();
         // The item's width field selects which of its component fields holds the value: 4, 6, 3,
         // 8 or 2; other values add nothing.
         ViewState item = (ViewState)HtmlPage.items.elementAt(itemId);
         int itemType = item.width;
         if(itemType == 4) {
            TextInputBox textField = item.scrollBar;
            if(textField.text != null && textField.text.length() > 0) {
               if(query.length() != 0) {
                  query = new StringBuffer(String.valueOf(query)).append("&").toString();
               }

               query = new StringBuffer(String.valueOf(query)).append(textField.label).append("=").append(encodeValue(textField.text)).toString();
            }
         } else if(itemType == 6) {
            ScrollList list = item.list;
            // Uses the option at the list's selected index, so that index must be valid for items.
            SelectOption option = (SelectOption)list.items.elementAt(list.selected);
            if(option.value != null && option.value.length() > 0) {
               if(query.length() != 0) {
                  query = new StringBuffer(String.valueOf(query)).append("&").toString();
               }

               query = new StringBuffer(String.valueOf(query)).append(list.label).append("=").append(encodeValue(option.value)).toString();
            }
         } else if(itemType == 3) {
            CheckBoxItem checkBox = item.footer;
            // An unchecked box is left out entirely rather than sent with an empty value.
            if(checkBox.checked) {
               if(query.length() != 0) {
                  query = new StringBuffer(String.valueOf(query)).append("&").toString();
               }

               query = new StringBuffer(String.valueOf(query)).append(checkBox.name).append("=on").toString();
            }
         } else if(itemType == 8) {
            TextAreaBox textArea = item.header;
            if(textArea.value != null && textArea.value.length() > 0) {
               if(query.length() != 0) {
                  query = new StringBuffer(String.valueOf(query)).append("&").toString();
               }

               query = new StringBuffer(String.valueOf(query)).append(textArea.name).append("=").append(encodeValue(textArea.value)).toString();
            }
         } else if(itemType == 2) {
            SubmitButton submitButton = item.frame;
            // A button is sent only when both its name and its value are non-empty.
            if(submitButton.name != null && submitButton.name.length() > 0 && submitButton.value != null && submitButton.value.length() > 0) {
               if(query.length() != 0) {
                  query = new StringBuffer(String.valueOf(query)).append("&").toString();
               }

               query = new StringBuffer(String.valueOf(query)).append(submitButton.name).append("=").append(encodeValue(submitButton.value)).toString();
            }
         }
      }

      // Values are already percent-encoded above; this escapes any spaces left in keys.
      query = Painter.replace(query, " ", "%20");
      parts[0] = "1";
      // Exact, case-sensitive test, so "GET" takes the body branch.
      if(this.method.equals("get")) {
         parts[1] = new StringBuffer(String.valueOf(this.url)).append("?").append(query).toString();
      } else {
         parts[1] = this.url;
         parts[2] = query;
      }

      return parts;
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
      for(int i = 0; i < bytes.length; ++i) {
         int c = bytes[i] & 0xff;
         if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
            sb.append((char)c);
         } else {
            sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xf));
         }
      }
      return sb.toString();
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bq");
   }

   public static void staticSuperCleaningRoutine() {}
}
