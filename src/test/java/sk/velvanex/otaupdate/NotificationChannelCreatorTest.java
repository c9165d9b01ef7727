/*
 * Registers a channel built by NotificationChannelCreator.createChannel with the application's
 * NotificationManager under Robolectric, then looks it up by id and checks that the id, name and
 * importance come back as passed.
 */
package sk.velvanex.otaupdate;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelCreatorTest {
    @Test
    public void createdChannelIsRegisteredAndReadBack() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(NotificationChannelCreator.createChannel(
                "ota_update", "OTA update", NotificationManager.IMPORTANCE_LOW));

        // Reading back through the manager rather than the created object shows the channel was
        // actually registered under that id.
        NotificationChannel channel = manager.getNotificationChannel("ota_update");
        assertEquals("ota_update", channel.getId());
        assertEquals("OTA update", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }
}
