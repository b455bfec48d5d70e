/*
 * Stand-in for the phone's camera and speaker, which MicroEmulator 2.0.4 does not have.
 * The camera (frames set) gives the next frame file, in name order and round again, as its
 * snapshot. The speaker (stream set) reads its sound when prefetched and, instead of playing
 * it, prints one line saying that it plays.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;

class DevicePlayer implements Player, VideoControl {

    private final String contentType;
    private final File[] frames;
    private InputStream stream;
    private byte[] sound;
    private int nextFrame = 0;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();

    DevicePlayer(String contentType, File[] frames, InputStream stream) {
        this.contentType = contentType;
        this.frames = frames;
        this.stream = stream;
    }

    private static byte[] read(InputStream in) throws MediaException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private void tell(String event, Object eventData) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, eventData);
        }
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        if (stream != null) {
            sound = read(stream);
            stream = null;
        }
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
        tell(PlayerListener.STARTED, new Long(0));
        if (sound != null) {
            System.out.println("Alarm plays: " + contentType + ", " + sound.length + " bytes");
            state = PREFETCHED;
            tell(PlayerListener.END_OF_MEDIA, new Long(0));
        }
    }

    public void stop() {
        state = PREFETCHED;
        tell(PlayerListener.STOPPED, new Long(0));
    }

    /**
     * Does nothing, so a loaded sound stays held and the state stays as it was; a JSR-135 player
     * releases its resources and drops from PREFETCHED to REALIZED.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
        tell(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored and the sound is reported once; JSR-135 would repeat it that many times
     * and reject a count of zero.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return frames == null ? new Control[0] : new Control[] { this };
    }

    public Control getControl(String type) {
        return frames != null && type.equals("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return new Spacer(120, 160);
    }

    public void setVisible(boolean visible) {
    }

    public void setDisplaySize(int width, int height) {
    }

    /**
     * imageType is ignored: the bytes are the frame file exactly as stored, whatever format is
     * asked for.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return read(new FileInputStream(frames[nextFrame]));
        } catch (IOException e) {
            throw new MediaException(e.toString());
        } finally {
            nextFrame = (nextFrame + 1) % frames.length;
        }
    }
}
