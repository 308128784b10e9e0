/*
 * Runs a single-player snooker game on a MIDP canvas: a table pre-rendered into one image, 22
 * balls, and a side column with a colour selector, nomination markers and a power bar. Play is a
 * state machine held in gameState and moved through changeState. Players place the cue ball (0),
 * aim (1), charge power (2, 3) and strike (6). evaluateShot then leads to a foul (4, 5), a red or
 * colour pot (7, 8, 9) or another aim, and once every object ball is potted the game ends with
 * bonuses (11 to 15). keyDown, onFrame, onDialogResult and onCommand drive the transitions, while
 * update moves, collides and pockets balls and records the first ball the cue ball touches. paint
 * draws the aim lines and writes the shot vector that state 6 consumes, and saveGame and
 * loadResources share one comma-separated record.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Paintable so that the screen itself can be wrapped as a sprite and draw the aim lines
 * in paint.
 */
public class SnookerScreen extends GameScreen implements Paintable {
    /**
     * Angle that paint adds or subtracts on each call in aim spin states 1 and 2, converted from
     * BaseCanvas.angleStep.
     */
    private static final int aimStep;

    private Drawable backdropSprite;

    /**
     * Divisor for the timed turn in paint. Held milliseconds are divided by it, so holding left or
     * right for 8000 ms applies the full turn constant once and 4000 ms applies half of it.
     */
    private static final int chargeTimeScale;
    private int aimAngleStart;
    /**
     * Turn applied by one press of key 7 or 9: a fixed constant divided by 720, much finer than
     * the timed turn from the arrow keys.
     */
    private static final int fineAimStep;
    private long chargeStartTime;
    /**
     * Clip rectangles built in initBalls for the table, the whole screen and the power bar.
     * changeState picks one of them per state through BaseCanvas.clipRect, and paint clips the aim
     * lines to tableRect.
     */
    private int[] tableRect;

    /**
     * Localised colour names indexed like ballSprites, from 0 red to 6 black. State 8 looks up the
     * first potted ball's name here.
     */
    private String[] colourNames;
    /**
     * Direction in which the cue-ball marker moves during the current frame of state 0. Each value
     * is -1, 0 or 1 and is passed through scaleUp when applied.
     */
    private int aimDx;
    private int aimDy;
    /**
     * Filled part of the power bar. onFrame sets its width to scaleUp(powerLevel) on each charging
     * frame, inside the fixed outline from placeSprites.
     */
    private ColorFill powerBar;
    /**
     * Shot charge from 0 to 20. It rises by one per frame in state 2 and falls in state 3, and
     * falling back to 0 is the no-shot foul.
     */
    private int powerLevel;

    /**
     * Audio ids filled by setupScreen. They stay -1 until that runs.
     */
    public static int sfxThwump = -1;
    public static int sfxFoul = -1;
    public static int sfxWin = -1;
    public static int sfxTing = -1;
    public static int sfxFall = -1;
    public static int sfxJump = -1;
    /**
     * Colour triple shared by the four cushion strips in buildTable.
     */
    private static final int[] shadeColours;
    public static final int shotSpeedScale;
    /**
     * When set, the next frame in state 6 or 10 skips shot evaluation. The flag is then cleared,
     * so exactly one frame is skipped.
     */
    public static boolean skipNextInput;
    public static final int pocketRadius;
    public static final int ballRadius;
    /**
     * Passed to damp on every cushion bounce in update.
     */
    public static final int nudgeDistance;
    /**
     * Shot vector written by paint in state 1, relative to the cue ball, opposite the yellow cue
     * line and three times its length. changeState(6) pushes the cue ball along it, so a shot uses
     * whatever the most recent paint computed.
     */
    public int aimEndY;
    public int aimEndX;
    private Drawable[] ballSprites;
    /**
     * Foul code read by changeState(4): 0 cue ball potted, 1 no ball hit, 2 wrong ball hit first,
     * 3 wrong colour potted, 4 power ran out.
     */
    private int foulReason;
    /**
     * Balls pocketed since the last strike, in the order update pocketed them. pottedCount is
     * reset to 0 when state 6 fires the shot.
     */
    private Ball[] pottedBalls;
    private int pottedCount;
    /**
     * Pocket widgets built at the same scaled positions by buildTable and by placeSprites.
     * Pocketing in update tests its own coordinate ranges instead.
     */
    private Widget[] pockets;
    /**
     * Sprite of the first ball the cue ball touched during the current shot, or null if it has
     * touched none. update sets it only once per shot.
     */
    private Drawable firstContactSprite;

    /**
     * Marker widget used to place the cue ball in state 0 and to point at the nominated colour in
     * state 9. balls[0] is the ball that actually moves.
     */
    private Widget cueBall;

    private int[] screenRect;
    /**
     * State whose entry triggered the last saveGame: 0, 1 or 9.
     */
    private int savedState;
    /**
     * Shown only while a colour is being nominated in state 9.
     */
    private Widget blackMarker;
    private Drawable cueSprite;
    private Drawable pocketSprite;
    /**
     * Shows colourSprites[selectedColourIndex], the colour the player must hit next.
     */
    private Widget colourSelector;
    /**
     * Mode for the aim turn in paint. onFrame sets 3 while left is held, 4 while right is held,
     * and 0 otherwise.
     */
    private int aimSpinState = 0;
    /**
     * Current state number. changeState stores it only after its entry work, and loadResources
     * restores it directly.
     */
    private int gameState;
    /**
     * Strikes taken in the game. It feeds the 50-minus-shots bonus in state 12 and is reset by
     * createSprites.
     */
    private int shotCount;
    /**
     * Aim direction in BaseCanvas fixed-point radians. It is seeded by changeState(1), turned by
     * keyDown and paint, and read by paint to draw the cue line.
     */
    private int aimAngle;

    private static final int tableCentreX;
    private static final int cueSpotX;
    private static final int restRowY;
    private static final int powerBarX;
    private static final int powerBarY;
    /**
     * Colour to hit next: 0 for red, or 1 to 6 for yellow to black. For values of 1 or more,
     * balls[15 + value] is that colour's ball.
     */
    private int selectedColourIndex;
    /**
     * Set when a colour is confirmed in state 9. While it stays set, changeState(0) and
     * changeState(1) put potted colours back on their spots. selectLowestColour clears it.
     */
    private boolean forcedNominate;
    /**
     * Larger colour tiles for the selector, indexed like ballSprites.
     */
    private Drawable[] colourSprites;
    private static final int centreX;
    private static final int leftMarkerX;
    private static final int rightMarkerX;
    private static final int markerY;
    private static final int topMarkerY;
    private Widget pinkMarker;

