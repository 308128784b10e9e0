/*
 * Runs a three-reel slot machine on a canvas game screen. keyDown takes key presses that start
 * spins, choose nudges and bank wins, and onFrame animates the reels from elapsed time and settles
 * each result. setState ties the two together through a small integer state machine: 0 waits for a
 * spin, 1 spins, 2 waits for a nudge choice, 3 and 4 nudge one reel either way, and 5 ends the
 * game. Each reel position is a pixel offset in 0..143, made of nine 16-pixel symbols. The symbol
 * in a reel's second cell drives the lamps, payouts, holds and nudges. Blinking buttons share one
 * refresh queue, and score, credits and reel positions are saved as a comma-separated string.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SlotMachineScreen hosts the logic for the Slot Machine game, including
 * the Payouts menu.
 */
public class SlotMachineScreen extends GameScreen implements Paintable {

	/**
	 * Set from pendingWin on the first win of a streak; setAutoMode adds it to pendingWin on each
	 * later win while a win is still pending.
	 */
	private int streakBase;

	private static final int margin = BaseCanvas.toFixed(2);
	/** Horizontal pixel offset to centre the game panel on wide screens. */
	private static final int offsetX = Math.max(0, BaseCanvas.screenWidth - p(128)) / 2;
	private static final int titleY = p(101);
	private static final int reelWidthX = p(94);
	private static final int creditsY = p(99);
	private static final int panelY = p(108);
	private static final int spinPeriod = BaseCanvas.toFixed(100);
	private static final int reelSlotX = p(60);
	private static final int reelSlotW = p(60);
	private static final int lineY = p(24);
	private static final int lineHeight = p(12);
	private static final int buttonY = p(95);
	private static final int payoutX = p(41);
	/** X offset of the 2-of-a-kind payout icons (scaled pixels). */
	private static final int gapX = p(8);
	/** X offset of the 2-of-a-kind payout label (scaled pixels). */
	private static final int payoutTextX = p(38);
	/** X offset of the 3-of-a-kind payout icons (scaled pixels). */
	private static final int payoutTextX2 = p(60);
	/** X offset of the 3-of-a-kind payout label (scaled pixels). */
	private static final int payoutTextX3 = p(100);

	/**
	 * Indexed by symbol. winAmount pays twice the entry when reels 0 and 1 match and three times
	 * when all three match, so symbol 3 pays 70 or 105.
	 */
	private static final int[] payoutMultipliers = { 5, 10, 25, 35, 20, 15, 20, 40, 30 };

	/** Current game state machine state. */
	private int state;

	/**
	 * Together with betDownButton, shows pendingWin split by setBetDisplay into value/100 and
	 * value%100.
	 */
	private Counter betUpButton;
	private Counter betDownButton;
	/**
	 * Shows the number of nudges left while in state 2.
	 */
	private Counter spinButton;
	/**
	 * Together with winDownButton, shows credits split the same way through setWinDisplay.
	 */
	private Counter winUpButton;
	private Counter winDownButton;
	/**
	 * Shows winStreak while a win is pending.
	 */
	private Counter autoButton;

	/** Symbol widgets for each reel (3 reels x 4 visible cells). */
	private Widget[][] reelCells;
	/**
	 * One widget per reel, indexed like the reels; each joins the refresh queue and blinks while
	 * its action is on offer.
	 */
	private Widget[] holdButtons;
	private Widget[] nudgeButtons;
	private Widget[] stopButtons;
	/**
	 * Nine lamps in a 3x3 grid, with lamp n at column n%3 and row n/3; lamp n is lit while any
	 * reel shows symbol n.
	 */
	private Widget[] lightCells;
	/**
	 * The first refreshCount entries blink every frame; the 15 slots hold the 13 distinct widgets
	 * ever queued (three hold, three nudge, three stop, plus start, spin, auto and cancel).
	 */
	private Widget[] refreshQueue;
	/**
	 * Payout table overlay, added as sprites only while menuOpen; 65 entries = background and
	 * title, plus nine rows of two icons, a label, three icons and a label.
	 */
	private Widget[] menuCells;
	private Widget startButton;
	private Widget cancelButton;
	/**
	 * Swapped between blankSprite and winSprite as setAutoMode turns off and on.
	 */
	private Widget panelBackground;
	private Drawable[] symbolSprites;
	private Drawable blankSprite;
	private Drawable winSprite;

	/**
	 * True marks a reel that turns in the current or next spin; stopReel clears it when the reel
	 * lands.
	 */
	private boolean[] holdFlags;
	/**
	 * Mirrors lamp visibility so countWinLines can test the grid.
	 */
	private boolean[] lightFlags;

	/**
	 * Set when countWinLines reports bit 1; while it is set, keys 1..3 pick reels to keep still.
	 */
	private boolean holding;
	/**
	 * Set when countWinLines reports bit 2; nudge and stop buttons blink while it is set.
	 */
	private boolean nudging;
	/**
	 * True while a win is pending; spins are then free, and each further win raises pendingWin by
	 * streakBase.
	 */
	private boolean autoMode;
	private boolean menuOpen;

	/**
	 * Start time of the current spin or nudge; positions are computed from the time elapsed since
	 * it.
	 */
	private long spinStartTime;

	/**
	 * Pixel offsets in 0..143 per reel; dividing by 16 gives the scoring symbol.
	 */
	private int[] reelPositions;
	/**
	 * Symbol each reel must show before it may stop, chosen by pickTargets.
	 */
	private int[] reelTargets;
	/**
	 * Positions captured when a spin or nudge starts; each frame adds the elapsed offset to these,
	 * so the result depends only on time.
	 */
	private int[] reelStartPositions;

