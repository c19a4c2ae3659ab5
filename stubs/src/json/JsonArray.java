package json;

/**
 * Stand-in for the phone SDK's JSON array (json.JsonArray) that the portal was built against:
 * only the members app.portal.PortalCanvas calls; org.json does the parsing.
 */
public class JsonArray {
	private org.json.JSONArray array;

	public JsonArray(String text) {
		array = new org.json.JSONArray(text);
	}

	public int length() {
		return array.length();
	}

	/** The element at index, an object of the array. */
	public Object get(int index) {
		return new JsonObject(array.getJSONObject(index));
	}
}