    private int[] powerBarRect;

    /**
     * Index 0 is the cue ball, 1 to 15 are reds, and 16 to 21 are yellow, green, brown, blue, pink
     * and black.
     */
    private Ball[] balls;

    static
    {
        aimStep = BaseCanvas.degreesToRadians(BaseCanvas.angleStep);
        chargeTimeScale = BaseCanvas.toFixed(8000);
        fineAimStep = BaseCanvas.fixedDiv(12867, BaseCanvas.toFixed(720));
        shadeColours = new int[] {0x80,0x40,0};
        shotSpeedScale = BaseCanvas.toFixed(4);
        pocketRadius = BaseCanvas.toFixed(45);
        ballRadius = BaseCanvas.toFixed(10);
        nudgeDistance = BaseCanvas.toFixed(20);
        // The side column sits midway between the table's right edge and the screen's right edge,
        // plus 4. For example, with a 176-pixel screen and scaleUp returning its argument, this
        // gives (64 + 176) / 2 + 4 = 124, and the power bar starts at 124 - 10 = 114.
        tableCentreX = (MenuScreen.scaleUp(64) + BaseCanvas.screenWidth) / 2 + MenuScreen.scaleUp(4);
        cueSpotX = tableCentreX;
        restRowY = MenuScreen.scaleUp(74);
        powerBarX = tableCentreX - MenuScreen.scaleUp(20) / 2;
        powerBarY = MenuScreen.scaleUp(80);
        centreX = tableCentreX;
        leftMarkerX = centreX - MenuScreen.scaleUp(10);
        rightMarkerX = centreX + MenuScreen.scaleUp(10);
        markerY = MenuScreen.scaleUp(10);
        topMarkerY = MenuScreen.scaleUp(20);
    }

    /**
     * Registers the screen as its own listener and loads the seven colour names. Balls, sprites
     * and the table are built later by buildContent or loadResources.
     */
    public SnookerScreen(MenuScreen menu) {
        super(menu);
        listener = this;
        setBackground(BaseCanvas.BLACK);
        fixedToInt(BaseCanvas.initValue);
        colourNames = new String[] {menu.getProperty("M_SNOOKER_COLOUR_RED")
            ,menu.getProperty("M_SNOOKER_COLOUR_YELLOW")
            ,menu.getProperty("M_SNOOKER_COLOUR_GREEN")
            ,menu.getProperty("M_SNOOKER_COLOUR_BROWN")
            ,menu.getProperty("M_SNOOKER_COLOUR_BLUE")
            ,menu.getProperty("M_SNOOKER_COLOUR_PINK")
            ,menu.getProperty("M_SNOOKER_COLOUR_BLACK")};
    }

    /**
     * Starts a new game: builds the balls and table, racks the reds, spots the colours, adds the
     * side sprites, gives five lives and enters state 16.
     */
    public void buildContent() {
        Image spriteSheet = null;
        // A failed load is swallowed, so the sprites are then built from a null spriteSheet.
        try {spriteSheet = BaseCanvas.loadImage("snooker.png");} catch(Exception e) {}
        initBalls(spriteSheet);
        int n = 0;
        Widget whiteBall = balls[n++];
        // Ball coordinates are unscaled table units, the same units as the spot and pocket tests.
        whiteBall.coords[0] = 24;
        whiteBall.coords[1] = 112;

        int col = 0;
        int row;
        int spacingX = 4;
        int spacingY = 4;
        int rowCount = 5;
        int rowLength;
        // rack the reds in a triangle
        for(row = 0; row < rowCount; row++) {
            rowLength = row + 1;

            for(col = 0; col < rowLength; col++) {
                Widget ball = balls[n];
                // Row r has r + 1 reds spaced 4 apart and centred on x 34, and each row sits 4
                // higher. Row 0 is the apex at (34, 31), and row 4 holds x 26, 30, 34, 38 and 42
                // at y 15, which fills balls 1 to 15.
                ball.coords[0] = 34 - (row * spacingX / 2) + (col * spacingX);
                ball.coords[1] = 31 - (row * spacingY);
                n++;
            }
        }

        // Indices 16 to 21 are the colours, and placeOnSpot moves each one to its own spot.
        for(; n < 22; n++) {
            placeOnSpot(balls[n]);
        }

        placeSprites(spriteSheet);
        setLives(5);
        // State 16 spawns the nominator widget, whose command 16 leads onValueChanged into state
        // 0.
        changeState(16);
    }

