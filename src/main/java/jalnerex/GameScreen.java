/*
 * Runs a bubble-shooter game on a 176x208 GameCanvas. A thread in run() steps a state machine held
 * in menu, reads key flags that keyPressed and keyReleased set, and calls repaint(); paint() draws
 * the current state and also advances menu animations and some state changes itself. In play, the
 * shot ball moves in 5-bit fixed point and bounces off the side walls, and checkBallStops snaps it
 * into a 9x13 staggered grid whose odd rows hold 8 cells. Landing calls eatBalls, which
 * flood-fills matching neighbours and clears groups of three or more, and then ballsFall, which
 * drops every ball no longer linked to row 0. Explosions, sparks, dropped balls and combo text
 * share one slot table that animate() advances during paint; checkBallStops, countBalls, animate
 * and the combo block lock on this so the game thread and the paint thread do not interleave.
 * Images are loaded when a screen needs them and set to null, followed by System.gc(), when it is
 * left.
 */
package jalnerex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runnable so the constructor can hand the canvas to its own Thread; run() is the logic loop,
 * paint() the renderer, and both read and write the fields below without any other coordination.
 */
class GameScreen extends GameCanvas implements Runnable{
  private Random random;
		/**
		 * Added to pixel coordinates in xcase and ycase before they are divided into cells; MAGICY
		 * = -3 moves the row boundaries so a ball counts as being in a row slightly before its top
		 * edge crosses it.
		 */
		private static int MAGICX = 0; 
        private static int MAGICY = -3; 
		private static final boolean DEBUG = false;
        private static final int BALLS = 9;  // Number of ball types
		private static final int NORMALBALLS = 7;
		private static final int SCREENWIDTH = 176;
		private static final int SCREENHEIGHT = 208;
		private static final int LEFTCROWDSIZE = 16;
		private static final int RIGHTCROWDSIZE = 16;
		private static final int TOPCROWDSIZE = 16;
		private static final int TOPADDCROWDSIZE = 16;
		private static final int PLAYGROUNDWIDTH = 9;
		private static final int PLAYGROUNDHEIGHT = 13;
        private static final int PLAYGROUNDLOOSELEVEL = 12;
		private static final int BALLDIAMETER = 16;
		private static final int BALLDIAMETER2 = 256; // = BALLDIAMETER^2
		private static final int BALLRADIUS = 8;
		private static final int BALLSPACINGHEIGHT = 13;
		private static final int BALLSPACINGWIDTH = 16;
		private static final int CHANGEBACKGROUNDEACH = 10;
        private static final int HALFSCREENWIDTH = 88;
		private static final int HALFSCREENHEIGHT = 104;
		private static final int KEYREPEATTIME = 3;
		/**
		 * Ball, logo and effect positions keep 5 fractional bits, so a stored value is pixels
		 * times 32 and >> FIXPOINT gives whole pixels.
		 */
		private static final int FIXPOINT = 5;
		private static final int NOF_LEVELS = 50;
		/**
		 * Scale the aim-table entries into launch speeds; see the fire step in run() for a worked
		 * example.
		 */
		private static final int BALLSPEEDFIXX = 200;
		private static final int BALLSPEEDFIXY = 100;
		private static final int PLAYERANIMSPEED = 4;
		private static final int FALLINGBALLSDY = 15;
		
		private static int EXPLOSIONPARTWIDTH=32;
		private static int EXPLOSIONWIDTH=160;
		private static int EXPLOSIONHEIGHT=32;
		private static int FLASHWIDTH=14;
		private static int FLASHHEIGHT=16;
		/**
		 * Forty aim points on an arc, indexed by ingame_cursorpos (0..NOFCURSORPOS-1). They are
		 * used both to draw the sight and as the launch vector; index 18 is (0, 28), straight up,
		 * and index 0 is (-16, 16), the far left.
		 */
		int[] circleX = { -16, -15, -15, -14, -13, -13, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1,  0,  1,  2,  3,  4,  5,  6,  7,  8, 9,10,11,12,13, 14, 15, 16, 17, 18,19,19,19};
		/**
		 * Heights above the launcher for the same indices; drawing subtracts them from the screen
		 * bottom, so larger values place the sight higher.
		 */
		int[] circleY = {  16,  17,  18,  19,  20,  21,  22,  23,  24, 24, 25, 26, 26, 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28,28,27,26,26,25,24, 23, 22, 21, 20, 19,18,17,16};
		private static int HALFCIRCLERADIUS = 20;
		private static int NOFCURSORPOS = 40;
		/**
		 * Added (as a negative) in newBall's start y, and subtracted in the fire step, so with -2
		 * the launch dy uses circleY + 2.
		 */
		private static int NEWBALLDELTAY = -2;
		
		/**
		 * Values of the menu field. run() and paint() test them one after another, so a state set
		 * early in a pass can be handled later in the same pass.
		 */
		private static int MENU_INTRO_SPLASH = 0;
		private static int MENU_INTRO_SPLASH_KEY_DOWN = 1;
		private static int MENU_MENU = 6;
		private static int MENU_MENU_DIFFICULTY = 14;
		private static int MENU_YOU_DIED_ANIM = 2;
		private static int MENU_LOST_A_LIFE = 3;
		private static int MENU_LOST_A_LIFE_ANIM = 4;
		private static int MENU_HISCORE = 5;
		private static int MENU_PLAY_START = 98;
		private static int MENU_PLAY = 99;
		private static int MENU_INTRO_LOGO = 7;
		private static int MENU_STAGE_CLEAR = 10;
		private static int MENU_STAGE_CLEAR_ANIM = 11;
		private static int MENU_HELP = 12;
		private static int MENU_CREDITS = 13;
		private static int MENU_PAUSE = 16;
		
        hiscoreMenu hiscoremenu = null;
		private static int SHOW_NOF_HISCORES = 7; 
        
		jalnerex_2 midlet;

		// Falling Things Data
		private static int MAXNOFFALLINGTHINGS = PLAYGROUNDWIDTH * PLAYGROUNDHEIGHT;
	    /**
	     * Parallel arrays, one effect per index. fallingBalls_what is 0 for a free slot, 1..9 for
	     * a falling ball (type plus one), 100..109 for an explosion frame, 200 for a flash and 300
	     * plus the level for combo text. x and y are fixed point for balls and flashes, but plain
	     * pixels for explosions and the x of combo text.
	     */
	    int[] fallingBalls_x = new int[MAXNOFFALLINGTHINGS], fallingBalls_y = new int[MAXNOFFALLINGTHINGS], fallingBalls_dx = new int[MAXNOFFALLINGTHINGS], fallingBalls_dy = new int[MAXNOFFALLINGTHINGS], fallingBalls_what = new int[MAXNOFFALLINGTHINGS];
        /**
         * Number of slots whose what is non-zero. animate() uses it to stop scanning and returns
         * at once when it is 0, so every add and remove must keep it in step.
         */
        int nofFallingBalls;
        
        // Font
        font myfont;
        
		// Menu
		int menu = MENU_INTRO_LOGO;
		/**
		 * Selected main-menu row 0..4 (play, help, hiscores, credits, exit); paint uses it to
		 * place the arrows and run() wraps it at both ends.
		 */
		int menu_value = 0;

		// Graphics of the menus and animations
		Image intro;
		Image crowd=null;
		Image bannerText=null;
		Image difficultyText=null;
		Image iHelp1=null;
		Image iHelp2=null;
		Image iHelp3=null;
		
		// Graphics Game elements
		Image[] ballon = new Image[BALLS];
		Image life;
		Image spark;
		Image score;
		Image backgroundpeople;
		Image backgroundleft;
		Image backgroundright;
		Image background;
		Image halfCircle;
		Image nextBall, cursor, menuBackground, menuForeground, logo, logo1, logo2;
        Image playerAnim, arrow, player;
        int player_anim;
		Image explosion;
		
		// Variables ingame
		byte playground[][] = new byte[PLAYGROUNDWIDTH][PLAYGROUNDHEIGHT];
		/**
		 * Visit marks for the flood fills in countBallsRec and fallingBallsRec. They are reset
		 * before each fill; 1 means visited.
		 */
		byte countground[][] = new byte[PLAYGROUNDWIDTH][PLAYGROUNDHEIGHT];
		/**
		 * Level counter that only grows; loadLevel reduces it modulo NOF_LEVELS when it picks the
		 * file.
		 */
		int ingame_level;
		int ingame_start_level = 0;
        int ingame_lives;
		/**
		 * True while the shot ball is in flight. newBall clears it, and firing is refused while it
		 * is set.
		 */
		boolean ingame_ball_rolling;
		/**
		 * ingame_fix_x/y are the shot ball's position in fixed point, measured relative to a field
		 * that has moved down ingame_concrete_level rows. ingame_concrete_level counts the rows
		 * the field has descended; drawing adds 13 px per row.
		 */
		int ingame_fix_x,ingame_fix_y, ingame_ball_fix_dx, ingame_ball_fix_dy, ingame_cursorpos = 10, ingame_concrete_level, ingame_ball, ingame_next_ball;
		/**
		 * Which ball types (index = type) still appear in the field. newBall draws the next ball
		 * only from set entries.
		 */
		boolean[] ingame_ball_on = new boolean[BALLS];
        boolean ingame_level_completed;
        /**
         * ingame_combo counts occupied cells cleared since the last scoring step, because
         * setBallCase adds one whenever an occupied cell is set to 0.
         */
        int ingame_score, ingame_time, ingame_combo;
        boolean ingame_pause = false;
        
