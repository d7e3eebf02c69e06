package jalnerex;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static jalnerex.phone.*;
import static org.junit.Assert.*;

/* ***************************************************** */
// One test a job of ../shared/JOBS.md, through the MIDlet as the phone starts it.
public class jobsTest {

  // 1. The falling logo, then the splash, then the main menu
  @Test public void startShowsLogoSplashThenMenu () throws Exception
  {
    // true clears the hiscore store first.
    GameScreen s = start (true);
    long begin = System.currentTimeMillis ();
    await ("the logo", () -> s.menu == LOGO);
    await ("the splash", () -> s.menu == SPLASH);
    // The logo must stay on screen for more than a second before the splash.
    assertTrue ("the logo is seen", System.currentTimeMillis () - begin > 1000);
    await ("the main menu", () -> s.menu == MENU);
  }

  // 2. Up and down wrap over the five entries; select opens the entry
  @Test public void menuWrapsAndOpensEntry () throws Exception
  {
    GameScreen s = menu ();
    // Up from entry 0 wraps to entry 4, the last.
    press (s, UP);
    assertEquals (4, s.menu_value);
    press (s, DOWN);
    // 4, then 0, then 1.
    press (s, DOWN);
    assertEquals (1, s.menu_value);
    // Back at entry 0, which opens the difficulty screen.
    press (s, UP);
    press (s, SELECT);
    await ("the difficulty screen", () -> s.menu == DIFFICULTY);
  }

  // 3. Start level 0, 10 or 20, wrapping; select starts there with four lives and score 0
  @Test public void difficultyPicksStartLevel () throws Exception
  {
    GameScreen s = menu ();
    press (s, SELECT);
    await ("the difficulty screen", () -> s.menu == DIFFICULTY);
    // Up from 0 wraps to 20.
    press (s, UP);
    assertEquals (20, s.ingame_start_level);
    press (s, DOWN);
    // 20, then 0, then 10.
    press (s, DOWN);
    assertEquals (10, s.ingame_start_level);
    press (s, SELECT);
    await ("the game", () -> s.menu == PLAY);
    assertEquals (10, s.ingame_level);
    assertEquals (4, s.ingame_lives);
    assertEquals (0, s.ingame_score);
    assertTrue (s.getBallCase (0, 0) > 0);
  }

  // 4. Aim, fire: the ball sticks, three of a colour vanish, what hung from them falls, 5 points a ball
  @Test public void playAimFireAndClearAGroup () throws Exception
  {
    GameScreen s = paused ();
    board (s, "300011000", "00000200");
    s.ingame_ball = 0;
    s.ingame_score = 0;
    press (s, SOFT_RIGHT);
    // The aim starts at 18; each press moves it by one.
    press (s, RIGHT);
    assertEquals (19, s.ingame_cursorpos);
    press (s, LEFT);
    assertEquals (18, s.ingame_cursorpos);
    press (s, UP);
    // The shot and the two 1s vanish and the 2 below them falls: 4 balls × 5 = 20.
    await ("the score", () -> s.ingame_score == 20);
    for (int x = 4; x <= 5; x++)
      assertEquals (0, s.getBallCase (x, 0));
    assertEquals (0, s.getBallCase (4, 1));
    assertEquals (0, s.getBallCase (5, 1));
    assertEquals (3, s.getBallCase (0, 0));
    assertEquals (2, s.ingame_next_ball);
  }

  // 5. A colour changer shot removes every ball of the colour it hits
  @Test public void colourChangerShotRemovesItsColour () throws Exception
  {
    // The shot hits the 2s, so every 2 in the row goes while both 1s stay.
    GameScreen s = shoot (7, "221020122");
    await ("the colour gone", () -> s.getBallCase (4, 0) == 0);
    for (int x = 0; x < 9; x++)
      assertEquals ("cell " + x, (x == 2 || x == 6) ? 1 : 0, s.getBallCase (x, 0));
  }

  // 6. An empty field: stage clear, then the next level
  @Test public void stageClearLeadsToNextLevel () throws Exception
  {
    // The shot completes the only group, leaving the field empty.
    GameScreen s = shoot (0, "000011000");
    await ("the stage clear screen", () -> s.menu == STAGE_CLEAR);
    await ("the next level", () -> s.menu == PLAY && s.ingame_level == 1);
    assertTrue (s.getBallCase (0, 0) > 0);
  }

