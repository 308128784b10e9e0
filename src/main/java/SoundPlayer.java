/**
 * The sound player the canvas keeps in BaseCanvas.soundPlayer.
 */
public interface SoundPlayer {
    void init();

    void attach(BaseCanvas canvas, boolean enabled);

    void start();

    /**
     * Returns the index of the loaded sound, or -1 when it could not be loaded.
     */
    int load(byte[] data, int type);

    void play(int index, int type);
}