		// Key
		boolean 
				key_left = false,
				key_right = false,
				key_fire = false,
				key_down = false, 
				key_up = false,
				key_menu_right = false,
				key_menu_left = false;
		/**
		 * Ticks that left or right have been held, used for auto-repeat of cursor movement.
		 */
		int 	key_left_time = 0, key_right_time = 0, key_fire_time = 0, key_down_time = 0;
		boolean key_select = false;
		/**
		 * Latched press flags. keyReleased clears only key_fire_down, so the others stay set until
		 * a consumer such as the hiscore screen resets them.
		 */
		boolean key_left_down = false,
		key_right_down = false,
		key_fire_down = false,
		key_down_down = false,
		key_ok = false;
		   
			// Introsplash
			int prelude_x = 0;
			int prelude_y = 0;
			int prelude_dx = 0;
			int prelude_dy = 0;
			
			// Counts animations
		int frames = 0;
		
		// easy access
		Graphics glob_g;
        /**
         * Cell value that countBallsRec is matching.
         */
        byte r_ball;
		/**
		 * Set by countBallsRec when it marks at least one cell; eatBalls then recounts the ball
		 * types.
		 */
		boolean b_check_out;

/**
 * super(false) keeps key events going to keyPressed and keyReleased. If the first image fails to
 * load, the constructor returns before starting the thread, so no game loop runs.
 */
public GameScreen(jalnerex_2 midlet)
{
    super(false);
	random = new Random();
		setFullScreenMode(true);
		myfont = new font();
		this.midlet = midlet;
		try {
			arrow = Image.createImage("/gfx/menuscreen_arrow.png");
		} catch (Exception ioe) {
			System.out.println("ERROR: chargement des Images");
			ioe.printStackTrace();
			return;
		}
		new Thread(this).start();
}

 /**
  * Turns raw key codes into flags. One code can set several flags: 50 sets fire, up and select, 49
  * sets up and left, and 51 sets up and right. The codes 49..57 are MIDP's KEY_NUM1..KEY_NUM9
  * values for the number keys.
  */
 public void keyPressed(int keyCode)
 {
	System.out.println("" + keyCode);

	// Code 1 sets fire and up together; the main menu moves its selection up on key_fire, while
	// the difficulty screen uses key_up.
	if( keyCode == 1 )
	{
			key_fire = true;
			key_fire_down = true;
			key_up = true;
	}

	if( keyCode == 50 || keyCode == 53 || keyCode == 56 )
			key_fire = true;
	if( keyCode == 49 || keyCode == 50 || keyCode == 51 )
			key_up = true;

	if( keyCode == 6 ) 		
	{
			 key_down = true;
			 key_down_down = true;
	}


	if( keyCode == 2 || keyCode == 49 || keyCode == 52  || keyCode == 55 )
	{
			key_left = true;
			key_left_down = true;
	}

		if( keyCode == 5 || keyCode == 51 || keyCode == 54  || keyCode == 57 )
		{
			key_right = true;
			key_right_down = true;
		}

		if( keyCode == 20 || keyCode == 21 )
			key_menu_left = true;
		if( keyCode == 22 )
			key_menu_right = true;
		// Select is raised by the middle keypad column (50, 53, 56) and by codes 20 and 21, which
		// also raise key_menu_left.
		if( keyCode == 50 || keyCode == 53 || keyCode == 56 || keyCode == 20 || keyCode == 21)
		{
			 key_select = true;
		}
	}
	
