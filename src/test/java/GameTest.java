/*
 * Runs the whole game in one MicroEmulator instance inside the test JVM. startPhone writes a
 * temporary jad that points Activation-Server at a free localhost port, starts MainMIDlet headless
 * and waits until the game loop has stepped a unit. The helpers read the current Displayable, the
 * saved record, the form's text and its commands, and send commands straight to
 * MainMIDlet.commandAction. The tests cover the saved id, movement, the end of the trial, a
 * refusal and a grant from HTTP servers on that port, and the start command. All of them share the
 * one MIDlet and its statics, so each test sets the state it relies on, such as arrowPhase and the
 * record, before acting.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What the game does, run through the real MainMIDlet on MicroEmulator in this JVM. */
public class GameTest {

  static int port; // where this JVM's jad points Activation-Server
  /**
   * It also lets SpriteAnimationTest and StartAndExitTest call startPhone without starting a
   * second phone.
   */
  static boolean started; // MainMIDlet's statics need the phone, so they can't tell

  /** Starts MainMIDlet once per JVM and waits for its game screen. */
  @BeforeClass
  public static void startPhone() throws Exception {
    if (started) {
      return;
    }
    started = true;
    // Port 0 makes the OS choose a free port, which is closed again so that the test servers can
    // bind it later.
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    // This is the jad's only property; MainMIDlet reads it through getAppProperty.
    w.write("Activation-Server: http://localhost:" + port + "/activate\n");
    w.close();
    // Headless keeps the emulator from opening a window.
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
        "--appclassloader", "system", "MainMIDlet", "--propertiesjad", jad.getPath()});
    // the loading screen is a GameCanvas too: wait for the game loop to step a unit
    waitFor(() -> GameCanvas.units != null && GameCanvas.units[1].frameIndex != 0);
  }

  static Displayable current() {
    // Null until MainMIDlet has been constructed.
    return MainMIDlet.instance == null ? null : Display.getDisplay(MainMIDlet.instance).getCurrent();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 × 50 ms = 10 s, then fails the test if the condition still does not hold.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  static String record() {
    return new String(SaveStore.loadRecord());
  }

  static Vector commands(Displayable d) throws Exception {
    // getCommands is not public, so it is reached by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return (Vector) m.invoke(d);
  }

  static String formText() {
    String s = "";
    for (int i = 0; i < MainMIDlet.mainForm.size(); i++) {
      // Every item is expected to be a StringItem; any other item would throw ClassCastException.
      s += ((StringItem) MainMIDlet.mainForm.get(i)).getText() + "\n";
    }
    return s;
  }

  static void command(Command c) {
    // Runs on the test's thread, with the form given as the source.
    MainMIDlet.instance.commandAction(c, MainMIDlet.mainForm);
  }

  /** Back to the game screen through the start command, with phases to spare. */
  static GameCanvas showGame() throws Exception {
    // 100 phases are 6000 shown passes, so the trial form cannot appear in the middle of a test.
    GameCanvas.arrowPhase = 100;
    command(MainMIDlet.startCommand);
    waitFor(() -> current() instanceof GameCanvas);
    return (GameCanvas) current();
  }

  @Test
  public void firstStartSavesTheIdAndALaterStartReadsItBack() throws Exception {
    String id = Settings.storedId;
    assertEquals(id + "|false", record());
    Settings.storedId = "other";
    // initialize should read the id back from the record, so the changed storedId is replaced and
    // the record stays as it was.
    MainMIDlet.instance.initialize();
    assertEquals(id, Settings.storedId);
    assertEquals(id + "|false", record());
  }

  @Test
  public void unitsMoveAndAHeldDirectionMovesThePlayer() throws Exception {
    GameCanvas screen = showGame();
    // an enemy walks right on its own, at its idle animation's speed
    SpriteAnimation enemy = GameCanvas.units[2];
    // posY is the screen x, so the enemy starts at x 20 and has to get past 40 by itself.
    enemy.posY = 20;
    enemy.setAnim(enemy.idleAnim);
    waitFor(() -> enemy.posY > 40);

    SpriteAnimation player = GameCanvas.units[GameCanvas.playerIndex];
    player.posY = 120;
    int posX = player.posX;
    // Keys go through the emulator's display, so step sees them through getKeyStates.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(screen.getKeyCode(Canvas.RIGHT));
    waitFor(() -> player.posY > 130);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(screen.getKeyCode(Canvas.RIGHT));
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(screen.getKeyCode(Canvas.UP));
    // Up is dir 0 in step and lowers posX.
    waitFor(() -> player.posX < posX - 8);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(screen.getKeyCode(Canvas.UP));
  }

  @Test
  public void theTrialEndsInTheFormUnlessActivated() throws Exception {
    // With an activated record, a spent trial must leave the game on screen.
    SaveStore.saveRecord((Settings.storedId + "|true").getBytes());
    showGame();
    GameCanvas.arrowPhase = 1;
    waitFor(() -> GameCanvas.arrowPhase <= 0);
    // Gives step time to switch screens if it were going to.
    Thread.sleep(200);
    assertTrue(current() instanceof GameCanvas);

    SaveStore.saveRecord((Settings.storedId + "|false").getBytes());
    showGame();
    GameCanvas.arrowPhase = 1;
    waitFor(() -> current() == MainMIDlet.mainForm);
    Vector c = commands(MainMIDlet.mainForm);
    assertTrue(c.contains(MainMIDlet.connectCommand) && c.contains(MainMIDlet.exitCommand));
    // the game does not step while the form is shown
    int frame = GameCanvas.units[1].frameIndex;
    Thread.sleep(300);
    assertEquals(frame, GameCanvas.units[1].frameIndex);
  }

  @Test
  public void connectToTheStandInIsRefused() throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    // Starts stubs/ActivationServer.java in a separate JVM on the jad's port; it answers false to
    // every request.
    Process stub = new ProcessBuilder(java, "stubs/ActivationServer.java", "" + port).start();
    try {
      // The server prints its first line only after it has started, so reading it waits until it
      // is ready.
      new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine(); // listening
      // Added first, so that the test can check it is gone afterwards.
      MainMIDlet.mainForm.addCommand(MainMIDlet.connectCommand);
      command(MainMIDlet.connectCommand);
      waitFor(() -> formText().contains("激活失败"));
      assertTrue(formText().startsWith("蓝鲸互动！"));
      Vector c = commands(MainMIDlet.mainForm);
      assertTrue(c.contains(MainMIDlet.confirmCommand) && c.contains(MainMIDlet.exitCommand));
      assertFalse(c.contains(MainMIDlet.connectCommand));
      assertEquals(Settings.storedId + "|false", record());
    } finally {
      // Waiting for the process frees the port for the next test.
      stub.destroy();
      stub.waitFor();
    }
    // with no server at all, confirm tries again and says so
    command(MainMIDlet.confirmCommand);
    // equals rather than contains: the form holds only this one line.
    waitFor(() -> formText().equals("连接失败\n"));
  }

  @Test
  public void aGrantSavesTheRecordAndOffersStart() throws Exception {
    String[] asked = new String[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      asked[0] = exchange.getRequestURI().getQuery();
      // The length 4 matches the bytes of "true".
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("true".getBytes());
      exchange.close();
    });
    server.start();
    try {
      command(MainMIDlet.confirmCommand);
      waitFor(() -> formText().contains("激活成功"));
      // The query has the form id=<storedId>, as ActivationClient builds it.
      assertEquals("id=" + Settings.storedId, asked[0]);
      assertEquals(Settings.storedId + "|true", record());
      assertTrue(commands(MainMIDlet.mainForm).contains(MainMIDlet.startCommand));
    } finally {
      server.stop(0);
      // Puts the record back to not activated for the other tests.
      SaveStore.saveRecord((Settings.storedId + "|false").getBytes());
    }
  }

  @Test
  public void startResetsASpentTrialAndKeepsARunningOne() throws Exception {
    Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.mainForm);
    waitFor(() -> current() == MainMIDlet.mainForm);
    GameCanvas.arrowPhase = 0;
    GameCanvas.autoSave = false;
    command(MainMIDlet.startCommand);
    // Both are set before the screen changes, while commandAction runs.
    assertEquals(8, GameCanvas.arrowPhase);
    assertTrue(GameCanvas.autoSave);
    waitFor(() -> current() instanceof GameCanvas);

    GameCanvas.arrowPhase = 5;
    command(MainMIDlet.startCommand);
    // A trial that is not spent keeps its count.
    assertEquals(5, GameCanvas.arrowPhase);
  }
}
