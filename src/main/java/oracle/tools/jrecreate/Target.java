/*
 * Splits a target folder name at underscores into os, architecture and variant. It then resolves
 * the architecture's folder name from bin/jrecreate.config.properties under the EJDK home.
 */
package oracle.tools.jrecreate;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Target {

    private String os;
    private String arch;
    private String variant;

    private String archName;

    public Target(File ejdk_home, String target) {
        // "a_b_c" gives os a, arch b, variant c; "a" leaves arch and variant null.
        String arr[] = target.split("_");
        this.os = arr[0];
        if (arr.length > 1) {
            this.arch = arr[1];
        }
        if (arr.length > 2) {
            this.variant = arr[2];
        }

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(ejdk_home, "bin/jrecreate.config.properties"))) {
            //load the config properties under the bin folder
            properties.load(in);
        } catch (Exception e) {
            // A missing or unreadable file leaves the properties empty, so archName falls back to
            // arch.
            e.printStackTrace();
        }
        archName = properties.getProperty(arch + ".arch.name");
        archName = archName == null ? arch : archName;
        // archName is null only when arch is null; a configured name is trimmed.
        archName = archName == null ? null : archName.trim();
    }

    public String getOs() {
        return os;
    }

    public String getArch() {
        return arch;
    }

    public String getVariant() {
        return variant;
    }

    public String getArchName() {
        return archName;
    }

}
