package jalnerex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* ***************************************************** */
// This class can be used to display texts on the screen.
// Lines will wrap themselves after a number of columns.
public class font {

  // Characters definition in pixels on the picture
  private static int CHARXSIZE    = 13;  // Width of a character in the picture
  private static int CHARYSIZE    = 11;
  private static int CHARXSPACING = 10;  // Number of pixels to advance after each character
  private static int CHARYSPACING = 12;

  private static String fontname = "/gfx/font_range.png";  // The picture containing the characters

  Image    font;
  boolean  init     = false;
  int      lineWidth = 100; // Large enough for a full line

/* **************************************************** */
  // Constructor will create a font instance
  public font()
  {
    try {
      // If loading fails, init stays false and print draws nothing.
      font = Image.createImage (fontname);
      init = true;
    }
    catch (Exception ioe) {
      System.out.println ("ERROR: chargement des Images");
      ioe.printStackTrace ();
    }
  }

/* **************************************************** */
  // Set number of characters after which a linefeed will occur
  public void setLineWidth (int lw)
  {
    if (lw > 0)
      lineWidth = lw;
  }


/* **************************************************** */
// Print text on the screen.
  public void print (Graphics g,
		     int x, int y,  // Upper left pixel for text to write
		     String s)      // Text to write
  {
    int dx, dy, rc, c, l;

    if (g == null)  // Check before doing things
      return;
    if (init == false)
      return;

    l = 0;
    // s must not be null; only g is checked.
    int len = s.length ();
    int xp = x;
    int yp = y;
    // The caller's clip, set again when the text is written
    int cx = g.getClipX (), cy = g.getClipY (), cw = g.getClipWidth (), ch = g.getClipHeight ();

    // Loop through each character in the string
    for (int n = 0; n < len; n++) {
      // Any character outside a-z, A-Z and 0-9, including spaces and punctuation, keeps index 64
      // and is drawn as a blank.
      rc = s.charAt (n);
      c =  64; // Default blank character

      if ((rc >= 'a') && (rc <= 'z'))
	c = rc - 'a';
      if ((rc >= 'A') && (rc <= 'Z'))
	c = rc - 'A'+26;
      if ((rc >= '0') && (rc <= '9'))
	c = rc - '0'+52;

      // The picture holds 13 characters per row
      dx = (c % 13) * CHARXSIZE;
      // Rows of the glyph sheet are CHARYSIZE high, so index 64 (the blank) sits in row 4, column
      // 12: dx = 156, dy = 44.
      dy = (c / 13) * CHARYSIZE;

      // Set clipping to the size of a character in the screen x, y, width, height
      g.setClip (xp, yp, CHARXSIZE, CHARYSIZE);
      // Write the character
      g.drawImage (font, xp - dx, yp - dy, 0);

      // Skip to the next character
      xp += CHARXSPACING;
      // l counts characters on the current line; it is compared with lineWidth only by equality,
      // which is safe because setLineWidth keeps it above zero.
      l++;
      // Check if we should linefeed
      if (l == lineWidth)
      {
	// Wrapping returns to the starting x and moves down one line; it never breaks on word
	// boundaries.
	xp  = x;
	yp += CHARYSPACING;
	l   = 0;
      }
    }
    g.setClip (cx, cy, cw, ch);
  }
}
