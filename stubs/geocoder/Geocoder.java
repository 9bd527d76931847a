// Stand-in for Google's Geocoding API (https://maps.googleapis.com/maps/api/geocode/json), the
// reverse geocoding that miveren.hlibs.android.location.Maps asks for. HTTPS on 127.0.0.1 only.
// Run (after mvn test-compile): java -cp target/test-classes geocoder.Geocoder <key> <places file>,
// one place a line:
//   lat;lng;formatted address;long name=type,type;long name=type,...
// In a test: new Geocoder(key).place(...).start(), stop().
package geocoder;

import updateserver.UpdateServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Answers "/maps/api/geocode/json?latlng=<lat>,<lng>&key=<key>" (any method) with the API's JSON:
 * the place nearest to the point, within 20 km, as results[0] with its formatted_address and
 * address_components (long_name, short_name, types), status "OK"; "ZERO_RESULTS" and no results
 * when no place is that near; "REQUEST_DENIED" with an error_message when the key is not the one
 * it was given; "INVALID_REQUEST" when latlng is missing or unreadable.
 */
public class Geocoder {
    public static final String PASSWORD = UpdateServer.PASSWORD;
    private static final double NEAR_KM = 20;

    private static class Place {
        final double lat, lng;
        final String formatted;
        final String[] components;

        Place(double lat, double lng, String formatted, String[] components) {
            this.lat = lat;
            this.lng = lng;
            this.formatted = formatted;
            this.components = components;
        }
    }

    /** The status of each answer given, in order. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    /** PKCS12 key store (password PASSWORD) holding the certificate the server shows. */
    public final File keystore;
    private final String key;
    private final List<Place> places = new ArrayList<>();
    private final HttpsServer server;

    /** The key store comes from the system property "stubs.keystore", or keytool makes one. */
    public Geocoder(String key) throws Exception {
        this.key = key;
        this.keystore = UpdateServer.selfSigned();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setHttpsConfigurator(UpdateServer.tls(keystore));
        server.createContext("/maps/api/geocode/json", this::answer);
    }

    public static void main(String[] args) throws Exception {
        Geocoder geocoder = new Geocoder(args[0]);
        for (String line : Files.readAllLines(new File(args[1]).toPath())) {
            String[] f = line.split(";");
            if (f.length >= 3)
                geocoder.place(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f[2], Arrays.copyOfRange(f, 3, f.length));
        }
        geocoder.start();
        System.out.println("Geocoder on https://127.0.0.1:" + geocoder.port() + "/maps/api/geocode/json (certificate in " + geocoder.keystore + ")");
    }

    /** Each component is "long name=type,type", e.g. "Vietnam=country,political". */
    public Geocoder place(double lat, double lng, String formatted, String... components) {
        places.add(new Place(lat, lng, formatted, components));
        return this;
    }

    public Geocoder start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String latlng = null, given = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("latlng")) latlng = value;
            if (kv[0].equals("key")) given = value;
        }
        String json;
        if (!key.equals(given)) {
            json = "{\"error_message\":\"The provided API key is invalid.\",\"results\":[],\"status\":\"REQUEST_DENIED\"}";
        } else if (latlng == null || !latlng.matches("-?[0-9.]+,-?[0-9.]+")) {
            json = "{\"error_message\":\"Invalid request. Invalid 'latlng' parameter.\",\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        } else {
            String[] ll = latlng.split(",");
            Place nearest = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            // At most one result is given; the real API usually lists several, from street address
            // up to country.
            json = nearest == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}" : "{\"results\":[" + result(nearest) + "],\"status\":\"OK\"}";
        }
        statuses.add(json.replaceAll(".*\"status\":\"(\\w+)\".*", "$1"));
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestKm = NEAR_KM;
        for (Place p : places) {
            double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    private static String result(Place p) {
        StringBuilder sb = new StringBuilder("{\"address_components\":[");
        for (int i = 0; i < p.components.length; i++) {
            String[] c = p.components[i].split("=", 2);
            // short_name repeats long_name; the real API often gives an abbreviation there, such
            // as a country code.
            sb.append(i == 0 ? "" : ",").append("{\"long_name\":").append(quote(c[0]))
                    .append(",\"short_name\":").append(quote(c[0])).append(",\"types\":[");
            String[] types = c.length > 1 ? c[1].split(",") : new String[0];
            for (int t = 0; t < types.length; t++) sb.append(t == 0 ? "" : ",").append(quote(types[t]));
            sb.append("]}");
        }
        // Every result is typed street_address and its geometry holds only a location; the real
        // API adds location_type and viewport.
        return sb.append("],\"formatted_address\":").append(quote(p.formatted))
                .append(",\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":").append(p.lng)
                .append("}},\"types\":[\"street_address\"]}").toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
