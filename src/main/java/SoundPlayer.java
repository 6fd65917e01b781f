/*
 * Plays sound clips by slot through MIDP media Players, using a dedicated worker thread.
 * loadPlayers is called repeatedly, creating one Player per call. playSound called from another
 * thread only records one pending request, which run() replays on the worker thread. On that
 * thread, playSound stops the current sound; if that interrupted a started player, the new sound
 * is queued for tick(). Looping is manual: each Player plays once, and playerUpdate restarts it on
 * END_OF_MEDIA while its slot's loopsLeft is nonzero.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {
    private static volatile Thread playerThread = null;
    private static volatile boolean running = false;
    private static volatile boolean stopped = false;
    private static volatile boolean deviceAvailable = true;
    /**
     * One pending request from a non-player thread; while it is set, later requests are dropped
     * rather than replacing it.
     */
    private static volatile int pendingSound;
    private static volatile int pendingVolume;
    private static volatile int pendingLoops;
    private static volatile boolean pendingRequest = false;
    /**
     * A null entry leaves that slot without a Player, so requests for it are ignored.
     */
    private static final String[] soundFiles = new String[]{"/Alien_Hominid_Menu_4CH.mid", null, "/PDA_Die.mid", null, null, "/Hit_Obstacle.mid", "/Explode.mid", "/Drop_Kid.mid", "/Stack_Bad.mid", "/Hit_Chicken.mid", null, "/MM_Theme.mid"};
    /**
     * Maps a caller's sound id to a slot index in soundFiles and players.
     */
    private static final byte[] soundMap = new byte[]{0, 9, 2, 9, 9, 5, 6, 7, 8, 9, 11, 11};
    private static volatile boolean muted = false;
    private static volatile int currentSound = -1;
    /**
     * Next slot loadPlayers will create; 12 means loading is finished.
     */
    private static volatile int loadIndex = 0;
    /**
     * Slot deferred by playSound after it stopped a started player; tick() retries it, and -1
     * means none.
     */
    private static volatile int queuedSound = -1;
    private static int queuedVolume;
    private static int queuedLoops;
    private static volatile boolean restartPending;
    private static Player[] players = null;
    private static volatile Player currentPlayer = null;
    /**
     * While positive, playSound discards requests; tick() lowers it by Engine.frameTime and
     * prepareSound resets it to zero.
     */
    private static int delayTicks = 0;
    /**
     * Remaining restarts per slot: 0 stops looping, -1 repeats until stopped, and a positive count
     * drops by one on each END_OF_MEDIA.
     */
    private static int[] loopsLeft = null;
    private static volatile Exception lastError = null;

    /**
     * Playing requires that no DEVICE_UNAVAILABLE event is in effect and that Engine.soundEnabled
     * is set.
     */
    private static boolean canPlay() {
        if (!deviceAvailable) {
            return false;
        } else {
            return Engine.soundEnabled;
        }
    }

    /**
     * Sleeps Engine.frameTime ms between checks so a deferred request is handed to playSound on
     * this thread; the loop ends once stopThread sets stopped.
     */
    public final void run() {
        while (!stopped) {
            if (pendingRequest) {
                playSound((byte) pendingSound, pendingVolume, pendingLoops);
            }
            try { Thread.sleep(Engine.frameTime); } catch (Exception e) {}
        }
    }

    public final synchronized void startThread() {
        playerThread = new Thread(this);
        playerThread.start();
        running = true;
    }

    public static synchronized void stopThread() {
        pendingRequest = false;
        stopped = true;
        running = false;
        playerThread = null;
    }

    /**
     * Each call lowers delayTicks and retries a queued sound with the volume and loops saved when
     * it was queued.
     */
    public final synchronized void tick() {
        if (delayTicks > 0) {
            delayTicks -= Engine.frameTime;
        }
        if (queuedSound != -1) {
            playSound((byte) queuedSound, queuedVolume, queuedLoops);
        }
    }

    /**
     * While muted, playSound discards every request, including pending and queued ones.
     */
    public static synchronized void mute() {
        muted = true;
        stopCurrent();
        restartPending = false;
    }

    public static synchronized void unmute() {
        muted = false;
    }

    /**
     * Handles one slot per call and returns false until the twelfth slot is done; then slot 0's
     * player is realized and prefetched if the device is available.
     */
    public final synchronized boolean loadPlayers() {
        if (loadIndex == 12) return true;

        System.gc();

        if (players == null) {
            players = new Player[12];
        }
        if (loopsLeft == null) {
            loopsLeft = new int[12];
        }

        // If creation throws, that slot keeps no player and loading still moves on.
        if (soundFiles[loadIndex] != null) {
            loopsLeft[loadIndex] = 0;
            try {
                // WAV files try audio/x-wav and fall back to audio/wav if it throws; .amr uses
                // audio/amr, and anything else opens as MIDI.
                if (soundFiles[loadIndex].indexOf(".wav") != -1) {
                    try {
                        players[loadIndex] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/x-wav");
                    } catch (Exception e1) {
                        players[loadIndex] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/wav");
                    }
                } else if (soundFiles[loadIndex].indexOf(".amr") != -1) {
                    players[loadIndex] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/amr");
                } else {
                    players[loadIndex] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/midi");
                }
                // The listener lets playerUpdate track device availability and drive manual
                // looping.
                players[loadIndex].addPlayerListener(this);
            } catch (Exception e2) {
                // skip failed sound
            }
        } else {
            players[loadIndex] = null;
        }

        loadIndex++;

        if (loadIndex == 12) {
            if (deviceAvailable) {
                try {
                    players[0].realize();
                    players[0].prefetch();
                } catch (Exception e) {}
            }
            System.gc();
            return true;
        }
        return false;
    }

    public final synchronized void playSound(byte id, int volume, int loops) {
        // The id is mapped to a slot first; queuedSound, currentSound and loopsLeft are all kept
        // by slot.
        byte sound = soundMap[id];
        if (sound == -1) return;

        if (muted) {
            if (pendingRequest) pendingRequest = false;
            queuedSound = -1;
            return;
        }

        // Off the worker thread, only the first request is stored; later ones are dropped until
        // run() picks it up.
        if (Thread.currentThread() != playerThread) {
            if (!pendingRequest) {
                pendingSound = sound;
                pendingVolume = volume;
                pendingLoops = loops;
                pendingRequest = true;
            }
            return;
        }

        pendingRequest = false;

        if (!canPlay()) {
            queuedSound = -1;
            return;
        }

        if (delayTicks > 0) {
            queuedSound = -1;
            return;
        }

        if (players == null || players[sound] == null) {
            queuedSound = -1;
            return;
        }

        // Volume and loops are saved here so tick() can replay a queued sound with them.
        queuedVolume = volume;
        queuedLoops = loops;

        // Repeating the current slot skips setup, so start() below resumes the same player without
        // rewinding.
        if (currentSound == sound) {
            currentSound = -1;
        } else {
            // Example: A is started and B is requested, so A is stopped and B waits in
            // queuedSound. On the next tick(), stopCurrent finds nothing started and B plays. If a
            // sound is already queued, the queue is cleared and nothing plays.
            if (stopCurrent()) {
                if (queuedSound != -1) {
                    queuedSound = -1;
                    return;
                }
                restartPending = false;
                queuedSound = sound;
                return;
            }

            restartPending = false;
            queuedSound = -1;

            currentPlayer = players[sound];

            // The player is brought to PREFETCHED as needed; failures are ignored and start()
            // below decides whether the sound plays.
            if (currentPlayer.getState() == Player.UNREALIZED) {
                try { currentPlayer.realize(); } catch (Exception e1) {}
            }
            if (currentPlayer.getState() == Player.REALIZED) {
                try { currentPlayer.prefetch(); } catch (Exception e2) {}
            }

            try {
                VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
                if (vc != null) {
                    // Maps volume as volume*100/128: 128 gives 100 and 64 gives 50.
                    vc.setLevel(volume * 100 >> 7);
                }
            } catch (Exception e) {}

            try { currentPlayer.setMediaTime(0L); } catch (Exception e) {}

            // loops 3 stores 2, giving three plays in all; loops 0 stores -1, which repeats until
            // the sound is stopped.
            loopsLeft[sound] = loops - 1;
            try { currentPlayer.setLoopCount(1); } catch (Exception e) {}
        }

        try {
            currentSound = sound;
            currentPlayer.start();
        } catch (Exception e) {
            currentPlayer = null;
            currentSound = -1;
        }
    }

    /**
     * Readies a slot's player at full volume, rewound and made current with no loops, without
     * starting it, and clears delayTicks. A later playSound for the same slot then only calls
     * start().
     */
    public final synchronized void prepareSound(byte id) {
        if (!canPlay()) return;

        byte sound = soundMap[id];
        if (sound != -1 && !muted && players != null && players[sound] != null) {
            if (currentSound != sound) {
                stopCurrent();
                delayTicks = 0;

                currentPlayer = players[sound];
                if (currentPlayer.getState() == Player.UNREALIZED) {
                    try { currentPlayer.realize(); } catch (Exception e1) {}
                }
                if (currentPlayer.getState() == Player.REALIZED) {
                    try { currentPlayer.prefetch(); } catch (Exception e2) {}
                }

                try {
                    VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(100);
                    }
                } catch (Exception e) {}

                try { currentPlayer.setMediaTime(0L); } catch (Exception e) {}
                loopsLeft[sound] = 0;
                try { currentPlayer.setLoopCount(1); } catch (Exception e) {}
                currentSound = sound;
            }
        }
    }

    /**
     * Device events switch deviceAvailable; other events are used only for the current player.
     */
    public final synchronized void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            deviceAvailable = false;
            return;
        }
        if (event == PlayerListener.DEVICE_AVAILABLE) {
            deviceAvailable = true;
            return;
        }

        // Events from any player other than the current one are ignored.
        if (currentSound == -1 || player != currentPlayer) return;
        if (currentPlayer == null) return;

        // On END_OF_MEDIA with loops left, the count drops unless it is -1 and the player
        // restarts. If muted or sound cannot play, the count is zeroed instead.
        if (loopsLeft[currentSound] != 0) {
            if (event == PlayerListener.END_OF_MEDIA && !muted) {
                if (!canPlay()) {
                    loopsLeft[currentSound] = 0;
                    return;
                }

                if (loopsLeft[currentSound] != -1) {
                    loopsLeft[currentSound]--;
                }

                try {
                    player.start();
                } catch (Exception e) {
                    loopsLeft[currentSound] = 0;
                }
                return;
            }

            if (event == PlayerListener.END_OF_MEDIA) {
                loopsLeft[currentSound] = 0;
            }
        }
    }

    /**
     * Returns true only if the current player was STARTED when stopped, which playSound uses to
     * defer a new sound. The player is deallocated, not closed, and current state is cleared even
     * when nothing was playing.
     */
    public static synchronized boolean stopCurrent() {
        boolean result = false;

        if (currentPlayer != null && currentSound != -1) {
            loopsLeft[currentSound] = 0;

            if (currentPlayer.getState() != Player.CLOSED) {
                try {
                    if (currentPlayer.getState() == Player.STARTED) {
                        result = true;
                        currentPlayer.stop();
                    }
                } catch (Exception e) {}

                try { currentPlayer.deallocate(); } catch (Exception e) {}
            }
        }

        currentPlayer = null;
        currentSound = -1;
        return result;
    }

    /**
     * A PREFETCHED player counts as playing only while loops remain, as between END_OF_MEDIA and
     * its restart; a sound readied by prepareSound has loopsLeft 0 and reports false.
     */
    public static synchronized boolean isPlaying() {
        if (currentPlayer == null || currentSound == -1) {
            return false;
        }

        if (currentPlayer.getState() == Player.STARTED) {
            return true;
        }

        if (loopsLeft[currentSound] == 0) {
            return false;
        }

        if (currentPlayer.getState() == Player.PREFETCHED) {
            return true;
        }

        return false;
    }
}
