package oracle.tools.jrecreate;

/**
 * The names are --vm values, folder names under lib/<arch> and words in jvm.cfg.
 */
public enum Vm {
    minimal,
    client,
    server,
    all,
    invalid
}
