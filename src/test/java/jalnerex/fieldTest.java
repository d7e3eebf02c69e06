package jalnerex;

import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static jalnerex.phone.*;
import static org.junit.Assert.*;

/* ***************************************************** */
// The rules of the field: groups, falls, the losing row, scoring, aiming and the level files.
public class fieldTest {

  // On an odd row the diagonal neighbours are at cx+1; three or more of a colour vanish, two stay
  @Test public void eatBallsTakesHexagonalGroupsOfThree () throws Exception
  {
    GameScreen s = menu ();
    // Odd row 1 has 8 cells; the ball at (3,1) touches (3,0) and (4,0) above and (3,2) and (4,2)
    // below.
    board (s, "001010022", "00010000", "000010000");
    s.eatBalls (3, 1, (byte) 1);
    assertEquals (0, s.getBallCase (3, 1));
    assertEquals (0, s.getBallCase (4, 0));
    assertEquals (0, s.getBallCase (4, 2));
    // The 1 at (2,0) only meets the group through (3,0), which is empty, so it stays.
    assertEquals (1, s.getBallCase (2, 0));
    // The 2s at cells 7 and 8 are one short of a group, so both stay.
    s.eatBalls (8, 0, (byte) 2);
    assertEquals (2, s.getBallCase (7, 0));
    assertEquals (2, s.getBallCase (8, 0));
  }

  // A ball hanging from the top through others stays; one with no way up falls
  @Test public void ballsFallWhenNothingHoldsThem () throws Exception
  {
    GameScreen s = menu ();
    // Row 2 is empty, so the ball at (5,3) has no way up and falls, while (0,1) hangs from (0,0).
    board (s, "100000000", "10000000", "", "00000100");
    s.resetAnimations ();
    s.ballsFall ();
    assertEquals (1, s.getBallCase (0, 1));
    assertEquals (0, s.getBallCase (5, 3));
    assertEquals (1, s.nofFallingBalls);
  }

  // The field steps down over time, and the losing row moves up with it
  @Test public void fieldStepsDownAndLosingRowFollows () throws Exception
  {
    GameScreen s = paused ();
    // The ball in row 10 is safe at first, as the losing row starts at row 11 (see LOSING).
    board (s, "100000000", "", "", "", "", "", "", "", "", "", "000010000");
    assertFalse (s.loose ());
    s.ingame_time = 790;
    press (s, SOFT_RIGHT);
    // A game starts with four lives, so 3 means exactly one was lost.
    await ("a life lost", () -> s.ingame_lives == 3);
  }

  // After the field has stepped down, the flying ball is drawn where it collides, over its cell
  @Test public void ballIsDrawnOverItsCellAfterStepsDown () throws Exception
  {
    GameScreen s = paused ();
    board (s, "100000000");
    s.ingame_concrete_level = 3;
    s.ingame_ball = 0;
    // Positions are fixed point, pixels shifted left by 5, read back with >> 5.
    s.ingame_fix_x = s.xpixel (4, 5) << 5;
    s.ingame_fix_y = s.ypixel (4, 5) << 5;
    press (s, SOFT_RIGHT);
    await ("the game", () -> s.menu == PLAY);
    Image shot = Image.createImage (176, 208);
    boolean[] done = {false};
    // Painted on the display's own thread through callSerially, so it does not run inside one of
    // the game's paints.
    Display.getDisplay (midlet).callSerially (() -> { s.paint (shot.getGraphics ()); done[0] = true; });
    await ("the paint", () -> done[0]);
    int[] drawn = new int[1], ball = new int[1];
    // Cell (4,5) is drawn at x 16 + 8 + 4*16, y 16 + (3 + 5)*13
    shot.getRGB (drawn, 0, 1, 88 + 8, 120 + 2, 1, 1);
    // The same pixel of the ball image: the screen pixel is 88 + 8 = 96, 120 + 2 = 122.
    s.ballon[0].getRGB (ball, 0, 1, 8, 2, 1, 1);
    assertEquals (ball[0], drawn[0]);
  }

  // Five balls or more at once score the combo bonus with its text
  @Test public void comboDoublesTheScore () throws Exception
  {
    GameScreen s = shoot (0, "011111003");
    await ("the score", () -> s.ingame_score > 0);
    // Six balls at 5 points each, doubled by the combo: 6 × 5 × 2 = 60.
    assertEquals (6 * 5 * 2, s.ingame_score);
    boolean text = false;
    for (int i = 0; i < s.fallingBalls_what.length; i++)
      text |= s.fallingBalls_what[i] == 301;
    assertTrue ("Combo 2 shown", text);
  }

  // Held, the aim goes on moving, and stays within the 40 positions
  @Test public void aimRepeatsWhileHeldWithinBounds () throws Exception
  {
    GameScreen s = paused ();
    press (s, SOFT_RIGHT);
    for (int key : new int[] {RIGHT, LEFT}) {
      // The aim runs from 0 to 39.
      int end = (key == RIGHT) ? 39 : 0;
      s.keyPressed (key);
      await ("the end", () -> s.ingame_cursorpos == end);
      // Still held after reaching the end, so an overshoot past it would show.
      Thread.sleep (200);
      s.keyReleased (key);
      assertEquals (end, s.ingame_cursorpos);
    }
  }

  // The ball bounces off both side walls and sticks to the top
  @Test public void ballBouncesOffWallsAndSticksToTop () throws Exception
  {
    GameScreen s = paused ();
    board (s, "000000003");
    s.ingame_ball = 0;
    // Aim 0 is the far left end, so the shot meets a side wall before the top.
    s.ingame_cursorpos = 0;
    press (s, SOFT_RIGHT);
    press (s, UP);
    await ("the shot", () -> s.ingame_ball_rolling);
    int least = 999, most = -999;
    while (s.ingame_ball_rolling) {
      // The x pixel is the fixed value >> 5, sampled every 5 ms while the ball flies.
      int x = s.ingame_fix_x >> 5;
      least = Math.min (least, x);
      most = Math.max (most, x);
      Thread.sleep (5);
    }
    assertTrue ("left wall " + least, least >= 0 && least < 16);
    assertTrue ("right wall " + most, most > 128 && most <= 144);
    int top = 0;
    // x stops at 7 to leave out the 3 at cell 8, so only the shot is counted.
    for (int x = 0; x < 8; x++)
      top += s.getBallCase (x, 0);
    assertEquals (1, top);
  }

  // Level n is block n % 5 of file n / 5 + 1, wrapping at 50; rows hold 9 and 8 cells
  @Test public void levelFileBlockAndRowWidths () throws Exception
  {
    GameScreen s = menu ();
    for (int level : new int[] {23, 53}) {
      s.loadLevel (level);
      // Level 23 is block 3 of file 5; 53 wraps to 3, which is block 3 of file 1.
      InputStream in = getClass ().getResourceAsStream ("/level/levelmax" + (level % 50 / 5 + 1) + ".txt");
      // The whole file is read at once and split into blocks on X; rows past the block's end are
      // expected to be 0.
      String[] rows = new Scanner (in, "US-ASCII").useDelimiter ("\\A").next ().split ("X")[level % 5].trim ().split ("\\s+");
      // Odd rows hold 8 cells, so the x bound drops by y & 1.
      for (int y = 0; y < 13; y++)
        for (int x = 0; x < 9 - (y & 1); x++)
          assertEquals ("level " + level + " cell " + x + "," + y,
                        y < rows.length ? rows[y].charAt (x) - '0' : 0, s.getBallCase (x, y));
    }
  }
}
