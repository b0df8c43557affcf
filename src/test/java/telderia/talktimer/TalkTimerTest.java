/*
 * Runs the TalkTimer MIDlet in MicroEmulator's headless host and checks its stopwatch, keypad
 * alarm entry, alarm sound and wall clock from outside. Before each test open() launches the
 * MIDlet and captures standard output; tests then drive it through the host's DisplayAccess with
 * soft-key commands and key presses. Results are read from WatchCanvas fields, from the painted
 * screen image and from "ALARM" lines in the captured output. After each key the helpers wait for
 * the event thread, and timed checks sleep a few hundred milliseconds past a whole second rather
 * than exactly on it.
 */
package telderia.talktimer;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Drives TalkTimer through MicroEmulator's headless host, with its keys and soft-key commands.
 */
public class TalkTimerTest {
  DisplayAccess display;
  WatchCanvas canvas;
  /**
   * Collects everything the MIDlet prints, so alarms() can count its "ALARM" lines.
   */
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void open() throws Exception {
    // Autoflush is on, so each println reaches the buffer before the test reads it.
    System.setOut(new PrintStream(out, true));
    Headless.main(new String[] {"--appclassloader", "system", "telderia.talktimer.TalkTimer"});
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Polls every 10 ms until the host has made the canvas current, since the cast below needs it.
    while (!(display.getCurrent() instanceof WatchCanvas))
      Thread.sleep(10);
    canvas = (WatchCanvas) display.getCurrent();
    settle();
  }

  @Test
  public void opensOnStopwatchAlarmAndClock() {
    assertEquals("[Exit, Start]", commands().toString());
    assertEquals(0, canvas.screenSec);
    assertEquals(0, canvas.alarmSec);
    assertEquals(Calendar.getInstance().get(Calendar.MINUTE), canvas.lastUpdateMinute);
    // The first digit shows 0: its top bar is lit and its middle bar is dark.
    int x = canvas.left + canvas.seg_x/2;
    BufferedImage screen = screen();
    assertEquals(0x000000, screen.getRGB(x, 5) & 0xFFFFFF);
    assertEquals(0xFFFFFF, screen.getRGB(x, 5 + canvas.seg_y + 1) & 0xFFFFFF);
  }

  @Test
  public void startCountsUpEachSecond() throws Exception {
    command("Start");
    assertEquals("[Exit, Stop]", commands().toString());
    // A pause and resume, as for a call, keeps the one running count.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    // 2.4 s lands between the 2 and 3 second ticks, so the expected count is 2 and not on a
    // boundary.
    Thread.sleep(2400);
    display.serviceRepaints();
    assertSame(canvas, display.getCurrent());
    assertEquals(2, canvas.screenSec);
  }

  @Test
  public void stopFreezesAndStartGoesOn() throws Exception {
    // FIRE toggles the same way as the Start and Stop commands.
    key(canvas.getKeyCode(Canvas.FIRE));
    Thread.sleep(1000);
    key(canvas.getKeyCode(Canvas.FIRE));
    assertEquals("[Exit, Reset, Start]", commands().toString());
    // While stopped, a further 1.1 s must leave the count at 1.
    Thread.sleep(1100);
    assertEquals(1, canvas.screenSec);
    command("Start");
    Thread.sleep(1000);
    command("Stop");
    display.serviceRepaints();
    // The second run adds its second to the first one, giving 2.
    assertEquals(2, canvas.screenSec);
  }

  @Test
  public void resetGoesBackToZero() throws Exception {
    command("Start");
    Thread.sleep(1100);
    command("Stop");
    command("Reset");
    display.serviceRepaints();
    assertEquals(0, canvas.screenSec);
    assertEquals("[Exit, Start]", commands().toString());
  }

