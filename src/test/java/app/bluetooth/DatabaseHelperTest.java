/*
 * Checks that a round trip through the database keeps fields unset. The test creates the tables,
 * loads the seeded parameters, saves them back with one field changed and reloads them.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void seededParametersSavedBackKeepTheirMissingValuesMissing() {
        Application app = RuntimeEnvironment.getApplication();
        // The database directory has to exist before the tables can be created.
        new File(StoragePaths.getBasePath(app) + "rd_database").mkdirs();
        DatabaseCreator.createTables(app);
        SystemParams params = DatabaseHelper.loadSystemParams(app);
        // Only the marker is changed, so the device name and timezone stay as seeded and must come
        // back null.
        params.setIsMarker(1);
        DatabaseHelper.saveSystemParams(params, app);

        SystemParams saved = DatabaseHelper.loadSystemParams(app);
        assertEquals(1, saved.getIsMarker());
        assertNull(saved.getDeviceName());
        assertNull(saved.getTimezone());
    }
}
