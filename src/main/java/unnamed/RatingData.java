package unnamed;

import java.util.Vector;

/** The icons of a rating (rait ic="n"): n stars, at most ten. */
public final class RatingData {

    public static Vector getIconTags(int count) {
        Vector tags = new Vector();
        for (int i = 0; i < count && i < 10; i++) {
            tags.addElement("<img src=\"star.png\" w=\"12\" h=\"12\" store=\"1\" />");
        }
        return tags;
    }
}