  @Test
  public void alarmTimeIsTypedOnTheKeypad() throws Exception {
    type("125");
    assertEquals(25*60, canvas.alarmSec);
    assertTrue(redShown());
    // "*" moves entry to seconds, so 45 is added to the 25 minutes already typed.
    type("*45");
    assertEquals(25*60+45, canvas.alarmSec);
    // Traced: typing 7 then 3 leaves 25:03.
    type("73");
    assertEquals(25*60+3, canvas.alarmSec);
    type("59");
    // Waits out the entry window, after which the red highlight is gone.
    Thread.sleep(3500);
    assertFalse(redShown());
    // After the window, seconds mode keeps the minutes and starts the seconds afresh.
    type("9");
    assertEquals(25*60+9, canvas.alarmSec);
    type("*");
    Thread.sleep(3500);
    type("4");
    assertEquals(4*60, canvas.alarmSec);
  }

  @Test
  public void alarmPlaysOnceUntilReset() throws Exception {
    // A one-element array, because the anonymous listener can only read final locals but may
    // change their elements.
    final int[] ends = {0};
    canvas.myPlayer.addPlayerListener(new PlayerListener() {
      public void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) ends[0]++;
      }
    });
    // Sets the alarm to 00:01, that is 0 minutes and 1 second.
    type("0*1");
    key(canvas.getKeyCode(Canvas.FIRE));
    // The count passes 00:01 while the alarm time is still being typed.
    Thread.sleep(2500);
    assertEquals(0, alarms());
    Thread.sleep(4500);
    assertEquals(1, alarms());
    assertEquals(1, ends[0]);
    command("Stop");
    command("Reset");
    command("Start");
    Thread.sleep(1500);
    assertEquals(2, alarms());
  }

  @Test
  public void stopSilencesTheAlarm() throws Exception {
    command("Start");
    command("Stop");
    type("0*1");
    command("Reset");
    command("Start");
    Thread.sleep(1600);
    assertEquals(1, alarms());
    assertEquals(Player.STARTED, canvas.myPlayer.getState());
    command("Stop");
    assertEquals(Player.PREFETCHED, canvas.myPlayer.getState());
  }

  @Test
  public void wallClockRedrawsWhenTheMinuteChanges() throws Exception {
    canvas.lastUpdateMinute = -1;
    Thread.sleep(300);
    display.serviceRepaints();
    assertEquals(Calendar.getInstance().get(Calendar.MINUTE), canvas.lastUpdateMinute);
  }

  @Test
  public void exitHandsBackToTheHost() {
    command("Exit");
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TalkTimer);
  }

  /**
   * A TreeSet sorts the labels, so toString gives a fixed order such as "[Exit, Start]".
   */
  Set<String> commands() {
    Set<String> labels = new TreeSet<String>();
    for (Object ui : display.getCurrentUI().getCommandsUI())
      labels.add(((CommandUI) ui).getCommand().getLabel());
    return labels;
  }

  /**
   * Fires the first shown command with this label on the canvas, and fails the test if no command
   * has it.
   */
  void command(String label) {
    for (Object ui : display.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        display.commandAction(c, canvas);
        return;
      }
    }
    fail(label + " is not shown");
  }

  void key(int keyCode) throws InterruptedException {
    display.keyPressed(keyCode);
    settle();
  }

  // The host queues events for its event thread: waits until those queued so far and their repaints
  // are done.
  void settle() throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    display.getDisplay().callSerially(new Runnable() {
      public void run() { done.countDown(); }
    });
    done.await();
    display.serviceRepaints();
  }

  void type(String keys) throws InterruptedException {
    for (char k : keys.toCharArray())
      key(k);
  }

  int alarms() {
    // With limit -1 split keeps trailing empty strings, so the part count is always one more than
    // the number of matches: "xALARM" gives ["x", ""], which is 1 alarm, where the default limit
    // would give ["x"] and 0.
    return out.toString().split("ALARM", -1).length - 1;
  }

  // The canvas's part of the host's screen.
  BufferedImage screen() {
    display.serviceRepaints();
    // Crops the host's whole display image to the paintable area the canvas draws into.
    J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle area = device.getDisplayPaintable();
    return ((BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage())
        .getSubimage(area.x, area.y, area.width, area.height);
  }

  /**
   * Scans every pixel for pure red, ignoring the alpha byte.
   */
  boolean redShown() {
    BufferedImage screen = screen();
    for (int x = 0; x < screen.getWidth(); x++)
      for (int y = 0; y < screen.getHeight(); y++)
        if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) return true;
    return false;
  }
}
