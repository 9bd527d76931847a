/*
 * Builds map links and geo intents from coordinates or a region string, and turns a Location into
 * region and address text by querying the Google Geocoding API with the key given to the
 * constructor. Region strings take the form "[level2,]level1/country", built from the
 * address_components of the first geocoding result. The static get...FromWOEID helpers cut pieces
 * back out of that form. Some methods parse the value Net.getString returns, while others hand Net
 * a lambda that receives the response. Only the one-argument getFormatedAddress reads the stored
 * location, and every geocoding URL carries the stored key.
 */
package miveren.hlibs.android.location;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;


import miveren.hlibs.java.A;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import org.json.JSONArray;
import org.json.JSONObject;

public class Maps {

    /**
     * Pairs a region string with a readable address; as a non-static inner class it can only be
     * created through a Maps instance, which is why only the instance methods below build it.
     */
    public class WOEIDAddress {
        public String woeodAddress, fullAddress;

        public WOEIDAddress(String woeodAddress, String fullAddress) {
            this.woeodAddress = woeodAddress;
            this.fullAddress = fullAddress;
        }
    }

    /**
     * Null when the one-argument constructor is used, in which case getFormatedAddress(callback)
     * answers "" straight away.
     */
    private final Location location;
    /**
     * Appended as the key parameter of every geocoding request URL.
     */
    private final String map_api;

    public Maps(String map_api) {
        this(null, map_api);
    }

    public Maps(Location location, String map_api) {
        this.location = location;
        this.map_api = map_api;
    }

    /**
     * Keeps the text before the first "/", then, if that has a comma, the piece after the first
     * comma; a string without "/" comes back whole. Example: "A,B/C" gives "B", and "B/C" gives
     * "B".
     */
    public static String getAddressCityFromWOEID(String woeid) {
        if (woeid.contains("/")) {
            woeid = woeid.split("/")[0];
            if (woeid.contains(",")) {
                woeid = woeid.split(",")[1];
            }
        }
        return woeid;
    }