	/**
	 * Spin offset from the previous frame; crossing a 16-pixel boundary triggers the image refresh
	 * and the stop check.
	 */
	private int lastPosition;
	/**
	 * Amount waiting to be banked with '#'; it is lost when a later spin ends with no win, hold or
	 * nudge.
	 */
	private int pendingWin;
	/**
	 * Reel whose target is checked next; reels stop in ascending index order.
	 */
	private int activeReel;
	private int winStreak;
	private int selectedReel;
	/**
	 * Nudges left, set by pickNudgeCount and decremented after each completed nudge.
	 */
	private int nudgeCount;
	/**
	 * Each paid spin costs 20; a losing result with fewer than 20 left moves to state 5.
	 */
	private int credits = 100;
	private int refreshCount;
	/**
	 * Its parity decides whether queued widgets are hidden or shown this frame.
	 */
	private int frameCounter;

	/**
	 * Audio ids filled by setupScreen; they stay -1 until it runs.
	 */
	public static int soundJackpot = -1;
	public static int soundTing = -1;
	public static int soundWin = -1;
	public static int soundFoul = -1;
	public static int soundPop = -1;
	public static int soundPing = -1;

	/**
	 * Creates a new SlotMachineScreen.
	 *
	 * @param menu the owning MenuScreen
	 */
	public SlotMachineScreen(MenuScreen menu) {
		super(menu);
		listener = this;
		livesText.hide();
		livesGauge.hide();
		setBackground(BaseCanvas.BLACK);
	}

	/**
	 * Starts a fresh game: constructs the layout from the slots sprite sheet,
	 * sets the score and primes the state to the initial (waiting for spin) state.
	 */
	public void buildContent() {
		// A failed image load leaves tiles null, which buildLayout accepts; the score starts at
		// 100, the same as the starting credits.
		Image tiles = null;
		try { tiles = BaseCanvas.loadImage("slots.png"); } catch (Exception e) { }
		buildLayout(tiles);
		setScore(100);
		// With no mode active, this saves the fresh game and marks every reel to spin.
		setState(0);
	}

	/**
	 * Loads the slots sprite sheet, builds the UI layout and restores the saved
	 * score, credits and reel positions from persistent storage.
	 */
	public void loadResources() throws Exception {
		// A failed load is ignored here as in buildContent.
		Image tiles = null;
		try { tiles = BaseCanvas.loadImage("slots.png"); } catch (Exception e) { }
		buildLayout(tiles);
		String data;
		{
			// Reads the stream in chunks of whatever available() reports, until it reports zero,
			// and appends each chunk as text.
			InputStream is = loadData();
			StringBuffer sb = new StringBuffer();
			int available;
			while ((available = is.available()) != 0) {
				byte[] buf = new byte[available];
				is.read(buf);
				sb.append(new String(buf));
			}
			is.close();
			data = sb.toString();
		}
		// Parses the "score,credits,p0,p1,p2" string that saveState writes; "100,80,32,0,128"
		// gives score 100, credits 80 and reel symbols 2, 0 and 8. A missing comma or a non-number
		// throws out of this method.
		int pos = 0;
		int index = data.indexOf(',');

		setScore(Integer.parseInt(data.substring(0, index)));
		pos = index + 1;
		index = data.indexOf(',', pos);
		credits = Integer.parseInt(data.substring(pos, index));
		pos = index + 1;
		setWinDisplay(credits);
		index = data.indexOf(',', pos);
		reelPositions[0] = Integer.parseInt(data.substring(pos, index));
		pos = index + 1;
		index = data.indexOf(',', pos);
		reelPositions[1] = Integer.parseInt(data.substring(pos, index));
		reelPositions[2] = Integer.parseInt(data.substring(index + 1));

		// Positions must be restored first; otherwise the reels keep showing the zero positions
		// set by buildLayout.
		updateReelOffsets();
		updateReelImages();

		setState(0);
	}

	/** Chooses the symbol each reel will stop on for the next spin. */
	private void pickTargets() {
		// For n 26 and 27, reels 0 and 1 get one symbol and reel 2 keeps its previous target; 28
		// makes all three alike; 29 puts reels 1 and 2 one or three symbols either side of reel 0,
		// e.g. symbol 8 gives 8, 0, 7 and symbol 4 gives 4, 7, 1.
		int n = BaseCanvas.randomBelow(30);
		if (n > 25) {
			int symbol = BaseCanvas.randomBelow(9);
			reelTargets[0] = symbol;
			if (n < 28) reelTargets[1] = symbol;
			else if (n == 28) { reelTargets[1] = symbol; reelTargets[2] = symbol; }
			else if (n == 29) {
				if (BaseCanvas.randomBelow(2) == 1) {
					reelTargets[1] = wrapIndex(symbol + 1, 9);
					reelTargets[2] = wrapIndex(symbol - 1, 9);
				}
				else {
					reelTargets[1] = wrapIndex(symbol + 3, 9);
					reelTargets[2] = wrapIndex(symbol - 3, 9);
				}
			}
		} else {
			// n 25 forces 4, 0, 8 or 4, 2, 6, which light a diagonal of the lamp grid; lower n
			// picks each reel independently.
			if (n == 25) {
				reelTargets[0] = 4;
				if (BaseCanvas.randomBelow(2) == 1) {
					reelTargets[1] = 0;
					reelTargets[2] = 8;
				} else {
					reelTargets[1] = 2;
					reelTargets[2] = 6;
				}
			} else {
				reelTargets[0] = BaseCanvas.randomBelow(9);
				reelTargets[1] = BaseCanvas.randomBelow(9);
				reelTargets[2] = BaseCanvas.randomBelow(9);
			}
		}
	}

