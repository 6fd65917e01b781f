import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScene {
	// string id of the scene's title
	public int titleId = -1;
	// bit of this scene in the unlock mask
	public int unlockBit = -1;
	// string ids of the first and last help pages
	public int firstHelpPage = -1, lastHelpPage = -1;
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
	 * The last or the first help page's string id.
	 */
	public final int getHelpPage(boolean last) {return last ? this.lastHelpPage : firstHelpPage;}

	public final int getSelectedIndex() {return this.selectedIndex;}

	public int getTitle(int index) {
	// the title shown in the stage and challenge lists
		return this.titleId;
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
