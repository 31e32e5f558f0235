/*
 * Lets an object supply its own JSON form, which JSONUtils.toJSON uses instead of converting it.
 */
package sg.vallavio.utils.json;

import org.json.JSONObject;

public interface IJSONifyableObject {
	JSONObject toJSON();
}
