/*
 * Loads a unit's animation data from a binary resource and plays it. The constructor reads frame
 * rects, frame groups (drawn parts plus two boxes each) and animations (four speeds, then group
 * and duration pairs), then setType sets life, range and start position and maps named animation
 * slots to animation indices by type. On each tick updateFrame counts frameTimer down and advances
 * frameIndex. At an animation's end it picks the next one through a per-type decideAction method;
 * on other frame steps it moves the unit through updateMotion. draw renders the current group's
 * parts with Sprite transforms, mirrored when flipped. posY is the horizontal world coordinate
 * (screen x is posY - cameraX2), and posX is used directly as screen y.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteAnimation {

  public Image image;

  private short frameRects[]; //每帧片在图片上的rect，每个4项
  private byte frameIndexLists[][]; //对frameRect帧的引用及翻转方式
  public byte frameSequences[][]; //特定动画的帧的引用帧序列
  public short animSpeeds[][];
  /**
   * In 1/256 pixel units; setAnim loads it from animSpeeds[anim][0], and moveUp and moveDown step
   * by speed / 256 and then change it.
   */
  public short speed; //暂时存储每帧移动速度
  private byte frameDurations[][]; //每帧持续时间
  public byte frameTimer; //帧计数器
  public byte pauseTimer; //暂时停止的时间
  public byte currentAnim; //当前动画代码
  public byte pendingAnim = -1; //下一个要播放的动画（优先级最高，无则为-1）
  public byte frameIndex; //当前帧序号（指帧序列中的序号
  public boolean flipped; //当前角色反转与否
  /**
   * Horizontal world position: draw subtracts GameCanvas.cameraX2 from it for screen x, and the
   * move methods keep that difference within fixed margins of a 240-wide view.
   */
  public int posY;
  /**
   * Used as screen y without offset; tryMove keeps it near GameCanvas.boundsLimits[0] and [1].
   */
  public int posX;
  /**
   * For type 0 this comes from GameCanvas.blood; updateFrame treats a value below 1 as dead when
   * the finish animation ends.
   */
  public int lifeTime;
  public int range; //攻击范围
  public byte extraA;
  public byte extraB;
  public boolean dead;
  public byte repeatCount; //重复次数记录（死亡动画前）
   /**
    * One [x, y, width, height] box per frame group; the constructor converts the stored second
    * corner into a size.
    */
   public byte[][] firstBoxes;
  public byte[][] secondBoxes;

  /**
   * The slot fields hold indices into frameSequences, set per type by setType; 99 marks a slot the
   * type does not use, so currentAnim compares unequal to it.
   */
  public byte idleAnim;
  public byte walkAnim;
  public byte runAnim;
  public byte hitAnim;
  public byte attackAnim;
  public byte attackAnim2;
  public byte guardAnim;
  public byte guardAnim2;
  public byte jumpAnim;
  public byte jumpAnim2;
  public byte fallAnim;
  public byte deathAnim;
  public byte downAnim;
  public byte downAnim2;
  public byte spareAnim;
  public byte finishAnim;
  public byte flyAnim;
  public byte flyAnim2;
  public int type;

  public final byte defaultScale = 1;
  /**
   * Decremented each time updateFrame wraps an animation.
   */
  public byte scale = defaultScale;

  public SpriteAnimation(String dataPath, int unitType) {

    type = unitType;

    // Types 3, 4 and 5 take no entry from GameCanvas.unitImages, so image stays null for them.
    switch (type) {
    case 3: //这些类型不使用图片
    case 4:
    case 5:

      break;

    default:
      image = GameCanvas.unitImages[type];
      break;
    }

    DataInputStream dis = null;
    InputStream in = null;
    try {
      in = GameCanvas.openResource("a".getClass(), dataPath);
      dis = new DataInputStream(in);

      // A short count of rects, each four shorts: x, y, width and height in the image; a count of
      // 10 gives a 40-entry array.
      frameRects = new short[dis.readShort() * 4]; //每个rect 4项数
      for (int i = 0; i < frameRects.length / 4; i++) {
        frameRects[i * 4 + 0] = dis.readShort();
        frameRects[i * 4 + 1] = dis.readShort();
        frameRects[i * 4 + 2] = dis.readShort();
        frameRects[i * 4 + 3] = dis.readShort();
      }
      short num = dis.readShort(); //获得帧组数
      frameIndexLists = new byte[num][];
      firstBoxes = new byte[num][4];
      secondBoxes = new byte[num][4]; //读入后转为[x, y, 宽, 高]

      // Each group is a byte part count, four bytes per part (rect index, transform code, x
      // offset, y offset, as draw reads them), then eight bytes for the two boxes.
      for (int i = 0; i < num; i++) {
        byte count = dis.readByte(); //本帧组帧数
        frameIndexLists[i] = new byte[count * 4];
        dis.readFully(frameIndexLists[i], 0, frameIndexLists[i].length);
        for (int j = 0; j < 8; j++) {
          if (j < 4) {
            firstBoxes[i][j] = dis.readByte();
          } else {
            secondBoxes[i][j % 4] = dis.readByte();
          }
        }
        // Turns corner pairs into sizes, so bytes (-10, -40, 10, 0) become (-10, -40, 20, 40).
        firstBoxes[i][2] -= firstBoxes[i][0];
        firstBoxes[i][3] -= firstBoxes[i][1];
        secondBoxes[i][2] -= secondBoxes[i][0];
        secondBoxes[i][3] -= secondBoxes[i][1];
      }

      // Then short animCount. Each animation has a byte frame count, 4 speed shorts, then (group
      // index, duration) byte pairs.
      num = dis.readShort(); //获得特定动画数量
      System.out.println("动画数量:" + num);
      frameSequences = new byte[num][];
      frameDurations = new byte[num][];
      // Speeds are in 1/256 pixel units. [0] is the start speed copied by setAnim, and [2] is added
      // to speed on each moveUp or moveDown step. 1024 means 4 px.
      animSpeeds = new short[num][4];

      // Each animation stores its frame count first, then its four speeds, then one group index
      // and duration per frame.
      for (int i = 0; i < num; i++) {
        byte count = dis.readByte(); //获得当前动画帧数
        for (int j = 0; j < 4; j++) {
          animSpeeds[i][j] = dis.readShort();
        }

        frameSequences[i] = new byte[count];
        frameDurations[i] = new byte[count];
        for (int j = 0; j < count; j++) { //帧组序号及持续时间
          frameSequences[i][j] = dis.readByte();
          frameDurations[i][j] = dis.readByte(); //该帧状态持续时间
        }
      }

      System.out.println("精载入成功");
    } catch (Exception ex) {
      System.out.println("精载入err" + ex);
    } finally {
      // A failure while closing, including in being null after a failed open, is swallowed by this
      // inner catch.
      try {
        in.close();
      } catch (Exception e) {
      }
    }

    // This runs after loading because its setAnim(0) reads animSpeeds.
    setType((byte)unitType);

  }

  public void setType(byte newtype) {
    // frameTimer is zeroed below, so the next updateFrame or advanceFrame reaches -1 and moves to
    // the next frame at once.
    setAnim(0); //默认为idle
    type = newtype;

    flipped = false;
    pauseTimer = 6;
    frameTimer = 0;
    // Type 1 gains level * 6 / 5 life, so level 5 adds 6; type 2 gains 2 per level; a type 4 unit
    // on level 3 is fixed at 30.
    if (type == 1) {
      lifeTime = GameData.baseLife[type] + GameCanvas.currentLevel * 6 / 5;
    } else if (type == 2) {
      lifeTime = GameData.baseLife[type] + GameCanvas.currentLevel * 2;
    } else {
      lifeTime = GameData.baseLife[type];
    }
    if (newtype == 4 && GameCanvas.currentLevel == 3) {
      lifeTime = 30;
    }
    range = GameData.baseRange[newtype];
    if (newtype == 0) {
      lifeTime = GameCanvas.blood;
      range = GameCanvas.lives;
    }

    if (newtype == 3 || newtype == 4 || newtype == 5) {
    } else {
      // Units outside types 3 to 5 alternate sides by spawnCounter: even counts start at the
      // view's left edge, odd ones 240 to the right. posX is randomInt(lo / 3 + 1, hi / 3 - 1) *
      // 3, always a multiple of 3; bounds 30 and 90 give arguments 11 and 29.
      posY = GameData.spawnCounter++ % 2 == 0 ? GameCanvas.cameraX2 :
          GameCanvas.cameraX2 + 240;
      posX = GameData.randomInt(GameCanvas.boundsLimits[0] / 3 + 1,
                        GameCanvas.boundsLimits[1] / 3 - 1) * 3;
    }

    int levelY;
    if (type == 3 || type == 4 || type == 5) {
      // Types 3 to 5 override any earlier placement: 20 in from the right edge of the view, at
      // posX 220.
      posY = GameCanvas.cameraX2 + 240 - 20;
      posX = 220;
    }

    switch (type) {
    case 0: //player
      idleAnim = 0;
      flyAnim2 = 1;
      finishAnim = 2;
      flyAnim = 3;
      walkAnim = 4;
      hitAnim = 5;
      attackAnim = 6;
      attackAnim2 = 7;
      jumpAnim = 8;
      jumpAnim2 = 9;
      fallAnim = 10;
      deathAnim = 11;
      downAnim = 12;

      levelY = 0;
      // levelY rounds the level's first bound down and shifts it by layout: for a bound of 100,
      // layout 0 gives 96 + 11 = 107, layout 1 gives 96 - 5 = 91, and any other layout gives 96 -
      // 13 = 83.
      if (GameData.levelLayouts[GameCanvas.currentLevel - 1] == 0) {
        levelY = GameData.levelBounds[GameCanvas.currentLevel - 1][0] -
            GameData.levelBounds[GameCanvas.currentLevel - 1][0] % 48 + 11;
      } else if (GameData.levelLayouts[GameCanvas.currentLevel - 1] == 1) {
        levelY = GameData.levelBounds[GameCanvas.currentLevel - 1][0] -
            GameData.levelBounds[GameCanvas.currentLevel - 1][0] % 16 - 5;
      } else {
        levelY = GameData.levelBounds[GameCanvas.currentLevel - 1][0] -
            GameData.levelBounds[GameCanvas.currentLevel - 1][0] % 16 - 13;
      }
      // The player's start depends on GameCanvas.difficulty: 0 uses bound 1 plus 15 and 1 uses
      // levelY plus 15, each falling back to 120 facing unflipped when its bound is 0; 2 starts 88
      // before bound 3 flipped; 3 starts at 88.
      if (GameCanvas.difficulty == 0) {
        posY = GameData.levelBounds[GameCanvas.currentLevel - 1][1] + 15;
        flipped = GameCanvas.facingLeft;
        if (GameData.levelBounds[GameCanvas.currentLevel - 1][1] == 0) {
          posY = 120;
          flipped = false;
        }
      } else if (GameCanvas.difficulty == 1) {

        posY = levelY + 15;
        flipped = GameCanvas.facingLeft;
        if (GameData.levelBounds[GameCanvas.currentLevel - 1][0] == 0) {
          posY = 120;
          flipped = false;
        }
      } else if (GameCanvas.difficulty == 2) {
        posY = GameData.levelBounds[GameCanvas.currentLevel - 1][3] - 88;
        flipped = true;
      } else if (GameCanvas.difficulty == 3) {
        posY = 88;
        flipped = false;
      }
      posX = (GameCanvas.boundsLimits[0] + GameCanvas.boundsLimits[1]) / 2;
      break;
    case 1:
    case 2:
      idleAnim = 0;
      runAnim = 1;
      walkAnim = 2;
      flyAnim2 = 3;
      finishAnim = 4;
      flyAnim = 5;
      hitAnim = 6;

      deathAnim = 99;
      downAnim = 99;
      downAnim2 = 99;
      break;
    case 3:
    case 4:
    case 5:
    case 8:
    case 9:
      idleAnim = 0;
      flyAnim2 = 1;
      finishAnim = 2;
      flyAnim = 3;
      walkAnim = 4;
      hitAnim = 5;
      deathAnim = 6;
      downAnim = 7;
      downAnim2 = 8;

      break;
    case 6:
      idleAnim = 0;
      finishAnim = 1;
      flyAnim2 = 99;
      // Type 6 sits 10 in from the right edge of the view, with posX 20, 40 or 60 past
      // boundsLimits[0] by spawnCounter % 3.
      posY = GameCanvas.cameraX2 + 240 - 10;
      posX = GameCanvas.boundsLimits[0] + 20 * (GameData.spawnCounter % 3 + 1);
      break;
    case 7:
      attackAnim = 0;
      attackAnim2 = 1;

      guardAnim = 2;
      guardAnim2 = 3;
      flyAnim2 = 99;
      break;
    }
  }

  public final void setAnim(int i) {
    currentAnim = (byte)i;
    // frameTimer is left as it is; updateFrame reloads it from the new animation right after
    // chooseNextAnim, while tryMove's calls keep the old count.
    frameIndex = 0; //从特定角色特定动画的首帧播放
    speed = animSpeeds[currentAnim][0];
  }

  public int getFrame() {
    // This is the frame group index, still signed; draw masks it with 0xFF before indexing.
    return frameSequences[currentAnim][frameIndex];
  }

  public final boolean advanceFrame() {

    boolean flag = false;
    // While GameCanvas.verifyChecksum4() is true, the frame does not move and false is returned.
    if (GameCanvas.verifyChecksum4()) {
      return flag;
    }
    // Unlike updateFrame, this just loops the animation and never runs a decideAction; it returns
    // true only on a frame change, which tryMove uses to pace steps, so a duration of 3 allows one
    // step every third call.
    if (--frameTimer <= 0) {
      if (++frameIndex >= frameSequences[currentAnim].length) {
        frameIndex = 0;
      }
      frameTimer = frameDurations[currentAnim][frameIndex];
      flag = true;
    } else {
      flag = false;
    }
    return flag;
  }

  public int getFrameCount() {
    return frameSequences[currentAnim].length;
  }

  //动画结束时返回55、77、88，否则返回0
  public int updateFrame() {

    // Same verifyChecksum4 check as advanceFrame: nothing advances and 0 is returned.
    if (GameCanvas.verifyChecksum4()) {
      return 0;
    }
    int k = 0;
    // On a wrap at the finish animation: a dead unit of type 0, 3, 4 or 5 returns 55 and type 6
    // returns 77, both without resetting frameIndex. With repeatCount at 0 the last frame is held,
    // repeatCount is loaded from GameData.repeatCounts and 88 is returned. Any other wrap restarts
    // from frame 0 and asks chooseNextAnim for the next animation.
    if (--frameTimer <= 0) {
      if (++frameIndex >= frameSequences[currentAnim].length) {
        scale--;
        k = 1;
        if (currentAnim == finishAnim) {
          if (lifeTime < 1 && (type == 0 || type == 3 || type == 4 ||
                               type == 5)) {
            return 55;
          } else if (type == 6) {
            return 77;
          }
          if (repeatCount == 0) {
            // frameTimer is not reloaded on this path, so it stays at or below 0 and the next call
            // wraps again.
            frameIndex = (byte)(frameSequences[currentAnim].length - 1);
            repeatCount = GameData.repeatCounts[type];
            return 88;
          }

        }
        frameIndex = 0;

        chooseNextAnim();
        k = 1;
      }
      frameTimer = frameDurations[currentAnim][frameIndex];
      // Motion happens only on a frame step that did not wrap and not during a cutscene, so a
      // four-frame animation moves on three of every four frame changes.
      if (k == 0 && GameCanvas.cutsceneOn == false) {
        updateMotion();
      }

    }
    return 0;
  }

  public void updateMotion() {
    switch (type) {
    case 0:
      moveCharacter();
      break;
    case 1:
    case 2:
      // -6000 / 256 truncates to -23, so moveUp or moveDown shifts the unit 23 pixels against its
      // facing; speed is reset here on each call, so every step is the same size.
      if (currentAnim == finishAnim) {
        speed = -6000;
      }
      if (flipped) {
        moveUp();
      } else {
        moveDown();
      }
      break;
    case 3:
    case 4:
    case 5:
      if (flipped) {
        moveUp();
      } else {
        moveDown();
      }
      break;

    }
  }

  public void moveCharacter() {
    // These animations step toward the facing side by animSpeeds[anim][0] / 256, while finishAnim
    // steps away from it; other animations do not move.
    if (currentAnim == deathAnim || currentAnim == attackAnim2 ||
        currentAnim == jumpAnim || currentAnim == jumpAnim2 ||
        currentAnim == fallAnim) {
      if (flipped) {
        moveUpStep();
      } else {
        moveDownStep();
      }
    } else if (currentAnim == downAnim || currentAnim == spareAnim) {
      //不移动
    } else if (currentAnim == finishAnim) {
      if (flipped) {
        moveBackward();
      } else {
        moveBackward();
      }
    }

  }

  public void chooseNextAnim() {
    // Types 6, 8 and 9 have no case, so their animation simply replays from frame 0.
    switch (type) {
    case 0:
      decideAction0();
      break;
    case 1:
    case 2:
      decideAction1();
      break;
    case 3:
      decideAction3();
      break;
    case 4:
      decideAction4();
      break;
    case 5:
      decideAction5();
      break;
    case 7:
      dropAnim();
      break;
    }
  }

  public void dropAnim() {
    // Animations 4 to 7 drop back to 0 to 3 after one play, so 6 becomes 2 (guardAnim).
    // currentAnim is set directly, so speed is not reloaded as setAnim would.
    switch (currentAnim) {
    case 4:
    case 5:
    case 6:
    case 7:
      currentAnim = (byte)(currentAnim - 4);
      break;

    }
  }

  public void decideAction1() {
    // With no life left nothing is chosen and the finish animation replays; otherwise flyAnim
    // plays and idleAnim is queued in pendingAnim.
    if (currentAnim == finishAnim) {
      if (lifeTime > 0) {
        setAnim(flyAnim);
        pendingAnim = idleAnim;
      }
    } else if (currentAnim == flyAnim) {
      setAnim(idleAnim);
    } else if (currentAnim == hitAnim) {
      setAnim(idleAnim);
      pauseTimer = 0;
    }

  }

  public void decideAction3() {
    // The chain runs finish, fly, then deathAnim when randomInt(0, 100) is below 30 or downAnim
    // otherwise; down leads to downAnim2, hit to death, and death or anything else back to idle
    // with pauseTimer cleared.
    if (currentAnim == downAnim) {
      setAnim(downAnim2);
    } else if (currentAnim == hitAnim) {
      setAnim(deathAnim);
    } else if (currentAnim == deathAnim) {
      setAnim(idleAnim);
      pauseTimer = 0;
    } else if (currentAnim == finishAnim) {
      setAnim(flyAnim);
    } else if (currentAnim == flyAnim) {
      faceTarget();
      if (GameData.randomInt(0, 100) < 30) {
        setAnim(deathAnim);
      } else {
        setAnim(downAnim);
      }
    } else {
      setAnim(idleAnim);
      pauseTimer = 0;
    }
  }

  public void decideAction4() {
    // Same chain as decideAction3 except on level 3, where hit and fly both go straight to idle
    // with pauseTimer cleared.
    if (currentAnim == hitAnim && GameCanvas.currentLevel != 3) {
      setAnim(deathAnim);
    } else if (currentAnim == hitAnim &&
               GameCanvas.currentLevel == 3) {
      setAnim(idleAnim);
      pauseTimer = 0;
    } else if (currentAnim == deathAnim) {
      setAnim(idleAnim);
      pauseTimer = 0;
    } else if (currentAnim == finishAnim) {
      setAnim(flyAnim);
    } else if (currentAnim == flyAnim && GameCanvas.currentLevel != 3) {
      faceTarget();
      if (GameData.randomInt(0, 100) < 30) {
        setAnim(deathAnim);
      } else {
        setAnim(downAnim);
      }
    } else {
      setAnim(idleAnim);
      pauseTimer = 0;
    }
  }

  public void decideAction5() {
    if (currentAnim == finishAnim) {
      setAnim(flyAnim);
    } else if (currentAnim == flyAnim) {
      faceTarget();
      // After turning toward the player, a horizontal gap over 30 picks hitAnim and a gap of 30 or
      // less picks deathAnim.
      if (Math.abs(posY -
                   GameCanvas.units[GameCanvas.playerIndex].posY) > 30) {
        setAnim(hitAnim);
      } else {
        setAnim(deathAnim);
      }
    } else {
      setAnim(idleAnim);
      pauseTimer = 0;
    }

  }

  public void decideAction0() {
    // A queued pendingAnim wins over every rule below. When it is idleAnim, GameData.recoverState
    // becomes 2 if the finished animation was fallAnim and 0 otherwise.
    if (pendingAnim != -1) {
      if (pendingAnim == idleAnim) {
        if (currentAnim == fallAnim) {
          GameData.recoverState = 2;
        } else {
          GameData.recoverState = 0;
        }
      }
      setAnim(pendingAnim);
      pendingAnim = -1;

    } else {
      // During a cutscene the player loops without input: hit, attack, attack2 and back; jump,
      // jump2, fall and back; death and down alternating.
      if (GameCanvas.cutsceneOn) {
        if (currentAnim == hitAnim) {
          setAnim(attackAnim);
        } else if (currentAnim == attackAnim) {
          setAnim(attackAnim2);
        } else if (currentAnim == attackAnim2) {
          setAnim(hitAnim);
        } else if (currentAnim == jumpAnim) {
          setAnim(jumpAnim2);
        } else if (currentAnim == jumpAnim2) {
          setAnim(fallAnim);
        } else if (currentAnim == fallAnim) {
          setAnim(jumpAnim);
        } else if (currentAnim == deathAnim) {
          setAnim(downAnim);
        } else if (currentAnim == downAnim) {
          setAnim(deathAnim);
        }

      } else if (currentAnim == hitAnim) {
        setAnim(idleAnim);
      } else if (currentAnim == attackAnim || currentAnim == jumpAnim ||
                 currentAnim == downAnim) {
        setAnim(idleAnim);
      } else if (currentAnim == deathAnim) {
        // bossDefeated sends the end of deathAnim to downAnim once and clears the flag; any other
        // ending animation returns to idle.
        if (GameCanvas.bossDefeated) {
          setAnim(downAnim);
          GameCanvas.bossDefeated = false;
        } else {
          setAnim(idleAnim);
        }
      } else if (currentAnim == flyAnim) {
        setAnim(idleAnim);
      } else if (currentAnim == fallAnim || currentAnim == guardAnim2) {
        setAnim(idleAnim);
      } else if (currentAnim != idleAnim) {
        setAnim(idleAnim);
      }
    }

  }

  public final boolean tryMove(byte dir, int amount) {
    // The first call only switches to the walk or run animation and returns true; after that a
    // step happens only on calls where advanceFrame changes the frame.
    if (type == 1 || type == 2) {
      if (currentAnim != runAnim && currentAnim != walkAnim) {
        setAnim(runAnim);
        return true;
      } else if (!advanceFrame()) {
        return true;
      }
    } else {
      if (currentAnim != walkAnim) {
        setAnim(walkAnim);
        return true;
      } else if (!advanceFrame()) {
        return true;
      }
    }

    switch (type) {
    case 0:
      // The player moves 4 along posX whatever amount is; 2 and 3 step posY through moveUpStep and
      // moveDownStep, which may only turn the unit.
      switch (dir) {
      case 0: //left
        if (posX > GameCanvas.boundsLimits[0]) {
          posX -= 4;
        }
        break;
      case 1: //right
        if (posX < GameCanvas.boundsLimits[1]) {
          posX += 4;
        }
        break;
      case 2: //up
        moveUpStep();
        break;
      case 3: //down
        moveDownStep();
        break;
      }
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      int d = 0;
      if (type == 3) {
        d = 10;
      } else if (type == 4) {
        d = 12;
      }
      if (type == 5) {
        d = 6;
      }
      switch (dir) {
      case 0: //left
        // Bounds are checked before the move, so with bound 30 and amount 4 a posX of 31 ends at
        // 27; false is returned only when posX is already past a bound.
        if (posX > GameCanvas.boundsLimits[0]) {
          posX -= amount;
        } else {
          return false;
        }
        break;
      case 1: //right
        if (posX < GameCanvas.boundsLimits[1]) {
          posX += amount;
        } else {
          return false;
        }
        break;
      case 2: //up
        // Types 1 and 2 step 2*speed/256, so 512 gives 4. Others step 6 while running, otherwise
        // d (type 3: 10, type 4: 12, type 5: 6).
        if (posY - GameCanvas.cameraX2 > 0) {
          posY -= type < 3 ? 2 * animSpeeds[currentAnim][0] / 256 :
              currentAnim == runAnim ? 6 : d;
        }
        break;
      case 3: //down
        if (posY - GameCanvas.cameraX2 < 240) {
          posY += type < 3 ? 2 * animSpeeds[currentAnim][0] / 256 :
              currentAnim == runAnim ? 6 : d;
        }
        break;
      }
      break;
    }
    return true;

  }

  public void moveUp() {
    // Keeps screen x within 10 to 230. A blocked step zeroes speed, so later steps are 0 until
    // setAnim reloads it; at screen x 15 with speed 1536 (6 px), 9 would be below 10, so the unit
    // stops.
    if (posY - speed / 256 - GameCanvas.cameraX2 >= 10 &&
        posY - speed / 256 - GameCanvas.cameraX2 <= 230) {
      posY -= speed / 256;
      speed += animSpeeds[currentAnim][2];
    } else {
      speed = 0;
    }
  }

  public void moveDown() {
    // Mirror of moveUp: it adds speed / 256 to posY within the same 10 to 230 screen range.
    if (posY + speed / 256 - GameCanvas.cameraX2 >= 10 &&
        posY + speed / 256 - GameCanvas.cameraX2 <= 230) {
      posY += speed / 256;
      speed += animSpeeds[currentAnim][2];
    } else {
      speed = 0;
    }
  }

  public void moveUpStep() {
    // If the unit is not already flipped, the first call only turns it. The limit is checked
    // before the step, so from screen x 30 a 4-pixel step ends at 26.
    if (!flipped) {
      flipped = true;
    } else if (posY - GameCanvas.cameraX2 > 28) {
      posY -= animSpeeds[currentAnim][0] / 256;
    }
  }

  public void moveDownStep() {
    // Mirror of moveUpStep: it only clears flipped when set, otherwise it steps right while screen
    // x is below 212.
    if (flipped) {
      flipped = false;
    } else if (posY - GameCanvas.cameraX2 < 212) {
      posY += animSpeeds[currentAnim][0] / 256;
    }
  }

  /**
   * Moves against the facing direction: flipped raises posY, the opposite of moveUpStep.
   * Limited to 28 to 212.
   */
  public void moveBackward() {
    if (flipped) {
      if (posY - GameCanvas.cameraX2 >= 212) {
        return;
      }
      posY += animSpeeds[currentAnim][0] / 256;
    } else {
      if (posY - GameCanvas.cameraX2 <= 28) {
        return;
      }
      posY -= animSpeeds[currentAnim][0] / 256;
    }
  }

  public void moveBy(int amount) {
    // Same rule as moveBackward, with a caller-given amount in whole pixels instead of the
    // animation's speed.
    if (flipped) {
      if (posY - GameCanvas.cameraX2 >= 212) {
        return;
      }
      posY += amount;
    } else {
      if (posY - GameCanvas.cameraX2 <= 28) {
        return;
      }
      posY -= amount;
    }
  }

  public void faceTarget() {
    // flipped is set when this unit is right of the player, so it faces decreasing posY; equal
    // positions leave it unflipped.
    if (posY - GameCanvas.units[GameCanvas.playerIndex].posY > 0) {
      flipped = true;
    } else {
      flipped = false;
    }

  }

  public void faceSlot(byte index) {
    // Same rule as faceTarget, against the unit at the given slot of GameCanvas.units.
    if (posY - GameCanvas.units[index].posY > 0) {
      flipped = true;
    } else {
      flipped = false;
    }

  }

  public void draw(Graphics g) {
    // m is taken before the cutscene branch resets flipped, so that reset shows only from the next
    // draw. n is always 0, so part y offsets are always added.
    int m = flipped ? 2 : 3; //2: 翻转, 3: 不翻转
    int n = 0;
    int screenX = posY - GameCanvas.cameraX2;
    int screenY = posX;

    // During a cutscene the player is drawn at fixed screen points for dialog steps 1, 3 and 5,
    // shifted by GameCanvas.frameIndex and bonusCounter.
    if (GameCanvas.cutsceneOn && type == 0) {
      flipped = false;
      if (GameCanvas.dialogStep == 1) {
        screenX = 70;
        screenY = 108;
      } else if (GameCanvas.dialogStep == 3) {
        screenX = 83;
        screenY = 128;
      } else if (GameCanvas.dialogStep == 5) {
        screenX = 76;
        screenY = 128;
      }

      screenX += GameCanvas.frameIndex;
      screenY += GameCanvas.bonusCounter;
    }

    // Masking lets group indices 128 to 255 work although they are stored as signed bytes.
    byte fIndex[] = frameIndexLists[frameSequences[currentAnim][frameIndex] & 0xFF];

    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();

    for (int i = 0; i < fIndex.length; i += 4) {
      int rectIndex = fIndex[i + 0] & 0xFF; //rect序号
      // A negative transform code masks to 65408 or more, matches no case below, and is drawn with
      // transform 0.
      int transformCode = fIndex[i + 1] & 0xFFFF; //转换选择头
      int X = screenX; //载入lcd的基点
      int Y = screenY;

      int transform = 0;

      int pointX = (frameRects[rectIndex * 4 + 0] & 0xffff);
      int pointY = (frameRects[rectIndex * 4 + 1] & 0xffff);
      int width = (frameRects[rectIndex * 4 + 2] & 0xffff);
      int height = (frameRects[rectIndex * 4 + 3] & 0xffff);

      // Rects reaching past the image are trimmed to its edge, and parts left with no area are
      // skipped.
      if (pointX + width > imgWidth) {
        width = imgWidth - pointX;
      }
      if (pointY + height > imgHeight) {
        height = imgHeight - pointY;
      }

      if (width <= 0 || height <= 0) {
        continue;
      }

      // Flipping mirrors the part about the anchor: with screen x 100, offset 5 and width 20,
      // unflipped spans 105 to 125 and flipped spans 75 to 95. Codes 4 and up rotate by 90 or 270,
      // so height is their drawn width.
      if (m == 2) {
        if (transformCode >= 4) {
          X -= fIndex[i + 2] + height;
        } else {
          X -= fIndex[i + 2] + width;
        }
      } else {
        X += fIndex[i + 2];
      }

      if (n == 0) {
        Y += fIndex[i + 3];
      } else {
        Y -= fIndex[i + 3];
      }

      // Codes 0 to 7 pick a Sprite transform, swapped for its mirrored pair when flipped; codes 1
      // to 6 also shift X and Y by the part's width or height.
      switch (transformCode) {
      case 0:

        if (m == 2) {
          transform = Sprite.TRANS_MIRROR;
        } else {
          transform = Sprite.TRANS_NONE;
        }
        break;
      case 1:

        if (m == 2) {
          transform = Sprite.TRANS_NONE;

          X += width;
        } else {
          transform = Sprite.TRANS_MIRROR;

          X -= width;
        }

        break;
      case 2:

        if (m == 2) {
          transform = Sprite.TRANS_ROT180;

        } else {
          transform = Sprite.TRANS_MIRROR_ROT180;

        }
        Y -= height;
        break;
      case 3:

        if (m == 2) {
          transform = Sprite.TRANS_MIRROR_ROT180;

          X += width;
        } else {
          transform = Sprite.TRANS_ROT180;

          X -= width;
        }
        Y -= height;

        break;
      case 4:

        if (m == 2) {
          transform = Sprite.TRANS_MIRROR_ROT270;
          X += height;
        } else {
          transform = Sprite.TRANS_ROT90;
          X -= height;
        }

        break;
      case 5:

        if (m == 2) {
          transform = Sprite.TRANS_MIRROR_ROT90;
        } else {
          transform = Sprite.TRANS_ROT270;
        }
        Y -= width;
        break;
      case 6:

        if (m == 2) {
          transform = Sprite.TRANS_ROT270;
          X += height;
        } else {
          transform = Sprite.TRANS_MIRROR_ROT90;
          X -= height;
        }
        Y -= width;

        break;
      case 7:

        if (m == 2) {
          transform = Sprite.TRANS_ROT90;
        } else {
          transform = Sprite.TRANS_MIRROR_ROT270;
        }

        break;

      }

      GameCanvas.drawTransformedImage(g, image, pointX, pointY, width, height,
                                      transform, X, Y,
                                      Graphics.TOP |
                                      Graphics.LEFT);

    }
    // The clip is left at a 400 by 400 area from the origin for whatever draws next.
    g.setClip(0, 0, 400, 400);
  }

}