	 /**
	  * Mirrors keyPressed for the held flags. key_left_down, key_right_down and key_down_down are
	  * left set here and are cleared by their consumers.
	  */
	 public void keyReleased(int keyCode)
	{
		if( keyCode == 49 || keyCode == 50 || keyCode == 51 )
			key_up = false;
		if( keyCode == 1 )
		{
			key_fire = false;
			key_fire_down=false;
		}
		if( keyCode == 50 || keyCode == 53 || keyCode == 56 )
				key_fire = false;
		if( keyCode == 6 )
			key_down = false;
		if( keyCode == 2 || keyCode == 49 || keyCode == 52  || keyCode == 55 )
			key_left = false;
		if( keyCode == 5 || keyCode == 51 || keyCode == 54  || keyCode == 57 )
			key_right = false;
		if( keyCode == 20 || keyCode == 21 )
			key_menu_left = false;
		if( keyCode == 22 )
			key_menu_right = false;
		if( keyCode == 50 || keyCode == 53 || keyCode == 56 || keyCode == 20 || keyCode == 21)
		{
			 key_select = false;
		}
	}

/**
 * Logic thread. Each pass checks every state in turn and ends with a 30 ms sleep. In MENU_PLAY an
 * inner loop takes over until a life is lost or the player leaves from the pause screen. Choosing
 * exit in the main menu ends the loop and calls midlet.quit().
 */
public void run()
{
	boolean stopGame = false;
	
	while( stopGame == false )
	{
			if( menu == MENU_INTRO_LOGO )
			{
						if( frames == 0 )
						{
								// Logo start in fixed point: y = -56 px above the screen, falling
								// at 5 px per frame; paint applies the gravity and the bounce.
								prelude_x = -47*32;
								prelude_y = -56*32;
								prelude_dx = 2*32;
								prelude_dy = 5*32;
						}
						repaint();
			}
			
			
			if( menu == MENU_INTRO_SPLASH ||  menu == MENU_INTRO_SPLASH_KEY_DOWN )
			{
					// After 16 painted frames the splash moves to its key-wait state and frees its
					// images; no repaint happens in that state, so the last splash image stays on
					// screen.
					if( frames > 16 && menu == MENU_INTRO_SPLASH)
					{
							menu = MENU_INTRO_SPLASH_KEY_DOWN;
							logo1=null;logo2=null;intro=null;		System.gc();
					}

					if( menu == MENU_INTRO_SPLASH_KEY_DOWN )
					if( !key_select )
					{
							menu_value = 0;
							menu = MENU_MENU;
					}
					
					System.out.println("frames=" + frames );
	
					if( menu == MENU_INTRO_SPLASH )
							repaint();
					
			}



			if( menu == MENU_MENU_DIFFICULTY )
			{
				if( key_up)
				{
					
					key_up = false;
					// The start level steps by 10 through 0, 10 and 20 and wraps: up from 0 gives
					// -10, which becomes 20, and down from 20 gives 30, which becomes 0.
					ingame_start_level -= 10;
				}
			
				if( key_down)
				{
					
					key_down = false;
					ingame_start_level += 10;
				}
				
				if( ingame_start_level < 0 )
					ingame_start_level=20;
				if( ingame_start_level > 20)
					ingame_start_level=0;
				
				if( key_select)
				{
					menu = MENU_PLAY_START;
					ingame_lives = 4;
					ingame_level = ingame_start_level;
					ingame_score = 0;
					key_select = false;
					key_fire = false;
					// background is nulled so that startGame, which loads the first background
					// only when it is null, starts from the A set.
					background=null; System.gc();
				}else
					repaint();
				
				
				sleep(30);
				
			}
			
			if( menu == MENU_MENU )
			{


					if( key_select && menu_value==0 )
					{
							ingame_start_level = 0;
							key_select = false;
							key_up = false;
							key_down = false;
							menu = MENU_MENU_DIFFICULTY;
					}

					if( key_select && menu_value==1 )
					{
							key_select = false;
							menu = MENU_HELP;
					}

					if( key_select && menu_value==2 )
					{
                        // The hiscore screen is opened with score -1, after the game images have
                        // been freed.
                        stopGame();
						hiscoremenu = new hiscoreMenu(SHOW_NOF_HISCORES, -1, SCREENWIDTH, SCREENHEIGHT);
                        key_fire_down = false;
						key_menu_left = false;
						
						menu = MENU_HISCORE;
					}

					if( key_select && menu_value==3 )
					{
							key_select = false;
							menu = MENU_CREDITS;
					}

					if( key_select && menu_value==4 )
					{
						stopGame = true;
					}

					// Down moves to the next row and wraps 4 to 0; fire moves up and wraps 0 to 4.
					if( key_down ) { key_down = false; if( ++menu_value==5 ) menu_value=0;  }
					if( key_fire ) { key_fire = false; if( --menu_value==-1) menu_value=4;  }
					
					if( menu == MENU_MENU )
						repaint();
			}

			if( menu == MENU_LOST_A_LIFE )
			{
					// Lives include the one being played (4 at the start), so reaching 0 means
					// game over; otherwise the lost-life animation runs and then replays the
					// level.
					ingame_lives--;
                   	if( ingame_lives > 0 )
					{
							frames = 0;
							menu = MENU_LOST_A_LIFE_ANIM;
					}else{
							frames = 0;
                            key_select = false;
							key_fire = false;
							key_up = false;
							menu = MENU_YOU_DIED_ANIM;
					}
			}

			if( menu == MENU_YOU_DIED_ANIM )
			{
                   	repaint();
			}

			if( menu == MENU_STAGE_CLEAR_ANIM )
			{
                   	repaint();
			}
			
			if( menu ==  MENU_HELP || menu ==  MENU_CREDITS )
			{
				repaint();
				if( key_select )
				{
					key_select = false;
					iHelp1=null; iHelp2=null; iHelp3=null; System.gc();
					menu = MENU_MENU;
				}
			}
			
			if( menu == MENU_STAGE_CLEAR)
			{
                    	// frames is reset for the animation, one frame is painted, and the state
                    	// changes; paint decides when the transition ends.
                    	frames = 0;
						repaint();
						menu = MENU_STAGE_CLEAR_ANIM;
			}
			
			
			
			if( menu == MENU_HISCORE)
			{
				// hiscoreMenu.run returns true when the screen is finished. The latched flags are
				// cleared after every call, so each press is seen only once.
				if( hiscoremenu.run(key_left_down, key_right_down, key_fire_down, key_menu_left, key_menu_right, key_menu_left, key_menu_right) )
				{
					hiscoremenu = null;
					menu = MENU_MENU;
					key_menu_left = false;
					key_menu_right = false;
					key_select = false;
					key_fire = false;
					menu_value = 0;
				}else
					repaint();
					
				key_left_down = false;
				key_right_down = false;
				key_fire_down = false;
				key_select = false;
				key_menu_left = false;
				key_menu_right = false;
				
				sleep(30);
			}

			if( menu == MENU_LOST_A_LIFE_ANIM)
			{
                    	repaint();
			}

			if( menu == MENU_PLAY_START)
			{
					// Menu and intro images are freed before startGame loads the game images, so
					// both sets are not held at the same time.
					intro = null; menuBackground=null; menuForeground=null; logo1=null; logo2=null; playerAnim=null;
					System.gc();
					startGame();
					menu = MENU_PLAY;
			}

			if( menu == MENU_PLAY)
			{
				
				
					boolean cont = true;
					
					while( cont )
					{

					// Shift cursor
					{
					
					// A held key moves the cursor on its first tick and then on every tick after
					// KEYREPEATTIME: left at held ticks 0, 4, 5, 6 and so on. The cursor stops at
					// 0 and at 39.
					if( key_left )
					{
						if( key_left_time == 0 || key_left_time>KEYREPEATTIME )
							if( --ingame_cursorpos < 0 ) ingame_cursorpos = 0;

						key_left_time++;	
					}else
						key_left_time = 0;


					if( key_right )
					{
						if( key_right_time == 0 || ( key_right_time>KEYREPEATTIME && ((key_left_time & 2) == 0) ) )
							if( ++ingame_cursorpos >= (NOFCURSORPOS) ) ingame_cursorpos = NOFCURSORPOS-1;
							
						key_right_time++;	
					}else
						key_right_time = 0;

			        }


					// Fire
					if( key_fire )
						if( !ingame_ball_rolling && !ingame_level_completed )
						{
							ingame_ball_rolling = true;
                            player_anim=PLAYERANIMSPEED;
							ingame_ball_fix_dx = (circleX[ingame_cursorpos]*BALLSPEEDFIXX) >> 4;
							ingame_ball_fix_dy = -((circleY[ingame_cursorpos]-NEWBALLDELTAY)*BALLSPEEDFIXY) >> 4;
						}

					// Check balls stop
					checkBallStops();

					// Move
					ingame_fix_x += ingame_ball_fix_dx;
					ingame_fix_y += ingame_ball_fix_dy;

					// Bounce left/right
					if( (ingame_fix_x >> FIXPOINT) > 135 )
					{
						// Reflects about x = 135 px in whole pixels: 140 becomes 130, and the
						// fraction is dropped.
						ingame_fix_x = 270 - (ingame_fix_x >> FIXPOINT);
						ingame_fix_x = ingame_fix_x << FIXPOINT;
						ingame_ball_fix_dx = -ingame_ball_fix_dx;
						checkBallStops();
					}
					if( (ingame_fix_x >> FIXPOINT) < 9 )
					{
						// 576 is 18 << 5, so this reflects about x = 9 px without leaving fixed
						// point: 7 px (224) becomes 352, which is 11 px.
						ingame_fix_x = 576 - ingame_fix_x;
						ingame_ball_fix_dx = -ingame_ball_fix_dx;
						checkBallStops();
					}

					// Check of we need animations
					ingame_time++;
                    // The field drops one row every 800 - 8*level ticks: 800 at level 0 and 640 at
                    // level 20.
                    if( ingame_time == 800-ingame_level*8 )
					{
						 	ingame_time = 0;

						    if( !ingame_level_completed )
                                    ingame_concrete_level++;  // playground moves down one row
	
						    // A waiting ball's y is measured relative to the field, so it moves up
						    // one row (13 px) to stay in the same place on screen while the field
						    // descends.
						    if( !ingame_ball_rolling ) ingame_fix_y -= BALLSPACINGHEIGHT << FIXPOINT;
					}

					// Every fourth tick the ball types are recounted. A cleared level switches to
					// the stage-clear screen only after all effects have finished, and the test
					// against MENU_STAGE_CLEAR makes that happen once. This inner loop keeps
					// running during that screen; paint loads the next level and sets MENU_PLAY
					// again.
					if( ((ingame_time & 3) == 0) )
					{
							countBalls();
						
						
							if( ingame_level_completed )
							if( nofFallingBalls == 0 && menu != MENU_STAGE_CLEAR )
							{
									menu = MENU_STAGE_CLEAR;
									frames = 0;
							}	
					}

					try
					{
							Thread.sleep(30);
					}catch( InterruptedException e )
					{
					}

					repaint();

					// Check for win or loose
					if( win() ) ;
					// A ball on the loss row leaves the inner loop through MENU_LOST_A_LIFE, which
					// the outer loop handles in its next pass.
					if( loose() ) 
					{
						menu = MENU_LOST_A_LIFE;
						cont = false;
					}

					// Combo scoring
					synchronized( this )  // sparks drawn by paint add to ingame_combo too
					{
						// Each cleared cell gives 5 points, and every full 5 cells add the same
						// amount again. For example, 4 cells give 20; 5 cells give 25 + 25 = 50
						// (2x); 10 cells give 50 + 50*2 = 150 (3x), matching the help screen.
						// addCombo(p) shows the text "Combo p+1".
						ingame_score += ingame_combo*5;
						int p;
						if( (p=(ingame_combo/5)) > 0 )
						{
								ingame_score += ingame_combo*5*p;
								addCombo(p);
								if( p > 5 ) p = 5;
						}

						ingame_combo = 0;
					}
					
					// Pause runs its own loop here. Right resumes and frees the pause background.
					// Left frees the game images and goes back to the splash state, which moves
					// straight on to the key-wait state and then the menu because frames is
					// already past 16.
					if( key_menu_right)
					{
						
						
						key_menu_right = false;
						menu = MENU_PAUSE;
						
						
						while( menu==MENU_PAUSE)
						{
							
							sleep(30);
							if( key_menu_right)
							{
								key_menu_right = false;
								menu = MENU_PLAY;
								menuBackground = null; System.gc();
							}else if( key_menu_left)
							{
								key_menu_left = false;
								stopGame();
								menu = MENU_INTRO_SPLASH;
								menu_value = 1;
								cont = false;
							}else
								repaint();
						}	
						
					}

		        }


			}

			// The intro and animation screens count painted frames: one frame each pass
			sleep(30);
	}

    midlet.quit();
}
		
		/**
		 * Draws ball type ball with its top-left corner at (x, y), clipped to one 16x16 cell.
		 * Types 0..6 use a single image. Type 7 steps through strip frames 0,1,2,1 every 9 ticks,
		 * and type 8 through frames 0..4 every 10 ticks. Only the animated types reset the clip
		 * afterwards.
		 */
		public void drawBall(int x, int y, int ball)
		{

				 glob_g.setClip(x,y,BALLDIAMETER,BALLDIAMETER);
				 if( ball < NORMALBALLS)
				 {
				     if( null != ballon[ball] )
                         glob_g.drawImage(ballon[ball],x,y, 0);
				 }else if( ball == 7 )
				 {
						int d = (ingame_time / (9+ball-7)) & 3;
						if (d == 3) {
						    d = 1;
						}
                        if( null != ballon[ball] )
						    glob_g.drawImage(ballon[ball],x-d*BALLDIAMETER,y, 0);
					    glob_g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				 }else
				 {
						int d = (ingame_time / (9+ball-7)) % 5;
						if( d < 0 ) d=-d;
                        if( null != ballon[ball] )
                            glob_g.drawImage(ballon[ball],x-d*BALLDIAMETER,y, 0);
			  			glob_g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				 }

		}

		public void drawPlayGround(Graphics g)
		{
		        // h counts the 32-px crowd tiles needed to fill the space above the field, and yh
		        // starts one tile above its top edge. For example, with concrete level 3: h =
		        // 39/32 + 1 = 2 and yh = 7, so tiles are drawn at 7, -25 and -57.
		        int h = (ingame_concrete_level*BALLSPACINGHEIGHT)/32  +1, yh = ingame_concrete_level*BALLSPACINGHEIGHT - 2*BALLDIAMETER;
				
				if( null != backgroundpeople )
					for( int i=0 ; i<= h ; i++)
					{
						g.drawImage(backgroundpeople,LEFTCROWDSIZE,yh,0);
		   	  			yh -= 2*BALLDIAMETER;
					}

				if( null != background )
					g.drawImage(background,LEFTCROWDSIZE,ingame_concrete_level*BALLSPACINGHEIGHT,0);
				if( null != backgroundleft )
					g.drawImage(backgroundleft,0,0,0);
				if( null != backgroundright )
					g.drawImage(backgroundright,SCREENWIDTH - RIGHTCROWDSIZE,0,0);


				if( null != halfCircle )
					g.drawImage(halfCircle,HALFSCREENWIDTH-HALFCIRCLERADIUS,SCREENHEIGHT - halfCircle.getHeight() + 12 - 26,0);

			    // delta alternates 0, 8, 0, 8 by row, giving the half-ball offset of odd rows. The
			    // stored value minus one is the ball type. A cell's screen y is 16 + (descent +
			    // row) * 13.
			    int delta = 0;
				for( int cellY = 0 ; cellY<PLAYGROUNDHEIGHT; cellY++  )
				  {
						for( int cellX = 0 ; cellX<PLAYGROUNDWIDTH; cellX++  )
						if( getBallCase(cellX,cellY) > 0 )
							drawBall(LEFTCROWDSIZE+delta+cellX*BALLDIAMETER,TOPCROWDSIZE+TOPADDCROWDSIZE-BALLDIAMETER+(ingame_concrete_level+cellY)*BALLSPACINGHEIGHT,getBallCase(cellX,cellY)-1);
						delta = (BALLRADIUS - delta);
				  }
		}

