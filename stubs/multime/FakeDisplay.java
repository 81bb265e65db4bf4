// Stand-in for the multime runtime's FakeDisplay (the runtime itself can't be had): the members
// the client calls, each handed on to javax.microedition.lcdui.Display of the MIDlet.
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
   private final Display display;

   private FakeDisplay(Display display) {
      this.display = display;
   }

   public static FakeDisplay getDisplay(MIDlet midlet) {
      return new FakeDisplay(Display.getDisplay(midlet));
   }

   public Displayable getCurrent() {
      return display.getCurrent();
   }

   public void setCurrent(Displayable screen) {
      display.setCurrent(screen);
   }

   public boolean vibrate(int millis) {
      return display.vibrate(millis);
   }
}
