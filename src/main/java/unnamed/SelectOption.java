/*
 * Holds the display name and submitted value of one option in a selectable list.
 */
package unnamed;

import calrarel.CalraRel;

public class SelectOption {

   public String name;
   public String value;

   static {
      CalraRel.classLoaded("bn");
   }

   SelectOption(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bn");
   }

   public static void staticSuperCleaningRoutine() {}
}
