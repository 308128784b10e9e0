/*
 * Base class for game screens: the constructor builds a one-row HUD bar with score and lives
 * counters drawn from hud.png, hands it to the game's sprite layer and places the screen itself
 * below it. Messages are shown through buildDialog, and the commands they carry come back to
 * onCommand. onCommand chains losing a life, game over, the high-score check and the return to the
 * menu. Save data lives in a record store named after the selected game title, one record at a
 * time. Subclasses supply setupScreen, buildContent, updateContent and the resource hooks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Container implements ComponentListener {
    /**
     * Milliseconds left on the dialog opened by showDialog; tickTimer counts it down from 2000,
     * measured against startTime.
     */
    public int flashTimer;
    /**
     * Only showDialog sets this; dialogs opened through showDialogFor alone are not tracked here.
     */
    public Widget currentDialog;
    public long startTime;
    public static Font defaultFont;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public Counter scoreLabel;
    public Counter livesGauge;
    public static Drawable hudFrameTemplate;
    public Widget scoreText;
    public Widget livesText;
    private Drawable hudFrame;
    /**
     * RGB triples for dialog text and background.
     */
    public static final int[] dialogColor;
    public static final int[] dialogBackground;
    public static int[] paletteTable;
    /**
     * Top, left, bottom and right padding as TextLabel reads it: 2 pixels above and below the
     * text, 10 on each side.
     */
    public static int[] padding;
    public MenuScreen game;
    private int score = 0;
    /**
     * Play continues at 0 lives; loseLife ends the game only when the count goes negative.
     */
    public int lives = 3;
    public int pendingAction = 0;
    public Container hudBar;
    /**
     * Command of the last life-lost or game-over dialog, -3 or -4.
     */
    public int messageId;
    public static Image hudImage;

    static {
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        dialogColor = new int[]{193, 147, 48};
        dialogBackground = new int[]{90, 12, 10};
        padding = new int[]{2, 10, 2, 10};
        // Built at class load from the shared HUD image.
        hudFrameTemplate = new Drawable(loadHudImage(), 0, 0, 6, 8, 10);
    }

    public static Image loadHudImage() {
        // The image is cached after the first success; a failed load is swallowed and leaves it
        // null, so a later call tries again.
        if (hudImage == null) {
            try {
                hudImage = BaseCanvas.loadImage("hud.png");
            } catch (Exception e) {
            }
        }

        return hudImage;
    }

    public void resetHud() {
        // Undoes the constructor's addSprite, so the HUD bar leaves the game's sprite layer.
        super.resetHud();
        this.hudFrame.reset();
        this.game.removeSprite(this.hudBar);
    }

    public abstract void updateContent();

    public void dismissDialog() {
        // Requires an open dialog. The field is cleared before onDialogResult runs, so a handler
        // that opens a new dialog keeps it.
        this.currentDialog.close();
        Widget dialog = this.currentDialog;
        this.currentDialog = null;
        this.onDialogResult(dialog.getCommand());
    }

    public void onDialogResult(int command) {
    }

    public Widget showDialog(String text, short command) {
        // Only one tracked dialog exists at a time: an open one is dismissed, with its result
        // delivered, before the new one appears.
        if (this.currentDialog != null) {
            this.dismissDialog();
        }

        this.startTime = System.currentTimeMillis();
        this.flashTimer = 2000;
        // Duration 0 sets no widget delay; the 2-second timer in tickTimer closes this dialog
        // instead.
        this.currentDialog = this.showDialogFor(text, command, 0);
        return this.currentDialog;
    }

    public Widget showDialogFor(String text, short command, int duration) {
        return buildDialog(this, text, command, duration);
    }

    public static Widget buildDialog(Container parent, String text, short command, int duration) {
        TextLabel label = new TextLabel(text);
        label.setPadding(padding);
        label.setColor(dialogColor);
        label.setBackground(dialogBackground);
        label.setFont(defaultFont);
        Widget dialog = new Widget(new Drawable(label));
        // Centred horizontally. A label wider than the parent is wrapped to the parent width
        // first, and only then is y computed, since wrapping changes the height; for a parent 120
        // high and a dialog 20 high, y is 50.
        dialog.position[0] = parent.getBounds()[2] / 2;
        if (dialog.getWidth() > parent.getBounds()[2]) {
            label.wrapText(parent.getBounds()[2]);
        }

        dialog.position[1] = (parent.getBounds()[3] - dialog.getBounds()[3]) / 2;
        // A positive duration is handed to setDelay, as loseLife and gameOver do with 24 and 48.
        if (duration > 0) {
            dialog.setDelay((short) duration);
        }

        dialog.setCommand(command);
        // A parent that listens receives the dialog's command in onCommand.
        if (parent instanceof ComponentListener) {
            dialog.listener = (ComponentListener) parent;
        }

        parent.add(dialog);
        return dialog;
    }

    public GameScreen(MenuScreen game) {
        // The screen is 8 pixels shorter than the display, matching the 8-pixel HUD bar, and is
        // moved down by the bar's height at the end.
        super(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 8);
        this.width = BaseCanvas.screenWidth;
        this.height = BaseCanvas.screenHeight - 8;
        this.centerX = BaseCanvas.screenWidth / 2;
        this.centerY = (BaseCanvas.screenHeight - 8) / 2;
        this.game = game;
        // Called before the HUD exists, so setupScreen must not touch the HUD fields.
        this.setupScreen();
        if (paletteTable == null) {
            paletteTable = BaseCanvas.makeVec3(0, 0, 51);
        }

        this.setX(0);
        this.hudFrame = new Drawable(loadHudImage(), 75, 0, 8, 6, 1);
        this.hudBar = new Container(0, 0, BaseCanvas.screenWidth, 8);
        this.hudBar.setBackground(BaseCanvas.BLACK);
        this.scoreLabel = new Counter(0, 0, 6, hudFrameTemplate);
        this.livesGauge = new Counter(0, 0, 2, hudFrameTemplate);
        // The score counter sits at the game's screen width with align -1, and the score caption
        // takes the same coordinates; the lives counter and its caption sit at the caption width
        // less 2.
        this.scoreLabel.setX(game.getScreenWidth());
        this.scoreLabel.setY(0);
        this.scoreLabel.setAlign(-1);
        this.hudBar.add(this.scoreLabel);
        this.scoreText = new Widget(new Drawable(loadHudImage(), 8, 8, 26, 8, 1));
        this.scoreText.setX(this.scoreLabel.getX());
        this.scoreText.setY(this.scoreLabel.getY());
        this.hudBar.add(this.scoreText);
        this.livesGauge.setX(this.scoreText.getWidth() - 2);
        this.livesGauge.setY(0);
        this.livesGauge.setAlign(-1);
        this.hudBar.add(this.livesGauge);
        this.livesText = new Widget(new Drawable(loadHudImage(), 36, 8, 12, 8, 1));
        this.livesText.setX(this.livesGauge.getX());
        this.livesText.setY(this.livesGauge.getY());
        this.hudBar.add(this.livesText);
        // The HUD bar goes into the game's sprite layer, not into this container, so updateHud
        // refreshes it separately and resetHud removes it.
        game.addSprite(this.hudBar);
        this.hudBar.setX(0);
        this.hudBar.setY(0);
        this.setLives(this.lives);
        // Every HUD change sets the same dirtyMark value on the bar.
        this.hudBar.dirtyMark = 804003;
        this.setY(this.hudBar.getHeight());
    }

    public void setLives(int lives) {
        this.lives = lives;
        this.hudBar.dirtyMark = 804003;
        this.livesGauge.setValue(lives);
    }

    public void setScore(int score) {
        this.score = score;
        this.hudBar.dirtyMark = 804003;
        this.scoreLabel.setValue(score);
    }

    public void clearSaveData() {
        try {
            // Opens the store for the selected title, creating it if absent, and deletes every
            // record; any failure is ignored.
            RecordStore store = RecordStore.openRecordStore(this.game.getTitle(this.game.getSelectedIndex()), true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Replaces the whole store with one record, so the first record loadData reads is the latest
     * save. The finally block closes the store even if writing fails, while the exception still
     * reaches the caller.
     */
    public void saveData(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(this.game.getTitle(this.game.getSelectedIndex()), true);
        try {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }

            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public DataInputStream loadData() throws Exception {
        // Opened without creation, so a missing store throws, and with an empty store nextRecordId
        // throws. Only the first enumerated record is read, and the returned stream reads the
        // fetched bytes after the store is closed.
        RecordStore store = RecordStore.openRecordStore(this.game.getTitle(this.game.getSelectedIndex()), false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        byte[] record = store.getRecord(enumeration.nextRecordId());
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    public void onAbort() {
    }

    public void onContinue() {
    }

    public void loseLife() {
        // Starting from 3 lives, the first three losses show the life-lost dialog with 2, 1 and 0
        // left; the fourth calls gameOver.
        --this.lives;
        if (this.lives < 0) {
            this.gameOver();
        } else {
            this.setLives(this.lives);
            this.showDialogFor(this.game.getProperty("M_LOST_LIFE"), (short) -3, 24);
            this.messageId = -3;
        }

    }

    public void gameOver() {
        // Wipes the save data, then shows a dialog whose command -4 leads onCommand to the
        // high-score check.
        this.clearSaveData();
        this.showDialogFor("Game Over", (short) -4, 48);
        this.messageId = -4;
    }

    public void quitToMenu() {
        // Order: the HUD is removed, subclass resources are released, the game state is set to 3,
        // the corner buttons are cleared if present, then the menu is rebuilt.
        this.resetHud();
        this.releaseResources();
        this.game.setState((byte) 3);
        if (this.game.buttonsNode != null) {
            this.game.buttonsNode.clear();
            this.game.cornerLayer.reset();
        }

        this.game.resetMenu();
    }

    public void onCommand(Widget widget) {
        // -6 loses a life, -5 aborts, -4 checks for a new best score (a success shows a -1 dialog
        // that quits next), -3 continues and -1 quits; other commands are ignored.
        switch (widget.getCommand()) {
            case -6:
                this.loseLife();
                break;
            case -5:
                this.onAbort();
                break;
            case -4:
                if (this.game.updateBest(this.score)) {
                    this.showDialogFor("New High Score", (short) -1, 48);
                } else {
                    this.quitToMenu();
                }
                break;
            case -3:
                this.onContinue();
                break;
            case -1:
                this.quitToMenu();
        }

    }

    public void updateHud() {
        // Also refreshes the HUD bar, which is not among this container's children.
        super.updateHud();
        this.hudBar.updateHud();
    }

    public boolean tickTimer() {
        if (this.flashTimer > 0) {
            // Remaining time is 2000 ms minus the time since showDialog, floored at 0: 500 ms
            // after opening it is 1500. Reaching 0 dismisses the dialog once, since the guard then
            // fails.
            this.flashTimer = (int) Math.max(0L, 2000L - (System.currentTimeMillis() - this.startTime));
            if (this.flashTimer == 0) {
                this.dismissDialog();
            }
        }

        return true;
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Widgets whose listener is this screen drive the dialog timer on each frame.
     */
    public boolean onFrame(Widget widget) {
        return this.tickTimer();
    }

    public boolean canDismiss(Widget widget) {
        return true;
    }

    public void onValueChanged(Widget widget, int value) {
    }

    public boolean onActorEvent(Widget widget, int type, int event) {
        return true;
    }

    public void onFrameChanged(Widget widget, Drawable drawable) {
    }

    public abstract void buildContent();

    public abstract void loadResources() throws Exception;

    public abstract void releaseResources();

    public abstract void setupScreen();

    /**
     * Compares by identity, not equals, and returns the first matching index or -1.
     */
    public static int indexOf(Object[] items, Object item) {
        int found = -1;

        for (int index = 0; index < items.length; ++index) {
            if (item == items[index]) {
                found = index;
                break;
            }
        }

        return found;
    }
}
