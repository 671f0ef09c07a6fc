/*
 * Starts the app through PhoenixLaunch, waits for the GeoIP lookup, then logs an event and checks
 * that the uploaded log carries the build fields, language, advertising id, install id and the
 * country the server reported. tearDown calls PhoenixLaunch.finish, so each test starts from its
 * own launch.
 */
package com.cynovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import com.alvolor.shared.analytics.KaPhoenix;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;
import com.miterix.PhoenixLaunch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @After
    public void tearDown() {
        PhoenixLaunch.finish();
    }

    @Test
    public void logsCarryDevicePropertiesAndCountryFromGeoIp() throws Exception {
        PhoenixLaunch.launch();
        // Waits up to 10 s for a first GeoIP fetch, since a last-fetch time of zero means none has
        // finished yet; the country asserted below comes from that fetch.
        long end = System.currentTimeMillis() + 10000;
        while (DeviceInfo.GeoIP.getLastFetchedAt() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        KaPhoenix.logEvent("probe", new HashMap<>(), new HashMap<>());

        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("probe"), 15000);
        assertNotNull(log);
        // The country the server gave for the first query it received. The log must carry it
        // lowercased, while the GeoIP cache keeps it as returned.
        String country = PhoenixLaunch.server.countryOf(PhoenixLaunch.server.countryQueries.get(0));
        assertEquals(country.toLowerCase(Locale.US), log.get("country").getAsString());
        assertEquals(country, DeviceInfo.GeoIP.getCachedValue());
        assertEquals(Build.MANUFACTURER, log.get("brand").getAsString());
        assertEquals(Build.MODEL, log.get("model").getAsString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), log.get("os_ver").getAsString());
        assertEquals(Locale.getDefault().getLanguage(), log.get("language").getAsString());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(PhoenixLaunch.app).getId(), log.get("advertising_id").getAsString());
        assertEquals(DeviceInfo.getInstallUDID(), log.get("install_uuid").getAsString());
    }
}
