import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shows the camera, records CAPTURE_TIME seconds into memory, then posts the bytes to POST_URL.
 * Alerts shown from here return to the main form.
 */
public class WhitmanMVideo extends MIDlet
    implements CommandListener
{
    public static final String RECORD_STORE_NAME = "WhitmanVideos";
    public static final String POST_URL = "http://upload.example/phone/up.php";
    public static final int CAPTURE_TIME = 20;
    public static final int UPDATE_TIME = 1;
    /**
     * This is only the initial capacity of outStream, which grows past it if needed.
     */
    public static final int BUFFER_SIZE = 500000;
    /**
     * Compared with SendingCanvas.runningSeconds. 420 seconds is about 2100 animation ticks.
     */
    public static final int MAX_SEND_TIME = 420;

    // The MIDlet uses a Display object. We use a Form since we want to
    // present more than just graphics to the user.
    Display mDisplay;
    Form mMainForm;

    // Command objects used to process user commands.
    private Command mExitCommand;

    private Command mVideoCommand;
    private Command mRecordCommand;
    
    private CameraCanvas cameraCanvas;

    private Player mPlayer;
    private VideoControl mVideoControl;
    private Form mLoadingForm;
    private Form mProcessingForm;
    private SendingCanvas sendingCanvas;

    private ByteArrayOutputStream outStream;

    private byte[] videoBytes;

    private RecordControl rc;
    private RecordStore rs;
    boolean videoCaptured = false; 
    boolean captureRunning = false;
    volatile boolean sendingVideo = false;

    private CaptureTimer captureTimer;
    
    private String video_support;


    public WhitmanMVideo()
    {
        mExitCommand = new Command("Exit", Command.EXIT, 0);

        mMainForm = new Form("Whitman Local Report");
        mMainForm.addCommand(mExitCommand);
        mVideoCommand = new Command("Show Camera", Command.SCREEN, 0);
        mRecordCommand = new Command("Record", Command.SCREEN, 0);
        
        /* Loading and processing forms */
        mLoadingForm = new Form("Whitman Local Report");
        mLoadingForm.append("Loading...");
        mProcessingForm = new Form("Whitman Local Report");
        mProcessingForm.append("Processing...");
        // This timer is replaced by a new one in videoCapture before any start.
        captureTimer = new CaptureTimer(this, UPDATE_TIME, CAPTURE_TIME);
        video_support = System.getProperty("video.encodings");
        
        // Without any video encodings the "Show Camera" command is never added.
        if ((video_support == null) || (video_support.length() == 0)) {
            mMainForm.append("Cannot use this device to shoot video.");            
        }
        else {
            mMainForm.addCommand(mVideoCommand);
            mMainForm.append("Ready to Shoot Video");
        }        

        mMainForm.setCommandListener(this);    
    }


    // The following section contains essential MIDlet management code. The
    // startApp() method sets the reference
    // to the Display object, then makes
    // the UI visible to the user.
    public void startApp()
    {
        mDisplay = Display.getDisplay(this);
        // The loading form stays up while the camera player is being realised.
        mDisplay.setCurrent(mLoadingForm);
        if ((video_support == null) || (video_support.length() == 0)) {
            mDisplay.setCurrent(mMainForm);
        }else{
            // A video that has been captured but not yet sent is sent instead of reopening the
            // camera.
            readVideos();
            if(videoCaptured){
               sendCapturedVideo();
            }else{
               showVideoCamera();
            }
        }
    }


    // The pauseApp() method sets the MIDlet on standby.
    public void pauseApp()
    {
    }

    // In the destroyApp() method, a video not yet sent is saved for the next start.
    public void destroyApp(boolean unconditional)
    {
      saveVideo();
    }

    // The commandAction() method processes user commands from the main
    // form and the camera canvas.
    public void commandAction(Command aCommand, Displayable aDisplayable)
    {
        //If user pressed Exit button
        if (aCommand.getCommandType() == Command.EXIT)
        {
            destroyApp(true);
            notifyDestroyed();
        }
        else if ( aCommand == mVideoCommand )
        {
          showVideoCamera();
        }
        else if ( aCommand == mRecordCommand )
        {
          videoCapture();
        }
        else if (aCommand.getCommandType() == Command.OK)
        {
            // Dismissing an alert from showAlert or handleException arrives here, because the
            // alert's dismiss command has type OK and this MIDlet is its listener. So every alert
            // ends the MIDlet.
            destroyApp(true);
            notifyDestroyed();
        }
    }

		/**
		 * Opens the store only once and creates it if it is missing. On failure the error alert is
		 * already shown when false is returned.
		 */
		private boolean openRS()
		{
			try
			{
				/* We open the record store */
				if (rs == null) {
          rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
        }
				return true;
			}
			catch ( RecordStoreFullException rsfe) {
        handleException(rsfe);
				return false;
			}
			catch ( RecordStoreNotFoundException rsnfe) {
        handleException(rsnfe);
				return false;
			}
			catch ( RecordStoreException rse) {
        handleException(rse);
				return false;
			}      
		}
    
    /**
     * If there is a video waiting to be sent in the RecordStore, we grab
     * it and delete it from the record store.
     */
    private void readVideos(){
      try
      {
        if((openRS() && rs.getNumRecords() > 0))
        {
          RecordEnumeration re =
             rs.enumerateRecords(null, null, false);
          int ri = 0;
          // Every record is deleted, and videoBytes ends up holding the last one read.
          while(re.hasNextElement())
          {
            ri = re.nextRecordId();
            videoBytes = rs.getRecord(ri);
            rs.deleteRecord(ri);
          }
          re.destroy();
          if(videoBytes.length > 0){
            videoCaptured = true;
          }
        }
      }catch(Exception e)
      {
        handleException(e);
      }
    }

    /**
     * saveVideo() puts the video currently in videoBytes into the record store
     * so it can be sent later.
     */
    private void saveVideo()
    {
      if(videoCaptured && openRS())
      {

        try
        {
          // The store is closed right after the single record is added.
          rs.addRecord(videoBytes, 0, videoBytes.length);
          rs.closeRecordStore();
          rs = null;
          showAlert("Video Saved For Later Sending");
        }catch(RecordStoreFullException e)
        {
          showAlert("Couldn't Save Video");
          handleException(e);
        }catch(RecordStoreNotFoundException e)
        {
          showAlert("Couldn't Save Video");
          handleException(e);
        }catch(RecordStoreException e)
        {
          showAlert("Couldn't Save Video");
          handleException(e);
        }
      }
    }

    /**
     * Sets up the capturePlayer and shows the camera view
     */
    private void showVideoCamera(){

      // Cleared so that a later startApp opens the camera instead of resending.
      videoCaptured = false;

      try
      {
          // A new player is created each time. The previous one is closed first, as a resume
          // comes back here while it still holds the camera.
          if (mPlayer != null) {
            mPlayer.close();
          }
          mPlayer = Manager.createPlayer("capture://video");
          mPlayer.realize();
          mVideoControl = (VideoControl)mPlayer.getControl("VideoControl");

          cameraCanvas = new CameraCanvas(this, mVideoControl);
          cameraCanvas.addCommand(mRecordCommand);
          cameraCanvas.setCommandListener(this);
          // The canvas is made current before start so the video is drawn onto it.
          mDisplay.setCurrent(cameraCanvas);
          mPlayer.start();
       }
        catch ( IOException ioe )
        {
            showAlert("Error Showing Camera");
            handleException(ioe);
        } catch (MediaException me) {
            showAlert("Error Showing Camera");
            handleException(me);
        }
    }

    /**
     * Starts recording into outStream and starts the timer that later stops
     * the recording.
     */
    public void videoCapture()
    {
      // FIRE and the Record command both come here, and this guard keeps a second press from
      // restarting the recording.
      if(!captureRunning){
        
        //init ByteArrayOutputStream with the buffer amount
        outStream = new ByteArrayOutputStream(BUFFER_SIZE);
        // a new recording replaces any previously sent video
        videoBytes = null;
        // Set before the timer starts and before the repaint, so the first tick counts down and
        // the frame turns red.
        captureRunning = true;
        // Get the RecordControl and set outStream.
        rc = (RecordControl)mPlayer.getControl("RecordControl");
        rc.setRecordStream(outStream);
        // a Thread can only be started once
        captureTimer = new CaptureTimer(this, UPDATE_TIME, CAPTURE_TIME);
        captureTimer.start();
        cameraCanvas.repaint();
        // Started last, so the 20 one-second ticks cover the recording.
        rc.startRecord();

      }
    }

    /**
     * captureTime is up, time to kill the capture
     */
    public void stopCapture()
    {
      if(captureRunning){
        try
        {
          mDisplay.setCurrent(mProcessingForm);
          // Cleared before stopping, so later timer ticks stop counting down and repeated calls do
          // nothing.
          captureRunning = false;
          rc.stopRecord();
          // Commit finalises the recorded data in outStream.
          rc.commit();
          videoCaptured = true;
          mPlayer.stop();
          // Closing releases the camera, and a new capture needs showVideoCamera again.
          mPlayer.close();
          try{Thread.sleep(1000);}catch(Exception e){}
          // When reached from timerComplete, the upload wait below runs on the CaptureTimer
          // thread.
          sendCapturedVideo();
        }
        catch (MediaException me)
        {
            mPlayer.close();
            handleException(me);
        }
        catch(IOException e)
        {
          mPlayer.close();
          handleException(e);
        }
      }
    }

    /**
     * This sends the captured video out to the server and waits until the
     * upload finishes or takes too long.
     */
    public void sendCapturedVideo()
    {
      if(videoCaptured)
      {
        // Takes the new recording only when no stored video is loaded. videoCapture sets
        // videoBytes to null for this.
        if((videoBytes == null) || (videoBytes.length <= 0)){
          videoBytes = outStream.toByteArray();
        }
        
        try{Thread.sleep(1000);}catch(Exception e){}
        HTTPPoster poster = new HTTPPoster(this, POST_URL, "post.3gp", videoBytes);
        try{Thread.sleep(1000);}catch(Exception e){}
        sendingVideo = true;
        poster.start();
      
        // Blocks this thread, polling once a second, until the poster clears sendingVideo or the
        // time limit passes.
        while(sendingVideo)
        {
          if(!checkRunningTime())
          {
            //Error
            sendingVideo = false;
            videoCaptured = false;
            showAlert("Error, Too Long");
          }
          else{
            try{Thread.sleep(1000);}catch(Exception e){}
          }
        }
      }
    }

    /**
     * checkRunningTime is used to make sure that the video being uploaded does not take
     * too long.
     */
    boolean checkRunningTime(){
     
      // Until the poster has created the canvas, the time check always passes.
      if(sendingCanvas != null && sendingCanvas.runningSeconds > MAX_SEND_TIME)
      {
        return false;
      }
      return true;
    }

    /**
     * This handles an exception by showing an Alert to the user
     * @param e The Exception to be handled
     */
    void handleException(Exception e)
    {
       mDisplay.setCurrent(mMainForm);
       Alert alert = new Alert("An Error Occurred");
       alert.setCommandListener(this);
       alert.setTimeout(Alert.FOREVER);
       // The main form is set first so that dismissing the alert returns to it.
       mDisplay.setCurrent(alert);
    }

    private void showAlert (String sToPrint)
    {
       mDisplay.setCurrent(mMainForm);
       Alert alert = new Alert("Alert", sToPrint, null, null);
       alert.setCommandListener(this);
       alert.setTimeout(Alert.FOREVER);
       mDisplay.setCurrent(alert);
    }

	  /**
     * HTTPPoster sends a byte[] to a server
	   * @see javax.microedition.io.HttpConnection
     */
	  public static class HTTPPoster extends Thread
    {
      String url;
      String fileName;
      byte[] outputArray;
      final WhitmanMVideo midlet;
      
      HTTPPoster(WhitmanMVideo whitmanMVideo, String postURL, String name, byte[] byteOut)
      {
        midlet = whitmanMVideo;
        url = postURL;
        fileName = name;
        outputArray = byteOut;
      }
      
      public void run()
      {
        HttpConnection connection = null;
        InputStream inputStream = null;
        String response ="Server Response:";

        // The animation thread starts here and drives runningSeconds for checkRunningTime.
        midlet.sendingCanvas = new SendingCanvas(100);
        midlet.mDisplay.setCurrent(midlet.sendingCanvas);
        try
        {
          connection = (HttpConnection)Connector.open(url);
            
          connection.setRequestMethod(HttpConnection.POST);
            
          String boundary = "---------------------------7d43722015402c8";
          // Part header for the form field "bytes". The blank line separates it from the raw 3GP
          // bytes.
          String boundaryMessage = "--"+ boundary+"\r\nContent-Disposition: " +
            "form-data;" + "name=\"bytes\"; filename=\""+fileName + "\"\r\n" +
            "Content-Type: " + "video/3gpp\r\n\r\n";
          String endBoundary = "\r\n--" + boundary + "--\r\n";
          byte[] endBoundaryBytes = endBoundary.getBytes();
          byte[] boundaryMessageBytes = boundaryMessage.getBytes();
          
          // The header boundary must equal the body boundary without its leading "--".
          connection.setRequestProperty("content-type", "multipart/form-data; boundary="+boundary);
            
          DataOutputStream dos = new DataOutputStream(connection.openOutputStream());

          for(int i = 0; i < boundaryMessageBytes.length; i++)
            dos.writeByte(boundaryMessageBytes[i]);

          for(int i = 0; i < outputArray.length; i++)
            dos.writeByte(outputArray[i]);

          for(int i = 0; i < endBoundaryBytes.length; i++)
            dos.writeByte(endBoundaryBytes[i]);
            
          dos.flush();
          inputStream = connection.openDataInputStream();
          boolean cont =true;
          int ch;

          // Reads until end of stream and appends each byte as one char.
          while( cont )
          {
            if( (ch=inputStream.read())!=-1 ) {
              response = response + (char)ch;
            }else{
              cont = false;
            }
          }
          dos.close();
          inputStream.close();
          connection.close();
          midlet.sendingVideo = false;
          midlet.videoCaptured = false;
          // Subtract the last character
          response = response.substring(0, response.length()-1);
          midlet.showAlert(response);
        }
        catch(Exception e)
        {
          // videoCaptured stays true on failure.
          midlet.sendingVideo = false;
          midlet.showAlert("Error on Sending");
        }
      }
	  }

    /**
     * captureTimer is a Thread that is used to control the overall length of
     * a video capture
     */
	  public static class CaptureTimer extends Thread
    {
      int increment;
      int times;
      final WhitmanMVideo midlet;
      
      public CaptureTimer(WhitmanMVideo video, int interval, int captureTime)
      {
        midlet = video;
        increment = interval;
        times = captureTime;
      }

      public void run()
      {
        // Runs times ticks of increment seconds each. With 1 and 20 this is about 20 seconds.
        for(int i=0;i<times;i++){
          try
          {
            Thread.sleep(1000*increment);
          }
          catch (InterruptedException ie){ }
          incrementTimer();
        }
        timerComplete();

      }

      //Once the amount of time has elapsed, stop the capture
      public void timerComplete()
      {
        // If the capture has already stopped, expiry does nothing.
        if(midlet.captureRunning){
          midlet.stopCapture();
        }

      }

      // Called on the expiry of each time increment.
      public void incrementTimer()
      {
        if(midlet.captureRunning)
        {
          midlet.cameraCanvas.decrementTimeRemaining();
        }
      }      
	  }
}