  // 7. A ball in the losing row costs a life and replays the level; the last one ends the game
  @Test public void lostLivesThenGameOverThenHiscore () throws Exception
  {
    GameScreen s = paused ();
    // Level 0's first cell, used to check that each replay reloads the level.
    int first = s.getBallCase (0, 0);
    // Four lives: three replays, then the fourth loss ends the game.
    for (int lives = 3; lives >= 0; lives--) {
      board (s, LOSING);
      // Set every round so that the final score handed to the hiscore screen is 700.
      s.ingame_score = 700;
      press (s, SOFT_RIGHT);
      if (lives == 0)
        break;
      final int left = lives;
      // An empty row 11 shows the level was reloaded rather than kept.
      await ("the replay", () -> s.menu == PLAY && s.ingame_lives == left && s.getBallCase (0, 11) == 0);
      assertEquals (0, s.ingame_level);
      assertEquals (first, s.getBallCase (0, 0));
      // Paused again, so the next field is laid out while the game waits.
      press (s, SOFT_RIGHT);
      await ("the pause", () -> s.menu == PAUSE);
    }
    await ("the game over screen", () -> s.menu == GAME_OVER);
    await ("the hiscore screen", () -> s.menu == HISCORE);
    assertEquals (700, s.hiscoremenu.score);
  }

  // 8. Right soft pauses and goes on; left soft leaves for the menu
  @Test public void pauseGoesOnOrLeaves () throws Exception
  {
    GameScreen s = paused ();
    press (s, SOFT_RIGHT);
    await ("the game", () -> s.menu == PLAY);
    press (s, SOFT_RIGHT);
    await ("the pause", () -> s.menu == PAUSE);
    press (s, SOFT_LEFT);
    await ("the main menu", () -> s.menu == MENU);
  }

  // 9. A good score asks for a name, which is saved to the record store
  @Test public void hiscoreNameIsEnteredAndSaved () throws Exception
  {
    GameScreen s = paused ();
    board (s, LOSING);
    // The last life, so this loss ends the game.
    s.ingame_lives = 1;
    s.ingame_score = 12500;
    press (s, SOFT_RIGHT);
    await ("the game over screen", () -> s.menu == GAME_OVER);
    // Select is held across the change to the name entry; it must not add a letter, so the name
    // ends as BB.
    s.keyPressed (SELECT);
    await ("the name entry", () -> s.menu == HISCORE);
    Thread.sleep (150);
    s.keyReleased (SELECT);
    hiscoreMenu h = s.hiscoremenu;
    press (s, RIGHT);
    press (s, UP);
    press (s, UP);
    assertEquals ("BB", h.name);
    // Right soft erases one letter and left soft stores the name: B.
    press (s, SOFT_RIGHT);
    press (s, SOFT_LEFT);
    assertEquals ("B", h.hi.getHiscoreName (0));
    assertEquals (12500, h.hi.getHiscore (0));
    press (s, SOFT_LEFT);
    await ("the main menu", () -> s.menu == MENU);
    // A new object reads the record store, which shows the name was saved.
    hiscore saved = new hiscore ("hiscore");
    assertEquals ("B", saved.getHiscoreName (0));
    assertEquals (12500, saved.getHiscore (0));
  }

  // 10. The menu shows the hiscores as saved, also after the program is started again
  @Test public void hiscoreTableAfterRestart () throws Exception
  {
    // The first start clears the store; the second start below keeps it, as a restart would.
    start (true);
    hiscore h = new hiscore ("hiscore");
    h.addScore ("BOB", 12500);
    h.addScore ("AL", 300);
    h.saveHiscore ();
    GameScreen s = start (false);
    await ("the main menu", () -> s.menu == MENU);
    // Two downs reach entry 2, the hiscore list.
    press (s, DOWN);
    press (s, DOWN);
    press (s, SELECT);
    await ("the hiscore screen", () -> s.menu == HISCORE);
    hiscore shown = s.hiscoremenu.hi;
    assertEquals ("BOB", shown.getHiscoreName (0));
    assertEquals (12500, shown.getHiscore (0));
    assertEquals ("AL", shown.getHiscoreName (1));
    assertEquals (300, shown.getHiscore (1));
    // Only two scores were added, so third place holds 0.
    assertEquals (0, shown.getHiscore (2));
    press (s, SOFT_LEFT);
    await ("the main menu", () -> s.menu == MENU);
  }

  // 11. Help opens from the menu; select returns
  @Test public void helpOpensAndReturns () throws Exception
  {
    openAndReturn (1, HELP);
  }

  // 12. Credits open from the menu; select returns
  @Test public void creditsOpenAndReturn () throws Exception
  {
    openAndReturn (3, CREDITS);
  }

  private void openAndReturn (int entry, int screen) throws Exception
  {
    GameScreen s = menu ();
    for (int i = 0; i < entry; i++)
      press (s, DOWN);
    press (s, SELECT);
    await ("the screen", () -> s.menu == screen);
    // Waits for a few paints, so the screen has been drawn before returning.
    painted (s);
    press (s, SELECT);
    await ("the main menu", () -> s.menu == MENU);
  }

  // 13. The last entry ends the game loop and the MIDlet
  @Test public void exitEndsTheMidlet () throws Exception
  {
    GameScreen s = menu ();
    jalnerex_2 m = midlet;
    // Up from entry 0 wraps to the last entry, exit.
    press (s, UP);
    press (s, SELECT);
    // Once the MIDlet has ended, the bridge has no context left for it.
    await ("the MIDlet ended", () -> MIDletBridge.getMIDletContext (m) == null);
  }
}
