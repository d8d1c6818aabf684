package oracle.tools.jrecreate;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Util {
    /**
     * Message resources for jrecreate.
     */
    private static final ResourceBundle rsrc;

    static {
        // The bundle is loaded once. If it is missing, class initialisation fails with an Error.
        try {
            rsrc = ResourceBundle.getBundle("oracle/tools/jrecreate/Messages");
        } catch (Exception ex) {
            throw new Error("Fatal: Resources for jrecreate are missing");
        }
    }

    /**
     * Retrieves the message for <code>key</code>.
     *
     * @param key The key for the message in the message resources.
     * @return Returns the message for the given key; a missing key raises an Error.
     */
    static String getMsg(String key) {
        try {
            return rsrc.getString(key);
        } catch (MissingResourceException e) {
            throw new Error("Error in message file: " + key + " not found.", e);
        }
    }

    /**
     * Uses MessageFormat, so {0}-style placeholders are filled from args, and a single quote in a
     * message acts as an escape.
     */
    public static String formatMsg(String key, Object... args) {
        return MessageFormat.format(getMsg(key), args);
    }

    /**
     * Only null or zero length counts as empty; whitespace does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(byte[] arr) {
        return arr == null || arr.length == 0;
    }
}
