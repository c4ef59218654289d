/*
 * Paints the HUD panel and the soft-key labels. loadIcons must run before paintHud, which draws a
 * framed panel, two icons and a remaining/total counter over a full-screen clip. paintOverlay
 * draws the soft-key images in the bottom corners and mirrors them when the keys are swapped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {
    private static Image icon;
    private static Image iconAlt;
    private static short hudMode = 0;
    private static String timeText;
    // -1 matches no count, so the first paint builds the text.
    private static int lastMinutes = -1;
    
    public static void clearIcons() {
      HudPainter.icon = HudPainter.iconAlt = null;
    }
    
    public static void loadIcons() {
        icon = MainCanvas.loadImage((short) 25088, (byte) 79);
        iconAlt = MainCanvas.loadImage((short) 25089, (byte) 79);
    }
    
    public static void paintHud(Graphics g) {
        g.setClip(0, 0, GameUtil.getScreenWidth(), 
                        GameUtil.getScreenHeight());

        MainCanvas.drawFrame(g, true, Scene.panelX, 
                          Scene.panelY, 
                          33, 
                          10, 
                          24, 
                          4, 
                          (short) 2, 
                          255, 
                          127, 
                          127, 
                          255, 
                          255, 255);

        // Anchor 20 is TOP|LEFT and 24 below is TOP|RIGHT in the Graphics constants.
        g.drawImage(icon, 4, 
                          4, 
                          20);

        // The second icon's position comes from HudLayout rather than a fixed corner.
        g.drawImage(iconAlt, HudLayout.iconX, HudLayout.iconY, 24);

        // The counter text is rebuilt only when Progress.used changes; otherwise the cached string
        // is reused. Example: total 30 and used 25 give 5 remaining, padded to 05, so the text
        // reads 05/30.
        if (lastMinutes != Progress.used) {
            lastMinutes = Progress.used;
            if (Progress.total - Progress.used < 10) { // Prefix with 0 if < 10
                timeText = new StringBuffer().append("0").toString();
            } else {
                timeText = "";
            }
            timeText = new StringBuffer().append(timeText).append(Progress.total - 
                Progress.used).toString();
            timeText = new StringBuffer().append(timeText).append("/").append(
                Progress.total).toString();
        }

        MainCanvas.drawText(g, timeText, HudLayout.textX, 
                          HudLayout.textY, 24);
                          
        g.setClip(0, 0, GameUtil.getScreenWidth(), 
                        GameUtil.getScreenHeight());
    }
    
    /**
     * Nothing is drawn while both low stateFlags bits are set. The left-key image goes bottom-left
     * and the right-key image bottom-right, or the reverse when softKeysSwapped is true. The alt
     * pair replaces them while a message box is visible or a menu is open.
     */
    protected static void paintOverlay(Graphics g) {
        if (!MainCanvas.softKeysSwapped) {
            if (!GameUtil.isBothFlagsSet()) {
                g.setClip(0, 0, GameUtil.getScreenWidth(), 
                                GameUtil.getScreenHeight());
                if (!MessageBox.visible && !World.inMenu) {
                  // bottom-left anchor
                  g.drawImage(MainCanvas.leftKeyImage, 0, Viewport.viewHeight, 
                              Graphics.LEFT | Graphics.BOTTOM);
                  // While message box 0 is open, only the left key is shown.
                  if (MessageBox.isOpen(0)) {
                    return;
                  }
                  g.drawImage(MainCanvas.rightKeyImage, Viewport.viewWidth, Viewport.viewHeight, 
                              Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                  // bottom-left anchor
                  g.drawImage(MainCanvas.leftKeyAltImage, 0, Viewport.viewHeight, 
                              Graphics.LEFT | Graphics.BOTTOM);
                  // While the box is locked or a menu is open, the alt right key is left off.
                  if (MessageBox.locked || World.inMenu) {
                    return;
                  }
                  g.drawImage(MainCanvas.rightKeyAltImage, Viewport.viewWidth, Viewport.viewHeight, 
                              Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        } else if (!GameUtil.isBothFlagsSet()) {
            g.setClip(0, 0, GameUtil.getScreenWidth(), 
                            GameUtil.getScreenHeight());
            if (!MessageBox.visible && !World.inMenu) {
                // bottom-right anchor
                g.drawImage(MainCanvas.leftKeyImage, Viewport.viewWidth, Viewport.viewHeight, 
                            Graphics.RIGHT | Graphics.BOTTOM);
                // These are the same rules as in the unswapped branch, with the corners exchanged.
                if (!MessageBox.isOpen(0)) {
                  g.drawImage(MainCanvas.rightKeyImage, 0, Viewport.viewHeight, 
                              Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                // bottom-right anchor
                g.drawImage(MainCanvas.leftKeyAltImage, Viewport.viewWidth, Viewport.viewHeight, 
                            Graphics.RIGHT | Graphics.BOTTOM);
                if (!MessageBox.locked && !World.inMenu) {
                  g.drawImage(MainCanvas.rightKeyAltImage, 0, Viewport.viewHeight, 
                              Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
    }
}
