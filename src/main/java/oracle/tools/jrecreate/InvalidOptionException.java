package oracle.tools.jrecreate;

/**
 * Thrown when the command line is invalid; Main prints the message and the usage.
 */
public class InvalidOptionException extends Exception {

    public InvalidOptionException(String message, boolean showUsage) {
        super(message);
    }
}
