/*
 * Draws and animates a circular selection wheel of text labels, along with the panels and prompts
 * laid over it, for a MazeCanvas that supplies screen size, texts, images and game state. Each row
 * holds label strings plus matching arrays of current and target radius and angle. setRow and
 * setSelected place the labels at even spacing from 270 degrees. stepForward and stepBack move
 * every target by one slot and switch to STATE_ANIMATE, and render, called once per frame, eases
 * current values toward their targets before drawing. When all values settle, animateWheel snaps
 * the angles back to standard slots and returns to STATE_SELECT, while maze.gameState decides
 * which circles, highlights and captions drawWheel shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Rotary select wheel type menu
public final class RotaryMenu
{
    // UI States
    static final int STATE_SELECT  = 1;
    static final int STATE_ANIMATE = 2;
    static final int STATE_INFO    = 3;
    static final int STATE_PROMPT  = 4;
    static final int STATE_OK      = 5;
    /**
     * Chooses what render draws. stepForward and stepBack set STATE_ANIMATE, and animateWheel sets
     * it back to STATE_SELECT. STATE_INFO, STATE_PROMPT and STATE_OK are never assigned inside
     * this class.
     */
    public int state = STATE_SELECT;
    private int frameCount = 0;
    /**
     * Row that the wheel draws and steps. setRow must have filled this row first, because each
     * row's inner arrays start as null.
     */
    public int currentRow = 0;
    /**
     * Index of the highlighted entry. Outside gameState 4 and needsAdvance it wraps within the row
     * length. In those modes it counts from 0 up to 20 whatever the row length, so drawing code
     * reads labels with selected % length.
     */
    public int selected = 0;
    /**
     * Per-row arrays indexed [row][label], kept at equal lengths by setRow. Sizes are the radius
     * passed to the Trig scaling and angles are whole degrees. Current values are drawn; targets
     * are what animateWheel eases toward.
     */
    private String[][] labels = null;
    private int[][] currentSizes = null;
    private int[][] targetSizes  = null;
    private int[][] currentAngles = null;
    private int[][] targetAngles  = null;
    private String title = "";
    private String message = "";
    /**
     * Each panel value is eased toward its target by drawTextPanel or drawListPanel. Width and
     * height also decide when the panel contents are drawn.
     */
    private int panelX = 0;
    private int targetPanelX = 0;
    private int panelY = 0;
    private int targetPanelY = 0;
    private int panelWidth = 0;
    private int targetPanelWidth = 0;
    private int panelHeight = 0;
    private int targetPanelHeight = 0;
    /**
     * First line or entry shown in a panel. visibleLines is how many fit, and the two together
     * decide which scroll arrows appear.
     */
    public int textScroll = 0;
    public int visibleLines = 0;
    /**
     * Tells animateWheel which kind of panel to slide away. It is cleared when the wheel settles.
     */
    public boolean listMode = false;
    /**
     * Static, so the canvas given to the most recently built menu is used by every instance.
     */
    private static MazeCanvas maze;
    /**
     * Six-slot ring of numbers used by stepForward and stepBack in the numbered mode to relabel
     * entries as the wheel turns. ringIndex points at the slot written last, and nextValue is the
     * number the next forward step writes.
     */
    public int[] counterRing = new int[]{3, 4, 5, 0, 1, 2};
    public int ringIndex = 1;
    public int nextValue = 5;


    /**
     * The panel starts at screenHeight, below the visible area, so animateWheel finds no panel to
     * dismiss until setPanel moves it. Only the outer arrays are created here; each row stays null
     * until setRow fills it.
     */
    public RotaryMenu (MazeCanvas mc, int rows)
    {
        maze = mc;
        panelY = maze.screenHeight;
        targetPanelY = maze.screenHeight;

        // Create storage arrays for as many rows as requested
        labels = new String [rows] [];
        currentSizes = new int [rows] [];
        targetSizes  = new int [rows] [];
        currentAngles = new int [rows] [];
        targetAngles  = new int [rows] [];
        visibleLines = 0;
    }

    /**
     * Returns false and changes nothing for a tier outside 0..rows-1. Labels are spaced 360/length
     * degrees apart from 270, with integer division: 6 labels sit at 270, 330, 30, 90, 150 and
     * 210, while 7 labels get a 51-degree step. Current and target start equal at radius 45, so
     * the row is at rest. The array is kept by reference, so setLabel and stepping write into the
     * caller's array.
     */
    public final boolean setRow (int tier, String[] rowLabels) // Set the label text and size of a rotary menu row
    {
        if (tier < 0) { return false; }
        if (tier >= labels.length) { return false; }

        labels[tier] = rowLabels;
        currentSizes[tier] = new int [rowLabels.length];
        targetSizes[tier] = new int [rowLabels.length];
        currentAngles[tier] = new int [rowLabels.length];
        targetAngles[tier] = new int [rowLabels.length];
        for (int l = 0; l < rowLabels.length; l++)
        {
            currentSizes[tier][l] = 45;
            targetSizes[tier][l] = 45;
            currentAngles[tier][l] = (270 + (l) * (360 / rowLabels.length)) % 360;
            targetAngles[tier][l] = (270 + (l) * (360 / rowLabels.length)) % 360;
        }

        return true;
    }

    /**
     * No bounds check: a bad tier or label index throws ArrayIndexOutOfBoundsException.
     */
    public final void setLabel (int tier, int label, String text)
    {
        labels[tier][label] = text;
    }

    /**
     * Places labels with no animation so that the given index sits at 270 degrees and the rest
     * follow one step apart. With 6 labels and index 2, label 2 gets 270, label 3 gets 330, label
     * 4 gets 30 and label 1 ends at 210. The modulo lets an index at or above the row length still
     * land on a valid label.
     */
    public final void setSelected (int index)
    {
        selected = index;
        for (int l = 0; l < labels[currentRow].length; l++)
        {
            currentAngles[currentRow][(l + selected) % labels[currentRow].length] = (270 + (l) * (360 / labels[currentRow].length)) % 360;
            targetAngles[currentRow][(l + selected) % labels[currentRow].length] = (270 + (l) * (360 / labels[currentRow].length)) % 360;
        }
    }

    /**
     * Sets one current radius and one target radius for every label in a row. If they differ the
     * wheel grows or shrinks, but only while state is STATE_ANIMATE, because only animateWheel
     * eases sizes.
     */
    public final void setRowSizes (int row, int sizes, int targets)
    {
        for (int s = 0; s < labels[row].length; s++)
        {
            currentSizes[row][s] = sizes;
            targetSizes[row][s] = targets;
        }
    }

    /**
     * Gives each panel value a start and a target, so the next panel draws ease from one to the
     * other. The title and text appear only once width and height reach their targets.
     */
    public final void setPanel (String title, String text, int px, int pxt, int py, int pyt, int panelWidth, int panelWidthTarget, int panelHeight, int panelHeightTarget)
    {
        this.title = title;
        this.message = text;
        this.panelX = px;
        this.panelY = py;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.targetPanelX = pxt;
        this.targetPanelY = pyt;
        this.targetPanelWidth = panelWidthTarget;
        this.targetPanelHeight = panelHeightTarget;
    }

    /**
     * Uses the raw selected, not selected % length, so in the numbered mode it throws once
     * selected reaches the row length.
     */
    public final String getSelectedLabel()
    {
        return labels[currentRow][selected];
    }
    public final String getLabel(int tier, int label)
    {
        return labels[tier][label];
    }

    public final int getRowLength(int tier)
    {
        return labels[tier].length;
    }

    /**
     * Linear search of the current row for the first equal label. Returns -1 when nothing matches
     * or label is null; a null entry in the row throws NullPointerException.
     */
    public final int indexOfLabel (String label)
    {
        for (int i = 0; i < labels[currentRow].length; i ++)
        {
            if (labels[currentRow][i].equals(label))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts one step of rotation: every target angle drops by one slot, so the next label reaches
     * 270 once animateWheel settles. In gameState 4 or with maze.needsAdvance set, selected climbs
     * to at most 20 without wrapping, and labels are recycled so the wheel can show more numbers
     * than the row holds. Otherwise selected wraps, for example from 5 back to 0 in a 6-label row.
     */
    public final void stepForward()
    {
        if (maze.gameState == 4 || maze.needsAdvance )
        {
            if (selected < 20)
            {
                state = STATE_ANIMATE;
                selected ++;

                // Example with 6 labels from the initial ring: selected becomes 1, ringIndex 2,
                // slot 2 gets 5 and nextValue becomes 6. Label (1 + 6 - 2) % 6 = 5 is then
                // rewritten as texts[30] plus " 5".
                ringIndex = (ringIndex + 1) % counterRing.length;
                for (int l = 0; l < labels[currentRow].length; l++)
                {
                    targetAngles[currentRow][l] -= (360 / labels[currentRow].length);
                }

                counterRing[ringIndex] = nextValue;
                nextValue ++;
                int incomingPill = (selected + labels[currentRow].length - 2) % labels[currentRow].length;
                // Numbers above 20 get the bare texts[30] with no number.
                if (counterRing[ringIndex] > 20)
                {
                    labels[currentRow] [incomingPill] = maze.texts[30];
                }
                else
                {
                    labels[currentRow] [incomingPill] = maze.texts[30] + " " + counterRing[ringIndex];
                }
            }
        }
        else
        {
            state = STATE_ANIMATE;
            selected = (selected + 1) % labels[currentRow].length;
            for (int l = 0; l < labels[currentRow].length; l++)
            {
                targetAngles[currentRow][l] -= (360 / labels[currentRow].length);
            }
        }
    }

    /**
     * Mirror of stepForward: targets rise by one slot. In the numbered mode it stops at 0 and
     * lowers nextValue. It rebuilds the current ring slot as one less than the following slot and
     * rewrites label (selected - 1) mod length only when that number is not negative. It then
     * moves ringIndex back, wrapping from 0 to the last slot.
     */
    public final void stepBack()
    {
        if (maze.gameState == 4 || maze.needsAdvance )
        {
            if (selected > 0)
            {
                state = STATE_ANIMATE;
                selected --;
                for (int l = 0; l < labels[currentRow].length; l++)
                {
                    targetAngles[currentRow][l] += (360 / labels[currentRow].length);
                }

                nextValue --;
                counterRing[ringIndex] = counterRing[(ringIndex + 1) % counterRing.length] - 1;
                int incomingPill = (selected + labels[currentRow].length - 1) % labels[currentRow].length;
                if (counterRing[ringIndex] >= 0)
                {
                    labels[currentRow][incomingPill] = maze.texts[30] + " " + counterRing[ringIndex];
                }
                ringIndex --;
                if (ringIndex < 0)
                {
                    ringIndex = counterRing.length - 1;
                }
            }
        }
        else
        {
            state = STATE_ANIMATE;
            // Adding the length before the modulo keeps the result non-negative: from 0 in a
            // 6-label row this gives 5.
            selected = (selected + labels[currentRow].length - 1) % labels[currentRow].length;
            for (int l = 0; l < labels[currentRow].length; l++)
            {
                targetAngles[currentRow][l] += (360 / labels[currentRow].length);
            }
        }
    }

    /**
     * Draws one frame for the current state. It should run once per frame, because animateWheel
     * and the panel methods advance their easing by one step on every call.
     */
    public final void render (Graphics g)
    {
        switch (state)
        {
            case STATE_SELECT:
            {
                drawWheel (g);
                break;
            }
            case STATE_ANIMATE:
            {
                animateWheel (g);
                break;
            }
            case STATE_INFO:
            {
                // gameState 12 uses the list panel; every other game state uses the text panel.
                if (maze.gameState == 12)
                {
                    drawListPanel(g);
                }
                else
                {
                    drawTextPanel(g);
                }
                break;
            }
            case STATE_PROMPT:
            {
                drawExitPrompt(g);
                break;
            }
            case STATE_OK:
            {
                drawResetPrompt(g);
                break;
            }
        }
        frameCount ++;
    }

    /**
     * Clears the whole screen to black, fills a fixed 128x160 area dark red, then draws one circle
     * per label of the current row at screenWidth/2 + toPixels(x) and screenHeight/2 -
     * toPixels(y), so a larger y draws higher. Circles, highlights and extra text depend on
     * maze.gameState. A game state not listed below draws only the centre caption and the top
     * marker.
     */
    private void drawWheel (Graphics g)
    {
        // How far the centre caption's baseline sits above screen centre. The gameState 26 branch
        // raises it to 15 to make room for statistics below.
        int wheelY = 5;

        // The clip is reset first because earlier drawing may have left it narrowed.
        g.setClip (0, 0, maze.screenWidth, maze.screenHeight);
        g.setColor (0);
        g.fillRect (0, 0, maze.screenWidth, maze.screenHeight);

        // Background
        g.setClip(0, 0, 128, 160);
        g.setColor(0x690000);
        g.fillRect(0, 0, 128, 160);

        for (int l = 0; l < labels[currentRow].length; l++)
        {
            long x = (currentSizes[currentRow][l]) * Trig.cosScaled(currentAngles[currentRow][l]);
            // Radius times the scaled cosine and sine gives the offset. y also gets a constant
            // 5120 added before conversion, which shifts every circle by the same amount.
            long y = (currentSizes[currentRow][l]) * Trig.sinScaled(currentAngles[currentRow][l]) + 5120L;

            if ((maze.gameState == 3) ||
                (maze.gameState == 7) ||
                (maze.gameState == 8) ||
                (maze.gameState == 9))
            {
                g.setColor(0xa2603e);
                g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                // A highlight is a 36-pixel pale disc with the 30-pixel circle redrawn on top,
                // leaving a 3-pixel ring. Only gameState 3 highlights here; 7, 8 and 9 draw plain
                // circles.
                if (l == selected && maze.gameState == 3)
                {
                    g.setColor(0xf8ffea);
                    g.fillArc((maze.screenWidth / 2) + Trig.toPixels(x) - 15 - 3, maze.screenHeight / 2 - Trig.toPixels(y) - 15 - 3, 36, 36, 0, 360);
                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight / 2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                }
            }
            else if ((maze.gameState == 6) || (maze.gameState == 14))
            {
                g.setColor(0xa2603e);
                g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                // Only gameState 6 highlights; 14 draws plain circles.
                if (l == selected && maze.gameState == 6)
                {
                    g.setColor(0xf8ffea);
                    g.fillArc((maze.screenWidth / 2) + Trig.toPixels(x) - 15 - 3, maze.screenHeight / 2 - Trig.toPixels(y) - 15 - 3, 36, 36, 0, 360);
                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight / 2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                }
            }
            else if (maze.gameState == 26)
            {
                g.setClip (maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30);
                g.setColor(0xa2603e);
                g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                if (l == selected)
                {
                    g.setClip(maze.screenWidth / 2 + Trig.toPixels(x) - 15 - 3, maze.screenHeight/2 - Trig.toPixels(y) - 15 - 3, 30 + 6, 30 + 6);
                    g.setColor(0xf8ffea);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15 - 3, maze.screenHeight/2 - Trig.toPixels(y) - 15 - 3, 30 + 6, 30 + 6, 0, 360);

                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                }
                // With entry 1 selected, the area under the wheel shows one of two things. If
                // mazesPlayed has reached randomMazeLimit it shows a notice; otherwise it shows
                // played/limit and bestCount. A limit of -1 counts as no limit and shows texts[87]
                // in place of the number.
                if (selected == 1)
                {
                    if (maze.randomMazeLimit <= maze.mazesPlayed && maze.randomMazeLimit != -1)
                    {
                        g.setColor(0);
                        int flen = ScreenRenderer.fonts[1].wrapText(maze.texts[78].toCharArray(), 108).length;
                        int ht = 0;
                        // The box grows for text that wraps past two lines: with 4 lines and
                        // fontLineHeight 12, ht is 2*12+2 = 26 and the box is 66 tall.
                        if (flen > 2)
                        {
                            ht = (flen - 2 ) * maze.renderer.fontLineHeight + 2;
                        }
                        g.setClip(0, 80 - maze.renderer.fontLineHeight, 128, 40 + ht);
                        g.fillRect(0, 78, 128, 40 + ht);
                        ScreenRenderer.fonts[1].drawWrapped(g, maze.texts[78].toCharArray(), 10, 75, 108, 40, 17, 0, 5);
                    }
                    else
                    {
                        // Raises the centre caption so the two statistics lines fit beneath it.
                        wheelY = 15;
                        if (maze.randomMazeLimit != -1)
                        {
                            ScreenRenderer.fonts[1].drawText(g, maze.texts[20].toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 + 20, 3);
                            ScreenRenderer.fonts[1].drawText(g, (maze.mazesPlayed + "/ " + maze.randomMazeLimit).toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 + 20 + maze.renderer.fontLineHeight, 3);
                        }
                        else
                        {
                            ScreenRenderer.fonts[1].drawText(g, maze.texts[20].toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 + 20, 3);
                            ScreenRenderer.fonts[1].drawText(g, (maze.mazesPlayed + "/" + maze.texts[87]).toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 + 20 + maze.renderer.fontLineHeight, 3);
                        }
                        ScreenRenderer.fonts[1].drawText(g, (maze.texts[19] + " " +  maze.bestCount).toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 + 5, 3);
                    }
                }
            }
            else if (maze.gameState == 4)
            {
                // Numbered mode: label 0 is a blank circle while selected is below 4. Other labels
                // show their text with the first texts[30].length() characters cut off, so each
                // such label must be at least that long or substring throws.
                if (l == 0 && selected < 4)
                {
                    g.setClip (maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30);
                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);
                }
                else
                {
                    g.setClip (maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30);
                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);

                    ScreenRenderer.fonts[0].drawText(g, (labels[currentRow][l].substring(maze.texts[30].length())).toCharArray(), maze.screenWidth / 2 + Trig.toPixels(x) - 2, maze.screenHeight/2 - Trig.toPixels(y) - 2, 3);
                }
                // Highlights the selected label only if its entry is unlocked. Entry n reads index
                // n - 1 of levelLocked, levelRatings, levelBest and scoreThresholds. Entry 0 has
                // no such index and is always highlighted.
                if ((l == selected % labels[currentRow].length && selected > 0 && !maze.levelLocked[selected - 1]) || (selected == 0 && l == selected))
                {
                    g.setClip (maze.screenWidth / 2 + Trig.toPixels(x) - 15 - 3, maze.screenHeight/2 - Trig.toPixels(y) - 15 - 3, 30 + 6, 30 + 6);
                    g.setColor(0xf8ffea);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15 - 3, maze.screenHeight/2 - Trig.toPixels(y) - 15 - 3, 30 + 6, 30 + 6, 0, 360);

                    g.setColor(0xa2603e);
                    g.fillArc(maze.screenWidth / 2 + Trig.toPixels(x) - 15, maze.screenHeight/2 - Trig.toPixels(y) - 15, 30, 30, 0, 360);

                    if (l == 0 && selected < 4)
                    {
                        ScreenRenderer.fonts[0].drawText(g, maze.texts[12].toCharArray(), maze.screenWidth / 2 + Trig.toPixels(x) - 2 + 2, maze.screenHeight/2 - Trig.toPixels(y) - 2, 3);
                    }
                    else
                    {
                        ScreenRenderer.fonts[0].drawText(g, (labels[currentRow][l].substring(maze.texts[30].length())).toCharArray(), maze.screenWidth / 2 + Trig.toPixels(x) - 2, maze.screenHeight/2 - Trig.toPixels(y) - 2, 3);
                    }
                }

                // For a locked entry, covers the area below the wheel with a black box and the
                // texts[22] notice. The notice's $X$ token is replaced by that entry's score
                // threshold, and the box grows for extra lines as above.
                if (selected > 0 && maze.levelLocked[selected - 1])
                {
                    g.setColor(0);
                    int flen = ScreenRenderer.fonts[1].wrapText(maze.texts[22].toCharArray(), 108).length;
                    int ht = 0;
                    if (flen > 2)
                    {
                        ht = (flen - 2 ) * maze.renderer.fontLineHeight + 2;
                    }

                    g.setClip(0, 80 - maze.renderer.fontLineHeight, 128, 40 + ht);
                    g.fillRect(0, 78, 128, 40 + ht);
                    ScreenRenderer.fonts[1].drawWrapped(g, Storage.replaceToken(maze.texts[22], "$X$", "" + MazeCanvas.scoreThresholds[selected - 1]).toCharArray(), 10, 75, 108, 40, 17, 0, 5);
                }
                else if (selected > 0)
                {
                    // A rating of 0 shows the texts[77] notice instead of the best score and
                    // stars. Stars are centred on x 64 by moving half a spacing left per extra
                    // star: 3 stars with spacing 10 start at x 54.
                    int stars = maze.levelRatings[selected - 1];
                    if (stars != 0)
                    {
                        String bestText = maze.texts[19] + ": " + maze.levelBest[selected - 1];
                        wheelY = 5;
                        ScreenRenderer.fonts[1].drawText(g, bestText.toCharArray(), (maze.screenWidth >> 1), 85, 3);
                        maze.renderer.drawStars(g, stars, 64 - ((stars - 1) * (maze.renderer.starSpacing >> 1)), maze.screenHeight / 2 + 20);
                    }
                    else
                    {
                        wheelY = 5;
                        g.setColor(0x440000);
                        int flen = ScreenRenderer.fonts[1].wrapText(maze.texts[77].toCharArray(), 108).length;
                        int ht = 0;
                        if (flen > 2)
                        {
                            ht = (flen - 2 ) * maze.renderer.fontLineHeight + 2;
                        }

                        g.setClip(0, 80 - maze.renderer.fontLineHeight, 128, 40 + ht);
                        g.fillRect(0, 78, 128, 40 + ht);
                        ScreenRenderer.fonts[1].drawWrapped(g, maze.texts[77].toCharArray(), 10, 75, 108, 40, 17, 0, 5);
                    }
                }

                // Images 14 and 13 are pinned to the bottom-left and bottom-right corners, 5
                // pixels in from the side and 2 up from the bottom.
                int imw = maze.renderer.images[14].getWidth();
                int imh = maze.renderer.images[14].getHeight();
                g.setClip (5, 160 - imh - 2, imw, imh);
                g.drawImage(maze.renderer.images[14], 5, 160 - imh - 2, Graphics.TOP | Graphics.LEFT);

                imw = maze.renderer.images[13].getWidth();
                imh = maze.renderer.images[13].getHeight();
                g.setClip (128 - imw - 5, 160 - imh - 2, imw, imh);
                g.drawImage(maze.renderer.images[13], 128 - imw - 5, 160 - imh - 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // In gameState 4, entry 0 shows texts[12] as its caption; otherwise the caption is the
        // selected label, wrapped by row length. Anchor 65 equals Graphics.BASELINE |
        // Graphics.HCENTER.
        if ((selected == 0) && (maze.gameState == 4))
        {
            ScreenRenderer.fonts[0].drawText(g, maze.texts[12].toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 - wheelY, 65);
        }
        else
        {
            ScreenRenderer.fonts[0].drawText(g, labels[currentRow][selected % labels[currentRow].length].toCharArray(), maze.screenWidth / 2, maze.screenHeight / 2 - wheelY, 65);
        }

        // The top marker is not drawn in state 4
        if (maze.gameState != 4)
        {
            // The clip is reset because the circle branches leave it narrowed to the last circle
            // drawn.
            g.setClip (0, 0, maze.screenWidth, maze.screenHeight);
            g.drawImage(maze.renderer.images[6], maze.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Eases each label's angle and radius one step toward its target, then draws. Each step is a
     * third of the gap but at least 2, and a gap smaller than the step is closed exactly, so
     * values never overshoot. A -60 degree turn moves -20, -13, -9, -6, -4, then -2 four times,
     * arriving in 9 frames.
     */
    private void animateWheel (Graphics g)
    {
        boolean finished = true;
        int incrangle = 0;
        int incrsize = 0;

        for (int l = 0; l < labels[currentRow].length; l++)
        {
            int diff = targetAngles[currentRow][l] - currentAngles[currentRow][l];
            if (diff != 0)
            {
                finished = false;

                incrangle = Math.max(2, Math.abs(diff / 3));
                if (Math.abs(diff) < incrangle)
                {
                    currentAngles[currentRow][l] = targetAngles[currentRow][l];
                }
                else
                if (diff > 0)
                {
                    currentAngles[currentRow][l] = currentAngles[currentRow][l] + incrangle;
                }
                else
                if (diff < 0)
                {
                    currentAngles[currentRow][l] = currentAngles[currentRow][l] - incrangle;
                }
            }

            if ((diff = targetSizes[currentRow][l] - currentSizes[currentRow][l]) != 0)
            {
                finished = false;
                incrsize = Math.max(2, Math.abs(diff / 3));
                if (Math.abs(diff) < incrsize)
                {
                    currentSizes[currentRow][l] = targetSizes[currentRow][l];
                }
                else
                if (diff > 0)
                {
                    currentSizes[currentRow][l] = currentSizes[currentRow][l] + incrsize;
                }
                else
                if (diff < 0)
                {
                    currentSizes[currentRow][l] = currentSizes[currentRow][l] - incrsize;
                }
            }
        }

        drawWheel (g);

        // A panel still on screen is pushed toward screenHeight and drawn over the wheel. The
        // wheel does not count as settled until the panel is gone, so the state stays
        // STATE_ANIMATE until then.
        if (panelY < maze.screenHeight)
        {
            finished = false;
            targetPanelY = maze.screenHeight;
            if (listMode)
            {
                drawListPanel(g);
            }
            else
            {
                drawTextPanel(g);
            }
        }

        // On settling, both angle arrays are rewritten to standard slots with the selected label
        // at 270. Stepping lets targets drift below 0 or above 359; this reset brings them back
        // into range and makes current equal target, so the next step starts from rest.
        if (finished)
        {
            state = STATE_SELECT;
            listMode = false;
            for (int l = 0; l < labels[currentRow].length; l++)
            {
                currentAngles[currentRow][(l + selected) % labels[currentRow].length] = (270 + (l) * (360 / labels[currentRow].length)) % 360;
                targetAngles[currentRow][(l + selected) % labels[currentRow].length] = (270 + (l) * (360 / labels[currentRow].length)) % 360;
            }
        }
    }

    /**
     * Eases panel width, height, x and y one step each toward their targets, then draws the wheel
     * with the frame on top. Only width and height decide when the contents appear, so the title
     * and message show once the size settles even while the panel still slides. Position moves at
     * least 4 pixels a frame and size at least 2.
     */
    private void drawTextPanel(Graphics g)
    {
        boolean finished = true;
        int incrx = 0;
        int incry = 0;
        int incrmw = 0;
        int incrmh = 0;
        int diff;

        if ((diff = targetPanelWidth - panelWidth) != 0)
        {
            finished = false;
            incrmw = Math.max(2, Math.abs(diff / 3));
            if (Math.abs(diff) < incrmw)
            {
                panelWidth = targetPanelWidth;
            }
            else
            if (diff > 0)
            {
                panelWidth = panelWidth + incrmw;
            }
            else
            if (diff < 0)
            {
                panelWidth = panelWidth - incrmw;
            }
        }

        if ((diff = targetPanelHeight - panelHeight) != 0)
        {
            finished = false;
            incrmh = Math.max(2, Math.abs(diff / 3));
            if (Math.abs(diff) < incrmh)
            {
                panelHeight = targetPanelHeight;
            }
            else
            if (diff > 0)
            {
                panelHeight = panelHeight + incrmh;
            }
            else
            if (diff < 0)
            {
                panelHeight = panelHeight - incrmh;
            }
        }

        if ((diff = targetPanelX - panelX) != 0)
        {
            incrx = Math.max(4, Math.abs(diff / 3));
            if (Math.abs(diff) < incrx)
            {
                panelX = targetPanelX;
            }
            else
            if (diff > 0)
            {
                panelX = panelX + incrx;
            }
            else
            if (diff < 0)
            {
                panelX = panelX - incrx;
            }
        }

        if ((diff = targetPanelY - panelY) != 0)
        {
            incry = Math.max(4, Math.abs(diff / 3));
            if (Math.abs(diff) < incry)
            {
                panelY = targetPanelY;
            }
            else
            if (diff > 0)
            {
                panelY = panelY + incry;
            }
            else
            if (diff < 0)
            {
                panelY = panelY - incry;
            }
        }

        drawWheel(g);
        maze.renderer.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
        if (finished)
        {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0x000000);
            g.fillRoundRect(panelX + 6, panelY + 6, panelWidth - 12, ScreenRenderer.fonts[0].ascent + 4, 10, 10);

            ScreenRenderer.fonts[0].drawText(g, title.toCharArray(), panelX + panelWidth / 2, panelY + 7, 17);
            // The wrap width subtracts the margins and image 13's width, so text stays clear of
            // the icon column at the right.
            ScreenRenderer.fonts[1].drawWrapped(g, message.toCharArray(), panelX + 10, panelY + 12 + ScreenRenderer.fonts[0].ascent, panelWidth - 12 - 6 - 10 - maze.renderer.images[13].getWidth(), panelHeight, 17, textScroll, 4);

            // Arrows and icon are skipped while the wheel animates, so a panel being dismissed
            // shows only its text.
            if (state != STATE_ANIMATE)
            {
                if (textScroll != 0)
                {
                    int imw = maze.renderer.images[11].getWidth();
                    // Icon x positions are measured from targetPanelWidth, not from panelX.
                    g.setClip(targetPanelWidth - imw, panelY + 12 + ScreenRenderer.fonts[0].ascent, imw, maze.renderer.images[11].getHeight());
                    g.drawImage(maze.renderer.images[12], targetPanelWidth - imw, panelY + 12 + ScreenRenderer.fonts[0].ascent, Graphics.TOP | Graphics.LEFT);
                }

                // The down arrow shows while lines remain past the four starting at textScroll:
                // with visibleLines 6 it shows for textScroll 0 to 2.
                if ((textScroll + 4) <= visibleLines)
                {
                    int imw = maze.renderer.images[11].getWidth();
                    int imh = maze.renderer.images[11].getHeight();
                    g.setClip(targetPanelWidth - imw, 160 - 3 * maze.renderer.images[13].getHeight(), imw, imh);
                    g.drawImage(maze.renderer.images[11], targetPanelWidth - imw, 160 - 3 * maze.renderer.images[13].getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                int imw = maze.renderer.images[13].getWidth();
                int imh = maze.renderer.images[13].getHeight();

                g.setClip(targetPanelWidth - imw, 160 - imh - 8, imw, imh);
                g.drawImage(maze.renderer.images[13], targetPanelWidth - imw, 160 - imh - 8, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Panel with the score summary and a scrollable list of entries
    private void drawListPanel (Graphics g)
    {
        // Uses the same easing as drawTextPanel. Once the size settles it draws the title, then
        // totalScore with one star, then earnedPoints. Outside animation it adds the scrollable
        // list with its arrows.
        boolean finished = true;
        int incrx = 0;
        int incry = 0;
        int incrmw = 0;
        int incrmh = 0;
        int diff;

        if ((diff = targetPanelWidth - panelWidth) != 0)
        {
            finished = false;
            incrmw = Math.max(2, Math.abs(diff / 3));
            if (Math.abs(diff) < incrmw)
            {
                panelWidth = targetPanelWidth;
            }
            else
            if (diff > 0)
            {
                panelWidth = panelWidth + incrmw;
            }
            else
            if (diff < 0)
            {
                panelWidth = panelWidth - incrmw;
            }
        }

        if ((diff = targetPanelHeight - panelHeight) != 0)
        {
            finished = false;
            incrmh = Math.max(2, Math.abs(diff / 3));
            if (Math.abs(diff) < incrmh)
            {
                panelHeight = targetPanelHeight;
            }
            else
            if (diff > 0)
            {
                panelHeight = panelHeight + incrmh;
            }
            else
            if (diff < 0)
            {
                panelHeight = panelHeight - incrmh;
            }
        }

        if ((diff = targetPanelX - panelX) != 0)
        {
            incrx = Math.max(4, Math.abs(diff / 3));
            if (Math.abs(diff) < incrx)
            {
                panelX = targetPanelX;
            }
            else
            if (diff > 0)
            {
                panelX = panelX + incrx;
            }
            else
            if (diff < 0)
            {
                panelX = panelX - incrx;
            }
        }

        if ((diff = targetPanelY - panelY) != 0)
        {
            incry = Math.max(4, Math.abs(diff / 3));
            if (Math.abs(diff) < incry)
            {
                panelY = targetPanelY;
            }
            else
            if (diff > 0)
            {
                panelY = panelY + incry;
            }
            else
            if (diff < 0)
            {
                panelY = panelY - incry;
            }
        }

        drawWheel(g);
        maze.renderer.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
        if (finished)
        {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0x000000);
            g.fillRoundRect(panelX + 6, panelY + 6, panelWidth - 12, ScreenRenderer.fonts[0].ascent + 4, 10, 10);
            ScreenRenderer.fonts[0].drawText(g, title.toCharArray(), panelX + panelWidth / 2, panelY + 7, 17);

            ScreenRenderer.fonts[1].drawText(g, ("" + maze.totalScore).toCharArray(), 60, panelY + 4 + (2 * maze.renderer.fontLineHeight), 24);
            maze.renderer.drawStars(g, 1, 68, panelY + 8 + (2 * maze.renderer.fontLineHeight));
            ScreenRenderer.fonts[1].drawText(g, (maze.texts[6] + ": " + maze.earnedPoints).toCharArray(), 64, panelY + 8 + (3 * maze.renderer.fontLineHeight), 17);

            if (state != STATE_ANIMATE)
            {
                int imw = 0;
                int imh = 0;

                // Draw list here
                g.setClip (8, 53, 113, 97);
                g.setColor(0xffffff);
                g.drawRect(8, 61, 112, 83);
                // Each entry takes two line heights. os is the height the entry just drawn needed
                // beyond two lines, and it shifts only the next entry. vl drops by one for each
                // such tall entry, and because the loop bound is re-read on every pass, tall
                // entries cut how many entries are drawn.
                int os = 0;
                int le = 0;
                int vl = visibleLines;

                for (int i = textScroll; i < (vl + textScroll); i ++)
                {
                    // Entry i uses text texts[56 + i] and the value achievementPoints[i].
                    le = ScreenRenderer.fonts[1].wrapText(maze.texts[56 + i].toCharArray(), 72).length;
                    ScreenRenderer.fonts[1].drawWrapped(g, maze.texts[56 + i].toCharArray(), 10, 53 + (2 * (i - textScroll) * maze.renderer.fontLineHeight) + 2 + os, 72, maze.renderer.fontLineHeight * 3, 20, 0, le);
                    ScreenRenderer.fonts[1].drawText(g, (MazeCanvas.achievementPoints[i] + "").toCharArray(), 118, 53 + (2 * (i - textScroll) * maze.renderer.fontLineHeight) + maze.renderer.fontLineHeight - 2 + os, 24);
                    if (le > 2)
                    {
                        os = (le - 2 ) * maze.renderer.fontLineHeight + 2;
                        vl --;
                    }
                    else
                    {
                        os = 0;
                    }
                    // Pending entries get images[8] beside each of their wrapped lines, drawn
                    // under a taller clip.
                    if (maze.achievementPending[i])
                    {
                        g.setClip (8, 53, 112, 106);
                        for (int j = 1; j <= le; j ++)
                        {
                            g.drawImage(maze.renderer.images[8], 10, 53 + (2 * (i - textScroll) + j) * maze.renderer.fontLineHeight - 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                imw = maze.renderer.images[13].getWidth();
                imh = maze.renderer.images[13].getHeight();
                g.setClip (128 - 2 * imw, 160 - imh - 4, imw, imh);
                g.drawImage(maze.renderer.images[13], 128 - 2 * imw, 160 - imh - 4, Graphics.TOP | Graphics.LEFT);
                if (textScroll > 0)
                {
                    int arrowWidth = maze.renderer.images[11].getWidth();
                    g.setClip (64 - arrowWidth, 160 - imh - 4, arrowWidth, maze.renderer.images[11].getHeight());
                    g.drawImage(maze.renderer.images[12], 64 - arrowWidth, 160 - imh - 4, Graphics.TOP | Graphics.LEFT);
                }
                // With visibleLines 4, the down arrow shows for textScroll 0 to 15.
                if (textScroll < (20 - visibleLines))
                {
                    int arrowWidth = maze.renderer.images[11].getWidth();
                    g.setClip (64 + arrowWidth, 160 - imh - 4, arrowWidth, maze.renderer.images[11].getHeight());
                    g.drawImage(maze.renderer.images[11], 64 + arrowWidth, 160 - imh - 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the wheel with a 70-pixel frame along the bottom. The frame holds title texts[15] and
     * line texts[16], with texts[1] and texts[2] at the bottom-left and bottom-right corners.
     */
    private void drawExitPrompt (Graphics g)
    {
        drawWheel(g);

        maze.renderer.drawFrame(g, 0, maze.screenHeight - 70, maze.screenWidth, 70);
        g.setClip(0, maze.screenHeight - 70, maze.screenWidth, 70);

        g.setColor(0x000000);
        g.fillRoundRect(6, maze.screenHeight - 70 + 6, maze.screenWidth - 12, ScreenRenderer.fonts[0].ascent + 4, 10, 10);

        ScreenRenderer.fonts[0].drawText(g, maze.texts[15].toCharArray(), maze.screenWidth / 2, maze.screenHeight - 70 + 7, 17);
        ScreenRenderer.fonts[1].drawText(g, maze.texts[16].toCharArray(), maze.screenWidth / 2, maze.screenHeight - 40 + 7, 17);
        ScreenRenderer.fonts[0].drawText(g, maze.texts[1].toCharArray(), 6, maze.screenHeight - 6, 68);
        ScreenRenderer.fonts[0].drawText(g, maze.texts[2].toCharArray(), maze.screenWidth - 6, maze.screenHeight - 6, 72);
    }

    /**
     * Same layout as drawExitPrompt, with title texts[89] and texts[92] wrapped across the screen
     * width less 10. The corner texts sit 4 pixels from the bottom.
     */
    private void drawResetPrompt (Graphics g)
    {
        drawWheel(g);

        maze.renderer.drawFrame(g, 0, maze.screenHeight - 70, maze.screenWidth, 80);
        g.setClip(0, maze.screenHeight - 70, maze.screenWidth, 70);

        g.setColor(0x000000);
        g.fillRoundRect(6, maze.screenHeight - 70 + 6, maze.screenWidth - 12, ScreenRenderer.fonts[0].ascent + 4, 10, 10);

        ScreenRenderer.fonts[0].drawText(g, maze.texts[89].toCharArray(), maze.screenWidth / 2, maze.screenHeight - 70 + 7, 17);
        ScreenRenderer.fonts[1].drawWrapped(g, maze.texts[92].toCharArray(), 5, maze.screenHeight - 50, maze.screenWidth - 10, maze.renderer.fontLineHeight, 17, 0, 2);
        ScreenRenderer.fonts[0].drawText(g, maze.texts[1].toCharArray(), 6, maze.screenHeight - 4, 68);
        ScreenRenderer.fonts[0].drawText(g, maze.texts[2].toCharArray(), maze.screenWidth - 6, maze.screenHeight - 4, 72);
    }
}
