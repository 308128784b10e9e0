import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The menu over the three games: Darts, Slots and Snooker.
 */
public class GameMenu extends MenuScreen {
    private static final String[] titles = {"Darts", "Slots", "Snooker"};

    public GameMenu(MIDlet midlet) {
        super(midlet, -1, -1);
        // The host's soft keys, so game actions 15 and 17 reach the menu and the games.
        BaseCanvas.softKeyLeft = -6;
        BaseCanvas.softKeyRight = -7;
    }

    public GameScreen createScreen(int level) {
        switch (level) {
            case 0:
                return new DartsGame(this);
            case 1:
                return new SlotMachineScreen(this);
            default:
                return new SnookerScreen(this);
        }
    }

    public String getTitle(int level) {
        return titles[level];
    }

    /**
     * A game can be continued when its record store holds a save.
     */
    public boolean isLevelUnlocked(int level) {
        try {
            RecordStore store = RecordStore.openRecordStore(getTitle(level), false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
