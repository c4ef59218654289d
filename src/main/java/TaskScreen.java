/**
 * An Actor driven by scheduled events according to its mode: computeMove sets its motion, centers
 * it on a screen area built from tile bounds and reads mode data. Events 600 and 601 then show a
 * message or count down retries before finishing, and eventPriority ranks each mode's events.
 */
public final class TaskScreen extends Actor {
  private static long[] periods = {1L, 3L};
  
  private short messageId = -1;
  private boolean finished = false;
  private byte retries = 0;
  private int mode;
  private boolean hasResult;
  
  public TaskScreen() {
  }
  
  public TaskScreen(int mode) {
    this.mode = mode;
  }
  
  public final void handleEvent(short evtId) {
    switch (evtId) {
      // Event 112 returns to state 0 and finishes when computeMove read a finish flag of 1.
      case 112:
        this.setState((byte) 0);
        if (this.finished) {
            this.finish();
        }
        break;
      case 600: {
        // Only in state 0 does mode 0 show messageId and move to state 1; every path reschedules
        // event 601.
        if (this.getState() == 0) {
          switch (this.mode) {
            case 0: {
              this.setState((byte) 1);
              MessageBox.show(this.messageId);
              Scheduler.rescheduleEvent((short) 601, 600L, this);
              break;
            }
            case 1: {
              this.setState((byte) 1);
              Scheduler.rescheduleEvent((short) 601, 600L, this);
              break;
            }
            default:
              Scheduler.rescheduleEvent((short) 601, 600L, this);
          }
          break;
        }
        Scheduler.rescheduleEvent((short) 601, 600L, this);
        break;
      }
      case 601: {
        // Nothing happens until the message box closes; then the actor leaves the scene and a
        // retry is counted down. Starting from 2 retries, the second such event finishes it, and 0
        // retries never finishes here.
        if (!MessageBox.isShowing()) {
          Scene.remove(this);
          this.setState((byte) 0);
          if (this.retries > 0 && --this.retries == 0) {
            this.finish();
          }
          break;
        }
        break;
      }
      default:
    }
  }
  
  public final int computeMove(int currentX, int currentY, int column, int row, short[] data) {
    this.setSpeed(133);
    this.setDirection((byte) 0);
    this.setTurnRate(-5);
    this.setDuration((byte) -1);
    this.setRange(64);
    // The larger column grows by one and the smaller row shrinks by one, changing the caller's
    // data array in place. Example: column 3 and data[0] 5 leave column at 3 and make data[0] 6.
    if (column > data[0]) {
        ++column;
    } else {
        ++data[0];
    }
    if (row < data[1]) {
        --row;
    } else {
        --data[1];
    }
    short[] area = new short[] {(short) World.toScreenX(column), (short) World.toScreenY(row), 
                                  (short) World.toScreenX(data[0]), (short) World.toScreenY(data[1])};

    // Position at the center of the area
    this.x = (short) (area[0] + area[2] >> 1);
    // Addition binds tighter than >>, so this halves the sum of the two edges.
    this.y = (short) (area[1] + area[3] >> 1);

    this.setArea(area, (short) 600);
    this.setPeriods(periods);
    if (!this.hasResult) {
        this.setState((byte) 0);
    }
    // data[2] and [3] are read per mode: result and finish flag in mode 0, retry count in
    // mode 1.
    switch (this.mode) {
      case 0: {
        this.messageId = data[2];
        this.finished = (data[3] == 1);
        break;
      }
      case 1: {
        this.retries = (byte) data[2];
        break;
      }
    }
    return -1;
  }
  
  /**
   * Returns -1 for events this mode does not take: 112 counts only in mode 0 and 601 only in mode
   * 1, while 600 always returns 1.
   */
  public final long eventPriority(short evtId) {
    switch (evtId) {
      case 112: {
        if (this.mode == 0) {
          return 2L;
        }
        break;
      }
      case 600: {
        return 1L;
      }
      case 601: {
        if (this.mode == 1) {
          return 2L;
        }
        break;
      }
    }
    return -1L;
  }
  
  public final void refreshResult() {
    this.hasResult = (this.variant == 1);
  }
}
