/*
 * Looks up text by key in a properties resource chosen from the device locale and fills {n}
 * placeholders. The first lookup loads the resource into a static table, trying a locale-specific
 * file, then a language-only file, then the base file. Lines are read as UTF-8 and parsed with
 * properties-file rules for comments, continuations, separators and backslash escapes. Any lookup
 * that cannot be answered yields "???".
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LocalizedMessages {
    private static final String ID3_DESCRIPTIONS = "/id3/descriptions.properties";
    private static final String BUNDLE_LOAD_ERROR = "Error when initializing localization support, reason: {0}";
    private static final String PROPERTY_WHITESPACE = " \t\r\n\f";
    private static final String PROPERTY_KEY_VAL_SEPARATORS = "=: \t\r\n\f";
    private static final String PROPERTY_SEPARATORS = "=:";

    /**
     * Null until a resource is found; once set, formatMessage never tries to load again.
     */
    private static Hashtable messages = null;

    /** whether the last line read ended with '\r', so that a '\n' right after it ends no line */
    private static boolean crEnded = false;

    /**
     * microedition.locale is the MIDP locale property, such as "en-US"; null or a one-character
     * value goes straight to the base file.
     */
    private static boolean initLocale() {
        return loadBundle(System.getProperty("microedition.locale"));
    }

    private static boolean loadBundle(String localeId) {
        InputStream bundle = null;
        Class anchorClazz = LocalizedMessages.class;

        try {
            if (localeId != null && localeId.length() > 1) {
                int dotPos = ID3_DESCRIPTIONS.lastIndexOf('.');

                String base = ID3_DESCRIPTIONS.substring(0, dotPos);
                String ext = ID3_DESCRIPTIONS.substring(dotPos);

                // For "en-US" this tries /id3/descriptions_en_US.properties, then
                // /id3/descriptions_en.properties, then /id3/descriptions.properties.
                localeId = localeId.replace('-', '_');

                bundle = anchorClazz.getResourceAsStream(base + "_" + localeId + ext);

                if (bundle == null)
                    bundle = anchorClazz.getResourceAsStream(base + "_"
                            + localeId.substring(0, 2) + ext);
            }

            if (bundle == null)
                bundle = anchorClazz.getResourceAsStream(ID3_DESCRIPTIONS);

            if (bundle == null) {
                getArgument(BUNDLE_LOAD_ERROR, new Object[]{"No messages found"});
                return false;
            }

            // Created before parsing, so a parse failure leaves whatever was read in place and no
            // later lookup reloads.
            messages = new Hashtable();
            loadProperties(bundle);
            return true;
        } catch (Exception e) {
            getArgument(BUNDLE_LOAD_ERROR, new Object[]{e.getMessage()});
            return false;
        } finally {
            try {
                if (bundle != null)
                    bundle.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final static String getMessage(String key) {
        return formatMessage(key, null);
    }

    /**
     * Copies the template, replacing each outermost {name} with getArgument(name, args); state is
     * the brace depth, so only a '{' reaching depth 1 opens a placeholder. "Hi {0}!" with {"Bob"}
     * gives "Hi Bob!", and "{a{b}c}" asks for argument "a{b}c" and gets "???". A stray '}' drives
     * state below zero, so "a}{0}" is copied literally.
     */
    private static String formatMessage(String key, Object[] args) {
        if (messages == null && !initLocale())
            return "???";

        int state = 0;
        int substitution = -1;

        StringBuffer formatted = new StringBuffer();
        String template = null;
        if ((template = (String) messages.get(key)) == null)
            return "???";

        int length = template.length();
        int prevStart = 0;

        for (int i = 0; i < length; i++) {
            if (template.charAt(i) == '{' && (++state == 1)) {
                substitution = i;

                formatted.append(template.substring(prevStart, i));
                prevStart = i;
            }

            if (template.charAt(i) == '}') {
                if (state == 1) {
                    formatted.append(getArgument(template
                            .substring(substitution + 1, i), args));
                    substitution = -1;
                    prevStart = i + 1;
                }

                state--;
            }
        }

        // An unclosed '{' turns everything after it into one argument name.
        if (state <= 0)
            formatted.append(template.substring(prevStart));
        else
            formatted.append(getArgument(template.substring(substitution + 1),
                    args));

        return formatted.toString();
    }

    /**
     * Parses each logical line into a key and value and stores both unescaped in messages, a later
     * duplicate key replacing the earlier one.
     */
    private static synchronized void loadProperties(InputStream in)
            throws IOException {
        InputStreamReader isr = new InputStreamReader(in, "UTF-8");

        String line;
        while (true) {
            if ((line = readLine(isr)) == null)
                break;

            if (line.length() <= 0)
                continue;

            int len = line.length();
            int keyStart;

            for (keyStart = 0; keyStart < len
                    && PROPERTY_WHITESPACE.indexOf(line.charAt(keyStart)) != -1; keyStart++)
                ;

            // Whitespace-only lines and comments starting with '#' or '!' are skipped.
            if ((keyStart == len) || (line.charAt(keyStart) == '#')
                    || (line.charAt(keyStart) == '!'))
                continue;

            // Joins continuations: the unescaped trailing backslash is dropped and the next line's
            // leading whitespace removed; a missing next line joins as empty.
            while (isLineContinued(line)) {
                String nextLine = readLine(isr);
                if (nextLine == null)
                    nextLine = "";

                String loppedLine = line.substring(0, len - 1);
                int startIndex;
                for (startIndex = 0; startIndex < nextLine.length()
                        && PROPERTY_WHITESPACE
                        .indexOf(nextLine.charAt(startIndex)) != -1; startIndex++)
                    ;

                nextLine = nextLine
                        .substring(startIndex, nextLine.length());
                line = loppedLine + nextLine;
                len = line.length();
            }

            int keyValSep;
            // The key ends at the first '=', ':' or whitespace not preceded by a backslash, so
            // "a\=b=c" has the key "a\=b", which unescapes to "a=b".
            for (keyValSep = keyStart; keyValSep < len; keyValSep++) {
                char currentChar = line.charAt(keyValSep);

                if (currentChar == '\\')
                    keyValSep++;
                else if (PROPERTY_KEY_VAL_SEPARATORS.indexOf(currentChar) != -1)
                    break;
            }

            int valStart;
            // The value starts after whitespace, at most one '=' or ':' and more whitespace, so
            // "title = Song" and "title Song" both give "Song".
            for (valStart = keyValSep; valStart < len
                    && PROPERTY_WHITESPACE.indexOf(line.charAt(valStart)) != -1; valStart++)
                ;

            if (valStart < len
                    && PROPERTY_SEPARATORS.indexOf(line.charAt(valStart)) != -1)
                valStart++;

            while (valStart < len
                    && PROPERTY_WHITESPACE.indexOf(line.charAt(valStart)) != -1) {
                valStart++;
            }

            String key = line.substring(keyStart, keyValSep);
            // A key with no separator gets an empty value.
            String value = keyValSep < len ? line.substring(valStart, len) : "";

            key = unescape(key);
            value = unescape(value);

            messages.put(key, value);
        }
    }

    /**
     * Returns the next line without its terminator, accepting \n, \r or \r\n, with crEnded
     * skipping the \n of a \r\n split across calls. An empty line gives "", and null comes only at
     * end of stream with nothing read: "a\r\nb" yields "a", "b", then null.
     */
    private static String readLine(InputStreamReader reader)
            throws IOException {
        String result = "";

        StringBuffer line = new StringBuffer("");

        int character = -1;
        boolean lineComplete = false;

        while (!lineComplete && ((character = reader.read()) != -1)) {
            if (character == '\n' && crEnded) {
                crEnded = false;
                continue;
            }
            crEnded = character == '\r';
            if (character == '\r' || character == '\n')
                lineComplete = true;
            else
                line.append((char) character);
        }

        if (lineComplete || line.length() > 0)
            result = line.toString();
        else
            result = null;

        return result;
    }

    /**
     * An odd count of trailing backslashes means the last one is not escaped: one trailing
     * backslash continues the line, two form an escaped backslash and do not.
     */
    private static boolean isLineContinued(String line) {
        int trailingBackslashes = 0;

        for (int i = line.length() - 1; i >= 0 && line.charAt(i-- ) == '\\';)
            trailingBackslashes++;

        if (trailingBackslashes % 2 == 1)
            return true;

        return false;
    }

    private static String unescape(String theString) {
        int len = theString.length();

        StringBuffer outbuffer = new StringBuffer(len);

        for (int x = 0; x < len;) {
            char aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0' :
                            case '1' :
                            case '2' :
                            case '3' :
                            case '4' :
                            case '5' :
                            case '6' :
                            case '7' :
                            case '8' :
                            case '9' :
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a' :
                            case 'b' :
                            case 'c' :
                            case 'd' :
                            case 'e' :
                            case 'f' :
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A' :
                            case 'B' :
                            case 'C' :
                            case 'D' :
                            case 'E' :
                            case 'F' :
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                return "???";
                        }
                    }
                    outbuffer.append((char) value);
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    outbuffer.append(aChar);
                }
            } else
                outbuffer.append(aChar);
        }
        return outbuffer.toString();
    }

    /**
     * Treats argName as a decimal index into arguments, so "1" with {"a", "b"} gives "b"; a
     * non-number, a null array, an out-of-range index or a null element gives "???".
     */
    private static String getArgument(String argName, Object[] arguments) {
        try {
            int index = Integer.parseInt(argName);
            if (arguments == null || index < 0
                    || index >= arguments.length
                    || arguments[index] == null)
                return "???";
            return arguments[index].toString();
        } catch (NumberFormatException e) {
            return "???";
        }
    }
}
