/*
 * Builds a tree of HtmlTag nodes from page markup in one pass over the string, keeping a stack of
 * open tags whose bottom is a nameless root; the root's children are the result. At each '<' the
 * parser either skips a comment or declaration, closes a matching open tag, or opens a tag whose
 * attributes readAttrs fills in. Text between tags goes through addText, which keeps it raw inside
 * p and a and wraps it in a new p elsewhere. split later cuts that raw text of p and a into text
 * parts and the img tags written inside it, parsing each img with parse itself.
 */
package galaxy;

import java.util.Stack;
import java.util.Vector;

import unnamed.FontManager;
import unnamed.HtmlTag;

/**
 * Tolerant parser for the page markup. Tag and attribute names are lower-cased, attribute values
 * decoded; inline formatting tags (b, i, font, ...) are dropped and their text kept. Text of p and a
 * stays in the tag (with inline img tags as written, for split); loose text elsewhere becomes a p
 * tag. Unclosed tags end with their parent.
 */
public final class HtmlParser {

    /**
     * The lists are padded with spaces and searched for " name ", so "b" cannot match inside "br".
     * Tags in EMPTY are never pushed, so they never take children.
     */
    private static final String EMPTY = " br img input space hr hidden anchor hlink chbox radio msgbox rait refresh pers portal option ";
    private static final String INLINE = " b i u s font span strong em small big center nobr ";
    private static final String TEXT = " p a ";

    public static HtmlTag[] parse(String s) {
        HtmlTag top = new HtmlTag("");
        Stack open = new Stack();
        open.push(top);
        int i = 0;
        int n = s.length();
        while (i < n) {
            HtmlTag cur = (HtmlTag) open.peek();
            int lt = s.indexOf('<', i);
            if (lt < 0) {
                lt = n;
            }
            // "<div>hi<b>x</b>" gives div two p children, "hi" and "x", because the dropped b tag
            // leaves div current for both runs of text.
            if (lt > i) {
                addText(cur, s.substring(i, lt));
            }
            if (lt >= n) {
                break;
            }
            if (s.startsWith("<!--", lt)) {
                int e = s.indexOf("-->", lt);
                i = e < 0 ? n : e + 3;
                continue;
            }
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                gt = n - 1;
            }
            i = gt + 1;
            String body = s.substring(lt + 1, gt).trim();
            if (body.startsWith("/")) {
                String name = body.substring(1).trim().toLowerCase();
                // closes the innermost open tag of that name and everything inside it
                for (int k = open.size() - 1; k > 0; k--) {
                    if (((HtmlTag) open.elementAt(k)).name.equals(name)) {
                        // setSize(k) pops index k and everything above it, so "<p>a<div>b</p>"
                        // closes div together with p. A close tag with no match changes nothing,
                        // and the loop stops before index 0, so the root is never closed.
                        open.setSize(k);
                        break;
                    }
                }
                continue;
            }
            if (body.startsWith("!") || body.startsWith("?")) {
                continue;
            }
            boolean closed = body.endsWith("/");
            if (closed) {
                body = body.substring(0, body.length() - 1);
            }
            int sp = 0;
            // The tag name ends at the first space or control character.
            while (sp < body.length() && body.charAt(sp) > ' ') {
                sp++;
            }
            String name = body.substring(0, sp).toLowerCase();
            if (name.length() == 0 || INLINE.indexOf(" " + name + " ") >= 0) {
                continue;
            }
            // An img inside p or a is kept verbatim in the text so that split can find it later.
            if (name.equals("img") && TEXT.indexOf(" " + cur.name + " ") >= 0) {
                cur.addText(s.substring(lt, gt + 1));
                continue;
            }
            HtmlTag tag = new HtmlTag(name);
            readAttrs(tag, body, sp);
            cur.addChild(tag);
            if (!closed && EMPTY.indexOf(" " + name + " ") < 0) {
                open.push(tag);
            }
        }
        // A root with no children gives an empty array instead of null.
        return top.getChildren() == null ? new HtmlTag[0] : top.getChildren();
    }

    private static void addText(HtmlTag cur, String text) {
        // The root's name is "", so its probe "  " is not in TEXT and loose top-level text is
        // wrapped in a p as well. Whitespace-only runs outside p and a are dropped.
        if (TEXT.indexOf(" " + cur.name + " ") >= 0) {
            cur.addText(text);
        } else if (text.trim().length() > 0) {
            HtmlTag p = new HtmlTag("p");
            p.addText(text);
            cur.addChild(p);
        }
    }

    private static void readAttrs(HtmlTag tag, String s, int i) {
        int n = s.length();
        while (i < n) {
            while (i < n && s.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < n && s.charAt(i) > ' ' && s.charAt(i) != '=') {
                i++;
            }
            // An empty key, as when the scan stops on '=', ends the attribute scan.
            if (i == start) {
                break;
            }
            String key = s.substring(start, i).toLowerCase();
            String value = "";
            // An attribute without '=' gets "" as its value. A quoted value runs to the matching
            // quote or the end of the tag body, and an unquoted one runs to the next space.
            if (i < n && s.charAt(i) == '=') {
                i++;
                char q = i < n ? s.charAt(i) : ' ';
                if (q == '"' || q == '\'') {
                    int e = s.indexOf(q, i + 1);
                    if (e < 0) {
                        e = n;
                    }
                    value = s.substring(i + 1, e);
                    i = e + 1;
                } else {
                    start = i;
                    while (i < n && s.charAt(i) > ' ') {
                        i++;
                    }
                    value = s.substring(start, i);
                }
            }
            tag.setAttr(key, FontManager.decode(value));
        }
    }

    /**
     * Cuts text into text parts (tag "#text", entities decoded) and, with images, the img tags
     * written inside it (attribute image="1").
     */
    public static void split(String text, Vector parts, boolean images) {
        int i = 0;
        int n = text == null ? 0 : text.length();
        while (i < n) {
            // Without images the whole text becomes one part.
            int j = images ? text.indexOf("<img", i) : -1;
            if (j < 0) {
                j = n;
            }
            if (j > i) {
                HtmlTag part = new HtmlTag("#text");
                part.addText(FontManager.decode(text.substring(i, j)));
                parts.addElement(part);
            }
            if (j < n) {
                int e = text.indexOf('>', j);
                if (e < 0) {
                    e = n - 1;
                }
                // The img tag, up to its '>', is parsed on its own; it then sits under the root
                // and not inside p, so it comes back as a tag. "ab<img src=x>cd" gives "#text" ab,
                // then img with src and image, then "#text" cd.
                HtmlTag[] img = parse(text.substring(j, e + 1));
                if (img.length > 0) {
                    img[0].setAttr("image", "1");
                    parts.addElement(img[0]);
                }
                j = e + 1;
            }
            i = j;
        }
    }
}
