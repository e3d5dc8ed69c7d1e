public class Settings {

  // Id of this install: made from the clock on a fresh install, then read back from the record.
  public static String storedId = "" + System.currentTimeMillis();
}