    public static Intent getMapIntent(String lon, String lat) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(lon, lat)));
    }

    /**
     * The address is passed on as the text query, so it only matters when lon or lat is empty.
     */
    public static Intent getMapIntent(String lon, String lat, String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(lon, lat, address)));
    }

    /**
     * Empty coordinates are passed on, which forces the search-by-text branch.
     */
    public static Intent getMapIntent(String woeid) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(woeid)));
    }

    /**
     * Drops everything from the first "/" on, so "A,B/C" gives "A,B"; a string without "/" comes
     * back unchanged.
     */
    public static String getNoCountryFromWOEID(String woeid) {
        if (woeid.contains("/"))
            woeid = woeid.split("/")[0];
        return woeid;
    }

    /**
     * Same cut as getAddressCityFromWOEID but keeps the piece before the first comma: "A,B/C"
     * gives "A", while "B/C" gives "B" because there is no comma.
     */
    public static String getProFromWOEID(String woeid) {
        if (woeid.contains("/")) {
            woeid = woeid.split("/")[0];
            if (woeid.contains(",")) {
                woeid = woeid.split(",")[0];
            }
        }
        return woeid;
    }

    public static Intent getShareGeoIntent(String woeid) {
        // Empty coordinates make getShareGeoIntent fall back to the text query form.
        return getShareGeoIntent("", "", woeid);
    }

    public static Intent getShareGeoIntent(String lon, String lat, String woeid) {
        // Either coordinate being empty selects the geo:0,0?q= text search; otherwise the URI
        // lists lat before lon even though lon is the first parameter. Example: lon "2", lat "48"
        // gives geo:48,2.
        if (lon.equals("") || lat.equals(""))
            return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + woeid));
        else
            return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon));
    }

    public static String getShareGoogleMapLink(String lon, String lat) {
        // Latitude comes first in the URL, matching the geo URI order.
        return "https://www.google.com/maps/search/" + lat + "," + lon;
    }

    public static String getShareGoogleMapLink(String woeid) {
        return getShareGoogleMapLink("", "", woeid);
    }

    public static String getShareGoogleMapLink(String lon, String lat, String woeid) {
        // Same choice as getShareGeoIntent: a missing coordinate switches to searching the text
        // instead of a point.
        if (lon.equals("") || lat.equals(""))
            return "https://www.google.com/maps/search/" + woeid;
        else
            return "https://www.google.com/maps/search/" + lat + "," + lon;
    }

    /**
     * Uses the location stored by the constructor, so a Maps built without one answers "".
     */
    public void getFormatedAddress(A<String> callback) {
        getFormatedAddress(location, callback);
    }

    /**
     * Parses the string returned by the two-argument Net.getString and returns null when there are
     * no results; otherwise it pairs the first result's formatted_address with a region string
     * built from its components.
     */
    public WOEIDAddress getFullWOEID(Location location) {
        JSONArray j_results = JSON.getJA(JSON.getJO(
                Net.getString("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + map_api, null)
        ), "results");
        WOEIDAddress woeidAddress = null;
        String woeid = "";
        String _formatted_address = "";
        if (j_results.length() > 0) {
            _formatted_address = JSON.getString(JSON.getJO_A(j_results, 0), "formatted_address");
        }
        if (j_results.length() > 0) {
            JSONArray j_add = JSON.getJA(JSON.getJO_A(j_results, 0), "address_components");
            final String[] administrative_area_levels = new String[]{"", "", ""};
            JSONObject jo_address_component;
            for (int i = 0; i < j_add.length(); i++) {
                jo_address_component = JSON.getJO(j_add, i);
                // The types array is turned into its JSON text and substring-matched, so a
                // component with several types can fill several slots, and a later component of
                // the same type overwrites an earlier one.
                final String type = JSON.getJA(jo_address_component, "types").toString();
                if (type.contains("administrative_area_level_2")) {
                    administrative_area_levels[0] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("administrative_area_level_1")) {
                    administrative_area_levels[1] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("country")) {
                    administrative_area_levels[2] = JSON.getString(jo_address_component, "long_name");
                }
            }
            // The level2 part and its comma appear only when found, but level1 and country are
            // always joined by "/", even if empty. Example: level2 "", level1 "B", country "C"
            // gives "B/C"; nothing found gives "/".
            woeid += ("".equals(administrative_area_levels[0]) ? "" : administrative_area_levels[0] + ",")
                    + administrative_area_levels[1] + "/" + administrative_area_levels[2];
            woeidAddress = new WOEIDAddress(woeid, _formatted_address);
        }
        return woeidAddress;
    }

    /**
     * Same parsing as getFullWOEID but returns only the region string, or "" when there are no
     * results.
     */
    public String getFullWOEIDAddress(Location location) {
        JSONArray j_results = JSON.getJA(JSON.getJO(
                Net.getString("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + map_api, null)
        ), "results");
        String woeid = "";
        if (j_results.length() > 0) {
            JSONArray j_add = JSON.getJA(JSON.getJO_A(j_results, 0), "address_components");
            final String[] administrative_area_levels = new String[]{"", "", ""};
            JSONObject jo_address_component;
            for (int i = 0; i < j_add.length(); i++) {
                jo_address_component = JSON.getJO(j_add, i);
                final String type = JSON.getJA(jo_address_component, "types").toString();
                if (type.contains("administrative_area_level_2")) {
                    administrative_area_levels[0] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("administrative_area_level_1")) {
                    administrative_area_levels[1] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("country")) {
                    administrative_area_levels[2] = JSON.getString(jo_address_component, "long_name");
                }
            }
            woeid += ("".equals(administrative_area_levels[0]) ? "" : administrative_area_levels[0] + ",")
                    + administrative_area_levels[1] + "/" + administrative_area_levels[2];
        }
        return woeid;
    }

    /**
     * A null location answers "" at once; otherwise the lambda parses the response, and when there
     * are no results the callback is never called. A null callback is skipped in both paths.
     */
    public void getFormatedAddress(Location location, A<String> callback) {
        if (location == null) {
            if (callback != null) callback.a("");
            return;
        }
        Net.getString("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + map_api, null, jo -> {
            JSONArray j_results = JSON.getJA(JSON.getJO(jo), "results");
            if (j_results.length() > 0) {
                String _formatted_address = JSON.getString(JSON.getJO_A(j_results, 0), "formatted_address");
                if (callback != null) callback.a(_formatted_address);
            }
        });
    }

    /**
     * A null location returns without calling the callback; an empty result list calls it with
     * null. The callback is invoked without a null check, so it must not be null.
     */
    public void getSimpleWOEID(Location location, A<WOEIDAddress> callback) {
        if (location == null) {
            return;
        }
        Net.getString("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + map_api, null, jo -> {
            JSONArray j_results = JSON.getJA(JSON.getJO(jo), "results");
            if (j_results.length() > 0) {
                JSONArray j_add = JSON.getJA(JSON.getJO_A(j_results, 0), "address_components");
                String woeid = "";
                String _formatted_address = "";
                final String[] administrative_area_levels = new String[]{"", "", ""};
                // Slot 0 holds the number or premise, 1 the route (or sublocality_level_4 when
                // there is none), 2 sublocality_level_3, 3 sublocality_level_2 and 4
                // sublocality_level_1.
                final String[] street = new String[]{"", "", "", "", ""};
                JSONObject jo_address_component;
                String locality = "";
                for (int i = 0; i < j_add.length(); i++) {
                    jo_address_component = JSON.getJO(j_add, i);
                    final String type = JSON.getJA(jo_address_component, "types").toString();
                    if (type.contains("administrative_area_level_2")) {
                        administrative_area_levels[0] = JSON.getString(jo_address_component, "long_name");
                    }
                    // street_number and premise share slot 0, so whichever such component comes
                    // later in the array wins.
                    if (type.contains("street_number")) {
                        street[0] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("premise")) {
                        street[0] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("route")) {
                        street[1] = JSON.getString(jo_address_component, "long_name");
                        // Clearing "Unnamed Road" leaves slot 1 empty, so a sublocality_level_4
                        // component later in the array can fill it.
                        if ("Unnamed Road".equals(street[1])) {
                            street[1] = "";
                        }
                    }
                    // Fills slot 1 only if it is empty at this point in the loop, so a route
                    // component appearing after it still overwrites it.
                    if (type.contains("sublocality_level_4") && "".equals(street[1])) {
                        street[1] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("sublocality_level_3")) {
                        street[2] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("sublocality_level_2")) {
                        street[3] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("sublocality_level_1")) {
                        street[4] = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("administrative_area_level_1")) {
                        administrative_area_levels[1] = JSON.getString(jo_address_component, "long_name");
                    }
                    // Matched with its quotes because the check runs on the array's JSON text, and
                    // a bare "locality" would also match the sublocality types.
                    if (type.contains("\"locality\"")) {
                        locality = JSON.getString(jo_address_component, "long_name");
                    }
                    if (type.contains("country")) {
                        administrative_area_levels[2] = JSON.getString(jo_address_component, "long_name");
                    }
                }
                // The locality stands in for level1 when no administrative_area_level_1 component
                // was found.
                if ("".equals(administrative_area_levels[1]))
                    administrative_area_levels[1] = locality;
                // The prefix is level2, else sublocality_level_1, else nothing. Example: level2
                // "", slot 4 "X", level1 empty so locality "L" is used, country "C" gives "X,L/C".
                woeid += (!"".equals(administrative_area_levels[0]) ? administrative_area_levels[0] + "," : !"".equals(street[4]) ? street[4] + "," : "")
                        + administrative_area_levels[1] + "/" + administrative_area_levels[2];
                // Joins slots 0 to 3 with ", ", skipping empty ones, then appends slot 4 as is.
                // Example: "12", "Main St", "", "", "Centre" gives "12, Main St, Centre".
                _formatted_address = ("".equals(street[0]) ? "" : street[0] + ", ")
                        + ("".equals(street[1]) ? "" : street[1] + ", ")
                        + ("".equals(street[2]) ? "" : street[2] + ", ")
                        + ("".equals(street[3]) ? "" : street[3] + ", ") + street[4];
                callback.a(new WOEIDAddress(woeid, _formatted_address));
            } else {
                callback.a(null);
            }
        });
    }

    /**
     * Same parsing as the callback version but on the returned response string, giving null when
     * there are no results; _location must not be null since its coordinates are read without a
     * check.
     */
    public WOEIDAddress getSimpleWOEID(Location _location) {
        JSONArray j_results = JSON.getJA(JSON.getJO(
                Net.getString("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + _location.getLatitude() + "," + _location.getLongitude() + "&key=" + map_api, null)
        ), "results");
        WOEIDAddress woeidAddress = null;
        if (j_results.length() > 0) {
            JSONArray j_add = JSON.getJA(JSON.getJO_A(j_results, 0), "address_components");
            String woeid = "";
            String _formatted_address = "";
            final String[] administrative_area_levels = new String[]{"", "", ""};
            // Same slot layout as the street array in the callback version of getSimpleWOEID.
            final String[] street = new String[]{"", "", "", "", ""};
            JSONObject jo_address_component;
            String locality = "";
            for (int i = 0; i < j_add.length(); i++) {
                jo_address_component = JSON.getJO(j_add, i);
                final String type = JSON.getJA(jo_address_component, "types").toString();
                if (type.contains("administrative_area_level_2")) {
                    administrative_area_levels[0] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("street_number")) {
                    street[0] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("premise")) {
                    street[0] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("route")) {
                    street[1] = JSON.getString(jo_address_component, "long_name");
                    if ("Unnamed Road".equals(street[1])) {
                        street[1] = "";
                    }
                }
                if (type.contains("sublocality_level_4") && "".equals(street[1])) {
                    street[1] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("sublocality_level_3")) {
                    street[2] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("sublocality_level_2")) {
                    street[3] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("sublocality_level_1")) {
                    street[4] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("administrative_area_level_1")) {
                    administrative_area_levels[1] = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("\"locality\"")) {
                    locality = JSON.getString(jo_address_component, "long_name");
                }
                if (type.contains("country")) {
                    administrative_area_levels[2] = JSON.getString(jo_address_component, "long_name");
                }
            }
            if ("".equals(administrative_area_levels[1]))
                administrative_area_levels[1] = locality;
            woeid += (!"".equals(administrative_area_levels[0]) ? administrative_area_levels[0] + "," : !"".equals(street[4]) ? street[4] + "," : "")
                    + administrative_area_levels[1] + "/" + administrative_area_levels[2];
            _formatted_address =
                    ("".equals(street[0]) ? "" : street[0] + ", ")
                            + ("".equals(street[1]) ? "" : street[1] + ", ")
                            + ("".equals(street[2]) ? "" : street[2] + ", ")
                            + ("".equals(street[3]) ? "" : street[3] + ", ") + street[4];
            woeidAddress = new WOEIDAddress(woeid, _formatted_address);
        }
        return woeidAddress;
    }
}
