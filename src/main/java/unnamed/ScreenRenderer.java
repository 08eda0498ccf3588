/*
 * Draws every screen of a maze game onto a 128x160 J2ME Graphics area, using sprites, images and
 * bitmap fonts cached in arrays by loadResource and dropped by unloadResource. The maze walls are
 * drawn once into a 120x120 off-screen image by renderBuffer. startNewGame and restartLevel call
 * it after resetting the MazeCanvas counters, rotation and movers. drawGameScreen then copies that
 * image to (4,20) each frame and draws items and movers over it. Other screens are built from
 * drawPanel and drawFrame with strings taken by index from canvas.texts. Resources must be loaded
 * before the draw methods that use them, and font 0 must be loaded before font 1.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: ScreenRenderer</p>
 * <p>Description: This class handles the rendering of the game screens</p>
 * <p>The maze is drawn into an off-screen buffer, which is rebuilt when a new game or level starts</p>
 */
public final class ScreenRenderer
{
    /**
     * Source of the maze, counters, rotation, movers, items, texts and menu that every draw method
     * reads; startNewGame and restartLevel also write into it.
     */
    private MazeCanvas canvas;
    //Text ids of each level's title and intro
    public final static int[] levelTitleIds = {33, 35, 37, 39, 41, 43, 33, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    /**
     * Both tables have 20 entries, one per level index, and each value is an index into
     * canvas.texts; several levels share an entry, for example indices 0 and 6 of levelTitleIds
     * both hold 33.
     */
    public final static int[] levelIntroIds = {34, 36, 38, 40, 42, 44, 34, 46, 34, 47, 48, 34, 49, 50, 51, 52, 34, 53, 54, 55};

    //Variables used by rendering routines
    public Sprite[] sprites = new Sprite[4];
    /**
     * Set from frame 0 of the star sprite when sprite 3 loads, and 0 until then; drawStars steps
     * each star by it and drawResultScreen uses half of it to centre the row.
     */
    public int starSpacing;
    /**
     * Slots are indexed by the id given to loadResource; ids 2 and 11 each fill two slots (2 and
     * 3, 11 and 12).
     */
    public Image[] images = new Image[15];
    /**
     * Static, so one font table is shared by every ScreenRenderer; slot 1 holds the same object as
     * slot 0 once loaded.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];
    /**
     * Ascent plus descent of font 0, set when font 0 loads; panel headers, soft-key rows and menu
     * spacing all derive their y positions from it.
     */
    public int fontLineHeight;
    /**
     * 120x120 maze image, null until startNewGame or restartLevel creates it; renderBuffer and
     * drawGameScreen both need it non-null.
     */
    private Image buffer;

    /**
     * Reads the byte-based resources (sprites and fonts); PNG images go through the static
     * ResourceLoader.loadImage instead.
     */
    public ResourceLoader loader = null;

    /**
     * 0 shows the full game view, 1 and 2 draw images[2] or images[3] over the maze area, and any
     * other value draws only the HUD text.
     */
    public byte popupState = 0;

    /**
     * Stores the canvas and creates the loader; nothing is loaded here, so loadResource calls must
     * follow before any drawing.
     */
    public ScreenRenderer(MazeCanvas canvasRef)
    {
        //Fetch canvas reference
        canvas = canvasRef;
        loader = new ResourceLoader();
    }

    /**
     * resourceType picks the cache: 0 sprites, 1 images, 2 fonts, 3 sounds. id indexes that cache
     * directly, so it must be within the array bounds (below 4, 15 or 2); a negative or larger id
     * throws ArrayIndexOutOfBoundsException at the already-loaded check. When a slot is already
     * filled, id becomes -1, so calling twice loads once.
     */
    public final void loadResource(byte id, byte resourceType)
    {
        if (resourceType == 0)
        {
            //Sprites
            if (sprites[id] != null)
            {
                // Rewriting id to -1 routes the switch to the no-op case, keeping the object
                // already in the slot.
                id = -1; //Resource already loaded!
            }
            switch (id)
            {
                case -1: //Dont load again
                    break;
                case 0:
                sprites[id] = new Sprite(loader.loadBytes("bolas_menu.lqa"));
                break;
                case 1:
                sprites[id] = new Sprite(loader.loadBytes("balls.lqa"));
                break;
                case 2:
                sprites[id] = new Sprite(loader.loadBytes("fondo.lqa"));
                break;
                case 3:
                sprites[id] = new Sprite(loader.loadBytes("star.lqa"));
                // Spacing is read only here, so reloading sprite 3 after unloading it refreshes
                // starSpacing.
                starSpacing = sprites[id].getFrameSpacing(0);
                break;
                default: //Unknown! do nothing!
            }
        }
        else if (resourceType == 1)
        {
            //Images
            if (images[id] != null)
            {
                id = -1; //Resource already loaded!
            }
            switch (id)
            {
                case -1: //Dont load again
                    break;
                case 0:
                images[id] = ResourceLoader.loadImage("splash.png");
                break;
                case 1:
                images[id] = ResourceLoader.loadImage("cover.png");
                break;
                case 2:
                // Only images[2] is tested for the already-loaded check, yet both arrow images are
                // (re)loaded together; popupState 1 and 2 use them.
                images[2] = ResourceLoader.loadImage("flecha1.png");
                images[3] = ResourceLoader.loadImage("flecha2.png");
                break;
                case 4:
                images[id] = ResourceLoader.loadImage("tile_popup.png");
                break;
                case 5:
                images[id] = ResourceLoader.loadImage("menuback.png");
                break;
                case 6:
                images[id] = ResourceLoader.loadImage("title.png");
                break;
                case 7:
                images[id] = ResourceLoader.loadImage("tile.png");
                break;
                case 8:
                images[id] = ResourceLoader.loadImage("alfa.png");
                break;
                case 9:
                images[id] = ResourceLoader.loadImage("endGame.png");
                break;
                case 10:
                images[id] = ResourceLoader.loadImage("pieye.png");
                break;
                case 11:
                // Slots 11 and 12 are filled as a pair under id 11.
                images[11] = ResourceLoader.loadImage("flechaAbajo.png");
                images[12] = ResourceLoader.loadImage("flechaArriba.png");
                break;
                case 13:
                images[13] = ResourceLoader.loadImage("back.png");
                break;
                case 14:
                images[14] = ResourceLoader.loadImage("ok.png");
                break;
                default:
                    // Ids with no case, including 3 and 12, which are filled only as part of a
                    // pair, print a message instead of throwing.
                    System.out.println("ERRROR: Can't load PNG resource number " + id);
            }
        }
        else if (resourceType == 2)
        {
            //Fonts
            if (fonts[id] != null)
            {
                id = -1; //Resource already loaded!
            }
            switch (id)
            {
                case -1: //Dont load again
                    break;
                case 0:
                {
                    fonts[id] = new BitmapFont(loader.loadBytes("fontSmall.ssf"), null);
                    // fontLineHeight depends on this font, so every layout that uses it is only
                    // correct after font 0 is loaded.
                    fontLineHeight = fonts[id].ascent + fonts[0].descent;
                    fonts[id].setText("0:00:0".toCharArray());
                }
                break;
                case 1:
                //Second font shares the first one
                fonts[1] = fonts[0];
                break;
                default: //Do nothing
            }
        }
        else if (resourceType == 3)
        {
            //Sounds
            switch (id)
            {
                case 0:
                {
                    String[] soundNames =
                    {
                        canvas.texts[4], canvas.texts[13],
                        canvas.texts[88], canvas.texts[15]
                    };
                }
                default: //Do nothing
            }
        }
    }

    /**
     * Clears one slot so the object can be collected; resourceType 3 and other values do nothing.
     * Unloading font 0 leaves slot 1 still pointing at the old font, and unloading either font
     * leaves fontLineHeight unchanged.
     */
    public final void unloadResource(byte id, byte resourceType)
    {
        if (resourceType == 0)
        {
            sprites[id] = null;
        }
        else if (resourceType == 1)
        {
            images[id] = null;
        }
        else if (resourceType == 2)
        {
            fonts[id] = null;
        }
    }

    public final void startNewGame() throws IOException
    {
        // A new 120x120 image each game gives 12x12 cells of 10 px, matching the loops in
        // renderBuffer.
        buffer = Image.createImage(120, 120);    

        // Walls are reset before generateMaze runs, so the new maze starts from the canvas's reset
        // wall layout.
        canvas.resetWalls();
        canvas.generateMaze();
        //Reset rotation
        canvas.rotation = 0;
        canvas.solvedCount = 0;
        //Reset movers
        canvas.itemCount = 0;
        // Exactly two movers are placed. Index 1 and 2 are pixel positions inside the maze and 3
        // and 4 are cell coordinates: mover 0 sits at cell (0,0), pixel (5,5), and mover 1 at cell
        // (11,11), pixel 11*10+5 = 115.
        canvas.moverCount = 2;
        canvas.movers[0][0] = 3;
        canvas.movers[0][3] = 0;
        canvas.movers[0][4] = 0;
        canvas.movers[0][1] = 5;
        canvas.movers[0][2] = 5;
        canvas.moverState[0] = 0;
        canvas.movers[1][0] = 3;
        canvas.movers[1][3] = 11;
        canvas.movers[1][4] = 11;
        canvas.movers[1][1] = 115;
        canvas.movers[1][2] = 115;
        canvas.moverState[1] = 0;
        // Drawn after rotation is reset to 0 so the border colours match rotation 0; moves is
        // cleared last.
        renderBuffer();
        canvas.moves = 0;
    }

    /**
     * Rebuilds the current level from canvas.loadLevel(levelIndex) instead of generating a maze;
     * unlike startNewGame, no movers are placed here and itemCount is not touched.
     */
    public final void restartLevel() throws IOException
    {
        buffer = Image.createImage(120, 120);
        canvas.resetWalls();
        //Reset counters and rotation
        canvas.moverCount = 0;
        canvas.solvedCount = 0;
        canvas.rotation = 0;
        //Load level
        canvas.loadLevel(canvas.levelIndex);
        renderBuffer();
        canvas.moves = 0;
    }

    /**
     * Draws in three layers onto the buffer: tiled background, walls, then a coloured border. Each
     * wall is tested by flag per cell: 1 draws the top edge, 8 the left edge and 4 the bottom
     * edge, all within the cell's 10x10 square. The right edge of a cell is only drawn as the left
     * edge of its neighbour.
     */
    public final void renderBuffer() //a maze map
    {
        //Draw maze
        Graphics gr = buffer.getGraphics();
        //Draw border
        gr.setColor(0x000000);
        // Black fill under everything; the fill rectangle is larger than the 120x120 image, so it
        // covers all of it.
        gr.fillRect(0, 0, 128, 160);
        //Draw background
        tileBackground(gr, 120, 120);
        //Draw each of the walls
        setFullClip(gr);
        // First pass draws top walls in black.
        for (int x = 0; x < 12; x++)
        {
            for (int y = 0; y < 12; y++)
            {
                gr.setColor(0x0);
                if (canvas.hasWall(x, y, (byte) 1))
                {
                    gr.drawLine(0 + x * 10, 0 + y * 10, 9 + x * 10, 0 + y * 10);
                }
            }
        }
        // Second pass runs after every top wall is drawn, so left and bottom walls overdraw shared
        // corner pixels; for cell (0,0) the pixel (0,0) ends in this pass's colour.
        for (int x = 0; x < 12; x++)
        {
            for (int y = 0; y < 12; y++)
            {
                gr.setColor(0xb7a388);
                //Draw vertical and bottom walls
                if (canvas.hasWall(x, y, (byte) 8))
                {
                    gr.drawLine(0 + x * 10, 0 + y * 10, 0 + x * 10, 9 + y * 10);
                }
                if (canvas.hasWall(x, y, (byte) 4))
                {
                    gr.drawLine(0 + x * 10, 9 + y * 10, 9 + x * 10, 9 + y * 10);
                }
            }
        }
        //Draw border according to rotation
        switch (canvas.rotation)
        {
            case 0:
                gr.setColor(0x00ff00); //top
                gr.drawLine(0, 0, 119, 0);
                gr.setColor(0xff0000); //right
                gr.drawLine(119, 0, 119, 119);
                gr.setColor(0xffff00); //bottom
                gr.drawLine(119, 119, 0, 119);
                gr.setColor(0xffffff); //left
                gr.drawLine(0, 119, 0, 0);
                break;
            case 1:
                gr.setColor(0xffffff); //top
                gr.drawLine(0, 0, 119, 0);
                gr.setColor(0x00ff00); //right
                gr.drawLine(119, 0, 119, 119);
                gr.setColor(0xff0000); //bottom
                gr.drawLine(119, 119, 0, 119);
                gr.setColor(0xffff00); //left
                gr.drawLine(0, 119, 0, 0);
                break;
            case 2:
                gr.setColor(0xffff00); //top
                gr.drawLine(0, 0, 119, 0);
                gr.setColor(0xffffff); //right
                gr.drawLine(119, 0, 119, 119);
                gr.setColor(0x00ff00); //bottom
                gr.drawLine(119, 119, 0, 119);
                gr.setColor(0xff0000); //left
                gr.drawLine(0, 119, 0, 0);
                break;
            case 3:
                gr.setColor(0xff0000); //top
                gr.drawLine(0, 0, 119, 0);
                gr.setColor(0xffff00); //right
                gr.drawLine(119, 0, 119, 119);
                gr.setColor(0xffffff); //bottom
                gr.drawLine(119, 119, 0, 119);
                gr.setColor(0x00ff00); //left
                gr.drawLine(0, 119, 0, 0);
                break;
            default:
                break; //shouldnt happen
        }
    }

    //rendering of the different pages on the application

    //Draws the screen of a failed level
    public final void drawFailScreen(Graphics g)
    {
        // Panel with no title covering the whole screen; two soft-key labels sit at the bottom
        // corners, with y = 152 - fontLineHeight so the text ends at 152.
        drawPanel(g, null, canvas.texts[23], 0, 0, 128, 160);
        fonts[1].drawText(g, canvas.texts[31].toCharArray(), 8, 152 - fontLineHeight, Graphics.LEFT | Graphics.TOP);
        fonts[1].drawText(g, canvas.texts[90].toCharArray(), 120, 152 - fontLineHeight,
                          Graphics.RIGHT | Graphics.TOP);
    }

    //Draws the screen shown after the last level
    public final void drawFinalScreen(Graphics gr)
    {
        // Clip and background are reset first because the final panel is drawn on top of whatever
        // the previous frame left.
        setFullClip(gr);
        fillGrayBackground(gr);
        drawPanel(gr, canvas.texts[84], canvas.texts[25],
                  0, 0, 128, 160);
    }

    //Draws in game environment
    public final void drawGameScreen(Graphics gr)
    {
        //Restore clip area
        setFullClip(gr);
        // Only state 0 clears the screen; states 1 and 2 draw the arrow image over the existing
        // frame.
        switch (popupState)
        {
            case 0:
            {
                //Clear area
                gr.setClip(0, 0, 128, 160);
                gr.setColor(5125927);
                gr.fillRect(0, 0, 128, 160);
                //Draw maze
                gr.setClip(4, 20, 120, 120);
                gr.drawImage(buffer, 4, 20, Graphics.LEFT | Graphics.TOP);
                //Draw items
                this.drawItems(gr, 20);
                //Draw movers
                this.drawMovers(gr, 20);

                //Number of moves
                fonts[1].drawText(gr,
                        (canvas.texts[91] + ": " + canvas.moves).toCharArray(),
                        126, 2, Graphics.RIGHT | Graphics.TOP);
                break;
            }
            case 1:
                //Left arrow
                gr.setClip(4, 20, 120, 120);
                // Arrow image drawn at the maze origin, inside the same clip as the maze.
                gr.drawImage(images[2], 4, 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                //Right arrow
                gr.setClip(4, 20, 120, 120);
                gr.drawImage(images[3], 4, 20, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break; //do nothing!
        }

        // HUD for levels
        if (canvas.gameState == 23)
        {
            fonts[1].drawText(gr,
                    (canvas.texts[30] + ": " + (canvas.levelIndex + 1)).toCharArray(),
                    2, 2, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            fonts[1].drawText(gr,
                    canvas.texts[45].toCharArray(), 2, 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Bottom-right label sits one pixel above the bottom edge, using the font's ascent.
        fonts[1].drawText(gr,
                canvas.texts[90].toCharArray(), 126, 160 - fonts[1].ascent - 1,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * moverState picks how each of the first moverCount movers is drawn with sprites[1]. Frame
     * movers[i][0] is used with time 0 for a still image, or with the current time for animation.
     * States 2 and 3 use frames offset by 7 and 14 for a short time window after moverTimer.
     * States 4 and 5 add frame 21 on top. Positions are the mover's pixel point + 4 for the maze's
     * left edge, minus 5 in each axis.
     */
    private void drawMovers(Graphics gr, int yOfs)
    {
        //For each mover..
        for (int i = 0; i < canvas.moverCount; i++)
        {
            //We need to know what kind of mover to paint..
            switch (canvas.moverState[i])
            {
                case 0:
                {
                    sprites[1].draw(gr, canvas.movers[i][0], 0,
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, false);
                    break;
                }
                case 1:
                {
                    sprites[1].draw(gr, canvas.movers[i][0], System.currentTimeMillis(),
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, true);
                    break;
                }
                case 2:
                {
                    // Drawn only while moverTimer is later than 700 ms ago; if the timer was set
                    // 300 ms ago, the time passed is -300, and after 700 ms the mover is no longer
                    // drawn.
                    if (canvas.moverTimer[i] > System.currentTimeMillis() - 700)
                    {
                        sprites[1].draw(gr, canvas.movers[i][0] + 7, canvas.moverTimer[i] -
                                          System.currentTimeMillis(),
                                          canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, false);
                    }
                    break;
                }
                case 3:
                {
                    // Same window as state 2 but 720 ms long and with frames offset by 14.
                    if (canvas.moverTimer[i] > System.currentTimeMillis() - 720)
                    {
                        sprites[1].draw(gr,
                                          canvas.movers[i][0] + 14, canvas.moverTimer[i] - System.currentTimeMillis(),
                                          canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, false);
                    }
                    break;
                }
                // Mover frame and frame 21 are both animated from the current time at the same
                // point.
                case 4:
                {
                    sprites[1].draw(gr, canvas.movers[i][0], System.currentTimeMillis(),
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, true);
                    sprites[1].draw(gr, 21, System.currentTimeMillis(),
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, true);
                    break;
                }
                case 5:
                {
                    sprites[1].draw(gr, canvas.movers[i][0], 0,
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, false);
                    sprites[1].draw(gr, 21, System.currentTimeMillis(),
                                      canvas.movers[i][1] + 4 - 5, canvas.movers[i][2] + yOfs - 5, false);
                    break;
                }
                default:
                {
                    break; //do nothing
                }
            }
        }
    }

    /**
     * Each item row holds type at 0, a flag at 1, a state at 2 and cell column and row at 3 and 4.
     * Types 9 to 12 map to itemID 0, 1, 3 and 2, which is added to a base frame chosen from state,
     * rotation and flag. Types 7, 8 and 13 are drawn with fixed frames, and other types draw
     * nothing.
     */
    private void drawItems(Graphics gr, int yOfs)
    {
        //Cycle through each item..
        for (int i = 0; i < canvas.itemCount; i++)
        {
            //Decide wich item to paint
            int itemID = 0;
            int itemOfs = 0;
            if ((canvas.items[i][0] >= 9) &&
                (canvas.items[i][0] <= 12))
            {
                switch (canvas.items[i][0])
                {
                    case 9:
                    {
                        itemID = 0;
                        break;
                    }
                    case 10:
                    {
                        itemID = 1;
                        break;
                    }
                    case 11:
                    {
                        itemID = 3;
                        break;
                    }
                    case 12:
                    {
                        itemID = 2;
                        break;
                    }
                    default:
                    {
                        break; //Shouldnt happen
                    }
                }
                //Choose what graphic type to use (based on item ID and state)
                if ((canvas.items[i][2] == 30) &&
                    (canvas.items[i][0] != 9))
                {
                    itemOfs = 30;
                }
                else
                {
                    // Rotations 0 and 2 and rotations 1 and 3 swap the bases chosen by the flag.
                    // For example, type 10 (itemID 1) with flag 0 gives 22+1 = 23 at rotation 0
                    // and 26+1 = 27 at rotation 1.
                    switch (canvas.rotation)
                    {
                        case 0:
                        case 2:
                        {
                            if (canvas.items[i][1] == 0)
                            {
                                if ((canvas.items[i][2] == 30) && (canvas.items[i][0] == 9))
                                {
                                    itemOfs = 34;
                                }
                                else
                                {
                                    itemOfs = 22;
                                }
                            }
                            else
                            {
                                if ((canvas.items[i][2] == 30) && (canvas.items[i][0] == 9))
                                {
                                    itemOfs = 30;
                                }
                                else
                                {
                                    itemOfs = 26;
                                }
                            }
                            break;
                        }
                        case 1:
                        case 3:
                        {
                            if (canvas.items[i][1] == 0)
                            {
                                if ((canvas.items[i][2] == 30) && (canvas.items[i][0] == 9))
                                {
                                    itemOfs = 30;
                                }
                                else
                                {
                                    itemOfs = 26;
                                }
                            }
                            else
                            {
                                if ((canvas.items[i][2] == 30) && (canvas.items[i][0] == 9))
                                {
                                    itemOfs = 34;
                                }
                                else
                                {
                                    itemOfs = 22;
                                }
                            }
                            break;
                        }
                        default:
                        {
                            break; //do nothing
                        }
                    }
                }
                //Paint item!
                //Get pixel coordinates
                int x = 4 + (canvas.items[i][3] * 10);
                // x and y give the cell's top-left pixel: column*10 plus the maze's 4 px left
                // edge, and row*10 plus yOfs. Cell (2,3) with yOfs 20 lands at (24,50).
                int y = yOfs + (canvas.items[i][4]) * 10;
                // States 30 and 34 skip this block and are handled by the two branches after it.
                if ((canvas.items[i][2] != 30) &&
                    (canvas.items[i][2] != 34))
                {
                    // Type 9 in state 0 uses frame 41 or 42, chosen from the flag, with the choice
                    // inverted between rotations 0/2 and 1/3.
                    if ((itemID == 0) && (canvas.items[i][2] == 0))
                    {
                        if ((canvas.rotation != 2) && (canvas.rotation != 0))
                        {
                            if (canvas.items[i][1] == 1)
                            {
                                sprites[1].draw(gr, 42, canvas.itemTimer[i] - System.currentTimeMillis(), x,
                                                  y, false);
                            }
                            else
                            {
                                sprites[1].draw(gr, 41, canvas.itemTimer[i] - System.currentTimeMillis(), x,
                                                  y, false);
                            }
                        }
                        else
                        {
                            if (canvas.items[i][1] == 1)
                            {
                                sprites[1].draw(gr, 41, canvas.itemTimer[i] - System.currentTimeMillis(), x,
                                                  y, false);
                            }
                            else
                            {
                                sprites[1].draw(gr, 42, canvas.itemTimer[i] - System.currentTimeMillis(), x,
                                                  y, false);
                            }
                        }
                    }
                    else if (itemID == 3)
                    {
                        // Type 11 (itemID 3) animates continuously from the current time.
                        sprites[1].draw(gr, itemOfs + itemID, System.currentTimeMillis(), x, y, true);
                    }
                    else if ((canvas.items[i][2] != 1) &&
                             (canvas.items[i][0] != 9))
                    {
                        //Simply paint, no update
                        sprites[1].draw(gr, itemOfs + itemID, canvas.itemTimer[i] -
                                                    System.currentTimeMillis(), x, y, false);
                    }
                    else if ((canvas.rotation != 2) && (canvas.rotation != 0))
                    {
                        sprites[1].draw(gr, 45, System.currentTimeMillis(), x, y, true);
                    }
                    else
                    {
                        sprites[1].draw(gr, 44, System.currentTimeMillis(), x, y, true);
                    }
                }
                else if ((itemID == 3) && (canvas.itemTimer[i] < canvas.frameElapsed))
                {
                    if ((canvas.rotation != 2) && (canvas.rotation != 0))
                    {
                        sprites[1].draw(gr, 35, System.currentTimeMillis(), x, y, false);
                    }
                    else
                    {
                        sprites[1].draw(gr, 36, System.currentTimeMillis(), x, y, false);
                    }
                }
                else
                {
                    //Simply paint, no update
                    sprites[1].draw(gr, itemOfs + itemID, canvas.itemTimer[i] -
                                                System.currentTimeMillis(), x, y, false);
                }
            }
            else
            {
                //Get pixel coordinates
                int x = 4 + (canvas.items[i][3] * 10);
                int y = yOfs + (canvas.items[i][4]) * 10;
                // Pixel position is computed the same way as above; only types 7, 8 and 13 are
                // drawn here.
                switch (canvas.items[i][0])
                {
                    case 7:
                    {
                        // Type 7 uses frame 40 in state 0 and frame 39 in any other state, always
                        // with time 0.
                        if (canvas.items[i][2] == 0)
                        {
                            sprites[1].draw(gr,
                                                40, 0, x, y, false);
                        }
                        else
                        {
                            sprites[1].draw(gr,
                                                39, 0, x, y, false);
                        }
                        break;
                    }
                    case 8:
                    {
                        // Type 8 is drawn only in state 1 and draws nothing in other states.
                        if (canvas.items[i][2] == 1)
                        {
                            sprites[1].draw(gr, 38, 0, x, y, false);
                        }
                        break;
                    }
                    case 13:
                    {
                        //Paint according to state
                        if (canvas.items[i][2] != 2)
                        {
                            sprites[1].draw(gr, 37, System.currentTimeMillis(), x, y, true);
                        }
                        else
                        {
                            // In state 2 nothing is drawn until itemTimer passes; after that,
                            // frame 43 plays from the elapsed time, so 150 ms after the timer it
                            // gets 150.
                            if (canvas.itemTimer[i] < System.currentTimeMillis())
                            {
                                sprites[1].draw(gr, 43, System.currentTimeMillis() -
                                                            canvas.itemTimer[i], x, y, false);
                            }
                        }
                        break;
                    }
                    default:
                    {
                        break; //do nothing
                    }
                }
            }
        }
    }

    //Draws an earned achievement
    public final void drawAchievementScreen(Graphics g)
    {
        // achievementIndex selects both the description text (56 + index, so index 2 reads
        // texts[58]) and the points value; title is reused for the points line after the panel is
        // drawn.
        String title;
        title = canvas.texts[24];
        drawPanel(g, title, canvas.texts[56 + canvas.achievementIndex] + ".", 0, 0, 128, 160);
        title = MazeCanvas.achievementPoints[canvas.achievementIndex] + " " +
                           canvas.texts[85] + "!";
        // Centred at x 64, three font ascents above the screen's vertical middle, then shifted
        // down 20 px.
        fonts[1].drawText(g, title.toCharArray(), 64,
                          80 - fonts[1].ascent * 3 + 20,
                          Graphics.HCENTER | Graphics.TOP);

        fonts[1].drawText(g,
                canvas.texts[86].toCharArray(),
                64, 152 - fontLineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    //Draws the results of the ending of one level
    public final void drawResultScreen(Graphics gr, String title)
    {
        // Panel header is texts[84] and the body is the caller's title string.
        drawPanel(gr, canvas.texts[84], title, 0, 0, 128, 160);

        //If better than record
        if (canvas.improved)
        {
            fonts[1].drawWrapped(gr,
                    canvas.texts[83].toCharArray(), 21, 36, 84, 80,
                    Graphics.TOP | Graphics.HCENTER, 0, 3);
        }
        else
        {
            fonts[1].drawWrapped(gr,
                    (canvas.texts[82] + " " +
                     canvas.levelBest[canvas.levelIndex]).toCharArray(), 5, 36, 118, 80,
                    Graphics.TOP | Graphics.HCENTER, 0, 3);

        }
        //Paint end of level score and star rating
        fonts[1].drawWrapped(gr,
                Storage.replaceToken(canvas.texts[27], "$X$", "" + canvas.rating).toCharArray(),

                0, 80 - fonts[1].ascent * 3 + 8, 128, 30, Graphics.TOP | Graphics.HCENTER,
                0, 10);
        //Draw stars
        this.drawStars(gr, canvas.rating,
                       64 - ((canvas.rating - 1) * (starSpacing / 2)), 105);
        fonts[1].drawText(gr,
                canvas.texts[29].toCharArray(),
                64, 80 + (fontLineHeight * 2) + 10, Graphics.HCENTER | Graphics.TOP);
        // The move count uses font 0 and is centred vertically on its y position, while the labels
        // around it are top-aligned.
        fonts[0].drawText(gr,
                Integer.toString(canvas.levelMoves).toCharArray(), 64,
                80 + (fontLineHeight * 4), Graphics.HCENTER | Graphics.VCENTER);
        fonts[1].drawText(gr, canvas.texts[31].toCharArray(),
                8, 152 - fontLineHeight, Graphics.LEFT | Graphics.TOP);
        fonts[1].drawText(gr, canvas.texts[90].toCharArray(),
                120, 152 - fontLineHeight, Graphics.RIGHT | Graphics.TOP);
    }

    //Draws the results of a random maze
    public final void drawRandomMazeResultScreen(Graphics gr)
    {
        // Same layout idea as drawResultScreen, but the best value comes from canvas.bestCount and
        // the soft keys are texts[1] and texts[2].
        drawPanel(gr, canvas.texts[84],
                  canvas.texts[45], 0, 0, 128,
                  160);

        //If better than record
        if (canvas.improved)
        {
            fonts[1].drawWrapped(gr, canvas.texts[83].toCharArray(), 21, 40, 84, 80,
                                 Graphics.TOP | Graphics.HCENTER, 0, 3);

        }
        else
        {
            fonts[1].drawWrapped(gr,
                                 (canvas.texts[82] + " " + canvas.bestCount).toCharArray(),
                                 21, 40, 84, 80, Graphics.TOP | Graphics.HCENTER, 0, 3);

        }

        fonts[1].drawText(gr, canvas.texts[29].toCharArray(),
                          64, 80, Graphics.HCENTER | Graphics.TOP);

        fonts[0].drawText(gr,
                          Integer.toString(canvas.levelMoves).toCharArray(), 64, 80 + fontLineHeight * 2, Graphics.HCENTER | Graphics.VCENTER);

        fonts[1].drawWrapped(gr, canvas.texts[81]
                             .toCharArray(), 5, 80 + fontLineHeight * 2, 118, fontLineHeight * 2, Graphics.TOP | Graphics.HCENTER, 0, 2);

        fonts[1].drawText(gr, canvas.texts[1].toCharArray(),
                          8, 152 - fontLineHeight, Graphics.LEFT | Graphics.TOP);

        fonts[1].drawText(gr,
                          canvas.texts[2].toCharArray(), 120, 152 - fontLineHeight,
                          Graphics.RIGHT | Graphics.TOP);

    }

    //Asks whether the sound should be on
    public final void drawSoundScreen(Graphics gr)
    {
        // Shares drawMessageScreen's layout with drawExitScreen; only the centre prompt differs.
        drawMessageScreen(gr, canvas.texts[0]);
    }

    public final void drawExitScreen(Graphics gr)
    {
        drawMessageScreen(gr, canvas.texts[16]);
    }

    //Draws the menu wheel and its panels
    public final void drawMenuScreen(Graphics gr)
    {
        //Fill full screen background
        fillGrayBackground(gr);
        // Menu drawing is left to canvas.menu over a freshly cleared background.
        drawList(gr);
    }

    /**
     * Builds a box of any size from the single tile image images[4]. Each piece sets a small clip
     * and places the tile so that only the wanted part shows: 8x8 corners, 8 px edges and a centre
     * filled in 20 px steps. Each loop runs (size-16)/20 + 1 times. Width 128 gives i from 0 to 5
     * with segment widths 20,20,20,20,20,12, covering the 112 px between corners. When the size
     * minus 16 is an exact multiple of 20, the last segment has width 0 and draws nothing. The
     * clip is left at the last centre cell.
     */
    public final void drawFrame(Graphics gr, int x, int y, int width, int height)
    {
        //Top-left corner
        gr.setClip(x, y, 8, 8);
        gr.drawImage(images[4], x, y,
                     Graphics.LEFT | Graphics.TOP);

        //Top-right corner
        gr.setClip(x + width - 8, y, 8, 8);
        gr.drawImage(images[4],
                     x + width - (16 + 20), y, Graphics.LEFT | Graphics.TOP);

        //Bottom-left corner
        gr.setClip(x, y + height - 8, 8, 8);
        gr.drawImage(images[4], x,
                     y + height - (16 + 20),
                     Graphics.LEFT | Graphics.TOP);

        //Bottom-right corner
        gr.setClip(x + width - 8, y + height - 8, 8, 8);
        gr.drawImage(images[4],
                     x + width - (16 + 20), y + height - (16 + 20),
                     Graphics.LEFT | Graphics.TOP);

        //Painting of the edges
        //Top edge
        for (int i = 0; i <= (width - 16) / 20; i++)
        {
            // Clip width is the smaller of 20 and the span still uncovered, so the last piece
            // stops 8 px before the right corner.
            gr.setClip(x + 8 + (i * 20), y, Math.min(width - 16 - (i * 20), 20),
                       8);
            gr.drawImage(images[4], x + (i * 20), y,
                         Graphics.LEFT | Graphics.TOP);
            //Bottom edge
            gr.setClip(x + 8 + (i * 20), y + height - 8,
                       Math.min(width - 16 - (i * 20), 20), 8);
            // Anchored by its bottom at y+height so the tile's lower part fills the bottom edge.
            gr.drawImage(images[4], x + (i * 20),
                         y + height,
                         Graphics.LEFT | Graphics.BOTTOM);
        }
        //Left edge
        for (int i = 0; i <= (height - 16) / 20; i++)
        {
            // Same clipping rule as the top edge, applied vertically; height 160 gives 8 pieces,
            // with the last 144-140 = 4 px tall.
            gr.setClip(x, y + 8 + (i * 20), 8,
                       Math.min(height - 16 - (i * 20), 20));
            gr.drawImage(images[4], x, y + (i * 20),
                         Graphics.LEFT | Graphics.TOP);
            //Right edge
            gr.setClip(x + width - 8, y + 8 + (i * 20), 8,
                       Math.min(height - 16 - (i * 20), 20));
            gr.drawImage(images[4], x + width,
                         y + (i * 20),
                         Graphics.RIGHT | Graphics.TOP);
        }
        //Center core
        for (int i = 0; i <= (width - 16) / 20; i++)
        {
            // The centre grid uses both the horizontal and vertical step counts, so the number of
            // pieces is their product.
            for (int j = 0; j <= (height - 16) / 20; j++)
            {
                gr.setClip(x + 8 + (i * 20), y + 8 + (j * 20),
                           Math.min(width - 16 - (i * 20), 20),
                           Math.min(height - 16 - (j * 20), 20));
                gr.drawImage(images[4], x + (i * 20),
                             y + (j * 20),
                             Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws rating stars left to right, starSpacing apart, all animated from the current time; a
     * rating of 0 draws none. With rating 3 and spacing 20, drawResultScreen starts at 64-20 = 44,
     * giving stars at 44, 64 and 84 around the centre.
     */
    public final void drawStars(Graphics gr, int rating, int xPos, int yPos)
    {
        for (int i = 0; i < rating; i++)
        {
            sprites[3].draw(gr, 0, System.currentTimeMillis(),
                            xPos + (starSpacing * i), yPos,
                            true);
        }
    }

    /**
     * Draws the frame, then an optional header bar and an optional wrapped body; a null title or
     * null text skips that part. The header bar is fontLineHeight tall, 8 px inside the frame. The
     * body starts 2 px below it and gets the remaining width-16 by height-16-fontLineHeight area.
     */
    public final void drawPanel(Graphics gr, String title, String text, int xPos,
                          int yPos, int width, int height)
    {
        gr.setClip(xPos, yPos, width, height);
        drawFrame(gr, xPos, yPos, width, height);
        //Draw header
        if (title != null)
        {
            // The clip is reset because drawFrame leaves it on its last centre cell, which would
            // hide the header.
            gr.setClip(xPos, yPos, width, height);
            gr.setColor(0x000000);
            gr.fillRoundRect(xPos + 8, yPos + 8, width - 16, fontLineHeight, 10,
                             10);
            fonts[0].drawText(gr, title.toCharArray(),
                    xPos + (width / 2), yPos + 8 + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }

        //Draw text body
        if (text != null)
        {
            // Body text is wrapped with font 1, while the header uses font 0.
            fonts[1].drawWrapped(gr, text.toCharArray(), xPos + 8,
                                 yPos + 8 + fontLineHeight + 2, width - 16, height - 16 - fontLineHeight,

                                 Graphics.TOP | Graphics.HCENTER, 0, 10);

        }
    }

    /**
     * Row i is placed at y = 32 + i*2*fontLineHeight, and the selected row gets a black rounded
     * bar behind it. With a line height of 10, row 1 sits at 52 and its bar spans 50 to 66. The
     * full clip is restored before the bar because drawPanel leaves a narrow clip.
     */
    public final void drawPauseMenu(Graphics gr)
    {
        //For each option, draw against appropiate section of previously drawn panel
        drawPanel(gr, canvas.texts[90], null, 0, 0, 128, 160);
        for (int i = 0; i < canvas.menu.getRowLength(0); i++)
        {
            if (i == canvas.menu.selected)
            {
                setFullClip(gr);
                gr.setColor(0x000000);
                gr.fillRoundRect(21, 32 + (i * fontLineHeight * 2) - 2, 85,
                                 fontLineHeight + 6,
                                 10, 10);
            }
            fonts[0].drawText(gr,
                              canvas.menu.getLabel(0, i).toCharArray(),
                              64, 32 + (i * fontLineHeight * 2), Graphics.HCENTER | Graphics.TOP);


        }
    }

    private void drawList(Graphics gr)
    {
        canvas.menu.render(gr);
    }

    /**
     * Resets the clip itself, so callers need not do it first.
     */
    private static void fillGrayBackground(Graphics gr)
    {
        setFullClip(gr);
        gr.setColor(7342641);
        gr.fillRect(0, 0, 128, 160);
    }

    /**
     * Same as fillGrayBackground but in black.
     */
    private static void fillBlackBackground(Graphics gr)
    {
        setFullClip(gr);
        gr.setColor(0);
        gr.fillRect(0, 0, 128, 160);
    }

    /**
     * Centres images[0] on the screen; it throws if that image has not been loaded.
     */
    public final void drawCoverScreen(Graphics gr)
    {
        setFullClip(gr);
        gr.setColor(7342641);
        gr.fillRect(0, 0, 128, 160);
        gr.drawImage(images[0],
                     64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Centres texts[3] in font 0 over the grey background.
     */
    public final void drawLoadingScreen(Graphics gr)
    {
        setFullClip(gr);
        fillGrayBackground(gr);
        fonts[0].drawText(gr, canvas.texts[3].toCharArray(),
                          64, 80, Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Prompt centred with font 0, and the two soft-key labels, texts[1] left and texts[2] right,
     * sit on baseline 158.
     */
    private void drawMessageScreen(Graphics g, String text)
    {
        fillGrayBackground(g);
        fonts[0].drawText(g, text.toCharArray(), 64, 80,
                          Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].drawText(g, canvas.texts[1].toCharArray(), 2,

                          158, Graphics.LEFT | Graphics.BASELINE);

        fonts[0].drawText(g,
                          canvas.texts[2].toCharArray(), 126, 158,
                          Graphics.RIGHT | Graphics.BASELINE);
    }

    /**
     * Centres images[10] over a black background.
     */
    public final void drawEyeScreen(Graphics gr)
    {
        setFullClip(gr);
        fillBlackBackground(gr);
        gr.drawImage(images[10],
                     64, 80, Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Same as drawCoverScreen but shows images[1].
     */
    public final void drawCoverImage(Graphics gr)
    {
        setFullClip(gr);
        fillGrayBackground(gr);
        gr.drawImage(images[1], 64, 80,
                     Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Covers width x height in 10x10 cells, each clipped to its cell, using four 10 px-wide
     * columns of images[7]. The corner shows the tile's column from x 30, the top row from x 10,
     * the left column from x 0 and the interior from x 20. With 120x120 this gives 12x12 cells.
     */
    private void tileBackground(Graphics g, int width, int height)
    {
        //Paint first corner
        g.setClip(0, 0, 10, 10);
        if (images[7] == null)
            System.out.println("el RES_PNG_TILE es null!!!!");
        g.drawImage(images[7], -30, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 1; i < width / 10; i++)
        {
            g.setClip(i * 10, 0, 10, 10);
            g.drawImage(images[7], (i - 1) * 10, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 1; i < height / 10; i++)
        {
            g.setClip(0, i * 10, 10, 10);
            g.drawImage(images[7], 0, i * 10, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 1; i < width / 10; i++)
        for (int j = 1; j < height / 10; j++)
        {
            g.setClip(i * 10, j * 10, 10, 10);
            g.drawImage(images[7], i * 10 - 20, j * 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clip for the whole 128x160 screen; every screen method that sets a narrower clip relies on
     * this to reset it.
     */
    private static void setFullClip(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
    }

} // End of class ScreenRenderer