	public void paint(Graphics g)
	{
			// Counts every paint, in all states; the screen animations below use it as their
			// clock.
			frames++;

			if( menu == MENU_PLAY)
			{
                int y;
                int x;

					glob_g = g;

					drawPlayGround(g);
				
					// Field coordinates become screen coordinates here: +8 in x, and +8 plus the
					// descent in y.
					drawBall(BALLRADIUS+(ingame_fix_x>>FIXPOINT),TOPCROWDSIZE-BALLRADIUS+(ingame_fix_y>>FIXPOINT)+ingame_concrete_level*BALLSPACINGHEIGHT,ingame_ball);

				
				
					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
					if( null != cursor )
						g.drawImage(cursor,HALFSCREENWIDTH+circleX[ingame_cursorpos]-3,SCREENHEIGHT-circleY[ingame_cursorpos]-HALFCIRCLERADIUS-BALLRADIUS,0);
						
						y = nextBall.getHeight();
						
						g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
                        if( null != nextBall )
                            g.drawImage(nextBall,0,getHeight()+4,Graphics.BOTTOM | Graphics.LEFT );
                        drawBall(26,187,ingame_next_ball);

                		g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

                        // The life being played is not drawn; 4 lives show 3 icons at x = 117, 134
                        // and 151.
                        if( null != life )
						 for( int l=0; l<ingame_lives-1; l++ )
						 g.drawImage(life,117+17*l,SCREENHEIGHT-19,0);

						

					// Digits are counted first (a minimum of one, so 0 prints as "0"), then drawn
					// right to left from a strip of 6-px digit cells, 7 px apart. Score 305 draws
					// 5 at x = 90, 0 at 83 and 3 at 76.
					int s = ingame_score;
					int sl = 0;

					while( s > 0 )
					{
						s /= 10;
						sl++;
					}

					s = ingame_score;

					if( sl   == 0 ) sl = 1;	

					int sx = HALFSCREENWIDTH+2, sy = SCREENHEIGHT-14;

					for( int i=0; i < sl ; i++ )
					{
						int n = s % 10;
						s /= 10;
                        g.setClip(sx, sy,6,9);
                        g.drawImage(score,sx-6*n,sy,0);
						sx -= 7;
					}

	int pl;

	// Firing sets player_anim to 4, and it counts up to 20 before returning to 0. pl =
	// player_anim/4 steps through frames 1..4 and then rests on frame 0 of a 5-frame strip.
	if( player_anim > 0 )
		if( ++player_anim >= (5*PLAYERANIMSPEED) )  player_anim = 0;

	    pl = player_anim/PLAYERANIMSPEED;

        x = player.getWidth();

		y = player.getHeight();

		int n = x/5;

		 g.setClip(HALFSCREENWIDTH+8,SCREENHEIGHT-y-26,n,y);
		 if( null != player )
			  g.drawImage(player,HALFSCREENWIDTH+8-pl*n,SCREENHEIGHT-y-26,0);

          // Drawn after the interface so effects appear on top of it; this also advances them once
          // per painted frame.
          animate(g);

		 g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				

			}
			
			if( menu == MENU_HELP )
			{
				// Images are loaded the first time this screen is painted, and run() frees them
				// when the screen is left.
				if( menuBackground == null)
					menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
				
				if( menuBackground != null)
					g.drawImage(menuBackground,0,0,0);

				if( iHelp1 == null )
						iHelp1 = reLoadImage("/gfx/ballon7.png");
				if( iHelp2 == null )
						iHelp2 = reLoadImage("/gfx/bonus_color.png");
				if( iHelp3 == null )
						iHelp3 = reLoadImage("/gfx/bonus_spark_01.png");
				
				int n = 0;
				
				myfont.print(g,n+0,8,"      HELP");
				myfont.print(g,n+10,22,"Shoot the balls");
				myfont.print(g,n+10,22+12,"on balls of same");
				myfont.print(g,n+10,22+12*2,"color to make");
				myfont.print(g,n+10,22+12*3,"them go away");
				
				myfont.print(g,n+10,22+12*4,"1 ball counts");
				myfont.print(g,n+10,22+12*5,"5 points");
				
				myfont.print(g,n+10,22+12*6,"      Combo");
				myfont.print(g,n+10,22+12*7,"  5 Balls  2x");
				myfont.print(g,n+10,22+12*8," 10 Balls  3x");
				myfont.print(g,n+10,22+12*9," 15 Balls  4x");
				
				myfont.print(g,n+10,22+12*10," Bonus Balls");
				myfont.print(g,n+10,156,"    a Player");
				myfont.print(g,n+10,170,"   Colorchanger");
				myfont.print(g,n+10,184,"    Flash");
				
				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				g.drawImage(iHelp1,24,153,0);
				
				 // Same frame rules as drawBall, but paced by frames >> 1 so the samples move on
				 // the help screen.
				 n=(frames>>1)&3;
			    if( n == 3 )
			        n = 1;
			    g.setClip(14,167,16,16); g.drawImage(iHelp2,14-16*n, 167, 0 );
				
				 n = ((frames>>1) % 5);
			    
			    if( n < 0 )
			        n = -n;
				g.setClip(24,181,16,16); g.drawImage(iHelp3,24-16*n, 181, 0 );
				
				myfont.print(g,2,191,"OK");
			}
			
			if( menu == MENU_CREDITS )
			{
				if( menuBackground == null)
						menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
				
				if( menuBackground != null)
					g.drawImage(menuBackground,0,0,0);
				
				int n = 12;
				myfont.print(g,n,10,"    Credits");
				myfont.print(g,n,30,"Lead developper");
				myfont.print(g,n,30+14,"Jonas Berg");
				
				myfont.print(g,n,65,"Lead designer");
				myfont.print(g,n,65+14,"Paul Renard");
				
				myfont.print(g,n,140," Bubble Soccer");
				myfont.print(g,n-5,140+12,"is the exclusive");
				myfont.print(g,n,140+12*2,"  property of");
				myfont.print(g,n-5,140+12*3,"Bluefield 2003");
				
				myfont.print(g,2,191,"OK");
			}
			
			if( menu == MENU_INTRO_LOGO )
			{
						// The logo drops with about 1 px/frame² of gravity (34/32) and bounces off
						// y = 60 px at half speed. Movement stops after frame 45, and the splash
						// follows after frame 50.
						int y = 60;
						
						if( logo1==null )
								logo1 = reLoadImage("/gfx/logo_mediaplazza_01.png");
						if( logo2==null )
								logo2 = reLoadImage("/gfx/logo_mediaplazza_02.png");

						prelude_x += prelude_dx;
						prelude_y += prelude_dy;

						if( frames > 50 )
						{
								frames = 0;
								menu = MENU_INTRO_SPLASH;
						}else 
						{
								
								 if( frames < 46 )
								 prelude_dy += 34;
								else
								{
									 prelude_dx = 0;
								 prelude_dy = 0;
								}
								
								if( prelude_y > y << FIXPOINT )
								{
									 // Reflects the overshoot about the floor: 65 px (2080)
									 // becomes 1920 - 160 = 1760, which is 55 px.
									 prelude_y = (y<<FIXPOINT )-(prelude_y-(y<<FIXPOINT ));
                                    prelude_dy = -(prelude_dy/2);
									 
									 if( frames > 45 )
									 {
								 		prelude_dx = 0;
								 		prelude_dy = 0;
									 }
								}
						}
						g.setColor(255, 255, 255);
						g.fillRect(0,0,SCREENWIDTH, SCREENHEIGHT);
						
                        g.drawImage(logo2,28,118,0);
                        g.drawImage(logo1,60,prelude_y>>FIXPOINT ,0);

			}
			
			if( menu == MENU_INTRO_SPLASH )
			{
			
				if( intro == null )
                        intro = reLoadImage("/gfx/introscreen.png");

				g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

				g.drawImage(intro,0,0,0);
			}

			// The crowd scrolls right by frames mod its width, the banner slides in from the left
			// by 1 px per frame, and the runner cycles 8 frames laid out as a 4x2 grid of 34x42
			// cells (column n&3, row n>>2). The screen ends after (88 + 3*crowd width)/2 frames or
			// on select.
			if( menu == MENU_STAGE_CLEAR || menu == MENU_STAGE_CLEAR_ANIM)
			{
			        int i;
					if( playerAnim == null ) playerAnim = reLoadImage("/gfx/player_run.png");
					if( crowd == null ) crowd = reLoadImage("/gfx/stage_clear_foule.png");
					if( bannerText == null ) bannerText = reLoadImage("/gfx/stage_clear_text.png");

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
				
					for( i=0 ; i< ingame_concrete_level; i++ )
					 g.drawImage(backgroundpeople,LEFTCROWDSIZE,i*BALLDIAMETER,0);
				
					g.drawImage(background,LEFTCROWDSIZE,ingame_concrete_level*BALLSPACINGHEIGHT,0);

					g.drawImage(backgroundleft,0,0,0);
					g.drawImage(backgroundright,SCREENWIDTH - RIGHTCROWDSIZE,0,0);

					for( i=-1 ; i< SCREENWIDTH/crowd.getWidth()+1; i++ )
					g.drawImage(crowd,i*crowd.getWidth()+(frames%(crowd.getWidth())),SCREENHEIGHT-crowd.getHeight(),0);

					g.drawImage(bannerText,frames-bannerText.getWidth(),SCREENHEIGHT-bannerText.getHeight(),0);

					int x = 136, y=SCREENHEIGHT-(playerAnim.getHeight()/2);
					int n = (frames & 7),nx = (n>>2)*42,nxy=(n&3)*34;

					g.setClip(x,y,34,42); g.drawImage(playerAnim,x-nxy,y-nx,0);

					if( frames > (SCREENWIDTH/2+crowd.getWidth()*3)/2 || key_select )
					{
							// Loads the next level and resets the effects while the game loop's
							// inner loop keeps running; setting MENU_PLAY lets that loop go on.
							getNextLevel();
							playerAnim=null;crowd=null;bannerText =null;System.gc();
							menu = MENU_PLAY;

							key_select = false;
							key_fire = false;
					}
			}

			if( menu == MENU_LOST_A_LIFE_ANIM)
			{
					if( playerAnim == null )  playerAnim = reLoadImage("/gfx/player_cry.png");
					if( crowd == null ) crowd = reLoadImage("/gfx/stage_clear_foule.png");
					if( bannerText == null ) bannerText = reLoadImage("/gfx/gameover.png");
					if( nextBall == null ) nextBall = reLoadImage("/gfx/interface_next.png");
					if( life == null ) life = reLoadImage("/gfx/lives.png");

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
					
					drawPlayGround(g);

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
					g.drawImage(nextBall,0,SCREENHEIGHT-22,0);

					if( null != life )
						 for( int l=0; l<(ingame_lives)-1; l++ )
						 g.drawImage(life,117+17*l,SCREENHEIGHT-19,0);


					int x = 98,
						y = SCREENHEIGHT-(playerAnim.getHeight())-26 + 1;

					int n = ((frames/2) % 3), nxy = n*38;
					g.setClip(x,y,38,37); g.drawImage(playerAnim,x-nxy,y,0);

					// After 26 frames the level counter is lowered and then raised again by
					// getNextLevel, so the same level number is reloaded; MENU_PLAY_START then
					// makes run() call startGame for fresh images and balls.
					if( frames > 26 )
					{
							playerAnim=null;crowd=null;bannerText =null;nextBall =null;System.gc();
							ingame_level--;
							getNextLevel();
							menu = MENU_PLAY_START;
							key_select = false;
					}
			}

			if( menu == MENU_YOU_DIED_ANIM)
			{
				int i;
					if( playerAnim == null )  playerAnim = reLoadImage("/gfx/player_cry.png");
					if( crowd == null ) crowd = reLoadImage("/gfx/stage_clear_foule.png");
					if( bannerText == null ) bannerText = reLoadImage("/gfx/gameover.png");

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

					drawPlayGround(g);

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
					for( i=-1 ; i< SCREENWIDTH/crowd.getWidth()+1; i++ )
						g.drawImage(crowd,i*crowd.getWidth(),SCREENHEIGHT-crowd.getHeight(),0);
					

					g.drawImage(bannerText,104-bannerText.getWidth()/2-20,SCREENHEIGHT-bannerText.getHeight(),0);
					int x = 146,
						y = SCREENHEIGHT-(playerAnim.getHeight());
					int n = ((frames/2) % 3), nxy = n*38;
					g.setClip(x-10,y,38,37); g.drawImage(playerAnim,x-nxy-10,y,0);
					// Ends after 34 frames or on select. The final score is passed to the hiscore
					// screen after the game images are freed.
					if( frames > 34 || key_select)
					{
						key_select = false;
						playerAnim=null;crowd=null;bannerText =null;System.gc();	
						stopGame();
						hiscoremenu = new hiscoreMenu(SHOW_NOF_HISCORES, ingame_score, SCREENWIDTH, SCREENHEIGHT);
                        key_fire_down = false;
						key_menu_left = false;
						menu = MENU_HISCORE;
						key_select = false;
					}
			}

			if( menu == MENU_HISCORE)
			{
				if( hiscoremenu != null)
					hiscoremenu.paint(g);
			}
			
			if( menu == MENU_PAUSE)
			{
				if( menuBackground == null)
						menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
				g.drawImage(menuBackground,0,0,0);
				
				myfont.print(g,53,84,"Game in");
				myfont.print(g,53,84+15,  " Pause");
				myfont.print(g,49,84+15*2,"  Mode");
				
				myfont.print(g,2,191,"MENU");
				myfont.print(g,SCREENWIDTH-42,191,"BACK");
			}
			
			if( menu == MENU_MENU_DIFFICULTY )
			{
					if( menuBackground == null ) menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
					if( difficultyText == null ) difficultyText = reLoadImage("/gfx/menuscreen_text_02.png");
					if( arrow == null ) arrow = reLoadImage("/gfx/menuscreen_arrow.png");
					
					int xs, ys, x=0, y;

					g.drawImage(menuBackground,0,0,0);

					g.drawImage(difficultyText,(SCREENWIDTH-difficultyText.getWidth())/2,(SCREENHEIGHT-difficultyText.getHeight())/2,0);
					xs = arrow.getWidth()/6;
					ys = arrow.getHeight();

					// The arrows frame the row of the chosen start level: 0, 10 and 20 map to rows
					// 26 px apart around the centre, and x sets their spacing.
					y = -10;
					if( ingame_start_level == 0 ) { x = 45; y+=SCREENHEIGHT/2 - 26; }
					if( ingame_start_level == 10 ) { x = 60; y+=SCREENHEIGHT/2; }
					if( ingame_start_level == 20 ) { x = 49; y+=SCREENHEIGHT/2 + 26; }

					// The arrow strip holds 6 frames; the right arrow plays frames 0..2 and the
					// left arrow frames 3..5, one step every two paints.
					g.setClip(HALFSCREENWIDTH+x-13,y,xs,ys); g.drawImage(arrow,HALFSCREENWIDTH+x-13-((((frames>>1)%3))*xs),y,0);
					g.setClip(HALFSCREENWIDTH-x-13,y,xs,ys); g.drawImage(arrow,HALFSCREENWIDTH-x-13-((3+((frames>>1)%3))*xs),y,0);

					myfont.print(g,2,191,"OK");

			}

			if( menu == MENU_MENU )
			{
					if( playerAnim == null ) playerAnim = reLoadImage("/gfx/player_run.png");
					if( menuForeground == null ) menuForeground = reLoadImage("/gfx/menuscreen_text.png");
					if( menuBackground == null ) menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
					if( logo == null ) logo = reLoadImage("/gfx/menuscreen_logo.png");
					
					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

    				g.drawImage(menuBackground,0,0,0);

					// prelude_x is reused as this screen's frame counter for the runner and the
					// arrows.
					prelude_x++;

					int px=0;
					int x = HALFSCREENWIDTH+8-BALLRADIUS + 36, y=8;
					int n = (prelude_x & 7),nx = (n>>2)*42,nxy=(n&3)*34;

					g.setClip(x,y,34,42); g.drawImage(playerAnim,x-nxy,y-nx,0);

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
					g.drawImage(menuForeground,41,61,0);
					g.drawImage(logo,2,2,0);
					
					myfont.print(g,2,191,"OK");
					// px is half the gap between the arrows for each entry, set by the width of
					// its label; rows are 25 px apart from y = 60.
					if( menu_value == 0 ) px = 40;
					if( menu_value == 1 ) px = 40;
					if( menu_value == 2 ) px = 63;
					if( menu_value == 3 ) px = 55;
					if( menu_value == 4 ) px = 42;

					x = HALFSCREENWIDTH-px-12;
					y = 60 + menu_value*25;

					// The arrow frames cycle 0,1,2,1. The left arrow uses the strip three cells
					// further on (25 px each) than the right arrow.
					n = (prelude_x & 3);
					if( n == 3 ) n = 1;
					g.setClip(x,y,25,18);g.drawImage(arrow,x-(25*3)-n*25,y,0);

						if( menu_value < 2 )
							px -= 2;
				
					x = HALFSCREENWIDTH+px-12;

					g.setClip(x,y,25,18);g.drawImage(arrow,x-n*25,y,0);

					

					g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);

			}

	}