	/**
	 * Marks all three reels to turn on the next spin.
	 */
	private void holdAllReels() {
		int n = 3;
		while (--n >= 0) {
			holdFlags[n] = true;
		}
	}

	/**
	 * Entry actions run while state still holds the old value, which is replaced only at the end;
	 * case 2 uses this to tell a stop after a spin from the end of a nudge.
	 */
	private void setState(int newState) {
		switch(newState) {
			case 0:
				// Saves only when no hold, nudge or pending win is active; a failed save is
				// printed and play continues.
				if (!(holding || nudging || autoMode)) {
					try { saveState(); } catch (Exception ex) { ex.printStackTrace(); }
				}
				// With every flag set, all reels turn on the next spin unless keys 1..3 clear some
				// while holding.
				holdAllReels();
				queueRefresh(startButton);
				break;
			case 1:
				{
				// Clearing nudging first also zeroes and stops the nudge counter display.
				setNudging(false);
				pickTargets();
				clearLightCells();
				// Stops the hold buttons blinking and leaves them shown.
				int n = 3;
				while (--n >= 0) {
					dequeueRefresh(holdButtons[n]);
				}
				// The lowest flagged reel is checked for its target first; reel 0 is used if no
				// flag is set.
				activeReel = firstUnheldReel();
				if (activeReel==-1) activeReel = 0;
				// Snapshot of time and positions so onFrame can derive every position from elapsed
				// time alone.
				spinStartTime = System.currentTimeMillis();
				n = 3;
				while (--n >= 0) {
					reelStartPositions[n] = reelPositions[n];
				}
				// nudging was cleared above, so only autoMode waives the 20-credit charge; 100
				// credits become 80.
				if (!(nudging || autoMode)) {
					credits -= 20;
					setWinDisplay(credits);
				}
				break;
				}
			case 2:
				// After a spin (not a nudge), start blinks and all reels are flagged, so '*' spins
				// every reel instead of nudging.
				if ((state != 3) && (state != 4)) {
					queueRefresh(startButton);
					holdAllReels();
				}
				spinButton.setValue(nudgeCount);
				queueRefresh(spinButton);
				break;
			case 3:
			case 4:
				// Each nudge restarts the clock and records the selected reel's starting position.
				spinStartTime = System.currentTimeMillis();
				reelStartPositions[selectedReel] = reelPositions[selectedReel];
				break;
			case 5:
				MenuScreen.playSound(soundFoul, 1);
				gameOver();
				break;
		}
		state = newState;
	}

	/**
	 * Returns the lowest reel whose flag is set (one still to turn), or -1 when all flags are
	 * clear.
	 */
	private int firstUnheldReel() {
		int reel;
		for (reel = 0; reel < 3; ++reel) {
			if (holdFlags[reel]) return reel;
		}
		return -1;
	}

	public void updateContent() {
		hudBar.dirtyMark = 0x0C44A3;
	}

