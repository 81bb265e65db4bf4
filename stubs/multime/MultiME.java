// Stand-in for the multime runtime's MultiME (the runtime itself can't be had): the members the
// client calls. Keys go straight back to the canvas; commands are not previewed.
package multime;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import multime.misc.PublicKeys;

public class MultiME {
   public static void classLoaded(String tag) {
   }

   /** Returns false: the runtime takes no command for itself. */
   public static boolean previewCommandAction(PublicKeys canvas, Command command, Displayable displayable) {
      return false;
   }

   public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
      canvas.__keyPressed(keyCode);
   }

   public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
      canvas.__keyReleased(keyCode);
   }

   public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
      canvas.__keyRepeated(keyCode);
   }
}
