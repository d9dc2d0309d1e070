import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// MIDI音乐播放器——支持地图背景音乐循环播放与停止
public final class MusicPlayer {
    private Player player;
    public VolumeControl volume;

    public MusicPlayer(final String musicName) {
        // The file is loaded from /sound/<name>.mid; a missing file leaves the stream null,
        // createPlayer fails, and the error is logged.
        final InputStream inputStream = this.getClass().getResourceAsStream("/sound/" + musicName + ".mid");
        try {
            this.player = Manager.createPlayer(inputStream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats forever.
            this.player.setLoopCount(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If player creation failed, player is null and there is no volume control either.
        if (this.player != null) {
            this.volume = (VolumeControl) this.player.getControl("VolumeControl");
        }
    }

    public final void stop() {
        // stop is called only while playing.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void play() {
        // A sound level of 0 means muted, so nothing starts.
        if (GameCanvas.soundLevel == 0 || this.player == null || this.player.getState() != Player.PREFETCHED) {
            return;
        }
        try {
            this.setVolumeLevel(GameCanvas.soundLevel);
            this.player.start();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public final void close() {
        if (this.player == null) {
            return;
        }
        this.player.close();
        this.player = null;
    }

    /**
     * Maps sound levels 0..3 to volume 0, 30, 70 and 100. Any other level leaves the volume
     * unchanged, and so does a player without a volume control.
     */
    public final void setVolumeLevel(final int n) {
        if (this.volume == null) {
            return;
        }
        switch (n) {
            case 0: {
                this.volume.setLevel(0);
                break;
            }
            case 1: {
                this.volume.setLevel(30);
                break;
            }
            case 2: {
                this.volume.setLevel(70);
                break;
            }
            case 3: {
                this.volume.setLevel(100);
                break;
            }
        }
    }
}
