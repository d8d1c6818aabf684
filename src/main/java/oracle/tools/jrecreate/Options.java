/*
 * Parses the jrecreate command line with joptsimple and checks it against the folders under the
 * EJDK home, leaving the results in fields the builder reads through getters. parseAndValidate
 * runs the process_ steps in a fixed order: the EJDK home must be known before targets can be
 * listed, and the target before the architecture name and the configured profile names can be
 * looked up. The profile comes before vm because it picks the default VM, which vm and then debug
 * may override. A failed check throws InvalidOptionException, and proceedToBuild becomes true only
 * when every step passes.
 */
package oracle.tools.jrecreate;

import static oracle.tools.jrecreate.Util.formatMsg;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpecBuilder;

public final class Options {

    /**
     * An EJDK home not given by --ejdk-home is taken from the EJDK_HOME environment variable, then
     * from this system property.
     */
    private static final String EJDK_HOME_SYSTEM_PROPERTY = "ejdk.home";

    private static final String EJDK_HOME_ENV = "EJDK_HOME";

    private static final OptionParser parser = new OptionParser();

    static {
        // Each option is registered under its long name, its one-letter alias when it has one,
        // and, for help only, "?" as well.
        for (Option opt : Option.values()) {
            List<String> alternatives = new ArrayList<>();
            alternatives.add(opt.longName());
            if (opt.shortName() != null) {
                alternatives.add(opt.shortName());
            }
            if (opt == Option.help) {
                alternatives.add("?");
            }
            OptionSpecBuilder optb = parser.acceptsAll(alternatives);
            // Only these five options take a value, parsed to the type the enum declares; every
            // other option is a flag.
            if (opt == Option.ejdk_home || opt == Option.dest || opt == Option.vm || opt == Option.extension || opt == Option.profile) {
                optb.withRequiredArg().ofType(opt.type());
            }
        }
    }

    /**
     * The message texts are used as format strings, so a % in them is interpreted by
     * java.util.Formatter.
     */
    public static void usage() {
        System.out.format(formatMsg("usage.format"));
        System.out.format(formatMsg("usage.details"));
    }


    private boolean help;
    private File ejdk_home;
    private File dest;
    /**
     * No option sets this; process_target derives it from the target folders found under the EJDK
     * home.
     */
    private String target;
    private JavaRuntime profile;
    private Vm vm;
    private ArrayList<String> extensions;
    private boolean debug;

    private boolean keep_debug_info;
    private boolean dry_run;
    private boolean verbose;
    private boolean no_compression;

    /**
     * Set only on the last line of parseAndValidate, so it stays false after a help request or any
     * failed check.
     */
    private boolean proceedToBuild;

    private OptionSet rawOptions;
    /**
     * "jrecreate " followed by each argument and a space, e.g. args {"-d", "out", "-v"} give
     * "jrecreate -d out -v ".
     */
    String rawCommand;

    public Options() {
        help = false;
        ejdk_home = null;
        dest = null;
        target = null;
        // Without --profile the full jre is built and every VM is kept.
        profile = JavaRuntime.jre;
        vm = Vm.all;
        extensions = new ArrayList<>();
        debug = false;
        keep_debug_info = false;
        dry_run = false;
        verbose = false;
        no_compression = false;
        proceedToBuild = false;
    }