/**
 * Fills the field for level nr mod 50. Each resource file holds 5 levels separated by 'X'. For nr
 * = 12 the file is levelmax3.txt, inner level 2, and the reader skips two 'X' markers. Digits are
 * read until the next 'X' or the end of the file; each one minus '0' becomes a cell value, with CR
 * and LF skipped.
 */
public void loadLevel(int nr)
{
           int a, col, row;

           nr = nr % NOF_LEVELS;
	
           System.out.print("Chargement Level(0..):"+nr);
	
					
           // Reset playground

           for( row = 0; row < PLAYGROUNDHEIGHT ; row++)
                        for( col=0 ; col<PLAYGROUNDWIDTH ; col++)
                                 setBallCase(col,row,0);

           for( a=0; a<BALLS ; a++)
                        ingame_ball_on[a] = false;

           col=0;
           row=0;

	 int maxlevel = nr / 5 ;
	
	 System.out.print(" levelmax"+(maxlevel+1)+".txt");
		
	 nr = nr % 5;
	
	 System.out.println(" Inner level:"+nr+" (0-4)");

	
           
	 byte[] buf = new byte[1];
	
	 InputStream input = this.getClass().getResourceAsStream("/level/levelmax"+(maxlevel+1)+".txt");
   
		try{
			
			boolean done = false;
            if( nr == 0 )
				done=true;
			while( !done )
			{
				input.read(buf);
				if( buf[0] == 'X' )
					if( --nr == 0 )
						done = true;
			}
						
		
			// InputStream.read() returns -1 at the end of the file, and cast to byte it is still
			// -1, so the loop below stops either there or at the next 'X'.
			buf[0] = (byte)input.read();  // -1 at the end of the file
			
			
				while( buf[0] != -1 && buf[0] != 'X'  )
				{
					
					
					
					if( buf[0] != '\r' && buf[0] != '\n' )
					{
						byte cell = (byte)(buf[0] - '0');
						
						setBallCase(col++,row,cell);
						
						// row/2*2 == row is true for even rows. Those rows take 9 cells and odd
						// rows take 8, after which reading moves to the next row.
						if( row/2*2 == row && col == 9 )
						{ 
							col = 0;
							row++;
						}else if( row/2*2 != row && col == 8 )
						{
							col = 0;
							row++;
						}
						
					}
					buf[0] = (byte)input.read();
				}
			input.close();
			
		}catch( IOException e )
		{
			System.out.println("ERROR: chargement Level");
		}
				
           // The ball types must be recounted after loading so that newBall chooses only colours
           // present in this level.
           ingame_level_completed = false;
           ingame_concrete_level = 0;
           ingame_time = 0;
           countBalls();
}

