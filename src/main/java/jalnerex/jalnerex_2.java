package jalnerex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* ***************************************************** */
// The MIDlet the phone starts. It shows the game screen;
// the game loop calls quit when the player picks exit.
public class jalnerex_2 extends MIDlet {

  /**
   * Built on the first startApp and then kept for the MIDlet's whole life.
   */
  GameScreen screen = null;

/* ***************************************************** */
  // Called at start and after a pause: the same screen is shown again
  public void startApp ()
  {
    if (screen == null)
      screen = new GameScreen (this);
    Display.getDisplay (this).setCurrent (screen);
  }

/* ***************************************************** */
  public void pauseApp ()
  {
  }

/* ***************************************************** */
  public void destroyApp (boolean unconditional)
  {
  }

/* ***************************************************** */
  // End the MIDlet
  public void quit ()
  {
    // notifyDestroyed does not call destroyApp itself, so it is called here first.
    destroyApp (true);
    notifyDestroyed ();
  }
}
