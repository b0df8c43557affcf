/*
 * Forwards each Timer tick to the canvas's timerUpdate.
 */
package telderia.talktimer;

import java.util.TimerTask;

class WatchTask extends TimerTask {
  WatchCanvas myCanvas;

  public WatchTask(WatchCanvas watchCanvas){
    myCanvas=watchCanvas;
  }
 
  public void run(){
    myCanvas.timerUpdate();
  }
}
