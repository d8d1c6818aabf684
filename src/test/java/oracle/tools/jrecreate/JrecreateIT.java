/*
 * End-to-end tests that start target/jrecreate.jar's Main in a child JVM against the ejdk home
 * under stubs/, capture its exit code, stdout and stderr, then inspect the built folder. build and
 * runInto prepend --ejdk-home and -d, and assertRefused and assertOptionError check that a bad
 * command line exits 2 with one "Error: " line and the usage. The dest inspectors list files, VM
 * folders and jvm.cfg, or look inside jar entries. The exit codes the tests expect are 0 for
 * success or help, 1 for no arguments, 2 for an option error and 3 for a failed build.
 */
package oracle.tools.jrecreate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts target/jrecreate.jar as a user does, in a child JVM with the jar on the boot class path,
 * against the stand-in ejdk home under stubs/.
 */
public class JrecreateIT {

    /**
     * Relative paths resolve against the working directory, which the child process inherits, so
     * tests must run from the project root.
     */
    private static final File EJDK = new File("stubs/ejdk");
    /**
     * The target's full jre folder is the source that built jars are compared with.
     */
    private static final File JRE = new File(EJDK, "linux_i586/jre");

    /**
     * Gives each test a fresh folder, deleted afterwards, for dests, output capture files and ejdk
     * copies.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the exit code and the whole captured stdout and stderr text.
     */
    private static class Run {
        int exit;
        String out;
        String err;
    }

    /**
     * Output goes to files rather than pipes, so waitFor cannot block on an undrained pipe, and
     * both streams are read only after exit.
     */
    private Run run(Map<String, String> env, List<String> jvmArgs, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(jvmArgs);
        // target/jrecreate.jar must already be built before these tests run.
        command.add("-Xbootclasspath/a:target/jrecreate.jar");
        command.add("oracle.tools.jrecreate.Main");
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        // EJDK_HOME is removed before env is applied, so an inherited value cannot supply a home,
        // yet a test can still set it.
        pb.environment().remove("EJDK_HOME");
        pb.environment().putAll(env);
        File out = tmp.newFile();
        File err = tmp.newFile();
        Run run = new Run();
        run.exit = pb.redirectOutput(out).redirectError(err).start().waitFor();
        run.out = read(out);
        run.err = read(err);
        return run;
    }

    /**
     * Runs with no extra environment and no JVM options.
     */
    private Run run(String... args) throws Exception {
        return run(new HashMap<String, String>(), new ArrayList<String>(), args);
    }

    /** Builds into a new dest from the stand-in ejdk home and checks that it succeeded. */
    private File build(String... args) throws Exception {
        // The dest is a child of a new folder, so it does not exist yet, since an existing
        // destination is refused.
        File dest = new File(tmp.newFolder(), "dest");
        Run run = runInto(dest, args);
        // Passing stderr as the message shows the tool's error when the build fails.
        assertEquals(run.err, 0, run.exit);
        assertTrue(run.out.contains("\nSize of the runtime: ") && run.out.endsWith("\nThe runtime was built successfully.\n"));
        return dest;
    }

