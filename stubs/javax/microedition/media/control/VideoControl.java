/*
 * Stand-in for the phone's camera: the Mobile Media API's VideoControl, with only the members
 * that this MIDlet calls. The camera player in Manager implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
  int USE_DIRECT_VIDEO = 1;

  Object initDisplayMode(int mode, Object arg);

  void setDisplayLocation(int x, int y);

  void setDisplaySize(int width, int height) throws MediaException;

  void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

  void setVisible(boolean visible);
}
