/*
 * A stopwatch drawn in seven-segment digits as mm:ss, with a settable alarm time at the bottom
 * left and the wall clock at the bottom right. Elapsed time is bias, the sum of earlier runs, plus
 * now minus offset while running. A Timer calls timerUpdate every 250 ms, and it repaints only
 * when the shown second or minute changes. paint draws everything and also starts the alarm player
 * once elapsed reaches alarmSec. Digit keys type the alarm, star switches between minutes and
 * seconds entry, and fire toggles start and stop.
 */
package telderia.talktimer;

import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class WatchCanvas extends Canvas {
  /**
   * offset is the millisecond start of the current run or reset, bias the milliseconds from
   * earlier runs, and keyTimeout the end of the alarm entry window.
   */
  long offset, bias, keyTimeout;
  boolean started = false, alarmTimeUpdating = false;
  Player myPlayer;
  /**
   * alarmSec is the alarm in seconds, where 0 means none; screenSec is the second last painted.
   */
  int alarmSec = 0, screenSec=0;
  long lastUpdateMinute = 0;
  boolean alarmSignalDone = false, setSeconds = false;
  public Command startCommand, stopCommand, resetCommand;

  public WatchCanvas(Player alarm) {
    WatchTask watchTask = new WatchTask(this);
    Timer myTimer       = new Timer();

    // The first tick comes at once, then one every 250 ms, so a new second shows within a quarter
    // second.
    myTimer.schedule(watchTask,0,250);
    startCommand = new Command("Start", Command.ITEM, 1);
    stopCommand  = new Command("Stop", Command.ITEM, 1);
    resetCommand = new Command("Reset", Command.SCREEN, 1);
    // seg_y is the height of half a digit and seg_x its width, and the clamps keep either to at
    // most 5/3 of the other. On 240x320, seg_y=140 and seg_x=42, so seg_y becomes 70, seg_w=9,
    // space=13 and left=3.
    seg_y = (getHeight()-40)/2;
    seg_x = (getWidth()-30)/5;
    if (seg_y*3 > seg_x*5)
      seg_y = seg_x * 5/3;
    if (seg_x*3 > seg_y*5)
      seg_x = seg_y * 5/3;
    seg_w  = (seg_y+seg_x)/12;
    space  = seg_w * 3/2;
    left   = (getWidth() - 5*space - 4*seg_x)/2;
    myPlayer = alarm;
    try{
      myPlayer.realize();
      myPlayer.prefetch();
    } catch(Exception e){};
    reset();
    addCommand(startCommand);
  }

  public void reset() {
    // Setting bias to 0 and offset to now clears the elapsed time, and keyTimeout=now ends alarm
    // entry at the next paint.
    offset = System.currentTimeMillis();
     keyTimeout = offset;
    bias   = 0;
    // Clearing the flag and rewinding the player let the alarm sound again.
    alarmSignalDone = false;
    try {
      myPlayer.setMediaTime(0);
    } catch (Exception e){System.out.println(e);}
    removeCommand(resetCommand);
    repaint();
  }

  public void start() {
    if (!started) {
      // offset moves only on a real start, so a repeated start keeps the current run.
      offset  = System.currentTimeMillis();
      started = true;
    }
    removeCommand(startCommand);
    removeCommand(resetCommand);
    addCommand(stopCommand);
  }

  public void stop() {
    if (started) {
      // The run is folded into bias, so after a 5 s run and a restart, 2 s later the display shows
      // 7 s.
      bias += System.currentTimeMillis() - offset;
      started = false;
      // Stopping also silences a ringing alarm.
      try { myPlayer.stop(); } catch(Exception e){}
      repaint();
    }
    removeCommand(stopCommand);
    addCommand(startCommand);
    addCommand(resetCommand);
  }

  protected void keyPressed(int keyCode){
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9){
      if (setSeconds) {
        // Seconds mode keeps the minutes and shifts a digit into the seconds. 4 then 5 gives 45. 7
        // then 3 gives 70, which is over 59, so it restarts at 3. The first key after the 3 s window
        // starts the seconds from 0.
        int sec = alarmSec % 60;
        alarmSec -= sec;
        if (!alarmTimeUpdating)
          sec = 0;
        sec = (sec*10) % 100;
        if (sec > 59) sec = 0;
        sec += keyCode-Canvas.KEY_NUM0;
        alarmSec += sec;
      }
      else {
        // Minutes mode shifts a digit into two-digit minutes and drops the seconds. Alarm 750 s
        // (12:30) plus key 5 gives 25 min, 1500 s.
        alarmSec /= 60;
        if (!alarmTimeUpdating)
          alarmSec = 0;
        alarmSec = (alarmSec*10) % 100 + (keyCode-Canvas.KEY_NUM0);
        alarmSec *= 60;
      }
      // Each digit reopens the 3 s window, and paint ends entry once it passes.
      keyTimeout = System.currentTimeMillis()+3000;
      alarmSignalDone = false;
      // Rewinding with alarmSignalDone cleared lets a new alarm time fire.
      try { myPlayer.setMediaTime(0);} catch (Exception e) {}
      alarmTimeUpdating = true;
    }
    else if (keyCode == Canvas.KEY_STAR){
      setSeconds = !setSeconds;
    }
    else if (getGameAction(keyCode) == Canvas.FIRE) {
      if (started) stop();
      else start();
    }
    repaint();
  }

  /**
   * This runs on the Timer thread. When stopped and not typing an alarm, it repaints on a new
   * wall-clock minute; otherwise it repaints when the elapsed second differs from screenSec.
   */
  protected void timerUpdate() {
    if (!started && !alarmTimeUpdating){
      Calendar c = Calendar.getInstance();
      if (c.get(Calendar.MINUTE) != lastUpdateMinute){
        repaint();
      }
    } else {
      if (screenSec != (int)((bias+System.currentTimeMillis()-offset)/1000))
        repaint();
    }
  }

  // seven-segment bit patterns for the digits 0-9
  final byte[] segments = {0x77,0x24,0x5D,0x6D,0x2E,0x6B,0x7B,0x25,0x7F,0x6F};
  int seg_y, seg_x,seg_w,space,left;
  
  /**
   * Each set bit of segments[val] draws one bar seg_w lines thick: 1 top, 2 upper left, 4 upper
   * right, 8 middle, 16 lower left, 32 lower right, 64 bottom. The loop stops after 64 because
   * shifting the byte to 0x80 makes it negative.
   */
  protected void writeDigit(int val,int x, int y, Graphics g){
    int w=0;
    byte msk=1;
    for (; msk>0; msk<<=1){
      if ((segments[val] & msk) >0 ){
        for (w=0; w<seg_w; w++)
          switch (msk){
          case 1:
            g.drawLine(x+w+1, y+w,x+seg_x-1-w,y+w); break;
          case 2:
            g.drawLine(x+w, y+w+2, x+w, y+seg_y-w-1); break;
          case 4:
            g.drawLine(x+seg_x-w, y+w+2, x+seg_x-w, y+seg_y-w-1); break;
          case 8:
            // The middle bar straddles seg_y: its first half of lines grows one pixel at each end
            // per line and the second half shrinks, which gives pointed ends.
            if (w<seg_w/2)
              g.drawLine(x+seg_w/2-w,y+seg_y+w -seg_w/2+1, x+seg_x+w-seg_w/2,
                         y+seg_y+w -seg_w/2+1);
            else g.drawLine(x+w+1-seg_w/2, y+seg_y+w-seg_w/2+1, x+seg_x-1-w+seg_w/2, 
                            y+seg_y+w-seg_w/2+1);
            break;
          case 16:
            g.drawLine(x+w,y+seg_y+2+w,x+w,y+2*seg_y-w); break;
          case 32:
            g.drawLine(x+seg_x-w,y+w+seg_y+2, x+seg_x-w, y+seg_y-w+seg_y); break;
          case 64:
            g.drawLine(x+w+1,y+2*seg_y-w+2, x+seg_x-w-1, y+2*seg_y-w+2); break;
          }
      }
    }
  }

  protected void paint(Graphics g){
    int hour, min, sec, tsec;
    char ch[] = new char[5];
   
    // When stopped, only bias counts.
    if (started) sec = (int)((bias+System.currentTimeMillis()-offset)/1000);
    else         sec = (int)(bias/1000);
    screenSec = sec;
    tsec=sec;
    // Minutes wrap at 100, so the display runs from 00:00 to 99:59.
    min = (sec/60) % 100;
    sec = sec % 60;
    ch[0] = (char)('0'+min/10);
    ch[1] = (char)('0'+min%10);
    ch[2] = ':';
    ch[3] = (char)('0'+sec/10);
    ch[4] = (char)('0'+sec%10);
    g.setGrayScale(255);
    g.fillRect(0,0,getWidth(), getHeight());
    g.setGrayScale(0);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
    g.setStrokeStyle(Graphics.SOLID);
    writeDigit(min/10,left,5,g);
    writeDigit(min%10,left+(seg_x+space),5,g);
    // Two extra spaces before the seconds digits leave room for the colon.
    writeDigit(sec/10,left+(seg_x+space)*2+2*space,5,g);
    writeDigit(sec%10,left+(seg_x+space)*3+2*space,5,g);
    // The colon is two seg_w squares centred horizontally, 5*seg_w apart.
    int cx = (getWidth()-seg_w)/2, cy = 5+seg_y-3*seg_w;
    g.fillRect(cx,cy,seg_w,seg_w);
    g.fillRect(cx,cy+5*seg_w,seg_w,seg_w);

    // Alarm entry ends here once keyTimeout has passed.
    alarmTimeUpdating = keyTimeout>System.currentTimeMillis();
    if (alarmSec>0){
      min = (alarmSec/60) % 100;
      sec = alarmSec % 60;
      ch[0] = (char)('0'+min/10);
      ch[1] = (char)('0'+min%10);
      ch[3] = (char)('0'+sec/10);
      ch[4] = (char)('0'+sec%10);
    } else{
      ch[0] = '-';
      ch[1] = '-';
      ch[3] = '-';
      ch[4] = '-';
    }
    
    // The alarm time is red while being typed and shows --:-- when unset.
    if (alarmTimeUpdating)
      g.setColor(255, 0, 0);
    else g.setGrayScale(0);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    g.drawChars(ch,0,5,1,getHeight()-1,Graphics.LEFT|Graphics.BOTTOM);
    Calendar c = Calendar.getInstance();
    hour = c.get(Calendar.HOUR_OF_DAY);
    min  = c.get(Calendar.MINUTE);
    ch[0] = (char)('0'+hour/10);
    ch[1] = (char)('0'+hour%10);
    ch[3] = (char)('0'+min/10);
    ch[4] = (char)('0'+min%10);
    g.setGrayScale(0);
    g.drawChars(ch,0,5,getWidth()-2,getHeight()-1,Graphics.RIGHT|Graphics.BOTTOM);
    // timerUpdate compares against this painted minute.
    lastUpdateMinute = min;

    // The alarm fires once per setting or reset, never while typing, and only while running.
    if (started && tsec>=alarmSec && !alarmSignalDone && alarmSec>0 && !alarmTimeUpdating){
      System.out.println("ALARM");
      alarmSignalDone = true;
      try { myPlayer.start(); }
      catch (Exception e) { System.out.println(e); }
    }
  }  
}
