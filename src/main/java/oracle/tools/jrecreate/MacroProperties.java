package oracle.tools.jrecreate;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties whose values may name another property as ${name}. The reference is expanded when
 * the value is read, so a property set after loading, such as "arch", is used. An unknown name is
 * left as it is.
 */
public class MacroProperties extends Properties {
  private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

  @Override
  public String getProperty(String key) {
    String value = super.getProperty(key);
    if (value == null) return null;

    Matcher matcher = MACRO.matcher(value);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      String macroValue = getProperty(matcher.group(1));
      matcher.appendReplacement(sb, Matcher.quoteReplacement(macroValue == null ? matcher.group() : macroValue));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }
}
