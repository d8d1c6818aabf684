/*
 * Checked exception built from either a message or an underlying cause.
 */
package oracle.tools.jrecreate;

public class BuildException extends Exception {

    public BuildException(String message) {
        super(message);
    }

    public BuildException(Throwable cause) {
        super(cause);
    }
}
