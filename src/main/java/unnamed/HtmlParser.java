package unnamed;

/**
 * The server texts (882 info, 885 privileges, 886 commands, gathered in chunks and applied at
 * 883/884) and the markup-to-text step of the dialog titles.
 */
public final class HtmlParser {

    public static StringBuffer infoBuffer = new StringBuffer();
    public static StringBuffer privilegesBuffer = new StringBuffer();
    public static StringBuffer commandsBuffer = new StringBuffer();

    /** The applied texts split into entries at their marker: info, privileges, commands. */
    static String[][] texts = {{}, {}, {}};

    public static void apply(String info, String privileges, String commands, char marker) {
        String[] t = {info, privileges, commands};
        for (int i = 0; i < 3; i++) {
            texts[i] = marker == 0 ? new String[] {t[i]} : galaxy.Painter.split(t[i], marker);
        }
        AddonManager.load();
    }

    /** Empties the chunk buffers for the next download. */
    public static void reset() {
        infoBuffer.setLength(0);
        privilegesBuffer.setLength(0);
        commandsBuffer.setLength(0);
    }

    /** Plain text of a markup line: tags dropped (br and p become spaces), entities decoded. */
    public static String parse(String markup) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < markup.length()) {
            char c = markup.charAt(i);
            int end = c == '<' ? markup.indexOf('>', i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String tag = markup.substring(i + 1, end).toLowerCase();
            if (tag.startsWith("br") || tag.startsWith("/p")) {
                out.append(' ');
            }
            i = end + 1;
        }
        return FontManager.decode(out.toString()).trim();
    }
}
