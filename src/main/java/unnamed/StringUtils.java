package unnamed;

public class StringUtils {

    // Joins the text of the parts, for example concat(1, ".") gives "1.".
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
