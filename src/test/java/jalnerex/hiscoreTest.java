package jalnerex;

import org.junit.Before;
import org.junit.Test;

import static jalnerex.phone.*;
import static org.junit.Assert.*;

/* ***************************************************** */
// The hiscore list and its name entry.
public class hiscoreTest {

  @Before public void newPhone () throws Exception
  {
    // Every test starts with an empty hiscore store.
    start (true);
  }

  // Press one key of the name entry: left, right, add, done, erase
  private void key (hiscoreMenu m, int k)
  {
    // Only one of the five keys is set per call; the last two flags stay false.
    m.run (k == 0, k == 1, k == 2, k == 3, k == 4, false, false);
  }

  // Letters run A-Z and space, wrapping both ways
  @Test public void nameLettersWrap ()
  {
    hiscoreMenu m = new hiscoreMenu (7, 500, 176, 208);
    // Left from A gives space, then Z; right twice from Z passes space back to A.
    key (m, 0);
    key (m, 2);
    key (m, 0);
    key (m, 2);
    key (m, 1);
    key (m, 1);
    key (m, 2);
    assertEquals (" ZA", m.name);
  }

  // A name takes eight letters at most; erase takes the last one back
  @Test public void nameHoldsEightLettersAndErases ()
  {
    hiscoreMenu m = new hiscoreMenu (7, 500, 176, 208);
    // Nine adds, but the ninth letter is dropped.
    for (int i = 0; i < 9; i++)
      key (m, 2);
    assertEquals ("AAAAAAAA", m.name);
    // After the erase the letter is still A, so right makes it B.
    key (m, 4);
    key (m, 1);
    key (m, 2);
    assertEquals ("AAAAAAAB", m.name);
    key (m, 3);
    assertEquals ("AAAAAAAB", m.hi.getHiscoreName (0));
    assertEquals (500, m.hi.getHiscore (0));
  }

  // A score goes in above the first lower one; one that beats none is refused
  @Test public void addScoreInsertsInOrder ()
  {
    hiscore h = new hiscore ("hiscore");
    assertTrue (h.addScore ("AL", 300));
    assertTrue (h.addScore ("BOB", 12500));
    assertTrue (h.addScore ("CY", 5000));
    // An equal score goes below: DI with 5000 lands after CY.
    assertTrue (h.addScore ("DI", 5000));
    assertFalse (h.addScore ("EVE", 0));
    String[] names = {"BOB", "CY", "DI", "AL", "AAA"};
    for (int i = 0; i < names.length; i++)
      assertEquals (names[i], h.getHiscoreName (i));
    assertEquals (5000, h.getHiscore (2));
  }

  // The list reads back as saved, also after a second save; a cleared store reads back its defaults
  @Test public void savedListReadsBack ()
  {
    hiscore h = new hiscore ("hiscore");
    h.addScore ("BOB", 12500);
    h.addScore ("AL", 300);
    h.saveHiscore ();
    h.addScore ("CY", 5000);
    h.saveHiscore ();
    // A new object reads from the store, so this checks what was saved, not what is held in
    // memory.
    hiscore back = new hiscore ("hiscore");
    String[] names = {"BOB", "CY", "AL", "AAA"};
    int[] scores = {12500, 5000, 300, 0};
    for (int i = 0; i < names.length; i++) {
      assertEquals (names[i], back.getHiscoreName (i));
      assertEquals (scores[i], back.getHiscore (i));
    }
    back.clearRecStore ();
    assertEquals ("ABC", new hiscore ("hiscore").getHiscoreName (0));
  }
}
