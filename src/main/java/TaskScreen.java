public final class TaskScreen extends Actor {
  private static long[] periods = {1L, 3L};
  
  private short lastResult = -1;
  private boolean finished = false;
  private byte retries = 0;
  private int mode;
  private boolean hasResult;
  
  public TaskScreen() {
  }
  
  public TaskScreen(int m) {
    this.mode = m;
  }
  
  /**
   * Event 112 resets to state 0, 600 is the periodic tick, and 601 runs 600 time units after each
   * tick.
   */
  public final void handleEvent(short evtId) {
    switch (evtId) {
      case 112:
        this.setState((byte) 0);
        if (this.finished) {
            this.finish();
        }
        break;
      case 600: {
        // Only in state 0 does mode 0 show lastResult and move to state 1; every path reschedules
        // event 601.
        if (this.getState() == 0) {
          switch (this.mode) {
            case 0: {
              this.setState((byte) 1);
              MessageBox.show(this.lastResult);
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
        if (!MessageBox.isShowing()) {
          Scene.remove(this);
          this.setState((byte) 0);
          // Checking above zero first keeps the countdown from going below zero; a retries value
          // of 0 never finishes here.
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
  
  public final int computeMove(int currentX, int currentY, int targetX, int targetY, short[] outMotion) {
    this.setSpeed(133);
    this.setDirection((byte) 0);
    this.setTurnRate(-5);
    this.setDuration((byte) -1);
    this.setRange(64);
    // The two corners are pushed one unit apart in opposite directions, so the area is never empty
    // when both points coincide.
    if (targetX > outMotion[0]) {
        ++targetX;
    } else {
        ++outMotion[0];
    }
    if (targetY < outMotion[1]) {
        --targetY;
    } else {
        --outMotion[1];
    }
    short[] motion = new short[] {(short) World.toScreenX(targetX), (short) World.toScreenY(targetY), 
                                  (short) World.toScreenX(outMotion[0]), (short) World.toScreenY(outMotion[1])};

    // Position at the center of the area
    this.x = (short) (motion[0] + motion[2] >> 1);
    // Addition binds tighter than the shift, so this is the midpoint: corners 10 and 20 give 15.
    this.y = (short) (motion[1] + motion[3] >> 1);

    this.setArea(motion, (short) 600);
    this.setPeriods(periods);
    if (!this.hasResult) {
        this.setState((byte) 0);
    }
    // outMotion[2] and [3] are read per mode: result and finish flag in mode 0, retry count in
    // mode 1.
    switch (this.mode) {
      case 0: {
        this.lastResult = outMotion[2];
        this.finished = (outMotion[3] == 1);
        break;
      }
      case 1: {
        this.retries = (byte) outMotion[2];
        break;
      }
    }
    return -1;
  }
  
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
    // -1 marks an event this screen does not rank.
    return -1L;
  }
  
  public final void refreshResult() {
    this.hasResult = (this.variant == 1);
  }
}