	/**
	 * Constructs the full slot machine UI: reel cells, light cells,
	 * hold/nudge/stop buttons, HUD counters, and the payout table widgets.
	 *
	 * @param tiles the slots sprite sheet, may be null
	 */
	public void buildLayout(Image tiles) {
		int n1;
		int n2;
		int n3;
		int n4;
		int n5;
		BaseCanvas.initCosTable();
		// Must come first: it creates symbolSprites, used by updateReelImages, and the lightCells
		// array filled below.
		loadSprites(tiles);
		// Four cells per reel, showing symbols top-1 to top+2 as set in updateReelImages.
		reelCells = new Widget[3][];
		n1 = 3;
		while (--n1 >= 0) {
			reelCells[n1] = new Widget[4];
			n2 = 4;
			while (--n2 >= 0) {
				Widget widget = new Widget();
				reelCells[n1][n2] = widget;
				addSprite(widget);
			}
		}
		// Adds this screen as a drawable, so paint draws the cabinet frame.
		addSprite(new Widget(new Drawable(this)));
		// Positions start at zero, so every reel scores symbol 0 until loadResources restores
		// saved positions.
		reelPositions = new int[3];
		reelTargets = new int[3];
		updateReelImages();
		updateReelOffsets();
		reelStartPositions = new int[3];
		holdFlags = new boolean[3];
		holdButtons = new Widget[3];
		nudgeButtons = new Widget[3];
		stopButtons = new Widget[3];
		addSprite(new Widget(offsetX + reelSlotX, reelSlotW, new Drawable(tiles, 0, p(32), p(116), p(120), 1)));
		n3 = 9;
		while (--n3 >= 0) {
			// Lamp n3 sits at column n3%3 and row n3/3 in 10-pixel steps, uses the 8x8 tile at
			// sheet x 8*n3, y 16, and starts hidden.
			Widget widget = new Widget(offsetX + p(85 + n3 % 3 * 10), 0 + p(31 + n3 / 3 * 10), new Drawable(tiles, p(8 * n3), p(16), p(8), p(8), 1));
			lightCells[n3] = widget;
			widget.hide();
			addSprite(widget);
		}
		n4 = 3;
		while (--n4 >= 0) {
			// Each reel's hold, nudge and stop buttons share one column; columns are 24 pixels
			// apart, the same spacing updateReelOffsets uses for reels.
			n5 = offsetX + p(18 + n4 * 24);
			addSprite(holdButtons[n4] = new Widget(n5, 0 + p(86), new Drawable(tiles, p(4 + n4 * 24), p(232), p(24), p(12), 1)));
			addSprite(nudgeButtons[n4] = new Widget(n5, 0 + p(98), new Drawable(tiles, p(4 + n4 * 24), p(244), p(24), p(12), 1)));
			addSprite(stopButtons[n4] = new Widget(n5, 0 + p(110), new Drawable(tiles, p(4 + n4 * 24), p(256), p(24), p(12), 1)));
		}
		addSprite(startButton = new Widget(offsetX + p(98), 0 + p(88), new Drawable(tiles, p(80), p(232), p(32), p(16), 1)));
		addSprite(cancelButton = new Widget(offsetX + p(98), 0 + p(108), new Drawable(tiles, p(80), p(252), p(32), p(16), 1)));
		panelBackground = new Widget(offsetX + p(99), 0 + p(86), blankSprite);
		addSprite(panelBackground);
		Image menuItems = null;
		try { menuItems = BaseCanvas.loadImage("menu_items.png"); } catch (Exception ex) { ex.printStackTrace(); }
		// Ten digit frames from menu_items.png, shared by every counter.
		Drawable digitFrames = new Drawable(menuItems, MenuScreen.scaleUp(24), 0, MenuScreen.scaleUp(4), MenuScreen.scaleUp(6), 10);
		// Each money display is a 3-digit counter for value/100 next to a 2-digit counter for
		// value%100.
		betUpButton = new Counter(offsetX + p(17), 0 + p(13), 3, digitFrames);
		betDownButton = new Counter(offsetX + p(33), 0 + p(13), 2, digitFrames);
		betUpButton.setAlign(1);
		betUpButton.setVAlign(1);
		betDownButton.setWrap(1);
		addSprite(betUpButton);
		addSprite(betDownButton);
		winUpButton = new Counter(offsetX + p(85), 0 + p(13), 3, digitFrames);
		winDownButton = new Counter(offsetX + p(101), 0 + p(13), 2, digitFrames);
		winUpButton.setAlign(1);
		winUpButton.setVAlign(1);
		winDownButton.setWrap(1);
		setWinDisplay(credits);
		addSprite(winUpButton);
		addSprite(winDownButton);
		spinButton = new Counter(offsetX + p(57), 0 + p(13), 2, digitFrames);
		spinButton.setVAlign(1);
		spinButton.setAlign(1);
		addSprite(spinButton);
		autoButton = new Counter(offsetX + p(98), 0 + p(66), 2, digitFrames);
		autoButton.setVAlign(1);
		autoButton.setWrap(1);
		addSprite(autoButton);
		lightFlags = new boolean[9];
		refreshQueue = new Widget[15];
		menuCells = new Widget[65];

		// n1 now indexes menuCells and reaches 65 after the last row.
		n1 = 0;
		menuCells[n1++] = new Widget(new Drawable(new ColorFill(offsetX, 0, p(120), p(120))));
		menuCells[n1++] = new Widget(offsetX + p(60), 0 + p(9), new Drawable(new TextLabel(game.getProperty("M_SLOTS_PAYOUTS_TITLE"))));
		n2 = 0;
		while (n2 < 9) {
			Drawable icon = lightCells[n2].getSprite();
			// Rows are 14 pixels apart starting at 14; labels sit 4 pixels below their icons.
			int itemY = 0 + p(14 * (n2+1));
			int textY = itemY + p(4);
			n3 = 0;
			while (n3 < 2) {
				menuCells[n1++] = new Widget(offsetX + gapX + p(10 * n3), itemY, icon);
				n3++;
			}
			// For symbol 0, multiplier 5 gives "£0.10" next to two icons and "£0.15" next to
			// three.
			TextLabel text = new TextLabel(formatCredits(2 * payoutMultipliers[n2]));
			text.setFont(defaultFont);
			menuCells[n1++] = new Widget(offsetX + payoutTextX, textY, new Drawable(text));
			n3 = 0;
			while (n3 < 3) {
				menuCells[n1++] = new Widget(offsetX + payoutTextX2 + p(10 * n3), itemY, icon);
				n3++;
			}
			text = new TextLabel(formatCredits(3 * payoutMultipliers[n2]));
			text.setFont(defaultFont);
			menuCells[n1++] = new Widget(offsetX + payoutTextX3, textY, new Drawable(text));
			++n2;
		}
	}

	/**
	 * Java's remainder keeps the sign of the dividend, so negatives are shifted up: wrapIndex(-1,
	 * 9) is -1 + 9 = 8. limit must be positive.
	 */
	private int wrapIndex(int n, int limit) {
		int i = n % limit;
		if (i>=0) return i;
		return limit + i;
	}

	/**
	 * position/16 is the symbol in cell 1; cells 0..3 get symbols top-1..top+2, wrapped, so
	 * position 0 shows 8, 0, 1, 2.
	 */
	private void updateReelImages() {
		for (int reel = 3; --reel >= 0;) {
			int top = reelPositions[reel] / 16;
			for (int slot = 4; --slot >= 0;) {
				int symbol = wrapIndex(slot - 1 + top, 9);
				reelCells[reel][slot].setSprite(symbolSprites[symbol]);
			}
		}
	}

