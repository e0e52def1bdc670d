/*
 * Plays one audio file at a time on a background daemon thread: MP3 through the JLayer Player and
 * WAV through a Java Sound Clip. playAsync first stops whatever is playing. stop closes the live
 * player or clip and interrupts the thread. The fields record what is playing so UI code can poll
 * whether a given file is still playing.
 */
package kr.co.galnetra.epub.solution.tts;

import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import javazoom.jl.player.Player;

public class TTSMp3Player {
	private Thread playThread;
	private volatile Player currentPlayer;
	private volatile File currentFile;
	private volatile Clip currentClip;

	public boolean isPlayingThis(File f) {
		return currentFile != null && f != null && currentFile.equals(f) && playThread != null && playThread.isAlive();
	}

	public boolean isPlaying() {
		return playThread != null && playThread.isAlive();
	}
	
	public synchronized void stop() {
	    if (currentPlayer != null) {
	        try { currentPlayer.close(); } catch (Exception ignored) {}
	        currentPlayer = null;
	    }
	    if (currentClip != null) {
	        try {
	            currentClip.stop();
	            currentClip.close();
	        } catch (Exception ignored) {}
	        currentClip = null;
	    }
	    if (playThread != null) {
	        playThread.interrupt();
	        playThread = null;
	    }
	    currentFile = null;
	}


	public synchronized void playAsync(File file, Runnable onEnd) {
	    stop();
	    currentFile = file;

	    playThread = new Thread(() -> {
	        try {
	            String name = file.getName().toLowerCase();
	            if (name.endsWith(".mp3")) {
	                playMp3Internal(file);
	            } else if (name.endsWith(".wav")) {
	                playWavInternal(file);
	            } else {
	                throw new IllegalArgumentException("지원하지 않는 형식: " + file);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	        	synchronized (TTSMp3Player.this) {
	        		// Clear state only if this thread is still the current one; if playAsync has
	        		// already started a newer thread, that thread's fields must not be wiped.
	        		if (playThread == Thread.currentThread()) {
	        			currentPlayer = null;
	        			currentClip   = null;
	        			currentFile = null;
	        		}
	        	}
	            // stop interrupts the thread, so onEnd runs only when playback finishes on its own
	            // or fails, not when it was stopped or replaced.
	            if (!Thread.currentThread().isInterrupted() && onEnd != null) {
	                try { onEnd.run(); } catch (Exception ignored) {}
	            }
	        }
	    }, "audio-play-thread");
	    playThread.setDaemon(true);
	    playThread.start();
	}


	private void playMp3Internal(File file) throws Exception {
		try (FileInputStream fis = new FileInputStream(file)) {
			Player player = new Player(fis);
			// Published before play() blocks, so stop() on another thread can close it and make
			// play() return.
			currentPlayer = player;
			player.play();
		}
	}
	private void playWavInternal(File file) throws Exception {
	    AudioInputStream ais = null;
	    Clip clip = null;
	    try {
	        ais = AudioSystem.getAudioInputStream(file);
	        clip = AudioSystem.getClip();
	        currentClip = clip;

	        clip.open(ais);
	        clip.start();

	        // A Clip plays asynchronously, so this polls every 100 ms until it ends, stop() closes
	        // it, or the thread is interrupted; the catch restores the interrupt flag that sleep
	        // cleared so the loop exits.
	        while (!Thread.currentThread().isInterrupted() && clip.isOpen() && clip.isRunning()) {
	            try { Thread.sleep(100); } catch (InterruptedException ie) {
	                Thread.currentThread().interrupt();
	            }
	        }
	    } finally {
	        if (clip != null) {
	            try { clip.stop(); } catch (Exception ignored) {}
	            try { clip.close(); } catch (Exception ignored) {}
	        }
	        if (ais != null) { try { ais.close(); } catch (Exception ignored) {} }
	    }
	}
}
