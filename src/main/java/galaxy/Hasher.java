package galaxy;

import unnamed.KeyCodes;
import unnamed.ViewBounds;

/**
 * The registration data: the answers of the sign-up fields (text-box modes 3, 4, 2, 13 give
 * fields 0, 2, 3, 4) and the REGISTER value made from the login token, the invite code and them.
 */
public final class Hasher {

    private static String[] answers = new String[5];

    /** A new registration starts with no answers. */
    public static void init(ViewBounds area, KeyCodes keys) {
        answers = new String[5];
    }

    public static void submit(int field, String value) {
        if (field >= 0 && field < answers.length) {
            answers[field] = value;
        }
    }

    /** 8 hex digits (32-bit FNV-1a) over token, invite code and answers. */
    public static String hash(String token, String inviteCode) {
        StringBuffer all = new StringBuffer().append(token).append(':').append(inviteCode);
        for (int i = 0; i < answers.length; i++) {
            all.append(':').append(answers[i] == null ? "" : answers[i]);
        }
        int h = 0x811C9DC5;
        for (int i = 0; i < all.length(); i++) {
            h = (h ^ all.charAt(i)) * 0x01000193;
        }
        String hex = Integer.toHexString(h);
        return "00000000".substring(hex.length()) + hex;
    }
}