    /**
     * Restores a game written by saveGame. It rebuilds the balls, parses the comma-separated
     * record in the same field order, then re-enters the saved state. Any parse or read failure is
     * printed and rethrown.
     */
    public void loadResources() throws Exception {
        try {

            Image spriteSheet = null;
            try {spriteSheet = BaseCanvas.loadImage("snooker.png");} catch(Exception i) {}
            initBalls(spriteSheet);

            InputStream in = loadData();
            int remain;
            StringBuffer line = new StringBuffer();
            // Reads in chunks of whatever available() reports until it reports 0, and joins them
            // into one string.
            while((remain = in.available()) != 0) {
                byte[] buf = new byte[remain];
                in.read(buf);
                line.append(new String(buf));
            }
            in.close();
            int n = 0;
            String word;
            String dat = line.toString();
            // Each field runs up to the next comma. The first two fields are the score and the
            // lives.
            int idx1 = dat.indexOf(',');
            word = dat.substring(0, idx1);
            setScore(Integer.parseInt(word));
            int idx0 = idx1 + 1;
            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);

            setLives(Integer.parseInt(word));

            idx0 = idx1 + 1;
            Ball ball;
            for(n = 0; n < 22; n++) {
                ball = balls[n];

                idx1 = dat.indexOf(',', idx0);
                word = dat.substring(idx0, idx1);
                ball.coords[0] = Integer.parseInt(word);
                idx0 = idx1 + 1;
                idx1 = dat.indexOf(',', idx0);
                word = dat.substring(idx0, idx1);
                ball.coords[1] = Integer.parseInt(word);
                idx0 = idx1 + 1;
                idx1 = dat.indexOf(',', idx0);
                word = dat.substring(idx0, idx1);

                // Y marks a ball still in play. Any other value hides the ball and takes it out of
                // play.
                if(word.equals("Y")) {
                    ball.show();
                    ball.enabled = true;
                } else {
                    ball.hide();
                    ball.enabled = false;
                }
                idx0 = idx1 + 1;
            }

            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            selectedColourIndex = Integer.parseInt(word);
            idx0 = idx1 + 1;
            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            int fcIdx = Integer.parseInt(word);
            idx0 = idx1 + 1;
            // -1 means the cue ball had not touched a ball. Otherwise the value is an index into
            // ballSprites.
            if(fcIdx == -1) firstContactSprite = null;
            else firstContactSprite = ballSprites[fcIdx];
            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            pottedCount = Integer.parseInt(word);
            idx0 = idx1 + 1;
            // Potted entries are stored as indexes into balls, so they resolve back to the same
            // Ball objects.
            for(n = 0; n < pottedCount; n++) {
                idx1 = dat.indexOf(',', idx0);
                word = dat.substring(idx0, idx1);
                pottedBalls[n] = balls[Integer.parseInt(word)];
                idx0 = idx1 + 1;
            }

            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            // saveGame writes gameState before savedState. So saveState holds the state that was
            // current before the save, and newState holds the state being entered.
            int saveState = Integer.parseInt(word);
            idx0 = idx1 + 1;

            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            int newState = Integer.parseInt(word);
            idx0 = idx1 + 1;

            // This must run after initBalls, because it adds the balls as sprites. It must also
            // run before the cue-ball coordinates below, because it creates cueBall.
            placeSprites(spriteSheet);

            idx1 = dat.indexOf(',', idx0);
            word = dat.substring(idx0, idx1);
            int x = Integer.parseInt(word);
            cueBall.coords[0] = x;
            idx0 = idx1 + 1;
            // last value runs to the end of the data
            word = dat.substring(idx0);
            int y = Integer.parseInt(word);
            cueBall.coords[1] = y;
            cueBall.hide();

            // Setting gameState first makes changeState see the same previous state as when the
            // save was made. It then again returns potted colours after a foul, or hides the
            // nomination markers after state 9.
            gameState = saveState;
            changeState(newState);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Draws the cloth, the baulk strip, four cushions and six pockets into one off-screen image.
     * It then discards those parts and returns a single widget showing that image.
     */
    private Widget buildTable(Image image) {
        Container table = new Container();
        ColorFill c;
        Widget w;
        // The cloth is 68 by 121 scaled units, matching tableRect and the backdrop image size.
        c = new ColorFill(MenuScreen.scaleUp(0),MenuScreen.scaleUp(0),MenuScreen.scaleUp(68),MenuScreen.scaleUp(121));
        c.setFilled(true);
        c.setColor(new int[]{ 0, 0x80, 0 });
        table.add(new Widget(new Drawable(c)),0);

        // Strip from the sprite sheet placed around (34, 100), the area the cue ball is placed in
        // during state 0.
        w = new Widget(MenuScreen.scaleUp(34),MenuScreen.scaleUp(100),new Drawable(image,0,MenuScreen.scaleUp(8),MenuScreen.scaleUp(60),MenuScreen.scaleUp(12),1));
        table.add( w );
        // Left, right, top and bottom strips are each 4 scaled units thick and share shadeColours.
        c = new ColorFill(0,0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(121) );//table edges
        c.setColor(shadeColours);
        c.setFilled( true );
        w = new Widget(new Drawable(c));
        table.add( w, 10 );
        c = new ColorFill(MenuScreen.scaleUp(64),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(121) );
        c.setColor(shadeColours);
        c.setFilled( true );
        w = new Widget( new Drawable(c) );
        table.add( w, 10 );
        c = new ColorFill(MenuScreen.scaleUp(4),0,MenuScreen.scaleUp(60),MenuScreen.scaleUp(4) );
        c.setColor(shadeColours);
        c.setFilled( true );
        w = new Widget( new Drawable(c) );
        table.add( w, 10 );
        c = new ColorFill(MenuScreen.scaleUp(4),MenuScreen.scaleUp(117),MenuScreen.scaleUp(60),MenuScreen.scaleUp(4) );
        c.setColor(shadeColours);
        c.setFilled( true );
        w = new Widget( new Drawable(c) );
        table.add( w, 10 );

        int p = 0;
        pockets = new Widget[6];
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(4),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(60),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(60),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(117),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(117),pocketSprite);
        for(p = 0; p < 6;p++ )
            table.add( pockets[p], 20 );

        // render the whole table once into a backdrop image
        Image cloth = BaseCanvas.createImage(MenuScreen.scaleUp(68),MenuScreen.scaleUp(121),0);
        Graphics g = cloth.getGraphics();
        g.setColor( 0, 0, 0 );
        // Fills the whole image black before the parts are drawn over it.
        g.fillRect( 0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
        table.draw(0,0,g);
        // After the one-off render, clearing the children leaves only the backdrop image to be
        // drawn each frame.
        table.clearChildren();
        backdropSprite = new Drawable(cloth);
        w = new Widget( backdropSprite );
        w.setOffsetX( 0 );
        w.setOffsetY( 0 );
        return w;
    }

    /**
     * Adds every ball as a sprite, then the cue marker and the side column: the selector, the
     * hidden pink and black markers, the power bar outline and fill, and finally the screen
     * itself.
     */
    private void placeSprites(Image spriteSheet) {
        int n = 0;
        for(n = 0; n < balls.length; n++)
            addSprite(balls[n]);

        int p = 0;
        // Rebuilds the pockets array at the same positions as buildTable. These widgets are not
        // added as sprites here.
        pockets = new Widget[6];
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(4),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(60),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(60),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(4),MenuScreen.scaleUp(117),pocketSprite);
        pockets[p++] = new Widget(MenuScreen.scaleUp(64),MenuScreen.scaleUp(117),pocketSprite);

        // Starts at scaled (34, 94), the top of the range that onFrame allows in state 0.
        cueBall = new Widget(MenuScreen.scaleUp(34),MenuScreen.scaleUp(94), new Drawable(spriteSheet,MenuScreen.scaleUp(36),0,MenuScreen.scaleUp(8),MenuScreen.scaleUp(8), 1 ) );
        addSprite(cueBall);

        addSprite(new Widget(centreX,markerY, new Drawable(spriteSheet,MenuScreen.scaleUp(56),MenuScreen.scaleUp(20),
                                                           MenuScreen.scaleUp(12),MenuScreen.scaleUp(8), 1 ) ) );
        // Pink and black markers flank the colour selector and start hidden. changeState(9) shows
        // them.
        pinkMarker = new Widget(leftMarkerX,topMarkerY, new Drawable(spriteSheet,MenuScreen.scaleUp(60),MenuScreen.scaleUp(0),
                                                                     MenuScreen.scaleUp(8),MenuScreen.scaleUp(8), 1 ) );
        pinkMarker.hide();
        addSprite(pinkMarker);
        colourSelector = new Widget(centreX,topMarkerY,colourSprites[0]);
        addSprite(colourSelector);
        blackMarker = new Widget(rightMarkerX,topMarkerY, new Drawable(spriteSheet,MenuScreen.scaleUp(68),0,
                                                                       MenuScreen.scaleUp(8),MenuScreen.scaleUp(8), 1 ) );
        blackMarker.hide();
        addSprite(blackMarker);
        addSprite(new Widget(cueSpotX,restRowY, new Drawable(spriteSheet,MenuScreen.scaleUp(72)
                                                             ,MenuScreen.scaleUp(20), MenuScreen.scaleUp(24),MenuScreen.scaleUp(8), 1 ) ) );

        // The outline stays 20 scaled units wide, which is the length the fill reaches at
        // powerLevel 20.
        int full[] = { 255, 0, 0 };
        ColorFill fill = new ColorFill(powerBarX,powerBarY,MenuScreen.scaleUp(20),MenuScreen.scaleUp(5));
        fill.setFilled(false);
        fill.setColor(full);
        addSprite(new Widget(new Drawable(fill)));
        // The fill starts with zero width and grows only through setBounds in onFrame.
        powerBar = new ColorFill(powerBarX,powerBarY,0,MenuScreen.scaleUp(5));
        powerBar.setColor(full);
        powerBar.setFilled(true);

        addSprite( new Widget( new Drawable(powerBar) ));

        // Adds the screen itself, as a Paintable, so that paint runs with the other sprites.
        addSprite(new Widget(new Drawable(this)));
    }

