/*
 * Stand-in for the phone's camera: the Mobile Media API's RecordControl, with only the members
 * that this MIDlet calls. The camera player in Manager implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control
{
  void setRecordStream(OutputStream stream);

  void startRecord();

  void stopRecord();

  void commit() throws IOException;
}
