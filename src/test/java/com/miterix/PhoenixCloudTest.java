package com.miterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PhoenixCloudTest {

    @After
    public void tearDown() {
        PhoenixLaunch.server.stop();
    }

    @Test
    public void eventReachesServerWithAttributesDimensionsAndSession() throws Exception {
        PhoenixLaunch.launch();
        PhoenixCloud.setDimension("coin_bal", 120);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("song", "Canon");
        attributes.put("stars", 3);

        PhoenixCloud.logEvent("level_end", attributes);

        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("level_end"), 15000);
        assertNotNull(log);
        assertEquals("e", log.get("type").getAsString());
        assertEquals("Canon", log.getAsJsonObject("custom").get("song").getAsString());
        assertEquals(3, log.getAsJsonObject("custom").get("stars").getAsInt());
        assertEquals(120, log.getAsJsonObject("custom_dimensions").get("coin_bal").getAsInt());
        assertEquals(PhoenixCloud.getThisSession().ID, log.get("session_uuid").getAsString());
        assertEquals(PhoenixLaunch.ANDROID_ID, log.get("device_uuid").getAsString());
        assertEquals("Enabled (prominent)", log.get("push_status").getAsString());
        System.out.println("LOG " + log);
    }
}
