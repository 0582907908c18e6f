/*
 * Plays a two-layer scene of a player and a ball, each a VectorAnimation, chosen by a state
 * number. setState loads the matching frame orders and delays into the animations and rebuilds
 * frontFlags, which marks the frames where the ball is drawn before the player. Once per tick,
 * advance re-anchors both layers to GameScreen.scrollY, steps them according to the state and, in
 * one-shot states, falls back to idle when the player animation's advance reports true. render
 * then draws the layers in the order frontFlags gives. The win state swaps in a separate animation
 * and drops the ball.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class JugglingScene
{

    // =========================================================================

    private VectorAnimation ballAnimation = new VectorAnimation("animation_ball.bvg");

    
    // =========================================================================

    public static final int STATE_IDLE     = 0;
    public static final int STATE_JUGGLING = 1;
    public static final int STATE_KICK     = 2;
    public static final int STATE_LEG      = 3;
    public static final int STATE_KNEE     = 4;
    public static final int STATE_ACTION_BOOST = 6;
    public static final int STATE_ACTION_ICE = 7;
    public static final int STATE_ACTION_ANIMATION = 8;
    public static final int STATE_ZOOM        = 9;
    public static final int STATE_WIN = 10;

    // =========================================================================

    public int state;
    
    // =========================================================================

    private static final int[] FRAME_ORDER_KICK =
        new int[] { 2, 3, 1, 23, 24, 24, 25, 24, 24, 24, 24, 24, 25, 24, 24, 24, 24, 24, 25, 24, 24, 24, 24, 24, 25, 24, 24, 23, 1, 1, 2};
    
    /**
     * Each FRAME_ORDER_ array lists player frame numbers in play order and is paired by position
     * with the BALL_ORDER_ array of the same state, so edits must keep the two aligned; the kick
     * pair, for instance, has 31 entries in each.
     */
    private static final int[] FRAME_ORDER_LEG =
        new int[] { 2, 3, 1, 1, 6, 5, 1, 19, 20, 19, 10, 11, 10, 10, 17, 18, 17, 10, 11, 10, 10, 19, 20, 19, 10, 11, 10, 10, 17, 18, 17, 10, 11, 10, 10, 19, 20, 19, 1, 5, 1, 1, 1, 2 };
    
    private static final int[] FRAME_ORDER_KNEE =
        new int[] { 2, 26, 26, 26, 28, 29, 30, 26, 26, 28, 29, 31, 26, 26, 28, 29, 30, 26, 26, 28, 29, 31, 26, 26, 28, 29, 30, 26, 26, 28, 29, 31, 26, 26, 26, 2};

    private static final int[] FRAME_ORDER_ACTION_BOOST =
        new int[] { 26, 27, 32, 32, 32, 32, 32 };

    /**
     * Single-frame order used once the boost has played through, holding the player on frame 32,
     * the last entry of FRAME_ORDER_ACTION_BOOST.
     */
    private static final int[] FRAME_ORDER_ACTION_BOOST_END =
        new int[] { 32 };

    private static final int[] FRAME_ORDER_ACTION_ICE =
        new int[] { 2, 3, 1, 38, 38, 38, 33, 33, 33, 33, 33, 34, 1, 1, 36, 1, 2 };

    /**
     * The short orders are chosen by playAction and played under STATE_ACTION_ANIMATION, which
     * moves only the player.
     */
    private static final int[] FRAME_ORDER_SHORT_BOOST =
        new int[] { 21, 22, 1 };

    private static final int[] FRAME_ORDER_SHORT_ICE =
        new int[] { 26, 27, 1 };

    private static final int[] FRAME_ORDER_SHORT_KICK =
        new int[] { 2, 3, 1 };
    
    /**
     * Loops over the separate win animation loaded in setState.
     */
    private static final int[] FRAME_ORDER_WIN =
        new int[] { 0, 1, 2, 1 };
    
    private static final int[] FRAME_ORDER_ZOOM_IN =
    	new int[] { 38 };

    
    // =========================================================================

    public VectorAnimation playerAnimation
            = new VectorAnimation("animation_player.bvg");

    // =========================================================================

    public JugglingScene()
    {
    }

    // frames in which the player is drawn over the ball
    private boolean[]  frontFlags;
    
    /**
     * Starts in the idle loop with player and ball anchored 40 pixels below GameScreen.scrollY;
     * advance reapplies the same offset every tick.
     */
    public final void init()
    {
        playerAnimation.setFrameOrder(FRAME_ORDER_IDLE);
        playerAnimation.frameDelay = 2;
        playerAnimation.setOffset(0, GameScreen.scrollY + 40);
        ballAnimation.setOffset(0, GameScreen.scrollY + 40);
    }
    
    public final void playAction(int action)
    {
    	
    	// STATE_ACTION_ANIMATION only sets the delay and keeps the current frame order, so the
    	// switch below supplies the order; an action code not listed leaves whatever order was
    	// already playing.
    	setState(STATE_ACTION_ANIMATION);
    	
    	switch(action)
    	{
    	case 116:
    		playerAnimation.setFrameOrder(FRAME_ORDER_SHORT_BOOST);
    		break;
    	case 140:
    		playerAnimation.setFrameOrder(FRAME_ORDER_SHORT_ICE);
    		break;
    		case 123:
        		playerAnimation.setFrameOrder(FRAME_ORDER_SHORT_BOOST);
        		break;
        	case 143:
        		playerAnimation.setFrameOrder(FRAME_ORDER_SHORT_ICE);
        		break;
        	case 135:
        		playerAnimation.setFrameOrder(FRAME_ORDER_SHORT_KICK);
        	    break;
    	}
    }
    public final void setState(int state)
    {
        // States with a ball order replace both orders and rebuild frontFlags. Idle, zoom and
        // action animation touch only the player, so the ball keeps its previous order and
        // frontFlags stay as they were.
        switch (state)
        {
            case STATE_IDLE:
                playerAnimation.setFrameOrder(FRAME_ORDER_IDLE);
                playerAnimation.frameDelay = 2;
            break;

            	case STATE_ACTION_ANIMATION:
            	playerAnimation.frameDelay = 2;
            	break;
            	
            case STATE_JUGGLING:
                playerAnimation.setFrameOrder(FRAME_ORDER_JUGGLING);
                ballAnimation.setFrameOrder(BALL_ORDER_JUGGLING);
                playerAnimation.frameDelay = 2;
                ballAnimation.frameDelay = 2;
                // The fresh array is all false and sized from the new player order's frame count,
                // so flags never carry over between states.
                frontFlags = new boolean [playerAnimation.getFrameCount()];
            break;

            case STATE_KICK:
                playerAnimation.setFrameOrder(FRAME_ORDER_KICK);
                ballAnimation.setFrameOrder(BALL_ORDER_KICK);
                playerAnimation.frameDelay = 2;
                ballAnimation.frameDelay = 2;
                frontFlags = new boolean [playerAnimation.getFrameCount()];
            break;

            case STATE_LEG:
                playerAnimation.setFrameOrder(FRAME_ORDER_LEG);
                ballAnimation.setFrameOrder(BALL_ORDER_LEG);
                playerAnimation.frameDelay = 2;
                ballAnimation.frameDelay = 2;
                frontFlags = new boolean [playerAnimation.getFrameCount()];

                // A position set to true is drawn ball first, putting the player over the ball;
                // render looks these up by playerAnimation.currentFrame.
                frontFlags[7] = true;
                frontFlags[8] = true;
                frontFlags[9] = true;
                frontFlags[10] = true;
                frontFlags[20] = true;
                frontFlags[21] = true;
                frontFlags[22] = true;
                frontFlags[23] = true;
                frontFlags[24] = true;
                frontFlags[34] = true;
                frontFlags[35] = true;
                frontFlags[36] = true;
                frontFlags[37] = true;
            break;

            case STATE_KNEE:
                playerAnimation.setFrameOrder(FRAME_ORDER_KNEE);
                ballAnimation.setFrameOrder(BALL_ORDER_KNEE);
                playerAnimation.frameDelay = 2;
                ballAnimation.frameDelay = 2;
                frontFlags = new boolean [playerAnimation.getFrameCount()];
                // Three runs of five positions, starting ten apart.
                frontFlags[6] = true;
                frontFlags[7] = true;
                frontFlags[8] = true;
                frontFlags[9] = true;
                frontFlags[10] = true;
                frontFlags[16] = true;
                frontFlags[17] = true;
                frontFlags[18] = true;
                frontFlags[19] = true;
                frontFlags[20] = true;
                frontFlags[26] = true;
                frontFlags[27] = true;
                frontFlags[28] = true;
                frontFlags[29] = true;
                frontFlags[30] = true;
            break;

            case STATE_ACTION_BOOST:
            	playerAnimation.setFrameOrder(FRAME_ORDER_ACTION_BOOST);
            	ballAnimation.setFrameOrder(BALL_ORDER_ACTION_BOOST);
            	playerAnimation.frameDelay = 2;
            	ballAnimation.frameDelay = 2;
            	frontFlags = new boolean [playerAnimation.getFrameCount()];
            break;

            case STATE_ACTION_ICE:
            	playerAnimation.setFrameOrder(FRAME_ORDER_ACTION_ICE);
            	ballAnimation.setFrameOrder(BALL_ORDER_ACTION_ICE);
            	playerAnimation.frameDelay = 2;
            	ballAnimation.frameDelay = 2;
            	frontFlags = new boolean [playerAnimation.getFrameCount()];

            	// Positions 4 through 14 form one continuous run.
            	frontFlags[4] = true;
            	frontFlags[5] = true;
            	frontFlags[6] = true;
            	frontFlags[7] = true;
            	frontFlags[8] = true;
            	frontFlags[9] = true;
            	frontFlags[10] = true;
            	frontFlags[11] = true;
            	frontFlags[12] = true;
            	frontFlags[13] = true;
            	frontFlags[14] = true;
            break;
            case STATE_WIN:
                // The new animation file replaces the player and needs its offset set at once;
                // ballAnimation becomes null, which is why advance null-checks it and render draws
                // only the player in this state.
                playerAnimation   = new VectorAnimation("animation_win.bvg");
                playerAnimation.setOffset(0, GameScreen.scrollY + 40);
                ballAnimation = null;
                playerAnimation.setFrameOrder(FRAME_ORDER_WIN);
                playerAnimation.frameDelay = 3;
                break;
                
            case STATE_ZOOM:
            	playerAnimation.setFrameOrder(FRAME_ORDER_ZOOM_IN);
            	playerAnimation.frameDelay = 2;
            	break;
        }

        // advance and render both branch on this field, so it has to agree with the orders just
        // loaded.
        this.state = state;
    }

    public final boolean advance()
    {
    	boolean ret = false;
    	
    	// Offsets are reapplied every tick so both layers follow GameScreen.scrollY; the null
    	// checks cover the win state, where the ball is gone.
    	if (playerAnimation != null)
            playerAnimation.setOffset(0, GameScreen.scrollY + 40);
        if (ballAnimation != null)
            ballAnimation.setOffset(0, GameScreen.scrollY + 40);
    	
        // These states loop: a true result from the player animation is passed back, but the state
        // is kept.
        if (state == STATE_IDLE || state == STATE_ZOOM || state == STATE_WIN)
        {
        	if(playerAnimation.advance())
        		ret = true;
        }
        else if (state == STATE_ACTION_ANIMATION)
        {
        	// The short action orders play once and then return to idle.
        	if (playerAnimation.advance())
        	{
        		ret = true;
        		setState(STATE_IDLE);
        	}
        }
        else if (state == STATE_ACTION_ICE || state == STATE_ACTION_BOOST)
        {
        	// The ball is stepped before the player, so on the finishing tick it has already
        	// advanced on the boost or ice order before the orders change.
        	ballAnimation.advance();
        	if (playerAnimation.advance())
        	{
        		ret = true;
	        	if (state == STATE_ACTION_BOOST)
	        	{
	        		// stay on the last frame
	        		playerAnimation.setFrameOrder(FRAME_ORDER_ACTION_BOOST_END);
	        		// The ball holds frame 50, the final entry of BALL_ORDER_ACTION_BOOST, to
	        		// match the player. The state stays boost, so later ticks keep stepping these
	        		// single-frame orders until setState is called again.
	        		ballAnimation.setFrameOrder(BALL_ORDER_ACTION_BOOST_END);
	        	}
	        	else
	        		setState(STATE_IDLE);
        	}
        }
        else
        {
        	// Juggling, kick, leg and knee play once. After the switch to idle the ball still
        	// advances on its old order, since idle sets no ball order, and render ignores the
        	// ball in idle.
        	if (playerAnimation.advance())
            {
            	ret = true;
            	setState(STATE_IDLE);
            }
        	ballAnimation.advance();
        }

        return ret;
    }
    

    public final void render(Graphics g)
    {
    	// These states have no ball layer and draw only the player; ballAnimation is null in the
    	// win state.
    	if (state == STATE_IDLE || state == STATE_ACTION_ANIMATION || state == STATE_ZOOM || state == STATE_WIN)
            playerAnimation.draw(g);

        else if (state == STATE_ACTION_ICE || state == STATE_ACTION_BOOST)
        {
        	// frontFlags must be longer than the current frame index; setState sizes it from the
        	// same player order.
        	if (!frontFlags[playerAnimation.currentFrame])
        	{
	        	playerAnimation.draw(g);
	            ballAnimation.draw(g);
        	}
        	
        	else
        	{
	            ballAnimation.draw(g);
            	playerAnimation.draw(g);
        	}
        }
        else
        {
        	// Juggling, kick, leg and knee use the same rule; juggling and kick set no flags, so
        	// there the ball is always drawn on top.
        	if (!frontFlags[playerAnimation.currentFrame])
        	{
	        	playerAnimation.draw(g);
	            ballAnimation.draw(g);
        	}
        	
        	else
        	{
	            ballAnimation.draw(g);
            	playerAnimation.draw(g);
        	}
        }
    }
    /**
     * Both juggling arrays have 33 entries and step together by position.
     */
    private static final int[] FRAME_ORDER_JUGGLING = new int[]   { 2, 3, 1, 1, 4, 3, 1, 10, 11, 10, 10, 12, 13, 12, 12, 10, 11, 10, 10, 12, 13, 12, 12, 10, 11, 11, 1, 1, 1, 6, 5, 1, 2 };

    private static final int[] BALL_ORDER_JUGGLING = new int[]    { 1, 3, 31, 9, 10, 8, 7, 13, 14, 15, 16, 17, 18, 17, 16, 15, 14, 15, 16, 17, 18, 17, 16, 15, 14, 13, 7, 8, 9, 11, 31, 3, 1 };
    
    private static final int[] BALL_ORDER_KICK = new int[]        { 1, 3, 57, 58, 59, 60, 61, 60, 59, 58, 59, 60, 61, 60, 59, 58, 59, 60, 61, 60, 59, 58, 59, 60, 61, 60, 59, 58, 57, 3, 1 };
    
    private static final int[] BALL_ORDER_LEG = new int[]         { 1, 3, 31, 9, 11, 9, 8, 54, 23, 24, 25, 14, 15, 43, 27, 26, 27, 43, 14, 15, 25, 24, 23, 24, 25, 14, 15, 43, 27, 26, 27, 43, 14, 15, 25, 24, 23, 22, 9, 12, 10, 31, 3, 1 };
    
    private static final int[] BALL_ORDER_KNEE = new int[]        { 1, 28, 28, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 29, 30, 30, 29, 28, 28, 1 };
    
    /**
     * Ends on ball frame 50, which BALL_ORDER_ACTION_BOOST_END then repeats alone.
     */
    private static final int[] BALL_ORDER_ACTION_BOOST = new int[]        { 0, 32, 33, 34, 35, 49, 50 };

    private static final int[] BALL_ORDER_ACTION_BOOST_END = new int[]    { 50 };

    private static final int[] BALL_ORDER_ACTION_ICE = new int[]  { 1, 3, 4, 55, 7, 36, 51, 37, 37, 37, 38, 37, 40, 52, 41, 56, 1 };
    
    /**
     * Idle alternates between two player frames and has no ball order; the ball keeps its last
     * order but is neither advanced nor drawn.
     */
    private static final int[] FRAME_ORDER_IDLE = new int[]       { 1, 37 };

}
