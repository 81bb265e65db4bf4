package galaxy;

/**
 * The answer to the server's LBS request: "LBS <request> <cell> <lac> <mcc> <mnc>", the radio
 * cell as far as the phone tells it ("-" for what it does not).
 */
public final class Encoder {

    private static final String[] CELL = {"com.nokia.mid.cellid", "com.nokia.mid.lac",
            "com.nokia.mid.countrycode", "com.nokia.mid.networkid"};

    public static String encode(String request) {
        StringBuffer line = new StringBuffer("LBS ").append(request);
        for (int i = 0; i < CELL.length; i++) {
            String value = System.getProperty(CELL[i]);
            line.append(' ').append(value == null || value.length() == 0 ? "-" : value.replace(' ', '_'));
        }
        return line.toString();
    }
}
