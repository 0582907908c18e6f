/*
 * Runs one play session as a tick-driven state machine: update() advances the current state once
 * per tick and render() draws it, driving the player Ball and a JugglingScene inside each state.
 * During play (states 0 and 6), a polled key or the ball reaching posY 143 goes through handleKey,
 * which scores the hit value times the stage multiplier, counts combos and bonus presses, and
 * offers, takes or expires random obstacles. The gauge follows the ball's targetY and moves to
 * state 5 once it reaches 110. A four-phase background colour cycle runs beside play, and each
 * return to phase 1 flags a stage change that later switches to state 3, where the static scrollY,
 * added to nearly every drawing y, scrolls the scene down, loads the next stage and scrolls back.
 * start() must run before update() or render(), since it creates the Random, images, sprite and
 * colour arrays they read; release() and releaseLevel() drop them again.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {
	/**
	 * Values handled by update, render and setState: -1 before start, 0 and 6 play, 1 freezes
	 * updates while the previous state's frame stays drawn, 2 runs a scene action worth 100 times
	 * the multiplier, 3 is the stage-change scroll, and 4 and 5 run closing scene animations
	 * before a scene request.
	 */
	public int state;
	private int previousState;
	/**
	 * Static and shared by every draw call: zero in normal play, raised past 122 and brought back
	 * to zero by updateFalling in state 3, and reset by setState(0).
	 */
	public static int scrollY = 0;
	private Ball player;
	private Image img_bkg;
	private JugglingScene jugglingScene;
	private int comboCount;
	private Random random;
	private boolean fallingSpikesVisible;
	private boolean showRain;
	public String highScoreLine;
	private int blinkCounter = 0;
	/**
	 * Set by updatePhase when the colour cycle re-enters phase 1 below stage 4; update then waits
	 * for state 0, no bonus time, no obstacle and a descending ball with posY at most 123 before
	 * entering state 3. While set, keys do not count toward bonusCounter and no obstacles are
	 * offered.
	 */
	private boolean stageChangePending;
	/**
	 * Scroll step per tick in state 3, positive while scrolling down and negative while scrolling
	 * back; chosen from scrollY at the end of updateFalling and applied on the next tick.
	 */
	private int velocity;
	private boolean scrollingBack;
	/**
	 * Base fill colour per stage, chosen by setStage; stages 2, 3 and 4 share the last row, and
	 * brightness is added to each channel.
	 */
	private final int[][] backgroundColors = {{ 90,  90,  90},
											  {157, 126,  87},
											  { 30, 104,   0}};
	private int[] bkgCurrentColor = backgroundColors[0];
	/**
	 * Range 0 to 50, clamped in updatePhase; rises by 1 per tick in phase 0, falls by 1 in phase
	 * 2, stays at 50 in phase 1 and at 0 in phase 3.
	 */
	private int brightness;
	private int brightnessStep;
	private final int[] objectSpeeds = {1, 2};
	private Image img_cloud;
	private int objectsY;
	private int[] objectX;
	private boolean movingRight;
	private int objectCount;
	/**
	 * Four clouds start above the top edge (negative y) and only come into view as scrollY grows
	 * during state 3.
	 */
	private int[] cloudX = {20, 80,  40, 60};
	private int[] cloudY= {-90, -110, -150, -60};
	/**
	 * Nine sky bands totalling 100 pixels, drawn top to bottom, each 15 lighter per channel than
	 * the one above.
	 */
	private int[] bkgBandHeights = {15, 11, 11, 10, 8, 7, 6, 4, 28};
	private final int bkgBandCount = bkgBandHeights.length;
	/**
	 * Ticks each phase waits, indexed by phase, before its colour steps start; the steps then take
	 * maxColorDiff + 1 more ticks.
	 */
	private final int[] bkgTransitionLengths = {10, 140, 10, 130};
	/**
	 * Phase p fades from row p to row (p + 1) % 4, so the four rows form a closed loop.
	 */
	private int[][] bkgTransitionColors = {{190, 33, 10},
											{ 78, 122, 248},
											{190, 33, 10},
											{0, 12, 44}};
	private int bkgTransition;
	private int phaseDelay;
	private int phaseStep;
	private int maxColorDiff;
	private int[] bkgColorDiff;
	private int[] bkgColorSign;
	private int[] bkgColorValue;
	/**
	 * Each row holds x,y pairs within one 44-pixel row; drawSpikes turns each pair into a short
	 * stroke down and to the left. Rows may differ in length.
	 */
	private final short[][] spikePattern = {{13,  28,  43,  28,  80, -2, 120, -5, 130, 25},
									{ 3,   9,  34,  25,  100, 10},
									{20,   0,  71,   4,  86, 20},
									{12,  26,  31,   3,  50, 45}};
	private final int spikeRowCount = this.spikePattern.length;
	private final int spikeRowHeight = 176 / this.spikeRowCount; // 44
	private int spikeOffset;
	/**
	 * One size per x,y pair of the matching wavePattern row: 1 draws a single pixel, any other
	 * value a plus sign that many pixels wide.
	 */
	private final short[][] waveSizes = {{1, 3, 1, 1, 3, 3},
									{3, 3, 1, 3, 3, 1},
									{1, 1, 3, 1, 3, 3},
									{3, 1, 3, 1, 3, 1}};
	/**
	 * drawWave starts at index 1, so the first element of each row is skipped; the rest are six
	 * x,y pairs matching the six entries of waveSizes.
	 */
	private final short[][] wavePattern = {{1,  4,  4,  27,  7,  47,   1,  62,  10,  83,   2,  106,  6},
									{1,  8,  6,  40,  5,  57,   2,  75,  10,  98,    7,  120,  5},
									{1,  4, 10,  24,  3,  52,  10,  76,   9,  95,    6,  120,  7},
									{1, 12,  5,  34,  4,  55,   5,  75,   7,  95,    8, 120, 10}};
	private final int waveRowCount = this.wavePattern.length;
	private final int waveRowHeight = 176 / this.wavePattern.length; // 44
	private int waveRow;
	private int waveScroll;
	private int waveTick;
	/**
	 * Counts spawnObstacle calls during play while nothing is offered; set to -1 when an obstacle
	 * is offered or expires, so the next count restarts at 0.
	 */
	private int obstacleTimer;
	/**
	 * 0 to 5 selects an obstacle sprite sequence, message and ball state; 7 means none.
	 * spawnObstacle never produces 6.
	 */
	private int obstacleType;
	/**
	 * -1 while an obstacle is only offered or none exists; set to 0 when a 135 hit takes one, then
	 * counts keys for types 0 to 4 or ticks for type 5 until it expires.
	 */
	private int obstacleHits;
	private TiledSprite obstacleSprite;
	private int badgeBlink;
	/**
	 * Three rectangles as x, y, width, height; drawGauge adds scrollY + 40 to each y.
	 */
	private static final int[] gaugeFrame = {6, 32, 10, 40,
									  7, 31,  8, 42,
									  9, 30,  4, 44};
	/**
	 * Copied from the ball's targetY each play tick; the bar fills from here down to 110, so a
	 * larger value means a shorter bar.
	 */
	private int gaugeY;
	private Image img_platform;
	private Image img_lamp;
	/**
	 * Selects the left (0) or right (1) half of the lamp image; phase 3 uses 0, the other phases
	 * 1.
	 */
	private int lampFrame;
	private Image img_target;
	private int targetX;
	private int targetY;
	/**
	 * Only nextRotation changes it, alternating between 0 and 1.
	 */
	private int rotation;
	private Image img_badge;
	/**
	 * Counted up to 5 by handleKey; the badge and its blinking counter disappear once it reaches
	 * 5.
	 */
	private int keyPresses;
	/**
	 * Sized in start for 14 'W' characters of resource 1 plus 6 pixels wide, and one line height
	 * plus 2 high.
	 */
	private int panelWidth;
	private int panelHeight;
	/**
	 * Indexed by obstacleType; drawMessage checks obstacleType < 6 before reading it.
	 */
	private final String[] obstacleMessages = { GameResources.strings[23],
								   GameResources.strings[24],
								   GameResources.strings[25],
								   GameResources.strings[26],
								   GameResources.strings[27],
								   GameResources.strings[28],};
	private int messageTimer;
	private boolean messageVisible;
	private int score;
	/**
	 * Set to stage + 1 by setStage; addKeyBonus and updateAttack scale every score by it.
	 */
	private int multiplier; // Multiplier
	/**
	 * Set on entering state 4 or 5 and cleared after the single canvas scene request, so the
	 * request is made once.
	 */
	private boolean sceneRequestPending;
	/**
	 * Grows by 3 per tick in state 4 until it reaches 400; also slides the tiled ending
	 * background.
	 */
	private int endingScroll;
	private int stage;
	/**
	 * Counts ticks since an obstacle was taken; update clears flashing once it passes 15.
	 */
	private int flashTimer;
	private boolean flashing;
	private boolean pulsing;
	private int pulseSize;
	/**
	 * Switched on in updatePlaying after 20 counted keys and off after 10 more; bonusCounter holds
	 * those counts and starts at 10, so the first bonus comes 10 keys in.
	 */
	private boolean bonusTime;
	private int bonusCounter;
	/**
	 * Advances 2, 3, 4, 1, ... on each entry to state 2 and is passed to jugglingScene.setState.
	 */
	private int characterNum;
	private int attackTicks;

	public GameScreen() {
		this.jugglingScene = new JugglingScene();
		this.player = new Ball();
	}

	/**
	 * Clears GameResources' images and drops every reference here; afterwards player and
	 * jugglingScene are null, and they are created only in the constructor.
	 */
	public final void release() {
		GameResources.clearImages();
		GameResources.collectGarbage();
		this.img_bkg = null;
		this.obstacleSprite = null;
		this.player = null;
		this.jugglingScene = null;
		this.random = null;
		this.bkgColorDiff = null;
		this.bkgColorSign = null;
		this.bkgColorValue = null;
		this.img_lamp = null;
		this.img_platform = null;
		this.objectX = null;
		this.cloudX = null;
		this.cloudY = null;
		this.img_cloud = null;
		this.img_target = null;
	}

	/**
	 * Keeps img_bkg and img_lamp, which renderEnding still draws during the ending.
	 */
	public final void releaseLevel() {
		// Unloads resource 2 that start loaded and drops per-level objects; player becomes null,
		// so only states that never read it, such as 4, can run afterwards.
		BaseScreen.unload(2);
		this.obstacleSprite = null;
		this.player = null;
		this.random = null;
		this.objectX = null;
		this.cloudX = null;
		this.cloudY = null;
		this.img_cloud = null;
	}

	/**
	 * Loads background image stage + 1 and sets multiplier to stage + 1; values outside 0 to 4
	 * change nothing. Example: stage 3 loads image 4, multiplier 4 and colour row 2.
	 */
	private void setStage(final int stage) {
		switch (stage) {
			case 0:
				this.multiplier = 1;
				this.img_bkg = GameResources.loadImage(1);
				this.bkgCurrentColor = this.backgroundColors[0];
				break;
			case 1:
				this.multiplier = 2;
				this.img_bkg = GameResources.loadImage(2);
				this.bkgCurrentColor = this.backgroundColors[1];
				break;
			case 2:
				this.multiplier = 3;
				this.img_bkg = GameResources.loadImage(3);
				this.bkgCurrentColor = this.backgroundColors[2];
				break;
			case 3:
				this.multiplier = 4;
				this.img_bkg = GameResources.loadImage(4);
				this.bkgCurrentColor = this.backgroundColors[2];
				break;
			case 4:
				this.multiplier = 5;
				this.img_bkg = GameResources.loadImage(5);
				this.bkgCurrentColor = this.backgroundColors[2];
				break;
		}
	}

	/**
	 * Moves up one stage, stopping at 4, and raises the ball's default speed to 2 on stage 2 and 3
	 * on stage 4. It loads no image; the caller follows it with setStage.
	 */
	private void advanceStage() {
		if (this.stage < 4) {
			this.stage++;
		}

		switch (this.stage) {
			case 0:
			case 1:
				break;
			case 2:
				this.player.setDefaultSpeed(2);
				break;
			case 3:
				break;
			case 4:
				this.player.setDefaultSpeed(3);
				break;
		}
	}

	/**
	 * Resets the session, and order matters: random, img_cloud and the three colour arrays exist
	 * before startPhase(1) calls initObjects and computeColorDeltas, and spawnObstacle runs while
	 * state is still -1, so it offers nothing and leaves obstacleTimer at -1.
	 */
	public final void start() {
		this.previousState = -1;
		this.state = -1;
		this.score = 0;
		this.multiplier = 1;
		this.highScoreLine = null;
		this.random = new Random(System.currentTimeMillis());
		this.comboCount = 0;
		this.messageVisible = false;
		this.badgeBlink = 0;
		this.bonusTime = false;
		this.bonusCounter = 10;
		this.attackTicks = 0;
		this.characterNum = 1;
		this.img_lamp = GameResources.getImage(7);
		this.img_platform = GameResources.getImage(26);
		this.img_cloud = GameResources.getImage(30);
		this.objectX = new int[2];
		this.stage = 0;
		this.img_bkg = GameResources.loadImage(1);
		this.obstacleTimer = -1;
		final Image image = GameResources.getImage(22);
		this.obstacleSprite = new TiledSprite(image, image.getWidth() / 8, image.getHeight());
		this.obstacleSprite.setAnchoredPosition(109, 15);
		this.spawnObstacle();
		this.gaugeY = 92;
		this.img_target = GameResources.getImage(6);
		this.targetX = 49 + this.img_target.getWidth() / 2 - 3;
		this.targetY = 129;
		this.rotation = 0;
		this.img_badge = GameResources.getImage(29);
		BaseScreen.load(2);
		this.panelHeight = BaseScreen.getLineHeight(1) + 2;
		this.panelWidth = 14 * BaseScreen.getCharWidth(1, 'W') + 6;
		this.bkgColorDiff = new int[3];
		this.bkgColorSign = new int[3];
		this.bkgColorValue = new int[3];
		this.startPhase(1);
		this.jugglingScene.init();
		this.player.start();
		// setState copies the old -1 into previousState; overwriting it with 0 makes the menu and
		// pauseGame treat play as the state to return to.
		this.setState(0);
		this.previousState = 0;
	}

	/**
	 * Undoes openMenu: the state saved by setState(1) becomes current again.
	 */
	public final void restorePreviousState() {
		this.state = this.previousState;
	}

	/**
	 * The guard keeps a second call from overwriting previousState with 1, which render needs in
	 * order to keep drawing the interrupted frame.
	 */
	public final void openMenu() {
		if (this.state != 1) {
			this.setState(1);
		}
		MIDletController.getInstance().mainCanvas.playEffect(4);
	}

	/**
	 * If previousState is none of 0, 2, 3 or 6, the screen swaps straight back to previousState
	 * and stores 1 there; otherwise it opens the menu.
	 */
	public final void pauseGame() {
		if (this.previousState != 0
				&& this.previousState != 2
				&& this.previousState != 3
				&& this.previousState != 6) {
			this.state = this.previousState;
			this.previousState = 1;
			return;
		}
		this.openMenu();
	}

	/**
	 * Called once per tick. Outside state 1 it first checks for a pending stage change and
	 * advances the obstacle flash, then runs the per-state logic; state 1 runs nothing.
	 */
	public final void update() {
		if (this.state != 1) {
			// state == 0 is tested before player is read, so in state 4, after releaseLevel has
			// cleared player, evaluation stops before reaching it.
			if (this.stageChangePending
					&& !this.bonusTime
					&& this.state == 0
					&& this.obstacleType == 7
					&& this.player.posY <= 123
					&& this.player.descending) {
				this.stageChangePending = false;
				this.setState(3);
			}

			// Tested before the increment, so flashTimer climbs to 16 and flashing is cleared on
			// the tick after.
			if (this.flashTimer > 15) {
				this.flashing = false;
			}

			if (this.flashing) {
				this.flashTimer++;
			}
		}

		switch (this.state) {
			case 0:
			case 6:
				this.updatePlaying();
				this.updatePhase();
				break;
			case 1:
				break;
			case 2:
				this.updateAttack();
				this.updatePhase();
				break;
			case 3:
				this.updateFalling();
				this.updatePhase();
				break;
			case 4:
				// Scrolls 3 pixels per tick for 134 ticks (0 to 402) while the scene animates;
				// after that the next scene is requested once.
				if (this.endingScroll < 400) {
					this.jugglingScene.advance();
					this.endingScroll += 3;
					this.blinkCounter = (this.blinkCounter + 1) % 10;
					break;
				}

				if (this.sceneRequestPending) {
					MIDletController.getInstance().mainCanvas.requestScene(1, 5, -1, false, false);
					this.sceneRequestPending = false;
				}
				break;
			case 5:
				if (this.jugglingScene.advance() && this.sceneRequestPending) {
					// highScoreLine is set from addHighScore when the game ends. A non-null value
					// selects scene 3; otherwise scene 5 follows.
					if (this.highScoreLine != null) {
						MIDletController.getInstance().mainCanvas.requestScene(1, 3, -1, false, false);
					} else {
						MIDletController.getInstance().mainCanvas.requestScene(1, 5, -1, false, false);
					}
					this.sceneRequestPending = false;
				}

				break;
		}
	}

	/**
	 * Drives state 3. The ball updates until its posY is 74; then each tick adds velocity to
	 * scrollY. Trace from 0: steps of 6 up to 78, 5 up to 98, 3 up to 110, then 2; once scrollY
	 * passes 122 the next stage loads and the same speeds, negated, bring it back. At 0 the ball
	 * moves again, and at posY 135 the scene enters state 7, whose finish switches to state 6.
	 */
	private void updateFalling() {
		// Evaluated before this tick's scroll, so the turn happens on the first tick that starts
		// with scrollY above 122.
		final int liftHeight = 14 + GameScreen.scrollY + 40;

		if (this.player.posY == 74 && this.velocity != 0) {
			GameScreen.scrollY += this.velocity;

			if (liftHeight > 176 && !this.scrollingBack) {
				this.advanceStage();
				// setStage reads the stage advanceStage just raised, so this order loads the new
				// stage's image and multiplier; scrollingBack limits it to one advance per scroll.
				this.setStage(this.stage);
				this.scrollingBack = true;
			}

			this.player.toggleSprite();
		} else if (this.jugglingScene.state != 7) {
			this.player.update();
		}

		if (this.jugglingScene.state == 7) {
			if (this.jugglingScene.advance()) {
				this.setState(6);
				this.velocity = 0;
				this.scrollingBack = false;
			}
		} else {
			this.jugglingScene.advance();
		}

		if (GameScreen.scrollY < 73) {
			if (!this.scrollingBack) {
				this.velocity = 6;
			} else {
				this.velocity = -6;
			}
		} else if (GameScreen.scrollY < 97) {
			if (!this.scrollingBack) {
				this.velocity = 5;
			} else {
				this.velocity = -5;
			}
		} else if (GameScreen.scrollY < 109) {
			if (!this.scrollingBack) {
				this.velocity = 3;
			} else {
				this.velocity = -3;
			}
		} else if (!this.scrollingBack) {
			this.velocity = 2;
		} else {
			this.velocity = -2;
		}

		// Scrolling back stops at exactly 0 even when the last negative step overshoots; scene
		// state 7 starts only once the ball's posY reaches 135.
		if (GameScreen.scrollY <= 0
				&&  this.scrollingBack
				&& this.jugglingScene.state != 7
				&& this.state == 3) {
			GameScreen.scrollY = 0;
			this.velocity = 0;
			if (this.player.posY >= 135) {
				this.jugglingScene.setState(7);
			}
		}
	}

	/**
	 * Counts ticks for the blinking score text; when the scene action finishes, awards 100 times
	 * the multiplier, clears the combo and waits in state 6 for the next key.
	 */
	private void updateAttack() {
		this.attackTicks++;
		if (this.jugglingScene.advance()) {
			this.addScore(100 * this.multiplier);
			this.comboCount = 0;
			this.setState(6);
		}
	}

	/**
	 * After phaseDelay runs out, brightness and phaseStep advance one step per tick, and when
	 * phaseStep exceeds maxColorDiff the next phase starts. Phase 1 also moves the drifting
	 * objects, and spikes or rain scroll while shown.
	 */
	private void updatePhase() {
		if (this.phaseDelay > 0) {
			this.phaseDelay--;
		} else {
			this.brightness += this.brightnessStep;
			if (this.brightness > 50) {
				this.brightness = 50;
			} else if (this.brightness < 0) {
				this.brightness = 0;
			}

			this.phaseStep++;
			if (this.phaseStep > this.maxColorDiff) {
				final int nextPhase;
				// Entering phase 1 below stage 4 flags a stage change, so stages advance once per
				// full colour loop until stage 4.
				if ((nextPhase = (this.bkgTransition + 1) % 4) == 1 && this.stage < 4) {
					this.stageChangePending = true;
				}

				this.startPhase(nextPhase);
			}
		}

		if (this.bkgTransition == 1) {
			this.moveObjects();
		}

		if (this.fallingSpikesVisible) {
			this.rewindSpikes();
		} else if (this.showRain) {
			this.advanceWave();
		}
	}

	/**
	 * Chooses objects for phase 1 only, resets the colours, then rolls a 4-in-10 chance of an
	 * overlay: fallingSpikesVisible on stages 2 and 4, showRain on stage 3, nothing on stages 0
	 * and 1. random must already exist.
	 */
	private void startPhase(final int phase) {
		// Only phase 1 has drifting objects. Other phases set objectCount to 0, so nothing is drawn or
		// moved.
		if (phase == 1) {
			this.initObjects();
		} else {
			this.objectCount = 0;
		}

		this.setPhase(phase);
		this.fallingSpikesVisible = false;
		this.showRain = false;
		if (Math.abs(this.random.nextInt()) % 10 < 4) {
			if (this.stage == 2 || this.stage == 4) {
				this.fallingSpikesVisible = true;
				this.spikeOffset = 0;
			} else if (this.stage == 3) {
				this.showRain = true;
				this.waveRow = 0;
				this.waveScroll = 0;
				this.waveTick = 0;
			}
		}
	}

	/**
	 * Sets the phase and its wait and resets phaseStep before computing colour deltas; the switch
	 * fixes the lamp frame and the brightness ramp per phase.
	 */
	private void setPhase(final int phase) {
		this.bkgTransition = phase;
		this.phaseDelay = this.bkgTransitionLengths[phase];
		this.phaseStep = 0;
		this.computeColorDeltas(phase);
		switch (phase) {
			case 0:
				this.lampFrame = 1;
				this.brightness = 0;
				this.brightnessStep = 1;
				break;
			case 1:
				this.lampFrame = 1;
				this.brightness = 50;
				this.brightnessStep = 0;
				break;
			case 2:
				this.lampFrame = 1;
				this.brightness = 50;
				this.brightnessStep = -1;
				break;
			case 3:
				this.lampFrame = 0;
				this.brightness = 0;
				this.brightnessStep = 0;
				break;
		}
	}

	/**
	 * Stores per-channel distance and direction from this phase's colour to the next and keeps the
	 * largest distance, which sets the phase length. Example, phase 2: (190,33,10) to (0,12,44)
	 * gives distances 190, 21, 34, signs -1, -1, +1 and maxColorDiff 190.
	 */
	private void computeColorDeltas(final int phase) {
		final int from = phase;
		final int to = (phase + 1) % 4;
		this.maxColorDiff = 0;
		for (int c = 0; c < 3; ++c) {
			if (this.bkgTransitionColors[to][c] >= this.bkgTransitionColors[from][c]) {
				this.bkgColorSign[c] = 1;
				this.bkgColorDiff[c] = this.bkgTransitionColors[to][c]
					- this.bkgTransitionColors[from][c];
			} else {
				this.bkgColorSign[c] = -1;
				this.bkgColorDiff[c] = this.bkgTransitionColors[from][c]
					- this.bkgTransitionColors[to][c];
			}

			if (this.bkgColorDiff[c] > this.maxColorDiff) {
				this.maxColorDiff = this.bkgColorDiff[c];
			}
		}
	}

	/**
	 * Applies one hit value: -1 is ignored, 135 builds the combo and can take an obstacle or start
	 * state 2, and any other value resets the combo. Accepted hits count toward bonus and badge,
	 * may offer or expire obstacles, bounce the ball in state 0 and score through addKeyBonus; at
	 * most one sound plays.
	 */
	private void handleKey(final int hit) {
		int soundPlayed = 0;
		if (hit == -1) {
			return;
		}
		if (!this.stageChangePending) {
			++this.bonusCounter;
		}

		// In state 6 the first accepted key resumes play, giving the ball the active obstacle's
		// state, or 6 when none is active.
		if (this.state == 6) {
			if (this.obstacleType == 7) {
				this.player.setState(6);
			} else {
				this.player.setState(this.obstacleType);
			}
			this.setState(0);
		}

		if (this.keyPresses < 5) {
			++this.keyPresses;
		}

		if (hit == 135) {
			this.pulsing = true;
			++this.comboCount;
			// During bonus time the third 135 hit in a row bounces the ball, starts the scene
			// action and enters state 2; soundPlayed stops the later sounds from also playing.
			if (this.bonusTime && this.comboCount >= 3) {
				MIDletController.getSoundPlayer().play(2);
				soundPlayed = 1;
				this.player.applyBounce(hit);
				this.jugglingScene.playAction(hit);
				this.setState(2);
			}

			// A 135 hit takes an offered obstacle: hits go to 0, the flash starts and its message
			// shows for 20 ticks.
			if (this.obstacleHits == -1 && this.obstacleType != 7) {
				this.flashing = true;
				this.obstacleHits = 0;
				this.flashTimer = 0;
				if (soundPlayed == 0) {
					soundPlayed = 1;
					MIDletController.getSoundPlayer().play(5);
				}
				this.player.setState(this.obstacleType);
				this.triggerMessage();
			}
		} else {
			this.comboCount = 0;
		}

		// A key that leaves an offer untaken rolls a new one, or advances obstacleTimer when
		// nothing is offered. Types 0 to 4 count keys: the taking key makes 1, so the effect ends
		// on the third key after it.
		if (this.obstacleHits == -1) {
			this.spawnObstacle();
		} else if (this.obstacleType == 0
				|| this.obstacleType == 1
				|| this.obstacleType == 2
				|| this.obstacleType == 3
				|| this.obstacleType == 4) {
			++this.obstacleHits;
			if (this.obstacleHits > 3) {
				this.obstacleTimer = -1;
				this.player.setState(6);
				this.spawnObstacle();
			}
		}

		// Skipped in state 2, which already bounced above; a key that just resumed from state 6
		// does bounce.
		if (this.state == 0) {
			this.player.applyBounce(hit);
			this.jugglingScene.playAction(hit);
		}

		this.addKeyBonus(hit);
		if (soundPlayed == 0) {
			MIDletController.getSoundPlayer().play(1);
		}
	}

	private void updatePlaying() {
		// 20 counted keys start bonus time and reset the count; the later check ends it after 10
		// more.
		if (this.bonusCounter >= 20 && !this.bonusTime) {
			this.bonusTime = true;
			this.comboCount = 0;
			this.bonusCounter = 0;
		}

		if (this.keyPresses < 5) {
			++this.badgeBlink;
		}

		// Bit 0x100 of the canvas key state triggers a hit whose value comes from the ball's
		// computeTargetY.
		if ((MIDletController.getInstance().mainCanvas.getKeyState(false) & 0x100) != 0) {
			this.handleKey(this.player.computeTargetY());
		}

		// Switches the scene between states 0 and 9 as the ball's posY crosses 82.
		if (this.player.posY <= 82 && this.jugglingScene.state == 0) {
			this.jugglingScene.setState(9);
		} else if (this.player.posY > 82 && this.jugglingScene.state == 9) {
			this.jugglingScene.setState(0);
		}

		this.player.update();
		this.jugglingScene.advance();
		// Type 5 expires by time instead of keys: 31 ticks after it was taken, hits passes 30 and
		// the ball returns to state 6.
		if (this.obstacleHits != -1 && this.obstacleType == 5) {
			++this.obstacleHits;
			if (this.obstacleHits > 30) {
				this.obstacleTimer = -1;
				this.player.setState(6);
				this.spawnObstacle();
			}
		}

		// Reaching posY 143 counts as a hit of value 143, worth 1 times the multiplier.
		if (this.player.posY == 143) {
			this.handleKey(143);
		}

		// gaugeY of 110 or more ends the game: the high score line is kept for the state 5 scene
		// choice and the score goes to ServerConnection. The rest of this tick still runs.
		this.gaugeY = this.player.targetY;
		if (110 - this.gaugeY <= 0) {
			MIDletController.getSoundPlayer().play(4);
			this.highScoreLine = GameResources.addHighScore(this.score);
			this.setState(5);
			ServerConnection.setSequence(this.score);
		}

		// A pulse grows pulseSize from 0 to 5 over five ticks and then clears itself.
		if (this.pulsing && this.pulseSize < 5) {
			++this.pulseSize;
		} else {
			this.pulseSize = 0;
			this.pulsing = false;
		}

		if (this.bonusTime && this.bonusCounter >= 10) {
			this.bonusTime = false;
			this.bonusCounter = 0;
			this.comboCount = 0;
		}

		// Obstacle messages stay visible for 20 ticks after triggerMessage.
		if (this.messageVisible) {
			++this.messageTimer;
			if (this.messageTimer == 20) {
				this.messageVisible = false;
			}
		}
	}

	/**
	 * Returns the transform for the current rotation, then steps it: 0 becomes 1 and 1 becomes 0,
	 * so the indicator alternates between unrotated and 90 degrees each frame.
	 */
	private int nextRotation() {
		int transform = 0;

		switch (this.rotation) {
			case 0:
				transform = Sprite.TRANS_NONE;
				break;
			case 1:
				transform = Sprite.TRANS_ROT90;
				break;
			case 2:
				transform = Sprite.TRANS_ROT180;
				break;
			case 3:
				transform = Sprite.TRANS_ROT270;
				break;
		}

		--this.rotation;
		if (this.rotation < 0) {
			this.rotation = 1;
		}
		return transform;
	}

	/**
	 * Scores by hit value times multiplier: 116 and 143 give 1, 123 and 140 give 2, 135 gives 5,
	 * other values nothing. Example: 135 on stage 2 adds 15.
	 */
	private void addKeyBonus(final int hit) {
		switch (hit) {
			case 116:
			case 143:
				this.addScore(1 * this.multiplier);
				break;
			case 123:
			case 140:
				this.addScore(2 * this.multiplier);
				break;
			case 135:
				this.addScore(5 * this.multiplier);
				break;
		}
	}

	/**
	 * In state 1 the interrupted state's frame is drawn, so the menu appears over the last play
	 * frame.
	 */
	public final void render(final Graphics g) {
		if (this.state == 1) {
			this.renderState(g, this.previousState);
		} else {
			this.renderState(g, this.state);
		}
	}

	/**
	 * States 2 and 5 omit the ball and the indicator; state 3 omits the ball while the scene is in
	 * state 7.
	 */
	private void renderState(final Graphics g, final int screenState) {
		switch (screenState) {
			case 4:
				this.renderEnding(g);
				break;
			case 1:
				break;
			case 0:
			case 6:
				this.drawPlaying(g);
				this.drawIndicator(g);
				if (this.bonusTime) {
					this.drawPulse(g);
				}

				this.jugglingScene.render(g);
				this.player.paint(g);
				break;
			case 3:
				this.drawPlaying(g);
				this.jugglingScene.render(g);
				if (this.jugglingScene.state != 7) {
					this.player.paint(g);
				}
				break;
			case 2:
			case 5:
				this.drawPlaying(g);
				this.jugglingScene.render(g);
				break;
		}
	}

	/**
	 * Draws the stage fill and sky, the background image tiled four times and slid right by
	 * endingScroll mod 132, eight lamps sliding with it, the scene, the high score line and, once
	 * resource 0 is loaded, a boxed prompt that blinks with blinkCounter.
	 */
	private void renderEnding(final Graphics g) {
		BaseScreen.fillScreenRgb(g, this.bkgCurrentColor[0] + this.brightness,
			this.bkgCurrentColor[1] + this.brightness, this.bkgCurrentColor[2] + this.brightness);

		this.drawBackground(g);
		final int startX = this.endingScroll % 132;
		g.drawImage(this.img_bkg, -(this.img_bkg.getWidth() * 2) + startX, 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.img_bkg, -this.img_bkg.getWidth()  + startX, 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.img_bkg,                           startX, 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.img_bkg,  this.img_bkg.getWidth() + startX, 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);

		// i steps -7 to 7 by 2, so lamps sit 33 pixels apart; i = 1 gives x = 16 - lampWidth / 4 +
		// startX.
		for (int i = -7; i < 8; i += 2) {
			GameResources.drawRegionClipped(g, this.img_lamp, this.lampFrame
				* this.img_lamp.getWidth() / 2, 0, this.img_lamp.getWidth() / 2,
				this.img_lamp.getHeight(), 0, 132
				* i / 8 - this.img_lamp.getWidth() / 4
				+ startX, 14 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		}

		this.jugglingScene.render(g);
		BaseScreen.drawText(0, this.highScoreLine, 66, 161, Graphics.TOP | Graphics.LEFT, g);
		if (BaseScreen.isLoaded(0)) {
			g.setColor(16777214);
			final int boxWidth = BaseScreen.getStringWidth(0, GameResources.strings[30]) + 10;
			final int boxHeight = BaseScreen.getLineHeight(0) + 4;
			final int boxX = (132 - boxWidth) / 2;
			g.fillRect(boxX - 1, 9, boxWidth + 2, boxHeight + 2);
			g.setColor(26112);
			g.fillRect(boxX, 10, boxWidth, boxHeight);
			if (this.blinkCounter < 5) {
				BaseScreen.drawText(0, GameResources.strings[30], 66, 12, Graphics.TOP | Graphics.HCENTER, g);
			}
		}
	}

	/**
	 * Right-aligned at x 129; addScore keeps the value within six digits.
	 */
	private void drawScore(final Graphics g) {
		BaseScreen.drawText(2, String.valueOf(this.score), 129, 3, Graphics.TOP | Graphics.RIGHT, g);
	}

	/**
	 * While pulsing, a filled disc shrinks by 2 * pulseSize and an outline grows by the same
	 * around the same centre, with the combo count drawn on top.
	 */
	private void drawPulse(final Graphics g) {
		if (this.comboCount >= 0) {
			g.setColor(14737632);
			g.fillArc(6, 119, 10, 10, 0, 360);
			if (this.pulsing) {
				g.setColor(1891839);
				final int size = this.pulseSize;
				g.fillArc(6 + size, 79 + size + 40, 11 - 2 * size, 11 - 2 * size, 0, 360);
				g.drawArc(6 - size, 79 - size + 40, 11 + 2 * size,
					11 + 2 * size, 0, 360);
			}
			BaseScreen.drawText(1, String.valueOf(this.comboCount), 9, 120, Graphics.TOP | Graphics.LEFT, g);
		}
	}

	/**
	 * Draws back to front: stage fill, sky bands, phase 1 objects, clouds around state 3,
	 * background image, platform, lamps, badge, overlay, score, gauge, then message and obstacle
	 * except in state 5. Ground items add scrollY + 40 so they slide down in state 3.
	 */
	private void drawPlaying(final Graphics g) {
		BaseScreen.fillScreenRgb(g, this.bkgCurrentColor[0] + this.brightness,
			this.bkgCurrentColor[1] + this.brightness, this.bkgCurrentColor[2] + this.brightness);
		this.drawBackground(g);
		if (this.bkgTransition == 1) {
			this.drawObjects(g);
		}

		// previousState 3 keeps the clouds drawn in state 6 right after a scroll and in a menu
		// opened during one.
		if (this.state == 3 || this.previousState == 3) {
			this.drawClouds(g);
		}

		GameResources.drawRegionClipped(g, this.img_bkg, 0, 0,
			this.img_bkg.getWidth(), this.img_bkg.getHeight(), 0, 0, 30
			+ GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		// The image is drawn twice side by side; stages 1 to 3 mirror the right copy, stages 0 and
		// 4 repeat it.
		if (this.stage != 1 && this.stage != 2
			&& this.stage != 3) {
			GameResources.drawRegionClipped(g, this.img_bkg, 0, 0,
				this.img_bkg.getWidth(), this.img_bkg.getHeight(),
				0, this.img_bkg.getWidth(), 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		} else {
			GameResources.drawRegionClipped(g, this.img_bkg, 0, 0,
				this.img_bkg.getWidth(), this.img_bkg.getHeight(),
				Sprite.TRANS_MIRROR, this.img_bkg.getWidth(), 30 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(this.img_platform, 62, 105 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		if (this.img_lamp != null) {
			GameResources.drawRegionClipped(g, this.img_lamp, this.lampFrame
				* this.img_lamp.getWidth() / 2, 0, this.img_lamp.getWidth() / 2,
				this.img_lamp.getHeight(), 0, 20, 14 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
			GameResources.drawRegionClipped(g, this.img_lamp, this.lampFrame
				* this.img_lamp.getWidth() / 2, 0, this.img_lamp.getWidth() / 2,
				this.img_lamp.getHeight(), 0, 86, 14 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
		}

		this.drawBadge(g);
		if (this.fallingSpikesVisible) {
			this.drawSpikes(g);
		} else if (this.showRain) {
			this.drawWave(g);
		}

		this.drawScore(g);
		this.drawGauge(g);
		if (this.state != 5) {
			this.drawMessage(g);
			this.drawObstacle(g);
		}
	}

	/**
	 * Shown until five keys are pressed; the "5" inside blinks for 2 of every 5 ticks.
	 */
	private void drawBadge(final Graphics g) {
		if (this.keyPresses < 5) {
			g.setColor(2969226);
			g.fillRect(25, 79 + GameScreen.scrollY + 40, 17, 17);
			g.setColor(5807559);
			g.fillRect(26, 80 + GameScreen.scrollY + 40, 15, 15);
			g.drawImage(this.img_badge, 41, 84 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
			if (this.badgeBlink % 5 < 2) {
				BaseScreen.drawText(2, "5", 33, 80
					+ GameScreen.scrollY + 40 + 7, Graphics.HCENTER | Graphics.VCENTER, g);
			}
		}
	}

	/**
	 * Draws types 0 to 5 only: an offered obstacle sits in the badge box, a just-taken one flashes
	 * in a differently coloured box for 15 ticks (visible 3 of every 5) at its last position, and
	 * afterwards sits at (7,117) unless bonus time is on.
	 */
	private void drawObstacle(final Graphics g) {
		if (this.obstacleType == 0
				|| this.obstacleType == 1
				|| this.obstacleType == 4
				|| this.obstacleType == 2
				|| this.obstacleType == 5
				|| this.obstacleType == 3) {
			this.obstacleSprite.setSequence(this.obstacleType);
			if (this.obstacleHits == -1) {
				g.setColor(2969226);
				g.fillRect(25, 79 + GameScreen.scrollY + 40, 17, 17);
				g.setColor(5807559);
				g.fillRect(26, 80 + GameScreen.scrollY + 40, 15, 15);
				g.drawImage(this.img_badge, 41, 84 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
				this.obstacleSprite.setPosition(28, 82 + GameScreen.scrollY + 40);
				this.obstacleSprite.paint(g);
			} else if (this.flashing && this.flashTimer < 15) {
				g.setColor(0);
				g.fillRect(25, 79 + GameScreen.scrollY + 40, 17, 17);
				g.setColor(12895428);
				g.fillRect(26, 80 + GameScreen.scrollY + 40, 15, 15);
				g.drawImage(this.img_badge, 41, 84 + GameScreen.scrollY + 40, Graphics.TOP | Graphics.LEFT);
				if (this.flashTimer % 5 <= 2) {
					this.obstacleSprite.paint(g);
				}
			} else if (!this.bonusTime) {
				this.obstacleSprite.setPosition(7, 117);
				this.obstacleSprite.paint(g);
			}
		}
	}

	/**
	 * Draws the frame, a trough from y 73 to 110, and a bar from gaugeY to 110 whose colour
	 * changes at 83 and 101. Example: the starting gaugeY 92 gives an 18-pixel bar in the middle
	 * colour.
	 */
	private void drawGauge(final Graphics g) {
		g.setColor(14737632);
		for (int i = 0; i < GameScreen.gaugeFrame.length; i += 4) {
			g.fillRect(GameScreen.gaugeFrame[i], GameScreen.gaugeFrame[i + 1]
				+ GameScreen.scrollY + 40, GameScreen.gaugeFrame[i + 2], GameScreen.gaugeFrame[i + 3]);
		}

		g.setColor(0);
		g.fillRect(7, 73 + GameScreen.scrollY, 8, 38);
		if (this.gaugeY < 83) {
			g.setColor(1891839);
		} else if (this.gaugeY < 101) {
			g.setColor(16776960);
		} else {
			g.setColor(16711680);
		}

		g.fillRect(8, this.gaugeY + GameScreen.scrollY, 6, 110 - this.gaugeY);
	}

	/**
	 * The rotation advances only outside state 1, so the indicator holds still under the menu.
	 */
	private void drawIndicator(final Graphics graphics) {
		int transform = 0;

		if (this.state != 1) {
			transform = this.nextRotation();
		}

		GameResources.drawRegionClipped(graphics, this.img_target, 0, 0, this.img_target.getWidth(),
			this.img_target.getHeight(), transform, this.targetX, this.targetY, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Priority: bonus text, then an obstacle message while visible, then in state 2 the "+ "
	 * points text for 3 of every 5 ticks alternating with the bonus text.
	 */
	private void drawMessage(final Graphics g) {
		String str = "";
		boolean show = false;
		// One pixel below the panel's top edge as drawPanel places it.
		final int textY = 176 - this.panelHeight - 2 + 1;
		if (this.bonusTime) {
			str = GameResources.strings[29];
			show = true;
		} else if (this.obstacleType < 6 && this.messageVisible) {
			str = this.obstacleMessages[this.obstacleType];
			show = true;
		} else if (this.state == 2) {
			if (this.attackTicks % 5 <= 2) {
				str = "+ " + 100
					* this.multiplier;
				show = true;
			} else {
				str = GameResources.strings[29];
				show = true;
			}
		}

		if (show) {
			this.drawPanel(g);
			BaseScreen.drawText(1, str, 66, textY, Graphics.TOP | Graphics.HCENTER, g);
		}
	}

	/**
	 * Fills a border one pixel larger on each side, then the panel, centred in the 132-pixel width
	 * and ending 2 pixels above y 176.
	 */
	private void drawPanel(final Graphics g) {
		g.setColor(0);
		g.fillRect((132 - this.panelWidth) / 2 - 1, 176 - this.panelHeight - 2 - 1,
			this.panelWidth + 2, this.panelHeight + 2);
		g.setColor(14540253);
		g.fillRect((132 - this.panelWidth) / 2, 176 - this.panelHeight - 2, this.panelWidth,
			this.panelHeight);
	}

	/**
	 * Moves the rain down one pixel per tick; past one 44-pixel row the offset wraps and waveRow
	 * steps back one row, so the pattern scrolls without a jump.
	 */
	private void advanceWave() {
		this.waveScroll++;
		if (this.waveScroll > this.waveRowHeight) {
			this.waveScroll -= this.waveRowHeight;
			--this.waveRow;
			if (this.waveRow < 0) {
				this.waveRow = this.waveRowCount - 1;
			}
		}
	}

	/**
	 * Draws five 44-pixel rows starting one row above the top: the first at waveScroll - 44 using
	 * row waveRow - 1 (wrapped), each next one 44 lower using the following row.
	 */
	private void drawWave(final Graphics g) {
		g.setColor(16777215);
		int rowY = this.waveScroll - this.waveRowHeight;
		int row;
		if ((row = this.waveRow - 1) < 0) {
			row = this.waveRowCount - 1;
		}

		for (int i = -1; i < this.waveRowCount; ++i) {
			int sizeIndex = 0;
			for (int j = 1; j < this.wavePattern[row].length; j += 2) {
				if (this.waveSizes[row][sizeIndex] == 1) {
					g.fillRect(this.wavePattern[row][j], this.wavePattern[row][j + 1]
						+ GameScreen.scrollY + rowY, this.waveSizes[row][sizeIndex], this.waveSizes[row][sizeIndex]);
				} else {
					g.drawLine(this.wavePattern[row][j], this.wavePattern[row][j + 1]
						+ GameScreen.scrollY + rowY, this.wavePattern[row][j]
						+ this.waveSizes[row][sizeIndex] - 1, this.wavePattern[row][j + 1]
						+ GameScreen.scrollY + rowY);
					g.drawLine(this.wavePattern[row][j] + this.waveSizes[row][sizeIndex]
						/ 2, this.wavePattern[row][j + 1]
						+ GameScreen.scrollY + rowY - this.waveSizes[row][sizeIndex]
						/ 2, this.wavePattern[row][j] + this.waveSizes[row][sizeIndex]
						/ 2, this.wavePattern[row][j + 1]
						+ GameScreen.scrollY + rowY + this.waveSizes[row][sizeIndex]
						/ 2);
				}
				sizeIndex++;
			}
			rowY += this.waveRowHeight;
			row = (row + 1) % this.waveRowCount;
		}
	}

	/**
	 * Steps the starting row back each tick, so every spike row moves down one 44-pixel row per
	 * tick, wrapping after four.
	 */
	private void rewindSpikes() {
		--this.spikeOffset;
		if (this.spikeOffset < 0) {
			this.spikeOffset = this.spikeRowCount - 1;
		}
	}

	/**
	 * Draws four rows 44 pixels apart starting at row spikeOffset, each pair as a stroke from
	 * (x,y) to (x-3,y+7), then adds arrow heads at the stroke ends of the last two rows drawn.
	 */
	private void drawSpikes(final Graphics g) {
		g.setColor(16777215);
		int rowY = 0;
		int row = this.spikeOffset;
		for (int i = 0; i < this.spikeRowCount; ++i) {
			for (int j = 0; j < this.spikePattern[row].length; j += 2) {
				final short x = this.spikePattern[row][j];
				final int y = this.spikePattern[row][j + 1] + rowY;
				g.drawLine(x, y, x - 3, y + 7);
			}
			rowY += this.spikeRowHeight;
			row = (row + 1) % this.spikeRowCount;
		}
		// back to the second-to-last row drawn
		if ((row -= 2) < 0) {
			row += this.spikeRowCount;
		}
		// arrow heads for the two bottom rows
		int tipY = (this.spikeRowCount - 2) * this.spikeRowHeight;
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < this.spikePattern[row].length; j += 2) {
				final short x = this.spikePattern[row][j];
				final int y = this.spikePattern[row][j + 1] + tipY;
				g.drawLine(x - 3, y + 7, x - 3 - 2, y + 7 - 2);
				g.drawLine(x - 3, y + 7, x - 3 + 2, y + 7 - 2);
			}
			tipY += this.spikeRowHeight;
			row = (row + 1) % this.spikePattern.length;
		}
	}

	/**
	 * Computes the phase's current colour, then draws each band 15 lighter per channel, capped at
	 * 255. The first band reaches from -scrollY to where the second starts, covering the area
	 * opened above it in state 3; the others shift down by scrollY.
	 */
	private void drawBackground(final Graphics g) {
		int bandY = 0;
		for (int v = 0; v < 3; ++v) {
			// Each channel moves phaseStep toward the next colour but stops at its own distance.
			// Example, phase 2 at phaseStep 30: (190,33,10) becomes (160,12,40).
			this.bkgColorValue[v] = this.phaseStep;
			if (this.phaseStep > this.bkgColorDiff[v]) {
				this.bkgColorValue[v] = this.bkgColorDiff[v];
			}
			this.bkgColorValue[v] = this.bkgTransitionColors[this.bkgTransition][v]
				+ this.bkgColorValue[v] * this.bkgColorSign[v];
		}
		for (int i = 0; i < this.bkgBandCount; ++i) {
			g.setColor(this.bkgColorValue[0], this.bkgColorValue[1], this.bkgColorValue[2]);
			if (i == 0) {
				g.fillRect(0, bandY - GameScreen.scrollY, 132,
					this.bkgBandHeights[i] + GameScreen.scrollY * 2);
			} else {
				g.fillRect(0, bandY + GameScreen.scrollY, 132,
					this.bkgBandHeights[i]);
			}
			for (int v = 0; v < 3; ++v) {
				this.bkgColorValue[v] += 15;
				if (this.bkgColorValue[v] > 255) {
					this.bkgColorValue[v] = 255;
				}
			}
			bandY += this.bkgBandHeights[i];
		}
	}

	/**
	 * Fixed positions plus scrollY only; e.g. the cloud at y -60 appears at y 62 when scrollY is
	 * 122.
	 */
	private void drawClouds(final Graphics graphics) {
		for (int i = 0; i < this.cloudX.length; ++i) {
			GameResources.drawRegionClipped(graphics, this.img_cloud, 0, 0,
				this.img_cloud.getWidth(), this.img_cloud.getHeight(),
				0, this.cloudX[i], this.cloudY[i] + GameScreen.scrollY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws objectCount copies of the cloud image 15 pixels apart from objectsY, mirrored when
	 * moving left.
	 */
	private void drawObjects(final Graphics graphics) {
		int curY = this.objectsY;
		for (int i = 0; i < this.objectCount; ++i) {
			if (i > 0) {
				curY += 15;
			}
			int transform;
			if (this.movingRight) {
				transform = 0;
			} else {
				transform = Sprite.TRANS_MIRROR;
			}
			GameResources.drawRegionClipped(graphics, this.img_cloud, 0, 0,
				this.img_cloud.getWidth(), this.img_cloud.getHeight(),
				transform, this.objectX[i], curY + GameScreen.scrollY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Picks 0 to 2 objects, both entering from the same side: x = -image width when moving right,
	 * 132 when moving left. One object starts at a random y from 8 to 47; two start at 8 and 23.
	 */
	private void initObjects() {
		this.objectCount = Math.abs(this.random.nextInt()) % 3;
		this.objectX = new int[2];
		for (int v = 0; v < 2; ++v) {
			// One roll for both objects, since they share movingRight.
			if (v > 0 ? this.movingRight : Math.abs(this.random.nextInt()) % 2 == 0) {
				this.movingRight = true;
				this.objectX[v] = -this.img_cloud.getWidth();
			} else {
				this.movingRight = false;
				this.objectX[v] = 132;
			}
		}
		if (this.objectCount == 1) {
			this.objectsY = 8 + Math.abs(this.random.nextInt() % 40);
		} else if (this.objectCount == 2) {
			this.objectsY = 8;
		}
	}

	/**
	 * The first object moves 1 pixel per tick and the second 2, in the shared direction; positions
	 * reset only in the next phase 1.
	 */
	private void moveObjects() {
		for (int i = 0; i < this.objectCount; ++i) {
			if (this.movingRight) {
				this.objectX[i] += this.objectSpeeds[i];
			} else {
				this.objectX[i] -= this.objectSpeeds[i];
			}
		}
	}

	/**
	 * Caps at 999999 so the score never exceeds six digits.
	 */
	private void addScore(final int n) {
		this.score += n;
		if (this.score > 999999) {
			this.score = 999999;
		}
	}

	/**
	 * Restarts the 20-tick message window counted in updatePlaying.
	 */
	private void triggerMessage() {
		this.messageTimer = 0;
		this.messageVisible = true;
	}

	/**
	 * Saves the old state in previousState before applying entry actions; state 1 has none, so
	 * openMenu leaves everything else as it was.
	 */
	public final void setState(final int state) {
		this.previousState = this.state;
		this.state = state;
		switch (this.state) {
			case 0:
				GameScreen.scrollY = 0;
				break;
			// Drops resource 0, clears the combo and overlays, and puts scene and ball into state
			// 9 before the scroll.
			case 3:
				BaseScreen.unload(0);
				this.comboCount = 0;
				this.showRain = this.fallingSpikesVisible = false;
				this.jugglingScene.setState(9);
				this.player.setState(9);
				break;
			// Frees level objects first, loads resource 0 for the ending text, sets phase 3 (lamp
			// frame 0, brightness 0) and loads stage 4's image if not already on it.
			case 4:
				this.fallingSpikesVisible = this.showRain = false;
				this.sceneRequestPending = true;
				this.releaseLevel();
				BaseScreen.load(0);
				this.setPhase(3);
				if (this.stage != 4) {
					this.setStage(4);
				}
				this.jugglingScene.setState(10);
				break;
			// Clears bonus time and combo, and plays the next of four scene actions.
			case 2:
				BaseScreen.unload(0);
				this.attackTicks = 0;
				this.bonusCounter = 0;
				this.comboCount = 0;
				this.bonusTime = false;
				if (this.characterNum < 4) {
					++this.characterNum;
				} else {
					this.characterNum = 1;
				}
				this.jugglingScene.setState(this.characterNum);
				break;
			// sceneRequestPending lets update request the next scene once the scene's state 6
			// finishes.
			case 5:
				this.sceneRequestPending = true;
				BaseScreen.unload(0);
				this.jugglingScene.setState(6);
				break;
			// The ball waits at posY 123 in state 8 until handleKey resumes play.
			case 6:
				BaseScreen.unload(0);
				this.player.setPosY(123);
				this.player.setState(8);
				break;
		}
	}

	/**
	 * Resets to no obstacle, then offers one only in state 0 with no bonus time, no pending stage
	 * change and more than 3 keys left before bonus time. obstacleTimer counts such calls: at 6 to
	 * 19 an offer comes with chance 6 in 14, from 20 on it is certain, and after an offer the
	 * count restarts at 0.
	 */
	private void spawnObstacle() {
		this.obstacleHits = -1;
		this.obstacleType = 7;
		if (!this.bonusTime) {
			if (!this.stageChangePending) {
				if (this.state == 0) {
					if (this.bonusCounter + 3 < 20) {
						if (this.obstacleTimer > 5 && this.obstacleTimer < 20) {
							if ((this.obstacleType = Math.abs(this.random.nextInt())
									% 14) < 6) {
								this.obstacleTimer = -1;
							} else {
								this.obstacleType = 7;
							}
						} else if (this.obstacleTimer >= 20) {
							this.obstacleTimer = -1;
							this.obstacleType = Math.abs(this.random.nextInt())
								% 6;
						}
						++this.obstacleTimer;
					}
				}
			}
		}
	}

}
