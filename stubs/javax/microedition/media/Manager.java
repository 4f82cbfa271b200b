/*
 * Stand-in for the phone's camera. MicroEmulator's own Manager answers null for every locator;
 * this one comes before it on the classpath and answers "capture://video" with a camera player.
 * The camera draws nothing: its view is the canvas as CameraCanvas paints it. Its recorder keeps
 * the time recorded between startRecord and stopRecord, and commit writes one 10-byte block for
 * each 100 ms of it, the block's offset in ms as 8 digits and CRLF.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager
{
  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    if (!"capture://video".equals(locator)) {
      throw new MediaException("No player for " + locator);
    }
    return new CameraPlayer();
  }

  static class CameraPlayer extends BasicPlayer implements VideoControl, RecordControl
  {
    private OutputStream recordStream;
    private long recordStart;
    private long recordedMillis;

    public Control getControl(String type)
    {
      return ("VideoControl".equals(type) || "RecordControl".equals(type)) ? this : null;
    }

    public Control[] getControls()
    {
      return new Control[] { this };
    }

    public String getContentType()
    {
      return "video/3gpp";
    }

    public void close()
    {
      setState(CLOSED);
    }

    public Object initDisplayMode(int mode, Object arg)
    {
      return null;
    }

    public void setDisplayLocation(int x, int y)
    {
    }

    public void setDisplaySize(int width, int height)
    {
    }

    public void setDisplayFullScreen(boolean fullScreenMode)
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public void setRecordStream(OutputStream stream)
    {
      recordStream = stream;
    }

    public void startRecord()
    {
      recordStart = System.currentTimeMillis();
    }

    public void stopRecord()
    {
      recordedMillis += System.currentTimeMillis() - recordStart;
    }

    public void commit() throws IOException
    {
      for (long offset = 0; offset + 100 <= recordedMillis; offset += 100) {
        recordStream.write(String.format("%08d\r\n", offset).getBytes("US-ASCII"));
      }
      recordStream.flush();
    }
  }
}
