/*
 * A camera motion alarm: a splash form waits for Start, which launches a background thread that
 * opens the camera, loads an alarm sound, and loops taking snapshots. Each snapshot is unpacked
 * into per-channel pixel values and compared with the previous one, and the status line it yields
 * is appended to the form, with the alarm played on movement. startApp must create the thread
 * before commandAction can start it, and run calls startCapture before detectMove reads
 * videoControl. previousFrame and currentFrame carry state from one detectMove call to the next.
 */
package mobil;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runs as the midlet, the handler for its own commands and player events, and the body of the
 * polling thread.
 */
public class VisualMidlet extends MIDlet implements CommandListener, PlayerListener, Runnable
{
	private Display display;
    private Form form;

    private Thread		thread;

    private Player		    capturePlayer;
    private Player          alarmPlayer;
    private VideoControl    videoControl;

    private boolean running = false;

    public Image snapshot;
    public Image logo;

    public byte[] snapshotBytes;

    /**
     * Indexed as [row][column][channel], with channels alpha, red, green, blue as built by
     * convertToThreeDim.
     */
    public int[][][] previousFrame;
    public int[][][] currentFrame;

    /**
     * The logo load failure is swallowed, so logo may stay null when appended.
     */
    public VisualMidlet() {
        display = Display.getDisplay(this);

        form = new Form("JavMotion");
        try
        {
            logo = Image.createImage("/jeyes.png");
        }
        catch(IOException e)
        {
        }

        form.append("JavMotion Security Cam\n");
        form.append(logo);
        form.append("Visit www.freeapps.example ");
        form.append("for more free java ");
        form.append("applications ");

        Command exit = new Command("Exit", Command.EXIT, 0);
        form.addCommand(exit);
        Command start = new Command("Start",Command.OK,0);
        form.addCommand(start);
        form.setCommandListener(this);
    }

    // Initialise the Video capture
    private void startCapture() {
        try {
            // Create a Player that captures live video.
            capturePlayer = Manager.createPlayer("capture://video");
            capturePlayer.addPlayerListener(this);
            // The player is realized first so that getControl can return its video control.
            capturePlayer.realize();

            // Get the video control for taking photos
            videoControl =(VideoControl) capturePlayer.getControl("VideoControl");
            if (videoControl != null) {

                // Display the video capture in the form
                Item item = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                form.append(item);

                // Hide video
                videoControl.setVisible(false);

                // Set the size of the video display
                videoControl.setDisplaySize(120, 160);
            }

            capturePlayer.start();
        }
        catch (Exception e) {
            log("Exception: "+e.toString());
        }
    }

    /**
     * Any command other than Exit counts as Start; the isAlive check stops a second start while
     * the loop is running.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT)
        {
            running = false;
            exitMIDlet();
        }
        else if (!thread.isAlive())
        {
            thread.start();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        log(" ** playerUpdate: "+event + " **");
    }

    public void log(String string) {
        System.out.println(string);
    }

    /**
     * Unpacks packed ARGB ints in row-major order, e.g. 0x80FF4010 becomes [128, 255, 64, 16].
     */
    public static int[][][] convertToThreeDim(int[] arr, int imageWidth, int imageHeight)
    {
        int[][][] sreturn = new  int[imageHeight][imageWidth][4];

        for (int i=0; i < imageHeight; i++)
        {

            int[] tmp = new int[imageWidth];
            for (int j=0; j < imageWidth; j++) {
                tmp[j] = arr[i*imageWidth + j];
            }
            for (int j=0; j < imageWidth; j++) {
                sreturn[i][j][0] = (tmp[j] >> 24) & 0xff; // a
                sreturn[i][j][1] = (tmp[j] >> 16) & 0xff; // r
                sreturn[i][j][2] = (tmp[j] >>  8) & 0xff; // g
                sreturn[i][j][3] = tmp[j]       & 0xff; // b
            }
        }
        return sreturn;
    }