/**
 * Loads the game images before the level because newBall reads halfCircle's height. The two
 * newBall calls replace both the current and the next ball with colours of the new level: the
 * first moves the stale next ball into play, and the second moves a fresh one up.
 */
public void startGame()
{

        int loadIndex = 0;
	    while( loadIndex < NORMALBALLS )
			 {
                ballon[loadIndex] = reLoadImage("/gfx/ballon"+(loadIndex+1)+".png");
			loadIndex++;
			}
                ballon[7] = reLoadImage("/gfx/bonus_color.png");  // Color changer
                ballon[8] = reLoadImage("/gfx/bonus_spark_01.png"); // Sparkle
				spark     = reLoadImage("/gfx/bonus_spark_02.png"); // Sparkle
				life = reLoadImage("/gfx/lives.png");
                if( background == null )
                    background = reLoadImage("/gfx/bg_A_02.png");
				backgroundleft = reLoadImage("/gfx/bg_A_01.png");
				backgroundright = reLoadImage("/gfx/bg_A_03.png");
				backgroundpeople = reLoadImage("/gfx/bg_A_04.png");
				halfCircle = reLoadImage("/gfx/interface_cercle.png");
				nextBall = reLoadImage("/gfx/interface_next.png");
				cursor = reLoadImage("/gfx/interface_viseur.png");
				player = reLoadImage("/gfx/player.png");
				explosion = reLoadImage("/gfx/explode.png");
				score = reLoadImage("/gfx/interface_score.png");
				System.gc();
				
                ingame_ball_rolling = false;
                // (40 >> 1) - 2 = 18 is the straight-up aim point.
                ingame_cursorpos = (NOFCURSORPOS>>1)-2;
                ingame_concrete_level = 0;

                loadLevel(ingame_level);
                ingame_combo = 0;
                newBall();
                newBall();
			    resetAnimations();
                player_anim = 0;
                ingame_time = 0;
}

/**
 * Frees every image used in play. paint's MENU_PLAY branch and newBall need them, so this runs
 * only when leaving play.
 */
public void stopGame()
{
		for( int i=0; i < BALLS ; i++ ) ballon[i] = null;
		spark = null;
		life = null;
		background = null;
				backgroundleft = null;
				backgroundright = null;
				backgroundpeople = null;
				halfCircle = null;
				nextBall = null;
				cursor = null;
				player = null;
				explosion = null;
				score = null;
				System.gc();
}	

/**
 * The background cycles through sets A..D by level mod 4: level 1 uses B and level 4 uses A again.
 */
public void getNextLevel()
{
        ingame_level++;
        loadLevel(ingame_level);
        ingame_combo=0;

        background = null;  System.gc();

        background = reLoadImage("/gfx/bg_" + (char)('A' + (ingame_level%4)) + "_02.png"); 
        
		newBall();
        newBall();
        player_anim=0;
		resetAnimations();
}

/**
 * Centre x of a cell in field pixels, without the 16-px left crowd. Odd rows are shifted 8 px, so
 * (2, 1) gives 8 + 32 + 8 = 48.
 */
public int xpixel(int x, int y)
{
   int r = BALLRADIUS + x*BALLSPACINGWIDTH;
   if( (y&1) == 1 ) r += BALLSPACINGWIDTH/2;
   return r;
}

/**
 * Centre y of a cell in field pixels; rows are 13 px apart, so row 3 is at 47.
 */
public int ypixel(int x, int y)
{
   return BALLRADIUS + y*BALLSPACINGHEIGHT;
}

/**
 * Inverse of xpixel and ypixel. For x = 48, y = 21: the row is (21-3)/13 = 1, which is odd, so the
 * column is (48-8)/16 = 2. Java division truncates toward zero, so x from 0 to 7 on an odd row
 * gives column 0, not -1.
 */
public int xcase(int xpix, int ypix)
{
    int x=xpix + MAGICX;
    int y=ypix + MAGICY;

	
	
    y /= BALLSPACINGHEIGHT;

    if( (y&1) == 1 )
     x = (x-BALLSPACINGWIDTH/2)/BALLSPACINGWIDTH;
    else
     x /= BALLSPACINGWIDTH;

    return x;
}

public int ycase(int xpix, int ypix)
{
    int y=ypix + MAGICY;


    y /= BALLSPACINGHEIGHT;

    return y;
}

/**
 * Out-of-range cells are ignored, and odd rows accept only columns 0..7. Emptying an occupied cell
 * adds one to ingame_combo, so every removal path scores.
 */
public void setBallCase(int cx, int cy, int newball)
{
        int d = cy&1;

        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        {
                if( newball == 0 && playground[cx][cy] > 0 )
                        ingame_combo++;

                playground[cx][cy] = (byte)newball;

        }
}

/**
 * Returns 0 for any cell outside the field, so neighbour scans can step past the edges without
 * checks.
 */
public byte getBallCase(int cx, int cy)
{
        int d = cy&1;

        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
                return playground[cx][cy];
        else
          return 0;
}

public boolean inBallCase(int cx, int cy)
{
        int d = cy&1;

        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
                return true;
        else
          return false;
}

/**
 * Compares squared distance with 16² to avoid a square root: a dx of 10 and a dy of 12 give 244 <
 * 256, which counts as touching.
 */
public boolean touches(int x1, int y1, int x2, int y2)
{
      if( ((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)) < BALLDIAMETER2 )
        return true;
      else
        return false;
}

/**
 * Removes, with explosions, every cell holding the same value as (cx, cy). Value 7 and empty cells
 * are left alone, though the explosion at the hit cell is still added. The field is then checked
 * for balls that lost their link to row 0.
 */
public void doBonusBallColorChanger(int cx, int cy)
{
      int color = getBallCase(cx, cy);

	   addExplosion(xpixel(cx,cy),ypixel(cx,cy));
	  if( color == 7 )
         return; // the player ball is not affected

	  if( color == 0 )
		  return;

	  for( int y = 0 ; y<PLAYGROUNDHEIGHT; y++  )
	  {
			for( int x = 0 ; x<PLAYGROUNDWIDTH; x++  )
					if(getBallCase(x,y) == (color))
			  {
				  setBallCase(x,y,0);
				  addExplosion(xpixel(x,y),ypixel(x,y));
			  }
	  }
	ballsFall();
}

/**
 * Sends two sparks sideways from the cell; animate moves them and removes each ball they hit.
 */
public void doBonusBallFlash(int cx, int cy)
{
	addFlash(cx,cy,-1);
	addFlash(cx,cy,1);
}

/**
 * Reacts to a bonus cell next to where a ball landed. Value 8 recolours using the landing cell and
 * then removes itself; value 9 sends a flash along the row above it. Empty and normal cells do
 * nothing.
 */
public void doNeighbourBall(int cx, int cy, int mycx, int mycy)
{
        int ballKind = getBallCase(cx,cy)-1;
        if( ballKind < 7 )
          return;
        if( ballKind == 7 )
        { doBonusBallColorChanger(mycx, mycy);
                setBallCase(cx,cy,0);
               	addExplosion(xpixel(cx,cy),ypixel(cx,cy));
        }
        if( ballKind == 8 )
        {
		  	  doBonusBallFlash(cx, cy-1);
        }
}

/**
 * If the cell is occupied and its centre is within one diameter of the ball, a normal ball is
 * stored in the cell under its own position and its group is tested. Type 7 and type 8 shots
 * instead act on the cell they hit. The true return stops the caller's || chain at the first hit.
 */
public boolean checkBall(int cx, int cy, int x, int y)
{
     if( getBallCase(cx,cy)>0 && touches(xpixel(cx,cy),ypixel(cx,cy),x,y) )
     {
	   		if( ingame_ball < NORMALBALLS )
	   		{
				setBallCase(xcase(x,y),ycase(x,y),ingame_ball+1);
				eatBalls(xcase(x,y),ycase(x,y),(byte)(ingame_ball+1));
	   		}else
			{
	  			if( ingame_ball == 7 )
		  			doBonusBallColorChanger(cx, cy);
	  			if( ingame_ball == 8 )
		  			doBonusBallFlash(cx, cy);
			}
		    newBall();
		   	return true;
     }
     return false;
}