    public void parseAndValidate(String[] args) throws InvalidOptionException {
        try {
            rawOptions = parser.parse(args);
        } catch (Exception e) {
            // Any parser failure, such as an unknown option or a missing argument, is rethrown as
            // an error.parse message.
            throw new InvalidOptionException(formatMsg("error.parse", e.getMessage()), true);
        }

        if (Option.help.specifiedIn(rawOptions)) {
            help = true;
            usage();
            // Returning here skips every check, so help works even without an EJDK home.
            return;
        }

        StringBuilder rawCommandStr = new StringBuilder("jrecreate ");
        for (String arg : args) {
            rawCommandStr.append(arg).append(" ");
        }
        this.rawCommand = rawCommandStr.toString();

        // Read before the other steps because process_ejdk_home uses it to decide whether to
        // report where the home came from.
        verbose = Option.verbose.specifiedIn(rawOptions);

        List nonOptionsList = rawOptions.nonOptionArguments();
        if (nonOptionsList.size() > 0) {
            // Only the first stray argument is named in the message.
            throw new InvalidOptionException(formatMsg("error.parse-extra", nonOptionsList.get(0)), true);
        }

        process_ejdk_home();

        process_dest();

        // Must follow process_ejdk_home, which supplies the folder that is scanned for targets.
        process_target();

        // Needs target, because profile names are looked up in the config for the target's
        // architecture.
        process_profile();

        process_vm();

        process_extension();

        // Runs after process_vm so that --debug can still switch a minimal VM to client.
        process_debug();

        keep_debug_info = Option.keep_debug_info.specifiedIn(rawOptions);

        dry_run = Option.dry_run.specifiedIn(rawOptions);

        no_compression = Option.no_compression.specifiedIn(rawOptions);

        proceedToBuild = true;
    }

    /**
     * Returns the bare folder names, e.g. a target folder <home>/abc yields "abc".
     */
    private List<String> getTargetNamesList(File ejdk_home) {
        List<File> fList = getTargetFoldersList(ejdk_home);
        final List<String> nameList = new ArrayList<String>();
        for (File f : fList) {
            nameList.add(f.getName());
        }
        return nameList;
    }