    /**
     * Command 16 comes from the nominator created in state 16. It moves play into cue-ball
     * placement and closes that widget.
     */
    public void onValueChanged(Widget source,int change) {
        switch(source.getCommand()) {
        default:
            break;
        case 16:
            changeState(0);
            source.close();
            break;
        }
    }

    /**
     * Runs the entry work for state What and stores What in gameState only at the end. Each case
     * can therefore still read the previous state from gameState. The clip defaults to the full
     * screen unless a case narrows it.
     */
    private void changeState(int What) {
        String message = null;
        BaseCanvas.clipRect = screenRect;
        game.pendingClip = screenRect;

        switch(What) {
        case 0:
            try {

                savedState = What;
                saveGame();
            } catch(Exception k) {
                System.err.println("Could not save game");
            }
            // After a foul (previous state 5) or a nominated shot, the potted colours go back on
            // their spots before the cue ball is placed.
            if(forcedNominate || gameState == 5) returnPottedBalls();

            // Result -18 of this dialog narrows the clip to the table in onDialogResult.
            showDialog(game.getProperty("M_SNOOKER_POSITION_CUE_BALL"),(short)-18);
            cueBall.coords[0] = MenuScreen.scaleUp(34);
            cueBall.coords[1] = MenuScreen.scaleUp(94);
            cueBall.show();
            // balls[0] is hidden while the player positions the cueBall marker instead.
            balls[0].hide();
            selectLowestColour();
            break;
        case 1:
            BaseCanvas.clipRect = tableRect;
            try {

                savedState = What;
                saveGame();
            } catch(Exception j) {
                System.err.println("Could not save game");
            }

            Ball cueball = balls[0];
            if(forcedNominate || gameState == 5) returnPottedBalls();

            if(gameState == 9) {
                pinkMarker.hide();
                blackMarker.hide();
            } else if(gameState == 0) {
                // Coming from placement, placeOnSpot shows and enables balls[0] again. Its
                // coordinates are then taken from the marker, since the cue sprite has no spot of
                // its own.
                placeOnSpot(cueball);

                int mx = cueBall.coords[0];
                int my = cueBall.coords[1];
                int px = toAngle(mx);
                int py = toAngle(my);
                cueball.coords[0] = px;
                cueball.coords[1] = py;
            } else selectLowestColour();

            // start by aiming at the target colour's ball
            if(selectedColourIndex == 0) aimAngle = BaseCanvas.fixedDiv(12867,BaseCanvas.toFixed(2));
            else {
                Widget targball = balls[15+selectedColourIndex];
                int ddx = targball.coords[0] - cueball.coords[0];
                int ddy = targball.coords[1] - cueball.coords[1];
                // A vertical line has ddx 0, so the fixed angle is used there to avoid dividing by
                // zero.
                if(ddx == 0) aimAngle = BaseCanvas.fixedDiv(12867,BaseCanvas.toFixed(2));
                else aimAngle = Ball.angleFromTable(BaseCanvas.fixedDiv(BaseCanvas.toFixed(ddy),BaseCanvas.toFixed(ddx)));
                // The tangent alone cannot tell left from right, so a target to the right adds 180
                // degrees. A result past 360 degrees is brought back by subtracting 360.
                if(targball.coords[0] > cueball.coords[0]) {
                    aimAngle = BaseCanvas.fixedAdd(aimAngle,BaseCanvas.degreesToRadians(BaseCanvas.toFixed(180)));
                    if(aimAngle > BaseCanvas.degreesToRadians(BaseCanvas.toFixed(360))) aimAngle = BaseCanvas.fixedSub(aimAngle,BaseCanvas.degreesToRadians(BaseCanvas.toFixed(360)));
                }
            }
            break; // aim
        case 2:
            // Entering state 2 resets the charge and falls through to state 3's power-bar clip.
            powerLevel = 0;
        case 3:
            BaseCanvas.clipRect = powerBarRect;
            break;
        case 4:
            // Each foulReason picks its message. Result -11 of this dialog leads to state 5, which
            // costs a life.
            MenuScreen.playSound(sfxFoul,1);
            switch(foulReason) {
            case 0:
                message = game.getProperty("M_SNOOKER_FOUL_CUE_BALL_POTTED");
                break;
            case 1:
                message = game.getProperty("M_SNOOKER_FOUL_NO_CONTACT_BALL");
                break;
            case 2:
                message = game.getProperty("M_SNOOKER_FOUL_WRONG_CONTACT_BALL");
                break;
            case 3:
                message = game.getProperty("M_SNOOKER_FOUL_WRONG_COLOUR_POTTED");
                break;
            case 4:
                message = game.getProperty("M_SNOOKER_FOUL_NO_SHOT");
                break;
            default:
                break;
            }
            showDialog(message,(short)-11);
            break;
        case 5:
            loseLife();
            break;
        case 6:
            BaseCanvas.clipRect = tableRect;
            // Force is shotSpeedScale times powerLevel/20, so a charge of 10 strikes at half of
            // shotSpeedScale and 20 strikes at the full value.
            int force = BaseCanvas.fixedMul(shotSpeedScale,BaseCanvas.fixedDiv(BaseCanvas.toFixed(powerLevel),BaseCanvas.toFixed(20)));
            BaseCanvas.fixedAdd(aimAngle,12867);
            Ball shotball = balls[0];
            shotball.push(aimEndX,aimEndY,force);
            // Clears the per-shot record before the cue ball starts moving, so update logs only
            // this shot's pots and first contact.
            pottedCount = 0;
            firstContactSprite = null;
            shotCount++;
            break;
        case 7:
            showDialog(game.getProperty("M_SNOOKER_RED_POTTED"),(short)-12);
            break;
        case 8:
            // Names the colour of the first ball potted this shot. Result -13 of this dialog
            // returns to aiming.
            showDialog(colourNames[indexOf(ballSprites,pottedBalls[0].getSprite())]+" "+game.getProperty("M_SNOOKER_POTTED"),(short)-13);
            break;
        case 9:
            try {

                savedState = What;
                saveGame();
            } catch(Exception e) {
                System.err.println("Could not save game");
            }
            showDialog(game.getProperty("M_SNOOKER_NOMINATE_COLOUR"),(short)-10);
            // Nomination starts on yellow, with the cue marker moved onto balls[16].
            selectedColourIndex = 1;
            colourSelector.setSprite(colourSprites[1]);
            Widget spotBall = balls[16];
            cueBall.coords[0] = intToFixed(spotBall.coords[0]);
            cueBall.coords[1] = intToFixed(spotBall.coords[1]);
            cueBall.show();
            pinkMarker.show();
            blackMarker.show();
            break;
        case 11:
            showDialog(game.getProperty("M_SNOOKER_GAME_COMPLETE"),(short)-14);
            break;
        case 12:
            // The bonus is 50 minus the shots taken, so finishing in 32 shots adds 18. Past 50
            // shots the bonus is negative.
            int runScore = (50-shotCount);
            setScore( getScore()+ runScore );
            showDialog(game.getProperty("M_SNOOKER_SHOTS")+shotCount+game.getProperty("M_SNOOKER_BONUS")+runScore,(short)-15);
            break;
        case 13:
            // Each remaining life is worth 10 points, so 3 lives add 30.
            int rgance = ( lives * 10 );
            setScore( getScore() + rgance );
            showDialog(game.getProperty("M_SNOOKER_LIVES")+lives+game.getProperty("M_SNOOKER_BONUS")+rgance,(short)-16);
            break;
        case 14:
            showDialog(game.getProperty("M_SNOOKER_FINAL_SCORE")+getScore(),(short)-17);
            break;
        case 15:
            gameOver();
            MenuScreen.playSound(sfxFall,1);
            break;
        case 16:
            // A bare widget whose command 16 and animation eventually call onValueChanged, which
            // moves play to state 0.
            Widget nominator = new Widget();
            addSprite( nominator );
            nominator.listener = this;
            nominator.setCommand((short)16);
            nominator.animate((short)1,(byte)0);
            break;
        default:
            break;
        }
        gameState = What;
    }

