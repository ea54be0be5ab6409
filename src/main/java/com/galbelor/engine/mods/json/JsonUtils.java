/*
 * Creates Jackson streaming parsers from a path, a URL or a string, and scans a parser's tokens.
 * The scans list field, object or array names, fetch the first value of a named field, or flatten
 * the first object or array with a given name into a vector of strings. Each scan reads forward
 * from the parser's current position and leaves it wherever it stopped, so one parser serves one
 * scan. Closing the parser is left to the caller, as JsonObjectChangeTask does.
 */
package com.galbelor.engine.mods.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class JsonUtils {

	/**
	 * Treats the string as a local path only when it names an existing regular file, and otherwise
	 * tries it as a URL. It returns null when both fail, for example for a missing file whose path
	 * is not a valid URL.
	 */
	public JsonParser getJsonParser(String jsonFilepath) {
		JsonParser jsonParser = getLocalFileParser(jsonFilepath);
		if (jsonParser == null) {
			jsonParser = getUrlParser(jsonFilepath);
		}
		return jsonParser;
	}

	public JsonParser getJsonStringParser(String jsonResponse)
			throws IOException {
		return new JsonFactory().createParser(jsonResponse);
	}

	private JsonParser getLocalFileParser(String jsonFilepath) {
		JsonParser jsonParser = null;
		try {
			File file = new File(jsonFilepath);

			if (file.exists() && file.isFile()) {
				JsonFactory jsonFactory = new JsonFactory();
				jsonParser = jsonFactory.createParser(new File(jsonFilepath));
			}
		} catch (Exception ex) {
			Log.debug(ex);
		}
		return jsonParser;

	}

	private JsonParser getUrlParser(String jsonFilepath) {
		JsonParser jsonParser = null;
		try {
			jsonParser = new JsonFactory().createParser(
					new URL(jsonFilepath));
		} catch (Exception ex) {
			Log.debug(ex);
		}
		return jsonParser;
	}

	/**
	 * Reads to the end of the document and keeps every non-empty field name at any depth,
	 * duplicates included. An exception ends the scan, and the names collected so far are
	 * returned.
	 */
	public ArrayList getFieldNames(JsonParser jsonParser) {
		ArrayList<String> fieldNames = new ArrayList<String>();

		try {

			while (jsonParser.nextToken() != null) {
				if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
					String fieldName = jsonParser.getCurrentName();
					if (fieldName != null && fieldName.length() > 0) {
						fieldNames.add(fieldName);
					}
				}

			}

		} catch (Exception ex) {
			Log.debug(ex);
		}
		return fieldNames;
	}

	/**
	 * At START_OBJECT the current name is the field the object belongs to, so only objects that
	 * are field values are listed. The root object and array elements have no name and are
	 * skipped.
	 */
	public ArrayList getObjectNames(JsonParser jsonParser) {
		ArrayList<String> objectNames = new ArrayList<String>();

		try {

			while (jsonParser.nextToken() != null) {
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					String objectName = jsonParser.getCurrentName();
					if (objectName != null && objectName.length() > 0) {
						objectNames.add(objectName);
					}
				}

			}

		} catch (Exception ex) {
			Log.debug(ex);
		}
		return objectNames;
	}

	public ArrayList getArrayNames(JsonParser jsonParser) {
		ArrayList<String> arrayNames = new ArrayList<String>();

		try {

			while (jsonParser.nextToken() != null) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					String arrayName = jsonParser.getCurrentName();
					if (arrayName != null && arrayName.length() > 0) {
						arrayNames.add(arrayName);
					}
				}

			}

		} catch (Exception ex) {
			Log.debug(ex);
		}
		return arrayNames;
	}

	/**
	 * Returns the text of the token that follows the first field with this name at any depth. For
	 * an object or array value that text is just "{" or "[". Returns an empty string when no such
	 * field exists.
	 */
	public String getJSONFieldValue(JsonParser jsonParser, String name)
			throws IOException, JsonParseException {
		String fieldValue = "";

		while (jsonParser.nextToken() != null) {
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY
					|| jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
				continue;
			} else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT
					|| jsonParser.getCurrentToken() == JsonToken.END_OBJECT) {
				continue;
			} else if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
				String fieldName = jsonParser.getCurrentName();
				if (fieldName != null && fieldName.equals(name)) {
					jsonParser.nextToken(); // move to value, or
											// START_OBJECT/START_ARRAY
					fieldValue = jsonParser.getText();
					break;
				}
			} else if (jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_STRING
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT // Float,
																					// like: 123.55
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {

				continue;
			}

		}

		return fieldValue;

	}

	/**
	 * Flattens the first object named name into field names and value texts in document order. For
	 * {"a":{"x":1,"y":{"z":true}}} with name "a", the result is [x, 1, y, {, z, true]. It is empty
	 * when no object with that name exists.
	 */
	public Vector<String> getObjectContent(JsonParser jsonParser, String name)
			throws IOException, JsonParseException {
		Vector<String> objectContent = new Vector<String>();
		String val = "";
		String fieldName = "";
		int objectFound = 0;

		while (jsonParser.nextToken() != null) {
			// Arrays are not counted, so their scalar elements inside a match are added by the
			// value branch below.
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY
					|| jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
				continue;
			} else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				// A FIELD_NAME outside a match does not advance the parser, so the object value
				// that follows still carries its field name when it arrives here and can be
				// matched.
				fieldName = jsonParser.getCurrentName();
				if (fieldName != null && fieldName.equals(name)) {
					objectFound++;
				} else if (objectFound > 0) {
					objectFound++;
				}

			} else if (jsonParser.getCurrentToken() == JsonToken.END_OBJECT) {
				// After a match, every START_OBJECT (also a field's object value) raises the count
				// and every END_OBJECT lowers it. Reading stops when the count returns to zero.
				if (objectFound > 0) {
					objectFound--;
					if (objectFound == 0){
						break; //break out of loop if we've found the object and reached the end of it. 
					}
				}

			} else if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
				if (objectFound > 0) {
					fieldName = jsonParser.getCurrentName();
					objectContent.add(fieldName); //add field name in case its relevant to determining a change.
					if (fieldName != null){
						jsonParser.nextToken(); // move to value
						// The nested START_OBJECT is consumed by this nextToken and never reaches
						// the branch above, so the depth is raised here and "{" is stored as the
						// value.
						if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) objectFound++;
						val = jsonParser.getText();
						objectContent.add(val);
					}
				}
			} else if (jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_STRING
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT // Float,
																					// like: 123.55
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {

				if (objectFound > 0) {
					val = jsonParser.getText();
					objectContent.add(val);
				}
			}

		}
		return objectContent;

	}

	
	/**
	 * Works like getObjectContent but counts array nesting instead of object nesting. For
	 * {"list":[1,{"k":"v"},[2]]} with name "list", the result is [1, k, v, 2]. The inner array
	 * raises the depth to 2 and its END_ARRAY lowers it back to 1.
	 */
	public Vector<String> getArrayContent(JsonParser jsonParser, String name)
			throws IOException, JsonParseException {

		
		String val;
		String fieldName;
		int arrayStarted = 0;
		Vector<String> arrayContent = new Vector<String>(); 

		while (jsonParser.nextToken() != null) {
			if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
				fieldName = jsonParser.getCurrentName();
				if (fieldName != null && fieldName.equals(name)) {
					arrayStarted++;
				} else if (arrayStarted > 0) {
					arrayStarted++;
				}
			} else if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
				if (arrayStarted > 0) {
					arrayStarted--;
					if (arrayStarted == 0){
						break; //break out of loop if we've found the array and reached the end of it. 
					}
				}
			} else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT
					|| jsonParser.getCurrentToken() == JsonToken.END_OBJECT) {
				// Objects are not counted, but their fields and values inside a match are still
				// added by the branches below.
				continue;
			} else if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
				if (arrayStarted > 0) {
					fieldName = jsonParser.getCurrentName();
					arrayContent.add(fieldName); //add fieldname in case its relevant to determining a change. 
					if (fieldName != null){
						jsonParser.nextToken(); // move to value to extract value text
						// This START_ARRAY is consumed here rather than by the first branch, so
						// the depth is raised here and "[" is stored as the value.
						if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) arrayStarted++;
						val = jsonParser.getText();
						arrayContent.add(val);
					}
				}
			} else if (jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_STRING
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT // Float,
																					// like: 123.55
					|| jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {

				if (arrayStarted > 0) {
					val = jsonParser.getText();
					arrayContent.add(val);
				}
			}
		}

		return arrayContent;

	}

}
