package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Single screen class for the splash, main menu, help lists, name entry, server messages and
 * rankings; screenId picks the branch in onEvent, update and drawScreen.
 */
public final class MenuScreen extends BaseScreen {

    /** Frame counter for blinking. */
    private int frameCounter = 0;

    /** Splash screen timer. */
    private int splashTicks;

    /** Splash image. */
    private Image splashImage;

    /** Blink phase flag. */
    private boolean blinkOn;

    // ---- Interface elements ----

    /** Background animation of the menu and overlays. Loaded from a .bvg file. */
    private VectorAnimation backMenu;

    /** Soft key animation. */
    private VectorAnimation softKey;

    /** Sprite strip for the item icons and the scroll thumb. */
    private Image ballStrip;

    /** Bounds of the list: {@code {x, y, width, height}}. */
    private final int[] listBounds = {10, 58, 106, 102};

    /** Y of the scroll thumb. */
    private int thumbY = 47;

    // ---- List data ----

    /** Hint lines (wrapped). */
    private String[] hintLines = null;

    /** Content lines of the list. */
    private String[] lines;

    /** Pre-wrapped lines for each help item. Filled in {@link #fillItemLines()}. */
    private String[][] itemLines;

    /** Help page IDs; the index matches the index in {@link #itemLines}. Used in {@link #fillItemLines()}. */
    private static int[] labelIds = {0, 1, 2, 3, 4, 5};

    /** Number of lines visible on one page. */
    private int pageSize;

    /** Index of the top visible line. */
    private int topIndex;

    /** Maximum scroll depth. */
    private int maxScroll;

    /** Current scroll position. */
    private int scrollPos;

    // ---- Resources ----

    private Image scrollArrow;

    // ---- Navigation state ----

    /** Transition parameter passed between screens (the screen to return to, or a result code). */
    private static int level;

    /** Maximum length of the player name. */
    public static int maxNameLength = 7;

    /** Maximum length of the code. */
    private static int maxCodeLength = 6;

    // ---- Focused element on the entry screen ----

    private static byte MODE_MULTITAP = 0;

    private static byte MODE_DIGIT = 1;

    private static byte MODE_OPTION_1 = 2;

    private static byte MODE_OPTION_2 = 3;

    private static byte MODE_OPTION_3 = 4;

    /** Name entry field. */
    private static StringBuffer nameEntry;

    /** Code entry field. */
    private static StringBuffer codeEntry;

    /** Index of the focused element (an entry field or an option). */
    private int entryMode;

    /** Time of the last key press (ms); on the ranking screen, the base time for switching columns. */
    private long lastKeyTime;

    /** Last digit key pressed, to tell when to move on to the next letter. */
    private int lastLetterKey;

    /** Digit keys mapped to their multitap characters (Latin letters and digits). */
    private static String[] keyLetters = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    /**
     * Ranking table: {@code [0]} holds the names,
     * {@code [1]} the values, left-padded with zeros to {@link #maxNameLength}. Filled in
     * {@link #loadRankings()}.
     */
    private static String[][] scoreRows = null;

    /** Ranking positions. Filled in {@link #loadRankings()}. */
    private static int[] rankNumbers = null;

    /** Byte values of the ranking records. Filled in {@link #loadRankings()}. */
    private static byte[] rankFlags = null;

