package galaxy;

/**
 * What a menu row (unnamed.MenuItem) carries besides its key and value; the server-defined menu
 * entries (Callback) are of this kind.
 */
public interface ItemListener {
}