    public void updateContent() {
        hudBar.dirtyMark = 804003;
    }
    /**
     * These helpers return their input unchanged, except that toAngle round-trips the value
     * through toFixed and fromFixed. Call sites use them to mark unit changes between the marker
     * and the balls.
     */
    static final public int passThrough(int a) {return a;}
    static final public int toAngle(int a) {return BaseCanvas.fromFixed(passThrough(BaseCanvas.toFixed(a)));}
    static final public int fixedToInt(int a) {return a;}
    static final public int intToFixed(int a) {return a;}

    /**
     * Returns true only when every ball from 1 to 21 is out of play, meaning every object ball has
     * been potted. The cue ball is not checked. One red left on the table makes it false.
     */
    private boolean allBallsStopped() {
        for(int n = 1; n < 22; n++) {
            if(balls[n].enabled) return false;
        }
        return true;
    }
    /**
     * Picks the lowest colour index among balls still in play, excluding the cue ball. Any red
     * gives 0; otherwise the lowest remaining colour wins, and 6 is kept if nothing remains. It
     * also clears forcedNominate and updates the selector tile.
     */
    private void selectLowestColour() {
        forcedNominate = false;
        selectedColourIndex = 6;
        int n = balls.length;
        while(--n >= 0) {
            if(balls[n].enabled && balls[n].getSprite() != cueSprite) {
                int idx = indexOf(ballSprites,balls[n].getSprite());
                selectedColourIndex = Math.min(selectedColourIndex,idx);
            }
        }
        colourSelector.setSprite(colourSprites[selectedColourIndex]);
    }
    /**
     * Moves a colour to its spot and puts it back in play: yellow (46, 94), green (22, 94), brown
     * (34, 94), blue (34, 60), pink (34, 36), black (34, 10). Red (index 0) and any index outside
     * 1 to 6 go to (0, 0).
     */
    private void placeOnSpot(Ball ball) {
        int x = 0;
        int y = 0;
        switch(indexOf(ballSprites,ball.getSprite())) {
        case 1:
            x = 46;
            y = 94;
            break;
        case 2:
            x = 22;
            y = 94;
            break;
        case 3:
            x = 34;
            y = 94;
            break;
        case 4:
            x = 34;
            y = 60;
            break;
        case 5:
            x = 34;
            y = 36;
            break;
        case 6:
            x = 34;
            y = 10;
            break;
        default:
            break;
        }
        ball.coords[0] = x;
        ball.coords[1] = y;
        ball.show();
        ball.enabled = true;
    }
    /**
     * Walks pottedBalls from the last entry back to the first and re-spots every non-red ball.
     * Reds stay out of play.
     */
    private void returnPottedBalls() {

        int n = pottedCount;
        while(--n >= 0) {
            if(pottedBalls[n].getSprite() != ballSprites[0]) {
                placeOnSpot(pottedBalls[n]);
            }
        }
    }
    /**
     * Builds the lookup table and sprites, the three clip rectangles, the 22 balls in their fixed
     * index order and the table backdrop. Both buildContent and loadResources call it before
     * placeSprites.
     */
    public void initBalls(Image img) {
        BaseCanvas.initCosTable();
        createSprites(img);
        tableRect = new int[]{ MenuScreen.scaleUp(0),MenuScreen.scaleUp(0)+8,MenuScreen.scaleUp(68),MenuScreen.scaleUp(121) };
        screenRect = new int[]{ 0,0,BaseCanvas.screenWidth,BaseCanvas.screenHeight};
        powerBarRect = new int[]{ powerBarX,powerBarY+8,MenuScreen.scaleUp(20),MenuScreen.scaleUp(5)};
        BaseCanvas.clipRect = screenRect;
        int n = 0;
        balls = new Ball[22];
        pottedBalls = new Ball[22];
        Ball ball;
        ball = new Ball( cueSprite );
        balls[n++] = ball;// cueball
        // Fifteen reds fill indices 1 to 15, all sharing ballSprites[0].
        for(int colour = 0; colour < 15; colour++) {
            balls[n++] = new Ball( ballSprites[0] );// reds
        }
        balls[n++] = new Ball(ballSprites[1]);// yellow
        balls[n++] = new Ball(ballSprites[2]);// green
        balls[n++] = new Ball(ballSprites[3]);// brown
        balls[n++] = new Ball(ballSprites[4]);// blue
        balls[n++] = new Ball(ballSprites[5]);// pink
        balls[n++] = new Ball(ballSprites[6]);// black

        Widget t = buildTable(img);
        add(t,0);
    }

