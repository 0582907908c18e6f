/*
 * Simulates one ball that bounces in a fixed column. update eases posY toward targetY while
 * descending is true, so posY shrinks, and then lets the ball fall back with growing speed until
 * posY is capped at 143. While the ball falls, computeTargetY reports which landing band posY has
 * reached. applyBounce takes such a band value, shifts the next peak, starts a short halo and
 * sends the ball up again. setState picks the frame, damping and speed for each state, and paint
 * draws the sprite, the halo and, in state 5, a flashing arrow. initialize must run first, because
 * it creates the sprite and the random source.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Ball
{
	private TiledSprite sprite;
	private Image arrowImage;
	private int haloColor;
	private int haloY;
	private int haloFrame;
	/**
	 * Divisor of the distance to the peak in update; a smaller value gives larger steps.
	 */
	private int damping;
	private int baseX;
	private int state;
	/**
	 * Counts consecutive landings on the 135 band; every other listed band resets it to 0.
	 */
	private int bounceCount;
	/**
	 * Toggled on each update in state 5; paint rotates the arrow by 180 degrees when it is true.
	 */
	private boolean arrowFlipped = true;
	
	/**
	 * When it is 1, update mirrors the sprite on every frame; applyBounce draws it at random in
	 * states 2, 3, 4 and 6 and clears it otherwise.
	 */
	private int wobble;
	private int spriteToggle;
	
	private boolean swayUp = true;
	
	private int bounceDelta;
	/**
	 * True while posY is shrinking toward the peak; update clears it at the peak and applyBounce
	 * sets it again.
	 */
	public boolean descending;
	
	private boolean showHalo = true;

	private Random random;
	private boolean active;
	private int speedDown;
	private int defaultSpeed;
	public int targetY;
	
	public int posY;
	
	public final void start() {
		// Starts with speed 1, a first peak at 92 and state 6.
		initialize(1, 92, 6);
	}
	public final void initialize(int speedDown, int goodHeight, int firstState)
	{
		baseX = 49;
		posY = 143;
		
		active = true;
		descending = true;
		bounceCount = 0;
		
		this.speedDown = speedDown;
		defaultSpeed = this.speedDown;
		
		targetY = goodHeight;
		haloY = -1;
		
		haloFrame = 0;
		spriteToggle = 0;
		wobble = 0;
		
		random = new Random(System.currentTimeMillis());
		
		arrowImage = GameResources.getImage(24);
		
		Image spriteImage = GameResources.getImage(22);
		// The strip holds eight frames side by side, so each frame is one eighth of its width.
		sprite = new TiledSprite(spriteImage, spriteImage.getWidth() / 8, spriteImage.getHeight());
		// The anchor sits at the left edge and the vertical middle of the frame.
		sprite.setAnchor(0, spriteImage.getHeight() / 2);
		
		setState(firstState);
	}

	public final void setState(int newState)
	{
		// State 7 is ignored, and every current setting stays as it is.
		if (newState == 7)
			return;
		
		state = newState;
		
		switch (state)
		{
			case 0:
				sprite.setSequence(0);
				damping = 2;
				speedDown = defaultSpeed;
				// States 0 and 1 also move the peak 10 px down or up, on top of any earlier shift.
				targetY += 10;
				showHalo = true;
			break;
			
			case 1:
				sprite.setSequence(1);
				damping = 5;
				speedDown = 1;
				targetY -= 10;
				showHalo = true;
			break;
			
			case 2:
				sprite.setSequence(2);
				damping = 5;
				speedDown = defaultSpeed;
				showHalo = true;
			break;
			
			case 3:
				sprite.setSequence(7);
				damping = 3;
				speedDown = defaultSpeed;
				showHalo = true;
			break;
			
			case 4:
				sprite.setSequence(4);
				damping = 2;
				speedDown = defaultSpeed;
				showHalo = true;
			break;
			
			case 5:
				sprite.setSequence(6);
				damping = 3;
				speedDown = 1;
				// The clamp below raises this 30 to 74, so state 5 climbs to the highest allowed
				// peak.
				targetY = 30;
				showHalo = true;
			break;
			
			case 6:
				sprite.setSequence(6);
				damping = 3;
				speedDown = defaultSpeed;
				showHalo = true;
			break;
			
			case 8:
				sprite.setSequence(6);
				damping = 3;
				speedDown = defaultSpeed;
				showHalo = false;
				descending = true;
			break;
			
			case 9:
				sprite.setSequence(6);
				damping = 2;
				speedDown = 6;
				showHalo = false;
				descending = true;
				break;
		}

		// keep the target height within range
		if (targetY < 74)
			targetY = 74;
		else if (targetY > 110)
			targetY = 110;
		
		// The ball must not sit above the new peak; for example, posY 80 with targetY 92 jumps to
		// 92.
		if (posY < targetY) {
			posY = targetY;
		}
	}
	
	// returns the target height for the current position, or -1 if there is none
	public final int computeTargetY()
	{
		int nextTargetY;

		// No band is reported while the ball rises or is above y 107. Otherwise 107-115 gives 116,
		// 116-122 gives 123, 123-134 gives 135, 135-139 gives 140, and 140 or more gives 143.
		// State 3 always gets 135, and states 5 and 9 get none.
		if (descending || posY < 107) {
			nextTargetY = -1;
		} else {
			if (state == 3) {
				nextTargetY = 135;
			}
			else if (state == 5) {
				nextTargetY = -1;
			} else if (state == 9) {
				nextTargetY = -1;
			} else {
				nextTargetY = 143;
				if (posY < 116) {
					nextTargetY = 116;
				} else if (posY < 123) {
					nextTargetY = 123;
				} else if (posY < 135) {
					nextTargetY = 135;
				} else if (posY < 140) {
					nextTargetY = 140;
				}
			}
		}
		
		return (nextTargetY);
	}
	
	public final void applyBounce(int targetY) {
		// effect of the hit target on the next height and halo colour
		switch (targetY) {
			case 143:
				bounceCount = 0;
				bounceDelta = 5;
				haloColor = 0xff0000;
				break;
			case 140:
				bounceCount = 0;
				bounceDelta = 3;
				haloColor = 0xffff00;
				break;
			case 135:
				bounceCount++;

				if (bounceCount >= 3) {
					bounceDelta = -3;
				} else {
					bounceDelta = 0;
				}
				
				haloColor = 0x1cddff;
				break;
			
			case 123:
				bounceCount = 0;
				bounceDelta = 3;
				haloColor = 0xffff00;
				break;
				
			case 116:
				bounceCount = 0;
				bounceDelta = 5;
				haloColor = 0xff0000;
				break;
		}

		// The halo box starts half a sprite height above posY and is shown for the next five
		// updates.
		haloY = posY - sprite.displayHeight / 2;
		haloFrame = 0;
		
		descending = true;
		
		this.targetY += bounceDelta;

		// keep the target height within range
		if (this.targetY < 74) 
			this.targetY = 74;
		else if (this.targetY > 110)
			this.targetY = 110;
		
		if (this.posY < this.targetY) {
			this.posY = this.targetY;
		}
		
		if (state == 6
				|| state == 4
				|| state == 2
				|| state == 3) {
			// Gives 0 or 1; even Math.abs(Integer.MIN_VALUE), which stays negative, gives 0 here.
			wobble = Math.abs(random.nextInt()) % 2;
		} else {
			wobble = 0;
		}

		spriteToggle = 0;
	}

	public final void update()
	{
		if (!active)
			return;
			
		int finalTargetY = targetY;
		
		// States 8 and 9 always climb to 74, whatever targetY holds.
		if (state == 8 || state == 9) {
			finalTargetY = 74;
		}
		
		// State 5 climbs the same way as the others, but at the peak it sways by 2 px per update
		// instead of falling, because nothing in this branch sets descending back to true.
		if (state == 5) { // arrow state
			
			// up until we reach our target
			posY = posY - speedDown - (posY - finalTargetY) / damping;
			
			// flip arrow every frame
			arrowFlipped = !arrowFlipped;
			
			// decide what to do when reached/past the target
			if (posY >= finalTargetY || !descending) {
				
				// sway up and down
				if (swayUp) {
					posY -= 2;
					swayUp = false;
				} else {
					posY += 2;
					swayUp = true;
				}
			} else {
				// Overshooting above the peak snaps the ball to it and ends the climb.
				posY = finalTargetY; // reached target
				descending = false;
			}
		} else {
			// normal state - bounce off target
			if (descending)
				posY = posY - speedDown - (posY - finalTargetY) / damping;
			else
				posY = posY + speedDown + (posY - finalTargetY) / damping;
			
			// Rising steps shrink near the peak and falling steps grow with the distance. With
			// targetY 74, speed 1 and damping 3, posY goes 143, 119, 103 on the way up, and 74,
			// 75, 76, 77, 79 on the way down.
			if (descending && posY <= finalTargetY) {
				descending = false;
				posY = finalTargetY;
			} else if (!descending) {
				// The fall stops at 143, and the ball rests there until applyBounce sends it up.
				if (posY >= 143)
					posY = 143;
			}
		}

		// update the ball's x,y 
		// this never changes
		sprite.setAnchoredPosition(baseX, this.posY);
		
		// Wobbly?
		if (wobble == 1 || state == 9) {
			// Mirroring on every update gives a two-frame shake.
			toggleSprite();
			
		}
		
		// Halo around landing spot
		if (haloY != -1 && haloFrame < 5) {
			// The halo lasts five updates after a bounce. Then haloY returns to -1, which hides
			// it.
			haloFrame++;
		} else {
			haloY = -1;
			haloFrame = 0;
		}
	}
	
	/**
	 * Alternates between unflipped and mirrored on each call; applyBounce resets the counter, so
	 * the first toggle after a bounce mirrors.
	 */
	public final void toggleSprite() {
		spriteToggle++;
		
		if (spriteToggle > 1) {
			spriteToggle = 0;
		}
		
		if (spriteToggle == 0) {
			sprite.setOrientation(0);
		} else {
			sprite.setOrientation(Sprite.TRANS_MIRROR);
		}
	}
	
	public final void setPosY(int posY)
	{
		this.posY = posY;
		// Keeps the sprite's current anchored x and moves only the anchor's y.
		sprite.setAnchoredPosition(sprite.getAnchoredX(), this.posY);
	}
	
	public final void paint(Graphics g)
	{
		if (!active)
			return;
		
		sprite.setPosition(baseX, posY);

		sprite.paint(g);

		// Per haloFrame step, the filled disc shrinks and the outline grows by one pixel on each
		// side of the sprite's box.
		if (haloY != -1 && showHalo) {
			g.setColor(haloColor);
			g.fillArc(baseX + haloFrame, haloY + haloFrame, sprite.displayWidth - haloFrame * 2, sprite.displayHeight - haloFrame * 2, 0, 360);
			g.drawArc(baseX - haloFrame, haloY - haloFrame, sprite.displayWidth + haloFrame * 2, sprite.displayHeight + haloFrame * 2, 0, 360);
		}

		// draw the arrow if the ball's in arrow mode
		if (state == 5) {
			int startX = sprite.posX;
			int startY = sprite.posY;
			// The horizontal middle of the sprite, where the arrow's stem rises from the top edge.
			int middleX = startX + (sprite.displayWidth / 2);
			
			// The stem is half the arrow image's height plus 2 px, and the arrow image is centred
			// on the stem's upper end.
			int length = arrowImage.getHeight() / 2 + 2;

			g.setColor(0x999999);
			g.drawLine(middleX, startY, middleX, startY - length); // line
			
			int arrowDirection = (arrowFlipped) ? Sprite.TRANS_ROT180 : 0;

			GameResources.drawRegionClipped(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), arrowDirection,
					middleX, startY - length, Graphics.HCENTER | Graphics.VCENTER); // arrow
		}
	}

	public final void setDefaultSpeed(int speed)
	{
		// Speeds above 3 are ignored; a new value takes effect only at the next setState that
		// loads defaultSpeed.
		if (speed > 3)
			return;
		
		defaultSpeed = speed;
	}

}