    /**
     * Initialises the screen. Runs when the scene is entered.
     *
     * @param screenId screen ID
     * @param level    extra transition parameter
     */
    public final void onEvent(int screenId, int level) {
        // While this flag is set, update and paint return at once, so neither runs against fields
        // that are only half loaded.
        super.active = true;
        blinkOn = false;
        this.screenId = screenId;
        topIndex = 0;
        MenuScreen.level = level;
        load(0);
        load(1);
        backMenu = new VectorAnimation("back_menu.bvg");
        softKey = new VectorAnimation("softkey.bvg");
        ballStrip = GameResources.getImage(22);
        scrollArrow = GameResources.getImage(27);

        switch (screenId) {

            case 1:
                splashImage = GameResources.loadImage(0);
                break;

            case 2:
                backMenu = new VectorAnimation("back_menu.bvg");
                MIDletController.getSoundPlayer().play(0);
                break;

            case 3:
                MIDletController.getInstance().mainCanvas.playEffect(1);
                break;

            case 4:
                MIDletController.getInstance().mainCanvas.playEffect(7);
                break;

            case 5:
                MIDletController.getInstance().mainCanvas.playEffect(2);
                break;

            case 6:
                lines = GameResources.formatHighScores();
                // Lines per page is 81 px divided by the font height; with a 12 px font that gives
                // 6. maxScroll is a whole-page count, so 14 lines give 2.
                pageSize = 81 / getLineHeight(0);
                maxScroll = lines.length / pageSize;
                MIDletController.getInstance().mainCanvas.playEffect(8);
                break;

            case 7:
                MIDletController.getInstance().mainCanvas.playEffect(0);
                break;

            case 8:
                setHint(GameResources.strings[56]);
                lines = wrapText(1, GameResources.strings[59], 114);
                pageSize = 81 / getLineHeight(1);
                break;

            case 9:
                setHint(GameResources.strings[15]);
                lines = wrapText(1, GameResources.strings[59], 114);
                pageSize = 81 / getLineHeight(1);
                break;

            case 10:
                setHint(GameResources.strings[56]);
                nameEntry = new StringBuffer(GameResources.getPlayerTag());
                codeEntry = new StringBuffer("");
                // An empty stored tag starts focus on the name field. There is always one trailing
                // space, which is the slot the next multitap letter writes into.
                if ("".equals(nameEntry.toString())) {
                    entryMode = MODE_MULTITAP;
                    nameEntry.append(' ');
                } else {
                    entryMode = MODE_DIGIT;
                    // A stored name already at maxNameLength gets no extra slot, so the field
                    // never grows past the limit.
                    if (nameEntry.length() < maxNameLength) {
                        nameEntry.append(' ');
                    }
                }
                break;

            case 11:
                setHint(GameResources.strings[44]);
                // Starts with one space so that cycleLetter and backspace always have a last
                // character to overwrite.
                nameEntry = new StringBuffer(" ");
                codeEntry = new StringBuffer("");
                entryMode = 0;
                break;

            case 13:
                setHint(GameResources.strings[51]);
                lines = wrapText(1, GameResources.strings[60], 114);
                pageSize = 81 / getLineHeight(1);
                break;

            case 14:
                setHint(GameResources.strings[48]);
                lines = buildMessageLines();
                break;

            case 15:
                setHint(GameResources.strings[43]);
                loadRankings();
                break;

            case 16:
                setHint(GameResources.strings[57]);
                lines = wrapText(1, GameResources.strings[61], 114);
                pageSize = 81 / getLineHeight(1);
                break;

            case 17:
                setHint(GameResources.strings[51]);
                lines = wrapText(1, GameResources.strings[62], 114);
                pageSize = 81 / getLineHeight(1);
                break;

            case 18:
                setLines(GameResources.loadHelpText());
                resetScroll(10);
                MIDletController.getInstance().mainCanvas.playEffect(11);
                break;

            case 19:
                setLines(GameResources.loadMenuText());
                resetScroll(10);
                MIDletController.getInstance().mainCanvas.playEffect(12);
                break;

            case 20:
                fillItemLines();
                resetScroll(10);
                MIDletController.getInstance().mainCanvas.playEffect(13);
                break;

            case 21:
                setLines(GameResources.getAboutText());
                resetScroll(10);
                MIDletController.getInstance().mainCanvas.playEffect(14);
                break;

            default:
                break;
        }
        // Cleared only after every branch has loaded its resources; update and paint stay idle
        // until then.
        super.active = false;
    }

    /**
     * Releases all resources of the screen.
     *
     * @param scene ID of the scene to switch to
     */
    public final void clearScreen(int scene) {
        backMenu = null;
        softKey = null;
        ballStrip = null;
        scrollArrow = null;
        splashImage = null;
        hintLines = null;
        lines = null;
        itemLines = null;
        unload(1);
        unload(0);
        // Fields are nulled first so the images and animations have no references left when the
        // cache is cleared and garbage is collected.
        GameResources.clearImages();
        GameResources.collectGarbage();
    }

