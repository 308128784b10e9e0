import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound effects through javax.microedition.media. Each effect is a Player made from its
 * bytes; it is started only while sound is on (BaseCanvas.muted false).
 */
public class MediaSoundPlayer implements SoundPlayer {
    Vector players = new Vector();
    private Vector sounds = new Vector();
    private int loopCount = 1;

    public MediaSoundPlayer(BaseCanvas canvas) {
    }

    /**
     * The loop count; 1, the MIDP default, plays an effect once per start.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void init() {
    }

    public void attach(BaseCanvas canvas, boolean enabled) {
    }

    /**
     * Stops whatever plays.
     */
    public void start() {
        for (int i = 0; i < players.size(); i++) {
            try {
                ((Player) players.elementAt(i)).stop();
            } catch (Exception e) {
            }
        }
    }

    public int load(byte[] data, int type) {
        try {
            players.addElement(createPlayer(data));
            sounds.addElement(data);
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    private Player createPlayer(byte[] data) throws Exception {
        Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        player.realize();
        player.prefetch();
        return player;
    }

    public void play(int index, int type) {
        if (index < 0 || index >= players.size() || BaseCanvas.muted) {
            return;
        }
        try {
            Player player = (Player) players.elementAt(index);
            if (loopCount != 1) {
                player.setLoopCount(loopCount);
            }
            player.start();
            // A player closes once it has played, so a fresh one waits for the next start.
            players.setElementAt(createPlayer((byte[]) sounds.elementAt(index)), index);
        } catch (Exception e) {
        }
    }
}