    /**
     * The sprite sheet holds 4-unit balls on its top row (red at 0, cue at 4, colours from 8 in
     * steps of 4), selector tiles at y 20 in steps of 8, and the pocket at x 76. shotCount is
     * reset here as well.
     */
    private void createSprites(Image sprteSheet) {
        cueSprite = new Drawable( sprteSheet, MenuScreen.scaleUp(4),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4), 1 );
        ballSprites = new Drawable[7];
        ballSprites[0] = new Drawable(sprteSheet,0,0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[1] = new Drawable(sprteSheet,MenuScreen.scaleUp(8),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[2] = new Drawable(sprteSheet,MenuScreen.scaleUp(12),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[3] = new Drawable(sprteSheet,MenuScreen.scaleUp(16),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[4] = new Drawable(sprteSheet,MenuScreen.scaleUp(20),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[5] = new Drawable(sprteSheet,MenuScreen.scaleUp(24),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);
        ballSprites[6] = new Drawable(sprteSheet,MenuScreen.scaleUp(28),0,MenuScreen.scaleUp(4),MenuScreen.scaleUp(4),1);

        colourSprites = new Drawable[7];
        colourSprites[0] = new Drawable(sprteSheet,0,MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[1] = new Drawable(sprteSheet,MenuScreen.scaleUp(8),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[2] = new Drawable(sprteSheet,MenuScreen.scaleUp(16),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[3] = new Drawable(sprteSheet,MenuScreen.scaleUp(24),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[4] = new Drawable(sprteSheet,MenuScreen.scaleUp(32),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[5] = new Drawable(sprteSheet,MenuScreen.scaleUp(40),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);
        colourSprites[6] = new Drawable(sprteSheet,MenuScreen.scaleUp(48),MenuScreen.scaleUp(20),MenuScreen.scaleUp(8),MenuScreen.scaleUp(8),1);

        pocketSprite = new Drawable(sprteSheet,MenuScreen.scaleUp(76),0,MenuScreen.scaleUp(6),MenuScreen.scaleUp(6),1);
        shotCount = 0;
    }

    /**
     * One physics step. For each ball in play, it tests collisions against later balls, checks the
     * pocket zones, advances the motion and bounces off cushions. The cue ball's first collision
     * sets firstContactSprite.
     */
    public boolean update() {
        for(int n = 0; n < 22; n++) {
            Ball ball0 = balls[n];
            int hit = 0;
            if(ball0.enabled) {
                ball0.ready = false;
                for(int m = n+1; m < 22; m++) {
                    Ball ball1 = balls[m];
                    if(ball1.enabled && ball0.collideWith(ball1)) {
                        // Only index 0 is the cue ball, and only its first touch of the shot is
                        // recorded.
                        if(n == 0 && firstContactSprite == null) {
                            firstContactSprite = balls[m].getSprite();
                        }
                        hit = 1;
                        ball0.ready = true;
                    }
                }
                // ball inside one of the six pocket zones
                if(((ball0.coords[0]>=1 && ball0.coords[0]<=7) || (ball0.coords[0]>=61 && ball0.coords[0]<=67))
                        && ((ball0.coords[1]>=1 && ball0.coords[1]<=7) || (ball0.coords[1]>=114 && ball0.coords[1]<=120)
                            || (ball0.coords[1]>=57 && ball0.coords[1]<=63) )) {
                    // For example, a ball at (4, 60) has x in 1 to 7 and y in 57 to 63, which is
                    // the middle left pocket. pocketBall removes it from play and logs it.
                    pocketBall(ball0);
                    MenuScreen.playSound(sfxWin,1);
                }
                // The cushion checks below read coords and velocity after readState.
                ball0.store.update();
                ball0.readState();
                // A bounce off either side cushion returns at once, so the balls after this one
                // are not processed in this call.
                if(ball0.velocity[0] < 0
                   && ball0.coords[0] <= 6) {
                    ball0.store.bounceX();
                    ball0.damp(nudgeDistance);
                    return true;
                }
                if(ball0.velocity[0] > 0
                   && ball0.coords[0] >= 62) {
                    ball0.store.bounceX();
                    ball0.damp(nudgeDistance);
                    return true;
                }
                // Top and bottom cushion bounces do not return, so the loop continues with the
                // next ball.
                if(ball0.velocity[1] < 0
                   && ball0.coords[1] <= 6) {
                    ball0.store.bounceY();
                    ball0.damp(nudgeDistance);
                }
                if(ball0.velocity[1] > 0
                   && ball0.coords[1] >= 115) {
                    ball0.store.bounceY();
                    ball0.damp(nudgeDistance);
                }

            }
            // A ball that touched nothing this step has its partner cleared.
            if(hit == 0) ball0.partner = null;
        }
        return true;
    }

    /**
     * Stops the ball, removes it from play and appends it to pottedBalls. The array has 22 slots,
     * one per ball.
     */
    private void pocketBall(Ball ball) {
        ball.hide();
        ball.store.setSpeed(0,0);
        ball.enabled = false;
        pottedBalls[pottedCount++] = ball;
    }
    /**
     * Handles key presses by state. Placement confirms and moves to aiming, aiming fine-tunes or
     * starts charging, charging fires the shot, and nomination cycles and confirms a colour.
     */
    public void keyDown(int key) {

        int code = game.getGameAction(key);
        switch(gameState) {
        case 0:
            if(code == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                cueBall.hide();
                changeState(1);
            }
            break;
        case 1:
            // Keys 7 and 9 turn the aim by fineAimStep per press.
            if(key == Canvas.KEY_NUM7) aimAngle = BaseCanvas.fixedSub(aimAngle,fineAimStep);
            else if(key == Canvas.KEY_NUM9) aimAngle = BaseCanvas.fixedAdd(aimAngle,fineAimStep);
            // Left or right starts a timed turn that paint measures from
            // aimAngleStart.
            if(code == Canvas.LEFT || code == Canvas.RIGHT) {
                chargeStartTime = System.currentTimeMillis();
                aimAngleStart = aimAngle;
            }
            if(code == Canvas.FIRE || key == Canvas.KEY_NUM5) changeState(2);
            break;
        case 2:
        case 3:
            if(code == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                changeState(6);
                MenuScreen.playSound(sfxThwump,1);
            }
            break;
        case 9:
            switch(code) {
            case Canvas.LEFT:
                selectedColourIndex--;
                break;
            case Canvas.RIGHT:
                selectedColourIndex++;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                forcedNominate = true;
                cueBall.hide();
                changeState(1);
                break;
            default:
                break;
            }
            // Wraps within 1 to 6: left from yellow goes to black, and right from black goes to
            // yellow. Reds cannot be chosen here.
            if(selectedColourIndex < 1) selectedColourIndex = 6;
            else if(selectedColourIndex == 7) selectedColourIndex = 1;
            // Keeps the marker on the chosen colour's ball, balls[15 + index].
            Widget targetBall = balls[15+selectedColourIndex];
            cueBall.coords[0] = intToFixed(targetBall.coords[0]);
            cueBall.coords[1] = intToFixed(targetBall.coords[1]);
            colourSelector.setSprite(colourSprites[selectedColourIndex]);
            break;
        default:
            break;
        }
    }

    /**
     * Runs once per frame for each widget passed in. Only the screen itself advances the
     * state-specific work before the base class handles the frame.
     */
    public boolean onFrame(Widget desired) {

        // The game steps once a frame, for the screen; prompts and the nominator only tick the timer.
        if(desired == this) switch(gameState) {
        case 0:
            if(game.isKeyDown(Canvas.LEFT)) {
                aimDx = -1;
                aimDy = 0;
            } else if(game.isKeyDown(Canvas.RIGHT)) {
                aimDx = 1;
                aimDy = 0;
            } else if(game.isKeyDown(Canvas.UP)) {
                aimDx = 0;
                aimDy = -1;
            } else if(game.isKeyDown(Canvas.DOWN)) {
                aimDx = 0;
                aimDy = 1;
            } else {
                aimDy = 0;
                aimDx = 0;
            }
            // keep the cue ball inside the semicircle behind the baulk line
            int lo = MenuScreen.scaleUp(12) - BaseCanvas.fromFixed(BaseCanvas.fixedMul(BaseCanvas.fixedPow(BaseCanvas.fixedDiv(BaseCanvas.toFixed(cueBall.coords[1]-MenuScreen.scaleUp(94))
                                                                                             ,BaseCanvas.toFixed(MenuScreen.scaleUp(12)))
                                                                         ,2),BaseCanvas.toFixed(MenuScreen.scaleUp(12))));
            // The allowed half-width is lo = 12 - 12 * ((y - 94) / 12)^2. At y 94, lo is 12, so x
            // can range from 22 to 46. At y 100, lo is 9 (x from 25 to 43), and at y 106, lo is 0,
            // which pins x to 34.
            cueBall.coords[0] = Math.min(MenuScreen.scaleUp(34)+lo
                                         ,Math.max(MenuScreen.scaleUp(34)-lo, cueBall.coords[0] + MenuScreen.scaleUp(aimDx)));
            // Vertical placement is limited to scaled y 94 to 106.
            cueBall.coords[1] = Math.min(MenuScreen.scaleUp(106),Math.max(MenuScreen.scaleUp(94),cueBall.coords[1]+MenuScreen.scaleUp(aimDy)));
            break;
        case 1:
            if(game.isKeyDown(Canvas.LEFT)) {
                aimSpinState = 3;
            } else if(game.isKeyDown(Canvas.RIGHT)) {
                aimSpinState = 4;
            } else aimSpinState = 0;
            // Aiming with no object ball left in play ends the game.
            if(allBallsStopped()) changeState(11);
            break;
        case 2:

            // The bar grows one unit per frame, and at 20 it switches to falling.
            powerBar.setBounds(powerBarX,powerBarY,MenuScreen.scaleUp(powerLevel),MenuScreen.scaleUp(5));
            powerLevel++;
            if(powerLevel == 20) changeState(3);
            break;
        case 3:

            powerBar.setBounds(powerBarX,powerBarY,MenuScreen.scaleUp(powerLevel),MenuScreen.scaleUp(5));
            powerLevel--;
            // Letting the bar fall to empty without firing is foul 4.
            if(powerLevel == 0) {
                foulReason = 4;
                changeState(4);
            }
            break;
        case 6:
        case 10:
            // The bar is cleared, the shot is judged and the frame rate is set to 24. Each path
            // through evaluateShot leaves this state.
            if( !skipNextInput ) {
                powerBar.setBounds( MenuScreen.scaleUp( powerBarX),powerBarY,0,MenuScreen.scaleUp( 5 ));
                onIdle();
                evaluateShot();
                game.setFrameRate( 24 );
            }
            skipNextInput = false;
            break;
        default:
            break;
        }

        return super.onFrame( desired );
    }

    private void onIdle() {

    }

    /**
     * Judges the shot in order. A potted cue ball is foul 0. A correct first contact with a wrong
     * colour potted is foul 3. A correct first contact otherwise scores each pot, and no first
     * contact or a wrong one is foul 1 or 2.
     */
    private void evaluateShot() {
        int n = pottedCount;
        while(--n >= 0) {
            if(pottedBalls[n] == balls[0]) {
                foulReason = 0;
                changeState(4);
                return;
            }
        }
        // Legal only when the first ball touched has the target colour's sprite, so any red counts
        // when red is the target.
        if(firstContactSprite != null && firstContactSprite == ballSprites[selectedColourIndex]) {
            n = pottedCount;
            while(--n >= 0) {
                if(pottedBalls[n].getSprite() != ballSprites[selectedColourIndex]) {
                    foulReason = 3;
                    changeState(4);
                    return;
                }
            }
            // Each pot scores its colour index plus one, so a red is 1 and black is 7. Two reds in
            // one shot score 2.
            for(int p = 0;p < pottedCount;p++) {
                Drawable colourSprite = pottedBalls[p].getSprite();
                int potScore = indexOf(ballSprites,colourSprite);
                setScore(getScore()+potScore+1);
            }
            // With no pot the turn continues with another aim. A red leads to nomination through
            // state 7, and a colour leads back to aiming through state 8.
            if(pottedCount == 0)
                changeState(1);
            else if(selectedColourIndex == 0) {
                changeState(7);
                MenuScreen.playSound(sfxJump,1);
            } else {
                changeState(8);
                MenuScreen.playSound(sfxJump,1);
            }
            return;
        }
        if(firstContactSprite == null) foulReason = 1;
        else foulReason = 2;
        changeState(4);
    }

    public void keyUp(int key) {
    }

    /**
     * Disposes of the pre-rendered table image and resets the side column. It then drops
     * references to the balls, pockets, sprites and markers, so this screen must be built again
     * before further use.
     */
    @Override
    public void releaseResources() {
        backdropSprite.dispose();
        resetHud();
        int n = balls.length;
        while(--n >= 0) {balls[n] = null;}
        balls = null;
        n = pottedBalls.length;
        while(--n >= 0) {pottedBalls = null;}
        pottedBalls = null;
        n = pockets.length;
        while(--n >= 0) {pockets = null;}
        pockets = null;
        cueBall = null;
        powerBar = null;
        cueSprite = null;
        n = ballSprites.length;
        while(--n >= 0) {ballSprites = null;}
        ballSprites = null;
        n = colourSprites.length;
        while(--n >= 0) {colourSprites = null;}
        colourSprites = null;
        pocketSprite = null;
        pinkMarker = null;
        blackMarker = null;
        colourSelector = null;
    }
    /**
     * Writes score, lives, then x, y and Y or N for each of the 22 balls. Next come the target
     * colour, the first-contact sprite index or -1, the potted count and ball indexes, gameState,
     * savedState and the cue marker's x and y.
     */
    public void saveGame() throws Exception {

        StringBuffer buf = new StringBuffer();
        buf.append(getScore()).append(',');
        buf.append(lives).append(',');
        for(int n = 0;n < 22;n++) {
            // Each ball's record ends without a trailing comma, so the separator goes before every
            // ball after the first.
            if(n != 0) buf.append(',');
            Ball b = balls[n];
            buf.append(b.coords[0]).append(',');
            buf.append(b.coords[1]).append(',');
            buf.append(b.enabled?"Y":"N");
        }
        buf.append(',').append(selectedColourIndex);
        buf.append(',');
        if(firstContactSprite == null) buf.append(-1);
        else buf.append(indexOf(ballSprites,firstContactSprite));
        buf.append(',');
        buf.append(pottedCount);
        for(int n = 0;n < pottedCount;n++) {
            buf.append(',').append(indexOf(balls,pottedBalls[n]));
        }
        buf.append(',').append(gameState);
        buf.append(',').append(savedState);
        buf.append(',').append(cueBall.coords[0]);
        buf.append(',').append(cueBall.coords[1]);
        saveData(buf.toString().getBytes());
    }

    public boolean paint(Graphics g, int offx, int offy) {
        if(gameState == 1) {
            Ball ball0 = balls[0];
            int x0 = BaseCanvas.fromFixed( fixedToInt( ball0.position[0] ));
            int y0 = BaseCanvas.fromFixed( fixedToInt( ball0.position[1] ))+offy;
            int ea = aimAngle;
            int x1 = x0+BaseCanvas.fromFixed( BaseCanvas.fixedMul( BaseCanvas.toFixed( 42 ),BaseCanvas.fixedCos( ea )));
            int y1 = y0+BaseCanvas.fromFixed( BaseCanvas.fixedMul( BaseCanvas.toFixed( 42 ),BaseCanvas.fixedSin( ea )));
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // The lines are clipped to the table, and the caller's clip is restored afterwards.
            g.setClip( tableRect[0],tableRect[1],tableRect[2],tableRect[3]);
            g.setColor(255,255,0);
            g.drawLine(x0,y0,x1,y1);
            // shot direction is opposite the cue line, three times as long
            aimEndX = x0+((x0-x1)*3);
            aimEndY = y0+((y0-y1)*3);
            g.setColor(192,192,192);
            g.setStrokeStyle( Graphics.DOTTED );
            g.drawLine(x0,y0,aimEndX,aimEndY);
            g.setClip( cx,cy,cw,ch );
            // The vector is made relative to the cue ball. For example, x0 30 and x1 50 draw to x
            // -30, and the stored aimEndX becomes -60.
            aimEndX -= x0;
            aimEndY -= y0;
            switch(aimSpinState) {
            case 1:
                aimAngle += aimStep;
                break;
            case 2:
                aimAngle -= aimStep;
                break;
            case 3:
                // The timed turn is recomputed from the angle at key press plus the held time over
                // chargeTimeScale times a fixed constant. Each paint therefore sets the angle
                // absolutely and does not add to it.
                aimAngle = aimAngleStart + BaseCanvas.fixedMul(BaseCanvas.fixedDiv(BaseCanvas.toFixed((int)(System.currentTimeMillis()-chargeStartTime)),chargeTimeScale),25734);
                break;
            case 4:
                aimAngle = aimAngleStart - BaseCanvas.fixedMul(BaseCanvas.fixedDiv(BaseCanvas.toFixed((int)(System.currentTimeMillis()-chargeStartTime)),chargeTimeScale),25734);
                break;
            default:
                break;
            }

        }
        return true;
    }

    /**
     * Chains the dialogs: foul to lost life, red potted to nomination, colour potted to aiming,
     * and game complete through shot bonus, lives bonus, final score and game over. Placement's
     * dialog only narrows the clip.
     */
    public void onDialogResult(int result) {
        game.pendingClip = screenRect;
        switch(result) {
        case -18:
            BaseCanvas.clipRect = tableRect;
            break;
        case -17:
            changeState(15);
            break;
        case -16:
            changeState(14);
            break;
        case -15:
            changeState(13);
            break;
        case -14: changeState(12);
        break;
        case -13: changeState(1);
        break;
        case -12: changeState(9);
        break;
        case -11: changeState(5);
        break;
        default:
        }
    }

    /**
     * Command -3 resumes play. It goes to aiming if the cue ball is still in play, or back to
     * placement if the cue ball was potted.
     */
    public void onCommand(Widget source) {
        if(source.getCommand() == -3) {
            if(balls[0].enabled) changeState(1);
            else changeState(0);
        } else super.onCommand(source);
    }

    /**
     * Loads the audio ids used by changeState, update and keyDown.
     */
    public void setupScreen()
    {
        sfxThwump = game.loadAudioId("thwump");
        sfxFoul = game.loadAudioId("foul");
        sfxWin = game.loadAudioId("win");
        sfxTing = game.loadAudioId("ting");
        sfxFall = game.loadAudioId("j_fa");
        sfxJump = game.loadAudioId("j_ju");
    }
}
