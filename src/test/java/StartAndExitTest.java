import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, then exit, which ends the MIDlet: in a JVM of their own, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {

  static int loops() {
    int n = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        n += e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run") ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void startShowsTheGameScreenAndRunsItsLoop() throws Exception {
    GameTest.startPhone(); // returns once a unit's frame has stepped
    assertTrue(GameTest.current() instanceof GameCanvas);
    assertTrue(GameTest.current().isShown());
    assertEquals(1, loops()); // the loading thread is done, the game loop runs
  }

  @Test
  public void thenExitStopsTheLoop() throws Exception {
    GameTest.command(MainMIDlet.exitCommand);
    GameTest.waitFor(() -> loops() == 0);
  }
}
