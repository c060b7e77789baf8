/*
 * Checks that SpyderUtils.parseDevice maps a device JSON object onto SystemParams and returns null
 * when a field is absent.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth.SystemParams;

@RunWith(RobolectricTestRunner.class)
public class SpyderUtilsTest {

    @Test
    public void parseDeviceReadsEveryFieldAndRefusesAMissingOne() throws Exception {
        // Every field that parseDevice reads is present here.
        JSONObject json = new JSONObject("{\"devicename\":\"SPY-1\",\"_spyder\":\"s\",\"is_marker\":\"1\","
                + "\"timezone\":\"UTC\",\"update_datetime\":\"2026-01-01\",\"update_offset\":5,"
                + "\"update_status\":1,\"upload_log_status\":0,\"ipaddress\":\"staging.example\",\"port\":443}");
        SystemParams params = SpyderUtils.parseDevice(json, RuntimeEnvironment.getApplication());
        assertEquals("SPY-1", params.getDeviceName());
        // is_marker is given as the string "1" and comes back as the int 1.
        assertEquals(1, params.getIsMarker());
        assertEquals(443, params.getPort());
        assertEquals("staging.example", params.getIpAddress());

        // Removing only the port makes the whole parse return null rather than an object with a
        // missing value.
        json.remove("port");
        assertNull(SpyderUtils.parseDevice(json, RuntimeEnvironment.getApplication()));
    }
}