    /**
     * A subfolder of the EJDK home counts as a target only if it holds the folders for profile1,
     * profile2, profile3 and jre, each named by the config property "<runtime>.name", and each of
     * them contains lib/rt.jar. Returns null when the home cannot be listed, e.g. when it is a
     * plain file.
     */
    private List<File> getTargetFoldersList(File ejdk_home) {
        final Config config = new Config(ejdk_home);
        File[] targetHomes = ejdk_home.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    //expect 4 profile folders to give valid target directory
                    File profile1HomeDir = new File(file, config.getProperty(JavaRuntime.profile1 + ".name"));
                    File profile2HomeDir = new File(file, config.getProperty(JavaRuntime.profile2 + ".name"));
                    File profile3HomeDir = new File(file, config.getProperty(JavaRuntime.profile3 + ".name"));
                    File jreHomeDir = new File(file, config.getProperty(JavaRuntime.jre + ".name"));


                    //and a lib/rt.jar in each of them
                    File profile1rt = new File(profile1HomeDir, "lib/rt.jar");
                    File profile2rt = new File(profile2HomeDir, "lib/rt.jar");
                    File profile3rt = new File(profile3HomeDir, "lib/rt.jar");
                    File jrert = new File(jreHomeDir, "lib/rt.jar");

                    return profile1HomeDir.isDirectory() && profile1HomeDir.exists() && profile2HomeDir.isDirectory() && profile2HomeDir.exists() && profile3HomeDir.isDirectory() && profile3HomeDir.exists() && jreHomeDir.isDirectory() && jreHomeDir.exists() && profile1rt.isFile() && profile1rt.exists() && profile2rt.isFile() && profile2rt.exists() && profile3rt.isFile() && profile3rt.exists() && jrert.isFile() && jrert.exists();
                } else {
                    return false;
                }
            }
        });
        return targetHomes == null ? null : Arrays.asList(targetHomes);
    }

    /**
     * Precedence is --ejdk-home, then EJDK_HOME, then the ejdk.home system property; a blank value
     * in the last two is ignored.
     */
    private void process_ejdk_home() throws InvalidOptionException {
        ejdk_home = (File) rawOptions.valueOf(Option.ejdk_home.longName());
        if (ejdk_home == null) {
            String ejdkHomeStr = System.getenv(EJDK_HOME_ENV);
            if (ejdkHomeStr != null && !ejdkHomeStr.trim().isEmpty()) {
                ejdk_home = new File(ejdkHomeStr);
                if (verbose) {
                    System.out.println(Option.ejdk_home.warning("using-env", ejdk_home));
                }
            }
            if (ejdk_home == null) {
                ejdkHomeStr = System.getProperty(EJDK_HOME_SYSTEM_PROPERTY);
                if (ejdkHomeStr != null && !ejdkHomeStr.trim().isEmpty()) {
                    ejdk_home = new File(ejdkHomeStr);
                    if (verbose) {
                        System.out.println(Option.ejdk_home.warning("using-system-property", ejdk_home));
                    }
                }
            }
        }
        // A home that exists but is a file passes here and is rejected below, because listing it
        // yields no target list.
        if (ejdk_home == null) {
            throw new InvalidOptionException(Option.ejdk_home.error("missing"), true);
        } else if (!ejdk_home.exists()) {
            throw new InvalidOptionException(Option.ejdk_home.error("notexists", ejdk_home), true);
        }
        if (ejdk_home != null) {
            // Stored as an absolute path so later paths and the recorded options do not depend on
            // the working directory.
            ejdk_home = ejdk_home.getAbsoluteFile();
        }

        List<File> targetFolderList = getTargetFoldersList(ejdk_home);
        if (targetFolderList == null || targetFolderList.size() <= 0) {
            throw new InvalidOptionException(formatMsg("error.no-targets", ejdk_home), true);
        }
    }

    /**
     * --dest is required and must not exist yet; it is stored as an absolute path, which Main
     * deletes if the build fails.
     */
    private void process_dest() throws InvalidOptionException {
        if (Option.dest.specifiedIn(rawOptions)) {
            dest = (File) rawOptions.valueOf(Option.dest.longName());
            if (dest == null) {
                throw new InvalidOptionException(Option.dest.error("missing"), true);
            }

            if (dest.exists()) {
                throw new InvalidOptionException(Option.dest.error("exists", dest), true);
            }
            if (dest != null) {
                dest = dest.getAbsoluteFile();
            }
        } else {
            throw new InvalidOptionException(Option.dest.error("missing"), true);

        }
    }

    /**
     * As no option sets target, it is filled in only when exactly one valid target folder exists;
     * with two target folders it stays null and the step fails with error.no-targets.
     */
    private void process_target() throws InvalidOptionException {
        List<File> targetFolderList = getTargetFoldersList(ejdk_home);
        if (target == null && targetFolderList != null && targetFolderList.size() == 1) {
            target = targetFolderList.get(0).getName();
        }
        if (target == null) {
            throw new InvalidOptionException(formatMsg("error.no-targets", ejdk_home), true);
        }
        if (target != null) {
            List<String> possibleTargets = getTargetNamesList(ejdk_home);
            if (!possibleTargets.contains(target)) {
                throw new InvalidOptionException(formatMsg("error.no-targets", ejdk_home), true);
            }
        }
    }

    /**
     * A given --profile name is mapped back to a JavaRuntime through the configured names; unknown
     * names and the name of the full jre are both rejected. The resulting runtime then sets the
     * default VM: minimal for profile1 and profile2, client for profile3, all for jre.
     */
    private void process_profile() throws InvalidOptionException {
        if (Option.profile.specifiedIn(rawOptions)) {
            String profileStr = (String) rawOptions.valueOf(Option.profile.longName());
            if (profileStr != null) {
                try {
                    profile = reverseMapProfileName(profileStr);
                } catch (Exception e) {
                    // A lookup failure counts as an unknown name, so it ends in the same
                    // invalid-profile error.
                    profile = JavaRuntime.invalid;
                }
                if (profile == JavaRuntime.jre) {  //the full jre is not a valid profile option
                    profile = JavaRuntime.invalid;
                }
            }
            if (profile == JavaRuntime.invalid) {
                throw new InvalidOptionException(Option.profile.error("invalid", profileStr), true);
            }
        }
        switch (profile) {
            case profile1:
                vm = Vm.minimal;
                break;
            case profile2:
                vm = Vm.minimal;
                break;
            case profile3:
                vm = Vm.client;
                break;
            case jre:
                vm = Vm.all;
                break;
        }
    }

    /**
     * The value must spell a Vm constant exactly, since Enum.valueOf is case-sensitive; the word
     * invalid is rejected like any unknown word.
     */
    private void process_vm() throws InvalidOptionException {
        if (Option.vm.specifiedIn(rawOptions)) {
            String vmStr = (String) rawOptions.valueOf(Option.vm.longName());
            if (vmStr != null) {
                try {
                    vm = Vm.valueOf(vmStr);
                } catch (Exception e) {
                    vm = Vm.invalid;
                }
            }
            if (vm == Vm.invalid) {
                throw new InvalidOptionException(Option.vm.error("invalid", vmStr), true);
            }
        }

        JavaRuntime profile = getProfile();
        // The minimal VM is refused with profile3 and with the full jre, whether it came from --vm
        // or from the profile default.
        if (vm == Vm.minimal && (profile == JavaRuntime.profile3 || profile == JavaRuntime.jre)) {
            throw new InvalidOptionException(Option.vm.error("profile-invalid-vm", vm, getProfileName()), true);
        }

        // A chosen VM must exist in the target: for vm client the folder <home>/<target>/<profile
        // name>/lib/<arch name>/client must be a directory. With Vm.all this check is skipped.
        if (vm != Vm.all) {
            File vmLibDir = new File(getEjdk_home(), target + "/" + getProfileName() + "/lib/" + getArchName() + "/" + vm);
            if (!vmLibDir.exists() || !vmLibDir.isDirectory()) {
                throw new InvalidOptionException(Option.vm.error("target-does-not-support", target, vm, vmLibDir), true);
            }
        }
    }

    private void process_extension() throws InvalidOptionException {
        if (Option.extension.specifiedIn(rawOptions)) {
            // Values are read through the alias x; each may be comma-separated and the option may
            // repeat, so -x a,b -x b gives [a, b, b] and then [a, b] once duplicates are removed.
            List list = rawOptions.valuesOf("x");
            if (list == null || list.isEmpty()) {
                throw new InvalidOptionException(Option.extension.error("missing"), true);
            }
            List<String> splitAllList = new ArrayList<String>();
            for (Object object : list) {
                String objStr = (String) object;
                String sa[] = objStr.split(",");
                splitAllList.addAll(Arrays.asList(sa));
            }
            extensions = removeDuplicates(splitAllList);
        }
        //every extension must define files to add or files to remove
        Config config = new Config(getEjdk_home(), getArchName());
        for (String extension : extensions) {
            if (config.getProperty("extension." + extension + ".files") == null && config.getProperty("extension." + extension + ".removefiles") == null) {
                throw new InvalidOptionException(Option.extension.error("unknown", extension), true);
            }
        }
    }

    private void process_debug() throws InvalidOptionException {
        debug = Option.debug.specifiedIn(rawOptions);

        // With --debug a minimal VM is replaced by client, and a warning names the switch.
        if (vm == Vm.minimal && debug) {
            System.err.println(formatMsg("warning.invalid-value-for-vm", vm, Option.debug.dashDashLongName(), Vm.client));
            vm = Vm.client;
        }
    }

    /**
     * Keeps the first occurrence of each string, in the original order.
     */
    private ArrayList<String> removeDuplicates(List<String> arrayList) {
        ArrayList<String> uniqueList = new ArrayList<>();
        for (String str : arrayList) {
            if (!uniqueList.contains(str)) {
                uniqueList.add(str);
            }
        }
        return uniqueList;
    }

    /**
     * Builds a new Target each time, which rereads the config file; it needs ejdk_home and target
     * set, so it works only after process_target.
     */
    public String getArchName() {
        return new Target(getEjdk_home(), target).getArchName();
    }

    public boolean isHelp() {
        return help;
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    public File getEjdk_home() {
        return ejdk_home;
    }

    public void setEjdk_home(File ejdk_home) {
        this.ejdk_home = ejdk_home;
    }

    public File getDest() {
        return dest;
    }

    public void setDest(File dest) {
        this.dest = dest;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Vm getVm() {
        return vm;
    }

    public void setVm(Vm vm) {
        this.vm = vm;
    }

    public JavaRuntime getProfile() {
        return profile;
    }

    /**
     * Looks up "<runtime>.name" in the Config for the EJDK home and architecture; e.g. profile3
     * gives the value of "profile3.name".
     */
    public String getProfileName() {
        return new Config(getEjdk_home(), getArchName()).getProperty(getProfile() + ".name");
    }

    public void setProfile(JavaRuntime profile) {
        this.profile = profile;
    }

    public ArrayList<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(ArrayList<String> extensions) {
        this.extensions = extensions;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isKeep_debug_info() {
        return keep_debug_info;
    }

    public void setKeep_debug_info(boolean keep_debug_info) {
        this.keep_debug_info = keep_debug_info;
    }

    public boolean isDry_run() {
        return dry_run;
    }

    public void setDry_run(boolean dry_run) {
        this.dry_run = dry_run;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isNo_compression() {
        return no_compression;
    }

    public void setNo_compression(boolean no_compression) {
        this.no_compression = no_compression;
    }

    public boolean shouldProceedToBuild() {
        return proceedToBuild;
    }

    public String getRawCommand() {
        return rawCommand;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Options {\n");
        builder.append("    ").append(Option.ejdk_home.longName()).append(": ").append(this.ejdk_home).append("\n");
        builder.append("    ").append(Option.dest.longName()).append(": ").append(this.dest).append("\n");
        builder.append("    ").append("target").append(": ").append(this.target).append("\n");
        builder.append("    ").append(Option.vm.longName()).append(": ").append(this.vm).append("\n");
        // Profiles get a trailing " profile" label; the full jre does not.
        builder.append("    ").append(Option.profile.altName()).append(": ").append(getProfileName()).append((profile == JavaRuntime.jre) ? "\n" : " profile\n");
        builder.append("    ").append(Option.debug.longName()).append(": ").append(this.debug).append("\n");
        builder.append("    ").append(Option.keep_debug_info.longName()).append(": ").append(this.keep_debug_info).append("\n");
        builder.append("    ").append(Option.no_compression.longName()).append(": ").append(this.no_compression).append("\n");
        builder.append("    ").append(Option.dry_run.longName()).append(": ").append(this.dry_run).append("\n");
        builder.append("    ").append(Option.verbose.longName()).append(": ").append(this.verbose).append("\n");
        builder.append("    ").append(Option.extension.longName()).append(": ").append(this.extensions).append("\n");
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Writes the chosen options as "name = value" lines under a # header, in java.util.Properties
     * syntax, with the long names as keys so that Option.getValue(true, ...) can look them up. The
     * profile key is the enum's own name, which matches its long name, and extensions are written
     * in list form, e.g. [a, b].
     */
    public String toPropertiesString() {
        StringBuilder builder = new StringBuilder();
        builder.append("#This jre was built using the following options").append("\n");
        builder.append(Option.ejdk_home.longName()).append(" = ").append(this.ejdk_home).append("\n");
        builder.append(Option.dest.longName()).append(" = ").append(this.dest).append("\n");
        builder.append("target").append(" = ").append(this.target).append("\n");
        builder.append(Option.profile).append(" = ").append(getProfileName()).append("\n");
        builder.append(Option.debug.longName()).append(" = ").append(this.debug).append("\n");
        builder.append(Option.vm.longName()).append(" = ").append(vm).append("\n");
        builder.append(Option.keep_debug_info.longName()).append(" = ").append(this.keep_debug_info).append("\n");
        builder.append(Option.no_compression.longName()).append(" = ").append(this.no_compression).append("\n");
        builder.append(Option.dry_run.longName()).append(" = ").append(this.dry_run).append("\n");
        builder.append(Option.verbose.longName()).append(" = ").append(this.verbose).append("\n");
        builder.append(Option.extension.longName()).append(" = ").append(this.extensions).append("\n");
        return builder.toString();
    }

    /**
     * Returns the first runtime, skipping invalid, whose configured name equals profileStr
     * exactly; no match gives invalid. The name configured for jre maps to jre, which
     * process_profile then rejects.
     */
    private JavaRuntime reverseMapProfileName(String profileStr) {
        //the config maps each runtime to its profile name; map it in reverse
        Config config = new Config(getEjdk_home(), getArchName());
        for (JavaRuntime jRuntime : JavaRuntime.values()) {
            if (jRuntime.equals(JavaRuntime.invalid)) {
                continue;
            }

            if (profileStr.equals(config.getProperty(jRuntime + ".name"))) {
                return jRuntime;
            }
        }
        return JavaRuntime.invalid;
    }
}
