// Stand-in for the probe framework's outer service base class: not the framework's code, only
// what this project calls.
package org.ow2.jasmine.probe.outers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the services that make outers: their properties and their outers by output name.
 */
public abstract class JOuterService {

    protected List<Object> properties;

    protected Map<String, JOuter> outerList = new HashMap<>();

}
