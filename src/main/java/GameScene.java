import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScene {
	// music index
	public int startMusic = -1;
	// bit of this scene in the unlock mask
	public int unlockBit = -1;
	// background track
	public int trackDay = -1, trackNight = -1;
	public int selectedIndex = -1;
	public byte lastCommand = -1;
	public int offsetX = 0;
	public int offsetY  = 0;
	public int zoom = 0;
	public static boolean hardMode = false;
	public int pendingEvent = -1;

	public int frames = 0;
	public int level = 0;
	public int lives = 0;

	public boolean needsInit = true;
	public boolean doneHard = true ;
	public boolean doneEasy = true ;
	public boolean autoActivate = true;
	public boolean visible = true;

	// common variables for GameScene or its subclass's use.
	public int timer = 0;
	public int spawnY = 0;
	public int cursorX = -1;
	public int cursorY = -1;
	public boolean paused = false;
	public int animFrame = 0;
	public int animStep = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public int sliderValue = 0;
	public int targetX = -1;
	public int targetY = -1;
	public int posX = 0;
	public int posY = 0;
	public int posZ = 0;
	public int widthHint = 0;
	public int heightHint = 0;
	public int anchorX = -1;
	public int anchorY = -1;
	public boolean hasCursor = false;
	public int padLeft = 0;
	public int padTop = 0;
	public int padRight = 0;
	public int padBottom = 0;
	// highscore board
	public String[] pilotNames = null;
	public String[] pilotScores = null;
	public String[] rankNames = null;
	public String[] rankScores = null;

	/**
	 * Subclasses return whether the scene may start; the base scene refuses.
	 */
	public boolean enter(boolean reset, boolean hardMode, int param) {return false;}
	public void paint(Graphics g){}
	public void update() {}

	public final int getZoom() {return this.zoom;}

	/**
	 * last picks trackNight, the last help-page string id; otherwise trackDay, the first.
	 */
	public final int getTrack(boolean last) {return last ? this.trackNight : trackDay;}

	public final int getSelectedIndex() {return this.selectedIndex;}

	public int getStartMusic(int index) {
	// to know what music should be played
		return this.startMusic;
	}

	 public final int getFrames() {return this.frames;}

	public final int getLevelNumber() {return level + 1;}

	/**
	 * Returns the done flag for the current mode.
	 */
	public final boolean isBusy() {
		return hardMode ? this.doneHard : this.doneEasy ;
	}

	public void save(DataOutputStream dos) throws IOException {};
	public void load(DataInputStream dis) throws IOException {};
	/**
	 * The first activation after needsInit is set asks Engine for stage-2 initialisation;
	 * scenes with autoActivate false are not installed here.
	 */
	public final void activate() {
		if(needsInit) {
			Engine.initStage = 2;
			needsInit = false;
		}
		if(autoActivate) {
			SpriteEngine.setScene(this);
			timer = 0;
		}
	}
}
