/*
 * Plays one audio resource at a time from /audio/ through a single shared instance. It uses MIDI
 * when the name contains ".mid" and WAV otherwise. play stops the old player before building a new
 * one and skips the file already current. stop releases the player and clears currentFile, and
 * setVolume mutes by stopping and resumes by playing again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static SoundPlayer instance;

	private int level = 100;

	private VolumeControl volumeControl;

	private Player player;

	/**
	 * Set during play, so a play call made before it finishes returns at once.
	 */
	private boolean loading;

	private int loopCount;

	public String currentFile;

	private SoundPlayer() {
	}

	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}

	/**
	 * A volume of 0 stops playback and remembers it as muted, keeping the current file. Raising
	 * the volume from 0 restarts that file, because stop cleared the volume control.
	 */
	public final void setVolume(int volume) {
		String file = currentFile;
		if (volume != 0) {
			boolean restore = level == 0;
			level = volume;
			if (volumeControl != null) {
				volumeControl.setLevel(level);
			} else if (restore && file != null) {
				currentFile = null;
				play(file, loopCount);
			}
		} else {
			stop();
			currentFile = file;
			level = 0;
		}
	}

	public final void play(String soundFile, int loop) {
		if (loading
				|| (currentFile != null && currentFile.equals(soundFile)))
			return;
		loading = true;
		stop();
		currentFile = soundFile;
		this.loopCount = loop;
		// At level 0 only the file and loop count are recorded.
		if (level > 0) {
			try {
				InputStream in = getClass().getResourceAsStream(
						new StringBuffer().append("/audio/")
								.append(soundFile).toString());
				if (soundFile.indexOf(".mid") >= 0) {
					player = Manager
							.createPlayer(in, "audio/midi");
				} else {
					player = Manager
							.createPlayer(in, "audio/x-wav");
				}

				// Moving through the states makes the volume control available.
				if (player.getState() == Player.UNREALIZED) {
					player.realize();
				}
				if (player.getState() == Player.REALIZED) {
					player.prefetch();
				}

				volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				volumeControl.setLevel(level);
				// In MMAPI a loop count of -1 repeats without end.
				player.setLoopCount(loop);
				player.start();
			} catch (Exception e) {
				// Any failure, such as a missing resource or no VolumeControl, clears currentFile,
				// so a later play of the same file tries again.
				stop();
			}
		}
		loading = false;
	}

	public final void stop() {
		currentFile = null;
		volumeControl = null;
		try {
			// With no player this call throws and the empty catch ignores it, so stop can be
			// called before anything has played.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			player.close();
		} catch (Exception ex) {
		}
		player = null;
		System.gc();
	}
}
