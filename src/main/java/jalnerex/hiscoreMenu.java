package jalnerex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* ***************************************************** */
// This class is used to show the hiscores on the screen.
// It also deals with getting the text for a new hiscore entry.
public class hiscoreMenu {

  int           score = 0;
  int           nofHiscores;
  boolean       scoreAdded = false;

  Image         back  = null;
  Image         selectorBack = null;
  Image         selectorFront = null;

  // Data for getting the player name for this hiscore
  int           alphabet  = 0;
  String        name;       // The name to get
  int           namelen   = 0;
  font          myfont    = null;
  hiscore       hi;

  // These parameters should be initialized to have the appearance
  // of this class happening at the correct place
  int           SCREENWIDTH;
  int           SCREENHEIGHT;
  public String HTTPOut   = "";  // Extra text shown below the list


  // Menu possibilities
  int menu;
  private static int MENU_GET_NAME      = 1;
  private static int MENU_SHOW_HISCORE  = 4;

  
/* ***************************************************** */
// Constructor will set of data for this class
  public hiscoreMenu (int nofHiscoresNew, int newScore, int screenWidth, int screenHeight)
  {
    score         = newScore;    // Load some values
    nofHiscores   = nofHiscoresNew;
    SCREENWIDTH   = screenWidth;
    SCREENHEIGHT  = screenHeight;

    myfont = new font();

    hi = new hiscore ("hiscore");   // Load the hiscore list
    // Only the last visible slot (nofHiscores-1) is compared; nofHiscores must be between 1 and
    // NOF_HISCORES.
    if (score > hi.getHiscore (nofHiscores-1)) {
      // The high score is good enough to be on the list
      name = "";
      scoreAdded = true;
      menu = MENU_GET_NAME;      // Start with getting the player name
    }
    else {
      // The high score is not on the list
      menu = MENU_SHOW_HISCORE;
    }
  }


/* ***************************************************** */
// The main function for this class.
// It will wait for key presses and deal with them
  public boolean run (boolean key_left, boolean key_right,
                      boolean key_enter, boolean key_done,
                      boolean key_erase,
                      boolean key_menu_left, boolean key_menu_right)
  {
    // We allow the player to select a name
    if (menu == MENU_GET_NAME) {    // Change next letter
      if (key_erase && (name.length () > 0)) {
        name = name.substring (0,name.length ()-1);
	namelen--;
      }

      // alphabet ranges over 0..26, where 26 is a space; stepping left from 0 goes to 26, and
      // stepping right from 26 goes to 0.
      if (key_left && (--alphabet < 0))  // Wrap around to the last letter of the alphabet
        alphabet += 27;
      if (key_right && (++alphabet > 26)) // Wrap around to the first letter of the alphabet
        alphabet -= 27;
      // Names are limited to 8 letters; namelen must stay in step with name.length(), which erase
      // does too.
      if (key_enter && (namelen != 8) && (menu == MENU_GET_NAME)) { // Add entered letter
        namelen++;

        // font.print draws a space as its blank glyph.
        if (alphabet == 26)
          name += " ";  // Position 26 is a space
        else
          name += (char)('A'+alphabet);
      }
      if (key_done && (menu == MENU_GET_NAME)) { // Add highscore with player's name to list
        // The list changes only in memory; it is saved to the store only when done is pressed on
        // the list screen.
        hi.addScore (name, score);
	menu = MENU_SHOW_HISCORE;   // Now show the highscore list
      }
    }
    else {
      // We show the highscore list
      if (key_done && (menu == MENU_SHOW_HISCORE)) {
        // The store is written only when a score qualified; otherwise the list is left untouched.
        if (scoreAdded) {
          hi.saveHiscore ();
	}
        return true;   // Return from this menu
      }
    }

    return false;
  }


/* ***************************************************** */
// Write the list of hiscores to the screen.
  private void drawHiscores (Graphics g)
  {
    for (int i = 0; i < nofHiscores; i++) {
      // First, draw the name of the player
      myfont.print (g, 10, 10+i*11, hi.getHiscoreName (i));
      // Now draw the score belonging to the player
      String s = ""+hi.getHiscore (i);
      // Right-aligned, assuming 10-pixel advance per digit, which matches the font's CHARXSPACING;
      // for example, score 300 on a 176-wide screen starts at x = 136.
      myfont.print (g, SCREENWIDTH - s.length ()*10 - 10, 10+i*11, s);
    }
  }


/* ***************************************************** */
// The main function to draw this class to the screen.
  public void paint (Graphics g)
  {
    // Images are loaded lazily on the first paint and cached; a failed load leaves null and is
    // retried on the next paint.
    if (back  == null)
      back  = reLoadImage ("/gfx/menuscreen_bg.png");
    if (selectorBack == null)
      selectorBack = reLoadImage ("/gfx/highscore_01.png");
    if (selectorFront == null)
      selectorFront = reLoadImage ("/gfx/highscore_02.png");

    g.setClip (0, 0, SCREENWIDTH, SCREENHEIGHT);
    g.drawImage (back,  0, 0, 0);

    drawHiscores (g);

    // Draw the extra text (if any)
    myfont.print (g, 10, 96, HTTPOut);

    // Control possibilities
    if (menu == MENU_SHOW_HISCORE)
      myfont.print (g, 2, SCREENHEIGHT-12-5, "OK");

    // Only draw if we were to get name of the player from the keypad
    if (menu == MENU_GET_NAME) {
      String s1, s2, s3; // 3 characters to show in the alphabet

      // Select the previous, current and next letter
      switch (alphabet) {
      // The ends wrap through the space at 26, so the neighbours on either side follow the same
      // cycle the keys use.
      case 0 :
        s1 = " ";
	s2 = "A";
	s3 = "B";
	break;
      case 25 :
        s1 = "Y";
	s2 = "Z";
	s3 = " ";
	break;
      case 26 :
        s1 = "Z";
	s2 = " ";
	s3 = "A";
	break;
      default:
	s1 = ""+(char)('A'+alphabet-1);
	s2 = ""+(char)('A'+alphabet);
	s3 = ""+(char)('A'+alphabet+1);
      }

      // Draw the letter selector background
      g.setClip (0, 0, SCREENWIDTH, SCREENHEIGHT);
      // selectorBack sits behind the three letters and selectorFront over them; this draw
      // order gives the selector its framed look.
      g.drawImage (selectorBack, SCREENWIDTH/2-40-9, SCREENHEIGHT-46, 0);

      // Draw the three letters
      myfont.print (g, SCREENWIDTH/2 - 3 - 20, SCREENHEIGHT-40, s1);
      myfont.print (g, SCREENWIDTH/2 - 3, SCREENHEIGHT-40, s2);
      myfont.print (g, SCREENWIDTH/2 - 3 + 20, SCREENHEIGHT-40, s3);

      // Draw the overlay on top of the letters
      g.setClip (0, 0, SCREENWIDTH, SCREENHEIGHT);
      g.drawImage (selectorFront, SCREENWIDTH/2-9, SCREENHEIGHT-46, 0);

      // The word "name" at the left
      myfont.print (g, SCREENWIDTH/2 - 61, SCREENHEIGHT-66, "Name "+name);
      // The word "OK" at the bottom left
      myfont.print (g, 2, SCREENHEIGHT-12, "OK");
      // The word "Erase" at the bottom right
      myfont.print (g, SCREENWIDTH-52, SCREENHEIGHT-12, "ERASE");
    }

    // Clip the screen
    g.setClip (0, 0, SCREENWIDTH, SCREENHEIGHT);
  }


/* ***************************************************** */
// Load an image resource
  private Image reLoadImage (String name) {
    Image im = null;
    try {
      im = Image.createImage (name);
    } catch (Exception e) {
    }
    return im;
  }
}
