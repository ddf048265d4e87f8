// Stand-in for the probe framework's output definition: not the framework's code, only what
// this project calls.
package org.ow2.jasmine.probe;

import java.util.Map;

/**
 * An output of the probe: its name and its properties (for a Silbops output, host and port).
 */
public class JasmineOutput {

    private final String name;

    private final Map<String, String> properties;

    public JasmineOutput(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

}
