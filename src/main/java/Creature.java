/*
 * Creature models a grid-bound object that moves one 17-pixel tile at a time in 16.16 fixed-point
 * pixel coordinates and is drawn with one of two shared sprites held by FruitCanvas. A step begins
 * in chooseDirection for types 7 and 8, which patrol back and forth along one axis and pause at
 * blocked ends, or in the tryMove methods for the other types. Either path sets moveState,
 * destinationPixel and nextTileBoundary; update then advances the position each frame and moves
 * column, row and tileIndex at the halfway point. When FruitCanvas.nina stands idle on a type 7 or
 * 8 creature's tile, update carries it along with setState.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {

   /**
    * column and row are the grid cell. mapMarker is written into level.tileCodes as -mapMarker - 1
    * when a non-alt creature stops.
    */
   public byte column,  row,  type, mapMarker;
   /**
    * Row-major cell index, column + row * Level.gridWidth, kept in step with column and row
    * whenever either changes.
    */
   public short tileIndex;
   public byte movementDirection, frameRow, frameOffsetX;
   public byte currentFrame;
   /**
    * Sprite size, used in draw to centre the sprite horizontally on the 17-pixel tile and align
    * its bottom edge with the tile's.
    */
   public byte width,  height;

   /**
    * Top-left corner in 16.16 fixed point, so pixelX >> 16 is the whole-pixel x.
    */
   public int pixelX,  pixelY;
   /**
    * Fixed-point pixels per 1024 time units; update multiplies by timeElapsed before dividing, so
    * with 40 << 16 the product stays inside int only while timeElapsed is below about 819.
    */
   public int speedX,  speedY;
   /**
    * Fixed-point coordinate on the moving axis where the current step ends; update clamps to it.
    */
   public int destinationPixel;
   /**
    * Halfway point of the current step; update sets it to -1 once crossed so the cell indices
    * change only once per step.
    */
   public int nextTileBoundary;

   public boolean movesHorizontally;
   /**
    * 0 is idle; 1 to 4 move left, right, up and down.
    */
   public byte moveState;
   public boolean usesAltSprite;
   /**
    * Cleared when a non-alt creature stops and writes its marker, set again by restoreTile.
    */
   public boolean occupiesTile;
   /**
    * reverse picks which way the patrol steps along its axis; waiting holds the creature still
    * until enough game time has passed.
    */
   public boolean reverse,  waiting;
   /**
    * Compared with Player2.lastCell to decide whether this creature may carry FruitCanvas.nina.
    */
   public byte slot;
   public long waitStartTime;


   public Creature(
      int column, int row, int facingDirection, int type, int mapMarker
   ) {
      // Maps facingDirection 8 to 11 onto frames; direction 9 gives index 1, frame 3. Only non-alt
      // types read it, and a direction outside 8..11 throws ArrayIndexOutOfBoundsException.
      final byte[] CURRENT_FRAMES = {2, 3, 0, 1};

      this.mapMarker = (byte) mapMarker;
      this.column = (byte) column;
      this.row = (byte) row;

      movementDirection = (byte) facingDirection;
      this.type = (byte) type;
      tileIndex = (short) (column + row * Level.gridWidth);

      // Positions are 16.16 fixed point, tiles are 17 pixels wide
      pixelX = (this.column * 17) << 16;
      pixelY = (this.row * 17) << 16;

      // Types outside 3..8 keep zero width, height and frame offsets.
      switch (type) {
         case 3:
            frameOffsetX = 0 * 17;
            frameRow = 0;
            width = 17;
            height = 17;
            break;

         case 4:
            frameOffsetX = 3 * 17;
            frameRow = 0;
            width = 17;
            height = 17;
            break;

         case 5:
            frameOffsetX = 2 * 17;
            frameRow = 0;
            width = 17;
            height = 17;
            break;

         case 6:
            frameOffsetX = 1 * 17;
            frameRow = 0;
            width = 17;
            height = 17;
            break;

         case 7:
            frameOffsetX = 2 * 17;
            frameRow = 1;
            // Types 7 and 8 use a 21 by 23 sprite, larger than one tile.
            width = 17 + 4;
            height = 17 + 6;
            break;

         case 8:
            frameOffsetX = 2 * 17;
            frameRow = 1;
            width = 17 + 4;
            height = 17 + 6;
            break;
      }

      usesAltSprite = (type == 7) ||
                      (type == 8);
      // Types 7 and 8 start out occupying their tile and patrol horizontally for type 7,
      // vertically for type 8.
      if (usesAltSprite) {
         occupiesTile = true;
         movesHorizontally = (type == 7);
      }
      else {
         currentFrame =
            CURRENT_FRAMES[movementDirection - 8];
      }

      moveState = 0;

      // Type 7 and 8 creatures move at half the speed of the others.
      speedX = speedY = (usesAltSprite ? 20 : 40) << 16;
   }

   public void update(final int timeElapsed) {
      boolean moved;

      short oldTileIndex;

      moved = false;

      oldTileIndex = tileIndex;

      if (usesAltSprite) {
         // A patrolling creature may start its next step before the rider check and integration
         // below.
         chooseDirection();

         // Carry FruitCanvas.nina only while it is idle on this tile. No creature claimed yet, or
         // this creature already holding it, claims at once; a different slot claims only when
         // pathDirty is false, then marks pathDirty so another creature cannot claim it in the
         // same path.
         if ((FruitCanvas.nina.moveState == 0) &&
            (FruitCanvas.nina.cellIndex == tileIndex)) {
            if (Player2.lastCell >= 0) {
               if (Player2.lastCell != slot) {
                  if (!FruitCanvas.nina.pathDirty) {
                     Player2.lastCell = slot;
                     moved = true;
                     FruitCanvas.nina.pathDirty = true;
                  }
               }
               else {
                  Player2.lastCell = slot;
                  moved = true;
               }
            }
            else {
               Player2.lastCell = slot;
               moved = true;
            }
         }
      }

      if (moveState != 0) {
         switch (moveState) {
            case 1: // left
               pixelX -= (speedX * timeElapsed) / 1024;
               // Example moving left from column 5: destination is 68 px, boundary 76.5 px, so
               // column becomes 4 once pixelX drops to 76.5 px or below.
               if ((nextTileBoundary != -1) && (pixelX <= nextTileBoundary)) {
                  nextTileBoundary = -1;

                  --column;
                  --tileIndex;
               }
               // Clamp so a long frame never carries the creature past its target tile.
               if (pixelX <= destinationPixel) {
                  pixelX = destinationPixel;
                  moveState = 0;
               }
               break;

            case 2: // right
               pixelX += (speedX * timeElapsed) / 1024;
               if ((nextTileBoundary != -1) && (pixelX >= nextTileBoundary)) {
                  nextTileBoundary = -1;

                  ++column;
                  ++tileIndex;
               }
               if (pixelX >= destinationPixel) {
                  pixelX = destinationPixel;
                  moveState = 0;
               }
               break;

            case 3: // up
               pixelY -= (speedY * timeElapsed) / 1024;
               if ((nextTileBoundary != -1) && (pixelY <= nextTileBoundary)) {
                  nextTileBoundary = -1;

                  --row;
                  tileIndex -= Level.gridWidth;
               }
               if (pixelY <= destinationPixel) {
                  pixelY = destinationPixel;
                  moveState = 0;
               }
               break;

            case 4: // down
               pixelY += (speedY * timeElapsed) / 1024;
               if ((nextTileBoundary != -1) && (pixelY >= nextTileBoundary)) {
                  nextTileBoundary = -1;
                  ++row;
                  tileIndex += Level.gridWidth;
               }
               if (pixelY >= destinationPixel) {
                  pixelY = destinationPixel;
                  moveState = 0;
               }
               break;
         }

         // A non-alt creature that just stopped marks its cell in tileCodes; mapMarker 3 writes
         // -4.
         if ((usesAltSprite == false) &&
             (moveState == 0)) {
            FruitCanvas.level.tileCodes[tileIndex] = (byte) (-mapMarker - 1);
            occupiesTile = false;
         }
      }

      if (moved) {
         // Rider is placed at the creature's cell and position, 131072 (2 << 16, two pixels)
         // higher.
         FruitCanvas.nina.setState( column, row, pixelX, pixelY - 131072,
                             tileIndex);

         // Crossing into a new tile this frame clears pathDirty again.
         if (oldTileIndex != tileIndex) {
            FruitCanvas.nina.pathDirty = false;
         }
      }
   }

   public void draw(final Graphics g) {
      int posX, posY;

      // Fixed-point world position plus camera offset, shifted to whole pixels; for a 21 by 23
      // sprite the x offset is -2 and the y offset -6.
      posX = FruitCanvas.viewX + ((pixelX + Level.cameraOffsetX) >> 16) +
             (((17 - width) >> 1));
      posY = FruitCanvas.viewY + ((pixelY + Level.cameraOffsetY) >> 16) +
             (17 - height);

      // Skip drawing unless some part of the sprite falls inside the view rectangle.
      if ((posX > FruitCanvas.viewX - width) && (posX < FruitCanvas.viewX + FruitCanvas.viewWidth) &&
          (posY > FruitCanvas.viewY - height) && (posY < FruitCanvas.viewY + FruitCanvas.viewHeight)) {
         if (usesAltSprite) {
            // In worldTypes 1 and 2 the sprite is drawn 5 pixels lower.
            if (FruitCanvas.level.worldType == 1) {
               posY += 5;
            }
            else if (FruitCanvas.level.worldType == 2) {
               posY += 5;
            }

            // The sprite objects are shared by all creatures, so position and frame are set right
            // before each draw.
            FruitCanvas.platform.x = posX;
            FruitCanvas.platform.y = posY;
            FruitCanvas.platform.setFrame(currentFrame);
            FruitCanvas.platform.draw(g);
         }
         else {
            FruitCanvas.pushBlock.x = posX;
            FruitCanvas.pushBlock.y = posY;
            FruitCanvas.pushBlock.setFrame(currentFrame);
            FruitCanvas.pushBlock.draw(g);
         }
      }
   }

   public boolean canMoveTo(
      final byte column, final byte row, final short tileIndex
   ) {
      // A move needs the creature idle, tileData 0 at the target, and probeTile with these
      // arguments returning 0.
      return ((moveState == 0) &&
         (FruitCanvas.level.tileData[tileIndex] == 0) &&
         (FruitCanvas.level.probeTile(
            column, row, true, true, true, true,
            -1) == 0));
   }

   public void chooseDirection() {
      // When the wait ends the patrol direction flips, but no step starts until the next call.
      if (waiting) {
         if ((FruitCanvas.gameTime - waitStartTime) >= 2000L) {
            waiting = false;
            reverse = !reverse;
         }
      }
      else {
         boolean makeWait;

         int nextColumn, nextRow;
         int nextTileIndex;

         makeWait = false;

         // Floor types 2 and 6..8 can be walked onto; anything else makes the creature wait
         if (movesHorizontally) {
            if (reverse == false) {
               nextColumn = column - 1;
               nextTileIndex = tileIndex - 1;

               // Nothing happens mid-step; a step is chosen only while idle.
               if (moveState == 0) {
                  if (nextColumn >= 0) {
                     byte floorType;

                     floorType = FruitCanvas.level.tileData[nextTileIndex];
                     if ((floorType == 2) ||
                         (floorType >= 6) &&
                         (floorType <= 8)) {
                        moveState = 1;

                        destinationPixel =
                           (nextColumn * 17) << 16;
                        // Leftward steps change cell once the position passes half a tile (17 <<
                        // 15, 8.5 px) beyond the destination.
                        nextTileBoundary =
                           destinationPixel + (17 << 15);
                     }
                     else {
                        makeWait = true;
                     }
                  }
                  else {
                     // Reaching the grid edge counts as blocked and starts a wait.
                     makeWait = true;
                  }
               }
            }
            else {
               nextColumn = column + 1;
               nextTileIndex = tileIndex + 1;

               if (moveState == 0) {
                  if (nextColumn < Level.gridWidth) {
                     byte floorType;

                     floorType = FruitCanvas.level.tileData[nextTileIndex];
                     if ((floorType == 2) ||
                         (floorType >= 6) &&
                         (floorType <= 8)) {
                        moveState = 2;

                        destinationPixel = (nextColumn * 17) << 16;
                        // Rightward steps use the half tile before the destination, since x
                        // increases.
                        nextTileBoundary = destinationPixel -
                                           (17 << 15);
                     }
                     else {
                        makeWait = true;
                     }
                  }
                  else {
                     makeWait = true;
                  }
               }
            }
         }
         else {
            if (reverse == false) {
               nextRow = row - 1;
               nextTileIndex = tileIndex - Level.gridWidth;

               if (moveState == 0) {
                  if (nextRow >= 0) {
                     byte floorType;

                     floorType = FruitCanvas.level.tileData[nextTileIndex];
                     if ((floorType == 2) ||
                         (floorType >= 6) &&
                         (floorType <= 8)) {
                        moveState = 3;

                        destinationPixel = (nextRow * 17) << 16;
                        nextTileBoundary = destinationPixel + (17 << 15);
                     }
                     else {
                        makeWait = true;
                     }
                  }
                  else {
                     makeWait = true;
                  }
               }
            }
            else {
               nextRow = row + 1;
               nextTileIndex = tileIndex + Level.gridWidth;

               if (moveState == 0) {
                  if (nextRow < Level.gridHeight) {
                     byte floorType;

                     floorType = FruitCanvas.level.tileData[nextTileIndex];
                     if ((floorType == 2) ||
                         (floorType >= 6) &&
                         (floorType <= 8)) {
                        moveState = 4;

                        destinationPixel = (nextRow * 17) << 16;
                        nextTileBoundary = destinationPixel - (17 << 15);
                     }
                     else {
                        makeWait = true;
                     }
                  }
                  else {
                     makeWait = true;
                  }
               }
            }
         }

         // A blocked step records the time so the wait lasts at least 2000 units of
         // FruitCanvas.gameTime.
         if (makeWait) {
            waitStartTime = FruitCanvas.gameTime;
            waiting = true;
         }
      }
   }

   public void restoreTile() {
      // Puts the cell's original tile type back in tileCodes, undoing the marker written when the
      // creature stopped there.
      FruitCanvas.level.tileCodes[tileIndex] = FruitCanvas.level.tileTypes[tileIndex];
      occupiesTile = true;
   }

   public boolean tryMoveUp() {
      byte nextRow;
      short nextTileIndex;

      // The byte cast makes row 0 give -1, which the bounds check rejects.
      nextRow = (byte) (row - 1);
      nextTileIndex = (short) (tileIndex - Level.gridWidth);

      if ((nextRow >= 0) &&
          canMoveTo(column, nextRow, nextTileIndex)) {
         // Restore the tile being left before starting, so update can mark the destination when
         // the step finishes.
         restoreTile();

         moveState = 3;
         destinationPixel = (nextRow * 17) << 16;
         // Moving up decreases y, so the boundary lies half a tile below the destination.
         nextTileBoundary = destinationPixel + (17 << 15);
         
         return true;
      }
      else {
         return false;
      }
   }

   public boolean tryMoveDown() {
      byte nextRow;
      short nextTileIndex;

      nextRow = (byte) (row + 1);
      nextTileIndex = (short) (tileIndex + Level.gridWidth);

      // Stepping down from the last row fails the gridHeight check before the tile arrays are
      // read.
      if ((nextRow < Level.gridHeight) &&
          canMoveTo(column, nextRow, nextTileIndex)) {
         restoreTile();

         moveState = 4;
         destinationPixel = (nextRow * 17) << 16;
         nextTileBoundary = destinationPixel - (17 << 15);
         
         return true;
      }
      else {
         return false;
      }
   }

   public boolean tryMoveLeft() {
      byte nextColumn;
      short nextTileIndex;

      nextColumn = (byte) (column - 1);
      nextTileIndex = (short) (tileIndex - 1);

      // Column 0 gives nextColumn -1, which fails here before canMoveTo reads the arrays.
      if ((nextColumn >= 0) &&
          canMoveTo(nextColumn, row, nextTileIndex)) {
         restoreTile();

         moveState = 1;
         destinationPixel = (nextColumn * 17) << 16;
         nextTileBoundary = destinationPixel + (17 << 15);
         
         return true;
      }
      else {
         return false;
      }
   }

   public boolean tryMoveRight() {
      byte nextColumn;
      short nextTileIndex;

      nextColumn = (byte) (column + 1);
      nextTileIndex = (short) (tileIndex + 1);

      if ((nextColumn < Level.gridWidth) &&
          canMoveTo(nextColumn, row, nextTileIndex)) {
         restoreTile();

         moveState = 2;
         destinationPixel = (nextColumn * 17) << 16;
         // Moving right, the cell changes half a tile before the destination.
         nextTileBoundary = destinationPixel - (17 << 15);
         
         return true;
      }
      else {
         return false;
      }
   }
}
