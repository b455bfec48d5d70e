/*
 * Stand-in for the JSR-135 Manager, put before MicroEmulator's (which returns null for the
 * camera and for MP3): it hands out the phone's camera and speaker stand-ins of DevicePlayer.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class Manager {

    // The camera: its frames are the files of the folder named by the system property camera.frames
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.equals("capture://video")) {
            throw new MediaException("No player for " + locator);
        }
        String folder = System.getProperty("camera.frames");
        File[] frames = folder == null ? null : new File(folder).listFiles();
        if (frames == null || frames.length == 0) {
            throw new MediaException("Cannot open the camera: no frames in " + folder);
        }
        Arrays.sort(frames);
        return new DevicePlayer("video", frames, null);
    }

    // The speaker
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null stream throws IOException here, whereas the JSR-135 Manager throws
        // IllegalArgumentException.
        if (stream == null) {
            throw new IOException("No " + type + " stream");
        }
        return new DevicePlayer(type, null, stream);
    }
}
