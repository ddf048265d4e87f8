// Stand-in for the probe framework: does only its part in front of the Silbops outer, which is
// to make the output, load the outer service and hand it one result.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.jasmine.probe.JasmineOutput;
import org.ow2.jasmine.probe.outer.JasmineOuter;
import org.ow2.jasmine.probe.outers.silbops.internal.SilbopsOuterService;

/**
 * Arguments: host port name=value... Integers are published as Long, decimals as Double and the
 * rest as String.
 */
public class ProbeStandIn {

    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("host", args[0]);
        properties.put("port", args[1]);
        JasmineOutput output = new JasmineOutput("silbops", properties);

        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            result.put(pair[0], parse(pair[1]));
        }

        SilbopsOuterService service = new SilbopsOuterService();
        service.start();
        JasmineOuter outer = service.getOuter(output);
        outer.publishData(result);
        System.out.println("Published " + result);
        outer.stop();
        service.stop();
    }

    private static Object parse(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException notInteger) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException notDecimal) {
                return text;
            }
        }
    }

}