public synchronized void checkBallStops()
{

   // The cell is taken from the ball's own position, not from the cell it touched; only the eight
   // cells around it are tested.
   int x = ingame_fix_x>>FIXPOINT;
   int y = ingame_fix_y>>FIXPOINT;
   int cx = xcase(x,y);
   int cy = ycase(x,y);
   int d = cy&1;

   	// A ball that reaches the top sticks in row 0 (ycase of y = 0 is row 0). The flash bonus fires
   	// along row -1, just above the field.
   	if( y <= BALLRADIUS )
   	{
	   		 if( ingame_ball < NORMALBALLS )
	   		{
				setBallCase(xcase(x,0),ycase(x,0),ingame_ball+1);
				eatBalls(xcase(x,y),ycase(x,y),(byte)(ingame_ball+1));
	   		}else
			{
	  			if( ingame_ball == 7 )
		  			doBonusBallColorChanger(cx, cy);
	  			if( ingame_ball == 8 )
		  			doBonusBallFlash(cx, -1);
			}
		    newBall();
	}
	else if( !( checkBall(cx-1,cy-1,x,y) ||
		checkBall(cx,cy-1,x,y) ||
		checkBall(cx+1,cy-1,x,y) ||
		checkBall(cx-1,cy,x,y) ||
		checkBall(cx+1,cy,x,y) ||
		checkBall(cx-1,cy+1,x,y) ||
		checkBall(cx,cy+1,x,y) ||
		checkBall(cx+1,cy+1,x,y) ) )
	{
		return;
	}

	// Hex neighbours: the diagonal column is cx+1 on odd rows and cx-1 on even rows, because odd
	// rows are shifted right.
	d = ((cy&1)*2-1);

	doNeighbourBall((cx+1),    (cy),      cx, cy);
	doNeighbourBall((cx-1),    (cy),      cx, cy);
	doNeighbourBall((cx),      (cy+1),    cx, cy);
	doNeighbourBall((cx),      (cy-1),    cx, cy);
	doNeighbourBall((cx+d),    (cy-1),    cx, cy);
	doNeighbourBall((cx+d),    (cy+1),    cx, cy);
}
		

/**
 * The loss row moves up as the field descends: row 11 at descent 0 and row 8 at descent 3, both
 * drawn on the same screen row.
 */
public boolean loose()
{
   for( int x=0 ; x<PLAYGROUNDWIDTH; x++ )
                     if( getBallCase(x, (PLAYGROUNDLOOSELEVEL - 1 - ingame_concrete_level)) > 0 )
                        return true;

   return false;
}

public boolean win()
{
           return false;
}

/**
 * The current ball becomes the old next ball. A new next type is drawn at random from the types
 * present, with up to 200 tries; after that it takes the highest present type in 1..7, or 0 if
 * none is present. halfCircle must be loaded.
 */
public void newBall()
{
           int n = 200;

           ingame_ball_rolling = false;

           boolean done = false;

           ingame_ball = ingame_next_ball;

           while(!done)
           {
                // nextInt() % 9 lies between -8 and 8, so Math.abs gives an index from 0 to 8.
                ingame_next_ball = Math.abs(random.nextInt() % BALLS);
                done = ingame_ball_on[ingame_next_ball];

                if(--n == 0)
                {
                    ingame_next_ball = 0;
                    if( ingame_ball_on[1] ) ingame_next_ball = 1;
                    if( ingame_ball_on[2] ) ingame_next_ball = 2;
                    if( ingame_ball_on[3] ) ingame_next_ball = 3;
                    if( ingame_ball_on[4] ) ingame_next_ball = 4;
                    if( ingame_ball_on[5] ) ingame_next_ball = 5;
                    if( ingame_ball_on[6] ) ingame_next_ball = 6;
                    if( ingame_ball_on[7] ) ingame_next_ball = 7;
                    done = true;
                }

           }

           // Positions use 5 fractional bits (FIXPOINT), so 72<<5 = 2304 means x = 72 px. The
           // launch y is measured relative to the shifted field, which is why the descent
           // (ingame_concrete_level*13) is subtracted here and added back when the ball is drawn.
           ingame_fix_x = ((HALFSCREENWIDTH-BALLDIAMETER)<<FIXPOINT);
           ingame_fix_y = (((SCREENHEIGHT - 12 - halfCircle.getHeight() + NEWBALLDELTAY) - BALLRADIUS-BALLRADIUS 
                        + (HALFCIRCLERADIUS)-(ingame_concrete_level * BALLSPACINGHEIGHT)<<FIXPOINT));
           ingame_ball_fix_dx = 0;
           ingame_ball_fix_dy = 0;
}

/**
 * Reports 1 (visited) outside the field, so the flood fills stop at the edges without their own
 * bounds checks.
 */
public byte getCountCase(int cx, int cy)
{
        int d = cy&1;

        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
                return countground[cx][cy];
        else
          return 1;
}

public void setCountCase(int cx, int cy)
{
        int d = cy&1;

        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
                countground[cx][cy] = 1;
}

/**
 * Uses the full width on every row, so column 8 of odd rows is also cleared.
 */
public void reSetCountCase(int cx, int cy)
{
        if( cx>=0 && cx<PLAYGROUNDWIDTH && cy<PLAYGROUNDHEIGHT && cy>=0 )
                countground[cx][cy] = 0;
}
		
/**
 * Flood fill from (cx, cy) that counts and marks connected cells equal to r_ball. Neighbours are
 * left, right, up and down plus the two diagonals toward the row's offset side. The recursion can
 * be as deep as the number of matching cells, at most 117.
 */
public int countBallsRec(int cx, int cy)
{
	  int r = 0;

	  byte c = getCountCase(cx,cy);
	  
	  if( getBallCase(cx,cy) == r_ball && c==0 )
	  { 
		  r++;
		  setCountCase(cx,cy);

		  b_check_out = true;

		  r += countBallsRec(cx-1,cy);
		  r += countBallsRec(cx+1,cy);
		  r += countBallsRec(cx,cy-1);
		  r += countBallsRec(cx,cy+1);
	   
		  if( (cy&1) == 1 )
		  {
			  r += countBallsRec(cx + 1,cy-1);
			  r += countBallsRec(cx + 1,cy+1);
		  }else
		  {
			  r += countBallsRec(cx - 1,cy-1);
			  r += countBallsRec(cx - 1,cy+1);
		  }
		  return r;
	  }else
	  return r;
}
		
/**
 * Marks the group containing the landing cell and clears it only if it has three or more balls,
 * including the one just placed. Hanging balls are then dropped. The ball types are recounted only
 * if the fill marked a cell.
 */
public void eatBalls(int cx, int cy, byte ball)
{
		b_check_out = false;

		for( int y=0 ; y < PLAYGROUNDHEIGHT; y++  )
					for( int x=0 ; x<PLAYGROUNDWIDTH ; x++  )
						reSetCountCase(x,y);
		r_ball = ball;
		if( countBallsRec(cx,cy) > 2 )
		{
 		    for( int y=0 ; y < PLAYGROUNDHEIGHT; y++  )
				for( int x=0 ; x<PLAYGROUNDWIDTH ; x++  )
					if( getCountCase(x,y) != 0 )
					{
							 setBallCase(x,y,0);
							 if( x<PLAYGROUNDWIDTH-(y&1) ) // only cells that exist in this row
							 addExplosion(xpixel(x,y),ypixel(x,y));
					}
		}
		ballsFall();

		if( b_check_out )
			countBalls();
	
}

/**
 * Marks every occupied cell connected to (cx, cy), whatever its colour, using the same neighbours
 * as countBallsRec.
 */
void fallingBallsRec(int cx, int cy)
{
	if( getCountCase(cx,cy) > 0 ) // already counted once
		return;
	
	if( getBallCase(cx,cy) == 0 ) // no ball there
		return;

	setCountCase(cx,cy);

	fallingBallsRec(cx-1,cy);
	fallingBallsRec(cx+1,cy);
	fallingBallsRec(cx,cy-1);
	fallingBallsRec(cx,cy+1);
   
	if( (cy&1) == 1 )
	{
		fallingBallsRec(cx + 1,cy-1);
		fallingBallsRec(cx + 1,cy+1);
	}else
	{
		fallingBallsRec(cx - 1,cy-1);
		fallingBallsRec(cx - 1,cy+1);
	}
}

/**
 * Fills from each occupied cell in row 0; any occupied cell left unmarked is hanging. It becomes a
 * falling-ball effect and is cleared, which also adds it to the combo.
 */
public void ballsFall()
{
	for( int y=0 ; y < PLAYGROUNDHEIGHT; y++  )
		  for( int x=0 ; x<PLAYGROUNDWIDTH ; x++  )
				reSetCountCase(x,y);
	
	
	for( int x=0 ; x<PLAYGROUNDWIDTH ; x++  )
		if( getBallCase(x,0) > 0 )
			fallingBallsRec(x,0);
	
	for( int y=0 ; y< PLAYGROUNDHEIGHT; y++  )
		for( int x=0 ; x<PLAYGROUNDWIDTH ; x++  )
	   if( getCountCase(x,y) == 0 && getBallCase(x,y) > 0 )
	   {
		   addFallingBall(x,y,getBallCase(x,y));
		   setBallCase(x,y,0);
	   }
}

/**
 * Sets a flag for each cell value 1..9 found and treats the level as complete when none is found.
 * Type 6 is then removed from the next-ball choices after that test, so type-6 cells still keep
 * the level open but are never dealt.
 */
public synchronized void countBalls()
{
        int a;

        for( a=0; a<BALLS ; a++)
                ingame_ball_on[a] = false;

        for( int y = 0; y < PLAYGROUNDHEIGHT ; y++)
          for( int x=0 ; x<PLAYGROUNDWIDTH ; x++)
        {
              byte ballCase = getBallCase(x, y);
                if((ballCase > 0) && (ballCase <=NORMALBALLS+2) )
                         ingame_ball_on[ballCase-1] = true;
        }

        ingame_level_completed = true;

        for( a=0; a<BALLS ; a++)
          if( ingame_ball_on[a] )
            ingame_level_completed = false;

        ingame_ball_on[6] = false; // remove bonus pivot

}

