// Stand-in for the probe framework's outer base class: not the framework's code, only what this
// project calls.
package org.ow2.jasmine.probe.outers;

import org.ow2.jasmine.probe.outer.JasmineOuter;
import org.ow2.jasmine.probe.outer.JasmineOuterException;

/**
 * An outer that must be started before it publishes.
 */
public abstract class JOuter implements JasmineOuter {

    public abstract void start() throws JasmineOuterException;

}
