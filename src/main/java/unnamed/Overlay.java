/*
 * Drives an on-screen menu overlay whose whole look and behaviour come from a numeric state chosen
 * with setState, which fills the title, subtitle, item list, soft key actions and fonts.
 * handleInput reads the main canvas key state, moves a per-state selection and passes action codes
 * to handleAction, which requests scenes, toggles sound or quits. Each action code is also an
 * index into labels, so the same number picks both a row's text and what it does. paint draws an
 * optional highlight box, the text, the item list with an animated cursor, and then the soft keys
 * on top. setStateHighlighted must run setState before layoutHighlight, because the box geometry
 * is measured from the fields setState fills.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Overlay
{
  private Image badge, backdrop; // bitmap backgrounds for soft key regions
  
  /**
   * The array reference is final but its elements are not; entry 2 is rebuilt by
   * refreshToggleLabel whenever the sound setting may have changed.
   */
  private final String[] labels = {
    GameResources.strings[4],    // label 0
    GameResources.strings[6],    // 1
    GameResources.strings[7] + ": ", // 2 (completed by refreshToggleLabel)
    GameResources.strings[15],   // 3
    GameResources.strings[19],   // 4
    GameResources.strings[21],   // 5
    "",                          // 6
    GameResources.strings[12],   // 7
    GameResources.strings[13],   // 8
    GameResources.strings[14],   // 9
    GameResources.strings[2], GameResources.strings[2], // 10, 11
    GameResources.strings[3], GameResources.strings[3], // 12, 13
    
    GameResources.strings[17],   // 14
    GameResources.strings[18],   // 15
    GameResources.strings[8],    // 16
    GameResources.strings[9],    // 17
    GameResources.strings[16],   // 18
    GameResources.strings[16],   // 19
    GameResources.strings[13],   // 20
    GameResources.strings[13],   // 21
    GameResources.strings[39],   // 22
    GameResources.strings[40],   // 23
    GameResources.strings[41],   // 24
    GameResources.strings[42],   // 25
    GameResources.strings[43],   // 26
    GameResources.strings[55]    // 27
  };
  
  /*
   * action encodings; each entry is both an index into labels and an action code for handleAction()
   */
  private final int[] yesNoActions     = { 16, 17 };
  /**
   * Labels 10 and 11 share one text, and so do 12 and 13, so quitActions and exitActions show the
   * same two rows while handleAction gives them different actions.
   */
  private final int[] quitActions      = { 11, 13 };
  private final int[] exitActions      = { 10, 12 };
  /**
   * Contains code 2, whose label shows the sound setting, which is why states 1 and 4 refresh that
   * label on entry.
   */
  private final int[] mainMenuActions  = { 0, 1, 26, 2, 3 };
  private final int[] gameOverActions  = { 27, 5, 20 };
  private final int[] pauseActions     = { 4, 2, 8 };
  private final int[] resumeActions    = { 27, 21 };
  private final int[] helpActions      = { 22, 23, 24, 25 };
  
  /*
   * menu/state encoding
   */
  private int[] selections = new int[15];  // selected item per state
  /**
   * A null title or subtitle is neither drawn nor counted in the layout.
   */
  private String title;
  /**
   * Font indices passed to BaseScreen; setState resets all four to 1, and extraFont is read only
   * by layoutHighlight.
   */
  private int titleFont, subtitleFont, itemFont, extraFont;
  private String subtitle;
  /**
   * Points at one of the action arrays above, or is null when the state has no list; selection,
   * fire and cursor drawing all skip a null list.
   */
  private int[] items;
  /**
   * Action codes run by the soft keys; code 6 does nothing and its soft key is not drawn.
   */
  private int leftSoftKey, rightSoftKey;
  /**
   * Also indexes selections, so it must stay in 0..14.
   */
  private int state;
  
  // optional framed box drawn behind the menu text:
  private boolean highlight;
  private int highlightX, highlightY, highlightHeight; // y is the top of the first text line
  
  /**
   * A horizontal strip of eight equal frames; only the seventh is drawn, and an eighth of its
   * width is used as the cursor's width.
   */
  private Image cursor;
  /**
   * Advanced once per painted selected item, so the cursor flip runs at the paint rate.
   */
  private int animTick;
  
  /**
   * Frame 0 is the left soft key shape and frame 1 the right one.
   */
  private VectorAnimation softkeys;
  
  public Overlay()
  {
    softkeys = new VectorAnimation("softkey.bvg");
    cursor = GameResources.getImage(22);
    animTick = 0;
    
    highlight = false;
    highlightX = highlightY = 0;
  }
  
  /**
   * setState clears highlight, so the flag must be set after it and before layoutHighlight.
   */
  public final void setStateHighlighted(int state, boolean highlight)
  {
    setState(state);
    this.highlight = highlight;
    layoutHighlight();
  }
  
  /**
   * Any field a case does not assign keeps its value from the previous state; only the fonts,
   * highlight, badge and backdrop are reset here.
   */
  public final void setState(int state)
  {
    this.state = state;
    highlight = false;
    titleFont = 1;
    subtitleFont = 1;
    itemFont = 1;
    extraFont = 1;
    
    badge = backdrop = null; // may be overridden in some cases
    
    switch (this.state)
    {
      case 0:
        // States 0, 2, 3 and 4 always open on their first row; states 1, 5, 7 and 10 keep the row
        // chosen last time.
        selections[0] = 0;
        titleFont = subtitleFont = itemFont = 0;
          title = GameResources.strings[7];
          subtitle = GameResources.strings[0];
          items = yesNoActions;
        leftSoftKey = 9;
        rightSoftKey = 6;
        break;
      case 1:
        titleFont = subtitleFont = itemFont = 0;
          title = GameResources.strings[1];
          subtitle = null;
          items = mainMenuActions;
        leftSoftKey = 9;
        rightSoftKey = 7;
        
        // Called here so the sound row matches the current setting each time the menu opens.
        refreshToggleLabel();
        break;
      case 2:
        selections[2] = 0;
        titleFont = subtitleFont = itemFont = 0;
          title = GameResources.strings[10];
          subtitle = null;
          items = exitActions;
        leftSoftKey = 9;
        rightSoftKey = 6;
        break;
      case 3:
        selections[3] = 0;
        title = null;
        subtitle = GameResources.strings[11];
          items = quitActions;
        leftSoftKey = 9;
        rightSoftKey = 6;
        break;
      case 4:
        selections[4] = 0;
        title = null;
        subtitle = null;
          items = pauseActions;
        leftSoftKey = 9;
        rightSoftKey = 6;
        
        refreshToggleLabel();
        break;
      case 5:
        title = null;
        subtitle = null;
          items = gameOverActions;
        leftSoftKey = 9;
        rightSoftKey = 6;
        break;
      case 6:
        title = null;
        subtitle = null;
          items = null;
        leftSoftKey = 6;
        rightSoftKey = 15;
        
        // A non-null badge is drawn instead of the right soft key label.
        badge    = GameResources.getImage(34);
        backdrop = null;
        break;
      case 7:
        titleFont = itemFont = 0;
          title = GameResources.strings[15];
          subtitle = null;
          items = helpActions;
        leftSoftKey = 9;
        rightSoftKey = 14;
        break;
      case 8:
        titleFont = 0;
          title = GameResources.strings[6];
          subtitle = null;
          items = null;
        leftSoftKey = 19;
        rightSoftKey = 6;
        break;
      case 9:
        title = null;
        subtitle = null;
          items = null;
        leftSoftKey = 18;
        rightSoftKey = 6;
        break;
      case 10:
        title = null;
        subtitle = null;
          items = resumeActions;
        leftSoftKey = 9;
        rightSoftKey = 11;
        break;
      case 11:
        titleFont = 0;
          title = GameResources.strings[39];
          subtitle = null;
          items = null;
        leftSoftKey = 6;
        rightSoftKey = 14;
        break;
      case 12:
        titleFont = 0;
          title = GameResources.strings[40];
          subtitle = null;
          items = null;
        leftSoftKey = 6;
        rightSoftKey = 14;
        break;
      case 13:
        titleFont = 0;
          title = GameResources.strings[41];
          subtitle = null;
          items = null;
        leftSoftKey = 6;
        rightSoftKey = 14;
        break;
      case 14:
        titleFont = 0;
          title = GameResources.strings[42];
          subtitle = null;
          items = null;
        leftSoftKey = 6;
        rightSoftKey = 14;
        break;
      // An unknown state keeps the previous title, items and soft keys but with the fonts reset to
      // 1.
      default:
        break;
    }
  }
  
  /**
   * Up, down and fire are exclusive, checked in that order, so holding up and fire only moves the
   * selection; the soft keys are checked separately and can act in the same call.
   */
  public final void handleInput()
  {
    int keys;
    // 0x2 = up, 0x40 = down, 0x100 = fire, 0x4000 = left soft key, 0x1000 = right soft key
    if (((keys = MIDletController.getInstance().mainCanvas.getKeyState(false)) & 2) != 0)
    {
      moveSelectionUp();
    }
    else if ((keys & 0x40) != 0)
    {
      moveSelectionDown();
    }
    else if ((keys & 0x100) != 0 && items != null)
    {
      handleAction(items[selections[state]]);
    }
    if ((keys & 0x4000) != 0)
    {
      handleAction(leftSoftKey);
      // Returning here means the right soft key is ignored while the left one is also held.
      return;
    }
    if ((keys & 0x1000) != 0)
    {
      handleAction(rightSoftKey);
    }
  }
  
  /**
   * Wraps from the first row to the last, so with five items row 0 becomes row 4.
   */
  private void moveSelectionUp()
  {
    if (items == null) { return; }
    selections[state]--;
    if (selections[state] < 0) { selections[state] = (items.length - 1); }
  }
  
  /**
   * Wraps from the last row back to row 0.
   */
  private void moveSelectionDown()
  {
    if (items == null) { return; }
    selections[state]++;
    if (selections[state] > (items.length - 1)) { selections[state] = 0; }
  }
  
  public final void paint(Graphics g)
  {
    // draw menu that applies to the current state
    paintMenu(g);
    // Drawn after the menu so the soft keys sit on top of the highlight box and item text.
    paintSoftKeys(g);
  }
  
  private void paintSoftKeys(Graphics g)
  {
    // leftSoftKey, rightSoftKey
    if (backdrop != null)
    {
      GameResources.drawRegionClipped(g, backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 0, 5, 5, g.BOTTOM | g.LEFT);
    }
    else
    {
      // Label 6 is empty and action 6 does nothing, so that code means no left soft key is shown.
      if (leftSoftKey != 6)
      {
        softkeys.setFrame(0);
        softkeys.draw(g);
        BaseScreen.drawText(1, labels[leftSoftKey],
          2, 174, g.BOTTOM | g.LEFT, g);
      }
    }
    
    // The badge takes the bottom-right corner in place of the right soft key shape and label.
    if (badge != null)
    {
      GameResources.drawRegionClipped(g, badge, 0, 0, badge.getWidth(), badge.getHeight(), 0,
        127, 171, g.BOTTOM | g.RIGHT);
    }
    else
    {
      if (rightSoftKey != 6)
      {
        softkeys.setFrame(1);
        softkeys.draw(g);
        BaseScreen.drawText(1, labels[rightSoftKey],
          130, 174, g.BOTTOM | g.RIGHT, g);
      }
    }
  }
  
  /**
   * Text x of 66 is half the 132-pixel width used for the box, and 176 is the height the item list
   * is centred within.
   */
  private void paintMenu(Graphics g)
  {
    // text is centred horizontally,
    // titlebar and subtitlebar atop,
    // menu list below
    
    if (state == 10)
    {
      // State 10 skips the highlight box and the centring and starts the list one title line plus
      // one body line below this heading.
      BaseScreen.drawText(1, GameResources.strings[55], 13, 17, g.TOP | g.LEFT, g);
      paintItems(17 + (BaseScreen.getLineHeight(0) + BaseScreen.getLineHeight(1)), g);
      return;
    }
    
    int currentY = 0; // vertical position below the title/subtitle
    
    if (highlight)
    {
      // A dark rectangle with a lighter one inset by one pixel leaves a one-pixel dark frame; both
      // widths are symmetric around x 66 and their tops are raised by half the cursor height.
      g.setColor(0x093900);
      g.fillRect(highlightX - 2, highlightY - 2 - (cursor.getHeight()/2), // anchor
        (132 - 2 * (highlightX - 2)),                                  // width
        highlightHeight + 4 + (cursor.getHeight()/2));              // height
      g.setColor(0x86bb71);
      g.fillRect(highlightX - 1, highlightY - 1 - (cursor.getHeight()/2), // anchor
        (132 - 2 * (highlightX - 1)),                                  // width
        highlightHeight + 2 + (cursor.getHeight()/2));              // height
    }
    
    if (title != null)
    {
      BaseScreen.drawText(titleFont, title, 66, 40,
        g.TOP | g.HCENTER, g);
      currentY = 40 + BaseScreen.getLineHeight(titleFont);
    }
    if (subtitle != null)
    {
      BaseScreen.drawText(subtitleFont, subtitle, 66, 80,
        g.TOP | g.HCENTER, g);
      // A subtitle overrides the title's bottom, since it is always drawn lower at y 80.
      currentY = 80 + BaseScreen.getLineHeight(subtitleFont);
    }
    if (items != null)
    {
      int buffer, padding = 2;
      // centre the item list in the space left below the text
      if ((buffer = ((176
                         - currentY
                         - (3 * (items.length - 1))
                         - (BaseScreen.getLineHeight(itemFont) * items.length)
                         - padding) / 2)) < padding)
      {
        currentY += padding;
      }
      else
      {
        currentY += buffer;
      }
      
      paintItems(currentY, g);
    }
  }
  
  // cycles animTick through 0..4; the cursor is drawn with transform 2 on ticks 0 and 1, else 0
  private int nextCursorFrame()
  {
    // The tick runs 1, 2, 3, 4, 0, 1 and so on, so the cursor is mirrored on two of every five
    // calls.
    animTick += 1;
    if (animTick > 4) { animTick = 0; }
    return (animTick > 1) ? 0 : Sprite.TRANS_MIRROR;
  }
  
  /**
   * Rows are vertically centred on y, which advances by the line height plus 3 per row; only the
   * selected row gets a cursor.
   */
  private void paintItems(int startY, Graphics g)
  {
    if (items == null)
    {
      return;
    }
    
    int y = startY;
    
    for (int i = 0; i < items.length; i++)
    {
      BaseScreen.drawText(itemFont, labels[items[i]], 66, y, g.HCENTER | g.VCENTER, g);
      
      if (i == selections[state])
      {
        // Example: a label 40 wide gives (132 - 40 - 8) / 2 = 42, while the centred text starts at
        // 46, so the cursor's right edge sits 4 pixels left of the text.
        int textStartX = (132 - BaseScreen.getStringWidth(itemFont, labels[items[i]]) - 8)
                           / 2; // cursor is right-anchored at this x
        int cursorFrameIndex = nextCursorFrame();
        // The source x of six eighths of the strip width picks its seventh frame.
        GameResources.drawRegionClipped(g, cursor, (cursor.getWidth() / 8) * 6, 0, (cursor.getWidth() / 8), cursor.getHeight(),
            cursorFrameIndex, textStartX, y,  g.VCENTER | g.RIGHT);
      }
      
      y += 3 + BaseScreen.getLineHeight(itemFont);
    }
  }
  
  private void refreshToggleLabel()
  {
    labels[2] = GameResources.strings[7] + ": "
      + (GameResources.isSoundOn() ? GameResources.strings[8] : GameResources.strings[9]);
  }
  
  /**
   * Codes come from items, the soft keys or code 9; any code not listed does nothing.
   */
  private void handleAction(int a)
  {
    switch (a)
    {
      case 0:
      case 5:
        // Sounds are stopped before the scene request, unlike the other scene changes.
        MIDletController.getSoundPlayer().stopAll();
        MIDletController.getInstance().mainCanvas.requestScene(1, 0, 1, true, true);
        break;
      case 1:
        MIDletController.getInstance().mainCanvas.requestScene(0, 6, -1, true, false);
        break;
      case 2:
        // The current setting decides the direction, and playback is stopped only when sound is
        // being switched off.
        boolean turningOff = GameResources.isSoundOn();
        if (turningOff)
        {
          MIDletController.getSoundPlayer().stopAll();
        }
        GameResources.setSoundOn(!turningOff);
        refreshToggleLabel();
        break;
      case 3:
        MIDletController.getInstance().mainCanvas.requestScene(0, 4, -1, true, false);
        break;
      case 4:
        MIDletController.getInstance().mainCanvas.requestScene(1, 0, 2, false, false);
        break;
      case 6:
        // no action
        break;
      case 7:
        MIDletController.getInstance().mainCanvas.requestScene(0, 5, -1, true, false);
        break;
      case 8:
        MIDletController.getInstance().mainCanvas.requestScene(1, 1, -1, false, false);
        break;
      case 9:
        // perform the selected item, unless it is this action itself
        if (items != null && items[selections[state]] != 9)
        {
          handleAction(items[selections[state]]);
        }
        break;
      case 10:
        // Ends the program from the exit menu; code 11, which shares its label, requests a scene
        // instead.
        MIDletController.getInstance().quit();
        break;
      case 11:
        MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, true, true);
        break;
      case 12:
        MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, false, false);
        break;
      case 13:
        MIDletController.getInstance().mainCanvas.requestScene(1, 2, -1, false, false);
        break;
      case 14:
        // The only action that starts queued canvas work instead of requesting a scene.
        MIDletController.getInstance().mainCanvas.startQueued();
        break;
      case 15:
        MIDletController.getInstance().mainCanvas.requestScene(1, 2, -1, false, false);
        break;
      case 16:
        // Codes 16 and 17 store the answer from state 0, refresh the sound label and then request
        // the same scene.
        GameResources.setSoundOn(true);
        refreshToggleLabel();
        MIDletController.getInstance().mainCanvas.requestScene(0, 1, -1, true, false);
        break;
      case 17:
        GameResources.setSoundOn(false);
        refreshToggleLabel();
        MIDletController.getInstance().mainCanvas.requestScene(0, 1, -1, true, false);
        break;
      case 18:
        MIDletController.getInstance().mainCanvas.requestScene(1, 5, -1, false, false);
        break;
      case 19:
      case 20:
      case 21:
        MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, true, false);
        break;
      case 22:
        MIDletController.getInstance().mainCanvas.requestScene(0, 18, -1, true, false);
        break;
      case 23:
        MIDletController.getInstance().mainCanvas.requestScene(0, 19, -1, true, false);
        break;
      case 24:
        MIDletController.getInstance().mainCanvas.requestScene(0, 20, -1, true, true);
        break;
      case 25:
        MIDletController.getInstance().mainCanvas.requestScene(0, 21, -1, true, false);
        break;
      case 26:
        // Score 0 is set to be sent before either scene is requested. Action 27 requests the same
        // scenes and sends the score stored at game over.
        ServerConnection.setSequence(0);
        if ("".equals(GameResources.getPlayerName())) // no player name stored yet
        {
          MIDletController.getInstance().mainCanvas.
            requestScene(0, 8, 15, true, false);
        }
        else
        {
          MIDletController.getInstance().mainCanvas.
            requestScene(0, 10, 15, true, false);
        }
        break;
      case 27:
        if ("".equals(GameResources.getPlayerName())) // no player name stored yet
        {
          MIDletController.getInstance().mainCanvas.
            requestScene(0, 8, 17, true, false);
        }
        else
        {
          MIDletController.getInstance().mainCanvas.
            requestScene(0, 10, 17, true, false);
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * Measures the text block from setState's fields to give the box's top, height and left inset,
   * using the same title and subtitle positions as paintMenu.
   */
  private void layoutHighlight()
  {
    String widestString = null; // the widest overall string
    // Starting at -1 lets any title width win; later strings must be strictly wider to replace it.
    int widestWidth = -1;
    int widestFont = 1;
    int currentY = 0;
    int lineSpacer = 3;
    // -1 marks that no top has been found yet; the first of title, subtitle or item list to appear
    // sets it.
    highlightY = -1;
    highlightHeight = 0;
    
    if (title != null)
    {
      int temp;
      if ((temp = BaseScreen.getStringWidth(titleFont, title)) > -1)
      {
        widestWidth = temp;
        widestString = title;
        widestFont = titleFont;
      }
      highlightY = 40;
      highlightHeight += BaseScreen.getLineHeight(titleFont);
      currentY = 40 + BaseScreen.getLineHeight(titleFont);
    }
    if (subtitle != null)
    {
      int temp;
      if ((temp = BaseScreen.getStringWidth(subtitleFont, subtitle)) > widestWidth)
      {
        widestWidth = temp;
        widestString = subtitle;
        widestFont = subtitleFont;
      }
      if (highlightY == -1)
      {
        highlightY = 80;
      }
      else
      {
        // The subtitle starts 40 below the title's top, which already counts the title's height.
        highlightHeight += 40 - BaseScreen.getLineHeight(titleFont);
      }
      highlightHeight += BaseScreen.getLineHeight(subtitleFont);
      currentY = 80 + BaseScreen.getLineHeight(subtitleFont);
    }
    if (items != null)
    {
      int buffer, padding = 2;
      // Unlike paintMenu, this also subtracts a line of extraFont and falls back to a 3-pixel gap
      // only when the buffer is negative.
      if ((buffer = ((176
                         - currentY
                         - (lineSpacer * (items.length - 1))
                         - (BaseScreen.getLineHeight(itemFont) * items.length)
                         - padding
                         - BaseScreen.getLineHeight(extraFont)) / 2)) < 0)
      {
        currentY += lineSpacer;
        // The gap above the list joins the box height only when a title or subtitle already opened
        // the box.
        if (highlightY!=-1) { highlightHeight += lineSpacer; }
      }
      else
      {
        currentY += buffer;
        if (highlightY!=-1) { highlightHeight += buffer; }
      }
      
      // With no title or subtitle, the box starts where the list starts.
      if (highlightY == -1) { highlightY = currentY; }
      
      for (int i = 0; i < items.length; i++)
      {
        int temp;
        if ((temp = BaseScreen.getStringWidth(itemFont, labels[items[i]])) > widestWidth)
        {
          widestWidth = temp;
          widestString = labels[items[i]];
          widestFont = itemFont;
        }
      }
      
      // Adds the list's own height: each row's line height plus a 3-pixel gap between rows,
      // matching paintItems' spacing.
      highlightHeight += (BaseScreen.getLineHeight(itemFont) * items.length) + (lineSpacer * (items.length - 1));
      
      // leave room for the cursor on both sides of the widest string
      int stringWidth = BaseScreen.getStringWidth(widestFont, widestString);
      // Example: a widest string of 80 with a 64-pixel cursor strip gives (132 - 80 - 8 - 16) / 2
      // = 14, leaving a cursor width on each side; without items highlightX keeps its earlier
      // value.
      highlightX = ((132 - stringWidth - 8 - (2 * (cursor.getWidth() / 8))) / 2);
      // Matches the half cursor height paintMenu subtracts from the box top, so the bottom edge
      // stays in place.
      highlightHeight += cursor.getHeight()/2;
    }
  }
}