     /**
      * Inverse of convertToThreeDim: shifts bind tighter than the masks, so each channel is
      * shifted and then masked to its own byte, e.g. [128, 255, 64, 16] packs back to 0x80FF4010.
      */
     public static int[] convertToOneDim(int[][][] arr, int imageWidth, int imageHeight) {
        int length = imageWidth * imageHeight;
        int[] sreturn = new int[length];

        int k = 0;
        for(int i = 0; i < imageHeight; i++)
        {
             for(int j = 0; j < imageWidth; j++)
             {
                 int result = 0x00000000;
                 result = result | arr[i][j][0] << 24 & 0xFF000000;
                 result = result | arr[i][j][1] << 16 & 0x00FF0000;
                 result = result | arr[i][j][2] << 8 & 0x0000FF00;
                 result = result | arr[i][j][3] & 0x000000FF;

                 sreturn[k] = result;
                 k++;
             }
        }

        return sreturn;
    }

    /**
     * Returns "Movement detected!", "Waiting...", or an empty string when any step throws.
     */
    public String detectMove()
    {
        String retval = "";

        try {
            snapshotBytes = videoControl.getSnapshot("encoding=jpeg&width=120&height=160");
            snapshot = Image.createImage(snapshotBytes, 0, snapshotBytes.length);
            // The previous frame is kept by reference. On the very first call previousFrame is
            // still null, so the comparison throws and the empty string is returned.
            if ( currentFrame != null) {
                previousFrame = currentFrame;
            }

            int[] originalarray = new int[snapshot.getWidth() * snapshot.getHeight()];
            snapshot.getRGB(originalarray, 0, snapshot.getWidth(), 0, 0, snapshot.getWidth(), snapshot.getHeight());
            currentFrame = convertToThreeDim(originalarray,snapshot.getWidth(),snapshot.getHeight());
            int diffPixeles = 0;

            // Compare the red channel along the diagonal of both frames
            for (int y=0; y < snapshot.getWidth(); y += 1 )
            {
                // Stops the diagonal at the shorter side, so min(width, height) pixels are
                // checked.
                if ( y > snapshot.getHeight() - 1)
                {
                    break;
                }
                if (previousFrame[y][y][1] != currentFrame[y][y][1])
                {
                    diffPixeles++;
                }
            }

            // With a 120-wide, 160-tall snapshot, 120 diagonal pixels are checked, so more than
            // 110 of them must change red value.
            if ( diffPixeles > 110 ) {
                retval = "Movement detected!";
            }
            else
            {
                retval = "Waiting...";
            }

        }
        catch (Exception e){}




        return retval;
    }

    public void run()
    {
        this.running = true;

        startCapture();
        int updateInterval = 0;
        // Removes the splash content and the video item appended by startCapture.
        form.deleteAll(); // Clear initial MIDlet message

        try
        {
            alarmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/alarm.mp3"), "audio/mp3");
            // A loop count of one plays the sound once per start.
            alarmPlayer.setLoopCount(1);
            alarmPlayer.prefetch();
        }
        catch(Exception e)
        {
        }

        while (this.running)
        {
            Thread.yield(); // Allow other to run

            try
            {
                // The counter resets at five and clears the form, so the form holds at most five
                // status lines.
                updateInterval++;
                // Clear the form every five updates
                if (updateInterval == 5)
                {
                    updateInterval = 0;
                    form.deleteAll();
                }
                String status = detectMove();
                // Compared by text, so it must match detectMove's string exactly.
                if (status.equals("Movement detected!"))
                {
                    try
                    {
                        alarmPlayer.start();
                    }
                    catch(Exception e)
                    {
                    }
                }
                form.append("> " + status + '\n');
                // Any exception in an iteration is swallowed and the loop continues until running
                // turns false.
                Thread.sleep(30);
            }
            catch(Exception e)
            {

            }
        }
    }

	public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Sets running false first in commandAction so the polling loop ends, then releases the
     * players and tells the platform the midlet is gone.
     */
    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(form);
        // The thread is only created here; commandAction starts it.
        thread = new Thread(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    	try {
         if (alarmPlayer != null) {
             alarmPlayer.close();
         }
         // If Start was never pressed, capturePlayer is null and the resulting exception is caught
         // and logged.
         capturePlayer.stop();
         capturePlayer.close();
    	} catch (Exception e) {
    		log("Exception: "+e.toString());
    	}
    }

}
