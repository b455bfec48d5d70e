/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator 2.0.4 does not hold:
 * only the members that VisualMidlet calls. The camera in DevicePlayer implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
