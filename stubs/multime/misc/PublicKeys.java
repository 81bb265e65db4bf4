// Stand-in for the multime runtime's PublicKeys interface: what the runtime's key calls need from
// the canvas that implements it.
package multime.misc;

public interface PublicKeys {
   void __keyPressed(int keyCode);

   void __keyReleased(int keyCode);

   void __keyRepeated(int keyCode);
}
