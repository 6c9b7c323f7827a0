/*
 * Loads one level of a tile-grid puzzle from packed binary resources, then runs and draws it each
 * frame against a camera offset kept in 16.16 fixed point. initLevel opens the level resource and
 * calls loadLevel, which skips earlier records and decodes the target's bit-packed tile layers and
 * entity list. It then calls loadOpponentData for fruit paths, scans the tiles for blinking and
 * timed cells, sets camera bounds and seeds the bounce-in animation; spawnPlayer must follow to
 * create tile sprites and snap the camera. Each frame, update advances bounces, flying sprites,
 * creatures, toggles, camera and sparks, while drawLevel and drawItems render tiles, resting
 * sprites, sparks, creatures and row-ordered items. Much state is static or lives in FruitCanvas,
 * so one level is active at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Level {
    /**
     * Indexed by an entity type id from the level data; loadLevel passes the entry to Fruit (ids
     * 21 and up) and Creature (ids 5, 6 and 8 to 11), so ids must stay below its 30 entries.
     */
    public static final byte[] spriteTypeMap = {0, 1, 1, 1, 14, 7, 8, 9, 3, 5, 6, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 12, 13, 12, 13, 11, 12, 11, 13};
    /**
     * Per collectible sprite: its grid cell and its type id (12 to 20), which is drawn as cursor
     * frame id minus 12; a frame of -1 means the sprite is gone and is skipped everywhere.
     */
    public byte[] spriteCol;
    public byte[] spriteRow;
    public byte[] spriteFrame;
    /**
     * During loading this is the fill index for the sprite arrays, so afterwards it equals the
     * sprite count; dropSprite then counts it down, and at 0 the door switches frame and the
     * counter popup slides away.
     */
    public byte remaining;
    /**
     * Length of the per-sprite arrays for the current level, read from the level record; the
     * arrays stay unallocated when it is 0.
     */
    public static byte spriteCount;
    // sprite positions and velocities in 16.16 fixed point
    public int[] spriteXFixed;
    public int[] spriteYFixed;
    public int[] spriteVx;
    public int[] spriteVy;
    /**
     * -1 means the sprite rests on its cell; dropSprite sets 0 to start a flight, and
     * updateSprites counts it up each update until it passes 5.
     */
    public byte[] spriteTimer;
    /**
     * Next free slot in FruitCanvas.fruits while entities load; it is also passed to each Fruit as
     * its index.
     */
    public byte fruitIndex;
    /**
     * Number of fruits in the level; it sizes FruitCanvas.fruits and sortOrder, and probeTile
     * tests that many fruits.
     */
    public byte itemCount;
    public byte doorCol;
    public byte doorRow;
    public int doorFixedX;
    public int doorFixedY;
    /**
     * Creatures are stored in load order; creatureIndex is the fill index during loading and
     * creatureCount the array length read from the record.
     */
    public Creature[] creatures;
    public byte creatureIndex;
    public byte creatureCount;
    /**
     * Set when any cell's tileData is 4; blinkState then flips every 2000 gameTime units and swaps
     * frames 3 and 9 on code-0 tiles.
     */
    public boolean hasBlinker;
    public long blinkTime;
    public boolean blinkState;
    /**
     * Set when any cell's tileData is 9 to 12; timerState flips every 400 gameTime units and swaps
     * frames 0/1 and 6/7 on code-0 tiles.
     */
    public boolean hasTimer;
    public long timerTime;
    public boolean timerState;
    /**
     * Camera step size in 16.16 pixels per 512 units of delta; 2621440 is 40 px and is the floor
     * that updateCameraTarget and moveCamera restore.
     */
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    /**
     * Index of the object found by the last probeTile call, or -1 when it hit the door or nothing.
     */
    public byte hitIndex;
    /**
     * Vertical pixel offset applied to resting sprites on cells whose column plus row is even; the
     * odd cells use jumpHeight instead.
     */
    public static int bounceHeight;
    public static int bounceTimer;
    public static int bounceVelocity;
    public static int bouncePosition;
    /**
     * Bounce of the odd-parity resting sprites: jumpHeight in whole pixels (0 is resting),
     * jumpPosition the start height in 16.16, jumpVelocity in 16.16 and fallTimer the elapsed time
     * in tenths fed to the fall formula in update.
     */
    public int jumpHeight;
    public int fallTimer;
    public int jumpVelocity;
    public int jumpPosition;
    public static boolean bounceActive;
    public boolean bouncing;
    /**
     * gameTime of the last bounce step; update only steps the bounce once 40 units have passed
     * since it.
     */
    public static long lastBounceTick;
    public static int gridWidth;
    public static int gridHeight;
    /**
     * One shared sprite per tile code, sized by the first byte of the level resource; spawnPlayer
     * fills only code 0 and the worldType entry.
     */
    public Sprite[] tileSprites;
    public byte[] tileTypes;
    /**
     * Copy of tileTypes in which cells holding push-block creatures get negative codes, where -k
     * refers to creatures[k - 1].
     */
    public byte[] tileCodes;
    /**
     * Frame index for each cell's tile sprite, possibly replaced at draw time by the blinker and
     * timer states.
     */
    public byte[] tileFlags;
    /**
     * Per-cell data layer: 4 marks a blinker and 9 to 12 a timer in initLevel, loading writes 1
     * under items of types 1 to 3, and findTileIndex pairs values that differ only in the lowest
     * bit.
     */
    public byte[] tileData;
    /**
     * One raw byte per cell choosing the transform that drawLevel sets on the shared tile sprite.
     */
    public byte[] tileSubtype;
    /**
     * Camera translation in 16.16 pixels added to level coordinates; it falls below 0 as the view
     * moves right or down in a level larger than the view.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Upper camera limits (the left and top edge of the level), set by computeCameraBounds.
     */
    public int maxCameraX;
    public int maxCameraY;
    /**
     * Lower camera limits (the right and bottom edge); equal to the upper limits when the level
     * fits in the view.
     */
    public int minCameraX;
    public int minCameraY;
    public int startCol;
    public int startRow;
    /**
     * Draw order for fruits plus the player: entries are fruit indices and a single -1 standing
     * for the player; sortItemOrder sorts it by height.
     */
    public byte[] sortOrder;
    public boolean outlineBlink;
    public long outlineBlinkTime;
    /**
     * Whether drawHud shows the scroll arrow on each edge; handleKeys sets all four and
     * clampCamera clears the ones at a limit.
     */
    public boolean showLeftEdge;
    public boolean showRightEdge;
    public boolean showTopEdge;
    public boolean showBottomEdge;
    /**
     * Vertical offset of the counter popup; it drops by one per drawScore call once every sprite
     * is collected and the popup stops drawing at -40.
     */
    public short popupOffset;
    public DataInputStream levelStream;
    /**
     * Tile code 1 to 3 found in the grid, the last one scanned wins; it picks the tile image and
     * the platform frame in spawnPlayer.
     */
    public static byte worldType;
    public boolean hasStartTile;
    public boolean hasPushBlocks;
    public boolean hasPlatforms;
    public boolean hasSpecialTile;
    public boolean hasItems;
    /**
     * Parallel arrays for door and items of types 1 to 4: the cell index (column plus row times
     * grid width, read as unsigned) and the type; loading leaves them sorted by row.
     */
    public byte[] itemCodes;
    public byte[] itemTypes;
    /**
     * First row not yet drawn by drawItems; each call draws rows from here up to its end argument.
     */
    public byte lastVisibleRow;
    public boolean showHint;
    public long hintTime;
    /**
     * Seven spark slots with positions in 24.8 fixed point (shifted right by 8 to get pixels).
     */
    public static int[] sparkX = {0, 0, 0, 0, 0, 0, 0};
    public static int[] sparkY = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Remaining life of each spark; -1 marks a free slot that updateSparks may respawn.
     */
    public static byte[] sparkLife = {-1, -1, -1, -1, -1, -1, -1};
    public static boolean sparksActive;
    public static long sparkStartTime;
    public static long sparkDuration;
    public static short bgmVolume = 100;


    /**
     * Starts both camera speeds at the 40 px floor so the first moveCamera call has a nonzero
     * step.
     */
    public Level() {
        Level.scrollSpeedY = 2621440;
        Level.scrollSpeedX = 2621440;
    }

    /**
     * Exchange sort of sortOrder by ascending Y, so lower entries come later; the player (-1) is
     * compared by nina.pixelY and fruits by fixedY, and equal values are never swapped.
     */
    public void sortItemOrder() {
        int count = this.sortOrder.length;
        for (int a = 0; a < count - 1; ++a) {
            for (int b = a + 1; b < count; ++b) {
                int ia = this.sortOrder[a];
                int ib = this.sortOrder[b];
                int ai = (ia == -1) ? FruitCanvas.nina.pixelY : FruitCanvas.fruits[ia].fixedY;
                int bi = (ib == -1) ? FruitCanvas.nina.pixelY : FruitCanvas.fruits[ib].fixedY;
                // While the player's moveDir is 5 and it has not won, the player is treated as one
                // unit below whichever entry it meets, so every pair puts it after the other and
                // it ends last.
                if (FruitCanvas.nina.moveDir == 5 && !FruitCanvas.nina.won) {
                    if (ia == -1) {
                        ai = bi + 1;
                    } else if (ib == -1) {
                        bi = ai + 1;
                    }
                }
                if (bi < ai) {
                    this.sortOrder[a] = (byte) ib;
                    this.sortOrder[b] = (byte) ia;
                }
            }
        }
    }
    /**
     * Frees tile sprites and drops the level's arrays, the creatures and the shared
     * FruitCanvas.fruits; tileSprites must already exist, since its length is read without a null
     * test.
     */
    public void unload() {
        for (int i = 0; i < this.tileSprites.length; ++i) {
            if (this.tileSprites[i] != null) {
                this.tileSprites[i].release();
                this.tileSprites[i] = null;
            }
        }
        this.tileSprites = null;
        this.tileTypes = null;
        this.tileCodes = null;
        this.tileFlags = null;
        this.tileData = null;
        this.spriteCol = null;
        this.spriteRow = null;
        this.spriteFrame = null;
        this.spriteXFixed = null;
        this.spriteYFixed = null;
        this.spriteVx = null;
        this.spriteVy = null;
        this.spriteTimer = null;
        if (this.creatures != null) {
            for (int i = 0; i < this.creatures.length; ++i) {
                this.creatures[i] = null;
            }
            this.creatures = null;
        }
        // FruitCanvas.fruits is owned by the level that built it in loadLevel, so it is cleared
        // here too.
        if (FruitCanvas.fruits != null) {
            for (int i = 0; i < FruitCanvas.fruits.length; ++i) {
                FruitCanvas.fruits[i] = null;
            }
            FruitCanvas.fruits = null;
        }
        if (this.itemCodes != null) {
            this.itemCodes = null;
        }
        if (this.itemTypes != null) {
            this.itemTypes = null;
        }
        this.hasStartTile = false;
        this.hasPushBlocks = false;
        this.hasPlatforms = false;
        this.hasItems = false;
        this.hasSpecialTile = false;
        this.sortOrder = null;

    }
    /**
     * Draws the sprites still resting on their cells (timer below 0) at their level position
     * shifted by the camera, 2 px left and 3 px up.
     */
    public void drawFallingSprites(Graphics g) {
        int sprLeft = -2 + FruitCanvas.viewX + (Level.cameraOffsetX >> 16);
        int sprTop = 17 - 20 + FruitCanvas.viewY + (Level.cameraOffsetY >> 16);
        for (int i = 0; i < Level.spriteCount; ++i) {
            if (this.spriteFrame[i] != -1 && this.spriteTimer[i] < 0) {
                int drawX = (this.spriteXFixed[i] >> 16) + sprLeft;
                // Checkerboard bounce: (col + row) & 1 selects the offset; for example col 3, row
                // 4 gives 7 & 1 = 1, so that sprite uses jumpHeight while its even neighbours use
                // bounceHeight.
                int drawY = (this.spriteYFixed[i] >> 16) + sprTop + (((this.spriteCol[i] + this.spriteRow[i] & 0x1) == 0x0) ? Level.bounceHeight : this.jumpHeight);
                FruitCanvas.cursor.x = drawX;
                FruitCanvas.cursor.y = drawY;
                // Sprite type ids start at 12, so id 12 maps to cursor frame 0.
                FruitCanvas.cursor.setFrame(this.spriteFrame[i] - 12);
                FruitCanvas.cursor.draw(g);
            }
        }
    }
    /**
     * Draws sprites in flight (timer 0 or more); dropSprite has already moved their coordinates
     * into screen space, so no camera offset is added.
     */
    public void drawSprites(Graphics g) {
        int sprLeft = -2 + FruitCanvas.viewX + (Level.cameraOffsetX >> 16);
        int sprTop = 17 - 20 + FruitCanvas.viewY + (Level.cameraOffsetY >> 16);
        for (int i = 0; i < Level.spriteCount; ++i) {
            if (this.spriteFrame[i] != -1 && this.spriteTimer[i] >= 0) {
                int drawX = this.spriteXFixed[i] >> 16;
                int drawY = this.spriteYFixed[i] >> 16;
                FruitCanvas.cursor.x = drawX;
                FruitCanvas.cursor.y = drawY;
                FruitCanvas.cursor.setFrame(this.spriteFrame[i] - 12);
                FruitCanvas.cursor.draw(g);
            }
        }
    }
    /**
     * Moves each flying sprite by its velocity and counts its timer; resting sprites (-1) and
     * removed ones are left alone.
     */
    public void updateSprites() {
        for (int i = 0; i < Level.spriteCount; ++i) {
            byte timer = this.spriteTimer[i];
            if (this.spriteFrame[i] != -1 && timer != -1) {
                this.spriteXFixed[i] += this.spriteVx[i];
                this.spriteYFixed[i] += this.spriteVy[i];
                ++this.spriteTimer[i];
                ++timer;
                // Starting from 0 the sprite moves six times, the sixth update pushes the timer to
                // 6 and removes it.
                if (timer > 5) {
                    this.spriteFrame[i] = -1;
                }
            }
        }
    }
    /**
     * Places the door 6 px left and 14 px up from its cell, converting the sum of 16.16 door and
     * camera positions to pixels.
     */
    public void drawDoor(Graphics g) {
        FruitCanvas.door.x = FruitCanvas.viewX + (this.doorFixedX + Level.cameraOffsetX >> 16) - 6;
        FruitCanvas.door.y = FruitCanvas.viewY + (this.doorFixedY + Level.cameraOffsetY >> 16) + 17 - 31;
        // Frame 0 while sprites remain to collect, frame 1 once all are gone.
        FruitCanvas.door.setFrame((this.remaining > 0) ? 0 : 1);
        FruitCanvas.door.draw(g);
    }
    /**
     * Draws only the tiles that overlap the view, then resting sprites, sparks and tile-bound
     * creatures, all clipped to the level area or to the fade square.
     */
    public void drawLevel(Graphics g) {
        int rightEdge = FruitCanvas.viewX + FruitCanvas.viewWidth;
        int bottomEdge = FruitCanvas.viewY + FruitCanvas.viewHeight;
        int leftEdge = Level.cameraOffsetX >> 16;
        int topEdge = Level.cameraOffsetY >> 16;
        // First visible column and the pixel offset of its left edge: a camera at -40 px gives
        // column 40 / 17 = 2 and offset -40 + 34 = -6, so column 2 starts 6 px left of the view.
        int colStart = -leftEdge / 17;
        int rowStart = -topEdge / 17;
        leftEdge += colStart * 17;
        topEdge += rowStart * 17;
        // A positive offset (level centred in a wider view) gives a negative start, e.g. 20 px
        // gives -1; it is undone so drawing starts at column 0 shifted 20 px right.
        if (colStart < 0) {
            leftEdge -= colStart * 17;
            colStart = 0;
        }
        if (rowStart < 0) {
            topEdge -= rowStart * 17;
            rowStart = 0;
        }
        // During a fade-in only a square of side 2 * fade around a point 8 px from the player is
        // visible, never starting left of or above the level's first tile.
        if (FruitCanvas.fadeIn) {
            int clipX = leftEdge + (FruitCanvas.nina.pixelX >> 16) + (Level.cameraOffsetX >> 16) + 8 - FruitCanvas.fade;
            int clipY = topEdge + (FruitCanvas.nina.pixelY >> 16) + (Level.cameraOffsetY >> 16) + 8 - FruitCanvas.fade;
            if (clipX < leftEdge) {
                clipX = leftEdge;
            }
            if (clipY < topEdge) {
                clipY = topEdge;
            }
            int clipW = FruitCanvas.fade << 1;
            int clipH = FruitCanvas.fade << 1;
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            // Without a fade the clip begins at the first tile's offset so nothing is painted
            // outside the grid on the top or left.
            g.setClip(leftEdge, topEdge, FruitCanvas.viewWidth - leftEdge, FruitCanvas.viewHeight - topEdge);
        }
        int tile = rowStart * Level.gridWidth + colStart;
        int drawY = FruitCanvas.viewY + topEdge;
        int r = rowStart;
        // at least one row and one tile per row are always drawn
        do {
            int drawX = FruitCanvas.viewX + leftEdge;
            int tc = tile;
            int c = colStart;
            do {
                byte tileFlag = this.tileFlags[tc];
                byte tileCode = this.tileCodes[tc];
                // Blinking tiles store frame 3 or 9 and are redrawn with the frame of the current
                // blink state.
                if (this.hasBlinker && tileCode == 0 && (tileFlag == 3 || tileFlag == 9)) {
                    tileFlag = (this.blinkState ? (byte) 3 : (byte) 9);
                }
                // Timed tiles come in frame pairs 0/1 and 6/7, and the timer state picks which of
                // the pair is shown.
                if (this.hasTimer && tileCode == 0) {
                    if (tileFlag == 0 || tileFlag == 1) {
                        tileFlag = (this.timerState ? (byte) 0 : (byte) 1);
                    } else if (tileFlag == 6 || tileFlag == 7) {
                        tileFlag = (this.timerState ? (byte) 6 : (byte) 7);
                    }
                }
                // A negative code is a push-block creature, so the cell shows that creature's
                // current frame instead of a tile; code -3 uses creatures[2].
                if (tileCode < 0) {
                    FruitCanvas.pushBlock.x = drawX;
                    FruitCanvas.pushBlock.y = drawY;
                    FruitCanvas.pushBlock.setFrame(this.creatures[-tileCode - 1].currentFrame);
                    FruitCanvas.pushBlock.draw(g);
                } else {
                    this.tileSprites[tileCode].setFrame(tileFlag);
                    // The tile sprite is shared by every cell with the same code, so its transform
                    // is set for each cell, with default 0 resetting what an earlier cell left.
                    switch (this.tileSubtype[tc]) {
                        case 1: {
                            this.tileSprites[tileCode].transform = 2;
                            break;
                        }
                        case 2: {
                            this.tileSprites[tileCode].transform = 1;
                            break;
                        }
                        case 3: {
                            this.tileSprites[tileCode].transform = 3;
                            break;
                        }
                        case 4: {
                            this.tileSprites[tileCode].transform = 6;
                            break;
                        }
                        case 5: {
                            this.tileSprites[tileCode].transform = 5;
                            break;
                        }
                        default: {
                            this.tileSprites[tileCode].transform = 0;
                            break;
                        }
                    }
                    this.tileSprites[tileCode].x = drawX;
                    this.tileSprites[tileCode].y = drawY;
                    this.tileSprites[tileCode].draw(g);
                }
                drawX += 17;
                ++c;
                ++tc;
            } while (drawX < rightEdge && c < Level.gridWidth);
            drawY += 17;
            ++r;
            tile += Level.gridWidth;
        } while (drawY < bottomEdge && r < Level.gridHeight);
        // Resting sprites, sparks and creatures are drawn over the tiles under the same clip.
        this.drawFallingSprites(g);
        g.setColor(255, 255, 255);
        for (int i = 0; i < sparkLife.length; ++i) {
            // Only sparks with even life are drawn, so each flickers as its life counts down; each
            // is a 3 by 3 px plus.
            if (sparkLife[i] >= 0 && sparkLife[i] % 2 == 0) {
                int sx = FruitCanvas.viewX + (sparkX[i] >> 8) + (Level.cameraOffsetX >> 16);
                int sy = FruitCanvas.viewY + (sparkY[i] >> 8) + (Level.cameraOffsetY >> 16);
                g.drawLine(sx, sy + 1, sx + 2, sy + 1);
                g.drawLine(sx + 1, sy, sx + 1, sy + 2);
            }
        }
        // Only creatures whose occupiesTile is set are drawn here.
        for (int i = 0; i < this.creatureCount; ++i) {
            if (this.creatures[i] != null && this.creatures[i].occupiesTile) {
                this.creatures[i].draw(g);
            }
        }
    }

    // draws the collectibles whose rows lie between the last drawn row and 'end'
    public void drawItems(Graphics g, int end) {
        // The row is the cell index divided by the grid width; for a width of 10, cell 47 is row
        // 4, column 7.
        if (this.hasItems) {
            for (int i = 0; i < this.itemCodes.length; ++i) {
                int itemRow = (this.itemCodes[i] & 255) / Level.gridWidth;
                // Items outside the current row band are left for another call.
                if (itemRow < this.lastVisibleRow || itemRow >= end) continue;

                int itemCol = (this.itemCodes[i] & 255) % Level.gridWidth;
                int tileX = itemCol * 17;
                int tileY = (itemRow * 17);

                // Item graphics are anchored 3 px left and 12 px above their cell so they rise out
                // of it.
                int drawX = FruitCanvas.viewX + (tileX + (Level.cameraOffsetX >> 16)) - 3;
                int drawY = FruitCanvas.viewY + (tileY + (Level.cameraOffsetY >> 16)) + 17 - 29;

                // Culls items whose 22 by 29 px box lies wholly outside the view.
                if (drawX > FruitCanvas.viewX - 22 && drawX < FruitCanvas.viewX + FruitCanvas.viewWidth
                    && drawY > FruitCanvas.viewY - 29 && drawY < FruitCanvas.viewY + FruitCanvas.viewHeight) {

                    // Type 7 is the door; the player is drawn right after it once it has won, so
                    // the player appears on top of the door.
                    if (this.itemTypes[i] == 7) {
                        this.drawDoor(g);
                        if (FruitCanvas.nina.won) {
                            FruitCanvas.nina.render(g);
                        }
                    } else {
                        // A type-4 item on the player's current cell within 200 of
                        // Player2.moveElapsed is drawn 10 px lower and clipped to 19 px high,
                        // cutting off its lower part.
                        if (this.itemTypes[i] == 4 && (this.itemCodes[i] & 255) == FruitCanvas.nina.cellIndex && Player2.moveElapsed <= 200) {
                            drawY += 10;
                            g.setClip(drawX, drawY, 22, 19);
                            FruitCanvas.basket.setFrame(this.itemTypes[i] - 1);
                            FruitCanvas.basket.x = drawX;
                            FruitCanvas.basket.y = drawY;
                            FruitCanvas.basket.draw(g);
                            // The clip is set back to the whole view, not to any clip the caller
                            // had before.
                            g.setClip(FruitCanvas.viewX, FruitCanvas.viewY, FruitCanvas.viewWidth, FruitCanvas.viewHeight);
                        } else {
                            FruitCanvas.basket.setFrame(this.itemTypes[i] - 1);
                            FruitCanvas.basket.x = drawX;
                            FruitCanvas.basket.y = drawY;
                            FruitCanvas.basket.draw(g);
                        }
                    }
                }
            }
            // rows up to 'end' have been drawn
            this.lastVisibleRow = (byte) end;
        }
    }
    /**
     * Sets camera speeds so that a pan to the player's centred, clamped target takes about five
     * steps of 512 delta units, e.g. 400 px away gives 80 px per step; speeds never drop below 40
     * px.
     */
    public static void updateCameraTarget() {
        // The target puts the player's point half of (view size minus player offset) from the view
        // edge; the shift by 15 halves while converting to 16.16.
        int targetX = -FruitCanvas.nina.pixelX + (FruitCanvas.viewWidth - FruitCanvas.nina.offsetX << 15);
        int y = -FruitCanvas.nina.pixelY + (FruitCanvas.viewHeight - FruitCanvas.nina.offsetY << 15);
        int targetY;
        // The target is kept between 0 and the offset that shows the level's far edge, matching
        // the limits computeCameraBounds gives for a level larger than the view.
        if (y > 0) {
            targetY = 0;
        } else if (y < -17 * Level.gridHeight + FruitCanvas.viewHeight << 16) {
            targetY = -17 * Level.gridHeight + FruitCanvas.viewHeight << 16;
        } else {
            targetY = y;
        }
        int targetX2;
        if (targetX > 0) {
            targetX2 = 0;
        } else if (targetX < -17 * Level.gridWidth + FruitCanvas.viewWidth << 16) {
            targetX2 = -17 * Level.gridWidth + FruitCanvas.viewWidth << 16;
        } else {
            targetX2 = targetX;
        }
        int dx = targetX2 - Level.cameraOffsetX;
        int dy = targetY - Level.cameraOffsetY;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        Level.scrollSpeedX = dx / 5;
        Level.scrollSpeedY = dy / 5;
        if (Level.scrollSpeedX < 2621440) Level.scrollSpeedX = 2621440;
        if (Level.scrollSpeedY < 2621440) Level.scrollSpeedY = 2621440;
    }
    /**
     * Moves the camera toward either the selected slot or the player, instantly or by a step, then
     * clamps it; returns true when the camera did not move at all, which also resets both speeds.
     */
    public boolean moveCamera(int delta, boolean instant, boolean useSelected) {
        int oldX = Level.cameraOffsetX;
        int oldY = Level.cameraOffsetY;
        int targetX;
        int targetY;

        if (useSelected) {
            // The selected slot is a cell index, so column = slot % width and row = slot / width,
            // centring that 17 px cell in the view.
            targetX = -(FruitCanvas.selectedSlot % Level.gridWidth * 17 << 16) + (FruitCanvas.viewWidth - 17 << 15);
            targetY = -(FruitCanvas.selectedSlot / Level.gridWidth * 17 << 16) + (FruitCanvas.viewHeight - 17 << 15);
        } else {
            targetX = -FruitCanvas.nina.pixelX + (FruitCanvas.viewWidth - FruitCanvas.nina.offsetX << 15);
            targetY = -FruitCanvas.nina.pixelY + (FruitCanvas.viewHeight - FruitCanvas.nina.offsetY << 15);
        }

        if (instant) {
            Level.cameraOffsetX = targetX;
            Level.cameraOffsetY = targetY;
        } else {
            if (targetX > Level.cameraOffsetX) {
                // The step is speed * delta / 512, so at the 40 px speed a delta of 64 moves 5 px;
                // when the target is closer than one step the camera lands on it without
                // overshooting.
                if (targetX - Level.cameraOffsetX > Level.scrollSpeedX * delta / 512) {
                    Level.cameraOffsetX += Level.scrollSpeedX * delta / 512;
                } else {
                    Level.cameraOffsetX = targetX;
                }
            } else if (Level.cameraOffsetX - targetX > Level.scrollSpeedX * delta / 512) {
                Level.cameraOffsetX -= Level.scrollSpeedX * delta / 512;
            } else {
                Level.cameraOffsetX = targetX;
            }

            if (targetY > Level.cameraOffsetY) {
                if (targetY - Level.cameraOffsetY > Level.scrollSpeedY * delta / 512) {
                    Level.cameraOffsetY += Level.scrollSpeedY * delta / 512;
                } else {
                    Level.cameraOffsetY = targetY;
                }
            } else if (Level.cameraOffsetY - targetY > Level.scrollSpeedY * delta / 512) {
                Level.cameraOffsetY -= Level.scrollSpeedY * delta / 512;
            } else {
                Level.cameraOffsetY = targetY;
            }
        }

        // Clamping comes after the move so the returned flag compares the final position.
        clampCamera();

        if (oldX == Level.cameraOffsetX && oldY == Level.cameraOffsetY) {
            Level.scrollSpeedY = 2621440;
            Level.scrollSpeedX = 2621440;
            return true;
        }
        return false;
    }
    /**
     * Holds the camera within its bounds and hides the arrow for any edge it reaches; when the
     * level fits in the view the upper and lower limits coincide, so all four arrows are cleared.
     */
    void clampCamera() {
        if (Level.cameraOffsetX >= this.maxCameraX) {
            Level.cameraOffsetX = this.maxCameraX;
            this.showLeftEdge = false;
        }
        if (Level.cameraOffsetX <= this.minCameraX) {
            Level.cameraOffsetX = this.minCameraX;
            this.showRightEdge = false;
        }
        if (Level.cameraOffsetY >= this.maxCameraY) {
            Level.cameraOffsetY = this.maxCameraY;
            this.showTopEdge = false;
        }
        if (Level.cameraOffsetY <= this.minCameraY) {
            Level.cameraOffsetY = this.minCameraY;
            this.showBottomEdge = false;
        }
    }
    /**
     * Per-frame update: bounce and flying sprites always advance; when paused only the HUD outline
     * blinks, otherwise creatures, tile toggles, the hint timer, camera and sparks advance too.
     */
    public void update(int delta) {
        // Bounce physics run at a fixed step of 40 gameTime units, independent of delta.
        if (FruitCanvas.gameTime - Level.lastBounceTick >= 40L) {
            Level.lastBounceTick = FruitCanvas.gameTime;
            FruitCanvas.updateBounce();
            if (this.bouncing) {
                fallTimer += 9;
                // Height = start + (v + g * t / 2) * t with g = 9.81 and t = fallTimer / 10; from
                // -55 px with v = 0, the step to t = 18 gives -40 px.
                jumpHeight = (jumpVelocity + ((fallTimer << 16) / 10 * 981 / 100 >> 1)) * fallTimer / 10 + jumpPosition >> 16;
                // On reaching the ground the sprite rebounds with 60% of the speed it had one step
                // earlier, reversed, and the fall restarts from 0.
                if (jumpHeight >= 0) {
                    jumpHeight = 0;
                    jumpVelocity = -(6 * (jumpVelocity + ((fallTimer - 9 << 16) / 10 * 981 / 100)) / 10);
                    jumpPosition = jumpHeight << 16;
                    fallTimer = 0;
                    // Bouncing ends once the rebound speed is at most 10 in 16.16, under a
                    // thousandth of a pixel.
                    if (jumpVelocity >= -10) {
                        this.bouncing = false;
                    }
                }
            }
        }
        this.updateSprites();
        // Pause blinking uses the system clock at 500 ms rather than gameTime.
        if (FruitCanvas.paused) {
            if (System.currentTimeMillis() - outlineBlinkTime >= 500L) {
                outlineBlink = !outlineBlink;
                outlineBlinkTime = System.currentTimeMillis();
            }
            return;
        }
        // Creatures are frozen while the player's moveDir is 5; otherwise only those with
        // usesAltSprite or a nonzero moveState are updated.
        if (FruitCanvas.nina.moveDir != 5) {
            for (int i = 0; i < this.creatureCount; ++i) {
                Creature creature = this.creatures[i];
                if (this.creatures[i] != null && (creature.usesAltSprite || creature.moveState != 0)) {
                    creature.update(delta);
                }
            }
        }
        if (this.hasBlinker && FruitCanvas.gameTime - this.blinkTime >= 2000L) {
            this.blinkTime = FruitCanvas.gameTime;
            this.blinkState = !this.blinkState;
        }
        if (this.hasTimer && FruitCanvas.gameTime - this.timerTime >= 400L) {
            this.timerTime = FruitCanvas.gameTime;
            this.timerState = !this.timerState;
        }
        if (this.showHint && FruitCanvas.gameTime - this.hintTime >= 10000L) {
            this.hintTime = FruitCanvas.gameTime;
            this.showHint = false;
        }
        // The camera follows the player here; moveCamera's result is not used.
        this.moveCamera(delta, false, false);
        this.updateSparks(delta);
    }
    /**
     * Keeps the spark burst over the selected slot going for sparkDuration after sparkStartTime,
     * then lets the sparks die out.
     */
    public void updateSparks(int delta) {
        if (Level.sparksActive) {
            int finished = 0;
            for (int i = 0; i < sparkLife.length; ++i) {
                // A free slot respawns at a random point inside the selected cell, with life 10
                // plus randomValue() modulo 10, while the burst period lasts.
                if (sparkLife[i] == -1) {
                    if (FruitCanvas.gameTime - Level.sparkStartTime < Level.sparkDuration) {
                        sparkX[i] = (FruitCanvas.selectedSlot % Level.gridWidth * 17 + GameUtils.randomValue() % 17 << 8);
                        sparkY[i] = (FruitCanvas.selectedSlot / Level.gridWidth * 17 + GameUtils.randomValue() % 17 << 8);
                        sparkLife[i] = (byte) (10 + GameUtils.randomValue() % 10);
                    } else {
                        ++finished;
                    }
                } else {
                    // A live spark loses one life per update and rises 1280 / 1024 units of 24.8
                    // per delta unit, i.e. 5 px per 1024; life reaching -1 frees the slot.
                    --Level.sparkLife[i];
                    Level.sparkY[i] -= 1280 * delta / 1024;
                }
            }
            // The burst ends only when every slot is free and the period has passed, counted in
            // one pass.
            if (finished == Level.sparkLife.length) {
                Level.sparksActive = false;
            }
        }
    }
    /**
     * Finds the partner cell of a paired data value, e.g. 10 looks for 11 and 11 looks for 10,
     * returning the first match in row-major order or -1.
     */
    public int findTileIndex(int tileValue) {
        int total = Level.gridWidth * Level.gridHeight;
        // the value with its lowest bit flipped
        int value = tileValue & ~1 | tileValue + 1 & 1;
        for (int i = 0; i < total; ++i) {
            if (this.tileData[i] == value) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Checks, in this order, the door, solid fruits, creatures and resting sprites at a cell and
     * returns the first hit's type (9 for the door) or 0; hitIndex records which object was hit.
     */
    public byte probeTile(int col, int row, boolean checkFruits, boolean checkCreatures, boolean checkSprites, boolean checkDoor, int excludeIndex) {
        int tileIndex = col + row * Level.gridWidth;
        this.hitIndex = -1;
        if (checkDoor && this.doorCol == col && this.doorRow == row) {
            return 9;
        }
        if (checkFruits) {
            int tileX = col * 17;
            int tileY = row * 17;
            for (int i = 0; i < this.itemCount; ++i) {
                if (i != excludeIndex && FruitCanvas.fruits[i].solid) {
                    int padL = 0, padR = 0, padT = 0, padB = 0;
                    // Padding applies only when no fruit is excluded: padL and padT shift the box
                    // start while padR and padB widen it, so direction 1 grows it 5 px left (shift
                    // and widening cancel on the right), 2 right, 3 up and 4 down.
                    if (excludeIndex == -1) {
                        switch (FruitCanvas.fruits[i].direction) {
                            case 1:
                                padR = 5;
                                padL = 5;
                                break;
                            case 2:
                                padR = 5;
                                break;
                            case 3:
                                padB = 5;
                                padT = 5;
                                break;
                            case 4:
                                padB = 5;
                                break;
                        }
                    }
                    // The box starts 17 px before the fruit and spans 34 px with strict tests: a
                    // fruit exactly at x 51 matches only column 3, while one at x 60 matches
                    // columns 3 and 4.
                    int rectX = (FruitCanvas.fruits[i].fixedX >> 16) - 17 - padL;
                    int rectY = (FruitCanvas.fruits[i].fixedY >> 16) - 17 - padT;
                    if (tileX > rectX && tileX < rectX + 34 + padR && tileY > rectY && tileY < rectY + 34 + padB) {
                        this.hitIndex = (byte) i;
                        return FruitCanvas.fruits[i].type;
                    }
                }
            }
        }
        if (checkCreatures) {
            for (int i = 0; i < this.creatureCount; ++i) {
                // Creatures match by their tileIndex, the same column-plus-row-times-width index
                // as the cell.
                if (this.creatures[i] != null && this.creatures[i].tileIndex == tileIndex) {
                    this.hitIndex = (byte) i;
                    return this.creatures[i].type;
                }
            }
        }
        if (checkSprites) {
            for (int i = 0; i < Level.spriteCount; ++i) {
                // A sprite matches by its stored cell and returns its type id, 12 to 20.
                if (this.spriteFrame[i] != -1 && this.spriteCol[i] == col && this.spriteRow[i] == row) {
                    this.hitIndex = (byte) i;
                    return this.spriteFrame[i];
                }
            }
        }
        return 0;
    }
    /**
     * Launches a resting sprite toward the counter icon: its position becomes screen coordinates
     * with the same offsets as drawFallingSprites, and the velocity covers the gap to (viewX + 1,
     * viewY - 2), where drawScore draws the icon, in five steps.
     */
    public void dropSprite(int index) {
        int sprLeft = -2 + FruitCanvas.viewX + (Level.cameraOffsetX +this.spriteXFixed[index] >> 16);
        int sprTop = 17 - 20 + FruitCanvas.viewY + (Level.cameraOffsetY +this.spriteYFixed[index] >> 16);
        this.spriteXFixed[index] = sprLeft << 16;
        this.spriteYFixed[index] = sprTop << 16;
        // The gap in pixels is shifted to 16.16 before dividing by 5, e.g. a sprite at x 100 with
        // viewX 0 moves -99 / 5 = -19.8 px per step.
        this.spriteVx[index] = (1 + FruitCanvas.viewX - sprLeft << 16) / 5;
        this.spriteVy[index] = (-2 + FruitCanvas.viewY - sprTop << 16) / 5;
        this.spriteTimer[index] = 0;
        // The count drops when the flight starts, not when it lands; the last pickup sets
        // flashFrames to 1.
        --this.remaining;
        if (this.remaining == 0) {
            FruitCanvas.flashFrames = 1;
        }
    }
    /**
     * Draws flying sprites, then the counter icon and two digits of remaining, e.g. 17 shows
     * frames 1 and 7; after the last pickup the popup moves up a pixel per call until hidden.
     */
    public void drawScore(Graphics g) {
        this.drawSprites(g);
        int startX = 1 + FruitCanvas.viewX;
        int startY = -2 + FruitCanvas.viewY;
        if (this.popupOffset > -40) {
            FruitCanvas.cursor.x = startX;
            FruitCanvas.cursor.y = startY + this.popupOffset;
            FruitCanvas.cursor.setFrame(9);
            FruitCanvas.cursor.draw(g);
            startY += 5;
            int tens = this.remaining / 10;
            int ones = this.remaining % 10;
            FruitCanvas.digits.x = startX + 20;
            FruitCanvas.digits.y = startY + this.popupOffset;
            FruitCanvas.digits.setFrame(tens);
            FruitCanvas.digits.draw(g);
            FruitCanvas.digits.x += 8;
            FruitCanvas.digits.setFrame(ones);
            FruitCanvas.digits.draw(g);
            if (this.remaining == 0) {
                --this.popupOffset;
            }
        }
    }
    /**
     * Free camera scrolling by keys at four times the player's speeds per 1024 delta units; all
     * arrows are shown first so that clampCamera can hide those at a limit.
     */
    public void handleKeys(int delta) {
        this.showBottomEdge = this.showTopEdge = true;
        this.showRightEdge = this.showLeftEdge = true;

        // Left raises the offset, moving the view toward the level's left edge; right lowers it.
        if (FruitCanvas.keyLeft) {
            Level.cameraOffsetX += (Player2.horizontalSpeed << 2) * delta / 1024;
        }
        if (FruitCanvas.keyRight) {
            Level.cameraOffsetX -= (Player2.horizontalSpeed << 2) * delta / 1024;
        }
        if (FruitCanvas.keyUp) {
            Level.cameraOffsetY += (Player2.verticalSpeed << 2) * delta / 1024;
        }
        if (FruitCanvas.keyDown) {
            Level.cameraOffsetY -= (Player2.verticalSpeed << 2) * delta / 1024;
        }
        this.clampCamera();
    }
    /**
     * Draws the level label with its number centred vertically, then a triangle arrow at each
     * scrollable edge.
     */
    public void drawHud(Graphics g) {
        Font cf = g.getFont();
        int y = FruitCanvas.centerY - (cf.getHeight() >> 1);
        String name = FruitCanvas.selectedString(GameUtils.levelLabels);
        FruitCanvas.drawText(g, name + " " + (FruitCanvas.menuIndex + 1), -1, y, -1);
        y += cf.getHeight() + 2;
        int[] dx = {0, -1, 1, 0, 0};
        int[] dy = {0, 0, 0, -1, 1};
        // Passes 4 to 1 draw black copies shifted one pixel in each direction and pass 0 draws
        // white on top, giving each arrow a black outline.
        for (int s = dx.length - 1; s >= 0; --s) {
            if (s == 0) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(0);
            }
            int offX = dx[s];
            int offY = dy[s];
            // While the outline blink is on no arrow is drawn, so they flash every 500 ms when
            // paused.
            if (this.outlineBlink) {
                continue;
            }
            if (this.showTopEdge) {
                int cx = FruitCanvas.centerX + offX;
                int cy = FruitCanvas.viewY + offY + 1;
                // Five horizontal lines of growing width form the top arrow's triangle; the other
                // edges do the same along their own axis.
                for (int i = 0; i < 5; ++i) {
                    g.drawLine(cx - i, cy + i, cx + i, cy + i);
                }
            }
            if (this.showBottomEdge) {
                int cx = FruitCanvas.centerX + offX;
                int cy = FruitCanvas.viewY + FruitCanvas.viewHeight - 2 + offY;
                for (int i = 0; i < 5; ++i) {
                    g.drawLine(cx - i, cy - i, cx + i, cy - i);
                }
            }
            if (this.showLeftEdge) {
                int cy = FruitCanvas.centerY + offY;
                int cx = FruitCanvas.viewX + offX + 1;
                for (int i = 0; i < 5; ++i) {
                    g.drawLine(cx + i, cy - i, cx + i, cy + i);
                }
            }
            if (this.showRightEdge) {
                int cy = FruitCanvas.centerY + offY;
                int cx = FruitCanvas.viewX + FruitCanvas.viewWidth - 2 + offX;
                for (int i = 0; i < 5; ++i) {
                    g.drawLine(cx - i, cy - i, cx - i, cy + i);
                }
            }
        }
    }
    /**
     * Reads a bitWidth-bit field starting at bit bitOffset, most significant bit first, into
     * dst[dstIndex]; bitWidth must be at most 8 so a field spans one or two bytes.
     */
    public void extractBits(int bitWidth, int bitOffset, byte[] src, int dstIndex, byte[] dst) {
        // shift is the number of bits left below the field in its first byte: width 3 at offset 3
        // gives 2, so the value is (byte >> 2) & 7.
        int shift = (7 - (bitOffset & 0x7) - bitWidth) + 1;
        if (shift >= 0) {
            dst[dstIndex] = (byte) (src[bitOffset >> 3] >> shift & (1 << bitWidth) - 1);
        } else {
            shift = -shift;
            // A field crossing a byte boundary, e.g. width 3 at offset 6 (shift 1), takes the
            // first byte's low 2 bits shifted left by 1 and the next byte's top bit.
            dst[dstIndex] = (byte) ((src[bitOffset >> 3] & (1 << bitWidth - shift) - 1) << shift);
            dst[dstIndex] |= (byte) (src[(bitOffset >> 3) + 1] >> 8 - shift & (1 << shift) - 1);
        }
    }
    /**
     * Reads one bit-packed layer: a width byte, then width bits per cell; a null dest only skips
     * the layer's bytes to reach the next one.
     */
    public void readLayer(byte[] dest) {
        try {
            byte bitWidth = this.levelStream.readByte();
            // Bytes rounded up: width 3 over 120 cells is 360 bits, (360 - 1) / 8 + 1 = 45 bytes.
            int layerBytes = (bitWidth * Level.gridWidth * Level.gridHeight - 1) / 8 + 1;
            if (dest != null) {
                byte[] raw = new byte[layerBytes];
                FruitCanvas.readFully(this.levelStream, raw, 0, layerBytes);
                int offset = 0;
                for (int i = 0; i < dest.length; ++i) {
                    extractBits(bitWidth, offset, raw, i, dest);
                    offset += bitWidth;
                }
            } else {
                FruitCanvas.skipFully(this.levelStream, layerBytes);
            }
        } catch (IOException e) {
        }
    }
    /**
     * Walks the level records in order, fully parsing only targetLevel; earlier records are read
     * or skipped field by field because their length depends on their grid size and entity count.
     */
    public void loadLevel(int targetLevel) {
        try {
            for (int i = 0; i <= targetLevel; ++i) {
                Level.gridWidth = (this.levelStream.readByte() & 0xFF);
                Level.gridHeight = (this.levelStream.readByte() & 0xFF);
                if (i == targetLevel) {
                    this.tileTypes = new byte[Level.gridWidth * Level.gridHeight];
                    this.tileFlags = new byte[Level.gridWidth * Level.gridHeight];
                    this.tileData = new byte[Level.gridWidth * Level.gridHeight];
                    this.tileSubtype = new byte[Level.gridWidth * Level.gridHeight];
                    this.readLayer(this.tileTypes);
                    this.readLayer(this.tileFlags);
                    this.readLayer(this.tileData);
                    // The subtype layer is not bit-packed: one raw byte per cell.
                    FruitCanvas.readFully(this.levelStream, this.tileSubtype, 0, Level.gridWidth * Level.gridHeight);
                    this.tileCodes = new byte[Level.gridWidth * Level.gridHeight];
                    // tileCodes starts as a copy of the types so push-block markers can be written
                    // without losing the original types.
                    for (int j = 0; j < Level.gridWidth * Level.gridHeight; ++j) {
                        this.tileCodes[j] = this.tileTypes[j];
                    }
                } else {
                    this.readLayer(null);
                    this.readLayer(null);
                    this.readLayer(null);
                    FruitCanvas.skipFully(this.levelStream, Level.gridWidth * Level.gridHeight);
                }
                if (i == targetLevel) {
                    // Three counts, each a signed byte, for fruits, creatures and sprites; other
                    // records skip the same three bytes as a short and a byte.
                    this.itemCount = this.levelStream.readByte();
                    this.creatureCount = this.levelStream.readByte();
                    Level.spriteCount = this.levelStream.readByte();
                    if (Level.spriteCount > 0) {
                        this.spriteCol = new byte[Level.spriteCount];
                        this.spriteRow = new byte[Level.spriteCount];
                        this.spriteFrame = new byte[Level.spriteCount];
                        this.spriteXFixed = new int[Level.spriteCount];
                        this.spriteYFixed = new int[Level.spriteCount];
                        this.spriteVx = new int[Level.spriteCount];
                        this.spriteVy = new int[Level.spriteCount];
                        this.spriteTimer = new byte[Level.spriteCount];
                    }
                    if (this.creatureCount > 0) {
                        this.creatures = new Creature[this.creatureCount];
                    }
                    if (this.itemCount > 0) {
                        FruitCanvas.fruits = new Fruit[this.itemCount];
                    }
                } else {
                    this.levelStream.readShort();
                    this.levelStream.readByte();
                }
                int totalEntities = this.levelStream.readByte() & 0xFF;
                if (i == targetLevel) {
                    // Entries not counted as fruits, creatures or sprites are door and items, less
                    // one for the start cell entry.
                    this.itemCodes = new byte[totalEntities - this.itemCount - this.creatureCount - Level.spriteCount - 1];
                    this.itemTypes = new byte[totalEntities - this.itemCount - this.creatureCount - Level.spriteCount - 1];
                }
                int itemIdx = 0;
                byte spriteBlock = 0;
                // Each entity is a cell byte and a type byte; other records still read both to
                // keep the stream aligned.
                for (int idx = 0; idx < totalEntities; ++idx) {
                    byte pos = this.levelStream.readByte();
                    byte col = (byte)((pos & 0xFF) % Level.gridWidth);
                    byte row = (byte)((pos & 0xFF) / Level.gridWidth);
                    byte typeId = this.levelStream.readByte();
                    if (i == targetLevel) {
                        if (typeId >= 21) {
                            // The fruit array slot and the index passed to Fruit are both the old
                            // fruitIndex, since the post-increment is evaluated last.
                            FruitCanvas.fruits[this.fruitIndex] = new Fruit(col, row, typeId, spriteTypeMap[typeId], this.fruitIndex++);
                        } else if (typeId >= 12) {
                            // Sprite types 12 to 20 fill the sprite arrays at index remaining,
                            // starting at rest (timer -1) at their cell's pixel position.
                            this.spriteCol[this.remaining] = col;
                            this.spriteRow[this.remaining] = row;
                            this.spriteXFixed[this.remaining] = col * 17 << 16;
                            this.spriteYFixed[this.remaining] = row * 17 << 16;
                            this.spriteTimer[this.remaining] = -1;
                            this.spriteFrame[this.remaining++] = typeId;
                        } else if (typeId >= 5 && typeId != 7) {
                            // The array index is evaluated, and creatureIndex incremented, before
                            // the constructor's arguments, so creatureIndex - 1 is this creature's
                            // own slot.
                            this.creatures[this.creatureIndex++] = new Creature(col, row, typeId, spriteTypeMap[typeId], this.creatureIndex - 1);
                            if (typeId <= 6) {
                                this.hasPlatforms = true;
                                this.creatures[this.creatureIndex - 1].slot = spriteBlock++;
                            } else {
                                // Types 8 to 11 are push blocks: the cell gets code
                                // -creatureIndex, e.g. -3 for creatures[2], which drawLevel
                                // decodes as -code - 1.
                                this.tileCodes[pos & 0xFF] = (byte)(-this.creatureIndex);
                                this.hasPushBlocks = true;
                            }
                        } else if (typeId == 7) {
                            this.doorCol = col;
                            this.doorRow = row;
                            this.doorFixedX = this.doorCol * 17 << 16;
                            this.doorFixedY = this.doorRow * 17 << 16;
                            this.hasItems = true;
                            // The door is both the door target and a type-7 item, so drawItems
                            // draws it in its row.
                            this.itemCodes[itemIdx] = pos;
                            this.itemTypes[itemIdx++] = typeId;
                        } else if (typeId >= 1) {
                            this.hasItems = true;
                            this.itemCodes[itemIdx] = pos;
                            this.itemTypes[itemIdx++] = typeId;
                            if (typeId == 4) {
                                this.hasSpecialTile = true;
                            } else {
                                // Items of types 1 to 3 mark their cell's data as 1; type 4 only
                                // sets hasSpecialTile.
                                this.tileData[pos & 0xFF] = 1;
                            }
                        } else if (typeId == 0) {
                            // Type 0 is the player's start cell, used by spawnPlayer.
                            this.startCol = col;
                            this.startRow = row;
                        }
                    }
                }
            }
            // sortOrder lists fruit indices in order and ends with -1 for the player.
            this.sortOrder = new byte[this.itemCount + 1];
            int j = 0;
            while (j < this.sortOrder.length - 1) {
                this.sortOrder[j] = (byte)j;
                ++j;
            }
            this.sortOrder[j] = -1;
            if (this.hasItems) {
                for (int idx = 0; idx < this.itemCodes.length - 1; ++idx) {
                    for (int inner = idx + 1; inner < this.itemCodes.length; ++inner) {
                        byte itemA = this.itemCodes[idx];
                        byte itemB = this.itemCodes[inner];
                        byte typeA = this.itemTypes[idx];
                        byte typeB = this.itemTypes[inner];
                        byte rowA = (byte) ((itemA & 0xFF) / Level.gridWidth);
                        byte rowB = (byte) ((itemB & 0xFF) / Level.gridWidth);
                        // Exchange sort by row: each outer position ends with the lowest row
                        // remaining, and equal rows are swapped as well, so the arrays end in
                        // nondecreasing row order.
                        if (rowB <= rowA) {
                            this.itemCodes[idx] = itemB;
                            this.itemCodes[inner] = itemA;
                            this.itemTypes[idx] = typeB;
                            this.itemTypes[inner] = typeA;
                        }
                    }
                }
            }
            // The stream is used once: it is closed and dropped so a new level needs initLevel to
            // reopen the resource.
            this.levelStream.close();
            this.levelStream = null;
            System.gc();
        } catch (IOException e) {
        }
    }
    /**
     * Opens the level resource and builds the level for levelIndex; returns false only if an
     * IOException reaches this method, which the two header reads can raise since loadLevel
     * handles its own.
     */
    public boolean initLevel(int levelIndex) {
        try {
            InputStream resource = FruitFactory.instance.getClass().getResourceAsStream("/Levels.bin");
            this.levelStream = new DataInputStream(resource);
            // Header: the tile sprite count (unsigned), then a byte stored in
            // FruitCanvas.spareState.
            this.tileSprites = new Sprite[this.levelStream.readByte() & 0xFF];
            FruitCanvas.spareState = this.levelStream.readByte();
            loadLevel(levelIndex);
            // Must follow loadLevel, because fruit paths are assigned to the fruits loadLevel just
            // created.
            this.loadOpponentData("opponents.bin", levelIndex);
            // One pass over the grid sets hasStartTile, worldType, hasBlinker and hasTimer.
            for (int i = 0; i < Level.gridWidth * Level.gridHeight; ++i) {
                byte type = this.tileTypes[i];
                if (type == 0) {
                    this.hasStartTile = true;
                }
                if (type > 0 && type < 4) {
                    Level.worldType = type;
                }
                byte data = this.tileData[i];
                if (data == 4) {
                    this.hasBlinker = true;
                } else if (data >= 6 && data <= 8) {
                    continue;
                } else if (data >= 9 && data <= 12) {
                    this.hasTimer = true;
                }
            }
            if (this.hasBlinker) {
                this.blinkTime = FruitCanvas.gameTime;
            }
            if (this.hasTimer) {
                this.timerTime = FruitCanvas.gameTime;
            }
            // Bounds depend on the grid size loadLevel just read.
            this.computeCameraBounds();
            // The two checkerboard halves of resting sprites start 50 and 55 px above their cells
            // and bounce down, with the odd half already one step (fallTimer 9) into its fall.
            Level.bounceHeight = -50;
            Level.bouncePosition = Level.bounceHeight << 16;
            bounceActive = true;
            jumpHeight = -55;
            fallTimer = 9;
            jumpPosition = jumpHeight << 16;
            this.bouncing = true;
            Level.lastBounceTick = FruitCanvas.gameTime;
            jumpVelocity = 0;
            Level.bounceVelocity = 0;
            Level.bounceTimer = 0;
            return true;
        } catch (IOException e) {}
        return false;
    }
    /**
     * Creates the tile sprites, sets platform frames, places the player on its start cell, resets
     * its magic effect and snaps the camera; initLevel must have run first.
     */
    public void spawnPlayer() {
        byte[] tileImages = { 31, 5, 7, 4 };
        // Only code worldType and, if present, code 0 get a sprite, and drawLevel needs one for
        // every nonnegative code it meets.
        this.tileSprites[Level.worldType] = new Sprite(null, tileImages[Level.worldType], 17, 17);
        if (this.hasStartTile) {
            this.tileSprites[0] = new Sprite(null, tileImages[0], 17, 17);
        }
        // Platform creatures using the alternate sprite show frame worldType - 1 to match the
        // world's tiles.
        if (this.hasPlatforms) {
            for (int i = 0; i < this.creatures.length; ++i) {
                if (this.creatures[i].usesAltSprite) {
                    this.creatures[i].currentFrame = (byte)(Level.worldType - 1);
                }
            }
        }
        FruitCanvas.nina.setCell(this.startCol, this.startRow);
        Player2.magicActive = true;
        Player2.lastMagicTime = FruitCanvas.gameTime;
        Player2.wobbleY = Player2.wobbleX = 0;
        Player2.phaseIndex = 0;
        Player2.magicSize = 5;
        Player2.wobbleDir = Player2.magicSizeStep = 1;
        // Zero delta with instant true puts the camera on its target before the first frame, then
        // clamps it.
        this.moveCamera(0, true, false);
    }
    /**
     * A level larger than the view may scroll from 0 to -(level size - view size); a smaller level
     * is centred, e.g. a 176 px view and 8 columns (136 px) give 20 px, shifted by 15 to halve and
     * convert to 16.16.
     */
    public void computeCameraBounds() {
        int levelW = 17 * Level.gridWidth;
        if (FruitCanvas.viewWidth < levelW) {
            this.maxCameraX = 0;
            this.minCameraX = -levelW + FruitCanvas.viewWidth << 16;
        } else {
            this.maxCameraX = FruitCanvas.viewWidth - levelW << 15;
            this.minCameraX = this.maxCameraX;
        }
        int levelH = 17 * Level.gridHeight;
        if (FruitCanvas.viewHeight < levelH) {
            this.maxCameraY = 0;
            this.minCameraY = -levelH + FruitCanvas.viewHeight << 16;
        } else {
            this.maxCameraY = FruitCanvas.viewHeight - levelH << 15;
            this.minCameraY = this.maxCameraY;
        }
    }
    /**
     * Reads the target level's record from a second resource: records are prefixed by a short
     * length so earlier ones are skipped whole, then a volume byte and one path per fruit are
     * read.
     */
    public void loadOpponentData(String resName, int targetLevel) {
        DataInputStream ds = new DataInputStream(FruitCanvas.instance.getClass().getResourceAsStream("/" + resName));
        try {
            for (int i = 0; i < targetLevel; ++i) {
                ds.skipBytes(ds.readShort());
            }
            ds.readShort();
            // A negative byte maps to -value + 127, so -1 becomes 128.
            Level.bgmVolume = ds.readByte();
            if (Level.bgmVolume < 0) {
                Level.bgmVolume = (short)(-Level.bgmVolume + Byte.MAX_VALUE);
            }
            ds.readByte();
            // Per fruit: a flag byte, two more bytes when it is 1, an animation flag, a short
            // frame count and that many shorts passed to setPath.
            for (int i = 0; i < FruitCanvas.fruits.length; ++i) {
                boolean hasMoving = ds.readByte() == 1;
                if (hasMoving) {
                    ds.readByte();
                    ds.readByte();
                }
                byte animFlag = ds.readByte();
                short frameCount = ds.readShort();
                short[] frameData = new short[frameCount];
                for (short f = 0; f < frameCount; ++f) {
                    frameData[f] = ds.readShort();
                }
                FruitCanvas.fruits[i].setPath(frameData, animFlag);
            }
        } catch (Exception e) {
            // Ignore exceptions during resource loading
        } finally {
            try {
                ds.close();
            } catch (Exception e) {
            }
        }
    }
}