	/**
	 * Lifts each cell by position%16, so reels scroll smoothly between symbol changes; position 40
	 * lifts the cells 8 pixels, putting cell 0 at y 24 before scaling.
	 */
	private void updateReelOffsets() {
		for (int reel = 3; --reel >= 0;) {
			for (int slot = 4; --slot >= 0;) {
				Widget widget = reelCells[reel][slot];
				widget.position[0] = offsetX + p(18 + reel * 24);
				int offset = reelPositions[reel] % 16;
				widget.position[1] = 0 + p(32 + slot * 16 - offset);
			}
		}
	}

	/**
	 * Nine 16x16 symbols run in a row from the sheet origin; symbol index i matches
	 * payoutMultipliers[i] and lamp i.
	 */
	private void loadSprites(Image image) {
		int x = 0;
		int y = 0;
		int w = p(16);
		int h = p(16);
		symbolSprites = new Drawable[9];
		lightCells = new Widget[9];
		for (int i = 0; i < 9; ++i) {
			symbolSprites[i] = new Drawable(image, x, y, w, h, 1);
			x += w;
		}
		blankSprite = new Drawable(image, p(28), p(24), p(16), p(8), 1);
		winSprite = new Drawable(image, p(52), p(24), p(28), p(8), 1);
	}

	/**
	 * Splits an amount into value/100 and value%100, e.g. 210 becomes 2 and 10.
	 */
	private void setBetDisplay(int value) {
		betUpButton.setValue(value / 100);
		betDownButton.setValue(value % 100);
	}

	private void setWinDisplay(int value) {
		winUpButton.setValue(value / 100);
		winDownButton.setValue(value % 100);
	}

	public void keyDown(int keyCode) {
		int gameAction = this.game.getGameAction(keyCode);
		// Either of two game actions toggles the payout table; while it is open, every other key
		// is ignored.
		if ((gameAction == 15) || (gameAction == 17)) {
			menuOpen = ! menuOpen;
			for (int i = 0; i < menuCells.length; ++i) {
				if (menuOpen)
					addSprite(menuCells[i]);
				else
					removeSprite(menuCells[i]);
			}
		}
		if (menuOpen) return;
		// Keys '1'..'3' (codes 49..51) clear a reel's flag so it stays put on the next spin. If
		// all three are cleared, all are set again, so at least one reel always spins. While the
		// reels turn (state 1) the flags say which are still turning, so the keys wait.
		if (holding && state != 1) {
			int reel = -1;
			if (keyCode == Canvas.KEY_NUM1) reel = 0;
			else if (keyCode == Canvas.KEY_NUM2) reel = 1;
			else if (keyCode == Canvas.KEY_NUM3) reel = 2;
			if (reel != -1) {
				dequeueRefresh(holdButtons[reel]);
				holdFlags[reel] = false;
				MenuScreen.playSound(soundPing, 1);
			}
			if (firstUnheldReel() == -1) {
				int n = 3;
				while (--n >= 0) {
					queueRefresh(holdButtons[n]);
					holdFlags[n] = true;
				}
			}
		}
		switch (state) {
			case 0:
				// With a win pending, '*' spins again at no cost and '#' banks the win.
				if (autoMode) {
					if (keyCode == Canvas.KEY_STAR) {
						setState(1);
						MenuScreen.playSound(soundPop, 1);
					}
					else if (keyCode == Canvas.KEY_POUND) {
						// Adds pendingWin to credits, raises the score to credits if higher, and
						// clears every mode so the final setState(0) saves.
						credits += pendingWin;
						setWinDisplay(credits);
						setScore(Math.max(getScore(), credits));
						pendingWin = 0;
						setBetDisplay(0);
						setHolding(false);
						setNudging(false);
						setAutoMode(false);
						setState(0);
						MenuScreen.playSound(soundJackpot, 1);
					}
				} else if (keyCode == Canvas.KEY_STAR) {
					// Stops the start button blinking and leaves it shown.
					dequeueRefresh(startButton);
					setState(1);
					MenuScreen.playSound(soundPop, 1);
				}
				break;
			case 2:
				// Keys 4..6 nudge reels 0..2 through state 3 (positive offset), keys 7..9 through
				// state 4 (negative offset); '*' gives up the remaining nudges and spins.
				if (keyCode == Canvas.KEY_NUM4) {
					selectedReel = 0;
					setState(3);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_NUM5) {
					selectedReel = 1;
					setState(3);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_NUM6) {
					selectedReel = 2;
					setState(3);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_NUM7) {
					selectedReel = 0;
					setState(4);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_NUM8) {
					selectedReel = 1;
					setState(4);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_NUM9) {
					selectedReel = 2;
					setState(4);
					MenuScreen.playSound(soundTing, 1);
				} else if (keyCode == Canvas.KEY_STAR) {
					dequeueRefresh(startButton);
					setState(1);
					MenuScreen.playSound(soundTing, 1);
				}
				break;
		}
	}

