/*
 * Reads university and high_school from a JSON object, and a missing key leaves its field null.
 */
package app.profile;

import org.json.JSONObject;

public class EducationParser {
    public String university;
    public String highSchool;

    public static EducationParser fromJson(JSONObject data) {
        EducationParser parser = new EducationParser();
        parser.university = data.optString("university", null);
        parser.highSchool = data.optString("high_school", null);
        return parser;
    }
}
