import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * CameraCanvas is the Canvas used to show the video camera output.
 */
public class CameraCanvas extends Canvas
{

  private WhitmanMVideo midlet;

  public static int TOTAL_TIME = WhitmanMVideo.CAPTURE_TIME;
  /**
   * Counts down from TOTAL_TIME once per capture tick. It starts at the capture length, so it
   * reads 0 when recording stops.
   */
  int timeRemaining = TOTAL_TIME;
  /**
   * Read once at construction. The video size and the status frame in paint both rely on these
   * values.
   */
  int width = getWidth();
  int height = getHeight();

	/**
	 * Constructor for CameraCanvas
	 * 
	 * @param aMIDlet the calling MIDlet
	 * @param aComponent the Component provided by the Player
	 */
  public CameraCanvas(WhitmanMVideo aMIDlet, VideoControl aComponent)
  {
    midlet = aMIDlet;
    aComponent.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
    /* leave a one pixel border around the video for the status frame */
    try
    {
      aComponent.setDisplayLocation(1, 1);
      // Shrinks the video by two pixels in each direction to leave a one-pixel frame. For example,
      // a 240x320 canvas gives a 238x318 video at (1,1).
      aComponent.setDisplaySize(width - 2, height - 2);
    }
    catch (MediaException me)
    {
      try
      {
        // If the location or size is rejected, the video falls back to the default non-fullscreen
        // placement.
        aComponent.setDisplayFullScreen(false);
      }
      catch (MediaException me2)
      {
        midlet.handleException(me2);
      }
    }
    aComponent.setVisible(true);
  }

  /**
   * Returns the number of remaining seconds
   */
  public int getTimeRemaining()
  {
    return timeRemaining;
  }

  /**
   * Sets the amount of time remaining in the video capture
   */
  public void setTimeRemaining(int remaining)
  {
    // Negative values are ignored, so the count stops at 0, but the title is still refreshed.
    if(remaining >= 0){
      timeRemaining = remaining;
    }
    setTitle("Video Time Remaining: " + Integer.toString(timeRemaining));
  }

  /**
   * Decrements by one second the amount of time remaining in the recording
   */
  public void decrementTimeRemaining(){
    setTimeRemaining(timeRemaining - 1);
  }

  /**
   * "Paints" the Canvas, changing the border color depending on if the camera is
   * currently capturing video.
   * 
   * @param g The Graphics context to use
   */
  public void paint(Graphics g)
  {
    if(midlet.captureRunning){
      g.setColor(0xff0000); // red
    }
    else
    {
      g.setColor(0x00ff00); // green
    }
    // Width-1 and height-1 put the outline exactly on the outermost pixel row and column.
    g.drawRect(0, 0, width-1, height-1);
  }

  /**
   * Starts recording when fire is pressed, unless a recording is already underway
   */
  public void keyPressed(int keyCode)
  {
    // Once recording has started, FIRE does nothing.
    if (!midlet.captureRunning && getGameAction(keyCode) == FIRE)
    {
      midlet.videoCapture();
    }
  }

}
