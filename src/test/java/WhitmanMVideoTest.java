import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with the camera and upload stand-ins in stubs/.
 */
public class WhitmanMVideoTest
{
  static {
    try {
      // MicroEmulator keeps its file record stores under user.home: a new one for each run.
      System.setProperty("user.home", Files.createTempDirectory("whitman-home").toString());
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    // POST_URL's host is reached through the upload stand-in, as in the README's start command.
    System.setProperty("http.proxyHost", "127.0.0.1");
  }

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  HttpServer server;

  @After
  public void stopServer()
  {
    if (server != null) {
      // A delay of 0 stops at once rather than waiting for exchanges in progress.
      server.stop(0);
    }
  }

  @Test
  public void withoutVideoTheFormSaysSoAndExitEndsTheMIDlet() throws Exception
  {
    start(null);
    Form form = (Form) current(Form.class, 5);
    assertEquals("Cannot use this device to shoot video.", ((StringItem) form.get(0)).getText());
    command("Exit");
    assertTrue(context().isLauncher());
  }

  @Test
  public void recordCommandPostsTheClipToTheServer() throws Exception
  {
    File folder = serve();
    MIDlet midlet = start("video/3gpp");
    current(Canvas.class, 5);
    // A pause and resume opens the camera again, and the player that held it is closed.
    Player held = (Player) field(midlet, "mPlayer");
    context().getMIDletAccess().pauseApp();
    context().getMIDletAccess().startApp();
    assertEquals(Player.CLOSED, held.getState());
    current(Canvas.class, 5);
    command("Record");
    // The title is polled for about 5 seconds; alertText then allows up to 40 for the upload's
    // reply.
    waitFor("Video Time Remaining: 19");
    String reply = alertText();
    byte[] clip = (byte[]) field(midlet, "videoBytes");
    assertTrue(clip.length > 0);
    assertArrayEquals(clip, Files.readAllBytes(new File(folder, "post.3gp").toPath()));
    assertEquals("Server Response:Saved post.3gp (" + clip.length + " bytes)", reply);
  }

  @Test
  public void fireRecordsAndAClipNotSentIsSentAtTheNextStart() throws Exception
  {
    // With "--rms file" the record store is kept in files under the temporary user.home, so the
    // second start below sees what this run left.
    MIDlet first = start("video/3gpp", "--rms", "file");
    Canvas canvas = (Canvas) current(Canvas.class, 5);
    display().keyPressed(canvas.getKeyCode(Canvas.FIRE));
    waitFor("Video Time Remaining: 19");
    // The proxy now points at a port where nothing listens, so the upload after recording fails
    // and the clip stays unsent.
    System.setProperty("http.proxyPort", Integer.toString(freePort()));
    assertEquals("Error on Sending", alertText());
    byte[] clip = (byte[]) field(first, "videoBytes");
    display().commandAction(Alert.DISMISS_COMMAND, current());
    assertTrue(context().isLauncher());

    File folder = serve();
    MIDlet second = start("video/3gpp", "--rms", "file");
    assertEquals("Server Response:Saved post.3gp (" + clip.length + " bytes)", alertText());
    assertArrayEquals(clip, Files.readAllBytes(new File(folder, "post.3gp").toPath()));
    assertEquals(0, ((RecordStore) field(second, "rs")).getNumRecords());
  }

  static MIDlet start(String videoEncodings, String... rms) throws Exception
  {
    // System properties outlive each test in the JVM, so null must clear a value that an earlier
    // test set.
    if (videoEncodings == null) {
      System.clearProperty("video.encodings");
    } else {
      System.setProperty("video.encodings", videoEncodings);
    }
    // Options come first and the MIDlet name last: ("--rms", "file") gives ["--rms", "file",
    // "WhitmanMVideo"].
    String[] args = new String[rms.length + 1];
    System.arraycopy(rms, 0, args, 0, rms.length);
    args[rms.length] = "WhitmanMVideo";
    Headless.main(args);
    return context().getMIDlet();
  }

  File serve() throws Exception
  {
    File folder = temporary.newFolder();
    server = UploadServer.start(0, folder);
    System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    return folder;
  }

  static int freePort() throws Exception
  {
    // Binding port 0 lets the system pick a port; after close nothing listens there, and
    // getLocalPort still returns the bound port.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort();
  }

  /** The MIDlet on the emulator's screen: the test thread's own context would keep an old one. */
  static MIDletContext context()
  {
    MIDletBridge.setThreadMIDletContext(null);
    return MIDletBridge.getMIDletContext();
  }

  static DisplayAccess display()
  {
    return context().getMIDletAccess().getDisplayAccess();
  }

  static Displayable current()
  {
    return display().getCurrent();
  }

  /** Selects the current screen's command with this label, as the host does. */
  static void command(String label)
  {
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        display().commandAction(command, current());
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  static void waitFor(String title) throws InterruptedException
  {
    // At most 50 polls of 100 ms, about 5 seconds; the assertion after the loop reports the last
    // title if it never matched.
    for (int i = 0; i < 50 && !title.equals(current().getTitle()); i++) {
      Thread.sleep(100);
    }
    assertEquals(title, current().getTitle());
  }

  /** Waits for the current screen to be of this type, as a recording or an upload takes time. */
  static Displayable current(Class<?> type, int seconds) throws InterruptedException
  {
    // The loop runs seconds * 10 polls of 100 ms: 5 gives 50 polls, and alertText's 40 gives 400.
    for (int i = 0; i < seconds * 10 && !type.isInstance(current()); i++) {
      Thread.sleep(100);
    }
    assertTrue(current() + " is no " + type.getName(), type.isInstance(current()));
    return current();
  }

  static String alertText() throws InterruptedException
  {
    return ((Alert) current(Alert.class, 40)).getString();
  }

  static Object field(Object object, String name) throws Exception
  {
    // getDeclaredField looks only at the object's own class, so the field must be declared there
    // and not in a superclass.
    java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
