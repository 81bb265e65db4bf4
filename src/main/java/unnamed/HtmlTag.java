/*
 * Keeps one markup element as a tree node: attributes in a hashtable, children in a vector read
 * back as a cached array, and text with white space squeezed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** One parsed markup element: name, attributes, child elements and its own text (galaxy.HtmlParser). */
public final class HtmlTag {

    public final String name;
    private final Hashtable attrs = new Hashtable();
    private Vector kids;
    /**
     * Array view of kids; getChildren builds it lazily and addChild drops it, so it is rebuilt
     * after each change.
     */
    private HtmlTag[] children;
    private StringBuffer text;

    public HtmlTag(String name) {
        this.name = name;
    }

    public final String getAttr(String key) {
        return (String) attrs.get(key);
    }

    public final void setAttr(String key, String value) {
        // A null value removes the key, as Hashtable rejects null values.
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
    }

    public final void addChild(HtmlTag tag) {
        if (kids == null) {
            kids = new Vector();
        }
        kids.addElement(tag);
        children = null;
    }

    /** The child elements, or null when there are none. */
    public final HtmlTag[] getChildren() {
        if (kids == null) {
            return null;
        }
        if (children == null) {
            children = new HtmlTag[kids.size()];
            kids.copyInto(children);
        }
        return children;
    }

    /** Runs of white space become one space. */
    public final void addText(String s) {
        if (text == null) {
            text = new StringBuffer();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any char up to space counts as white space and becomes a space unless the text
            // already ends in one, so "a \n b" is stored as "a b".
            if (c <= ' ') {
                if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                    continue;
                }
                c = ' ';
            }
            text.append(c);
        }
    }

    public final String getText() {
        return text == null ? null : text.toString();
    }
}
