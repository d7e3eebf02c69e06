package jalnerex;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/* ***************************************************** */
// Test helper: starts the game as the phone does, jalnerex_2 in MicroEmulator
// with the device profile from stubs/, and presses the keys the game reads.
class phone {

  /**
   * The codes passed to keyPressed and keyReleased.
   */
  static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

  // GameScreen's menu values
  static final int SPLASH = 0, GAME_OVER = 2, HISCORE = 5, MENU = 6, LOGO = 7, STAGE_CLEAR = 10,
                   HELP = 12, CREDITS = 13, DIFFICULTY = 14, PAUSE = 16, PLAY = 99;

  // A field with a ball in the losing row
  static final String[] LOSING = {"100000000", "", "", "", "", "", "", "", "", "", "", "10000000"};

  static jalnerex_2 midlet;

/* ***************************************************** */
  // Start the MIDlet; a new phone has no hiscores yet
  static GameScreen start (boolean newPhone) throws Exception
  {
    // With the system class loader the MIDlet's classes are the ones the tests use, so the casts
    // below hold; file record stores survive a second start.
    Headless.main (new String[] {"--usesystemclassloader", "--rms", "file",
                                 "--device", "phone/device.xml", "jalnerex.jalnerex_2"});
    midlet = (jalnerex_2) MIDletBridge.getCurrentMIDlet ();
    // Cleared only once the MIDlet is running, since record stores belong to its suite.
    if (newPhone)
      clearHiscores ();
    await ("the game screen", () -> Display.getDisplay (midlet).getCurrent () != null);
    return (GameScreen) Display.getDisplay (midlet).getCurrent ();
  }

/* ***************************************************** */
  // Remove the hiscore record store
  static void clearHiscores ()
  {
    try {
      // A store that does not exist throws; that is already a new phone's state, so the error is
      // ignored.
      RecordStore.deleteRecordStore ("hiscore");
    }
    catch (Exception e) {
    }
  }

/* ***************************************************** */
  // Start a new phone and wait for the main menu
  static GameScreen menu () throws Exception
  {
    GameScreen s = start (true);
    await ("the main menu", () -> s.menu == MENU);
    return s;
  }

/* ***************************************************** */
  // Start a game at level 0 from the main menu and pause it
  static GameScreen paused () throws Exception
  {
    GameScreen s = menu ();
    // The first select opens the difficulty screen, the second starts level 0.
    press (s, SELECT);
    press (s, SELECT);
    await ("the game", () -> s.menu == PLAY);
    painted (s);
    press (s, SOFT_RIGHT);
    await ("the pause", () -> s.menu == PAUSE);
    return s;
  }

/* ***************************************************** */
  // Wait until the current screen has been painted a few times
  static void painted (GameScreen s) throws InterruptedException
  {
    int shown = s.frames;
    await ("the screen painted", () -> s.frames > shown + 3);
  }

/* ***************************************************** */
  // Lay out a paused game's field, go on and fire a ball of kind ball straight up
  static GameScreen shoot (int ball, String... rows) throws Exception
  {
    GameScreen s = paused ();
    board (s, rows);
    // Set while paused, so the game fires this kind once it goes on.
    s.ingame_ball = ball;
    // Zeroed so the tests read only this shot's points.
    s.ingame_score = 0;
    press (s, SOFT_RIGHT);
    press (s, UP);
    return s;
  }

/* ***************************************************** */
  // Lay out the field, one string a row with the digits of the level files
  static void board (GameScreen s, String... rows)
  {
    for (int y = 0; y < 13; y++)
      for (int x = 0; x < 9; x++)
        s.setBallCase (x, y, (y < rows.length && x < rows[y].length ()) ? rows[y].charAt (x) - '0' : 0);
    // Recounted so the game works from the new field, not from the old count.
    s.countBalls ();
    // Cleared so earlier clears do not add to the next score.
    s.ingame_combo = 0;
  }

/* ***************************************************** */
  // Press and release a key, held long enough for one pass of the game loop
  static void press (GameScreen s, int key) throws InterruptedException
  {
    s.keyPressed (key);
    // Held for 100 ms to cover one pass of the loop; the 80 ms after lets the loop see the
    // release.
    Thread.sleep (100);
    s.keyReleased (key);
    Thread.sleep (80);
  }

/* ***************************************************** */
  // Wait until the game gets there, for 15 seconds at most
  static void await (String what, BooleanSupplier done) throws InterruptedException
  {
    // 1500 waits of 10 ms: 15 seconds.
    for (int t = 0; t < 1500; t++) {
      if (done.getAsBoolean ())
        return;
      Thread.sleep (10);
    }
    fail ("never reached: " + what);
  }
}
