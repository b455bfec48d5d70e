/*
 * Tests VisualMidlet by booting it in headless MicroEmulator and driving it like a user: launch
 * points the camera stub at a folder of frames and sends all console output to one buffer, press
 * fires a soft key, and lines polls the form's text until an expected line appears. The tests then
 * check the form, the frame-by-frame reports, the log lines of the camera and alarm stubs, and
 * that Exit stops updates. One test checks the pixel conversion helpers alone.
 */
package mobil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class VisualMidletTest {

    /**
     * Both System.out and System.err end up here, so tests can search one string for the stub
     * players' lines and any exception trace.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private VisualMidlet midlet;
    private Form form;

    // Starts the MIDlet as MicroEmulator runs it, with the camera's frames in the given folder
    private void launch(String frames) throws InterruptedException {
        System.setProperty("camera.frames", frames);
        System.setOut(new PrintStream(out, true));
        // System.out is already the buffer at this point, so this order sends errors to that same
        // buffer too.
        System.setErr(System.out);
        Headless.main(new String[] { "--usesystemclassloader", "mobil.VisualMidlet" });
        midlet = (VisualMidlet) MIDletBridge.getCurrentMIDlet();
        // The first screen is set after startup returns, so poll until there is one before casting
        // it to a Form.
        await(() -> midlet.getDisplay().getCurrent() != null);
        form = (Form) midlet.getDisplay().getCurrent();
    }

    // Presses the form's soft key with this label, from a thread of its own as the phone window does
    private void press(String label) throws Exception {
        // setAccessible lets the test read the form's commands even where the method is not
        // public.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector) getCommands.invoke(form)) {
            if (((Command) command).getLabel().equals(label)) {
                Thread key = new Thread(() ->
                        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, form));
                key.start();
                // Joining means the command handler has returned before the test moves on.
                key.join();
            }
        }
    }

    // The form's lines; read again when the MIDlet clears the form meanwhile
    private List<String> lines() {
        List<String> lines = new ArrayList<String>();
        try {
            for (int i = 0; i < form.size(); i++) {
                lines.add(((StringItem) form.get(i)).getText());
            }
            return lines;
        } catch (RuntimeException cleared) {
            return lines();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart, about 5 seconds, and then it returns without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    private void waitForLine(String line) throws InterruptedException {
        await(() -> lines().contains(line));
        // Asserting again makes a timeout fail with the form's current lines in the message.
        assertTrue(line + " in " + lines(), lines().contains(line));
    }

    @Test
    public void launchShowsTheJavMotionForm() throws Exception {
        launch("stubs/frames");
        assertEquals("JavMotion", form.getTitle());
        assertEquals("JavMotion Security Cam\n", ((StringItem) form.get(0)).getText());
        assertNotNull(midlet.logo);
        assertSame(midlet.logo, ((ImageItem) form.get(1)).getImage());
        assertEquals("Visit www.freeapps.example ", ((StringItem) form.get(2)).getText());
    }

    @Test
    public void startReportsEachFrameUntilExitAndDestroyClosesTheCamera() throws Exception {
        launch("stubs/frames");
        press("Start");
        waitForLine("> Waiting...\n");
        waitForLine("> Movement detected!\n");
        press("Start");
        // A second Start while running must not reach Thread.start on the same thread a second
        // time, which would throw IllegalThreadStateException.
        assertFalse(out.toString(), out.toString().contains("IllegalThreadStateException"));
        assertTrue(out.toString(), out.toString().contains("Alarm plays: audio/mp3, 4170 bytes"));

        press("Exit");
        Thread.sleep(300);
        List<String> atExit = lines();
        Thread.sleep(300);
        // Reads 300 ms apart must match, which shows nothing updates the form after Exit.
        assertEquals(atExit, lines());
        assertTrue(out.toString(), out.toString().contains(" ** playerUpdate: stopped **"));
        assertTrue(out.toString(), out.toString().contains(" ** playerUpdate: closed **"));
    }

    @Test
    public void startWithoutCameraLogsTheExceptionAndKeepsRunning() throws Exception {
        // The folder does not exist, so the camera cannot open and a MediaException is expected in
        // the log.
        launch("no/such/folder");
        press("Start");
        waitForLine("> \n");
        assertTrue(out.toString(), out.toString().contains("Exception: javax.microedition.media.MediaException"));
        press("Exit");
    }

    @Test
    public void convertToThreeDimAndBackKeepsEachChannel() {
        int[] pixels = { 0x12345678, 0xFF00FF00, 0x00FF00FF, 0x80402010, 0x01020304, 0xFEDCBA98 };
        int[][][] channels = VisualMidlet.convertToThreeDim(pixels, 3, 2);
        // With width 3, pixel 3, 0x80402010, sits at row 1, column 0 (1 * 3 + 0), split into
        // alpha, red, green and blue from high byte to low.
        assertArrayEquals(new int[] { 0x80, 0x40, 0x20, 0x10 }, channels[1][0]);
        assertArrayEquals(pixels, VisualMidlet.convertToOneDim(channels, 3, 2));
    }
}