	/**
	 * Per-frame update when called with this screen.
	 *
	 * In state 1 (spinning) the reels advance with elapsed time until each
	 * reaches its target symbol. In states 3/4 the selected reel nudges one
	 * symbol up/down. Wins are evaluated once the reels stop, and the queued
	 * widgets are blinked.
	 */
	public boolean onFrame(Widget widget) {
		// Only the screen's own callback advances the game; other widgets go straight to
		// super.onFrame.
		if (widget == this) {
			int speed;
			switch (state) {
				case 1:
					{
					// Reels move 16 pixels (one symbol) per spinPeriod: 250 ms gives 2.5 periods,
					// an offset of 40, wrapped into 0..143.
					int step = BaseCanvas.toFixed(16);
					long now = System.currentTimeMillis();
					int elapsed = (int)(now - this.spinStartTime);
					int periods = BaseCanvas.fixedDiv(BaseCanvas.toFixed(elapsed), spinPeriod);
					int fixedOffset = BaseCanvas.fixedMul(periods, step);
					speed = 3;
					int offset = BaseCanvas.fromFixed(fixedOffset) % 144;
					// Only reels still flagged move, each to its start plus the offset, so stopped
					// reels stay where they are.
					while (--speed >= 0) {
						if (holdFlags[speed]) {
							reelPositions[speed] = wrapIndex(reelStartPositions[speed] + offset, 144);
						}
						updateReelOffsets();
					}
					// The stop check runs only when the offset crosses a 16-pixel boundary and
					// only after 1000 ms, so a spin lasts at least one second.
					if (offset / 16 != lastPosition / 16) {
						updateReelImages();
						if ((reelPositions[activeReel] / 16 == reelTargets[activeReel]) && (elapsed > 1000)) {
							stopReel();
							updateLightCells();
							// Moves on to the next flagged reel; -1 means every reel has stopped
							// and the result is settled.
							activeReel = firstUnheldReel();
							if (activeReel == -1) {
								setHolding(false);
								updateReelOffsets();
								// pendingWin is set before setAutoMode(true) so streakBase
								// captures the first win; if a win is already pending, the new
								// amount is not stored and streakBase is added instead.
								int win = winAmount();
								if (win > 0)
									MenuScreen.playSound(soundWin, 1);
								if (win != 0) {
									if (!autoMode) {
										pendingWin = win;
										setBetDisplay(pendingWin);
									}
									setAutoMode(true);
								}
								// Bit 1 offers holds and bit 2 offers nudges; a feature with no
								// payout plays the jackpot sound.
								int lines = countWinLines();
								if ((lines & 1) != 0) {
									setHolding(true);
									if (win == 0) MenuScreen.playSound(soundJackpot, 1);
								}
								if ((lines & 2) != 0) {
									setNudging(true);
									if (win == 0) MenuScreen.playSound(soundJackpot, 1);
								}
								// Nudges take priority over holds; a losing result with no feature
								// drops any pending win.
								if (nudging) {
									pickNudgeCount();
									setState(2);
								} else if (holding) {
									setState(0);
								} else if (win == 0) {
									setAutoMode(false);
									// Below 20 credits a losing result ends the game, and the
									// method returns at once.
									if (credits < 20) {
										setState(5);
										return super.onFrame(widget);
									}
									setState(0);
								} else {
									setState(0);
								}
							}
						}
					}
					lastPosition = offset;
					break;
					}
				case 3:
				case 4:
					{
					speed = BaseCanvas.toFixed(16);
					long now = System.currentTimeMillis();
					// The offset grows by 16 pixels per spinPeriod, as in a spin.
					int elapsed = (int)Math.min(spinPeriod, now - spinStartTime);
					int periods = BaseCanvas.fixedDiv(BaseCanvas.toFixed(elapsed), spinPeriod);
					int fixedOffset = BaseCanvas.fixedMul(periods, speed);
					int offset = BaseCanvas.fromFixed(fixedOffset) % 144;
					// State 4 moves the reel the opposite way.
					if (state == 4) offset = -offset;
					reelPositions[selectedReel] = wrapIndex(reelStartPositions[selectedReel] + offset, 144);
					updateReelOffsets();
					// Once 16 pixels are covered the reel snaps: state 3 rounds down to a symbol
					// boundary, and state 4 rounds down then adds 16, wrapping at 144.
					if (Math.abs(offset) >= 16) {
						if (state == 3) reelPositions[selectedReel] = reelPositions[selectedReel] / 16 * 16;
						else reelPositions[selectedReel] = wrapIndex(reelPositions[selectedReel] / 16 * 16 + 16, 144);
						updateReelOffsets();
						updateReelImages();
						updateLightCells();
						// Each completed nudge uses one; the pending amount display is refreshed
						// whether or not this nudge paid.
						-- nudgeCount;
						int win = winAmount();
						if (win > 0)
							MenuScreen.playSound(soundWin, 1);
						setBetDisplay(pendingWin);
						int lines = countWinLines();
						// The hold offer follows the lamps after every nudge.
						if ((lines & 1) == 0) {
							setHolding(false);
						} else {
							setHolding(true);
						}
						// Nudges remaining go back to state 2; when they run out, lamp patterns
						// can grant a new nudge round or holds, and otherwise play ends at under
						// 20 credits or returns to a paid spin with all modes cleared.
						if (win == 0) {
							if (nudgeCount == 0) {
								if (lines != 0) {
									if ((lines & 2) == 0) {
										setNudging(false);
									} else {
										setNudging(true);
										pickNudgeCount();
										setState(2);
										if (win == 0) MenuScreen.playSound(soundJackpot, 1);
									}
									if ((lines & 1) == 0) {
										setHolding(false);
									} else {
										setHolding(true);
										if (!nudging) setState(0);
										if (win == 0) MenuScreen.playSound(soundJackpot, 1);
									}
								} else if (credits < 20) {
									setState(5);
								} else {
									setHolding(false);
									setNudging(false);
									setAutoMode(false);
									setState(0);
								}
							} else {
								setState(2);
							}
						} else {
							// A winning nudge ends nudging and makes the win pending, as after a
							// spin.
							if (!autoMode) {
								pendingWin = win;
								setBetDisplay(pendingWin);
							}
							setNudging(false);
							setAutoMode(true);
							setState(0);
						}
					}
					break;
					}
			}
			// Queued widgets are hidden on even frames and shown on odd ones, so each blinks at
			// half the frame rate.
			++ frameCounter;
			int i = refreshCount;
			while (--i >= 0) {
				if (frameCounter % 2 == 0) refreshQueue[i].hide();
				else refreshQueue[i].show();
			}
		}
		return super.onFrame(widget);
	}

