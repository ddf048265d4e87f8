// Stand-in for the Silbops server: not the real broker, only an XJSP server that prints each
// publication it receives so the outer can be tried by hand.
package standin;

import com.evvelio.silbops.model.Value;
import com.evvelio.xjsp.XJSPServer;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;

/**
 * Serves the silbops feature on localhost at the given port and prints every publication, e.g.
 * {@code publication: cpu=0.5D heap=1024 state="up"}. Runs until killed.
 */
public class SilbopsServerStandIn {

    public static void main(String[] args) throws IOException {
        XJSPServer server = new XJSPServer("localhost", Integer.parseInt(args[0]));
        server.addHandler(new FeatureHandler() {

            @Override
            public String getFeatureName() {
                return "silbops";
            }

            @Override
            public void handleMessage(ImmutableMessage message, Session session) {
                StringBuilder line = new StringBuilder("publication:");
                for (Map.Entry<?, ?> attribute : new TreeMap<>((Map<?, ?>) message.getPayload()).entrySet()) {
                    line.append(' ').append(attribute.getKey()).append('=').append(Value.fromJSON((JSONArray) attribute.getValue()));
                }
                System.out.println(line);
            }

        });
        server.start();
        System.out.println("Silbops server stand-in listening on localhost:" + args[0]);
    }

}
