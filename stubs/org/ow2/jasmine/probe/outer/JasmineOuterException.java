// Stand-in for the probe framework's outer exception: not the framework's code, only what this
// project calls.
package org.ow2.jasmine.probe.outer;

/**
 * An outer failed to start or to publish.
 */
public class JasmineOuterException extends Exception {

    public JasmineOuterException(String message, Throwable cause) {
        super(message, cause);
    }

}
