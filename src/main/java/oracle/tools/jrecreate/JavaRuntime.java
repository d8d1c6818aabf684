package oracle.tools.jrecreate;

/**
 * The runtimes of a target. The names are config keys, e.g. "profile1.name".
 */
public enum JavaRuntime {
    profile1,
    profile2,
    profile3,
    jre,
    invalid
}
