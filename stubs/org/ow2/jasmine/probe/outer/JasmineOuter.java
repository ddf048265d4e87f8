// Stand-in for the probe framework's outer interface: not the framework's code, only what this
// project calls.
package org.ow2.jasmine.probe.outer;

import java.util.Map;

/**
 * What the probe hands its results to.
 */
public interface JasmineOuter {

    /**
     * One result: each attribute name to its String, Long or Double value.
     */
    public void publishData(Map<String, Object> result) throws JasmineOuterException;

    public void stop();

}
