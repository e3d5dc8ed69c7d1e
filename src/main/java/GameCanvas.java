/*
 * Draws and steps the game screen on its own thread, and also serves as the loading screen. A
 * canvas built with the extra int argument is a loading canvas: run shows a text, loads one image
 * per unit type into unitImages, calls midlet.initialize() and ends. The game constructor builds
 * one SpriteAnimation per unit type, and startLoop then runs step with a 50 ms sleep between
 * passes until stopLoop clears running. Each step reads the keys, moves or animates the player,
 * animates the other units, counts down the trial and redraws. Game state is kept in public
 * statics that other classes and the tests read and change.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
    implements Runnable {

  /**
   * Lowered by one every PHASE_PASSES shown passes, so 8 phases last at least 8 × 60 × 50 ms = 24
   * s of play.
   */
  public static int arrowPhase = 8; //剩余试玩阶段
  public static boolean autoSave;
  /**
   * run fills only indices below UNIT_TYPES, and verifyChecksum4 checks those.
   */
  public static Image[] unitImages = new Image[10]; //按类型的图片，类型3、4、5无
  public static int currentLevel = 1;
  public static int blood = 100;
  public static int lives = 3;
  public static int cameraX2;
  public static int[] boundsLimits = {120, 300}; //posX（屏幕y）的上下限
  public static int difficulty;
  public static boolean facingLeft;
  public static boolean cutsceneOn;
  public static SpriteAnimation[] units;
  public static int playerIndex;
  public static boolean bossDefeated;
  public static int dialogStep;
  public static int frameIndex;
  public static int bonusCounter;

  public static final int PHASE_PASSES = 60; //每个试玩阶段的循环次数
  public static final int UNIT_TYPES = 3; //游戏屏幕的单位类型0至2，各有图片和数据

  private MainMIDlet midlet;
  /**
   * Chooses which of its two jobs run does; only the loading constructor sets it.
   */
  private boolean loading;
  /**
   * Cleared by stopLoop, which does not interrupt the thread: the loop ends after its current pass
   * and sleep.
   */
  private boolean running;

  // The loading screen.
  public GameCanvas(MainMIDlet midlet, int screen) {
    // false keeps key events delivered as well as the key states that step polls.
    super(false);
    this.midlet = midlet;
    loading = true;
  }

  // The game screen: the player and one enemy each of types 1 and 2.
  public GameCanvas(MainMIDlet midlet) {
    super(false);
    this.midlet = midlet;
    setFullScreenMode(true); //使用整个240x320屏幕
    // units is static, so each new game screen replaces every unit; index i is both the data file
    // u<i>.dat and the unit's type.
    units = new SpriteAnimation[UNIT_TYPES];
    for (int i = 0; i < units.length; i++) {
      units[i] = new SpriteAnimation("/u" + i + ".dat", i);
    }
  }

  /**
   * On a game screen this alone ends at once, because run's loop needs running; startLoop sets it
   * first.
   */
  public void startThread() {
    new Thread(this).start();
  }

  public void startLoop() {
    running = true;
    startThread();
  }

  public void stopLoop() {
    running = false;
  }

  public void run() {
    if (loading) {
      Graphics g = getGraphics();
      // The canvas is made current before drawing, so the loading text can be seen.
      Display.getDisplay(midlet).setCurrent(this);
      g.drawString("载入中...", 0, 0, Graphics.TOP | Graphics.LEFT);
      flushGraphics();
      for (int i = 0; i < UNIT_TYPES; i++) {
        try {
          // A failed image leaves its slot null and is caught per type, so the other types still
          // load.
          unitImages[i] = Image.createImage(openResource(getClass(), "/u" + i + ".png"));
        } catch (Exception e) {
          System.out.println("图片载入err" + e);
        }
      }
      // Hands control back to the MIDlet; the return keeps the loading thread out of the game
      // loop.
      midlet.initialize();
      return;
    }
    int passes = 0;
    while (running) {
      // Passes are counted only while this canvas is shown, so the trial does not count down while
      // the form covers it.
      if (isShown()) {
        step(getGraphics(), ++passes);
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
  }

  private void step(Graphics g, int passes) {
    SpriteAnimation player = units[playerIndex];
    int keys = getKeyStates();
    // up and down move posX (screen y), left and right move posY (screen x)
    byte dir = -1;
    // One direction per pass, checked in this order: up and right held together give dir 0.
    if ((keys & UP_PRESSED) != 0) {
      dir = 0;
    } else if ((keys & DOWN_PRESSED) != 0) {
      dir = 1;
    } else if ((keys & LEFT_PRESSED) != 0) {
      dir = 2;
    } else if ((keys & RIGHT_PRESSED) != 0) {
      dir = 3;
    }
    // The attack is not restarted while it plays, which would reset it on every pass.
    if ((keys & FIRE_PRESSED) != 0 && player.currentAnim != player.attackAnim) {
      player.setAnim(player.attackAnim);
    }
    if (dir >= 0) {
      // Per pass the player gets either tryMove or updateFrame from here, not both.
      player.tryMove(dir, 4);
    } else {
      player.updateFrame();
    }
    for (int i = 0; i < units.length; i++) {
      if (i != playerIndex) {
        units[i].updateFrame();
      }
    }

    // The trial: when the free phases run out and the record is not activated, show the form.
    if (passes % PHASE_PASSES == 0 && --arrowPhase <= 0 &&
        !new String(SaveStore.loadRecord()).endsWith("|true")) {
      // The && order matters: arrowPhase drops only on every 60th pass, and the record is read
      // only once it is spent. From 8 it reaches 0 on pass 480.
      MainMIDlet.mainForm.addCommand(MainMIDlet.connectCommand);
      MainMIDlet.mainForm.addCommand(MainMIDlet.exitCommand);
      // Once the form is current, isShown turns false and step stops being called, but the thread
      // keeps looping.
      Display.getDisplay(midlet).setCurrent(MainMIDlet.mainForm);
    }

    // Each frame starts from a white screen, and every unit is drawn over it.
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < units.length; i++) {
      units[i].draw(g);
    }
    flushGraphics();
  }

  // A resource of the game's jar; falls back to this class where c can't read the jar.
  public static InputStream openResource(Class c, String name) {
    InputStream in = c.getResourceAsStream(name);
    // Falls back to the class GameCanvas was loaded from when c returns no stream.
    return in != null ? in : GameCanvas.class.getResourceAsStream(name);
  }

  public static void drawTransformedImage(Graphics g, Image img, int x, int y, int w, int h,
                                          int transform, int dx, int dy, int anchor) {
    g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
  }

  // True while the loading step has not found every image the game screen needs.
  public static boolean verifyChecksum4() {
    // With u1.png missing, the loop returns true at i = 1.
    for (int i = 0; i < UNIT_TYPES; i++) {
      if (unitImages[i] == null) {
        return true;
      }
    }
    return false;
  }
}