/**
 * Uses the first free slot, or drops the text when all 117 slots are busy. The text starts 7 px
 * above the screen at plain x = 53, falls 4 px per frame and speeds up, and reads "Combo niv+1".
 */
public void addCombo(int niv)
{
		int i;

		for( i=0 ; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0 ; i++ );

		if( i >= MAXNOFFALLINGTHINGS )
			 return;

		if( fallingBalls_what[i] == 0 )
		{
				fallingBalls_what[i] = 300 + niv;
				fallingBalls_x[i] = 53;
				fallingBalls_y[i] = -7 << FIXPOINT;
				fallingBalls_dy[i] = 4*32;
				nofFallingBalls++;
		}
}
		
/**
 * A flash starts at the cell centre, 14 px lower, and moves 5 px per frame in direction xdir; its
 * y does not change.
 */
public void addFlash(int x, int y, int xdir)
{
		int i;

		for( i=0 ; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0 ; i++ );

		if( i >= MAXNOFFALLINGTHINGS )
			 return;
			 
		if( fallingBalls_what[i] == 0 )
		{
			   
			   fallingBalls_what[i] = 200;
			   fallingBalls_x[i] = xpixel(x,y)<<FIXPOINT;
			   fallingBalls_y[i] = ((ypixel(x,y)+14)<<FIXPOINT);
			   fallingBalls_dx[i] = (xdir*5)<<FIXPOINT;
			   
			   nofFallingBalls++;
		}
}

/**
 * x and y are plain field pixels, not fixed point. The frame counter runs 100..109 and shows each
 * of the 5 strip frames for two paints; y is raised by 32/10 = 3 px.
 */
public void addExplosion(int x, int y)
{
		int i;
		
		for( i=0 ; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0 ; i++);
		
		if( i >= MAXNOFFALLINGTHINGS )
			 return;
		 
		if( fallingBalls_what[i] == 0 )
		{
		   fallingBalls_what[i] = 100;
		   fallingBalls_x[i] = x;
		   fallingBalls_y[i] = y-EXPLOSIONPARTWIDTH/10;
		   nofFallingBalls++;
		}
}

/**
 * The slot stores the cell value (type plus one). The ball first rises 1 px per frame and drifts 2
 * px per frame away from the screen centre; animate adds 15/32 px per frame of gravity.
 */
public void addFallingBall(int x, int y, int ball)
{
		int i;

		for( i=0; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0 ; i++ );

		if( i >= MAXNOFFALLINGTHINGS )
			 return;
			 
		if( fallingBalls_what[i] == 0 )
		{
		   
		   fallingBalls_what[i] = ball;
		   fallingBalls_x[i] = xpixel(x,y)<<FIXPOINT;
		   fallingBalls_y[i] = ypixel(x,y)<<FIXPOINT;
		   fallingBalls_dy[i] = -1<<FIXPOINT;
		   
		   if( xpixel(x,y) > HALFSCREENWIDTH )
				fallingBalls_dx[i] = 2<<FIXPOINT;
		   else
				fallingBalls_dx[i] = -2<<FIXPOINT;
		   
		   nofFallingBalls++;
		}
}

/**
 * Advances and draws every active effect slot. The slot value selects the kind: 1..99 is a falling
 * ball (type plus one), 100..109 is an explosion frame, 200 is a flash spark, and 300 or more is
 * combo text. The scan wraps around the array and stops after nofFallingBalls active slots, so
 * that counter must always match the number of non-zero slots. It runs in paint, so it shares a
 * lock with the game loop's changes to the field and the slots.
 */
public synchronized void animate(Graphics g)
{

    int i=0;
    int n = 0;
    // Effect y values are field coordinates; the current descent is added when they are drawn.
    int ccrt = ingame_concrete_level*BALLSPACINGHEIGHT;

    if( nofFallingBalls == 0 )
        return;

    boolean done = false;

    boolean checkBallsFall = false;

    while(!done)
    {
       // Skips free slots and wraps at the end of the table. This ends only because
       // nofFallingBalls > 0 guarantees at least one slot is in use.
       while( fallingBalls_what[i] == 0)
        {
                i++;
                if( i == MAXNOFFALLINGTHINGS )
                   i = 0;
        }

        if( fallingBalls_what[i] >= (300) && fallingBalls_what[i]<(300+40))
        {
            // The stored level is 300 + niv, so the text shows niv + 1. The text is held at y = 65
            // or lower until it falls past that point.
            int p = fallingBalls_what[i] - 299;
            String s = "Combo "+p;
            int y = fallingBalls_y[i]>>FIXPOINT;
            if( y<65 ) y = 65;

            myfont.print(g,fallingBalls_x[i],y,s);

            fallingBalls_y[i]+=fallingBalls_dy[i];
            fallingBalls_dy[i]++;

            if( (fallingBalls_y[i]>>FIXPOINT) > SCREENHEIGHT )
            {
               fallingBalls_what[i] = 0;
               nofFallingBalls--;
            }

        }else
        if( fallingBalls_what[i] >= 100 && fallingBalls_what[i] < 200)
        {
            g.setClip(fallingBalls_x[i],fallingBalls_y[i]+ccrt,EXPLOSIONPARTWIDTH,EXPLOSIONHEIGHT);
            // Strip frame (what-100)/2 picks a 32-px cell; at 110 the slot is freed.
            g.drawImage(explosion,fallingBalls_x[i]-(((fallingBalls_what[i]-100)/2)*EXPLOSIONPARTWIDTH),fallingBalls_y[i]+ccrt, 0 );

            if( (++fallingBalls_what[i])==110 )
            {
                fallingBalls_what[i] = 0;
                nofFallingBalls--; 
            }

        }else
        if( fallingBalls_what[i] < 100 )
        {
            g.setClip(fallingBalls_x[i]>>FIXPOINT,(fallingBalls_y[i]>>FIXPOINT)+ccrt,BALLDIAMETER/2,BALLDIAMETER/2);
            drawBall((fallingBalls_x[i]>>FIXPOINT),(fallingBalls_y[i]>>FIXPOINT)+ccrt,fallingBalls_what[i]-1);
            fallingBalls_x[i] += fallingBalls_dx[i];
            fallingBalls_y[i] += fallingBalls_dy[i];
            fallingBalls_dy[i] += FALLINGBALLSDY;

            if( (fallingBalls_y[i]>>FIXPOINT) > SCREENHEIGHT )
            {
               fallingBalls_what[i] = 0;
               nofFallingBalls--;
            }
            
        }else
        {    // Flash will collide with balls

        	// The spark image trails the flash's direction of travel.
        	g.setClip((fallingBalls_x[i]>>FIXPOINT),((fallingBalls_y[i]>>FIXPOINT)+ccrt),FLASHWIDTH,FLASHHEIGHT);
	   	 	if( fallingBalls_dx[i] < 0 )
                    g.drawImage(spark,(fallingBalls_x[i]>>FIXPOINT)-FLASHWIDTH,(fallingBalls_y[i]>>FIXPOINT)+ccrt,0 );
            else
                    g.drawImage(spark,(fallingBalls_x[i]>>FIXPOINT),(fallingBalls_y[i]>>FIXPOINT)+ccrt,0 );

            fallingBalls_x[i] += fallingBalls_dx[i];

            int x = (fallingBalls_x[i]>>FIXPOINT);
            int y = (fallingBalls_y[i]>>FIXPOINT);
	   	    int cx = xcase(x,y);
	    	int cy = ycase(x,y);

        	// The slot is freed once the flash leaves the screen. The cell test below still runs,
        	// but getBallCase returns 0 for off-field cells.
        	if( x<-(BALLDIAMETER/2) || x>SCREENWIDTH )
        	{
            	fallingBalls_what[i] = 0;
            	nofFallingBalls--;
     	    }

            // A ball under the flash explodes and is removed. The check for hanging balls waits
            // until all slots have run, so it happens once per frame.
            if( getBallCase(cx,cy) > 0  ) // flash meets ball -> explode and remove it
            {
            	addExplosion(x,y);
            	setBallCase(cx, cy, 0);
            	checkBallsFall = true;
            }

		}            
            
        // n counts active slots handled; the scan stops once it equals the active count.
        i++;
		n++;

        if( n >= nofFallingBalls )
            done = true;
    }

    if( checkBallsFall )
                ballsFall();

}

/**
 * Frees all effect slots and zeroes the counter, keeping the two consistent.
 */
public void resetAnimations()
{

        for( int i=0; i < MAXNOFFALLINGTHINGS; i++ )
            fallingBalls_what[i] = 0;

        nofFallingBalls = 0;
}


/**
 * Any interruption is ignored, and the call simply returns early.
 */
public void sleep(int time)
{
	   try{
                          Thread.sleep(time);
         	   }catch( InterruptedException e )
          	  {
					}
		}

		/**
		 * Returns null if loading fails and logs the error; callers check for null where drawing
		 * must not fail.
		 */
		Image reLoadImage(String name)
		{
			Image im=null;
			try {
				im = Image.createImage(name);
				System.out.println("LOAD img[" + name + "] mem free(after):" + Runtime.getRuntime().freeMemory());
			} catch (Exception ioe) {
				System.out.println("ERROR: reLoadImage(): chargement des Images (" + name + ")");
				ioe.printStackTrace();
			}
			return im;
		}
		
		/**
		 * Draws only non-null images and logs the position of a missing one.
		 */
		void drawImage(Graphics g,Image im,int x,int y)
		{
		 if( im != null)
		 {
		    g.drawImage(im, x, y, 0);
		 }else
		    System.out.println("IMAGE == NULL    at (x,y)="+x+" "+y);
		}
}