    /** Runs with the stand-in ejdk home and the given dest. */
    private Run runInto(File dest, String... args) throws Exception {
        // The home and dest come before the caller's args; build("-p", "compact1") runs
        // "--ejdk-home stubs/ejdk -d <tmp>/dest -p compact1".
        List<String> all = new ArrayList<>(Arrays.asList("--ejdk-home", EJDK.getPath(), "-d", dest.getPath()));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    private void assertRefused(String message, String... args) throws Exception {
        // A fixed dest under the temp root that does not yet exist, so only the option under test
        // can cause the refusal.
        assertOptionError(runInto(new File(tmp.getRoot(), "refused"), args), message);
    }

    private static void assertOptionError(Run run, String message) {
        // The message must match stderr exactly after trimming, and the usage must be printed to
        // stdout.
        assertEquals(run.err, 2, run.exit);
        assertEquals("Error: " + message, run.err.trim());
        assertTrue(run.out.startsWith("Usage: "));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] entry(File jar, String name) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry entry = jarFile.getJarEntry(name);
            // The array is sized from the entry's recorded size, and readFully fills it exactly.
            byte[] bytes = new byte[(int) entry.getSize()];
            new DataInputStream(jarFile.getInputStream(entry)).readFully(bytes);
            return bytes;
        }
    }

    private static boolean hasDebugInfo(File jar) throws IOException {
        // ISO_8859_1 maps each byte to one char, so the attribute name "LineNumberTable" in the
        // class file can be found as text; its presence means line debug info was kept.
        return new String(entry(jar, "Placeholder.class"), StandardCharsets.ISO_8859_1).contains("LineNumberTable");
    }

    private static List<String> files(File dir) throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Only regular files are listed, as paths relative to dir, so expected lists written
            // with "/" match where that is the separator.
            paths.filter(Files::isRegularFile).forEach(p -> names.add(dir.toPath().relativize(p).toString()));
        }
        // Sorting makes the comparisons independent of walk order.
        names.sort(null);
        return names;
    }

    private static List<String> vms(File dest) {
        // Each subfolder of lib/i386 is a kept VM; files such as jvm.cfg are filtered out.
        String[] names = new File(dest, "lib/i386").list((dir, name) -> new File(dir, name).isDirectory());
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String jvmCfg(File dest) throws IOException {
        return read(new File(dest, "lib/i386/jvm.cfg"));
    }

    @Test
    public void startsAndRefusesBadCommandLines() throws Exception {
        // With no arguments the usage is printed with exit 1, while each help flag prints the same
        // text with exit 0.
        Run noArgs = run();
        assertEquals(1, noArgs.exit);
        assertTrue(noArgs.out.startsWith("Usage: ") && noArgs.out.contains("--no-compression") && noArgs.out.contains("Exit codes:"));
        for (String help : new String[] {"--help", "-h", "-?"}) {
            Run run = run(help);
            assertEquals(0, run.exit);
            assertEquals(noArgs.out, run.out);
        }
        assertOptionError(run("--bogus"), "Invalid command line: bogus is not a recognized option");
        assertOptionError(run("--ejdk-home", EJDK.getPath(), "extra"), "Unexpected argument: extra");
        // No home comes from anywhere, since run removes EJDK_HOME and passes no -D option.
        assertOptionError(run("-d", "x"), "No ejdk home given: use --ejdk-home, EJDK_HOME or -Dejdk.home.");
        assertOptionError(run("--ejdk-home", "no-such-home", "-d", "x"), "The ejdk home no-such-home does not exist.");
    }

    @Test
    public void buildsTheFullJre() throws Exception {
        // The defaults keep profile jre with vm all, so both client and server VMs remain, and
        // minimal is marked ERROR in jvm.cfg.
        File dest = build();
        assertEquals(Arrays.asList("bom", "lib/classlist", "lib/i386/client/libjvm.so", "lib/i386/jvm.cfg", "lib/i386/server/libjvm.so", "lib/jce.jar", "lib/rt.jar"), files(dest));
        assertEquals("-client KNOWN\n-server KNOWN\n-minimal ERROR\n", jvmCfg(dest));
        assertTrue(hasDebugInfo(new File(JRE, "lib/rt.jar")));
        // The source rt.jar has debug info and the built one does not, so repacking strips it by
        // default.
        assertFalse(hasDebugInfo(new File(dest, "lib/rt.jar")));
        String bom = read(new File(dest, "bom"));
        assertTrue(bom.contains("profile = jre\n") && bom.contains("vm = all\n"));
        assertTrue(bom.contains("command = jrecreate --ejdk-home " + EJDK.getPath()));
        // The bom maps each source file to its destination path on the next line.
        assertTrue(bom.contains("/lib/i386/libjdwp.so\n        => " + dest.getAbsolutePath()));
    }

    @Test
    public void buildsEachProfileWithItsDefaultVm() throws Exception {
        // The default VM for each profile: compact1 and compact2 get minimal, compact3 gets
        // client.
        String[][] cases = {{"compact1", "minimal"}, {"compact2", "minimal"}, {"compact3", "client"}};
        for (String[] c : cases) {
            File dest = build("-p", c[0]);
            assertEquals(Arrays.asList(c[1]), vms(dest));
            assertTrue(jvmCfg(dest).contains("\n-" + c[1] + " KNOWN\n"));
            assertTrue(read(new File(dest, "bom")).contains("profile = " + c[0] + "\n"));
        }
        assertFalse(new File(build("-p", "compact1"), "lib/classlist").exists());
        // jre is refused as a -p value even though the bom names it as the default profile.
        assertRefused("Unknown profile: jre.", "-p", "jre");
        assertRefused("Unknown profile: compact9.", "-p", "compact9");
    }

    @Test
    public void keepsTheChosenVm() throws Exception {
        File server = build("--vm", "server");
        assertEquals(Arrays.asList("server"), vms(server));
        // Only the chosen VM folder remains, and jvm.cfg aliases the dropped VM to it.
        assertTrue(jvmCfg(server).endsWith("-server KNOWN\n-client ALIASED_TO -server\n"));
        File client = build("-p", "compact1", "--vm", "client");
        assertEquals(Arrays.asList("client"), vms(client));
        assertTrue(jvmCfg(client).endsWith("-client KNOWN\n-server ALIASED_TO -client\n"));
        File all = build("-p", "compact1", "--vm", "all");
        assertEquals(Arrays.asList("client", "minimal"), vms(all));
        // --vm all keeps every VM the compact1 tree has, here client and minimal, each KNOWN.
        assertEquals("-client KNOWN\n-minimal KNOWN\n", jvmCfg(all));
        assertRefused("Unknown VM: big.", "--vm", "big");
        assertRefused("The minimal VM cannot be used with compact3.", "-p", "compact3", "--vm", "minimal");
        assertRefused("The target linux_i586 has no server VM: " + new File(EJDK, "linux_i586/compact1/lib/i386/server").getAbsolutePath() + " is missing.", "-p", "compact1", "--vm", "server");
    }

    @Test
    public void addsAndRemovesExtensions() throws Exception {
        // Repeated -x options and comma lists merge and duplicates collapse: "sunec,locales" plus
        // "sunec" give [sunec, locales].
        File both = build("-p", "compact1", "-x", "sunec,locales", "-x", "sunec");
        assertTrue(files(both).containsAll(Arrays.asList("lib/ext/sunec.jar", "lib/i386/libsunec.so", "lib/ext/localedata.jar")));
        assertTrue(read(new File(both, "bom")).contains("extension = [sunec, locales]\n"));
        List<String> sunec = files(build("-x", "sunec"));
        assertTrue(sunec.containsAll(Arrays.asList("lib/ext/sunec.jar", "lib/i386/libsunec.so")));
        assertFalse(sunec.contains("lib/ext/localedata.jar"));
        // One unknown name in a list refuses the whole command.
        assertRefused("Unknown extension: nashorn.", "-x", "sunec,nashorn");
    }

    @Test
    public void addsDebugSupport() throws Exception {
        assertTrue(files(build("-g")).containsAll(Arrays.asList("lib/i386/libjdwp.so", "lib/i386/libdt_socket.so")));
        File dest = new File(tmp.getRoot(), "compact1");
        // compact1 defaults to minimal, which lacks debug support, so -g switches to client with a
        // warning and still exits 0.
        Run run = runInto(dest, "-p", "compact1", "-g");
        assertEquals(0, run.exit);
        assertEquals("Warning: the minimal VM does not support --debug; the client VM is used instead.", run.err.trim());
        assertEquals(Arrays.asList("client"), vms(dest));
        assertTrue(new File(dest, "lib/i386/libjdwp.so").isFile());
    }

    @Test
    public void repacksJarsAsAsked() throws Exception {
        File keep = build("-k");
        // -k leaves jars byte-for-byte as in the source.
        assertArrayEquals(Files.readAllBytes(new File(JRE, "lib/rt.jar").toPath()), Files.readAllBytes(new File(keep, "lib/rt.jar").toPath()));
        File stored = build("--no-compression");
        try (JarFile jar = new JarFile(new File(stored, "lib/rt.jar"))) {
            // --no-compression stores entries uncompressed but still strips debug info.
            assertEquals(JarEntry.STORED, jar.getJarEntry("Placeholder.class").getMethod());
        }
        assertFalse(hasDebugInfo(new File(stored, "lib/rt.jar")));
        // jce.jar is unchanged because signed jars are skipped, as the verbose run reports.
        assertArrayEquals(Files.readAllBytes(new File(JRE, "lib/jce.jar").toPath()), Files.readAllBytes(new File(stored, "lib/jce.jar").toPath()));
    }

    @Test
    public void dryRunWritesNothingAndVerbosePrintsEachStep() throws Exception {
        // The dry run leaves this dest absent, so the verbose run can reuse the same path without
        // being refused.
        File dest = new File(tmp.getRoot(), "dry");
        Run dry = runInto(dest, "-n");
        assertEquals(0, dry.exit);
        assertFalse(dest.exists());
        assertTrue(dry.out.contains("Copying jre from ") && dry.out.endsWith("Dry run: nothing was written.\n"));
        Run verbose = runInto(dest, "-v");
        assertEquals(0, verbose.exit);
        assertTrue(verbose.out.contains("Checking that the files to copy exist\n"));
        assertTrue(verbose.out.contains("Repacking " + new File(dest, "lib/rt.jar").getAbsolutePath() + "\n"));
        assertTrue(verbose.out.contains("Skipping the signed jar " + new File(dest, "lib/jce.jar").getAbsolutePath() + "\n"));
        assertTrue(verbose.out.contains("Removing *.diz\n"));
    }

    @Test
    public void findsTheEjdkHomeAndRefusesBadHomesAndDests() throws Exception {
        File dest = new File(tmp.getRoot(), "env");
        // Each way of giving the home uses its own dest, because both runs write.
        Run env = run(Collections.singletonMap("EJDK_HOME", EJDK.getPath()), new ArrayList<String>(), "-d", dest.getPath(), "-v");
        assertEquals(0, env.exit);
        assertTrue(env.out.startsWith("Using the ejdk home " + EJDK.getPath() + " from EJDK_HOME.\n"));
        dest = new File(tmp.getRoot(), "property");
        Run property = run(new HashMap<String, String>(), Arrays.asList("-Dejdk.home=" + EJDK.getPath()), "-d", dest.getPath(), "-v");
        assertEquals(0, property.exit);
        assertTrue(property.out.startsWith("Using the ejdk home " + EJDK.getPath() + " from the ejdk.home system property.\n"));

        // A second target folder makes the home invalid because exactly one is allowed.
        File twoTargets = copyEjdk();
        copy(new File(twoTargets, "linux_i586").toPath(), new File(twoTargets, "linux_arm").toPath());
        assertOptionError(run("--ejdk-home", twoTargets.getPath(), "-d", "x"), "The ejdk home " + twoTargets + " must hold exactly one target folder.");
        // The temp root already exists, so it is refused as a destination.
        assertOptionError(runInto(tmp.getRoot()), "The destination " + tmp.getRoot() + " already exists.");
        assertOptionError(run("--ejdk-home", EJDK.getPath()), "No destination given: use --dest.");
    }

    @Test
    public void failedBuildLeavesNoDest() throws Exception {
        // Works on a copy so that removing files does not alter the shared stubs tree.
        File ejdk = copyEjdk();
        FileUtils.rm(new File(ejdk, "linux_i586/compact1/lib/i386/client"));
        File dest = new File(tmp.getRoot(), "failed");
        // -g turns compact1's minimal VM into client, whose folder was just removed, so the build
        // fails with exit 3.
        Run run = run("--ejdk-home", ejdk.getPath(), "-d", dest.getPath(), "-p", "compact1", "-g");
        assertEquals(3, run.exit);
        assertTrue(run.err.contains("Error: The client VM " + new File(dest, "lib/i386/client") + " does not exist."));
        // A failed build must remove the partly written dest.
        assertFalse(dest.exists());
        // With the target folder renamed the build also fails with exit 3, and again no dest
        // remains.
        assertTrue(new File(ejdk, "linux_i586").renameTo(new File(ejdk, "linux")));
        Run noArch = run("--ejdk-home", ejdk.getPath(), "-d", dest.getPath());
        assertEquals(noArch.err, 3, noArch.exit);
        assertFalse(dest.exists());
    }

    private File copyEjdk() throws IOException {
        // A fixed name, so each test can make only one copy.
        File copy = new File(tmp.getRoot(), "ejdk");
        copy(EJDK.toPath(), copy.toPath());
        return copy;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each folder before its contents, so copying a folder creates it,
            // empty, before its files arrive; the destination must not already exist, since
            // Files.copy is not told to replace.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
    }
}
