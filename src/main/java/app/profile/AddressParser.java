/*
 * Reads an address object from JSON into five string fields, and a missing key leaves its field
 * null instead of an empty string.
 */
package app.profile;

import org.json.JSONObject;

public class AddressParser {
    public String countryCode;
    public String address;
    public String cityTown;
    public String zipCode;
    public String neighborhood;

    public static AddressParser fromJson(JSONObject data) {
        AddressParser parser = new AddressParser();
        parser.countryCode = data.optString("country_code", null);
        parser.address = data.optString("address", null);
        parser.cityTown = data.optString("city_town", null);
        parser.zipCode = data.optString("zip_code", null);
        parser.neighborhood = data.optString("neighborhood", null);
        return parser;
    }
}
