/*
 * Drives the grid-walking player character: it reads keys and tile effects, moves between 17-pixel
 * cells in 16.16 fixed point, draws the sprite, and plays the flash, walk and ending animations.
 * Each game tick, update() first advances the magic sparkle effect. It then runs exactly one mode
 * in priority order: flash, linked-tile walk, ending, or normal input-driven movement. After a
 * move it reacts to whatever tile the player now stands on. render() reads the same fields to
 * place and animate the icon. Much of the effect and walk state is static, so every instance
 * shares it.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
	// positions are 16.16 fixed point
	public int pixelX;
	public int pixelY;
	/**
	 * Static speeds shared by all instances, in 16.16 pixels per 1024 units of deltaTime; the
	 * constructor sets both.
	 */
	public static int horizontalSpeed, verticalSpeed;
	/**
	 * Reset to -1 by update() whenever cellIndex changes.
	 */
	public static int lastCell = -1;
	
	/**
	 * Flash box: {x, y, width, height, target width, phase}, relative to the sprite's drawn
	 * position.
	 */
	public int[] flashRect;
	
	/**
	 * Margins used by render() to cull the sprite near the view edges; they are also passed to
	 * drawDivider.
	 */
	public byte offsetX;
	public byte offsetY;
	
	public long lastMoveTime;
	/**
	 * Pixel coordinate (16.16) of the destination cell on the axis of the current step; the player
	 * is clamped there on arrival.
	 */
	public int moveOrigin;
	/**
	 * Halfway point of the current step (destination ± 8.5 px, i.e. 557056 in 16.16), or -1 once
	 * it has been crossed.
	 */
	public int moveLimit;
	
	/**
	 * Index into FruitCanvas.icons; the value 50 makes render() draw nothing.
	 */
	public byte spriteId;
	public byte animFrame;
	
	/**
	 * Direction of the step in progress (1 left, 2 right, 3 up, 4 down) or 0 at rest.
	 */
	public byte moveState;
	/**
	 * Requested direction, using the same codes as moveState; 5 means the ending sequence is
	 * running.
	 */
	public byte moveDir;
	
	public byte cellY;
	public short cellIndex;
	
	/**
	 * Set while standing on tile 5, where the player keeps moving in lastDir; it also switches
	 * setAnimation to a 0..3 loop.
	 */
	public boolean dropPending;
	
	/**
	 * When set by a forced-direction tile, setAnimation leaves animFrame alone and frame keeps
	 * savedFrame.
	 */
	public boolean useFixedFrame;
	public int savedFrame;
	/**
	 * Set by setState; on the next cell entry, the coordinate across the movement axis is snapped
	 * to the grid.
	 */
	public boolean justMoved;
	
	public boolean flashing;

	public boolean pathDirty;
	
	public byte lastDir;
	/**
	 * Transform written to the icon: 2 while facing left, otherwise 0.
	 */
	public int frame;
	
	/**
	 * Ending tables indexed by animIndex, one step per 120 ms; the endType cases in update() and
	 * render() pick which tables are used.
	 */
	public byte[] walkFrames = {0, 0, 1, 1, 2, 2, 1, 1, 0, 0};
	public byte[] attackFrames = {3, 6, 6, 6, 50, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
	public byte[] bombFrames = {1, 0, 1, 2, 50, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
	public byte attackOffsetsY[] = {0, 0, 7, 7, 0, 7, 7, 0, 2, 0, 2, 0, 2, 0, 2, 0};
	/**
	 * An entry of 50 in a table used as spriteId hides the player for that step.
	 */
	public byte dieFrames[] = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 22, 22, 23, 23, 24, 50};
	public byte winFrames[] = {0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 50};
	public byte winOffsetsY[] = {0, 0, 3, 3, 0, 3, 3, 1, 2, 1, 2, 0, 0, 0, 1, 1};
	public byte[] loseFrames = {3, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	public byte[] sideFrames = {2, 1, 0, 1, 0, 1, 0, 1, 0, 1};
	public byte[] dieOffsetsX = {0, 0, -4, 0, 4, 0, -4, 0, 4, 0};
	public byte[] loseOffsetsY = {0, -3, 0, -3, 0, -3, 0, -3, 0, -3};
	/**
	 * Gives the transform for each step of endType 2: true sets frame 2, false sets frame 0.
	 */
	public boolean faceLeftFlags[] = {false, false, true, false, false, false, true, false, false, false};
	
	public long phaseStartTime;
	public boolean finalPhase;
	public long lastInputTime;
	public boolean idleMode;
	public boolean idleReverse;
	public byte idleFrame;
	
	/**
	 * Drift of the endType 2 fall after its tables run out, in 8.8 pixels; render() adds both
	 * values.
	 */
	public int fallDistance, fallOffset;
	
	// magic sparkle effect shown around the player
	public static boolean magicActive;
	public static boolean magicFade;
	public static long lastMagicTime;

	public static int wobbleX;
	public static int wobbleY;
	public static int phaseIndex;

	/**
	 * Five spark slots in 8.8 pixels relative to the orb; a life of -1 marks a free slot.
	 */
	public static int[] sparkX = {0, 0, 0, 0, 0};
	public static int[] sparkY = {0, 0, 0, 0, 0};
	public static byte[] sparkLife = {-1, -1, -1, -1, -1};
	
	public static byte magicSize;
	public static byte magicSizeStep;
	public static byte wobbleDir;
	public static long lastSpawnTime;
	
	// interpolated walk towards a linked tile
	public static boolean walking;
	/**
	 * Walk state used by aimAt/advanceMove: origin and delta are in 8.8 pixels, and moveDirection
	 * is 0 down, 1 right, 2 up, 3 left.
	 */
	public static int sharedOriginX;
	public static int sharedOriginY;
	public static int deltaX;
	public static int deltaY;
	public static int moveElapsed;
	public static int moveDirection;
	
	public Player2(){
		flashRect = new int[6];

		setCell(0, 0);
		// 2560 << 10 equals 40 << 16, so the player moves 40 pixels per 1024 units of deltaTime.
		horizontalSpeed = 2560 << 10; verticalSpeed = 2560 << 10;
		offsetX = 21 ; offsetY = 20;

		lastInputTime = FruitCanvas.gameTime;
		
		phaseStartTime = FruitCanvas.gameTime;
	}
	
	/**
	 * Snaps the player to cell (c, r) with pixel = cell * 17 in 16.16. It resets facing to down,
	 * stops any move and clears the forced-move flags.
	 */
	public void setCell(int c, int r){
		cellX = (byte)c; cellY = (byte)r;
		pixelX = cellX * 17 << 16; pixelY = cellY * 17 << 16;
		cellIndex = (short)(cellX + cellY * Level.gridWidth);
		lastDir = 4; animFrame  = 2; frame = 0; moveState = 0; moveDir = 0;
		dropPending = false;
		useFixedFrame = false;
	}
	
	/**
	 * Places the player at an arbitrary pixel position without snapping; justMoved makes the next
	 * cell entry realign the cross axis.
	 */
	public void setState(int cx, int cy, int x, int y, int cell){
		cellX = (byte)cx; cellY = (byte)cy;
		pixelX = x; pixelY = y;
		cellIndex = (short)cell;
		justMoved = true;
	}
	
	/**
	 * Sets moveDir for this tick from the current tile or the keys. Tiles 5 and 9..12 return
	 * early, so keys are ignored while standing on them.
	 */
	public void updateInput(){
		// Tile 5: at rest, the player keeps going in lastDir and uses sprite 8.
		if (FruitCanvas.level.tileData[cellIndex] == 5){
			if (moveState == 0){
				moveDir = lastDir;
				dropPending = true;
				spriteId = 8;
				animFrame = 0;
			}
			return;
		}else if (dropPending){
			spriteId = 0;
			animFrame = 0;
		}
		if (FruitCanvas.level.tileData[cellIndex] >= 9 && FruitCanvas.level.tileData[cellIndex] <= 12){
			if (moveState == 0){
				// Maps tiles 9..12 to the directions left, down, right, up.
				byte dirTable[] = {1, 4, 2, 3};
				moveDir = dirTable[FruitCanvas.level.tileData[cellIndex] - 9];
				useFixedFrame = true;
				savedFrame = frame;
			}
			return;
		}else if (FruitCanvas.level.tileData[cellIndex] == 13 && !finalPhase){
			finalPhase = true;
			spriteId = 9; animFrame = 0;
			phaseStartTime = FruitCanvas.gameTime;
			offsetX = 22 ; offsetY = 30;
			
			FruitCanvas.clearMusicCache();
			FruitCanvas.playMusic("/magic.bin");
			FruitCanvas.startMusic(false);
		}
		if (FruitCanvas.level.tileData[cellIndex] == 14 && !FruitCanvas.level.showHint){
			FruitCanvas.level.showHint = true;
			FruitCanvas.level.hintTime = FruitCanvas.gameTime;
			FruitCanvas.clearMusicCache();
			FruitCanvas.playMusic("/music.bin");
			FruitCanvas.startMusic(false);
		}
		dropPending = false;
		useFixedFrame = false;
		// Only one key is honoured, in the priority order left, right, up, down.
		if (FruitCanvas.keyLeft) moveDir = 1; else if (FruitCanvas.keyRight) moveDir = 2;
		else if (FruitCanvas.keyUp) moveDir = 3; else if (FruitCanvas.keyDown) moveDir = 4;
		else moveDir = 0;
		if (moveDir != 0){
			lastInputTime = FruitCanvas.gameTime;
			if (idleMode){
				idleMode = false;
				idleReverse = false;
				idleFrame = 0;
				spriteId = 0;
			}
		}
	}
	
	/**
	 * True only for even codes from 100 up; update() treats these as blocking when the target is
	 * not solid.
	 */
	boolean isSpecialTile(byte type){
		if (type >= 100){
			if (type % 2 == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Turns a tile coded 3 under the current cell into data 2, using worldType (which must be 1..3
	 * to index the table). It runs while cellIndex still points at the cell being left.
	 */
	void convertTile(){
		if (FruitCanvas.level.tileData[cellIndex] == 3){
			byte tiles[] = {12, 17, 13};
			FruitCanvas.level.tileFlags[cellIndex] = tiles[Level.worldType - 1];
			FruitCanvas.level.tileTypes[cellIndex] = Level.worldType;
			FruitCanvas.level.tileCodes[cellIndex] = Level.worldType;
			FruitCanvas.level.tileData[cellIndex] = 2;
		}
	}
    /**
     * Win bounce: bounceOffsets gives animFrame and bounceDeltas gives the y shift for each of the
     * 5 steps.
     */
    public static final byte[] bounceOffsets = { 0, 3, 1, 2, 0 };
    public static final byte[] bounceDeltas = { 0, -4, -6, -4, 0 };
	public byte cellX; 
	public byte animIndex;


	/**
	 * Per-tick update; the magic effect runs first, then exactly one movement mode. oldCellIndex
	 * lets the end of the method detect a cell change.
	 */
	public void update(int deltaTime){
		int i;
		int oldCellIndex = cellIndex;
		
		if (magicActive){
            // Every 100 ms the orb size steps by ±1 and bounces between 5 and 8.
            if (FruitCanvas.gameTime - lastSpawnTime >= 100L){
                lastSpawnTime = FruitCanvas.gameTime;
                magicSize += magicSizeStep;
                if (magicSize < 5){
                    magicSize = 5;
                    magicSizeStep = 1;
                }else if (magicSize > 8){
                    magicSize = 8;
                    magicSizeStep = -1;
                }
                // About half the 100 ms ticks spawn a spark at the orb's position into the first
                // free slot; when all 5 slots are busy, none is spawned.
                if (GameUtils.randomValue() % 2 == 0){
                    for (i = 0; i < sparkLife.length; ++i){
                        if (sparkLife[i] == -1){
                            sparkX[i] = wobbleX; sparkY[i] = wobbleY;
                            sparkLife[i] = 12;
                            break;
                        }
                    }
                }
            }
            // The horizontal wobble follows the sine table. The phase advances sineTableSize
            // entries per 1024 time units and wraps at quarterSineTableSize. Vertical drift is 20
            // px per 1024 units and reverses beyond ±15 px.
            wobbleX = GameUtils.sineTable[phaseIndex >> 8] * 10 >> 7;
            wobbleY += wobbleDir * (20 << 8) * deltaTime / 1024;
            phaseIndex += (GameUtils.sineTableSize << 8) * deltaTime / 1024;
            while (phaseIndex >= (GameUtils.quarterSineTableSize << 8))
                phaseIndex -= GameUtils.quarterSineTableSize << 8;
            if (wobbleY >> 8 > 15 || wobbleY >> 8 < -15) wobbleDir *= -1;
            // Spark lives drop once per update call rather than per 100 ms, so a spark lasts 13
            // ticks.
            for (i = 0; i < sparkLife.length; ++i)
                if (sparkLife[i] >= 0)
                    --sparkLife[i];
            // After 6000 ms of effect, a 350 ms fade starts; during it, wobbleY rises 200 px per
            // 1024 units from 150 ms on.
            if (FruitCanvas.gameTime - lastMagicTime >= 6000L){
                magicActive = false;
                magicFade = true;
                lastMagicTime = FruitCanvas.gameTime;
            }
        }else if (magicFade){
            if (FruitCanvas.gameTime - lastMagicTime >= 350L)
                magicFade = false;
            else if (FruitCanvas.gameTime - lastMagicTime >= 150L)
                wobbleY -= (50 << 10) * deltaTime / 1024;
        }
	
		// Flash and walk take over the tick completely, so no input or tile checks happen while
		// they run.
		if (flashing){
			stepFlash();
			return;
		}else if (walking){
			advanceMove(deltaTime);
			return;
		}else if (moveDir == 5){ 
			if (FruitCanvas.gameTime - lastMoveTime >= 120L){
				// Fire or the right soft key ends the sequence at once with outcome 1 if won,
				// otherwise 2.
				if (FruitCanvas.keyFire || FruitCanvas.keyRightSoft)
					FruitCanvas.outcome = (byte)(won ? 1 : 2);
				
				lastMoveTime = FruitCanvas.gameTime;
		        if (endAnimating){
		            animIndex++;
		            if (won){
		                // Each pass through the 5 bounce steps counts one cycle; after the third,
		                // outcome becomes 1.
		                if (animIndex >= bounceOffsets.length){
		                    if (++winCycles >= 3){
		                        FruitCanvas.outcome = 1;
		                        return;
		                    }
		                    animIndex = 0;
		                    animFrame = bounceOffsets[animIndex];
		                } else animFrame = bounceOffsets[animIndex];
		                return;
		            }
		            // The length of the chosen animFrame table bounds animIndex; endType 0 keeps
		            // the sprite chosen in beginEnding.
		            int len = 0;
		            switch (endType){
		                case 0: len = walkFrames.length; break;
		                case 1: len = bombFrames.length; break;
		                case 2: len = sideFrames.length; break;
		                case 3: len = winFrames.length; break;
		            }
		            if (animIndex < len){
		                switch (endType){
		                    case 1: spriteId = attackFrames[animIndex]; break;
		                    case 2:
		                    	spriteId = loseFrames[animIndex];
		                    	frame = faceLeftFlags[animIndex] ? 2 : 0;
		                    break;
		                    case 3: spriteId = dieFrames[animIndex]; break;
		                }
		                switch (endType){
		                    case 0: animFrame = walkFrames[animIndex]; break;
		                    case 1: animFrame = bombFrames[animIndex]; break;
		                    case 2: animFrame = sideFrames[animIndex]; break;
		                    case 3: animFrame = winFrames[animIndex]; break;
		                }
		            }else if (endType == 1 || endType == 3 || endType == 2){
		            	if (endType != 2)
		            		FruitCanvas.outcome = 2;
		            	else{
			                animFrame = (byte)(2 + (animIndex & 1));
			                // Fall speed is 90 px per 1024 units in 8.8, but it only advances on
			                // the 120 ms ticks, using that tick's deltaTime.
			                fallDistance += 90 * 256 * deltaTime / 1024; 
			                fallOffset = -(GameUtils.sineTable[spinPhase >> 8] * 15) >> 7;
			                spinPhase += (GameUtils.sineTableSize * 3 << 8) * deltaTime / 1024;
			                while (spinPhase >= GameUtils.quarterSineTableSize << 8)
			                    spinPhase -= GameUtils.quarterSineTableSize << 8;
		            	}
		            }else{
		                // Type 0 switches to sprite 1 and falls into the non-animating branch
		                // below.
		                spriteId = 1;
		                animFrame = 0;
		                endAnimating = false;
		            }
		        }else{
		            // Without a table, animFrame simply counts up every 120 ms, and outcome 2 is
		            // set at frame 5.
		            animFrame++;
		            if (animFrame >= 5)
		                FruitCanvas.outcome = 2;
		        }
			}
			return;
		}else{
			updateInput();
			
			byte x0 = cellX;
			byte y0 = cellY;
			short cell0 = cellIndex;
			boolean enteredCell = false;
			boolean moving = false;
			boolean allowed = true;
			switch (moveDir){
			case 1:
				// A step can start from rest or reverse an opposite step in progress; the new
				// target is counted from the current cellX.
				if (moveState == 0 || moveState == 2){
					x0--;
					cell0--;
					moving = true;
					// Backdating by 90 ms lets the step animation advance on this very tick.
					lastMoveTime = FruitCanvas.gameTime - 90L;
				}
				break;
			case 2:
				if (moveState == 0 || moveState == 1){
					x0++;
					cell0++;
					moving = true;
					lastMoveTime = FruitCanvas.gameTime - 90L;
				}
				break;
			case 3:
				if (moveState == 0 || moveState == 4){
					y0--;
					cell0 -= Level.gridWidth;
					moving = true;
					lastMoveTime = FruitCanvas.gameTime - 90L;
				}
				break;
			case 4:
				if (moveState == 0 || moveState == 3){
					y0++;
					cell0 += Level.gridWidth;
					lastMoveTime = FruitCanvas.gameTime - 90L;
					moving = true;
				}
				break;
			}
			if (moving){
				lastDir = moveDir;
				
				if (!useFixedFrame)
					frame = (lastDir == 1) ? 2 : 0;
				else
					frame = savedFrame;
	
				// Steps off the grid are refused.
				if (x0 >= 0 && x0 < Level.gridWidth && y0 >= 0 && y0 < Level.gridHeight){
				
					byte type0 = FruitCanvas.level.probeTile(x0, y0, false, true, true, true, -1);
					byte index = FruitCanvas.level.hitIndex;
					byte topCode = FruitCanvas.level.tileData[cell0];
					boolean solidTarget = (type0 >= 3) && (type0 <= 6);
					
					// The move is refused onto tile type 9 while items remain, or onto a non-solid
					// cell whose top code is 1 or a special tile.
					if ((type0 == 9) && FruitCanvas.level.remaining != 0 ||
						(!solidTarget) &&
                        (topCode == 1 || isSpecialTile(topCode))){
						allowed = false;
					}else{
						switch (moveDir){
						case 1:
							// Solid types 3..6 refuse the move unless the type matches this
							// direction and the creature at hitIndex agrees to be pushed.
							if (type0 == 5){
								allowed = FruitCanvas.level.creatures[index].tryMoveLeft();
							}else if (solidTarget){
								allowed = false;
							}
							if (allowed){
								// Example: moving left to x0 = 2 gives origin 34 px and a midpoint
								// of 42.5 px, where cellX switches to 2.
								moveOrigin = (x0 * 17) << 16; 
								moveLimit = moveOrigin + 557056;
							}
							break;
						case 2:
							if (type0 == 6){
								allowed = FruitCanvas.level.creatures[index].tryMoveRight();
							}else if (solidTarget){
								allowed = false;
							}
							if (allowed){
								moveOrigin = (x0 * 17) << 16; 
								moveLimit = moveOrigin - 557056;
							}
							break;
						case 3:
							if (type0 == 3){
								allowed = FruitCanvas.level.creatures[index].tryMoveUp();
							}else if (solidTarget){
								allowed = false;
							}
							if (allowed){
								moveOrigin = (y0 * 17) << 16; 
								moveLimit = moveOrigin + 557056;
							}
							break;
						case 4:
							if (type0 == 4){
								allowed = FruitCanvas.level.creatures[index].tryMoveDown();
							}else if (solidTarget){
								allowed = false;
							}
							if (allowed){
								moveOrigin = (y0 * 17) << 16;
								moveLimit = moveOrigin - 557056;
							}
							break;
						}
						if (allowed)
							moveState = moveDir;
					}
				}else{
					allowed = false;
				}
			}
			// A blocked forced slide turns around: 1↔2 and 3↔4.
			if (!allowed && dropPending){
				byte dirTable[] = {2, 1, 4, 3};
				lastDir = dirTable[lastDir - 1];
			}
			if (finalPhase){
				// The final phase lasts 5000 ms and restores sprite 0 and the normal margins; from
				// 4900 ms animFrame is held at 0.
				if (FruitCanvas.gameTime - phaseStartTime >= 5000){
					phaseStartTime = FruitCanvas.gameTime;
					lastInputTime = FruitCanvas.gameTime;
					
					finalPhase = false;
					spriteId = 0; 
					offsetX = 21; offsetY = 20;
				}else if (FruitCanvas.gameTime - phaseStartTime >= 4900L){
					animFrame = 0;
				}
			}
			 switch (moveState){
			 case 0:
				// Idle animation: sprite 2 plays frames 0..7 back and forth, one step per 120 ms.
				if (idleMode){
					animFrame = idleFrame; spriteId = 2;
					if (FruitCanvas.gameTime - lastMoveTime >= 120L){
						lastMoveTime = FruitCanvas.gameTime;
						if (!idleReverse){
							idleFrame++;
							if (idleFrame >= 7)
								idleReverse = true;
						}else{
							idleFrame--;
							if (idleFrame <= 0)
								idleReverse = false;
						}
					}
					break;
				}else if ((FruitCanvas.gameTime - lastInputTime >= 5000L) && !finalPhase){ 
					lastMoveTime = FruitCanvas.gameTime;
					idleMode = true;
					
				}
				if (!finalPhase){
					// Standing frame per lastDir (left, right, up, down); an offset of 0 pins
					// animFrame to that value.
					byte animTable[] = { 11, 11, 18, 2 };
					setAnimation(animTable[lastDir - 1], 0);
			   
				}
				else if (animFrame != 0 || (FruitCanvas.gameTime - phaseStartTime >= 100 && FruitCanvas.gameTime - phaseStartTime < 4900))
					setAnimation((byte)1, 0);
				break;
			 case 1: 
				if (FruitCanvas.gameTime - lastMoveTime >= 90L){
					if (!finalPhase){
						setAnimation((byte)8, 8);
					}else if (animFrame != 0 || (FruitCanvas.gameTime - phaseStartTime >= 100 && FruitCanvas.gameTime - phaseStartTime < 4900))
						setAnimation((byte)1, 4);
					lastMoveTime = FruitCanvas.gameTime;
				}
				// The step moves by speed × deltaTime / 1024. Crossing moveLimit hands the cell
				// over once; reaching moveOrigin clamps and stops.
				pixelX -= horizontalSpeed * deltaTime / 1024;
				// convertTile runs before cellX changes, so it acts on the cell being left.
				if (moveLimit != -1 && pixelX <= moveLimit){ 
					convertTile();
					moveLimit = -1;
					
					cellX--;
					cellIndex--;
					enteredCell = true;
				}
				// The clamp keeps the player from overshooting the destination on a large
				// deltaTime.
				if (pixelX <= moveOrigin){
					pixelX = moveOrigin;
					moveState = 0;
				}
				break;
			 case 2: 
				 if (FruitCanvas.gameTime - lastMoveTime >= 90L){
                     if (!finalPhase){
                            setAnimation((byte)8, 8);
                    }else if (animFrame != 0 || (FruitCanvas.gameTime - phaseStartTime >= 100 && FruitCanvas.gameTime - phaseStartTime < 4900))
                            setAnimation((byte)1, 4);
					lastMoveTime = FruitCanvas.gameTime;
				}
				pixelX += horizontalSpeed * deltaTime / 1024;
				if (moveLimit != -1 && pixelX >= moveLimit){
						convertTile();
						moveLimit = -1;
						
					cellX++;
					cellIndex++;
					enteredCell = true;
				}
				if (pixelX >= moveOrigin){
					pixelX = moveOrigin;
					moveState = 0;
				}
				break;
			 case 3: 
				if (FruitCanvas.gameTime - lastMoveTime >= 90L){
					if (!finalPhase){
						setAnimation((byte)16, 8);
		            }else if (animFrame != 0 || (FruitCanvas.gameTime - phaseStartTime >= 100 && FruitCanvas.gameTime - phaseStartTime < 4900))
		            	setAnimation((byte)1, 4);
					lastMoveTime = FruitCanvas.gameTime;
				}
				pixelY -= verticalSpeed * deltaTime / 1024;
				if (moveLimit != -1 && pixelY <= moveLimit){
					convertTile();
					moveLimit = -1;
					
					cellY--;
					cellIndex -= Level.gridWidth;
					enteredCell = true;
				}
				if (pixelY <= moveOrigin){
					pixelY = moveOrigin;
					moveState = 0;
				}
				break;
			 case 4: 
				if (FruitCanvas.gameTime - lastMoveTime >= 90L){
						if (!finalPhase)
						setAnimation((byte)0, 8);
					else if (animFrame != 0 || (FruitCanvas.gameTime - phaseStartTime >= 100 && FruitCanvas.gameTime - phaseStartTime < 4900))
						setAnimation((byte)1, 4);
					lastMoveTime = FruitCanvas.gameTime;
				}
				pixelY += verticalSpeed * deltaTime / 1024;
				if (moveLimit != -1 && pixelY >= moveLimit){
					convertTile();
					moveLimit = -1;
					
					cellY++;
					cellIndex += Level.gridWidth;
					enteredCell = true;
				}
				if (pixelY >= moveOrigin){
					pixelY = moveOrigin;
					moveState = 0;
				}
				break;
			}
			// Tile checks use the cell held after this tick's move, even if the step is still in
			// progress.
			byte saveCurrentTile = FruitCanvas.level.tileData[cellIndex];
			if (saveCurrentTile == 4 && FruitCanvas.level.blinkState){
					beginEnding(false, 4);
			}
			// Tiles 2 and 6..8 start a losing ending unless probeTile reports type 7 or 8 here;
			// tile 2 gives endType 3, the others give worldType.
			byte testTile = FruitCanvas.level.probeTile(cellX, cellY, false, true, true, true, -1);
			if (testTile != 7 && testTile != 8)
				if (saveCurrentTile == 2 || (saveCurrentTile >= 6 && saveCurrentTile <= 8)){ 
					pixelX = (cellX * 17) << 16;
					pixelY = (cellY * 17) << 16;
					beginEnding(false, saveCurrentTile == 2 ? 3 : Level.worldType); 
				}
			if (enteredCell){
				// Realigns the cross axis once after setState, for example pixelY when the step is
				// horizontal.
				if (justMoved && testTile != 7 && testTile != 8){
					justMoved = false;
					if (moveState != 0){
						if (moveState <= 2){
							pixelY = (cellY * 17) << 16;
						}else{
							pixelX = (cellX * 17) << 16;
						}
					}
				}
				// Only the first matching sprite that is shown and has no timer running is
				// dropped.
				for (i = 0; i < Level.spriteCount; i++)
					if (FruitCanvas.level.spriteFrame[i] != -1 && FruitCanvas.level.spriteTimer[i] == -1 &&
						FruitCanvas.level.spriteCol[i] == cellX &&
						FruitCanvas.level.spriteRow[i] == cellY){
						FruitCanvas.level.dropSprite(i);
						break;
					}
				// Codes 50..99 snap the player to the cell and start the flash; stepFlash later
				// moves the player to findTileIndex of this code.
				if (saveCurrentTile >= 50 && saveCurrentTile < 100){
					setCell(cellX, cellY);
					startFlash(5, 5, 10, 10, 30);
					FruitCanvas.clearKeys();
				}
				int dx, dy;
				// Odd codes 100..149 look up their linked cell and convert its screen position to
				// pixels, including the camera offset.
				if (saveCurrentTile >= 100 && saveCurrentTile < 150){
					if (saveCurrentTile % 2 != 0){
                        FruitCanvas.selectedSlot = FruitCanvas.level.findTileIndex(saveCurrentTile);
                        dx = FruitCanvas.selectedSlot % Level.gridWidth;
                        dy = FruitCanvas.selectedSlot / Level.gridWidth;
                        dx = (dx - cellX) * 17 + (pixelX >> 16);
                        dx += (Level.cameraOffsetX >> 16);
                        dy = (dy - cellY) * 17 + (pixelY >> 16);
                        dy += (Level.cameraOffsetY >> 16);
                        // When the linked cell is outside the screen, the canvas is marked busy
                        // instead and no tile changes are made.
                        if (dx < 0 || dx > FruitCanvas.screenWidth || dy < 0 ||
                                dy > FruitCanvas.screenHeight){
                            FruitCanvas.busy = true;
                            FruitCanvas.eventTime = -1L;
                        }else{
	                        FruitCanvas.level.tileFlags[FruitCanvas.selectedSlot] = 11;
	                        FruitCanvas.level.tileFlags[cellIndex] = 10;
	                        FruitCanvas.level.tileData[FruitCanvas.selectedSlot] = 0;
	                        FruitCanvas.level.tileData[cellIndex] = 0; 
	                        Level.sparksActive = true;
	                        Level.sparkStartTime = FruitCanvas.gameTime;
	                        Level.sparkDuration = 500L;
                        }
					}
				}
				// Even codes 20..49 start a 2000 ms walk to the cell that findTileIndex returns
				// for this code.
				if (saveCurrentTile >= 20 && saveCurrentTile < 50){
					if (saveCurrentTile % 2 == 0){
						setCell(cellX, cellY);
						aimAt(cellIndex);
						FruitCanvas.clearKeys();
                    }
                }
				// Once remaining reaches 0, entering the door cell wins.
				if (FruitCanvas.level.remaining == 0)
					if (FruitCanvas.level.doorCol == cellX && FruitCanvas.level.doorRow == cellY)
						beginEnding(true, 0);
			}
		}
		// This runs for every mode that returns early as well, since flash and walk call setCell.
		if (oldCellIndex != cellIndex){
			pathDirty = false;
			lastCell = -1;
		}
	}
	
	/**
	 * Steps animFrame within [frame0, frame0 + offset). For example, (8, 8) cycles 8..15, and a
	 * frame outside the range restarts at frame0. While dropPending it loops 0..3 instead, and
	 * with useFixedFrame alone it does nothing.
	 */
	public void setAnimation(byte frame0, int offset){
        if (!dropPending && !useFixedFrame){
            animFrame++;
            if (animFrame >= frame0 + offset || animFrame < frame0)
                animFrame = frame0;
        }else if (dropPending){
            animFrame++;
            if (animFrame == 4)
            	animFrame = 0;
            
        }
	}
	
	/**
	 * Draws the player relative to the view and the camera. It hides the sprite for spriteId 50 or
	 * when culled, draws only the flash box while flashing, and adds ending offsets and the magic
	 * overlay.
	 */
	public void render(Graphics g){
        if (spriteId == 50)
        	return;
		// The sprite is centred horizontally in the 17 px cell and bottom-aligned, then raised 4
		// px.
		int x = FruitCanvas.viewX + (pixelX >> 16) + ((17 - FruitCanvas.icons[spriteId].width) >> 1) + (Level.cameraOffsetX >> 16);
		int y = FruitCanvas.viewY + (pixelY >> 16) + (17 - FruitCanvas.icons[spriteId].height) + (Level.cameraOffsetY >> 16) - 2 - 2;
		// The left and top culling bounds are widened by offsetX/offsetY.
		if (x <= FruitCanvas.viewX - offsetX || x >= FruitCanvas.viewX + FruitCanvas.viewWidth ||
				y <= (FruitCanvas.viewY - offsetY) || y >= FruitCanvas.viewY + FruitCanvas.viewHeight)
			return;
		if (flashing)
			drawFlash(g, x, y);
		else{
			// Drawn in normal play, and during the ending only for the win bounce or endType 0.
			if (moveDir != 5 && !walking || endAnimating && (won || endType == 0))
				FruitCanvas.drawDivider(g, x, y, offsetX, offsetY, 3); 
			if (moveDir == 5){
				if (won)
					y += bounceDeltas[animIndex];
				else 
					switch (endType){
					case 1: if (animIndex < attackOffsetsY.length) y += attackOffsetsY[animIndex]; break;
					case 2:
						if (animIndex < loseOffsetsY.length){
							x += dieOffsetsX[animIndex];
							y += loseOffsetsY[animIndex];
						}else{
							x += fallDistance >> 8;
							y += fallOffset >> 8;
							if (x >= FruitCanvas.viewX + FruitCanvas.viewWidth)
								FruitCanvas.outcome = 2;
						}
						break;
					case 3: if (animIndex < winOffsetsY.length) y += winOffsetsY[animIndex]; break;
					}
			}
			// The icon's fields are overwritten on every draw because FruitCanvas.icons are
			// shared.
			FruitCanvas.icons[spriteId].transform = frame;
			FruitCanvas.icons[spriteId].x = x;
			FruitCanvas.icons[spriteId].y = y;
			FruitCanvas.icons[spriteId].setFrame(animFrame);
			FruitCanvas.icons[spriteId].draw(g);

			// The orb is drawn 6 px right and 10 px down from the sprite origin, plus the wobble.
			if (magicActive){
                g.setColor(255, 255, 255);
                g.fillRoundRect(x + 6 + (wobbleX >> 8) - (magicSize >> 1), y + 10 +
                    (wobbleY >> 8) - (magicSize >> 1), magicSize, magicSize, magicSize, magicSize);
                g.setColor(170, 170, 255);
                g.drawRoundRect(x + 6 + (wobbleX >> 8) - (magicSize >> 1), y + 10 +
                    (wobbleY >> 8) - (magicSize >> 1), magicSize, magicSize, magicSize, magicSize);
                g.setColor(255, 255, 255);
                
                for (int i = 0; i < sparkLife.length; ++i)
                    if (sparkLife[i] >= 0 && sparkLife[i] % 2 == 0){
                        int xx = x + 6 + (sparkX[i] >> 8);
                        int yy = y + 10 + (sparkY[i] >> 8);
                        g.drawLine(xx, yy + 1, xx + 2, yy + 1);
                        g.drawLine(xx + 1, yy, xx + 1, yy + 2);
                    }
            }else if (magicFade){
                g.setColor(255, 255, 255);
                if (FruitCanvas.gameTime - lastMagicTime >= 150L)
                    g.fillRoundRect(x + 6 + (wobbleX >> 8) - 2, y + 10 +
                        (wobbleY >> 8) - 10, 4, 20, 4, 20);
                else if (FruitCanvas.gameTime - lastMagicTime >= 100L)
                    g.fillRoundRect(x + 6 + (wobbleX >> 8) - 2, y + 10 +
                        (wobbleY >> 8) - 5, 4, 10, 4, 10);
                else if (FruitCanvas.gameTime - lastMagicTime >= 50L)
                    g.fillRoundRect(x + 6 + (wobbleX >> 8) - 5, y + 10 +
                        (wobbleY >> 8) - 2, 10, 4, 10, 4);
                else
                    g.fillRoundRect(x + 6 + (wobbleX >> 8) - 10, y + 10 +
                        (wobbleY >> 8) - 2, 20, 4, 20, 4);
            }
		}
	}
	
	/**
	 * Sine table phase of the endType 2 fall arc, in 8.8.
	 */
	public int spinPhase;
	
	public byte endType;
	public boolean won;
	public byte winCycles;
	public boolean endAnimating;
	

	
	/**
	 * Starts the ending sequence, which continues on 120 ms ticks inside update(). It is ignored
	 * when already ending. Types 4 and 5 skip the tables and count frames directly.
	 */
	public void beginEnding(boolean win, int type){
		if (moveDir == 5) 
			return;
		if (win){
			FruitCanvas.clearMusicCache();
			FruitCanvas.playMusic("/nwin.bin");
			FruitCanvas.startMusic(false);
		}else{
			FruitCanvas.clearMusicCache();
			FruitCanvas.playMusic("/nlose.bin");
			FruitCanvas.startMusic(false);
		}
		moveDir = 5;
		moveState = 0; 
		offsetX = 21; offsetY = 20; 
		spriteId = 0;
		won = win; 
		endAnimating = true; 
		endType = (byte)type; 
		animIndex = 0;
		// Win uses sprite 3 and the bounce tables.
		if (won){
			spriteId = 3;
			winCycles = 0;
			animFrame = bounceOffsets[animIndex];
		}else if (endType == 4 || endType == 5){
			endAnimating = false;
			spriteId = 1; animFrame = 0; 
		}else
			switch (endType){
			case 0: spriteId = 4; animFrame = walkFrames[animIndex]; break;
			case 1: animFrame = bombFrames[animIndex]; break;
			case 2: animFrame = sideFrames[animIndex]; break;
			case 3: animFrame = winFrames[animIndex]; break;
			}
		lastMoveTime = FruitCanvas.gameTime;
	}
	
	/**
	 * Starts the walk from the current position to the cell that findTileIndex returns for this
	 * cell's code. The direction, and with it the sprite, is chosen from the slope.
	 */
	public void aimAt(int cell){
		walking = true;
		// The 16.16 positions become 8.8 so that t × delta stays within int range.
		sharedOriginX = pixelX >> 8;
		sharedOriginY = pixelY >> 8;
		byte targetTile = FruitCanvas.level.tileData[cell];
		int targetIndex = FruitCanvas.level.findTileIndex(targetTile);
		int targetX = (targetIndex % Level.gridWidth) * 17 << 8;
		int targetY = (targetIndex / Level.gridWidth) * 17 << 8;
		deltaX = targetX - sharedOriginX;
		deltaY = targetY - sharedOriginY;
		moveElapsed = 0;
		int slope;
		if (deltaX != 0)
			slope = (deltaY << 8) / deltaX;
		else
			slope = (deltaY << 8);
		// Steep when the integer part of dy/dx in 8.8 lies outside -1..1. Example: dx = 17, dy =
		// 51 gives slope 768, integer part 3, so the walk is vertical. When dx and dy are both 0,
		// the walk is horizontal, right.
		if (((slope >> 8) < -1) || ((slope >> 8) > 1)){
			if (sharedOriginY >> 8 <= targetY >> 8)
				moveDirection = 0;
			else
				moveDirection = 2;
		}else{
			if (sharedOriginX >> 8 <= targetX >> 8)
				moveDirection = 1;
			else
				moveDirection = 3;
		}
		spriteId = 8;
		animFrame = (byte)moveDirection;
	}

	/**
	 * Moves linearly over 2000 time units, then snaps to the target cell.
	 */
	public void advanceMove(int delta){
		moveElapsed += delta;
		// t runs from 0 to 256. For example, at 1000 elapsed t = 128 and the player is halfway.
		int t = (moveElapsed << 8) / 2000;
		pixelX = (sharedOriginX + (t * deltaX >> 8)) << 8;
		pixelY = (sharedOriginY + (t * deltaY >> 8)) << 8;
		// Tile data is never changed during the walk, so the target is found again from the same
		// code.
		if (moveElapsed >= 2000){
			byte targetTile = FruitCanvas.level.tileData[cellIndex];
			int targetIndex = FruitCanvas.level.findTileIndex(targetTile);
			setCell(targetIndex % Level.gridWidth, targetIndex / Level.gridWidth);
			Level.updateCameraTarget();
			walking = false;
			spriteId = 0;
		}else if (moveElapsed >= 1750){
			spriteId = 8;
			animFrame = (byte)moveDirection;
		}else if (moveElapsed >= 1500){
			spriteId = (byte)(10 + 3 * moveDirection);
			animFrame = 0;
		}else if (moveElapsed >= 1250){
			spriteId = (byte)(11 + 3 * moveDirection);
			animFrame = 0;
		}else if (moveElapsed >= 750){
			spriteId = (byte)(12 + 3 * moveDirection);
			animFrame = 0;
		}else if (moveElapsed >= 500){
			spriteId = (byte)(11 + 3 * moveDirection);
			animFrame = 0;
		}else if (moveElapsed >= 250){
			spriteId = (byte)(10 + 3 * moveDirection);
			animFrame = 0;
		}
	}
	

	/**
	 * The flash box is relative to the sprite origin; target is the width that ends phases 0 and
	 * 3.
	 */
	public void startFlash(int x, int y, int width, int height, int target){
		flashRect[0] = x;
		flashRect[1] = y;
		flashRect[2] = width;
		flashRect[3] = height;
		flashRect[4] = target;
		flashRect[5] = 0;
		flashing = true;
	}

	/**
	 * setColor(-1) gives white, since only the low 24 bits are used. The box is drawn only in
	 * phases 0..2.
	 */
	public void drawFlash(Graphics g, int dx, int dy){
		g.setColor(-1);
		if (flashRect[5] < 3){
			g.fillRect(flashRect[0] + dx, flashRect[1] + dy, flashRect[2], flashRect[3]);
		}
	}

	/**
	 * One step per update call, independent of time. For startFlash(5, 5, 10, 10, 30), the width
	 * goes 10→22→34 in phase 0. Phase 1 narrows it to 2 while the height grows to 46. Phase 2
	 * shrinks the height to 2. Phase 3 grows the box unseen until the width passes 30.
	 */
	public void stepFlash(){
		switch (flashRect[5]){
		case 0:
			flashRect[0] -= 6;
			flashRect[2] += 12;
			if (flashRect[2] >= flashRect[4])
				flashRect[5]++;
			return;
		case 1:
			flashRect[0] += 6;
			flashRect[2] -= 12;
			flashRect[1] -= 6;
			flashRect[3] += 12;
            if (flashRect[2] <= 2){
                flashRect[2] = 2;
                flashRect[5]++;
            }
			return;
		case 2:
			flashRect[1] += 8;
			flashRect[3] -= 16;
            if (flashRect[3] <= 2){
                flashRect[3] = 2;
                flashRect[5]++;
            }
			return;
		case 3:
			flashRect[0] -= 4;
			flashRect[2] += 8;
			flashRect[1] -= 4;
			flashRect[3] += 8;
            // Width 2→10→18→26→34 takes four steps; then the player is moved to findTileIndex of
            // the current tile code and the camera retargets.
            if (flashRect[2] > flashRect[4]){
                flashing = false;
                byte type0 = FruitCanvas.level.tileData[cellIndex];
                int index = FruitCanvas.level.findTileIndex(type0);
                setCell(index % Level.gridWidth, index / Level.gridWidth);
        		Level.updateCameraTarget();
            }
			return;
		}
	}
}
