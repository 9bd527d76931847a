/*
 * Tests reverse geocoding by Maps against a local Geocoder server loaded with three places and a
 * key. HostRoute maps the geocoding API host to that server's port and keystore, so Maps' own
 * HTTPS requests reach it, and the server's statuses list records each answer so request counts
 * can be checked. The tests cover the formatted address, the full and simple WOEID forms in their
 * direct and callback versions, the no-location, no-result and denied-key paths, and pure string
 * helpers for WOEID text, share links and map intents.
 */
package miveren.hlibs.android.location;

import static miveren.hlibs.java.Await.result;
import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;

import geocoder.Geocoder;
import miveren.hlibs.java.HostRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CompletableFuture;

/** Reverse geocoding against the geocoder stand-in, reached as the API's own host. */
@RunWith(RobolectricTestRunner.class)
// See NetTest: the stand-ins' certificate is trusted through the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapsTest {
    private static final String KEY = "test-key";
    private Geocoder geocoder;
    /**
     * Built with a location on the first place, which getFormatedAddress uses when given only a
     * callback.
     */
    private final Maps maps = new Maps(at(10.7769, 106.7009), KEY);

    @Before
    public void setUp() throws Exception {
        // Each place is latitude, longitude, formatted address, then components written as
        // "name=type,type"; the third place has an empty formatted address.
        geocoder = new Geocoder(KEY)
                .place(10.7769, 106.7009, "12 Le Loi, Ben Nghe, District 1, Ho Chi Minh City, Vietnam",
                        "12=street_number", "Le Loi=route", "Ben Nghe=political,sublocality,sublocality_level_1",
                        "District 1=administrative_area_level_2,political",
                        "Ho Chi Minh City=administrative_area_level_1,political", "Vietnam=country,political")
                .place(11.9404, 108.4583, "Blue House, Unnamed Road, Ward 5, Da Lat, Vietnam",
                        "Blue House=premise", "Unnamed Road=route", "Ward 5=political,sublocality,sublocality_level_1",
                        "Đà Lạt=locality,political", "Vietnam=country,political")
                .place(35.67, 139.76, "", "7=street_number", "Main St=route", "Block 4=sublocality,sublocality_level_4",
                        "Ginza=sublocality,sublocality_level_3", "Ward 5=sublocality,sublocality_level_1", "Japan=country")
                .start();
        // Runs after start(), once the server's port is known, and again for each test's new
        // server.
        HostRoute.to("maps.googleapis.com", geocoder.port(), geocoder.keystore, Geocoder.PASSWORD);
    }

    @After
    public void tearDown() {
        // Each test gets its own server, and with it a fresh statuses list.
        geocoder.stop();
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void addressesComeFromTheNearestPlace() throws Exception {
        assertEquals("12 Le Loi, Ben Nghe, District 1, Ho Chi Minh City, Vietnam", result(f -> maps.getFormatedAddress(f::complete)));

        // A point near but not on the first place resolves to that place.
        Maps.WOEIDAddress full = maps.getFullWOEID(at(10.78, 106.70));
        // WOEID text is the level-2 area, a comma, the level-1 area, a slash, then the country.
        assertEquals("District 1,Ho Chi Minh City/Vietnam", full.woeodAddress);
        assertEquals("12 Le Loi, Ben Nghe, District 1, Ho Chi Minh City, Vietnam", full.fullAddress);
        // The string form returns just the woeodAddress part of getFullWOEID.
        assertEquals("District 1,Ho Chi Minh City/Vietnam", maps.getFullWOEIDAddress(at(10.78, 106.70)));

        Maps.WOEIDAddress simple = maps.getSimpleWOEID(at(10.78, 106.70));
        assertEquals("District 1,Ho Chi Minh City/Vietnam", simple.woeodAddress);
        // The simple form joins street number, route and level-1 sublocality with ", ", leaving
        // the larger areas to the WOEID text.
        assertEquals("12, Le Loi, Ben Nghe", simple.fullAddress);
        // No level 1 or 2: the ward leads and the locality stands in; "Unnamed Road" is dropped.
        Maps.WOEIDAddress dalat = result(f -> maps.getSimpleWOEID(at(11.94, 108.45), f::complete));
        assertEquals("Ward 5,Đà Lạt/Vietnam", dalat.woeodAddress);
        // The premise comes first, then the ward.
        assertEquals("Blue House, Ward 5", dalat.fullAddress);
        // Each sublocality level has its own slot; a block does not take the route's.
        for (Maps.WOEIDAddress tokyo : new Maps.WOEIDAddress[]{maps.getSimpleWOEID(at(35.67, 139.76)),
                result(f -> maps.getSimpleWOEID(at(35.67, 139.76), f::complete))})
            assertEquals("7, Main St, Ginza, Ward 5", tokyo.fullAddress);
    }

    @Test
    public void noLocationAndNoResultTakeTheirOwnPaths() throws Exception {
        CompletableFuture<String> none = new CompletableFuture<>();
        // With no location the callback runs at once with an empty result and sends no request;
        // getNow's fallback would show if it had not been called.
        new Maps(KEY).getFormatedAddress(none::complete);
        assertEquals("", none.getNow("not called"));

        Location sea = at(0, 0);
        // (0, 0) matches no place: the direct forms give null, and the string form gives an empty
        // one.
        assertNull(maps.getFullWOEID(sea));
        assertEquals("", maps.getFullWOEIDAddress(sea));
        assertNull(maps.getSimpleWOEID(sea));
        assertNull(result(f -> maps.getSimpleWOEID(sea, f::complete)));
        // A wrong key is denied: no results either.
        assertNull(new Maps(KEY + "x").getFullWOEID(at(10.7769, 106.7009)));
        // Four lookups at (0, 0) answered ZERO_RESULTS and the wrong key REQUEST_DENIED; the
        // key-only Maps above sent nothing.
        assertEquals("[ZERO_RESULTS, ZERO_RESULTS, ZERO_RESULTS, ZERO_RESULTS, REQUEST_DENIED]", geocoder.statuses.toString());
    }

    @Test
    public void woeidHelpersAndShareLinks() {
        // The first area is the text before the comma, or before the slash when there is no comma.
        assertEquals("A", Maps.getProFromWOEID("A,B/C"));
        assertEquals("B", Maps.getProFromWOEID("B/C"));
        assertEquals("B", Maps.getAddressCityFromWOEID("A,B/C"));
        // Everything from the slash on is cut; text without a slash is returned as it is.
        assertEquals("A,B", Maps.getNoCountryFromWOEID("A,B/C"));
        assertEquals("A,B", Maps.getNoCountryFromWOEID("A,B"));

        // Arguments are longitude then latitude, while the link puts latitude first: ("106.6",
        // "10.7") gives "10.7,106.6".
        assertEquals("https://www.google.com/maps/search/10.7,106.6", Maps.getShareGoogleMapLink("106.6", "10.7"));
        assertEquals("https://www.google.com/maps/search/A,B/C", Maps.getShareGoogleMapLink("A,B/C"));
        // When coordinates are given they win over the WOEID text.
        assertEquals("https://www.google.com/maps/search/10.7,106.6", Maps.getShareGoogleMapLink("106.6", "10.7", "A,B/C"));
        Intent map = Maps.getMapIntent("106.6", "10.7");
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/search/10.7,106.6", map.getDataString());
        assertEquals("https://www.google.com/maps/search/A,B/C", Maps.getMapIntent("A,B/C").getDataString());
        assertEquals("geo:10.7,106.6", Maps.getShareGeoIntent("106.6", "10.7", "A,B/C").getDataString());
        // Without coordinates the geo URI uses 0,0 and queries the text.
        assertEquals("geo:0,0?q=A,B/C", Maps.getShareGeoIntent("A,B/C").getDataString());
    }
}