	/**
	 * Formats pence as pounds: 105 gives "£1.05" and 10 gives "£0.10".
	 */
	private String formatCredits(int value) {
		int pence = value % 100;
		String s = "\u00a3" + value / 100 + ".";
		if (pence < 10) {
			s += "0";
		}
		s += pence;
		return s;
	}

	/**
	 * Returns 2 when some lit lamp has exactly three lit lamps in its 3x3 neighbourhood, counting
	 * itself (lamps 0, 4, 8 via lamp 4), plus 1 for two lit corners on one side or two lit
	 * edge-middles next to each other around the ring. Symbols 0, 2, 5 light lamps 0, 2, 5, which
	 * gives 1.
	 */
	private int countWinLines() {
		int n = 0;
		for (int row = 0; row <= 2; ++row) {
			for (int col = 0; col <= 2; ++col) {
				if (lightFlags[row * 3 + col]) {
					int symbolCount = 0;
					for (int y = -1; y <= 1; ++y) {
						for (int x = -1;x <= 1; ++x) {
							int cx = col + x;
							int cy = row + y;
							// Skips neighbours outside the 3x3 grid.
							if ((((cx < 0) ? false : (cx <= 2)) && ((cy < 0) ? false : (cy <= 2))) && lightFlags[cy * 3 + cx]) {
								++ symbolCount;
							}
						}
					}
					if (symbolCount == 3) n = 2;
				}
			}
		}
		if (lightFlags[0] && lightFlags[6]) n |= 1;
		else if (lightFlags[6] && lightFlags[8]) n |= 1;
		else if (lightFlags[8] && lightFlags[2]) n |= 1;
		else if (lightFlags[2] && lightFlags[0]) n |= 1;

		if (lightFlags[1] && lightFlags[3]) n |= 1;
		else if (lightFlags[3] && lightFlags[7]) n |= 1;
		else if (lightFlags[7] && lightFlags[5]) n |= 1;
		else if (lightFlags[5] && lightFlags[1]) n |= 1;

		return n;
	}

	/**
	 * Symbol in the reel's scoring cell.
	 */
	private int reelSymbol(int reel) {
		return reelPositions[reel] / 16;
	}

	/**
	 * Lamp n is lit if and only if some reel shows n, so 3, 3, 5 lights only lamps 3 and 5.
	 */
	private void updateLightCells() {
		int n = 9;
		while (--n >= 0) {
			if ((reelSymbol(0) != n) && (reelSymbol(1) != n) && (reelSymbol(2) != n))
				unlightCell(n);
			else
				lightCell(n);
		}
	}

	private void lightCell(int index) {
		lightCells[index].show();
		lightFlags[index] = true;
	}

	private void unlightCell(int index) {
		lightCells[index].hide();
		lightFlags[index] = false;
	}

	private void clearLightCells() {
		for (int i = 9; --i >= 0;) {
			unlightCell(i);
		}
	}

	/**
	 * Floors the position to a symbol boundary, so the reel rests exactly on the target found in
	 * onFrame.
	 */
	private void stopReel() {
		MenuScreen.playSound(soundTing, 1);
		holdFlags[activeReel] = false;
		reelPositions[activeReel] = reelPositions[activeReel] / 16 * 16;
	}

	/**
	 * Drops references to widgets, sprites and state arrays; buildLayout must run again, through
	 * buildContent or loadResources, before the screen is used.
	 */
	public void releaseResources() {
		resetHud();
		betUpButton = null;
		betDownButton = null;
		spinButton = null;
		autoButton = null;
		winUpButton = null;
		winDownButton = null;

		for (int i = reelCells.length; --i >= 0;) {
			for (int row = reelCells[i].length; --row >= 0;)
				reelCells[i][row] = null;

			reelCells[i] = null;
		}
		reelCells = null;

		for (int i = holdButtons.length; --i >= 0;) {
			holdButtons[i] = null;
			nudgeButtons[i] = null;
			stopButtons[i] = null;
		}
		holdButtons = null;
		nudgeButtons = null;
		stopButtons = null;

		startButton = null;
		cancelButton = null;

		spinButton = null;

		for (int i = symbolSprites.length; --i >= 0;) {
			symbolSprites[i] = null;
			lightCells[i] = null;
		}
		symbolSprites = null;
		lightCells = null;

		holdFlags = null;
		lightFlags = null;
		reelPositions = null;
		reelTargets = null;
		reelStartPositions = null;
	}

