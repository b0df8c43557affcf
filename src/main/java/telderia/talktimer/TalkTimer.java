/*
 * A stopwatch app that loads a MIDI alarm into a Player, builds one WatchCanvas with it and shows
 * that canvas. Exit ends the app, and the canvas's own Start, Stop and Reset commands go to its
 * start, stop and reset methods. If the resource or the player fails, the error is printed and the
 * canvas gets a null player; each canvas call on the player sits in a try that catches Exception.
 */
package telderia.talktimer;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TalkTimer extends MIDlet implements CommandListener {
  private Display display;
  private Command  exitCommand;
  private WatchCanvas watchCanvas;

  public TalkTimer() {
    display = Display.getDisplay(this);
    exitCommand = new Command("Exit", Command.EXIT, 1);
  }
 
  public void startApp() {
    // A resume after pauseApp keeps the one canvas, with its count, Timer and player.
    if (watchCanvas != null) return;
    Player alarm = null;
    try{
      InputStream strm = this.getClass().getResourceAsStream("/telderia/Signal.MID");
      // The player is created here but realized and prefetched in the WatchCanvas constructor.
      alarm = Manager.createPlayer(strm, "audio/midi");
    }
    catch (Exception e){ System.out.println(e);}
    watchCanvas = new WatchCanvas(alarm);
    watchCanvas.addCommand(exitCommand);
    watchCanvas.setCommandListener(this);
    display.setCurrent(watchCanvas);
  }
 
  public void pauseApp() {
  }
 
  public void destroyApp(boolean unconditional) {
  }
 
  /**
   * The canvas commands are matched by identity against the fields the canvas created.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
    else if (c == watchCanvas.startCommand)
      watchCanvas.start();
    else if (c == watchCanvas.stopCommand)
      watchCanvas.stop();
    else if (c == watchCanvas.resetCommand)
      watchCanvas.reset();
  }
}
