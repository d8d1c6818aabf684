/*
 * Stand-in for the JDK's pack200 driver, which JDKs after 13 no longer hold. It takes only the
 * arguments that JREBuilder.repackJarFiles passes and hands the work to the pack200
 * implementation of commons-compress.
 */
package com.sun.java.util.jar.pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;

public class Driver {

    /**
     * --repack [--strip-debug] [--deflate-hint=false] jar: packs the jar and unpacks it back in
     * place. Without debug attributes when --strip-debug is given; with stored entries for
     * --deflate-hint=false.
     */
    public static void main(String[] args) throws Exception {
        PackingOptions packingOptions = new PackingOptions();
        for (String arg : args) {
            if (arg.equals("--strip-debug")) {
                packingOptions.setStripDebug(true);
            } else if (arg.equals("--deflate-hint=false")) {
                packingOptions.setDeflateHint("false");
            }
        }
        File jar = new File(args[args.length - 1]);

        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (JarFile in = new JarFile(jar)) {
            new Archive(in, packed, packingOptions).pack();
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            new org.apache.commons.compress.harmony.unpack200.Archive(new ByteArrayInputStream(packed.toByteArray()), out).unpack();
        }
    }
}
