package json;

/**
 * Stand-in for the phone SDK's JSON object (json.JsonObject): only getString, which like the
 * SDK's gives any value as its text; org.json does the parsing.
 */
public class JsonObject {
	private org.json.JSONObject object;

	JsonObject(org.json.JSONObject object) {
		this.object = object;
	}

	public String getString(String key) {
		return object.get(key).toString();
	}
}
