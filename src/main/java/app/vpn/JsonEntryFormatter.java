/*
 * Turns one element of a JSON container into canonical text. With kind 0, the source is a
 * JSONObject and the input is a key, giving a quoted key, a colon and the canonical value. With
 * any other kind, the source is a JSONArray and the input is an Integer index.
 */
package app.vpn;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class JsonEntryFormatter implements Function1 {
    public final int kind;
    public final Object source;

    public JsonEntryFormatter(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                String key = (String) value;
                // opt returns null for a missing key, and that null is passed to canonicalJson as
                // is.
                return JSONObject.quote(key) + ":" + TunnelConfigs.Companion.canonicalJson(((JSONObject) this.source).opt(key));
            default:
                // An out-of-range index likewise gives null from opt.
                return TunnelConfigs.Companion.canonicalJson(((JSONArray) this.source).opt(((Integer) value).intValue()));
        }
    }
}
