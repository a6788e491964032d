/*
 * Callback that receives a request's JSON result.
 */
package kg.mobilnik.sdk;

import org.json.JSONObject;

public interface Then {
    boolean run(JSONObject data);
}