    /**
     * Updates the screen.
     * <p>
     * The blink phase changes every 5 frames. What happens depends on the current screen:
     * the splash moves on after <b>15</b> ticks, scrolling is handled by
     * <b>{@link #handleListKeys(int)}</b>, and entry by {@link #handleKeys(int)}.
     */
    public final void update() {
        if (active) {
            return;
        }
        frameCounter++;
        // The blink phase flips every 5 frames, and the counter is reset so it never grows without
        // bound.
        if (frameCounter % 5 == 0) {
            blinkOn = !blinkOn;
            frameCounter = 0;
        }
        int keys = MIDletController.getInstance().mainCanvas.getKeyState(false);

        if (screenId == 2) {
            if (keys != 0) {
                MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, true, false);
            }
        } else if (screenId == 1) {
            splashTicks++;
            // After 15 ticks the splash always moves on to screen 2.
            if (splashTicks % 15 == 0) {
                MIDletController.getInstance().mainCanvas.requestScene(0, 2, -1, true, false);
                splashTicks = 0;
            }
        } else if (screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21) {
            handleListKeys(keys);
        } else if (screenId == 10 || screenId == 11) {
            handleKeys(keys);
        } else if (screenId == 14) {
            // Bits 0x4000 and 0x1000 of the key state are the only two keys these message and info
            // screens react to.
            if ((keys & 0x1000) != 0) {
                MIDletController.getInstance().mainCanvas.startQueued();
            }
        } else if (screenId == 13) {
            if ((keys & 0x4000) != 0) {
                MIDletController.getInstance().mainCanvas.requestScene(0, level, -1, true, false);
            }
        } else if (screenId == 17) {
            if ((keys & 0x4000) != 0) {
                MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, true, false);
            }
        } else if (screenId == 8 || screenId == 16 || screenId == 9) {
            if ((keys & 0x4000) != 0) {
                // The current level is passed back so the entry screen keeps the same return
                // parameter.
                MIDletController.getInstance().mainCanvas.requestScene(0, 10, level, true, false);
            }
        } else if (screenId == 15) {
            if ((keys & 0x1000) != 0) {
                MIDletController.getInstance().mainCanvas.requestScene(0, 3, -1, true, false);
            }
        }
    }

    /**
     * Draws the screen.
     * <p>
     * What is drawn depends on the current <b>screen</b>: the background is drawn
     * by an animation, then text panels, entry fields and lists.
     */
    public final void drawScreen(Graphics g) {
        if (active) {
            return;
        }
        fillScreen(g, 0xFFFFFF);

        if (screenId == 2) {
            backMenu.setFrame(0);
            backMenu.draw(g);
            if (blinkOn) {
                String pressAny = GameResources.strings[5];
                // The prompt sits 10 px above the exit label at the bottom of the 176 px screen,
                // with a 2 px filled margin on each side, centred at x=66 on the 132 px width.
                int y = 176 - getLineHeight(1) - 10;
                int w = getStringWidth(1, pressAny);
                g.setColor(0x86BB71);
                g.fillRect((132 - w) / 2 - 2, y, w + 4, getLineHeight(1));
                drawText(1, pressAny, 66, y, Graphics.TOP | Graphics.HCENTER, g);
            }
            String exitText = GameResources.strings[31];
            int exitX = 132 - getStringWidth(1, exitText) - 2;
            drawText(1, exitText, exitX, 176 - getLineHeight(1), Graphics.TOP | Graphics.LEFT, g);
        } else if (screenId == 1) {
            g.drawImage(splashImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        } else if (screenId == 4) {
            backMenu.setFrame(1);
            backMenu.draw(g);
        } else if (screenId == 6) {
            backMenu.setFrame(1);
            backMenu.draw(g);
            int ty = 72;
            for (int i = 0; i < lines.length; i++) {
                drawText(0, lines[i], 66, ty, Graphics.TOP | Graphics.HCENTER, g);
                ty += getLineHeight(0) + 1;
            }
        } else if (screenId == 3 || screenId == 5 || screenId == 7) {
            backMenu.setFrame(1);
            backMenu.draw(g);
        } else if (screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21) {
            backMenu.setFrame(1);
            backMenu.draw(g);
            drawList(g);
        } else if (screenId == 10 || screenId == 11) {
            drawBackMenu(g);
            drawHint(g);
            drawEntryFields(g);
            drawLeftSoftKey(g, GameResources.strings[16]);
            drawRightSoftKey(g, GameResources.strings[17]);
        } else if (screenId == 12) {
            drawBackMenu(g);
            drawHint(g);
            drawTitle(g);
        } else if (screenId == 14) {
            drawBackMenu(g);
            drawHint(g);
            drawMessage(g);
            drawRightSoftKey(g, GameResources.strings[17]);
        } else if (screenId == 13 || screenId == 17 || screenId == 8
                || screenId == 16 || screenId == 9) {
            drawBackMenu(g);
            drawHint(g);
            drawInfoPanel(g);
            drawLeftSoftKey(g, GameResources.strings[16]);
        } else if (screenId == 15) {
            drawBackMenu(g);
            drawHint(g);
            drawRankings(g);
            drawRightSoftKey(g, GameResources.strings[17]);
        }
    }

    /** Draws the left soft key's frame and text. */
    private void drawLeftSoftKey(Graphics g, String text) {
        softKey.setFrame(0);
        softKey.draw(g);
        drawText(1, text, 2, 174, Graphics.BOTTOM | Graphics.LEFT, g);
    }

    /** Draws the right soft key's frame and text. */
    private void drawRightSoftKey(Graphics g, String text) {
        softKey.setFrame(1);
        softKey.draw(g);
        drawText(1, text, 130, 174, Graphics.BOTTOM | Graphics.RIGHT, g);
    }

    /** Draws a panel with the text {@link #lines} in the middle of the screen. */
    private void drawInfoPanel(Graphics g) {
        g.setColor(0x86BB71);
        g.fillRect(8, 27, 116, 105);
        drawWrappedText(1, lines, 12, 29, 0, lines.length, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Draws the menu background animation. */
    private void drawBackMenu(Graphics g) {
        backMenu.setFrame(2);
        backMenu.draw(g);
    }

    /** Draws the list with its scroll bar. */
    private void drawList(Graphics g) {
        boolean showScroll = false;
        g.setColor(0x86BB71);
        g.fillRect(listBounds[0], listBounds[1], listBounds[2], listBounds[3]);

        // Text lists show a thumb only when the text is longer than one page. The item list on
        // screen 20 always shows it.
        if (screenId == 19 || screenId == 18 || screenId == 21) {
            showScroll = lines.length > pageSize;
        } else if (screenId == 20) {
            showScroll = true;
        }

        // White vertical divider
        g.setColor(0xFFFFFF);
        g.fillRect(121, 47, 1, 116);

        // Scroll thumb
        if (showScroll) {
            int fw = ballStrip.getWidth() / 8;
            // The strip holds 8 equal frames side by side; frame 6 is the scroll thumb, drawn at
            // x=116.
            GameResources.drawRegionClipped(g, ballStrip, 6 * fw, 0, fw, ballStrip.getHeight(), 0, 116, thumbY, Graphics.TOP | Graphics.LEFT);
        }

        // Scroll arrows
        drawScrollArrows(g);

        // List lines
        if (screenId == 19 || screenId == 18 || screenId == 21) {
            drawWrappedText(1, lines, 14, 60, topIndex, pageSize, Graphics.TOP | Graphics.LEFT, g);
        } else if (screenId == 20) {
            int ty = 60;
            // Screen 20 shows exactly two items per view, from topIndex to topIndex+1.
            for (int i = topIndex; i < 2 + topIndex; i++) {
                // Item icons are the first 11x11 cells of the same strip, one per item index. Text
                // starts at x=31 to clear the icon.
                GameResources.drawRegionClipped(g, ballStrip, i * 11, 0, 11, 11, 0, 16, ty, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(1, itemLines[i], 31, ty, 0, itemLines[i].length, Graphics.TOP | Graphics.LEFT, g);
                // Each item advances by its own height plus the text height and 2 px of padding,
                // so items with more lines push the next one down.
                ty += itemHeight(i) + itemLines[i].length * getLineGap(1) + 2;
            }
        }
    }

    /** Draws the list's scroll arrows when some content is hidden. */
    private void drawScrollArrows(Graphics g) {
        boolean showUp = false;
        boolean showDown = false;
        int arrowY = 163;
        // The two arrows are centred as a pair: the up arrow first, the down arrow one arrow width
        // to its right, using transform 1.
        int arrowX = (132 - 2 * scrollArrow.getWidth()) / 2;

        if (screenId == 19 || screenId == 18 || screenId == 21) {
            // The up arrow means there is more below (scrollPos can still grow); the down arrow
            // means there is more above.
            showUp = scrollPos < maxScroll;
            showDown = scrollPos > 0;
        } else if (screenId == 20) {
            showUp = scrollPos < maxScroll;
            showDown = scrollPos > 0;
        }

        if (showUp) {
            GameResources.drawRegionClipped(g, scrollArrow, 0, 0, scrollArrow.getWidth(), scrollArrow.getHeight(), 0, arrowX, arrowY,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (showDown) {
            GameResources.drawRegionClipped(g, scrollArrow, 0, 0, scrollArrow.getWidth(), scrollArrow.getHeight(), Sprite.TRANS_MIRROR_ROT180,
                    arrowX + scrollArrow.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the hint above the content. */
    private void drawHint(Graphics g) {
        if (hintLines != null) {
            drawWrappedText(0, hintLines, 66, 4, 0, hintLines.length, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    /** Sets the hint text, wrapped to the screen width. */
    public final void setHint(String text) {
        // The hint wraps to the full 132 px width and is drawn centred at x=66 in font 0.
        hintLines = wrapText(0, text, 132);
    }

    /** Draws the name and code entry fields. */
    private void drawEntryFields(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(32, 24, 67, 12);
        g.setColor(0xFFFFFF);
        drawText(1, GameResources.strings[45], 66, 27, Graphics.TOP | Graphics.HCENTER, g);
        // The name field is active only while focus is on MODE_MULTITAP, and the code field only
        // on MODE_DIGIT.
        drawField(nameEntry.toString(), 32, 36, 67, 12, 32, 35, 67, 13, 32, 36, 67, 12, entryMode == MODE_MULTITAP, g);

        g.setColor(0xFFFFFF);
        g.fillRect(32, 48, 67, 12);
        g.setColor(0xFFFFFF);
        drawText(1, GameResources.strings[46], 66, 51, Graphics.TOP | Graphics.HCENTER, g);
        drawField(codeEntry.toString(), 32, 60, 67, 12, 32, 59, 67, 13, 32, 60, 67, 12, entryMode == MODE_DIGIT, g);

        if (screenId == 10) {
            // The three option rows exist only on screen 10. Screen 11 cycles focus between the
            // two fields alone.
            drawFieldCursor(5, 125, 122, 11, 5, 125, 122, 11, 5, 125, 122, 11, entryMode == MODE_OPTION_1, g);
            g.setColor(0xFFFFFF);
            drawText(1, GameResources.strings[53], 66, 124, Graphics.BOTTOM | Graphics.HCENTER, g);

            drawFieldCursor(5, 138, 122, 11, 5, 138, 122, 11, 5, 138, 122, 11, entryMode == MODE_OPTION_2, g);
            g.setColor(0xFFFFFF);
            drawText(1, GameResources.strings[52], 66, 137, Graphics.BOTTOM | Graphics.HCENTER, g);

            drawFieldCursor(5, 151, 122, 11, 5, 151, 122, 11, 5, 151, 122, 11, entryMode == MODE_OPTION_3, g);
            g.setColor(0xFFFFFF);
            drawText(1, GameResources.strings[54], 66, 150, Graphics.BOTTOM | Graphics.HCENTER, g);
        }
    }

    /**
     * Draws one entry field with its cursor.
     *
     * @param text   text shown
     * @param x1     background x
     * @param y1     background y
     * @param w1     background width
     * @param h1     background height
     * @param x2     frame x
     * @param y2     frame y
     * @param w2     frame width
     * @param h2     frame height
     * @param x3     active background x
     * @param y3     active background and text y
     * @param w3     active background width
     * @param h3     active background height
     * @param active whether the field is active
     * @param g      graphics context
     */
    private void drawField(String text, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2,
                           int x3, int y3, int w3, int h3, boolean active, Graphics g) {
        if (!active) {
            g.setColor(0x86BB71);
            g.fillRect(x1, y1, w1, h1);
        } else {
            g.setColor(0x45D10D);
            g.fillRect(x3, y3, w3, h3);
            g.setColor(0);
            g.drawRect(x2, y2, w2, h2);
            g.setColor(0);
            int cursorX = 0;
            if (text.length() > 0) {
                String sub = text;
                // While typing a name, the last character is the pending multitap slot, and a full
                // code field overwrites its last digit. In both cases the cursor goes under that
                // last character, not after it.
                if (entryMode == MODE_MULTITAP || (entryMode == MODE_DIGIT && text.length() == maxCodeLength)) {
                    sub = text.substring(0, text.length() - 1);
                }
                cursorX = getStringWidth(1, sub);
            }
            // Text is centred at x=66, so the cursor starts half the text width right of centre.
            // It is one "N" wide and sits just under the text line.
            g.fillRect(66 + cursorX / 2, y3 + getLineHeight(1),
                    getStringWidth(1, "N"), 1);
        }
        if (text != null) {
            g.setColor(0xFFFFFF);
            drawText(1, text, 66, y3, Graphics.TOP | Graphics.HCENTER, g);
        }
    }

    /**
     * Draws a field cursor (for the option rows).
     *
     * @param x1     background x
     * @param y1     background bottom edge
     * @param w1     background width
     * @param h1     background height
     * @param x2     frame x
     * @param y2     frame bottom edge
     * @param w2     frame width
     * @param h2     frame height
     * @param x3     active background x
     * @param y3     active background bottom edge
     * @param w3     active background width
     * @param h3     active background height
     * @param active whether the field is active
     * @param g      graphics context
     */
    private void drawFieldCursor(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int x3, int y3,
                                 int w3, int h3, boolean active, Graphics g) {
        if (!active) {
            g.setColor(0x86BB71);
            // y is the bottom edge here, so the box is drawn upward by its height.
            g.fillRect(x1, y1 - h1, w1, h1);
        } else {
            g.setColor(0x45D10D);
            g.fillRect(x3, y3 - h3, w3, h3);
            g.setColor(0);
            g.drawRect(x2, y2 - h2, w2, h2);
        }
    }

    /** Draws the question title. */
    private void drawTitle(Graphics g) {
        g.setColor(0x86BB71);
        g.fillRect(8, 27, 116, 105);
        drawText(1, GameResources.strings[47], (132 - getStringWidth(1, GameResources.strings[47])) / 2, 88, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Draws the message about the result of sending. */
    private void drawMessage(Graphics g) {
        String[] lines;

        if (level == -6) {
            // Result -6 appends the first server response item to the message; -7 and -5 share one
            // text; any other level uses the generic text.
            String text = GameResources.strings[49] + " " + ServerConnection.getInstance().responseItems.elementAt(0);
            lines = wrapText(1, text, 112);
        } else if (level != -7 && level != -5) {
            lines = wrapText(1, GameResources.strings[50], 112);
        } else {
            lines = wrapText(1, GameResources.strings[58], 112);
        }

        g.setColor(0x86BB71);
        g.fillRect(8, 27, 116, 105);
        drawWrappedText(1, lines, 12, 29, 0, lines.length, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Handles key presses on the name entry screens. */
    private void handleKeys(int keys) {
        // The option rows are checked before validation, so choosing one never sends anything.
        // Sending needs both fields non-blank after trimming.
        if ((keys & 0x4000) != 0) {
            if (entryMode == MODE_OPTION_1) {
                MIDletController.getInstance().mainCanvas.switchScene(0, 9, level);
            } else if (entryMode == MODE_OPTION_2) {
                MIDletController.getInstance().mainCanvas.switchScene(0, 16, level);
            } else if (entryMode == MODE_OPTION_3) {
                MIDletController.getInstance().mainCanvas.switchScene(0, 11, level);
            } else if (nameEntry.toString().trim().length() <= 0 || codeEntry.toString().trim().length() <= 0) {
                // Blank input is not sent. The message screen is shown with result -7 instead.
                level = -7;
                MIDletController.getInstance().mainCanvas.switchScene(0, 14, level);
            } else {
                MIDletController.getInstance().mainCanvas.switchScene(0, 12, level);
                // The scene switches before the send starts. The flag tells the connection whether
                // the request came from screen 10.
                ServerConnection.getInstance().send(screenId == 10);
            }
        } else if ((keys & 0x1000) != 0) {
            if (screenId == 10) {
                MIDletController.getInstance().mainCanvas.switchScene(0, 3, -1);
            } else if (screenId == 11) {
                MIDletController.getInstance().mainCanvas.switchScene(0, 10, level);
            } else {
                MIDletController.getInstance().mainCanvas.startQueued();
            }
        } else if ((keys & 0x1ff8000) != 0) {
            if (entryMode == MODE_MULTITAP) {
                int key = digitFromMask(keys);
                cycleLetter(key);
            } else if (entryMode == MODE_DIGIT) {
                if (codeEntry.length() < maxCodeLength) {
                    // Below maxCodeLength a digit is appended. At the limit the last digit is
                    // replaced, so the length never exceeds 6.
                    codeEntry.append(String.valueOf(digitFromMask(keys)).charAt(0));
                } else {
                    codeEntry.setCharAt(codeEntry.length() - 1, String.valueOf(digitFromMask(keys)).charAt(0));
                }
            }
        } else if ((keys & 4) != 0) {
            if (entryMode == MODE_DIGIT) {
                if (codeEntry.length() > 0) {
                    codeEntry.setLength(codeEntry.length() - 1);
                }
            } else if (entryMode == MODE_MULTITAP) {
                // Backspace first drops the trailing empty slot, then blanks the last letter, so
                // the real text shrinks by one character. The buffer never gets shorter than one
                // character.
                if (nameEntry.length() > 1 && nameEntry.charAt(nameEntry.length() - 1) == ' ') {
                    nameEntry.setLength(nameEntry.length() - 1);
                }
                nameEntry.setCharAt(nameEntry.length() - 1, ' ');
            }
            // Clearing the timestamp stops the 1000 ms timeout from appending a slot right after
            // an edit.
            lastKeyTime = 0L;
        } else if ((keys & 0x40) != 0) {
            lastKeyTime = 0L;
            entryMode++;
            // Focus wraps after MODE_DIGIT on screen 11 and after MODE_OPTION_3 otherwise. Moving
            // down from MODE_OPTION_3 lands on the name field again.
            if (screenId == 11 && entryMode > MODE_DIGIT) {
                entryMode = MODE_MULTITAP;
            } else if (entryMode > MODE_OPTION_3) {
                entryMode = MODE_MULTITAP;
            }
            // When focus leaves the name field, the pending letter is committed by adding an empty
            // slot, as long as there is room.
            if (entryMode > MODE_MULTITAP && nameEntry.length() < maxNameLength && nameEntry.length() > 0
                    && nameEntry.charAt(nameEntry.length() - 1) != ' ') {
                nameEntry.append(' ');
            }
        } else if ((keys & 2) != 0) {
            lastKeyTime = 0L;
            entryMode--;
            if (entryMode < 0) {
                if (screenId == 11) {
                    entryMode = MODE_DIGIT;
                } else {
                    entryMode = MODE_OPTION_3;
                }
            }
            if (entryMode > MODE_MULTITAP && nameEntry.length() < maxNameLength && nameEntry.length() > 0
                    && nameEntry.charAt(nameEntry.length() - 1) != ' ') {
                nameEntry.append(' ');
            }
        }
        // If no new digit comes within 1000 ms, the current letter is committed and the next key
        // starts a new character. This never happens at maxNameLength.
        if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L && entryMode == MODE_MULTITAP
                && nameEntry.length() < maxNameLength) {
            lastKeyTime = 0L;
            nameEntry.append(' ');
        }
    }

    /** Cycles through a digit key's characters in multitap mode. */
    private void cycleLetter(int key) {
        // Pressing a different digit key while a letter is pending commits that letter, so the new
        // key types into a fresh slot.
        if (lastLetterKey != key && lastKeyTime != 0L && nameEntry.length() <= maxNameLength - 1) {
            lastKeyTime = 0L;
            nameEntry.append(' ');
        }
        int idx = 0;
        if (nameEntry.length() > 0) {
            // indexOf gives -1 for a space or for a character not on this key, so idx becomes 0
            // and the key starts from its first letter. On "ABC2", C moves to 2, and 2 wraps back
            // to A.
            idx = keyLetters[key].indexOf(nameEntry.charAt(nameEntry.length() - 1));
            idx++;
        }
        if (idx >= keyLetters[key].length()) {
            idx = 0;
        }
        if (nameEntry.length() > 0) {
            nameEntry.setCharAt(nameEntry.length() - 1, keyLetters[key].charAt(idx));
        } else {
            nameEntry.append(keyLetters[key].charAt(idx));
        }
        // The press time and key are kept so the next press knows whether to cycle the same slot
        // or commit it.
        lastKeyTime = System.currentTimeMillis();
        lastLetterKey = key;
    }

    /** Gets the digit from the pressed key mask. Returns 0..9, or -1. */
    private static int digitFromMask(int keys) {
        for (int i = 0; i <= 9; i++) {
            // Digit i is bit i+15 of the key mask. For example, key 5 is 1<<20. If no digit bit is
            // set, the result is -1.
            if ((keys & (1 << (i + 15))) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final String getName() {
        // trim removes the trailing multitap slot and padding spaces from the returned name.
        return nameEntry != null ? nameEntry.toString().trim() : "";
    }

    public static final String getCode() {
        return codeEntry != null ? codeEntry.toString().trim() : "";
    }

    /** Parses the ranking table from the server's answer into arrays. */
    private void loadRankings() {
        Vector responseItems;
        // Every record takes four response items, in order: an Integer position, a Byte flag, a
        // String name and a String value. Any leftover items beyond a multiple of 4 are ignored.
        int recordCount = (responseItems = ServerConnection.getInstance().responseItems).size() / 4;
        scoreRows = new String[2][recordCount];
        rankNumbers = new int[recordCount];
        rankFlags = new byte[recordCount];
        int idx = 0;
        for (int i = 0; i < recordCount; i++) {
            rankNumbers[i] = ((Integer) responseItems.elementAt(idx++)).intValue();
            rankFlags[i] = ((Byte) responseItems.elementAt(idx++)).byteValue();
            scoreRows[0][i] = (String) responseItems.elementAt(idx++);
            String value = (String) responseItems.elementAt(idx++);
            // Values shorter than maxNameLength are padded with zeros on the left, so "42" becomes
            // "0000042". Longer values stay as they are.
            for (int k = value.length(); k < maxNameLength; k++) {
                value = "0" + value;
            }
            scoreRows[1][i] = value;
        }
    }

    /** Draws the ranking: the position on the left, and on the right the name and the value in turn. */
    private void drawRankings(Graphics g) {
        int ty = 32;
        int sep = 6;
        boolean prevStarted = false;
        g.setColor(0x86BB71);
        g.fillRect(8, 27, 116, 105);
        for (int i = 0; i < scoreRows[0].length; i++) {
            // "..." is drawn once, before the first row ranked above 3, to mark a gap after the
            // top three.
            if (rankNumbers[i] > 3 && !prevStarted) {
                drawText(1, "...", 66, ty, Graphics.HCENTER | Graphics.VCENTER, g);
                ty += getLineHeight(1);
                prevStarted = true;
            }
            drawText(1, String.valueOf(rankNumbers[i]), 18, ty, Graphics.TOP | Graphics.LEFT, g);
            // Row i shows its value once (i+1) seconds have passed since lastKeyTime, and its name
            // before that. After all rows plus one second, the base time resets and the cycle
            // starts again.
            if (lastKeyTime + (i + 1) * 1000 < System.currentTimeMillis()) {
                drawText(1, scoreRows[1][i], 73, ty, Graphics.TOP | Graphics.LEFT, g);
                if (lastKeyTime + (scoreRows[0].length + 1) * 1000 < System.currentTimeMillis()) {
                    lastKeyTime = System.currentTimeMillis();
                }
            } else {
                drawText(1, scoreRows[0][i], 73, ty, Graphics.TOP | Graphics.LEFT, g);
            }
            ty += getLineHeight(1) + sep;
        }
    }

    /** Navigation after a ranking save. */
    public static final void navigateAfterSave(boolean registered) {
        if (registered) {
            MIDletController.getInstance().mainCanvas.switchScene(0, 13, level);
        } else {
            MIDletController.getInstance().mainCanvas.switchScene(0, level, -1);
        }
    }

    /** Restarts the sound on the title screen. */
    public final void refresh() {
        if (screenId == 2) {
            MIDletController.getSoundPlayer().play(0);
        }
    }

    /** Handles key presses on the list screens. */
    private void handleListKeys(int keys) {
        if ((keys & 0x40) != 0) {
            scrollDown();
        } else if ((keys & 2) != 0) {
            scrollUp();
        }
    }

    /** Scrolls down. */
    private void scrollDown() {
        boolean scrolled = false;
        if (screenId == 19 || screenId == 18 || screenId == 21) {
            // Text lists move one line at a time and stop when the last page fills the view.
            if (topIndex + 1 <= lines.length - pageSize) {
                topIndex++;
                scrollPos++;
                scrolled = true;
            }
        } else if (screenId == 20 && scrollPos < maxScroll) {
            // The item list moves two items per step, to match the two visible per view.
            topIndex += 2;
            scrollPos++;
            scrolled = true;
        }
        if (scrolled) {
            // The thumb position is scrollPos scaled over the 116 px track minus the thumb height.
            // With a 16 px thumb and maxScroll 2, position 1 puts it at 47+100/2=97. It is then
            // clamped to the track bottom at 163.
            thumbY = 47 + scrollPos * (116 - ballStrip.getHeight()) / maxScroll;
            if (thumbY + ballStrip.getHeight() >= 47 + 116) {
                thumbY = 47 + 116 - ballStrip.getHeight();
            }
        }
    }

    /** Scrolls up. */
    private void scrollUp() {
        boolean scrolled = false;
        if (screenId == 19 || screenId == 18 || screenId == 21) {
            if (topIndex - 1 >= 0) {
                topIndex--;
                scrollPos--;
                scrolled = true;
            }
        } else if (screenId == 20 && scrollPos > 0) {
            topIndex -= 2;
            scrollPos--;
            scrolled = true;
        }
        if (scrolled) {
            // Scrolling back up uses the same scaling, clamped to the track top at 47.
            thumbY = 47 + scrollPos * (116 - ballStrip.getHeight()) / maxScroll;
            if (thumbY <= 47) {
                thumbY = 47;
            }
        }
    }

    /** Wraps each paragraph to the list width and collects all lines in {@link #lines}. */
    public final void setLines(String[] items) {
        Vector wrappedLines = new Vector();
        int totalLines = 0;

        for (int i = 0; i < items.length; i++) {
            // The wrap width keeps the same margin on both sides as the text offset from the panel
            // edge: 106-2*(14-10)=98 px.
            String[] wrapped = wrapText(1, items[i], listBounds[2] - 2 * (14 - listBounds[0]));
            totalLines += wrapped.length;
            wrappedLines.addElement(wrapped);
        }

        // All paragraphs are joined into one flat array, so scrolling works by line, not by
        // paragraph.
        String[] result = new String[totalLines];
        int offset = 0;
        for (int j = 0; j < wrappedLines.size(); j++) {
            String[] wrapped = (String[]) wrappedLines.elementAt(j);
            System.arraycopy(wrapped, 0, result, offset, wrapped.length);
            offset += wrapped.length;
        }

        lines = result;
    }

    /** Returns the wrapped lines of the message about the result of sending. */
    private String[] buildMessageLines() {
        String[] errorMessage;
        if (level == -6) {
            // Unlike drawMessage, no space is inserted between the text and the response item.
            String text = GameResources.strings[49] + ServerConnection.getInstance().responseItems.elementAt(0);
            errorMessage = wrapText(1, text, 114);
        } else if (level != -7 && level != -5) {
            errorMessage = wrapText(1, GameResources.strings[50], 114);
        } else {
            errorMessage = wrapText(1, GameResources.strings[58], 114);
        }
        return errorMessage;
    }

    /** Resets the scroll state for a new screen. */
    private void resetScroll(int lineCount) {
        topIndex = 0;
        scrollPos = 0;
        pageSize = lineCount;
        thumbY = 47;
        if (screenId == 20) {
            // Six items shown two at a time give three positions, 0 to 2.
            maxScroll = 2;
        } else if (screenId == 19 || screenId == 18 || screenId == 21) {
            // This is the number of lines beyond one page, so scrolling is by line. It goes
            // negative when the text fits on one page, and then the up arrow stays hidden.
            maxScroll = lines.length - pageSize;
        }
    }

    /** Wraps each help item's text into an array of lines. */
    private void fillItemLines() {
        if (itemLines == null) {
            itemLines = new String[6][];
        }
        for (int i = 0; i < labelIds.length; i++) {
            // The width also leaves room for the 11 px icon and a 4 px gap: 106-11-4-8=83 px.
            itemLines[i] = wrapText(1, GameResources.getHelpPage(labelIds[i]),
                    listBounds[2] - 11 - 4 - 2 * (14 - listBounds[0]));
        }
    }

    /** Returns an item's height: the larger of its icon and its text. */
    private int itemHeight(int i) {
        // An item is at least as tall as its 11 px icon, even with a single short text line.
        int textH = itemLines[i].length * getLineHeight(1);
        return Math.max(textH, 11);
    }

}
