/*
 * Entry point for jrecreate. With no arguments it prints usage and exits with 1, and on invalid
 * options it prints the error and usage and exits with 2. After Options has validated the options,
 * JREBuilder runs; if it fails, the error is reported, the destination is removed and the exit
 * status is 3, otherwise 0.
 */
package oracle.tools.jrecreate;

import static oracle.tools.jrecreate.Util.formatMsg;

public class Main {

    public static void main(String[] args) {
        if (args.length <= 0) {
            Options.usage();
            System.exit(1);
        }

        int retval = 0;

        Options opts = new Options();
        try {
            opts.parseAndValidate(args);
        } catch (InvalidOptionException excp) {
            System.err.println(formatMsg("error.build-failed", excp.getMessage()));
            Options.usage();
            System.exit(2);
        }

        boolean buildFailed = false;
        // A help request returns from parseAndValidate before proceedToBuild is set, so -h prints
        // usage and exits with 0.
        if (opts.shouldProceedToBuild()) {
            JREBuilder b = new JREBuilder(opts);
            try {
                b.build();
                if (!opts.isDry_run()) {
                    System.out.println(formatMsg("build.success"));
                }
            } catch (BuildException excp) {
                System.err.println(formatMsg("error.build-failed", excp.getMessage()));
                buildFailed = true;
                retval = 3;
            } catch (Throwable excp) {
                System.err.println(formatMsg("error.build-failed", excp.getMessage()));
                excp.printStackTrace();
                buildFailed = true;
                retval = 3;
            }
        }

        if (buildFailed) {
            try {
                // Errors from removal are ignored so the status stays 3; process_dest refused a
                // dest that already existed.
                FileUtils.rm(opts.getDest());
            } catch (Exception e1) {
            }

        }

        System.exit(retval);
    }


}
