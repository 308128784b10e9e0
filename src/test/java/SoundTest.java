/*
 * Checks that the menu click sound is heard only while sound is unmuted, and that the unmuted
 * choice survives loadProgress. clickPlays zeroes the shared counter and adds a listener that
 * counts END_OF_MEDIA events on the click's player. It then triggers playSound and polls until an
 * end arrives or three seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Needs the stand-in sound device (PulseAudio with a null sink) that .ci/run starts.
 */
public class SoundTest extends MidletTestBase {
    /**
     * Counts END_OF_MEDIA events; it is static so the anonymous listener can update it, and it is
     * zeroed at the start of each clickPlays call.
     */
    private static int ended;

    /** Plays the menu click and tells whether its player was started (it reports its end). */
    private static boolean clickPlays() {
        MediaSoundPlayer soundPlayer = (MediaSoundPlayer) BaseCanvas.soundPlayer;
        Player player = (Player) soundPlayer.players.elementAt(MenuScreen.audioPoIndex);
        ended = 0;
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    ended++;
                }
            }
        });
        MenuScreen.playSound(MenuScreen.audioPoIndex, 1);
        long end = System.currentTimeMillis() + 3000;
        // Checks every 20 ms; a click that never starts keeps this looping the full 3000 ms before
        // false is returned.
        while (ended == 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return ended > 0;
    }

    @Test
    public void effectsPlayOnlyWhileSoundIsOnAndTheChoiceIsSaved() {
        waitState(3);
        assertTrue(MenuScreen.audioPiIndex >= 0);
        assertTrue(MenuScreen.audioPoIndex >= 0);
        assertTrue(BaseCanvas.muted);
        assertFalse(clickPlays());
        openOptions();
        pick(3);
        waitState(11);
        assertFalse(BaseCanvas.muted);
        assertTrue(clickPlays());
        assertEquals(-1, GameScreen.indexOf(menu.optionsGroup.getFrames(), menu.optionItems[3]));
        // Forcing muted back on and then reloading must restore false from the saved progress.
        BaseCanvas.muted = true;
        menu.loadProgress();
        assertFalse(BaseCanvas.muted);
        pick(6);
        waitState(11);
        assertTrue(BaseCanvas.muted);
        assertFalse(clickPlays());
    }
}
