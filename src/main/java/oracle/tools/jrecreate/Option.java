/*
 * Enumerates the jrecreate command-line options, each with an optional one-letter alias and the
 * Java type of its argument. Every spelling comes from the constant name, so ejdk_home gives
 * "ejdk-home", "--ejdk-home" and "Ejdk Home". Options registers parser aliases from these names
 * and tests whether an option is present through specifiedIn. error and warning turn the long name
 * into a message key that Util.formatMsg resolves.
 */
package oracle.tools.jrecreate;

import static oracle.tools.jrecreate.Util.formatMsg;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import joptsimple.OptionSet;

public enum Option {
    //CHECKSTYLE:OFF
    help("h", null),
    ejdk_home(null, File.class),
    dest("d", File.class),
    profile("p", String.class),
    vm(null, String.class),
    extension("x", String.class),
    debug("g", null),
    keep_debug_info("k", null),
    no_compression(null, null),
    dry_run("n", null),
    verbose("v", null)
    //CHECKSTYLE:ON
    ;
    /**
     * Null marks a flag with no argument; Options attaches a typed required argument only to the
     * five value options.
     */
    private final Class _type;
    private final String _short_str;

    Option(String short_str, Class type) {
        this._short_str = short_str;
        this._type = type;
    }

    public Class<?> type() {
        return this._type;
    }

    public String longName() {
        return name().toLowerCase().replace('_', '-');
    }

    public String shortName() {
        return _short_str;
    }

    public String dashDashLongName() {
        return "--" + longName();
    }

    public String dashShortName() {
        return "-" + shortName();
    }

    /**
     * Capitalises each hyphen-separated word of the long name: keep_debug_info gives
     * "keep-debug-info", then "keep debug info", then "Keep Debug Info".
     */
    public String displayName() {
        String ret = longName().replace('-', ' ');
        StringTokenizer st = new StringTokenizer(ret, " ");
        StringBuilder bld = new StringBuilder();
        boolean first = true;
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            if (!first) {
                bld.append(" ");
            }
            first = false;
            bld.append(("" + word.charAt(0)).toUpperCase()).append(word.substring(1));
        }
        return bld.toString();
    }

    /**
     * Tries the one-letter alias first, then the long name; both are registered as aliases of one
     * option, so either spelling matches.
     */
    public boolean specifiedIn(OptionSet opSet) {
        boolean specified = false;
        if (shortName() != null) {
            specified = opSet.has(shortName());
        }
        specified = specified ? specified : opSet.has(longName());
        return specified;
    }

    /**
     * Builds the message key "error.<long-name>[.<subKey>]", e.g. "error.dest.exists". A null or
     * blank subKey gives just "error.dest".
     */
    public String error(String subKey, Object... args) {
        String fmt = "error." + longName();
        if (subKey != null && subKey.trim().length() > 0) {
            fmt = fmt + "." + subKey;
        }
        return formatMsg(fmt, args);
    }

    public String warning(String subKey, Object... args) {
        String fmt = "warning." + longName();
        if (subKey != null && subKey.trim().length() > 0) {
            fmt = fmt + "." + subKey;
        }
        return formatMsg(fmt, args);
    }

    /**
     * Command-line values arrive already typed by the parser; Properties values are strings, so
     * the two file options are wrapped in File here and a missing key stays null.
     */
    public Object getValue(boolean fromProperties, OptionSet opSet, Properties properties) {
        Object value = null;
        if (!fromProperties) {
            value = opSet.valueOf(longName());
        } else {
            value = properties.getProperty(longName());
            if (this == ejdk_home || this == dest) {
                //file option
                value = value == null ? null : new File((String) value);
            }
        }
        return value;
    }

    /**
     * Only profile gets a different label, "runtime", which Options.toString shows.
     */
    public String altName() {
        return this == profile ? "runtime" : longName();
    }
}
