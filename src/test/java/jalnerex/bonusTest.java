package jalnerex;

import org.junit.Test;

import static jalnerex.phone.*;
import static org.junit.Assert.*;

/* ***************************************************** */
// The bonus balls: colour changer, flash and pivot.
public class bonusTest {

  // A ball that stops beside a colour changer removes every ball of its own colour
  @Test public void colourChangerInFieldFiresBesideAStop () throws Exception
  {
    GameScreen s = shoot (0, "120080010");
    await ("the changer gone", () -> s.getBallCase (4, 0) == 0);
    assertEquals (0, s.getBallCase (0, 0));
    assertEquals (0, s.getBallCase (7, 0));
    assertEquals (0, s.getBallCase (4, 1));
    // The 1s at cells 0 and 7 go while the 2 at cell 1 stays, so only the stopping ball's colour
    // is removed.
    assertEquals (2, s.getBallCase (1, 0));
  }

  // A ball that stops beside a flash sends its sparks along the flash's row
  @Test public void flashInFieldBreaksItsRow () throws Exception
  {
    GameScreen s = shoot (0, "222292222", "30000000");
    // All nine cells of row 0 must end empty, including the flash at cell 4.
    await ("the row broken", () -> {
      int left = 0;
      for (int x = 0; x < 9; x++)
        left += s.getBallCase (x, 0);
      return left == 0;
    });
  }

  // A flash shot sends two sparks along its own row, breaking the balls they meet there only
  @Test public void flashShotBreaksBallsInItsRow () throws Exception
  {
    GameScreen s = shoot (8, "333333333", "22222222", "110000011");
    // The sparks are done once they reach both ends of row 2; row 1's 2s must all stay.
    await ("the sparks done", () -> s.getBallCase (0, 2) == 0 && s.getBallCase (8, 2) == 0);
    assertEquals (0, s.getBallCase (1, 2));
    assertEquals (0, s.getBallCase (7, 2));
    for (int x = 0; x < 8; x++)
      assertEquals (2, s.getBallCase (x, 1));
  }

  // The pivot ball keeps the level going but is never offered as a shot
  @Test public void pivotIsNeverOffered () throws Exception
  {
    GameScreen s = menu ();
    // A field holding only the pivot does not count as cleared.
    board (s, "700000000");
    assertFalse (s.ingame_level_completed);
    for (int b = 0; b < 9; b++)
      assertFalse ("ball " + b, s.ingame_ball_on[b]);
  }
}
