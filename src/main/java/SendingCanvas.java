import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This canvas is a modest activity indicator shown while the movie
 * is being sent.
 */
public class SendingCanvas extends Canvas
{
  private WhitmanMVideo midlet;

  boolean sending = false;
  int overallLength;
  int width, height;
  int currentLength;
  int portionComplete = 0;
  int statusHeight = 20;
  int statusWidth = 100;
  int startXPoint = 10;
  int startYPoint = 10;
  int halfOverallLength;
  int runningLength = 0;
  public int runningSeconds = 0;

  private AnimationTimer animationTimer;

  public SendingCanvas(int length)
  {
    width = getWidth();
    height = getHeight();
    startXPoint = (width-statusWidth)/2;
    // Centres the bar horizontally and raises it by half its height. For example, a 320-pixel
    // height gives (320-20)/2 - 10 = 140.
    startYPoint = (height-statusHeight)/2 - statusHeight/2;
    overallLength = length;
    animationTimer = new AnimationTimer(this, 200);
    animationTimer.start();
  }

  /**
   * Paints the Canvas, drawing a bar that grows across the status box and
   * wraps around, to show that progress has not stopped.
   * @param g The Graphics context to paint
   */
  public void paint(Graphics g) 
  {
    g.setColor(0xffffff);
    g.fillRect(0,0,width,height);
    g.setColor(0x000000);
    g.drawString("Sending Video", 10, 10, 0);
    // The outline sits one pixel outside the filled bar on every side.
    g.drawRect(startXPoint-1, startYPoint-1, statusWidth+1, statusHeight+1);
    g.setColor(0xff0000);
    // The bar wraps instead of filling up. For example, runningLength 130 draws 30 pixels.
    int toDrawLength = runningLength % statusWidth;
    g.fillRect(startXPoint, startYPoint, toDrawLength, statusHeight);
  }

  /**
   * animationTimer is a Thread used to control the action of the SendingCanvas
   */
  public static class AnimationTimer extends Thread
  {
    final SendingCanvas sendingCanvas;
    int increment;

    public AnimationTimer(SendingCanvas canvas, int interval)
    {
      this.sendingCanvas = canvas;
      increment = interval;
    }

    public void run()
    {
      // The loop has no exit, so the bar keeps moving for as long as the MIDlet runs.
      while (true)
      {
        try
        {
         Thread.sleep(increment);
        }
        catch (InterruptedException ie){ }
        incrementTimer();
      }
    }

    public void incrementTimer()
    {
      sendingCanvas.runningLength++;
      // Ticks are 200 ms apart, so five ticks make one second.
      sendingCanvas.runningSeconds = sendingCanvas.runningLength/5;
      sendingCanvas.repaint();
    }
  }

}
