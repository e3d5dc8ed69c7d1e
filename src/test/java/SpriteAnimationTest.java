/*
 * Checks SpriteAnimation's loading, spawning, choice of animation, frame stepping, movement and
 * drawing against the game's own u0 to u2 data files. The phone is started through
 * GameTest.startPhone so that the images and statics exist, and the game loop is then stopped so
 * that only these tests change units. resetGame sets the level, difficulty and flags back after
 * each test. unit(type) builds units directly, and the helpers next, finish and drawnEdges each
 * make one call and return what it produced.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteAnimation's rules, on units built from the game's own data files. */
public class SpriteAnimationTest {

  /** The phone loads the images; the game loop is stopped so that only the tests move units. */
  @BeforeClass
  public static void startPhone() throws Exception {
    GameTest.startPhone();
    ((GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent()).stopLoop();
    // Gives the loop time to finish its last pass before the tests change units.
    Thread.sleep(200);
  }

  @After
  public void resetGame() {
    // These statics are shared with setType and chooseNextAnim, so one test's values would
    // otherwise leak into the next.
    GameCanvas.currentLevel = 1;
    GameCanvas.difficulty = 0;
    GameCanvas.cutsceneOn = false;
    GameCanvas.bossDefeated = false;
    GameCanvas.cameraX2 = 0;
  }

  static SpriteAnimation unit(int type) {
    // Types 1 and 2 have their own data files; every other type uses u0's.
    return new SpriteAnimation(type == 1 || type == 2 ? "/u" + type + ".dat" : "/u0.dat", type);
  }

  @Test
  public void loadingADataFile() {
    SpriteAnimation u = unit(0);
    assertEquals(13, u.frameSequences.length);
    assertEquals(1024, u.animSpeeds[4][0]);
    // boxes are read as two corners and kept as x, y, width, height
    assertArrayEquals(new byte[] {-12, -40, 24, 40}, u.firstBoxes[0]);
    // The corners (-14, -36) and (14, 0) give width 14 - (-14) = 28 and height 0 - (-36) = 36.
    assertArrayEquals(new byte[] {-14, -36, 28, 36}, u.secondBoxes[1]);
  }

  @Test
  public void setTypeScalesLifeByLevelAndAlternatesSpawns() {
    SpriteAnimation u = unit(1);
    GameCanvas.currentLevel = 3;
    u.setType((byte) 1);
    // At level 3, type 1 gets 10 + 3 and type 2 gets 20 + 6; both match type × level.
    assertEquals(GameData.baseLife[1] + 3, u.lifeTime);
    u.setType((byte) 2);
    assertEquals(GameData.baseLife[2] + 6, u.lifeTime);
    u.setType((byte) 4);
    // Type 4 gets 30, which is not its baseLife of 40.
    assertEquals(30, u.lifeTime);
    assertEquals(220, u.posY);

    // With the counter at 0, spawns alternate sides: the first at posY 0, the next at 240.
    GameData.spawnCounter = 0;
    u.setType((byte) 1);
    assertEquals(0, u.posY);
    // posX is a multiple of 3 strictly between the bounds 120 and 300.
    assertTrue(u.posX % 3 == 0 && u.posX > 120 && u.posX < 300);
    u.setType((byte) 2);
    assertEquals(240, u.posY);
  }

  @Test
  public void playerSpawnsByLayoutAndDifficulty() {
    SpriteAnimation p = unit(0);
    // The player's life comes from blood and its range from lives.
    assertEquals(GameCanvas.blood, p.lifeTime);
    assertEquals(GameCanvas.lives, p.range);
    assertEquals(55, p.posY); // difficulty 0: second bound + 15
    assertEquals(210, p.posX);
    GameCanvas.difficulty = 1;
    // At difficulty 1 the start depends on the level's layout, plus 15.
    int[] byLayout = {107 + 15, 91 + 15, 83 + 15};
    for (int level = 1; level <= 3; level++) {
      GameCanvas.currentLevel = level;
      p.setType((byte) 0);
      assertEquals(byLayout[level - 1], p.posY);
    }
    GameCanvas.difficulty = 2;
    p.setType((byte) 0);
    // At difficulty 2 the player starts at 240 - 88 = 152, facing the other way.
    assertEquals(240 - 88, p.posY);
    assertTrue(p.flipped);
  }

  /** The animation that follows anim. */
  static int next(SpriteAnimation u, int anim) {
    // Sets anim first, so that chooseNextAnim decides from it.
    u.setAnim(anim);
    u.chooseNextAnim();
    return u.currentAnim;
  }

  @Test
  public void playerAnimationChoice() {
    SpriteAnimation p = unit(0);
    p.setAnim(p.fallAnim);
    // A pending animation is taken after a fall: recoverState becomes 2 and the pending slot is
    // cleared to -1.
    p.pendingAnim = p.idleAnim;
    p.chooseNextAnim();
    assertEquals(p.idleAnim, p.currentAnim);
    assertEquals(2, GameData.recoverState);
    assertEquals(-1, p.pendingAnim);

    // During a cutscene, a hit is followed by an attack.
    GameCanvas.cutsceneOn = true;
    assertEquals(p.attackAnim, next(p, p.hitAnim));
    GameCanvas.cutsceneOn = false;

    // bossDefeated is used up once: the first death goes down and clears the flag, and the second
    // goes back to idle.
    GameCanvas.bossDefeated = true;
    assertEquals(p.downAnim, next(p, p.deathAnim));
    assertFalse(GameCanvas.bossDefeated);
    assertEquals(p.idleAnim, next(p, p.deathAnim));
  }

  @Test
  public void enemyAnimationChoiceByType() {
    SpriteAnimation u = unit(1);
    // Type 1 flies after finishing and queues idle for later.
    assertEquals(u.flyAnim, next(u, u.finishAnim));
    assertEquals(u.idleAnim, u.pendingAnim);

    // Types 3 and 5 decide by their distance to the player, so a player at posY 100 is set up
    // first.
    GameCanvas.units = new SpriteAnimation[] {unit(0)};
    GameCanvas.playerIndex = 0;
    GameCanvas.units[0].posY = 100;
    u = unit(3);
    assertEquals(u.downAnim2, next(u, u.downAnim));
    u.posY = 150;
    // At 50 from the player, type 3 turns and picks either death or down, which is random.
    int after = next(u, u.flyAnim);
    assertTrue(u.flipped);
    assertTrue(after == u.deathAnim || after == u.downAnim);

    u.setType((byte) 4);
    // Type 4 dies after a hit at level 1 but goes idle at level 3.
    assertEquals(u.deathAnim, next(u, u.hitAnim));
    GameCanvas.currentLevel = 3;
    assertEquals(u.idleAnim, next(u, u.hitAnim));

    u.setType((byte) 5);
    u.posY = 120;
    assertEquals(u.deathAnim, next(u, u.flyAnim)); // within 30 of the player
    u.posY = 140;
    // At 40 from the player, type 5 is hit instead.
    assertEquals(u.hitAnim, next(u, u.flyAnim));

    u.setType((byte) 7);
    assertEquals(1, next(u, 5));
  }

  /** Puts u on the last frame of its finish animation, about to wrap. */
  static int finish(SpriteAnimation u) {
    u.setAnim(u.finishAnim);
    // The last frame with the timer at 1 makes the next updateFrame wrap.
    u.frameIndex = (byte) (u.getFrameCount() - 1);
    u.frameTimer = 1;
    return u.updateFrame();
  }

  @Test
  public void updateFrameEndsTheFinishAnimation() {
    SpriteAnimation p = unit(0);
    p.lifeTime = 0;
    // With no life left, finishing returns 55.
    assertEquals(55, finish(p));
    p.lifeTime = 5;
    p.repeatCount = 0;
    // With life but repeatCount 0, it returns 88, stays on the last frame and reloads repeatCount
    // from repeatCounts[0].
    assertEquals(88, finish(p));
    assertEquals(p.getFrameCount() - 1, p.frameIndex);
    assertEquals(GameData.repeatCounts[0], p.repeatCount);
    assertEquals(0, finish(p)); // repeatCount set: the animation goes on
    assertEquals(p.idleAnim, p.currentAnim);

    SpriteAnimation u = unit(1);
    u.setType((byte) 6);
    // Type 6 returns 77 when it finishes.
    assertEquals(77, finish(u));
  }

  @Test
  public void tryMoveFirstTurnsThenStopsAtTheBounds() {
    SpriteAnimation u = unit(1);
    // 200 lies inside the bounds 120 to 300.
    u.posX = 200;
    assertTrue(u.tryMove((byte) 1, 4));
    assertEquals(u.runAnim, u.currentAnim);
    assertEquals(200, u.posX); // the first call only starts running
    // Setting the timer to 1 lets the next call move by 4.
    u.frameTimer = 1;
    u.tryMove((byte) 1, 4);
    assertEquals(204, u.posX);
    u.posX = GameCanvas.boundsLimits[0];
    u.frameTimer = 1;
    // At the lower bound, moving up is refused and posX stays.
    assertFalse(u.tryMove((byte) 0, 4));
    assertEquals(GameCanvas.boundsLimits[0], u.posX);

    SpriteAnimation p = unit(0);
    // At the upper bound, the player's move down still returns true but posX is held at the bound.
    p.posX = GameCanvas.boundsLimits[1];
    p.tryMove((byte) 1, 4);
    p.frameTimer = 1;
    assertTrue(p.tryMove((byte) 1, 4));
    assertEquals(GameCanvas.boundsLimits[1], p.posX);
  }

  @Test
  public void moveUpAndDownStayInsideTheScreen() {
    SpriteAnimation u = unit(1); // start speed 2560: 10 px
    u.posY = 220;
    // 220 + 10 = 230; at the edge a second move is blocked and the speed drops to 0.
    u.moveDown();
    assertEquals(230, u.posY);
    u.moveDown();
    assertEquals(230, u.posY);
    assertEquals(0, u.speed);
    // setAnim(0) restores the speed, as the move from 20 to 10 shows.
    u.setAnim(0);
    u.posY = 20;
    u.moveUp();
    assertEquals(10, u.posY);
    u.moveUp();
    assertEquals(10, u.posY);
    assertEquals(0, u.speed);
  }

  /** The left and right edge of what u draws on its row posX - 10. */
  static int[] drawnEdges(SpriteAnimation u) {
    Image img = Image.createImage(240, 320);
    u.draw(img.getGraphics());
    int[] row = new int[240];
    // Reads the row 10 px above posX and keeps the first and last pixels that are not white.
    img.getRGB(row, 0, 240, 0, u.posX - 10, 240, 1);
    int left = -1;
    int right = -1;
    for (int x = 0; x < 240; x++) {
      if ((row[x] & 0xffffff) != 0xffffff) {
        left = left < 0 ? x : left;
        right = x;
      }
    }
    return new int[] {left, right};
  }

  @Test
  public void drawMirrorsTheOffsetWhenFlipped() {
    SpriteAnimation p = unit(0);
    p.posY = 100;
    p.posX = 200;
    p.setAnim(1); // its first frame: a 28 px wide rect, drawn at dx -12
    // Not flipped: 100 - 12 = 88 to 88 + 27 = 115.
    assertArrayEquals(new int[] {88, 115}, drawnEdges(p));
    p.flipped = true;
    // Flipped, the offset is mirrored: 100 + 12 - 28 = 84 to 84 + 27 = 111.
    assertArrayEquals(new int[] {84, 111}, drawnEdges(p));
  }
}
