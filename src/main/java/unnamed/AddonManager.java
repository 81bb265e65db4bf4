package unnamed;

import java.util.Vector;

/**
 * Text add-ons: the server's commands text (HtmlParser, entries "code replacement") names
 * codes that incoming chat text shows replaced; typed input is made fit for one line.
 */
public final class AddonManager {

    private static final Vector codes = new Vector();
    private static final Vector replacements = new Vector();

    /** Takes the add-on entries of the applied server texts. */
    public static void load() {
        codes.removeAllElements();
        replacements.removeAllElements();
        String[] e = HtmlParser.texts[2];
        for (int i = 0; i < e.length; i++) {
            String s = e[i].trim();
            int sp = s.indexOf(' ');
            if (sp > 0) {
                codes.addElement(s.substring(0, sp));
                replacements.addElement(s.substring(sp + 1).trim());
            }
        }
    }

    /** Incoming text with the add-on codes replaced. */
    public static String format(String text) {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < codes.size(); i++) {
            text = galaxy.Painter.replace(text, (String) codes.elementAt(i), (String) replacements.elementAt(i));
        }
        return text;
    }

    /** Typed text as one line (line breaks become spaces); null when there is none. */
    public static String getInput(String text) {
        return text == null ? null : text.replace('\n', ' ').replace('\r', ' ');
    }
}