	/**
	 * Writes "score,credits,p0,p1,p2", e.g. "100,80,32,0,128", which loadResources reads back.
	 */
	public void saveState() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(getScore());
		sb.append(',');
		sb.append(credits);
		for (int i = 0; i < 3; i++) {
			sb.append(',');
			sb.append(reelPositions[i]);
		}
		saveData(sb.toString().getBytes());
	}

	/**
	 * A payout needs reels 0 and 1 to match: 3, 3, 5 pays 70, 3, 3, 3 pays 105, and 3, 5, 3 pays
	 * nothing.
	 */
	private int winAmount() {
		int first = reelSymbol(0);
		if (first == reelSymbol(1)) {
			int multiplier = payoutMultipliers[first];
			return first == reelSymbol(2) ? 3 * multiplier : 2 * multiplier;
		}
		return 0;
	}

	/**
	 * Blinks or stops the hold buttons; stopping leaves them shown.
	 */
	private void setHolding(boolean value) {
		int reel = 3;
		while (--reel >= 0) {
			if (value) queueRefresh(holdButtons[reel]);
			else dequeueRefresh(holdButtons[reel]);
		}
		holding = value;
	}

	/**
	 * Turning nudging off also zeroes the nudge count display and stops it blinking.
	 */
	private void setNudging(boolean value) {
		int reel = 3;
		while (--reel >= 0) {
			if (value) {
				queueRefresh(nudgeButtons[reel]);
				queueRefresh(stopButtons[reel]);
			} else {
				spinButton.setValue(0);
				dequeueRefresh(spinButton);
				dequeueRefresh(nudgeButtons[reel]);
				dequeueRefresh(stopButtons[reel]);
			}
		}
		nudging = value;
	}

	/**
	 * The first win of a streak sets the streak to 1 and streakBase to pendingWin; each later win
	 * adds streakBase, doubled when reels 1 and 2 share a position. A first win of 70 followed by
	 * such a win gives streak 3 and pending 210; disabling clears both.
	 */
	private void setAutoMode(boolean enable) {
		if (enable) {
			if (winStreak == 0) {
				winStreak = 1;
				streakBase = pendingWin;
			} else if (reelPositions[2] == reelPositions[1]) {
				winStreak += 2;
				pendingWin += 2 * streakBase;
			} else {
				winStreak++;
				pendingWin += streakBase;
			}
			setBetDisplay(pendingWin);

			autoButton.setValue(winStreak);
			queueRefresh(autoButton);
			queueRefresh(cancelButton);
			panelBackground.setSprite(winSprite);
		} else {
			winStreak = 0;
			pendingWin = 0;
			setBetDisplay(0);
			panelBackground.setSprite(blankSprite);
			autoButton.setValue(0);
			dequeueRefresh(autoButton);
			dequeueRefresh(cancelButton);
		}
		autoMode = enable;
	}

	private void pickNudgeCount() {
		// r below 30 gives 2 nudges, 30..59 gives 3, 60..79 gives 4, 80..94 gives 5, and anything
		// else gives 6.
		int r = BaseCanvas.randomBelow(100);
		if (r < 30) nudgeCount = 2;
		else if (r < 60) nudgeCount = 3;
		else if (r < 80) nudgeCount = 4;
		else if (r < 95) nudgeCount = 5;
		else nudgeCount = 6;
	}

	/**
	 * Draws the red cabinet frame around the reels, a pink outline and a blue lower panel, shifted
	 * by offsetX, and returns true.
	 */
	public boolean paint(Graphics g, int x, int y) {
		g.setColor(0xFF0000);
		x += offsetX;
		y += 0;
		g.fillRoundRect(x+ p(4), y + p(2), p(112), p(7), p(10), p(8));
		g.fillRect(x+ p(4), y + p(5), p(112), p(20));
		g.fillRect(x+ p(4), y + p(20), p(112), p(4));
		g.fillRect(x+ p(4), y + p(24), p(6), p(48));
		g.fillRect(x+ p(26), y + p(24), p(8), p(48));
		g.fillRect(x+ p(50), y + p(24), p(8), p(48));
		g.fillRect(x+ p(74), y + p(24), p(4), p(48));
		g.fillRect(x+ p(113), y + p(24), p(3), p(36));
		g.fillRect(x+ p(74+4), y + p(72-14), p(37), p(2));
		g.fillRect(x+ p(4), y + p(80-8), p(74), p(2));
		g.setColor(0xFF7777);
		g.drawRect(x + p(108 - 20), y + p(60), p(22), p(12));
		g.setColor(0x0000ff);
		g.fillRect(x, y + p(80-6), p(120), p(62-8));
		return true;
	}

	/**
	 * A widget already in the queue is not added again, so repeated calls never take extra slots.
	 */
	private void queueRefresh(Widget widget) {
		int i = refreshCount;
		while (--i >= 0) {
			if (refreshQueue[i] == widget) return;
		}
		refreshQueue[refreshCount++] = widget;
	}

	/**
	 * Removes the widget and keeps the rest in order; a widget not in the queue is ignored.
	 */
	private void dequeueRefresh(Widget widget) {
		int index = -1;
		int i = refreshCount;
		while (--i >= 0) {
			if (refreshQueue[i] == widget) {
				index = i;
			}
		}
		if (index == -1) return;
		for (int k = index; k < refreshCount -1; k++) {
			refreshQueue[k] = refreshQueue[k+1];
		}
		refreshCount --;
		// Shows the widget so it is not left hidden from the last blink.
		widget.show();
	}

	/**
	 * Looks up the audio ids; sounds played before this use -1.
	 */
	public void setupScreen() {
		soundJackpot = game.loadAudioId("j_ju");
		soundTing = game.loadAudioId("ting");
		soundWin = game.loadAudioId("win");
		soundFoul = game.loadAudioId("foul");
		soundPing = game.loadAudioId("g_pi");
		soundPop = game.loadAudioId("g_po");
	}

	/**
	 * Scales a layout coordinate through MenuScreen.scaleUp; every position and size in this
	 * screen goes through it.
	 */
	private static final int p(int i) { return MenuScreen.scaleUp(i); }
}
