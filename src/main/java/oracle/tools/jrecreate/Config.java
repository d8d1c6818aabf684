/*
 * Loads bin/jrecreate.config.properties from the given home directory and answers property lookups
 * and name-list strings from it. The constructor ends the process with status 2 if the file cannot
 * be opened or loaded. A non-null archName replaces the file's "arch" value. The list methods join
 * the matching names with ", ". When nothing matches, they return a Util.formatMsg fallback text
 * instead.
 */
package oracle.tools.jrecreate;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Config {
  private Properties configProperties = new Properties();
  private static final String CONFIG_FILE_NAME = "jrecreate.config.properties";
  
  public Config(File ejdkHome){
    this(ejdkHome, null);
  }
  
  /**
   * Any exception here gives the same message and exit, not only a missing file.
   */
  public Config(File ejdkHome, String archName){
    try(FileInputStream in = new FileInputStream(new File(ejdkHome, "bin/" + CONFIG_FILE_NAME))){      
      configProperties = new MacroProperties();
      configProperties.load(in);
      // This runs after load, so the argument overrides an arch value from the file.
      if (archName != null) configProperties.setProperty("arch", archName);
    } catch (Exception e){
      System.err.println("Unable to find configuration file " + CONFIG_FILE_NAME);
      System.exit(2);
    }
  }
  
  public String getProperty(String name){
    return configProperties.getProperty(name);
  }
  
  public String getValidExtensionNamesString(){
    StringBuilder sb = new StringBuilder();
    boolean needComma = false;
    for(Object key:configProperties.keySet()){
      String tmpKey = key.toString();
      // A key such as extension.net.files or extension.net.removefiles yields "net". An extension
      // with both keys is listed twice, and the order follows the key set's iteration.
      if (tmpKey.startsWith("extension.") && (tmpKey.endsWith(".files") || tmpKey.endsWith(".removefiles"))){
        if (needComma) sb.append(", ");
        sb.append(tmpKey.substring("extension.".length(), (tmpKey.endsWith(".files")?tmpKey.indexOf(".files"):tmpKey.indexOf(".removefiles"))));
        needComma=true;
      }
    }
    if (sb.length() <= 0) sb.append(Util.formatMsg("fallback.valid.extension.names"));
    return sb.toString();
  }
  
  public String getValidProfileNamesString(){
    StringBuilder sb = new StringBuilder();
    boolean needComma = false;
    // Only profile1 to profile4 are checked. Missing numbers are skipped without leaving an empty
    // slot.
    for(int i = 1; i <= 4; i++){
      String profileString = configProperties.getProperty("profile" + i + ".name");
      if (profileString != null){
        if (needComma) sb.append(", ");
        sb.append(profileString);
        needComma = true;
      }
    }
    if (sb.length() <= 0) sb.append(Util.formatMsg("fallback.valid.profile.names"));
    return sb.toString();
  }
  
  public String getProfileNameString(int profileNum) {
    String res = configProperties.getProperty("profile" + profileNum + ".name");
    // The fallback applies to each profile separately, keyed by its number.
    if (res == null) res = Util.formatMsg("fallback.profile" + profileNum + ".name");
    return res;
  }
}
