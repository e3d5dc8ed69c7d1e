import java.util.Random;

public class GameData {

  // Per unit type 0 to 9.
  public static int baseLife[] = {100, 10, 20, 30, 40, 20, 1, 10, 30, 30};
  public static int baseRange[] = {30, 20, 30, 40, 40, 30, 0, 20, 40, 40};
  public static byte repeatCounts[] = {1, 2, 2, 2, 2, 2, 1, 1, 2, 2};

  // Per level: layout (0, 1 or 2) and four bounds.
  public static int levelLayouts[] = {0, 1, 2};
  public static int levelBounds[][] = { {100, 40, 0, 240}, {100, 40, 0, 240}, {100, 40, 0, 240}};

  public static int spawnCounter;
  public static int recoverState;

  private static Random random = new Random();

  // A random int from lo up to, but not including, hi.
  public static int randomInt(int lo, int hi) {
    return lo + random.nextInt(hi - lo);
  }
}
