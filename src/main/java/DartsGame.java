/*
 * Runs a 501 darts match between the player and a CPU opponent as a chain of numbered game states,
 * driven by setGameState, per-frame updates in onFrame, key presses in keyDown and dialog results
 * in onDialogResult. The player fixes an angle on a rotating pendulum and then a distance on an
 * in-and-out swing, and the dart flies to that point. The CPU gets its target from computeAim
 * instead. When a dart lands, onActorEvent scores it with scoreForAim, applies the double-in, bust
 * and double-out rules and picks the next state. After each full round the scores are shown and
 * saved as a comma-separated record that loadResources reads back.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class DartsGame extends GameScreen
{
	// Aim pendulum swing periods, in fixed point milliseconds.
	private static final int SWING_PERIOD_LONG = BaseCanvas.toFixed(6000);
	/**
	 * swingPeriod starts here: the distance swing takes this long to cross from 54 to 0.
	 */
	private static final int SWING_PERIOD_MEDIUM = BaseCanvas.toFixed(2000);
	/**
	 * Wins shorten aimSpeed only while it is above this. In 200 ms steps from 6000 ms that takes
	 * ten wins, and by then swingPeriod has dropped from 2000 to 1000 ms.
	 */
	private static final int	SCORE_THRESHOLD = BaseCanvas.toFixed(4000);
	private static final int SWING_PERIOD_SHORT = BaseCanvas.toFixed(1000);
	/**
	 * Amount taken off aimSpeed per win once fudgeFactor is zero; MIN_SWING_STEP is the matching
	 * step for swingPeriod.
	 */
	private static final int MIN_SWING_PERIOD	= BaseCanvas.toFixed(200);
	private static final int MIN_SWING_STEP = BaseCanvas.toFixed(100);
	
	/**
	 * The order of the numbers on the dart board, in angular order.
	 */
	private static final int BOARD_ORDER[] =
	{
		6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5, 20, 1, 18, 4, 13 
	};
	/**
	 * Right-hand column for the player's caption and score label; the CPU's sit at scaleUp(12) on
	 * the left.
	 */
	private static final int scoreLabelX = BaseCanvas.screenWidth - MenuScreen.scaleUp( 12 );
	
	public static final int centerX  = BaseCanvas.screenWidth / 2;
	public static final int  centerY = BaseCanvas.screenHeight / 2;
	private static final int leftMarkX = centerX - MenuScreen.scaleUp( 15 );
	private static final int rightMarkX = leftMarkX +  MenuScreen.scaleUp( 16 );
	
	private Widget aimMarker;	// Positioned relative to (centerX, centerY).
	/**
	 * Angle 0 points along +x because updateAim uses cos for x; index i of BOARD_ORDER sits at i *
	 * 18 degrees.
	 */
	private int aimAngle;	// In degrees.
	/**
	 * scoreForAim's ring bands are in these units; 54 is the outer end of the swing.
	 */
	private int aimDistance;	// In pixels.
	/**
	 * Also indexes the three slots of thrownDarts; clearThrows sets it back to 0.
	 */
	private int throwCount = 0;	// Darts thrown this turn.
	/**
	 * Remaining points per side, committed only at the end of a three-dart turn or on a win.
	 */
	private int playerScore, cpuScore;
	private int turnScore = 0;	// Score for current player's turn, so far.
	private Widget aimCursor;	// Dart board; shaken after a foul.
	/**
	 * Board x offset in scaled units; onFrame shrinks it toward zero and flips its sign each
	 * frame.
	 */
	private int shakeOffset;
	private boolean playerTurn = true;
	private int fudgeFactor = 5;	// Makes the CPU fallible.
	/**
	 * Start time for the timed states: the pendulums in 1 to 3 and the delays in 5 and 7.
	 */
	private long throwStartTime;
	private int delayMillis;
	private Drawable playerDartSprite, cpuDartSprite;
	private int gameState;
	/**
	 * Fixed point milliseconds for one full turn of the angle pendulum.
	 */
	private int aimSpeed;
	/**
	 * Fixed point milliseconds for the distance swing to cross 54 units one way.
	 */
	private int swingPeriod;
	private Widget[] thrownDarts;
	/**
	 * Slots 5 and 6 hold the CPU and player score labels that refreshScoreboard rewrites.
	 */
	private Widget[] scoreboardSprites = new Widget[7];
	private Counter scoreSplash;
	private TextLabel playerLabel, cpuLabel;
	private Widget helpText;
	/**
	 * Set by a side's first dart in the double range; until then that side's darts score nothing.
	 */
	private boolean playerDoubled, cpuDoubled;
	/**
	 * Set on a player win, so the next scoreboard key press offers a new game.
	 */
	private boolean gameWon = false;
	
	/**
	 * Dialog codes passed to showDialog and handled in onDialogResult. DM_CPU_SCORES ends the
	 * turns of both sides, and DM_PLAYER_BUST handles the busts of both sides.
	 */
	static final short DM_DOUBLE_REQUIRED = -16;
	static final short DM_MISTHROW = -10;
	static final short DM_PLAYER_BUST = -11;
	static final short DM_CPU_SCORES = -12;
	static final short DM_PLAYER_WINS = -14;
	static final short DM_CPU_WINS = -13;
	static final short DM_CPU_THROWS = -15;
	static final short DM_RESTORE_GAME = -17;
	
	/**
	 * Waiting state with no frame or key handling; only the DM_RESTORE_GAME answer leaves it.
	 */
	static final short GS_RESTORED_FROM_SAVE = 13;
	
	/**
	 * Audio ids filled in by setupScreen; they stay -1 until then.
	 */
	public static int sndThwump = -1;
	public static int sndFoul = -1;
	public static int sndJuJu = -1;
	public static int sndFanfare = -1;
	
	public DartsGame( MenuScreen game )
	{
		super( game );
		listener = this;
		
		// Darts has no lives, so the inherited lives HUD is removed.
		removeSprite( livesText );
		removeSprite( livesGauge );
		
		scoreText.pos[0] = leftMarkX;
		scoreLabel.pos[0] = rightMarkX;
		
		setBackground( BaseCanvas.BLACK );
	}
	
	/**
	 * Starts a fresh match; loadResources is the counterpart that rebuilds a match from a saved
	 * record.
	 */
	public void buildContent()
	{
		Image dartImg = null;
		try { dartImg = BaseCanvas.loadImage( "darts.png" ); } catch ( Exception e ) {}
		loadSprites( dartImg );
		
		// Built after loadSprites, so the marker is added after the board sprite.
		buildAimMarker( dartImg );
			
		aimSpeed = SWING_PERIOD_LONG;
		swingPeriod = SWING_PERIOD_MEDIUM;
		
		playerScore = cpuScore = 501;
		playerDoubled = cpuDoubled = false;
		
		setGameState( 0 );
		
		playerLabel.setText( String.valueOf( playerScore ) );
		cpuLabel.setText( String.valueOf( cpuScore ) );
	}
	
	/**
	 * Restores a saved match: rebuilds the sprites, then parses the seven comma-separated fields
	 * in the order saveGame writes them.
	 */
	public void loadResources() throws Exception
	{
		Image img = null;
		
		try { img = BaseCanvas.loadImage( "darts.png" ); } catch ( Exception e ) {}
		loadSprites( img );
		StringBuffer sb = new StringBuffer();
		InputStream is = loadData();
		int n;
		
		// Reads whatever the stream reports as available, chunk by chunk, and decodes each chunk
		// with the platform default charset.
		while ( ( n = is.available() ) != 0 )
		{
			byte[] buffer = new byte[ n ];
			is.read( buffer );
			sb.append( new String( buffer ) );
		}
		
		is.close();
		String params = sb.toString();
		
		// Each field runs from a up to the next comma at b; the last field runs to the end of the
		// string.
		int a = 0;
		int b = params.indexOf( ',' );
		setScore( Integer.parseInt( params.substring( a, b ) ) );
		
		a = b + 1;
		b = params.indexOf( ',', a );
		cpuScore = Integer.parseInt( params.substring( a, b ) );
		
		a = b + 1;
		b = params.indexOf( ',', a );
		playerScore = Integer.parseInt( params.substring( a, b ) );
		
		a = b + 1;
		b = params.indexOf( ',', a );
		cpuDoubled = params.substring( a, b ).equals( "1" );
		
		a = b + 1;
		b = params.indexOf( ',', a );
		playerDoubled = params.substring( a, b).equals( "1" );
		
		a = b + 1;
		b = params.indexOf( ',', a );
		// aimSpeed and swingPeriod are stored as raw fixed point values, so they are not passed
		// through toFixed again.
		aimSpeed = Integer.parseInt( params.substring( a, b ) );
		
		swingPeriod = Integer.parseInt( params.substring( b + 1 ) );
		
		buildAimMarker( img );
		
		playerLabel.setText( String.valueOf( playerScore ) );
		cpuLabel.setText( String.valueOf( cpuScore ) );
		
		// A restored match always resumes at the start of the player's turn.
		setGameState( 0 );
	}
	
	private void buildAimMarker( Image dartImg )
	{
		// Hidden until state 1 shows it; keyDown hides it again when the dart is thrown.
		aimMarker = new Widget( centerX, centerY, new Drawable( dartImg, MenuScreen.scaleUp(44), MenuScreen.scaleUp(120), MenuScreen.scaleUp(8), MenuScreen.scaleUp(8), 1 ) );
		aimMarker.hide();
		addSprite( aimMarker );
	}
	
	/**
	 * Rounds down a value to the nearest power of two.
	 * 
	 * @return	the rounded-down value.
	 */
	private int roundDownPow2( int n )
	{
		// Capped at 32, which is double 16. For example, 40 and 33 give 32, 12 gives 8, and 0 or
		// negatives give 1.
		if ( n >= 32 )
			return 32;
		else if ( n >= 16 )
			return 16;
		else if ( n >= 8)
			return 8;
		else if ( n >= 4 )
			return 4;
		else if ( n >= 2 )
			return 2;
		else
			return 1;	
	}
	
	/**
	 * Sets aimAngle and aimDistance for the CPU's next dart from its remaining points b. It picks
	 * a target value a, turns it into a segment and ring, then adds noise.
	 */
	private void computeAim()
	{
		int b = cpuScore - turnScore;
		int pmax = 0;
		int a;
		int ba = roundDownPow2( b );
	
		// Not doubled in yet: aim at the bull, which sits at distance 1 and so lies inside
		// isDoubleRange.
		if ( !cpuDoubled )
		{
			a = 50;	// Shoot at the bull.
		}
		else if ( b == ba )
		{
			// b equals its power of two (1, 2, 4, 8, 16 or 32), so only the double and single
			// rings are tried; for example, 32 becomes double 16.
			pmax = 2;
			a = ba;
		}
		else
		{
			// Aims to leave a power of two. For b up to 92 the target is b - ba: b = 50 gives a =
			// 18, treble 6, which leaves 32 for double 16. Above 92 the target is b itself, and
			// the largest treble that fits is chosen.
			pmax = 3;
			if ( b <= 92 )
				a = b - ba;
			else
				a = b;
		}
		
		if ( a == 50 )
		{
			aimAngle = 0;
			aimDistance = 1;
		}
		else if ( a == 25 )
		{
			aimAngle = 0;
			aimDistance = 3;
		}
		else
		{
			boolean done = false;
			
			// Tries the highest allowed multiplier first and, within it, values 20 down to 1; the
			// first p * v not above a is used.
			for ( int p = pmax ; p >= 1 && !done ; --p )
			{
				for ( int v = 20 ; v >= 1 && !done ; --v )
				{
					// Pick the biggest segment value not exceeding the remaining value.
					if ( a >= p * v )
					{
						// Ring centres: 25 lies in the treble band 23–27, 33 in the single band,
						// and 41 in the double band 40–43.
						switch ( p )
						{
							case 1:
								aimDistance = 33;
								break;
							case 2:
								aimDistance = 41;
								break;
							case 3:
								aimDistance = 25;
								break;
						}
						
						// Finds v's index by searching from the end; v is always 1–20 here, and
						// every such value is in BOARD_ORDER.
						int i = BOARD_ORDER.length;
						while ( v != BOARD_ORDER[ --i ] ) {}
						
						aimAngle = i * 18;
						// The CPU only knows its aim approximately.
						aimDistance += -fudgeFactor / 2 + BaseCanvas.randomBelow( fudgeFactor );
						aimAngle += -fudgeFactor + BaseCanvas.randomBelow( 2 * fudgeFactor );
						done = true;
					}
				}
			}
		}
		
		// Spreads the three darts: throwCount 0, 1 and 2 add -5, 0 and +5 degrees and -1, 0 and +1
		// units. For the bull this gives distances 0, 1 and 2; 2 still scores 50 but lies outside
		// isDoubleRange.
		aimAngle += -5 + 5 * ( throwCount );
		aimDistance += -1 + ( throwCount );
	}
	
	/**
	 * Runs the setup for nextState, then records it in gameState. States: 0 player prompt, 1 to 3
	 * aiming, 4 and 5 CPU prompt and delay, 6 throw, 7 and 8 end-of-turn delay and score dialog, 9
	 * and 12 scoreboards, 10 and 11 win dialogs.
	 */
	private void setGameState( int nextState )
	{
		switch ( nextState )
		{
			case 0:
			{
				playerLabel.setText( String.valueOf( playerScore ) );
				cpuLabel.setText( String.valueOf( cpuScore ) );
				
				// The answer arrives as DM_DOUBLE_REQUIRED, which starts the aiming.
				showDialog( game.getProperty( "M_DARTS_PLAYER_THROW" ), DM_DOUBLE_REQUIRED );
				break;
			}
				
			case 1:
			{
				throwStartTime = System.currentTimeMillis();
				
				// The angle pendulum starts at 180 degrees, at the outer end of the swing.
				aimAngle = 180;
				aimDistance = 54;	// Tip of pendulum.
				updateAim();
				
				aimMarker.show();
				break;
			}
			case 2:
			case 3:
				throwStartTime = System.currentTimeMillis();
				break;
			case 4:
			{
				showDialog( game.getProperty( "M_DARTS_CPU_THROW" ), DM_CPU_THROWS );
				break;
			}
			case 5:
			{
				throwStartTime = System.currentTimeMillis();
				// Pause before each CPU dart; onFrame moves to state 6 when it runs out.
				delayMillis = 3000;
				break;
			}
			case 6:	// Throw dart.
			{
				// The player's aim comes from the pendulums; the CPU's is computed now and moved
				// onto the marker.
				if ( !playerTurn )
				{
					computeAim();
					updateAim();
				}
				Drawable sprite = ( playerTurn ) ? playerDartSprite : cpuDartSprite;
				
				// Dart flies in from below the screen to the aim point.
				Widget dart = new Widget( aimMarker.pos[ 0 ], BaseCanvas.screenHeight + MenuScreen.scaleUp( 100 ), sprite );
				TargetFollower tf = new TargetFollower( dart );
				tf.setParam( 3, MenuScreen.scaleUp( 32 ) );
				tf.setParam( 10220212, BaseCanvas.toFixed( aimMarker.pos[ 0 ] ) );
				
				// NOTE: Offset Y target a little so that dart tip is on target.
				int dy = MenuScreen.scaleUp( 10 );
				tf.setParam( 10220213, BaseCanvas.toFixed( aimMarker.pos[ 1 ] + dy ) );
				tf.setParam( 4, 9 );
				dart.attachMover( tf );
				// Routes the dart's events to this screen; onActorEvent then records and scores
				// it.
				dart.listener = this;
				addSprite( dart );
				
				break;
			}
			case 7:
			{
				throwStartTime = System.currentTimeMillis();
				// Pause after a turn ends, before the score dialog of state 8.
				delayMillis = 3000;
				break;
			}
			case 8:
			{
				// Both messages use DM_CPU_SCORES, whose handler hands the turn to the CPU or ends
				// the round.
				if ( playerTurn )
					showDialog( game.getProperty( "M_DARTS_PLAYER_SCORES" ) + " " + String.valueOf( turnScore ), DM_CPU_SCORES );
				else
					showDialog( game.getProperty( "M_DARTS_CPU_SCORES" ) + " " + String.valueOf( turnScore ), DM_CPU_SCORES );
				break;
			}
			
			case 9:
				refreshScoreboard();
				break;
				
			case 10:
			{
				// Read in keyDown state 9 to offer a new game instead of continuing.
				gameWon = true;
				showDialog( game.getProperty( "M_DARTS_CONGRATULATIONS" ), DM_PLAYER_WINS );
				break;
			}
			
			case 11:
			{
				showDialog( game.getProperty( "M_DARTS_CPU_WINS" ), DM_CPU_WINS );
				break;
			}
			
			case 12:
				refreshScoreboard();
				break;
		}
		
		gameState = nextState;
	}
	
	/**
	 * Rewrites the two score labels, then adds all seven scoreboard sprites; removeScoreboard
	 * takes them off again.
	 */
	private void refreshScoreboard()
	{
		String cpuScoreStr = String.valueOf( cpuScore );
		String playerScoreStr = String.valueOf( playerScore );

		( ( TextLabel )( scoreboardSprites[ 5 ].getSprite().getContent() ) ).setText( cpuScoreStr );
		( ( TextLabel )( scoreboardSprites[ 6 ].getSprite().getContent() ) ).setText( playerScoreStr );
		
		for ( int k = 0 ; k < 7 ; ++k )
			addSprite( scoreboardSprites[ k ] );
	}
	
	/**
	 * Converts the polar aim to the marker's position around the board centre with fixed point cos
	 * for x and sin for y. For example, angle 0 offsets only x.
	 */
	private void updateAim()
	{
		aimMarker.pos[ 0 ] = centerX
			+ BaseCanvas.fromFixed(
					MenuScreen.scaleDown( BaseCanvas.fixedMul( BaseCanvas.toFixed( aimDistance ),
				BaseCanvas.fixedCos( BaseCanvas.degreesToRadians( BaseCanvas.toFixed( aimAngle ) ) ) ) ) );
		
		aimMarker.pos[ 1 ] = centerY
			+ BaseCanvas.fromFixed(
					MenuScreen.scaleDown( BaseCanvas.fixedMul( BaseCanvas.toFixed( aimDistance ),
				BaseCanvas.fixedSin( BaseCanvas.degreesToRadians( BaseCanvas.toFixed( aimAngle ) ) ) ) ) );
	}

	/**
	 * Builds every sprite of the screen from the one dart sheet: the board, captions, score
	 * labels, help box, score splash and the scoreboard parts, which are not added yet.
	 */
	public void loadSprites( Image dartImg )
	{	
		// Runs here, before any updateAim call uses fixedCos or fixedSin.
		BaseCanvas.initCosTable();
		
		loadDartSprites( dartImg );
		aimCursor = new Widget( centerX, centerY, new Drawable( dartImg, 0, 0, MenuScreen.scaleUp(112), MenuScreen.scaleUp(112), 1 ) );
		addSprite( aimCursor );
		thrownDarts = new Widget[ 3 ];
		
		addSprite( new Widget( scoreLabelX + MenuScreen.scaleUp( 2 ), MenuScreen.scaleUp( 10 ), new Drawable( dartImg, MenuScreen.scaleUp(32), MenuScreen.scaleUp(112), MenuScreen.scaleUp(12), MenuScreen.scaleUp(8), 1 ) ) );
		addSprite( new Widget( MenuScreen.scaleUp( 12 ), MenuScreen.scaleUp( 10 ), new Drawable( dartImg, MenuScreen.scaleUp(32), MenuScreen.scaleUp(120), MenuScreen.scaleUp(12), MenuScreen.scaleUp(8), 1 ) ) );
		
		playerLabel = new TextLabel( "" );
		playerLabel.setFont( defaultFont );
		addSprite( new Widget( scoreLabelX, MenuScreen.scaleUp( 20 ), new Drawable( playerLabel ) ) );
		
		cpuLabel = new TextLabel( "" );
		cpuLabel.setFont( defaultFont );
		addSprite( new Widget( MenuScreen.scaleUp( 12 ), MenuScreen.scaleUp( 20 ), new Drawable( cpuLabel ) ) );
		
		ColorFill cf = new ColorFill( MenuScreen.scaleUp( 15 ), ( BaseCanvas.screenHeight - MenuScreen.scaleUp( 50 ) ) / 2, BaseCanvas.screenWidth - 2 * MenuScreen.scaleUp( 15 ), MenuScreen.scaleUp( 20 ) );
		cf.setColor( BaseCanvas.WHITE );
		helpText = new Widget( new Drawable( cf ) );
		helpText.hide();
		addSprite( helpText );
		
		// Shows a dart's points where it landed; onFrame lifts it each frame.
		scoreSplash = new Counter( 0, 0, 3, new Drawable( dartImg, MenuScreen.scaleUp(44), MenuScreen.scaleUp(112), MenuScreen.scaleUp(4), MenuScreen.scaleUp(8), 10 ) );
		
		addSprite( scoreSplash );
		scoreSplash.setSpacing( 1 );
		
		// Scoreboard at end of leg.
		ColorFill scorebookTop = new ColorFill( MenuScreen.scaleUp( 5 ), MenuScreen.scaleUp( 45 ), BaseCanvas.screenWidth - 2 * MenuScreen.scaleUp( 5 ), MenuScreen.scaleUp( 40 ) );
		scorebookTop.setColor( BaseCanvas.BLUE );
		scoreboardSprites[ 0 ] = new Widget( new Drawable( scorebookTop ) );
		ColorFill scorebookBottom = new ColorFill( MenuScreen.scaleUp( 5 ), MenuScreen.scaleUp( 45 ), BaseCanvas.screenWidth - 2 * MenuScreen.scaleUp( 5 ), MenuScreen.scaleUp( 40 ) );
		scorebookBottom.setColor( BaseCanvas.WHITE );
		scorebookBottom.setFilled( false );
		scoreboardSprites[ 1 ] = new Widget( new Drawable( scorebookBottom ) );
		TextLabel scoreboardLabel = new TextLabel( game.getProperty( "M_DARTS_SCOREBOARD_TITLE" ) );
		scoreboardLabel.setFont( defaultFont );
		scoreboardSprites[ 2 ] = new Widget( centerX, MenuScreen.scaleUp( 60 ), new Drawable( scoreboardLabel ) ); 
		TextLabel cpuHeadingLabel = new TextLabel( game.getProperty( "M_DARTS_SCOREBOARD_CPU_HEADING" ) );
		cpuHeadingLabel.setFont( defaultFont );
		scoreboardSprites[ 3 ] = new Widget( centerX - MenuScreen.scaleUp( 30 ), MenuScreen.scaleUp( 70 ), new Drawable( cpuHeadingLabel ) ); 
		TextLabel playerHeadingLabel = new TextLabel( game.getProperty( "M_DARTS_SCOREBOARD_PLAYER_HEADING" ) );
		playerHeadingLabel.setFont( defaultFont );
		scoreboardSprites[ 4 ] = new Widget( centerX + MenuScreen.scaleUp( 30 ), MenuScreen.scaleUp( 70 ), new Drawable( playerHeadingLabel ) ); 
		String cpuScoreStr = String.valueOf( cpuScore );
		String playerScoreStr = String.valueOf( playerScore );
		
		TextLabel cpuScoreLabel = new TextLabel( cpuScoreStr );
		cpuScoreLabel.setFont( defaultFont );
		scoreboardSprites[ 5 ] = new Widget( centerX - MenuScreen.scaleUp( 30 ), MenuScreen.scaleUp( 80 ), new Drawable( cpuScoreLabel ) ); 
		TextLabel playerScoreLabel = new TextLabel( playerScoreStr );
		playerScoreLabel.setFont( defaultFont );
		scoreboardSprites[ 6 ] = new Widget( centerX + MenuScreen.scaleUp( 30 ), MenuScreen.scaleUp( 80 ), new Drawable( playerScoreLabel ) ); 
	}
	
	private void loadDartSprites( Image dartImg )
	{
		int dartWidth = MenuScreen.scaleUp( 16 );
		int dartHeight = MenuScreen.scaleUp( 20 );
				
		playerDartSprite = new Drawable( dartImg, MenuScreen.scaleUp(0), MenuScreen.scaleUp(112), dartWidth, dartHeight, 1 );
		cpuDartSprite = new Drawable( dartImg, MenuScreen.scaleUp(16), MenuScreen.scaleUp(112), dartWidth, dartHeight, 1 );
	}

	/**
	 * Fire or the 5 key acts only in states 1 to 3; any key continues in states 9 and 12.
	 */
	public void keyDown( int key )
	{
		int action = game.getGameAction( key );
		
		switch ( gameState )
		{
			case 1:
				// Locks the angle and starts the distance swing.
				if ( action == BaseCanvas.FIRE || key == '5' )
					setGameState( 2 );
				break;
				
			case 2:
			case 3:
				if ( action == BaseCanvas.FIRE || key == '5' )
				{
					// Locks the distance; state 6 throws at the marker's current position.
					aimMarker.hide();
					setGameState( 6 );
				}
				break;
				
			case 9:
				// A new round always begins with the player.
				playerTurn = true;
				turnScore = 0;
				removeScoreboard();
				try
				{
					// Saves after every scoreboard, so a restore resumes at the start of a round;
					// a failure is only printed.
					saveGame();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				
				if ( gameWon )
				{
					showDialog( game.getProperty( "M_DARTS_NEW_GAME" ), DM_RESTORE_GAME );
					// Set directly, not through setGameState, to wait for the new-game dialog.
					gameState = GS_RESTORED_FROM_SAVE;
					gameWon = false;
				}
				else
				{
					setGameState( 0 );
				}
				break;
		
			case 12:
				removeScoreboard();
				// The CPU won the leg, and the match ends here.
				gameOver();
				break;
		}
	}
	
	private void removeScoreboard()
	{
		for ( int k = 7 ; --k >= 0 ; )
			removeSprite( scoreboardSprites[ k ] );		
	}

	/**
	 * Only this screen's own frames drive the splash, the board shake and the timed states.
	 */
	public boolean onFrame( Widget widget )
	{
		if ( widget == this )
		{
			scoreSplash.pos[ 1 ] -= MenuScreen.scaleUp( 1 );	// Rise up.
			// For example, 5 becomes -4, 3, -2, 1 and then 0 on successive frames, so the board
			// jolts side to side with shrinking swings.
			if ( shakeOffset != 0 )
			{
				if ( shakeOffset < 0 )
					++shakeOffset;
				else if ( shakeOffset > 0 )
					--shakeOffset;
				shakeOffset = -shakeOffset;
				
				aimCursor.pos[ 0 ] = centerX + MenuScreen.scaleUp( shakeOffset );
			}
			
			switch ( gameState )
			{
				case 1:	// Rotating pendulum.
				{
					int elapsedMillis = ( int )( System.currentTimeMillis() - throwStartTime );
					// One full turn every aimSpeed ms from 180 degrees; for example, with 6000 ms,
					// 1500 ms in gives 270.
					aimAngle = ( 180 + BaseCanvas.fromFixed( BaseCanvas.fixedMul( BaseCanvas.fixedDiv( BaseCanvas.toFixed( elapsedMillis ), aimSpeed ), BaseCanvas.toFixed( 360 ) ) ) ) % 360;
					updateAim();
					break;
				}
				case 2:	// Distance pendulum.
				{
					int elapsedMillis = ( int )( System.currentTimeMillis() - throwStartTime );
					// Swings in from 54 to 0 over swingPeriod; for example, with 2000 ms, 1000 ms
					// in gives 27. At 0 it turns round in state 3.
					aimDistance = 54 - BaseCanvas.fromFixed( BaseCanvas.fixedMul( BaseCanvas.fixedDiv( BaseCanvas.toFixed( elapsedMillis ), swingPeriod ), BaseCanvas.toFixed( 54 ) ) );
					updateAim();
					if ( aimDistance <= 0 )
						setGameState( 3 );
					break;
				}
				case 3:
				{
					int elapsedMillis = ( int )( System.currentTimeMillis() - throwStartTime );
					// Swings back out; past 54 the dart is thrown anyway after a misthrow dialog,
					// which clears the throws through showDialog.
					aimDistance = BaseCanvas.fromFixed( BaseCanvas.fixedMul( BaseCanvas.fixedDiv( BaseCanvas.toFixed( elapsedMillis ), swingPeriod ), BaseCanvas.toFixed( 54 ) ) );
					updateAim();
					if ( aimDistance > 54 )
					{
						showDialog( game.getProperty( "M_DARTS_MISTHROW" ), DM_MISTHROW );
						setGameState( 6 );
					}
					break;
				}
				
				case 5:
				{
					long dt = Math.max( 0, delayMillis - ( System.currentTimeMillis() - throwStartTime ) );
					if ( dt == 0 )
						setGameState( 6 );
					break;
				}
				
				case 7:
				{
					long dt = Math.max( 0, delayMillis - ( System.currentTimeMillis() - throwStartTime ) );
					if ( dt == 0 )
						setGameState( 8 );
					break;
				}
			}
		}
		return super.onFrame( widget );
	}

	public void releaseResources()
	{
		resetHud();
		scoreSplash = null;
	}
	
	/**
	 * Writes score, cpuScore, playerScore, cpuDoubled, playerDoubled, aimSpeed and swingPeriod as
	 * one comma-separated string with the flags as 1 or 0, in the order loadResources reads them.
	 */
	public void saveGame() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append( getScore() );
		sb.append( ',' );
		sb.append( cpuScore );
		sb.append( ',' );
		sb.append( playerScore );
		sb.append( ',' );
		sb.append( ( cpuDoubled ) ? "1" : "0" );
		sb.append( ',' );
		sb.append( ( playerDoubled ) ? "1" : "0" );
		sb.append( ',' );
		sb.append( aimSpeed );
		sb.append( ',' );
		sb.append( swingPeriod );
		
		saveData( sb.toString().getBytes() );
	}
	
	/**
	 * Moves the state machine on when a dialog closes; codes with no case here only hide helpText.
	 */
	public void onDialogResult( int dialog )
	{
		helpText.hide();

		switch ( dialog )
		{
			case DM_RESTORE_GAME:
				setGameState( 0 );
				break;
				
			case DM_DOUBLE_REQUIRED:
				// Before the player has doubled in, a reminder dialog follows; its DM_MISTHROW
				// answer triggers nothing more.
				if ( !playerDoubled )
					showDialog( game.getProperty( "M_DARTS_DOUBLE_REQUIRED" ), DM_MISTHROW );
				setGameState( 1 );
				break;
				
			case DM_CPU_THROWS:
				setGameState( 5 );
				break;
				
			case DM_PLAYER_WINS:
				// Difficulty grows with each player win: fudgeFactor first falls from 5 to 0, then
				// aimSpeed and swingPeriod shorten.
				if ( fudgeFactor > 0 )
				{
					--fudgeFactor;
				}
				else if ( aimSpeed > SCORE_THRESHOLD )
				{
					aimSpeed = BaseCanvas.fixedSub( aimSpeed, MIN_SWING_PERIOD );
					swingPeriod = BaseCanvas.fixedSub( swingPeriod, MIN_SWING_STEP );
				}
				
				// The scoreboard is filled before the reset below, so it shows the finished leg's
				// scores.
				setGameState( 9 );
				clearThrows();
				playerScore = 501;
				cpuScore = 501;
				playerDoubled = false;
				cpuDoubled = false;
				break;
			
			case DM_CPU_WINS:
				setGameState( 12 );
				break;
				
			case DM_CPU_SCORES:
				// The player's turn hands over to the CPU in state 4; the CPU's turn ends the
				// round at the scoreboard.
				turnScore = 0;
				
				clearThrows();
				
				if ( playerTurn )
				{
					playerTurn = false;
					setGameState( 4 );
				}
				else
				{
					setGameState( 9 );
				}
				
				break;
				
			case DM_PLAYER_BUST:
				// A bust discards the turn; playerScore and cpuScore were never reduced, so only
				// turnScore is reset.
				turnScore = 0;
				
				clearThrows();
				
				if ( playerTurn )
				{
					playerTurn = false;
					setGameState( 4 );
				}
				else
				{
					setGameState( 9 );
				}
				break;
		}
	}
	
	/**
	 * Distance up to 2 is the bull (50) and up to 4 the outer bull (25). Beyond that, 23–27 is a
	 * treble, isDoubleRange a double, above 43 a miss, and anything else a single.
	 */
	private int scoreForAim()
	{
		if ( aimDistance <= 2 )
			return 50;
		else if ( aimDistance <= 4 )
			return 25;
		else
		{
			// Adding 9 centres each 18 degree segment on its number. For example, angle 100 gives
			// r = 6, value 19, a treble worth 57 at distance 25; angle 355 wraps to r = 0.
			int r = ( aimAngle + 9 ) / 18 % 20;
			int v = BOARD_ORDER[ r ];
			
			if ( aimDistance >= 23 && aimDistance <= 27 )
			{
				// Treble.
				v *= 3;
			}
			else if ( isDoubleRange() )
			{
				// Double.
				v *= 2;
			}
			else if ( aimDistance > 43 )
			{
				// Miss.
				return 0;
			}
			
			return v;
		}
	}
	
	/**
	 * Distances below 2, which scoreForAim scores as the bull, also count as a double, so a bull
	 * can both double in and finish.
	 */
	private boolean isDoubleRange()
	{
		return ( aimDistance >= 40 && aimDistance <= 43 ) || aimDistance < 2;
	}
	
	/**
	 * Runs as a dart lands: records it, applies the double-in rule, scores it, and decides between
	 * a bust, a win and the next throw.
	 */
	public boolean onActorEvent( Widget w, int type, int event )
	{
		thrownDarts[ throwCount++ ] = w;	// NOTE: Has to happen before dialog.
		
		final int FAIL = 0;
		final int	JINK = 1;
		final int TREBLE = 2;
		final int TONE = 3;
		int sound = JINK;
		
		// Taken from the landing aim; the last dart must be in this range to win.
		boolean isDouble = isDoubleRange();
		
		if ( playerTurn )
		{
			if ( !playerDoubled )
			{
				if ( isDouble )
				{
					playerDoubled = true;
				}
				else
				{
					// Not yet doubled in and missed the double: the board shakes and the dart
					// scores nothing.
					shakeOffset = 5;
					sound = FAIL;
				}
			}
		}
		else
		{
			if ( !cpuDoubled )
			{
				if ( isDouble )
					cpuDoubled = true;
				else
				{
					shakeOffset = 5;
					sound = FAIL;
				}
			}
		}
		
		int score = scoreForAim();
		
		// Only a doubled-in side adds to turnScore, including the dart that has just doubled it
		// in.
		if ( ( playerTurn && playerDoubled )
			|| ( !playerTurn && cpuDoubled ) )
		{
			turnScore += score;
			
			if ( score != 0 )
			{
				scoreSplash.setValue( score );
				scoreSplash.pos[ 0 ] = aimMarker.pos[ 0 ];
				scoreSplash.pos[ 1 ] = aimMarker.pos[ 1 ];
			}
		}
		
		if ( playerTurn )
		{
			// total is a running value; playerScore itself changes only at the end of a turn or on
			// a win.
			int total = playerScore;
			if ( playerDoubled )
				total -= turnScore;
			
			playerLabel.setText( String.valueOf( total ) );
		
			// Bust on 1 or below zero, since neither can be finished on a double; for example, 40
			// left with a turnScore of 45 gives -5.
			if ( total == 1 || total < 0 )
			{
				showDialog( game.getProperty( "M_DARTS_BUST" ), DM_PLAYER_BUST );
				sound = FAIL;
			}
			else if ( total == 0 )
			{
				// Zero on a double wins; zero on any other ring ends the turn with playerScore
				// unchanged.
				if ( isDouble )
				{
					playerScore = total;
					// The player's reward is the CPU's remaining points, added to the running
					// score.
					setScore( getScore() + cpuScore );
					playerLabel.setText( String.valueOf( cpuScore ) );
					
					playerLabel.setText( String.valueOf( playerScore ) );
					setGameState( 10 );
					sound = TREBLE;
				}
				else
				{
					setGameState( 7 );
				}
			}
			else
			{
				// After the third dart the turn total is committed; after earlier darts the player
				// goes back to aiming.
				if ( throwCount == 3 )
				{
					if ( playerDoubled )
					{
						playerScore = total;
						playerLabel.setText( String.valueOf( playerScore ) );
					}
					
					setGameState( 7 );
				}
				else
				{
					setGameState( 1 );
				}
			}
		}
		else
		{
			// Same rules for the CPU, with state 5 between its darts and state 11 on a win.
			int total = cpuScore;
			if ( cpuDoubled )
				total -= turnScore;
			
			cpuLabel.setText( String.valueOf( total ) );
			
			if ( total == 1 || total < 0 )
			{
				showDialog( game.getProperty( "M_DARTS_BUST" ), DM_PLAYER_BUST );
				sound = FAIL;
			}
			else if ( total == 0 )
			{
				if ( isDouble )
				{
					cpuScore = total;
					setGameState( 11 );
					sound = TONE;
				}
				else
				{
					setGameState( 7 );
				}
			}
			else
			{
				if ( throwCount == 3 )
				{
					if ( cpuDoubled )
					{
						cpuScore = total;
						cpuLabel.setText( String.valueOf( cpuScore ) );
					}
					
					setGameState( 7 );
				}
				else
				{
					setGameState( 5 );
				}
			}
		}
		
		// TREBLE marks a player win, FAIL a foul or a bust, TONE a CPU win, and JINK any other
		// dart.
		if ( sound == TREBLE )
			MenuScreen.playSound( sndJuJu, 1 );
		else if ( sound == FAIL )
			MenuScreen.playSound( sndFoul, 1 );
		else if ( sound == TONE )
			MenuScreen.playSound( sndFanfare, 1 );
		else if ( sound == JINK )
			MenuScreen.playSound( sndThwump, 1 );
		
		return super.onActorEvent( w, type, event );
	}

	/**
	 * Removes this turn's dart sprites, newest first, and resets throwCount.
	 */
	private void clearThrows()
	{
		for ( int k = throwCount ; --k >= 0 ; )
			removeSprite( thrownDarts[ k ] );
		
		throwCount = 0;
	}

	public void updateContent()
	{
		hudBar.dirtyMark = 804003;
	}
	
	/**
	 * Every dialog first clears the thrown darts, which is why onActorEvent stores the dart before
	 * it may open one.
	 */
	public Widget showDialog( String message, short code )
	{
		clearThrows();
		return super.showDialog( message, code );
	}
	
	public void setupScreen()
	{
		sndThwump = game.loadAudioId( "thwump" );
		sndFoul = game.loadAudioId( "foul" );
		sndJuJu = game.loadAudioId( "j_ju" );
		sndFanfare = game.loadAudioId( "j_fa" );
	}
}
