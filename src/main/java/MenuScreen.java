/*
 * Runs the front end of a game on a MIDP canvas. It shows two splash screens, a main menu of level
 * buttons with a best-score tile under each, a strip of options and a help screen, then the game
 * screen that a subclass creates, which can be suspended behind the menu and resumed. setState
 * tears down the current Container and builds the next one. The int field state also holds menu
 * sub-states that onKeyDown, onFrame, onActorEvent and onValueChanged move between: 10 with the
 * buttons focused, 11 with the options focused, 12 and 17 while they scroll, and 13 and 18 after
 * FIRE on a button or an option. Best scores and the muted flag persist in the record store
 * "save_game".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A BaseCanvas subclass driving the splash screens, the button and option
 * menus, the help screen and the saved progress. To use, extend this class and
 * provide implementation for the abstract methods.
 */
public abstract class MenuScreen extends BaseCanvas implements
        ComponentListener {

    // ------ static constants ------

    /** menu background color */
    public static final int[] darkBlueRgb = { 0, 0, 24 };

    /** help background and text background color */
    public static final int[] labelRgb = { 90, 12, 10 };

    /** text color */
    public static final int[] highlightRgb = { 193, 147, 48 };

    /** Font used by this Canvas */
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /** base unit in fixed point */
    public static final int baseUnit = BaseCanvas.toFixed(8);

    /**
     * baseUnit divided by 1.5 in fixed point, so 8 / 1.5, about 5.33 pixels. This is the threshold
     * onFrame compares scroll amounts against.
     */
    public static final int scrollDistance = BaseCanvas.fixedDiv(baseUnit,
            BaseCanvas.fixedUnit + BaseCanvas.fixedHalf);

    /**
     * Per-frame step that onKeyDown stores in scrollDelta, negated for left moves; onFrame adds it
     * to the active scroll parameter.
     */
    public static final int scrollSpeedSmall = BaseCanvas.fixedDiv(baseUnit,
            BaseCanvas.toFixed(4));

    /** scale factor used by scaleUp and scaleDown */
    public static final int pixelScale = BaseCanvas.fixedDiv(baseUnit,
            BaseCanvas.toFixed(8));

    /**
     * Draw flag that onTimeout turns off on the suspended game screen and setState turns back on
     * when it resumes that screen.
     */
    public static int drawFlags = 1024;

    /** index of the selected option */
    public int optionIndex;

    /** number of options */
    public int optionCount;

    /** index of the selected button */
    public int selectedIndex;

    /** row of the selected button */
    public int rowIndex;

    /** column (0, 1, 2) */
    public int columnIndex;

    /**
     * Y of the button widget right after setState lays it out; onActorEvent writes it back as a
     * secondaryScroll bound when a move ends, so the buttons settle where they started.
     */
    public int buttonRestY;

    /**
     * X coordinate of the screen center which is a resting point of primary
     * menu buttons
     */
    public int centerX;

    /**
     * Resting X of the options widget, half the screen width; onActorEvent writes it as an
     * optionsScroll bound so each new option settles at that X.
     */
    public int optionsX;

    /**
     * Offset of the score tile from the button widget, taken once in setState; onFrame applies it
     * every frame so the tile follows the buttons while they scroll.
     */
    public int offsetY, offsetX;

    /**
     * Signed step that onFrame adds to the active scroll parameter; onKeyDown sets its sign from
     * the key, and onActorEvent negates it at each frame change.
     */
    public int scrollDelta;

    /** best scores */
    public int[] savedValues;

    /**
     * Key and value pairs from /properties.txt, loaded by the first getProperty call and reused by
     * every later lookup.
     */
    public Hashtable properties = null;

    /**
     * optionsGroup holds the visible option frames, buttonGroup holds one frame per level button,
     * and tileGroup holds one best-score tile per level; setState disposes the last two when it
     * leaves the main menu.
     */
    public Drawable optionsGroup, buttonGroup, tileGroup;

    /**
     * The three 62 by 8 images behind tileGroup's frames; buildSelector paints one level's score
     * into each.
     */
    public Image[] tileImages;

    public Drawable arrowFrames, cursorGroup;

    /**
     * Four 5 by 5 corner marks cut from menu_items.png by loadCorners and placed beside the
     * buttons and the options.
     */
    public Drawable[] cornerFrames;

    /**
     * All seven option frames, built once by buildOptions; onValueChanged matches the shown frame
     * against this array to pick an action, so the array order is the action numbering.
     */
    public Paintable[] optionItems;

    /**
     * Widgets with ids 16, 14 and 19, holding optionsGroup, buttonGroup and tileGroup; onFrame and
     * onValueChanged dispatch on those ids.
     */
    public Widget optionsNode, buttonsNode, tileNode;

    /**
     * cornerLayer marks the buttons and is shown while they have focus; bottomLayer marks the
     * options and is shown while they have focus.
     */
    public Container cornerLayer, bottomLayer;

    /**
     * Movers on the options widget and the button widget; primaryScroll's bounds come from the
     * screen width and secondaryScroll's from the screen height, and onActorEvent tells them apart
     * by type 15 and 16.
     */
    public Actor optionsScroll, primaryScroll, secondaryScroll;

    /** current layer */
    public Container currentLayer;

    /** state of the BaseCanvas */
    public int state;

    // ------ private fields ------

    /** clipping rectangle saved while the game is suspended */
    private int[] savedBounds;

    /**
     * Maps an audio name to the index the sound player returned, so loadAudioId reads /audio.dat
     * once for each name that loads.
     */
    private Hashtable audioIndexCache = new Hashtable();

    /**
     * Y of the options widget from the first buildOptions call, which later rebuilds reuse so the
     * strip keeps its place; -1 means it is not set yet.
     */
    private int savedOptionsY = -1;

    /**
     * Sound indexes filled in by onStart; menu selections play audioPoIndex. Each stays -1 if its
     * load fails.
     */
    public static int audioPiIndex = -1;
    public static int audioPoIndex = -1;

    public String label = "";

    /** suspended game screen */
    private Container pendingScreen;

    // ------ public methods ------
    /**
     * Creates a new instance of this class with the specified dimensions.
     */
    public MenuScreen(MIDlet midlet, int width, int height) {
        super(midlet, width, height);
        selectedIndex = 0;
        optionIndex = 0;
        optionCount = 0;
        // Both resting X positions start at the screen centre, where primary buttons and options
        // settle after a scroll.
        centerX = BaseCanvas.screenWidth / 2;
        optionsX = BaseCanvas.screenWidth / 2;
        scrollDelta = 0;
        savedValues = new int[3];
        // State 0 makes the first setState call skip the teardown, since no layer exists yet.
        state = 0;
    }

    public void setState(byte newState) {

        // Tears down the outgoing layer except when the menu is entered with a game suspended:
        // onTimeout sets pendingScreen and calls setState(3) while state is still 7, so the game
        // layer survives to be resumed.
        if (state > 0 && (state != 7 || pendingScreen == null)) {
            // destroy current layer
            currentLayer.listener = null;
            currentLayer.reset();
            removeSprite(currentLayer);
        }

        // This test runs against the outgoing state, so the hook fires when leaving state 3 or
        // state 18.
        if (state == 3 || state == 18) {
            onEnterState();
        }

        // Leaving the main menu (layer id 3) frees the button and tile frames; buttonGroup becomes
        // null, which makes the next menu entry without a suspended game rebuild them.
        if (currentLayer != null && currentLayer.getId() == 3) {
            if (buttonGroup != null) {
                buttonGroup.dispose();
                buttonGroup = null;
            }
            if (tileGroup != null) {
                tileGroup.dispose();
                tileImages = null;
                arrowFrames.dispose();
                cursorGroup.dispose();
            }
        }

        switch (newState) {
        case 1: {
            // first splash screen
            currentLayer = new Container(0, 0, BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight);

            currentLayer.setBackground(new int[] { 0, 0, 0 });
            try {
                Drawable d = new Drawable(
                        BaseCanvas.loadImage("splash_1.png"));

                Widget t = new Widget(d);

                t.pos[0] = BaseCanvas.screenWidth / 2;
                // Centred horizontally and a third of the free height down: a 100-pixel image on a
                // 208-pixel screen gets a top of (208 - 100) / 3 = 36. A failed load leaves a
                // black screen.
                t.setTop((BaseCanvas.screenHeight - t.getBounds()[3]) / 3);
                currentLayer.add(t);
            } catch (Exception e) {
            }
            // Each splash layer gets a delay of 60; onCommand moves on from layer ids 1 and 2, as
            // a key press does in onKeyDown.
            currentLayer.setDelay((short) 60);
        }
            break;
        case 2: {
            // second splash screen
            currentLayer = new Container(0, 0, BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight);

            currentLayer.setBackground(new int[] { 0, 0, 0 });
            try {
                Drawable d = new Drawable(
                        BaseCanvas.loadImage("splash_2.png"));

                Widget t = new Widget(d);

                t.pos[0] = BaseCanvas.screenWidth / 2;
                t.setTop((BaseCanvas.screenHeight - t.getBounds()[3]) / 3);
                currentLayer.add(t);
            } catch (Exception e) {
            }
            currentLayer.setDelay((short) 60);
        }
            break;
        case 3: {
            // main menu
            currentLayer = new Container();

            // With a game suspended, the viewport and onMenuEnter are left alone.
            if (pendingScreen == null) {
                setViewport(darkBlueRgb);

                onMenuEnter();
            }

            // Buttons are built only when buttonGroup was freed and no game is suspended, so a
            // suspended game's menu gets only the options.
            if (buttonGroup == null) {

                if (pendingScreen == null) {
                    buildButtons();

                    buttonsNode = new Widget(buttonGroup);

                    // 88 is the button frame height from buildButtons; on a 208-pixel screen the
                    // buttons' top is (208 - 88) / 3 = 40.
                    buttonsNode.setTop((BaseCanvas.screenHeight - 88) / 3);
                    buttonsNode.pos[0] = centerX;
                    buttonRestY = buttonsNode.pos[1];
                    buttonsNode.setId((short) 14);
                    buttonsNode.listener = this;
                    currentLayer.add(buttonsNode);

                    tileNode = new Widget(tileGroup);
                    // The tile is placed at the buttons' right edge with its bottom 2 pixels above
                    // theirs; the offsets taken next keep that relation while scrolling.
                    tileNode.setBottom(buttonsNode.getBottom() - 2);
                    tileNode.setLeft(buttonsNode.getRight());
                    tileNode.setId((short) 19);
                    tileNode.listener = this;

                    currentLayer.add(tileNode);

                    // used for scrolling
                    offsetX = tileNode.pos[0] - buttonsNode.pos[0];
                    offsetY = tileNode.pos[1] - buttonsNode.pos[1];

                    // The tile starts on the same level as the button frame set in buildButtons.
                    tileGroup.setIndex(selectedIndex);

                    if (pendingScreen != null) {
                        buttonsNode.hide();
                        tileNode.hide();
                    }

                    // -32 and screen width + 32 are the same margins buildOptions writes as 64 /
                    // 2, where 64 is the frame width; onKeyDown and onActorEvent's event 9 write
                    // these values again.
                    primaryScroll = new Mover(buttonsNode, 15);
                    primaryScroll.setParam(4, 7);
                    primaryScroll.setParam(1, -32);
                    primaryScroll.setParam(0, BaseCanvas.screenWidth + 32);
                    primaryScroll.setParam(10220222, 0);
                    primaryScroll.setParam(3, 0);
                    buttonsNode.attachMover(primaryScroll);
                    buttonsNode.listener = this;

                    // The second mover uses 44, half the 88-pixel button height, around the screen
                    // height; it is attached with attachActor, not attachMover.
                    secondaryScroll = new Mover(buttonsNode, 16);
                    secondaryScroll.setParam(4, 7);
                    secondaryScroll.setParam(1, -44);
                    secondaryScroll.setParam(0, BaseCanvas.screenHeight + 44);
                    secondaryScroll.setParam(10220222, 0);
                    secondaryScroll.setParam(3, 0);
                    buttonsNode.attachActor(secondaryScroll);
                    buttonsNode.listener = this;
                }
            }

            // Corner frames and options are built both for a fresh menu and for a suspended game.
            loadCorners();

            buildOptions();
            // The options start hidden; resetMenu builds a fresh options widget that is not hidden
            // and gives it focus.
            optionsNode.hide();

            state = 3;

            // Corner marks are placed relative to buttonsNode, so they are built only when buttons
            // were built.
            if (pendingScreen == null) {
                cornerLayer = new Container();
                currentLayer.add(cornerLayer);
                cornerLayer.setMode((byte) 6);

                Widget w0 = new Widget(cornerFrames[0]);
                w0.pos[0] = buttonsNode.pos[0];
                w0.setBottom(buttonsNode.getTop() - 4);

                Widget w2 = new Widget(cornerFrames[2]);
                w2.pos[0] = buttonsNode.pos[0];
                w2.setTop(buttonsNode.getBottom() + 4);

                Widget w1 = new Widget(cornerFrames[1]);
                w1.pos[1] = buttonsNode.pos[1];
                w1.setRight(buttonsNode.getRight() - 4);
                cornerLayer.add(w1);

                Widget w3 = new Widget(cornerFrames[3]);
                w3.pos[1] = buttonsNode.pos[1];
                w3.setLeft(buttonsNode.getLeft() + 4);
                cornerLayer.add(w3);
            }
            bottomLayer = new Container();
            currentLayer.add(bottomLayer);
            bottomLayer.hide();

            // The options get the right and left corner marks 4 pixels inside their edges;
            // bottomLayer stays hidden until resetMenu or onActorEvent shows it.
            Widget v1 = new Widget(cornerFrames[1]);
            v1.pos[1] = optionsNode.pos[1];
            v1.setRight(optionsNode.getRight() - 4);
            bottomLayer.add(v1);

            Widget v3 = new Widget(cornerFrames[3]);
            v3.pos[1] = optionsNode.pos[1];
            v3.setLeft(optionsNode.getLeft() + 4);
            bottomLayer.add(v3);

            // These interim values are overwritten at the end of setState, which always records
            // newState.
            state = 10;
        }

            break;
        case 4: {
            // help screen
            currentLayer = new Container();

            ColorFill c = new ColorFill(0, 0, BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight);
            c.setColor(labelRgb);
            currentLayer.add(new Widget(new Drawable(c)));

            Container textLayer = new Container();

            textLayer.setId((short) 8);
            // Help lines come from properties named title + "0", title + "1" and so on, until a
            // key is missing; each drawText call returns the Y for the next line, 8 pixels below
            // the one before.
            int linePos = 8, lineIndex = 0;
            String name = getTitle(selectedIndex);
            String text;
            for (; ((text = getProperty(name + lineIndex)) != null); lineIndex++) {
                linePos = drawText(textLayer, text, linePos,
                        8);
            }
            currentLayer.add(textLayer);

            // add a ticker at the bottom
            Drawable tickerView = new Drawable();
            // If ticker.png fails to load, the empty Drawable is kept and its sizes are used
            // below.
            try {
                tickerView = new Drawable(BaseCanvas.loadImage("ticker.png"));
            } catch (Exception e) {
            }

            int textWidth = tickerView.getSize()[2];
            // The ticker range runs from half its width left of 0 to half its width past the wider
            // of the ticker and the screen: with a 176-pixel screen and a 120-pixel ticker, textLo
            // is -60 and textHi is 176 + 60 = 236.
            int textLo = 0 - textWidth / 2;
            int textHi;
            if (textWidth > BaseCanvas.screenWidth) {
                textHi = textWidth + textWidth / 2;
            } else {
                textHi = BaseCanvas.screenWidth + textWidth / 2;
            }

            Container tickerLayer = new Container();

            ColorFill tickerFill = new ColorFill(0,
                    BaseCanvas.screenHeight
                            - tickerView.getSize()[3],
                    BaseCanvas.screenWidth,
                    tickerView.getSize()[3]);

            tickerFill.setColor(new int[] { 0, 0x80, 0 });
            tickerLayer.add(new Widget(new Drawable(tickerFill)));

            Widget tickers[] = new Widget[] { new Widget(tickerView),
                    new Widget(tickerView) };

            // Both copies share the one Drawable and the same range, and they sit at the screen
            // bottom over the green strip.
            for (int i = 0; i < 2; i++) {
                Actor tickerScroll = new Mover(tickers[i], 15);
                tickerScroll.setParam(1, textLo);
                tickerScroll.setParam(0, textHi);
                tickerScroll.setParam(3, -1);
                tickerScroll.setParam(4, 7);
                tickerScroll.setParam(10220222, 0);
                tickers[i].attachMover(tickerScroll);
                tickers[i].setBottom(BaseCanvas.screenHeight);
                tickerLayer.add(tickers[i]);
            }

            // init animation state
            tickers[0].pos[0] = (textHi + textLo) / 2;
            // In the example, copy 0 starts at (236 - 60) / 2 = 88 and copy 1 starts at 236, which
            // is half the 296-pixel range apart.
            tickers[1].pos[0] = textHi;

            currentLayer.add(tickerLayer);

            // test if text extends below the ticker
            if (textLayer.getBounds()[3] > BaseCanvas.screenHeight - 8
                    - tickerLayer.getBounds()[3]) {
                // Only text taller than the space above the ticker gets the listener, so onFrame
                // (id 8) scrolls it with the up and down keys.
                textLayer.listener = this;
            }
        }
            break;
        case 20:
        case 7:
            // game screen, state 20 first tries to load its resources
            if (pendingScreen == null) {
                // A new game. State 20 tries loadResources and falls back to buildContent on any
                // exception, then records itself as 7, so state 20 never stays set after setState.
                setViewport(null);
                soundPlayer.start();

                GameScreen screen = createScreen(selectedIndex);

                if (newState == 20) {
                    try {
                        screen.loadResources();
                    } catch (Exception e) {
                        e.printStackTrace();
                        screen.buildContent();
                    }
                    newState = 7;
                } else {
                    screen.buildContent();
                }

                currentLayer = screen;

            } else {
                // resume the suspended game
                BaseCanvas canvas = BaseCanvas.instance;

                // On resume this restores the clip that onTimeout saved and the draw flag, and
                // re-applies the full-screen viewport. It then removes the screen so that the
                // addSprite below adds it back.
                canvas.clipRect = savedBounds;
                canvas.clipped = false;
                currentLayer = pendingScreen;
                currentLayer.setDrawFlag(drawFlags, true);

                applyViewport();

                removeSprite(currentLayer);
                pendingScreen = null;
                hidden = false;
            }
            break;
        default:
            break;
        }

        // assign new state
        state = newState;
        // Each new layer starts with focus 0 and an id equal to the state, which is how onCommand
        // sees splash ids 1 and 2. It uses this class as listener unless it already has one.
        currentLayer.focusIndex = 0;
        currentLayer.setId((short) newState);
        if (currentLayer.listener == null) {
            currentLayer.listener = this;
        }
        addSprite(currentLayer);
    }

    /**
     * Requests a full-screen clip through pendingClip and lets a game screen refresh its content;
     * setState calls it when resuming.
     */
    public void applyViewport() {
        BaseCanvas.instance.pendingClip = new int[] { 0, 0, BaseCanvas.screenWidth,
            BaseCanvas.screenHeight };

        if (currentLayer instanceof GameScreen) {
            ((GameScreen) currentLayer).updateContent();
        }
    }

    public void onMenuEnter() {
    }

    /**
     * Empties the help layer before setState(3) removes it.
     */
    private void updateCurrent() {
        currentLayer.clearChildren();
    }

    public void onEnterState() {
    }

    /**
     * Cuts four 5 by 5 pieces from menu_items.png at x 64 and 69 and y 0 and 5; indices 0 and 2
     * are the upper and lower pieces of the left column.
     */
    public void loadCorners() {
        Image items = null;
        try {
            items = BaseCanvas.loadImage("menu_items.png");
        } catch (Exception e) {

        }

        cornerFrames = new Drawable[4];

        cornerFrames[0] = new Drawable(new ImageItem(0, 0, items, new int[] {
                64, 0, 5, 5 }, null));
        cornerFrames[1] = new Drawable(new ImageItem(0, 0, items, new int[] {
                69, 0, 5, 5 }, null));
        cornerFrames[2] = new Drawable(new ImageItem(0, 0, items, new int[] {
                64, 5, 5, 5 }, null));
        cornerFrames[3] = new Drawable(new ImageItem(0, 0, items, new int[] {
                69, 5, 5, 5 }, null));
    }

    public void buildOptions() {
        // The seven 64 by 10 frames are cut from options.png once, stacked downward: frame i
        // starts at y = 10 * i, so frame 6 starts at 60.
        if (optionItems == null) {
            Image items = null;
            int x = 0, y = 0;
            optionItems = new Paintable[7];
            try {
                items = BaseCanvas.loadImage("options.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // items are stacked vertically
            for (int i = 0; i < 7; i++) {
                optionItems[i] = new ImageItem(0, 0, items, new int[] { x, y,
                        64, 10 }, null);
                y += 10;
            }
        }
        // Frame 0 shows only with no game suspended, frame 1 when the level is unlocked or a game
        // is suspended, frame 2 always, frame 3 or 6 by the muted flag, then frames 4 and 5. With
        // no game suspended, a locked level and sound on, frames 0, 2, 6, 4 and 5 give optionCount
        // 5.
        optionsGroup = new Drawable(false);

        if (pendingScreen == null) {
            optionsGroup.addFrame(optionItems[0]);
        }
        if (isLevelUnlocked(selectedIndex) || pendingScreen != null) {
            optionsGroup.addFrame(optionItems[1]);
        }
        optionsGroup.addFrame(optionItems[2]);
        if (BaseCanvas.muted) {
            optionsGroup.addFrame(optionItems[3]);
        } else {
            optionsGroup.addFrame(optionItems[6]);
        }
        optionsGroup.addFrame(optionItems[4]);
        optionsGroup.addFrame(optionItems[5]);
        // optionIndex is kept from the caller; resetMenu zeroes it before calling this.
        optionsGroup.setIndex(optionIndex);
        optionsGroup.finish();

        // optionCount must match the frames actually added. Otherwise onActorEvent wraps past the
        // real frames.
        optionCount = optionsGroup.getFrames().length;

        // options
        optionsNode = new Widget(optionsGroup);
        optionsNode.pos[0] = optionsX;

        // The first call puts the options 2 pixels below the buttons, or 16 pixels above the
        // screen bottom when no buttons exist; later calls reuse that Y.
        if (savedOptionsY == -1) {
            if (buttonsNode != null) {
                optionsNode.setTop(buttonsNode.getBottom() + 2);
            } else {
                optionsNode.setBottom(BaseCanvas.screenHeight - 16);
            }
            savedOptionsY = optionsNode.pos[1];
        } else {
            optionsNode.pos[1] = savedOptionsY;
        }

        optionsNode.listener = this;
        optionsNode.setId((short) 16);
        currentLayer.add(optionsNode);
        // The callers replace this value: setState records its new state, and resetMenu sets 11.
        state = 11;

        // The options mover gets the same bounds and parameters as primaryScroll, with half the
        // 64-pixel frame width as the margin.
        optionsScroll = new Mover(optionsNode, 15);
        optionsScroll.setParam(4, 7);
        optionsScroll.setParam(1,
                -64 / 2);
        optionsScroll.setParam(0,
                BaseCanvas.screenWidth + 64 / 2);
        optionsScroll.setParam(10220222, 0);
        optionsScroll.setParam(3, 0);
        optionsNode.attachMover(optionsScroll);
        optionsNode.listener = this;
    }

    public void buildButtons() {
        Image buttons = null;
        int x = 0, y = 0;
        int index = 0;

        Paintable[] frames = new Paintable[3];
        // game buttons
        buttonGroup = new Drawable(false);
        try {

            buttons = BaseCanvas.loadImage("buttons.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cuts up to three 64 by 88 frames, left to right, then top to bottom: a 192 by 88 image
        // gives three frames in one row, and a 64 by 264 image gives one frame per row.
        while (y < buttons.getHeight() && index < 3) {
            while (x < buttons.getWidth() && index < 3) {
                frames[index++] = new ImageItem(0, 0, buttons, new int[] { x, y,
                        64, 88 }, null);
                x += 64;
            }
            x = 0;
            y += 88;

        }

        try {

            // setFrames is guarded because the frame array depends on the image size; the message
            // names the file to check.
            buttonGroup.setFrames(frames);
        } catch (Exception e) {
            System.out.println("ERROR: check size of buttons.png");
            e.printStackTrace();
        }

        buttonGroup.setIndex(selectedIndex);
        buttonGroup.finish();

        // Three blank 62 by 8 images, one per level, which buildSelector paints.
        tileGroup = new Drawable(false);
        tileImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            Image tile = BaseCanvas.createImage(62, 8, 0);
            tileImages[i] = tile;
            tileGroup.addFrame(new ImageItem(0, 0, tile, null, null));
        }
        tileGroup.finish();
        // arrows and cursor
        try {
            buttons = BaseCanvas.loadImage("menu_items.png");
        } catch (Exception e) {
        }
        arrowFrames = new Drawable(buttons , 24, 0, 4,
                8, 10);
        cursorGroup = new Drawable(buttons, 0, 0, 24, 8, 1);

        // buildSelector needs the tiles, arrowFrames and cursorGroup that were just created.
        buildSelector();
    }

    public void buildSelector() {
        Counter counter = new Counter(0, 0, 7, arrowFrames);

        counter.setColumns(1);

        Widget v = new Widget(cursorGroup);

        // Cursor and counter sit side by side, centred in the 62-pixel tile: with a combined width
        // of 50, the cursor's left is (62 - 50) / 2 = 6 and the counter starts at its right edge.
        int width = counter.getBounds()[2] + v.getBounds()[2];

        v.setTop(0);

        counter.setTop(0);
        v.setLeft((62 - width) / 2);
        counter.setLeft(v.getRight());

        // draw each best score into its tile
        for (int i = 0; i < 3; i++) {
            // Each tile is cleared to black, then the cursor and the counter showing that level's
            // best score are drawn into it. savedValues needs three entries, as the constructor
            // and loadProgress create.
            counter.setValue(savedValues[i]);
            Graphics g = tileImages[i].getGraphics();
            g.setColor(BLACK[0], BLACK[1], BLACK[2]);
            g.fillRect(0, 0, 64, 8);
            v.draw(v.getX(), v.getY(), g);

            counter.draw(counter.getX(), counter.getY(), g);
        }
    }

    /**
     * Renders one help paragraph, wrapped 20 pixels narrower than the screen, into an image,
     * centres it at linePos, and returns its bottom plus pad as the next paragraph's Y.
     */
    public int drawText(Container layer, String text, int linePos, int pad) {
        TextLabel l = new TextLabel(text);
        l.setColor(highlightRgb);
        l.setFont(font);
        l.setBackground(labelRgb);
        l.wrapText(BaseCanvas.screenWidth - 20);
        Drawable v = new Drawable(l);
        v.finish();
        Widget w = new Widget(new Drawable(new ImageItem(new Widget(v)
                .render())));
        w.setTop(linePos);
        w.setLeft((BaseCanvas.screenWidth - w.getBounds()[2]) / 2);
        layer.add(w);
        linePos = w.getBottom() + pad;
        return linePos;
    }

    /**
     * On a miss, the named entry is read from /audio.dat and loaded into the sound player. Only
     * successes are cached, so a failing name returns -1 and is tried again on the next call.
     */
    public int loadAudioId(String filename) {

        if (audioIndexCache.containsKey(filename)) {
            return ((Integer) audioIndexCache.get(filename)).intValue();
        } else {
            int index = -1;
            try {
                index = soundPlayer.load(readResource(getClass().getResourceAsStream("/audio.dat"),
                        filename), 1);

                audioIndexCache.put(filename, new Integer(index));
            } catch (Exception e) {
            }
            return index;
        }
    }

    public void onStart() {
        // initialize application resources
        setFrameRate(24);
        // Muted is set before loadProgress, so sound stays off when no save can be read.
        BaseCanvas.muted = true;
        audioPiIndex = loadAudioId("g_pi");
        audioPoIndex = loadAudioId("g_po");

        loadProgress();
        // Startup begins at the second splash, whose layer id 2 leads on to the main menu.
        setState((byte) 2);
    }

    public void update() {
    }

    public void onStop() {
        // Stopping the canvas ends the whole MIDlet.
        BaseCanvas.getMidlet().notifyDestroyed();
    }

    public void paint(Graphics g) {
        super.paint(g);

    }

    /**
     * Suspends the running game and shows the menu.
     */
    public void onTimeout() {
        // Only a running game that is not already suspended is suspended.
        if (pendingScreen == null
                && (state == 7 || state == 20)) {

            System.gc();

            // save the old viewport
            savedBounds = clipRect;
            // The game's clip goes to savedBounds, which setState restores on resume; the menu
            // draws with a full-screen clip.
            clipRect = new int[]{0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight };
            BaseCanvas.instance.clipped = false;

            currentLayer.setDrawFlag(drawFlags, false);

            // pendingScreen must be set before setState(3), so that setState keeps the game layer
            // and builds the suspended-game menu.
            pendingScreen = currentLayer;
            GameScreen screen = ((GameScreen) pendingScreen);

            screen.hudBar.dirtyMark = 804003;

            setState((byte) 3);

            // resetMenu then gives the options focus with state 11.
            resetMenu();
        }
    }

    public void onKeyUp(int keyCode) {
        // Key releases reach only a running game; menu screens act on key presses alone.
        switch (state) {
        case 7:
        case 20:
            currentLayer.keyUp(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Performs key handling for this BaseCanvas
     */
    public void onKeyDown(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // The defaults are for a move to the right, a positive target and step; the left cases
        // negate both and fall through.
        int scrollDistanceTarget = scrollDistance;
        scrollDelta = scrollSpeedSmall;

        switch (state) {
        case 1:
            setState((byte) 2);
            break;

        case 2:
            setState((byte) 3);
            break;

        case 3:
        case 10:
            switch (gameAction) {
            case LEFT:
            case KEY_NUM4:
                // scroll -x, falls through
                scrollDistanceTarget = 0 - scrollDistance;
                scrollDelta = 0 - scrollSpeedSmall;
            case RIGHT:
            case KEY_NUM6:
                primaryScroll.setParam(1,
                        -32);
                primaryScroll.setParam(0,
                        BaseCanvas.screenWidth + 32);
                // Writing the target into parameter 10220220 starts the scroll that onFrame grows
                // and onActorEvent finishes. State 12 ignores keys until event 9 returns to state
                // 10.
                primaryScroll.setParam(10220220,
                        scrollDistanceTarget);

                state = 12;
                break;
            case FIRE:
            case KEY_NUM5:
                // FIRE on a button sets the buttons and tile to mode 1 and animates with 15;
                // onValueChanged answers index 15 from widget 14 with resetMenu, which focuses the
                // options.
                buttonsNode.setMode((byte) 1);
                tileNode.setMode((byte) 1);
                buttonsNode.animate((short) 24, (byte) 15);
                playSound(audioPoIndex, 1);

                state = 13;
                break;
            default:
                break;
            }
            // The corner marks hide only once a scroll or a selection has started.
            if (state != 12 && state != 13) {
                break;
            }
            cornerLayer.hide();
            break;

        case 4:
            // FIRE on help clears it and returns to the menu with the options focused.
            if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                updateCurrent();
                setState((byte) 3);
                resetMenu();
            }
            break;

        case 7:
        case 20:
            // In a game, key 0 or game action 17 suspends it; other keys go to the game screen.
            if (keyCode == KEY_NUM0 || gameAction == 17) {
                onTimeout();
            } else {
                currentLayer.keyDown(keyCode);
            }
            break;

        case 11:
            // The option strip works like the buttons, using state 17 for a scroll and 18 after
            // FIRE; onValueChanged answers index 18 from widget 16.
            switch (gameAction) {
            case LEFT:
            case KEY_NUM4:
                // scroll -x, falls through
                scrollDistanceTarget = 0 - scrollDistance;
                scrollDelta = 0 - scrollSpeedSmall;
            case RIGHT:
            case KEY_NUM6:
                optionsScroll.setParam(1,
                        -32);
                optionsScroll.setParam(0,
                        BaseCanvas.screenWidth + 32);
                optionsScroll.setParam(10220220,
                        scrollDistanceTarget);

                state = 17;
                break;
            case FIRE:
            case KEY_NUM5:
                optionsNode.setMode((byte) 1);
                optionsNode.animate((short) 24, (byte) 18);
                playSound(audioPoIndex, 1);

                state = 18;
                break;
            default:
                break;
            }
            // The options' corner marks hide whenever state has left 11.
            if (state != 11) {
                bottomLayer.hide();
            }
            break;

        default:
            break;
        }

    }

    // ------ public interface methods ------
    /**
     * Handles the splash screen timeouts.
     */
    public void onCommand(Widget w) {
        // Ids 1 and 2 are the splash layers' ids from setState; the chain 1 to 2 to 3 matches the
        // key presses in onKeyDown.
        switch (w.getId()) {
        case 1:
            setState((byte) 2);
            break;
        case 2:
            setState((byte) 3);
            break;
        default:
            break;
        }
    }

    public void onFrameChanged(Widget w, Drawable v) {
    }

    /**
     * Updates widget positions while scrolling.
     */
    public boolean onFrame(Widget w) {

        switch (w.getId()) {
        case 8:
            // scroll the help text
            if (isKeyDown(UP) || isKeyDown(KEY_NUM2)) {
                // Up moves the text down 2 pixels at a time but never lets its top go past Y 8;
                // down moves it up until its bottom reaches 16 above the screen bottom, which is
                // 192 on a 208-pixel screen.
                w.pos[1] += 2;
                if (w.pos[1] > 8) {
                    w.pos[1] = 8;
                }

            } else if (isKeyDown(DOWN) || isKeyDown(KEY_NUM8)) {
                w.pos[1] -= 2;
                if (w.getBottom() < getScreenHeight()
                        - 8 * 2) {
                    w.setBottom(getScreenHeight() - 8
                            * 2);
                }

            }

            return true;
        case 14:
            // Each frame adds scrollDelta but keeps a result only if it stays at least
            // scrollDistance from zero. With about 5.33 and a step of baseUnit / 4 (2), a right
            // move goes 5.33, 7.33, 9.33; once onActorEvent flips the step it falls to 7.33, 5.33
            // and holds, refusing 3.33. The vertical mover steps only while the horizontal value
            // is 0.
            if (state == 12) {
                int scroll = primaryScroll.getParam(10220220);
                int scroll2 = secondaryScroll.getParam(10220220);
                if (scroll != 0) {
                    if (scroll + scrollDelta >= scrollDistance || scroll
                            + scrollDelta <= -scrollDistance) {
                        primaryScroll.setParam(10220220, scroll
                                + scrollDelta);
                    }
                } else if (scroll2 != 0
                        && (scroll2 + scrollDelta >= scrollDistance || scroll2
                                + scrollDelta <= -scrollDistance)) {
                    secondaryScroll.setParam(10220220, scroll2
                            + scrollDelta);
                }
            }
            break;
        case 16:
            // The options scroll uses the same rule with a single mover.
            if (state == 17) {
                int scroll = optionsScroll.getParam(10220220);
                if (scroll != 0
                        && (scroll + scrollDelta >= scrollDistance || scroll
                                + scrollDelta <= -scrollDistance)) {
                    optionsScroll.setParam(10220220, scroll
                            + scrollDelta);
                }
            }
            break;
        case 19:
            // keep the selector under the button
            w.pos[0] = buttonsNode.pos[0] + offsetX;
            w.pos[1] = buttonsNode.pos[1] + offsetY;

            break;
        default:
            break;
        }

        return true;
    }

    public boolean canDismiss(Widget w) {
        return true;
    }

    public boolean onActorEvent(Widget w, int type, int event) {

        switch (state) {
        case 12:
            switch (event) {
            case 7: // transition to next frame
                // Event 7 is the frame change, where the step is reversed so the scroll slows back
                // toward scrollDistance.
                scrollDelta = 0 - scrollDelta;
                switch (type) {
                case 15:
                    // Parameter 3 picks the direction: negative advances columnIndex and sets
                    // parameter 1 to centerX, otherwise it steps back and sets parameter 0.
                    // columnIndex wraps within 0 to 2, so 2 advances to 0 and 0 steps back to 2.
                    if (primaryScroll.getParam(3) < 0) {
                        primaryScroll.setParam(1,
                                centerX);
                        if (++columnIndex == 3) {
                            columnIndex = 0;
                        }
                    } else {
                        primaryScroll.setParam(0,
                                centerX);
                        if (--columnIndex < 0) {
                            columnIndex = 2;
                        }
                    }
                    primaryScroll.setParam(4, 9);

                    break;
                case 16:
                    if (secondaryScroll.getParam(3) < 0) {
                        secondaryScroll.setParam(1,
                                buttonRestY);
                        // rowIndex returns to 0 in both directions, so selectedIndex equals
                        // columnIndex, one of 0, 1 and 2.
                        if (++rowIndex == 1) {
                            rowIndex = 0;
                        }
                    } else {
                        secondaryScroll.setParam(0,
                                buttonRestY);
                        if (--rowIndex < 0) {
                            rowIndex = 0;
                        }
                    }
                    secondaryScroll.setParam(4, 9);

                    break;
                default:
                    break;
                }

                // The buttons and the tile show this level, and createScreen, getTitle,
                // isLevelUnlocked and savedValues are all indexed by it.
                selectedIndex = columnIndex + rowIndex * 3;

                buttonGroup.setIndex(selectedIndex);
                tileGroup.setIndex(selectedIndex);

                break;
            case 9: // enter menu
                // Event 9 ends the scroll: state goes back to 10, both movers get the rest values
                // setState gave them, and the corner marks show again.
                state = 10;
                primaryScroll.setParam(3, 0);

                primaryScroll.setParam(1,
                        -32);
                primaryScroll.setParam(0,
                        BaseCanvas.screenWidth + 32);

                primaryScroll.setParam(4, 7);

                secondaryScroll.setParam(3, 0);

                secondaryScroll.setParam(1,
                        -44);
                secondaryScroll.setParam(0,
                        BaseCanvas.screenHeight + 44);
                secondaryScroll.setParam(4, 7);

                cornerLayer.show();
                cornerLayer.setMode((byte) 6);
                break;
            default:
                break;
            }

            break;
        case 17:
            switch (event) {
            case 7: // transition to next frame
                scrollDelta = 0 - scrollDelta;
                switch (type) {
                case 15:
                    if (optionsScroll.getParam(3) < 0) {
                        optionsScroll.setParam(1,
                                optionsX);
                        // optionIndex wraps over optionCount: with 5 frames, 4 advances to 0 and 0
                        // steps back to 4, so optionCount must come from the latest buildOptions.
                        if (++optionIndex == optionCount) {
                            optionIndex = 0;
                        }
                    } else {
                        optionsScroll.setParam(0,
                                optionsX);
                        if (--optionIndex < 0) {
                            optionIndex = optionCount - 1;
                        }
                    }
                    optionsScroll.setParam(4, 9);

                    break;
                default:
                    break;
                }
                optionsGroup.setIndex(optionIndex);
                break;
            case 9: // enter menu
                // Event 9 ends the options scroll, returning to state 11 and showing their corner
                // marks.
                state = 11;

                optionsScroll.setParam(3, 0);

                optionsScroll.setParam(1,
                        -32);
                optionsScroll.setParam(0,
                        BaseCanvas.screenWidth + 32);

                optionsScroll.setParam(4, 7);

                bottomLayer.show();
                bottomLayer.setMode((byte) 6);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Handle menu button events
     * 
     * @param index
     *            index of the value attributed to the triggering View
     */
    public void onValueChanged(Widget w, int index) {
        switch (w.getId()) {
        case 14:
            switch (index) {
            case 15:
                resetMenu();
                break;
            default:
                break;
            }
            break;

        case 16:
            switch (index) {
            case 18:
                Paintable selected = optionsGroup.getCurrent();
                // This local shadows the selectedIndex field, so the chosen level is left
                // unchanged. If no frame matches, the loop stops at 7 and the default case does
                // nothing.
                int selectedIndex;
                // The option frames shown vary with pendingScreen, the unlock check and the
                // muted flag. The selected frame is therefore matched by identity against
                // optionItems, and that index picks the action, not its position in optionsGroup.
                for (selectedIndex = 0;selectedIndex < optionItems.length
                        && optionItems[selectedIndex] != selected; selectedIndex ++);

                switch (selectedIndex) {
                case 0:
                    // Frame 0 is offered only with no game suspended, and it starts a game with
                    // buildContent alone.
                    setState((byte) 7);
                    break;
                case 1:
                    // Frame 1 starts a game through state 20, which tries loadResources, or
                    // resumes the suspended one.
                    if (pendingScreen == null) {
                        setState((byte) 20);
                    } else {
                        setState((byte) 7);
                    }
                    break;
                case 2: // help
                    setState((byte) 4);
                    break;
                case 3:
                    // Frame 3 is shown while muted. Unmuting swaps it in place for frame 6, so the
                    // strip shows the new setting without a rebuild, then returns focus to the
                    // options, saves the flag and plays audioPoIndex.
                    muted = false;
                    optionsGroup.getFrames()[optionsGroup.getIndex()] = optionItems[6];
                    optionsNode.setMode((byte) 0);
                    state = 11;

                    bottomLayer.show();
                    bottomLayer.setMode((byte) 6);
                    saveProgress();
                    playSound(audioPoIndex, 1);
                    break;
                case 4:
                    // With a game suspended, frame 4 records its score and releases and resets the
                    // game; setState then sees no pendingScreen and builds the buttons again.
                    // Without a game, it hands focus back to the buttons in state 10.
                    if (pendingScreen != null) {
                        updateBest(((GameScreen) pendingScreen).getScore());
                        ((GameScreen) pendingScreen).releaseResources();
                        pendingScreen.reset();
                        pendingScreen = null;

                        setState((byte) 3);

                    } else {
                    optionIndex = 0;

                    optionsNode.reset();
                    state = 10;

                    cornerLayer.show();
                    cornerLayer.setMode((byte) 6);
                    }
                    break;
                case 5: // exit
                    // With a game suspended, frame 5 ends it the same way and then focuses the
                    // options; without a game it stops the application.
                    if (pendingScreen != null) {
                        updateBest(((GameScreen) pendingScreen).getScore());
                        ((GameScreen) pendingScreen).releaseResources();
                        pendingScreen.reset();
                        pendingScreen = null;
                        setState((byte) 3);

                        resetMenu();

                    } else {
                    stop();
                    }
                    break;
                case 6:
                    // Frame 6 is shown while sound is on; muting swaps it for frame 3 and saves,
                    // playing no sound.
                    muted = true;
                    optionsGroup.getFrames()[optionsGroup.getIndex()] = optionItems[3];
                    optionsNode.setMode((byte) 0);
                    state = 11;

                    bottomLayer.show();
                    bottomLayer.setMode((byte) 6);

                    saveProgress();
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the options with the first frame selected and gives them focus, putting the button
     * and tile widgets in mode 0. It needs the bottomLayer that setState(3) creates.
     */
    public void resetMenu() {

        optionIndex = 0;
        buildOptions();

        // deactivate menu elements
        if (buttonsNode != null) {
            buttonsNode.setMode((byte) 0);
            cornerLayer.hide();
        }
        if (tileNode != null) {
            tileNode.setMode((byte) 0);
        }
        bottomLayer.show();
        bottomLayer.setMode((byte) 6);

        state = 11;
    }

    public static InputStream openResource(String path) {
        // The path resolves through the running canvas's class, so a path starting with / is
        // looked up from the root of the application's resources.
        return BaseCanvas.instance.getClass().getResourceAsStream(path);
    }

    public String getProperty(final String key) {
        final String path = "/properties.txt";

        // The file holds pairs of modified UTF strings, a key and then its value, ended by an
        // empty key; a missing key returns null, which ends the help-line loop in setState.
        if (properties == null) {
            properties = new Hashtable();
            DataInputStream in = new DataInputStream(openResource(path));

            try {
                while (true) {
                    String k = in.readUTF();

                    if (k.length() == 0) {
                        break;
                    }

                    properties.put(k, in.readUTF());
                }
                in.close();
            }

            catch (Exception e) {
                // A read error returns null for this call.
                return null;
            }

        }
        return (String) properties.get(key);
    }

    public int getPlatformId() {
        return 14;
    }

    public static void playSound(int indexId, int soundType) {
        BaseCanvas.soundPlayer.play(indexId, soundType);
    }

    /**
     * Creates the sound player; each effect plays once.
     */
    public SoundPlayer createSoundPlayer() {
        MediaSoundPlayer player = new MediaSoundPlayer(this);
        player.setLoopCount(1);
        return player;
    }

    public void onViewChanged(int w, int h) {

    }

    /**
     * Returns the index of the selected button.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public abstract GameScreen createScreen(final int level);

    public abstract String getTitle(final int level);

    public abstract boolean isLevelUnlocked(final int level);

    public boolean updateBest(final int bestScore) {
        // Only a strictly higher score for the current level is stored and saved: with 120 stored,
        // a score of 120 returns false. It returns true when the value rose, whatever saveProgress
        // returns.
        if (savedValues[selectedIndex] < bestScore) {
            savedValues[selectedIndex] = bestScore;
            saveProgress();
            return true;
        }
        return false;
    }

    /**
     * The record layout is three ints followed by a boolean, matching saveProgress. If the store
     * is missing (it is opened without create) or unreadable, the scores stay at zero and
     * muted keeps its prior value.
     */
    public void loadProgress() {
        RecordStore recordStore = null;
        // The fresh array starts at zero, so scores not read from the store stay zero.
        savedValues = new int[3];
        try {
            recordStore = RecordStore.openRecordStore("save_game", false);
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            // Only the first record enumerated is read; saveProgress keeps at most one.
            byte[] recData = recordStore.getRecord(re.nextRecordId());
            // values
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(
                    recData));
            for (int i = 0; i < 3; i++) {
                savedValues[i] = ds.readInt();
            }
            muted = ds.readBoolean();

            // close
            recordStore.closeRecordStore();
            ds.close();
            recordStore = null;
            re = null;
            recData = null;
            ds = null;
            System.gc();
        } catch (Exception e) {
        }
        // Closes the store when an exception struck after it was opened.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }

        }
    }

    public boolean saveProgress() {
        RecordStore recordStore = null;
        try {
            // Writes three ints and the flag, 13 bytes, deletes every existing record and adds the
            // new one, so the store holds one record. It returns false after any exception,
            // closing the store if it is open.
            recordStore = RecordStore.openRecordStore("save_game", true);
            // values
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            for (int i = 0; i < 3; i++) {
                ds.writeInt(savedValues[i]);
            }
            ds.writeBoolean(muted);
            // close up
            ds.close();
            byte[] data = bs.toByteArray();

            // purge old recs
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            while (re.hasNextElement()) {
                recordStore.deleteRecord(re.nextRecordId());
            }
            // save
            recordStore.addRecord(data, 0, data.length);

            // close
            bs.close();
            recordStore.closeRecordStore();
            recordStore = null;

            return true;
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }

            }
        }
        return false;
    }

    // transform

    public static final int scaleUp(int value) {
        // Converts a whole number to fixed point, scales it through scaleDown and converts it
        // back; when pixelScale equals fixedUnit, both methods return their input unchanged.
        if (MenuScreen.pixelScale == BaseCanvas.fixedUnit) {
            return value;
        }
        return BaseCanvas.fromFixed(scaleDown(BaseCanvas.toFixed(value)));
    }

    /**
     * Scales a fixed point value by pixelScale.
     */
    public static final int scaleDown(final int z) {
        if (MenuScreen.pixelScale == BaseCanvas.fixedUnit) {
            return z;
        }
        return BaseCanvas.fixedMul(z, pixelScale);
    }

}
