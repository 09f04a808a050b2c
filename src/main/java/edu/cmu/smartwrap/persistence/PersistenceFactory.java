package edu.cmu.smartwrap.persistence;

import edu.cmu.smartwrap.util.EventEmitter;

import org.apache.commons.configuration.Configuration;
import org.json.JSONObject;

/**
 * Hands out the Persistence and answers "swPersist" events with it. Name this class in the
 * sw.load.classes system property so that EventEmitter loads it, and registers the handler, at
 * start.
 */
public class PersistenceFactory {

    /**
     * Implemented by a Persistence whose settings come from a Configuration.
     */
    public static interface Configurable {

        public void setConfig (Configuration configuration);

        public Configuration getConfig ();
    }

    public static Persistence getPersistence () {

        return JDBCPersistence.getInstance();
    }

    static {
        // Stores spec.wrapper under spec.wrapperName and puts the keys ({"progid": id}) into spec.
        EventEmitter.getInstance().on("swPersist", new EventEmitter.EventHandler() {
            public void handleEvent (String eventName, JSONObject spec) throws Exception {
                spec.putOpt("keys", getPersistence().putProgram(
                        spec.optJSONArray("wrapper"), spec.optString("wrapperName", null)));
            }
        });
    }
}
