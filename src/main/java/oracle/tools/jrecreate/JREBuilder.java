/*
 * Builds a trimmed runtime image in the destination directory from Options and the properties in
 * Config. build() runs a fixed order: check sources, create dest, copy profile files, copy or
 * delete debug files, add chosen extensions and remove unchosen ones, prune VM directories, write
 * jvm.cfg, repack jars, delete cleanup patterns, save the bom and report size. Dry run skips every
 * file-system change, but verbose messages still print. FileUtils.cp appends one "src => dest"
 * entry per copied file to the static bomData list, and saveBOM writes that list out.
 */
package oracle.tools.jrecreate;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JREBuilder {
  /**
   * This list is static and never cleared, so a second builder in the same JVM also writes the
   * entries of earlier builds.
   */
  static ArrayList<String> bomData = new ArrayList<String>();

  private final Options options;
  private File root;
  private File lib;
  ArrayList<String> commandsToStore = new ArrayList<String>();
  private Config config;

  public JREBuilder( Options options) {
    this.options = options;
    root = options.getDest();
    lib = new File(root, "lib");
    // Building Config here means a missing config file ends the process before build() is reached.
    config = new Config(options.getEjdk_home(), options.getArchName());
  }

  /**
   * build the JRE
   * @throws Exception
   */
  public void build() throws Exception {
    info("building-jre", options.toString());

    if (!options.isDry_run()) {
      verifyFilesExist(); // fail early if any required file is missing
    }

    // The order matters. Extension removal acts on files the profile copy placed, the all-VM
    // jvm.cfg edit reads the file copied in, and repacking and cleanup work on the finished tree.
    prepareJRE();
    copyProfileFiles();
    processDebugFiles();
    processExtensionFiles();
    cleanupVm_Hack();
    createVmConfig();
    repackJarFiles();
    cleanupDest();

    if (!options.isDry_run()) {
      // bomData only gains entries from real copies, so the bom is written only outside dry run.
      saveBOM();
    }

    printStatistics();
  }

  private void prepareJRE() throws Exception {
    verbose("preparing-jre", options.getDest());

    if (!options.isDry_run()) {
      options.getDest().mkdirs();
    }
  }

  private File getFilesToDir(String prop)
      throws BuildException {
    // A missing or blank property resolves to the destination itself, e.g. "" gives dest. A value
    // such as "lib/ext" gives dest/lib/ext.
    String tmp = config.getProperty(prop);
    if (tmp == null) {
      tmp = "";
    }

    tmp = tmp.trim();

    // the property holds a path relative to the destination
    File tmpDest = new File(options.getDest(), tmp);

    if (!options.isDry_run()) {
      tmpDest.mkdirs();

      // mkdirs may fail silently, so existence is checked afterwards.
      if (!tmpDest.exists()) {
        throw new BuildException(Util.formatMsg("error.invalid-files-dest", tmpDest));
      }
    }

    return tmpDest;
  }

  private void copyProfileFiles()
      throws BuildException {
    String filesToCopy = config.getProperty("profile." + options.getProfile() + ".files");
    File destDir = getFilesToDir("profile." + options.getProfile() + ".files.dest");
    // This header line is added even in dry run, but saveBOM is only reached outside dry run.
    bomData.add("#List of files copied from ejdk to this directory");
    verbose("files.copy", filesToCopy, new File(options.getEjdk_home(), options.getTarget()), destDir);

    if (!options.isDry_run()) {
      FileUtils.jrecreateCopy(options.getEjdk_home(), options.getTarget(), filesToCopy, destDir);
    }
  }

  private void processDebugFiles()
      throws BuildException {
    boolean debug = options.isDebug();
    String filesToCopy = config.getProperty("debug.files");
    // This is resolved before the debug check, so outside dry run the directory is created even
    // when debug files are being removed.
    File destDir = getFilesToDir("debug.files.dest");

    if (debug) {
      verbose("files.copy", filesToCopy, new File(options.getEjdk_home(), options.getTarget()), destDir);

      if (!options.isDry_run()) {
        FileUtils.jrecreateCopy(options.getEjdk_home(), options.getTarget(), filesToCopy, destDir);
      }
    } else {
      verbose("debug.cleanup");

      if (!options.isDry_run() && (filesToCopy != null)) {
        try {
          // Each entry's part after "~" is taken as a path under destDir. Any failure only prints
          // a warning and the build goes on.
          FileUtils.jrecreateDelete(destDir, filesToCopy);
        } catch (Exception ex) {
          System.err.println(Util.formatMsg("warning.unable-to-cleanup-debug"));
        }
      }
    }
  }

  private void copyExtensionFiles()
      throws BuildException {
    for (String ext : options.getExtensions()) {
      String filesToCopy = config.getProperty("extension." + ext + ".files");

      // Extensions without an extension.<name>.files property are skipped without a message.
      if (filesToCopy != null) {
        File destDir = getFilesToDir("extension." + ext + ".files.dest");

        verbose("files.copy", filesToCopy, new File(options.getEjdk_home(), options.getTarget()), destDir);

        if (!options.isDry_run()) {
          FileUtils.jrecreateCopy(options.getEjdk_home(), options.getTarget(), filesToCopy, destDir);
        }
      }
    }
  }

  /**
   * Imagine we copy the extension net to $JREHOME/lib/net, but if extension net
   * is not specified, the files under lib/net should be removed if we followed
   * the default build file
   *
   * @throws BuildException
   */
  private void cleanupExtensionFiles() throws BuildException {
    // The joined names from Config are split back on "," plus any spaces. The set then drops
    // duplicates before the chosen extensions are subtracted.
    String[] validExtensions = config.getValidExtensionNamesString().split(", *");
    Set<String> extensionsNeedRemoval = new HashSet<String>();

    for (String extension : validExtensions) {
      extensionsNeedRemoval.add(extension);
    }

    for (String included : options.getExtensions()) {
      extensionsNeedRemoval.remove(included);
    }

    // Removal paths are resolved against the profile destination, not the extension's own
    // files.dest.
    File dest = getFilesToDir("profile." + options.getProfile() + ".files.dest");

    verbose("extension.cleanup");

    if (!options.isDry_run()) {
      for (String extension : extensionsNeedRemoval) {
        String filesToRemove = config.getProperty("extension." + extension + ".removefiles");

        if (filesToRemove != null) {
          try {
            FileUtils.jrecreateDelete(dest, filesToRemove);
          } catch (Exception ex) {
            // A failure for one extension only warns, and the loop goes on with the rest.
            System.err.println(Util.formatMsg("warning.unable-to-cleanup-data", extension, options.getDest()));
          }
        }
      }
    }
  }

  private void processExtensionFiles()
      throws BuildException {
    copyExtensionFiles();
    cleanupExtensionFiles();
  }
  
  private void cleanupVm_Hack() throws IOException {
    verbose("organizing-vm");

    File archLib = new File(lib, options.getArchName());

    // For minimal, client or server, that VM's directory under lib/<arch> must exist or an
    // IOException stops the build, and the other VM directories are deleted with errors ignored.
    // For all, only minimal is removed, and only for profile3 or jre.
    switch (options.getVm()) {
      case minimal: {
          verbose("vm.hack", Vm.minimal, Vm.client + " & " + Vm.server);

          // delete lib/$arch/[client|server] and lib/classlist
          if (!options.isDry_run()) {
            File vmDir = new File(archLib, "minimal");

            if (vmDir.exists()) {
              File[] filesToDelete = {new File(archLib, "client"),
                                      new File(archLib, "server"),
                                      new File(lib, "classlist")};

              // Each deletion has its own try, so one failure does not stop the others. Removing
              // lib/classlist happens only in the minimal case.
              for (File file : filesToDelete) {
                try {
                  FileUtils.rm(file);
                } catch (Throwable t) {
                  // deliberate ignore the exception
                }
              }
            } else {
              throw new IOException(Util.formatMsg("error.vm.minimal-vm-does-not-exist", vmDir));
            }
          }

          break;
        }

      case client: {
          verbose("vm.hack", Vm.client, Vm.minimal + " & " + Vm.server);

          if (!options.isDry_run()) {
            File vmDir = new File(archLib, "client");

            if (vmDir.exists()) {
              // One try covers both deletions, so if removing minimal throws, server is left in
              // place (and client in the server case).
              try {
                FileUtils.rm(new File(archLib, "minimal"));
                FileUtils.rm(new File(archLib, "server"));
              } catch (Throwable t) {
                // deliberate ignore the exception
              }
            } else {
              throw new IOException(Util.formatMsg("error.vm.client-vm-does-not-exist", vmDir));
            }
          }

          break;
        }

      case server: {
          verbose("vm.hack", Vm.server, Vm.minimal + " & " + Vm.client);

          if (!options.isDry_run()) {
            File vmDir = new File(archLib, "server");

            if (vmDir.exists()) {
              try {
                FileUtils.rm(new File(archLib, "minimal"));
                FileUtils.rm(new File(archLib, "client"));
              } catch (Throwable t) {
                // deliberate ignore the exception
              }
            } else {
              throw new IOException(Util.formatMsg("error.vm.server-vm-does-not-exist", vmDir));
            }
          }

          break;
        }

      case all: {
          // the minimal vm is only removed for profile3 and the full jre;
          // jvm.cfg is adjusted accordingly in getMultipleVmJvmCfgContent
          JavaRuntime prof = options.getProfile();

          // This pairs with getMultipleVmJvmCfgContent, which marks -minimal as ERROR for the same
          // two profiles.
          if ((prof == JavaRuntime.profile3) || (prof == JavaRuntime.jre)) {
            try {
              verbose("vm.hack-all", Vm.minimal, options.getProfileName());

              if (!options.isDry_run()) {
                FileUtils.rm(new File(archLib, Vm.minimal.toString()));
              }
            } catch (Throwable t) {
              // deliberate ignore the exception
            }
          }

          break;
        }

      default:
        throw new IOException(Util.formatMsg("exp.invcfg")); // msg:invalid configuration
    }
  }

  private void createVmConfig()
      throws IOException {
    verbose("setup-vmcfg");

    File jvmCfg = new File(new File(lib, options.getArchName()), "jvm.cfg");

    verbose("vmcfg.update", jvmCfg);

    if (!options.isDry_run()) {
      String content;
      // With Vm.all the copied jvm.cfg is kept and edited. A single VM replaces the file's content
      // entirely.
      if (options.getVm() == Vm.all) {
        content = this.getMultipleVmJvmCfgContent(jvmCfg);
      } else {
        content = this.getSingleVmJvmCfgContent();
      }
      FileUtils.createFile(jvmCfg, content);
    }
  }

  private String getSingleVmJvmCfgContent() throws IOException {
    // The header line carries the current date from Date.toString().
    StringBuilder cfgStr = new StringBuilder("# @(#)jvm.cfg        1.8 ");
    cfgStr.append(new Date().toString()).append("\n");
    switch (options.getVm()) {
      case minimal: {
          // The chosen VM is KNOWN and the other VM names are aliased to it, so -client or -server
          // on a minimal-only image still starts the minimal VM.
          cfgStr.append("-minimal KNOWN\n");
          cfgStr.append("-client ALIASED_TO -minimal\n");
          cfgStr.append("-server ALIASED_TO -minimal\n");

          break;
        }

      case client: {
          cfgStr.append("-client KNOWN\n");
          cfgStr.append("-server ALIASED_TO -client\n");

          break;
        }

      case server: {
          cfgStr.append("-server KNOWN\n");
          cfgStr.append("-client ALIASED_TO -server\n");

          break;
        }

      default:
        throw new IOException(Util.formatMsg("exp.invcfg")); // msg:invalid configuration
    }
    return cfgStr.toString();
  }

  private String getMultipleVmJvmCfgContent(File jvmCfg) throws IOException {
    // FileUtils.read rejoins the lines with "\n" and ends with one, so the rewritten file uses
    // "\n" line endings.
    StringBuilder cfgData = new StringBuilder(FileUtils.read(jvmCfg));

    JavaRuntime prof = options.getProfile();

    if ((prof == JavaRuntime.profile3) || (prof == JavaRuntime.jre)) {
        String str = "-" + Vm.minimal + " KNOWN";
        int idx = cfgData.indexOf(str);
        if(idx >= 0) {
            // replace KNOWN with ERROR
            int i = idx + str.length() - 5;
            cfgData.replace(i, i+5, "ERROR");
        }
    }
    return cfgData.toString();
  }
  
  /**
   * For example, with keep_debug_info false and no_compression true, the args are --repack,
   * --strip-debug, --deflate-hint=false and the jar path.
   */
  private String[] getPack200Args(String jarPath) {
      ArrayList<String> args = new ArrayList<String>();
      args.add("--repack");
      if (!options.isKeep_debug_info()) {
        args.add("--strip-debug");
      }
      if (options.isNo_compression()) {
        args.add("--deflate-hint=false");
      }
      args.add(jarPath);
      return args.toArray(new String[0]);
  }

  // Repacks the unsigned jar files under lib through the pack200 driver
  private void repackJarFiles() throws Exception {
    // When debug info is kept and compression is on, getPack200Args would add neither option, so
    // repacking is skipped entirely.
    if (options.isKeep_debug_info() && !options.isNo_compression()) {
      // do nothing
      return;
    }

    verbose("repack-jar-files", Option.keep_debug_info.longName(), options.isKeep_debug_info(), 
            Option.no_compression.longName(), options.isNo_compression());

    if (options.isDry_run()) {
      return;
    }

    // only search under lib
    for (File jar : new FilesFinder(lib).find("*.jar")) {
      try {
          
        // Jars carrying the ORACLE_J signature pair are left untouched.
        if (signed(jar)) {
          // skip repacking of signed jar files
          verbose("repack-jar-files-skip", jar);
          continue;
        }

        verbose("repack-jar-files-file", jar);

        // A null class loader means this class came from the bootstrap loader. Otherwise an Error
        // is thrown, which the catch of Exception below does not intercept.
        if(getClass().getClassLoader() != null) {
          throw new Error("JRECreate.jar does not appear to be on the bootclasspath");
        }
        try {
            // The driver's main is called through reflection with the system property set to true
            // before each call. Any failure, including one raised inside the driver, becomes an
            // InternalError that ends the build.
            Method m = Class.forName("com.sun.java.util.jar.pack.Driver").getDeclaredMethod("main", new Class[]{String[].class});
            m.setAccessible(true);
            System.setProperty("com.sun.java.util.jar.pack.disable.native", "true");
            String[] args = getPack200Args(jar.getAbsolutePath());
            m.invoke(null, (Object) args);
        } catch(Throwable t) {
            throw (InternalError) new InternalError().initCause(t);
        }

      } catch (Exception ex) {
        throw ex;
      }
    }
  }

  private void cleanupDest() throws IOException {
    verbose("cleanup-dest");

    if (options.isDry_run()) {
      return;
    }

    String cleanupDestFiles = config.getProperty("target.cleanup.files");

    if (cleanupDestFiles == null) {
      return;
    }

    // Patterns are split on "," and trimmed, then matched under the whole destination.
    // Files.delete throws on a non-empty directory or failed delete, which stops the cleanup.
    for (String pattern : cleanupDestFiles.split(",")) {
      verbose("cleanup-dest-pattern", pattern);

      for (File file : new FilesFinder(options.getDest()).find(pattern.trim())) {
          Files.delete(file.toPath());
      }
    }
  }

  private void printStatistics() {
    if (options.isDry_run()) {
      info("dry-run");
    } else {
      // The size uses integer division, e.g. 1,500,000 bytes reports 1464 KB.
      info("jre-size", FileUtils.getDirSizeInKB(options.getDest()));
    }
  }

  private void verbose(String message, Object... args) {
    // Dry run forces verbose output, so it lists every step that would run.
    if (options.isVerbose() || options.isDry_run()) {
      
      System.out.println(Util.formatMsg("verbose." + message, args));
    }
  }

  private void info(String message, Object... args) {
    System.out.println(Util.formatMsg("info." + message, args));
  }

  private boolean signed(File file) {
    try (JarFile jarFile = new JarFile(file)) {
        JarEntry sigFile = jarFile.getJarEntry("META-INF/ORACLE_J.SF");
        JarEntry rsaFile = jarFile.getJarEntry("META-INF/ORACLE_J.RSA");
        // A jar counts as signed only if both META-INF/ORACLE_J.SF and META-INF/ORACLE_J.RSA
        // exist. An unreadable jar is logged and treated as unsigned, so it is still repacked.
        return (sigFile != null) && (rsaFile != null);
    } catch (Exception ex) {
      Logger.getLogger(JREBuilder.class.getName()).log(Level.SEVERE, null, ex);
    }
    return false;
  }
  
  /**
   * Retrieve the Files to copy/delete from String based on the split regex
   * ',', e.g, "file1,file2"
   * @param fileList Files to copy/delete, e.g, lib,bin,lib/applet
   * @return the Files represented by the string, e.g, [<ejdkhome>/<target>/lib/, <ejdkhome>/<target>/bin/, <ejdkhome>/<target>/lib/applet/]
   */
  private ArrayList<File> filesString2Files(String fileList) {
    // The path rules mirror FileUtils.jrecreateCopy, but nothing is copied. A null list gives an
    // empty result, so absent properties pass verification.
    ArrayList<File> files = new ArrayList<File>();

    if (fileList != null) {
      for (String p : fileList.split(",")) {
        int pos = p.indexOf("~");

        if (pos == -1) {
          File src = new File(new File(options.getEjdk_home(),
                                              options.getTarget()), p + "/");
          files.add(new File(src, "/"));
        } else { // eg, p will be "minimal~lib"

          File src = new File(new File(options.getEjdk_home(),
                                       options.getTarget()),
                              p.substring(0, pos) + "/");
          String subPath = p.substring(pos + 1);
          files.add(new File(src, subPath));
        }
      }
    }

    return files;
  }

  private void verifyFilesExist() throws Exception {
    verbose("verify-files-exist");

    ArrayList<File> files;
    // Assert files in profile.profile1.files exist
    files = filesString2Files(config.getProperty("profile." + options.getProfile() + ".files"));

    for (File f : files) {
      if (!f.exists()) {
        JavaRuntime profile = options.getProfile();
        // For jre the message names just "jre". Other profiles get " profile" appended, e.g.
        // "profile2 profile".
        throw new Exception(Util.formatMsg("error.missing-file-profile", f, (profile == JavaRuntime.jre) ? profile : (profile.toString() + " profile")));
      }
    }

    // Assert files in debug.files exist
    files = filesString2Files(config.getProperty("debug.files"));

    for (File f : files) {
      if (!f.exists()) {
        throw new Exception(Util.formatMsg("error.missing-file-debug", f));
      }
    }

    // Assert files in extensions groups exist
    for (String ext : options.getExtensions()) {
      files = filesString2Files(config.getProperty("extension." + ext + ".files"));

      for (File f : files) {
        if (!f.exists()) {
          // Profile and debug misses throw a plain Exception, while extension misses throw
          // BuildException.
          throw new BuildException(Util.formatMsg("error.missing-file-extension", f, ext));
        }
      }
    }
  }

  private void saveBOM() throws BuildException {
    // The bom file sits directly in the destination root.
    File file = new File(root, "bom");

    StringBuilder info = new StringBuilder();
    info.append("#").append(new Date()).append("\n");
    info.append("#Please DO NOT Modify this file").append("\n");
    info.append(options.toPropertiesString());
    info.append("# Some other info").append("\n");
    info.append("command").append(" = ").append(options.getRawCommand()).append("\n");

    for (String data : bomData) {
      info.append(data).append("\n");
    }

    boolean success = false;

    // try to save the bom file as UTF-8
    try {
      // The parent is the destination root, created again in case the earlier steps did not create
      // it.
      file.getParentFile().mkdirs();
      FileUtils.createUtf8File(file, info.toString());
      success = true;
    } catch (IOException e) {
      System.err.println(Util.formatMsg("warning.bom-creation-fallback", e.getMessage()));
    }

    // The fallback createFile writes with the platform default encoding instead of UTF-8.
    if (!success) {
      try {
        // try the fallback way
        FileUtils.createFile(file, info.toString());
      } catch (IOException ex) {
        // it fails in the fallback way too. We have to report an error.
        throw new BuildException(Util.formatMsg("error.bom-creation-failed", ex.getMessage()));
      }
    }
  }
  
}
