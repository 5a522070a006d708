package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shot sequence state: staged loading, player and cue animation,
 * playback speed easing and stepping of the ball simulation.
 */
public final class ShotController {

    /**
     * Pending load steps (bits 0x01, 0x02, 0x04, 0x08, 0x10, 0x40, 0x80).
     * Bit 30 (0x40000000) queues step 0x02 only.
     */
    private static int flag = 0;
    // Load steps that have already run
    private static int doneSteps = 0;

    public static boolean active = false;
    public static Ball[] balls; // Reference to all balls (cue ball is index 0)
    
    public static boolean[] ballVisible = new boolean[17]; // Which balls are visible on screen
    public static float[] ballDistance = new float[17]; // Distance of each ball from camera
    public static int ballMask; // Bitmask (1 << ballIndex) of visible balls with flag 0x04 set
    
    // Shared vectors returned by getVectorA and getVectorB
    public static Vec4 vectorA = new Vec4();
    public static Vec4 vectorB = new Vec4();

    // Temp vector for spin calculation
    public static Vec4 spinAxis = new Vec4();
    
    // Position and rotation handed to Cue.positionPlayer
    public static Vec4 playerPosition = new Vec4();
    public static Vec4 playerRotation = new Vec4();
    
    // Repeating 0..7 index table
    public static final int[] frameIndexTable = new int[] 
        {0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7};
    
    // Current animation sequence, -1 when none
    public static int currentAnim = -1;
    public static float cueAnimAdjust = 1F; // Cue animation scale used when no player is shown
    
    // Point behind the cue ball along the aim line, and two points beside it
    public static Vec4 cueTip = new Vec4();
    public static Vec4 cueSideA = new Vec4();
    public static Vec4 cueSideB = new Vec4();
    public static int animStart;
    public static int animEnd;
    public static int animMax;
    public static int animTime = 0;
    public static boolean shotPending = false;
    public static boolean hasShot = false;
    public static boolean playerShown = false;
    
    public static float timeAccum = 0F;
    public static int frameCounter = 0;
    public static boolean needsUpdate = false;
    public static int lastTime = 0;
    public static int accumTime = 0;
    
    // Playback speed factor and the timer that eases it
    public static boolean pullingBack = false;
    public static float pullAmount = 1F;
    public static float pullMin = 0.1F;
    public static int pullTimer = 0;
    public static int elapsed = 0;
    
    private static int ANIM_BASE = 20;
    private static int ANIM_EXTRA = 10;
    public static int ANIM_TOTAL = ANIM_BASE + ANIM_EXTRA;
    
    public static boolean animPaused = true;
    
    /**
     * Queues each load step that filter asks for and that has not run yet (not in doneSteps), and
     * returns how many were queued. When bit 30 is set, only step 0x02 is queued, and it is queued
     * even if it already ran.
     */
    public static final int queueFlags(int filter) {
        int count = 0;
        if ((filter & 0x40000000) != 0) {
            flag |= 0x02;
            count++;
        } else {
            if ((doneSteps & 0x01) == 0 && (filter & 0x01) != 0) {
                flag |= 0x01;
                count++;
            }
            if ((doneSteps & 0x02) == 0 && (filter & 0x02) != 0) {
                flag |= 0x02;
                count++;
            }
            if ((doneSteps & 0x04) == 0 && (filter & 0x04) != 0) {
                flag |= 0x04;
                count++;
            }
            if ((doneSteps & 0x08) == 0 && (filter & 0x08) != 0) {
                flag |= 0x08;
                count++;
            }
            if ((doneSteps & 0x10) == 0 && (filter & 0x10) != 0) {
                flag |= 0x10;
                count++;
            }
            if ((doneSteps & 0x40) == 0 && (filter & 0x40) != 0) {
                flag |= 0x40;
                count++;
            }
            if ((doneSteps & 0x80) == 0 && (filter & 0x80) != 0) {
                flag |= 0x80;
                count++;
            }
        }
        // The top two filter bits are stored only while some step is pending, so a call that
        // queues nothing leaves flag at 0.
        if (flag != 0) {
            flag |= filter & 0xC0000000;
        }
        return count;
    }

    /**
     * Process queued load steps.
     * Runs one pending step per call in priority order, clearing it and setting the
     * corresponding done flag. Returns true when no step remains.
     * @return true if all steps processed, false if still processing
     */
    public static final boolean processFlags() {
        if ((flag & 0x01) != 0) {
            Cue.loadBase();
            GameState.afterBaseLoaded();
            flag &= ~0x01;
            doneSteps |= 0x01;
            return false;
        } else if ((flag & 0x10) != 0) {
            Cue.loadEffects();
            flag &= ~0x10;
            doneSteps |= 0x10;
            return false;
        } else if ((flag & 0x02) != 0) {
            Cue.loadPlayer();
            flag &= ~0x02;
            doneSteps |= 0x02;
            return false;
        } else if ((flag & 0x04) != 0) {
            Cue.loadCue();
            flag &= ~0x04;
            doneSteps |= 0x04;
            return false;
        } else if ((flag & 0x08) != 0) {
            Cue.loadTable();
            flag &= ~0x08;
            doneSteps |= 0x08;
            return false;
        } else if ((flag & 0x40) != 0) {
            Cue.loadExtras();
            flag &= ~0x40;
            doneSteps |= 0x40;
            return false;
        } else if ((flag & 0x80) != 0) {
            // Step 0x80 does not return early: the same call falls through, clears flag and
            // reports true.
            Cue.loadOverlay();
            flag &= ~0x80;
            doneSteps |= 0x80;
        }
        // This also drops the top two bits, so nothing is left pending once true is returned.
        flag = 0;
        return true;
    }

    /**
     * Release what step 0x02 loaded and clear all pending steps.
     */
    public static void resetFlags() {
        Cue.unloadPlayer();
        flag &= ~0x02;
        doneSteps &= ~0x02;
        flag = 0;
    }

    /**
     * Reset camera to perspective view.
     * Updates the projection matrix and leaves the active state.
     */
    public static void resetCamera() {
        Projection3D.updatePerspective();
        Sound.stop();
        active = false;
    }

    /**
     * Set the ball array reference.
     */
    public static void setBalls(Ball[] b) {
        balls = b;
    }

    /**
     * Start slowing down playback.
     * @param type 1 eases the speed factor down to 0.1, 2 down to 0.4, anything else turns it off
     */
    public static final void startPull(int type) {
        // In fast mode the pull state is left as it is; updateShot forces the speed factor to 8
        // instead.
        if (!GameState.fastMode) {
            if (type == 1) {
                pullTimer = 500;
                pullingBack = true;
                pullMin = 0.1F;
                return;
            }
            if (type == 2) {
                pullTimer = 500;
                pullingBack = true;
                pullMin = 0.4F;
                return;
            }
            pullTimer = 0;
            pullingBack = false;
        }
    }

    /**
     * Stop slowing down and restore full speed.
     */
    private static void resetPull() {
        pullingBack = false;
        pullAmount = 1F;
    }

    /**
     * Ease the speed factor over 500 time units towards its minimum while slowing,
     * or back up to 1 otherwise.
     */
    private static void updatePull() {
        elapsed += GameState.frameTime;
        // Speed factor = pullTimer / 500. For example, with frameTime 50 and a timer starting at
        // 500, the timer goes to 450 and the factor to 0.9, reaching 0.1 after nine frames.
        if (pullingBack && pullAmount > pullMin) {
            pullTimer -= GameState.frameTime;
            pullAmount = pullTimer / 500F;
            if (pullAmount <= pullMin) {
                pullAmount = pullMin;
                pullTimer = 0;
                return;
            }
        } else if (!pullingBack && pullAmount < 1F) {
            pullTimer += GameState.frameTime;
            pullAmount = pullTimer / 500F;
            if (pullAmount > 1F) {
                pullAmount = 1F;
                return;
            }
        } else if (pullingBack && pullAmount == pullMin) {
            pullTimer += GameState.frameTime;
            if (pullTimer >= 1000) {
                pullTimer = 0;
                return;
            }
        }
    }

    /**
     * Set up animation sequence {@code type} (1-4).
     * Sequences 2-4 return false when Settings.showPlayer is off.
     */
    private static boolean setAnim(int type) {
        playerShown = false;
        animStart = 0;
        currentAnim = type;
        if (type == 1) {
            float yaw = 0F;
            float ballX = 0F;
            float ballY = 0F;
            
            if (Settings.showPlayer && !GameState.fastMode
                    && !Player.isComputer()) {
                
                // The angle is masked to 0..4095 units and converted to degrees, 0..359.9.
                float cueAngle = (GameState.aimAngle & 0xfff) * 0.087890625F;
                ballX = balls[0].position.x;
                ballY = balls[0].position.y;
                
                float sinAim = sinOfAngle(GameState.aimAngle);
                float cosAim = cosOfAngle(GameState.aimAngle);
                
                Vec4 direction;
                (direction = new Vec4(-sinAim, -cosAim, 0F)).normalise();
                direction.scale(169.375F);
                
                cueTip.x = ballX + direction.x;
                cueTip.y = ballY + direction.y;
                cueTip.z = 0F;
                
                // The two side points lie 40.359375 to the left and right of cueTip, perpendicular
                // to the aim line.
                cueSideA.x = -direction.y;
                cueSideA.y = direction.x;
                cueSideA.z = 0F;
                cueSideA.normalise();
                cueSideA.scale(40.359375F);
                cueSideA.add(cueTip);
                
                cueSideB.x = direction.y;
                cueSideB.y = -direction.x;
                cueSideB.z = 0F;
                cueSideB.normalise();
                cueSideB.scale(40.359375F);
                cueSideB.add(cueTip);
                
                // The player animation is used only when all three points fall outside the
                // table, ±GameState.HALF_WIDTH by ±GameState.HALF_LENGTH.
                if (isOutside(cueTip, GameState.HALF_WIDTH, 
                        GameState.HALF_LENGTH)
                        && isOutside(cueSideA, GameState.HALF_WIDTH, 
                                GameState.HALF_LENGTH)
                        && isOutside(cueSideB, GameState.HALF_WIDTH, 
                                GameState.HALF_LENGTH)) {
                    playerShown = true;
                }
                
                // Yaw for the player model, derived from the aim in degrees.
                yaw = 270F - cueAngle;
            }
            if (playerShown) {
                playerPosition.x = ballX;
                playerPosition.y = ballY;
                playerPosition.z = -5F;
                playerRotation.x = -90F;
                playerRotation.z = yaw;
                Cue.positionPlayer(playerRotation, playerPosition, true);
                // With the player shown, getAnimFrame gives (10262 - 753) / 3 = 3169.
                animStart = 753;
                animMax = 10262;
                animEnd = 14823;
                animTime = animStart;
            } else {
                // Without the player, the sequence is a plain 0..2500 clock that only drives
                // cueAnimAdjust.
                animStart = 0;
                animEnd = 2500;
                animMax = animEnd;
                animTime = animStart;
            }
        } else if (type == 2) {
            // Sequences 2-4 share one fixed player position and differ only in their time range.
            if (!Settings.showPlayer) {
                return false;
            }
            animStart = 15303;
            animEnd = 21844;
            animTime = animStart;

            playerPosition.x = 80.71875F;
            playerPosition.y = 0F;
            playerPosition.z = -5F;
            playerRotation.x = -90F;
            playerRotation.z = 0F;
            Cue.positionPlayer(playerRotation, playerPosition, false);
        } else if (type == 3) {
            if (!Settings.showPlayer) {
                return false;
            }
            animStart = 21844;
            animEnd = 29766;
            animTime = animStart;

            playerPosition.x = 80.71875F;
            playerPosition.y = 0F;
            playerPosition.z = -5F;
            playerRotation.x = -90F;
            playerRotation.z = 0F;
            Cue.positionPlayer(playerRotation, playerPosition, false);
        } else if (type == 4) {
            if (!Settings.showPlayer) {
                return false;
            }
            animStart = 29826;
            animEnd = 36607;
            animTime = animStart;

            playerPosition.x = 80.71875F;
            playerPosition.y = 0F;
            playerPosition.z = -5F;
            playerRotation.x = -90F;
            playerRotation.z = 0F;
            Cue.positionPlayer(playerRotation, playerPosition, false);
        }
        return true;
    }

    /**
     * Let the animation clock run.
     */
    private static void resumeAnim() {
        animPaused = false;
    }

    /**
     * Length of the current animation from its start to animMax, divided by the playback rate of 3.
     */
    public static final int getAnimFrame() {
        // For the fallback sequence 1 this gives (2500 - 0) / 3 = 833.
        return (int) ((animMax - animStart) / 3F);
    }

    /**
     * Finish animation and reset to waiting state.
     * Sets animation to end time, pauses animation, and clears the shot pending flag
     * unless the player animation is shown.
     */
    public static final void finishAnim() {
        animTime = animEnd;
        animPaused = true;
        if (!playerShown) {
            shotPending = false;
        }
        currentAnim = -1;
    }

    /**
     * Update animation based on current state.
     * Advances animation time by the frame time and checks for the end of the sequence.
     */
    private static void stepAnim() {
        if (!animPaused) {
            // The clock advances 3 units per frame time unit, scaled by the current speed factor.
            animTime += (3F * GameState.frameTime * pullAmount);
        }
        switch (currentAnim) {
            case 1:
                if (!playerShown) {
                    if (animTime > animEnd) {
                        animTime = animEnd;
                    }
                    // sin(π/2 + x) equals cos(x), so at animTime 0 the value is 0.5, which becomes
                    // 1 after the +0.5 below.
                    cueAnimAdjust = 0.5F * (float) Math.sin(1.5707964F + 8.378628F
                            * animTime / animEnd);
                    
                    // From time 2343 onward the swing is amplified 2.5 times before the offset is
                    // added.
                    if (animTime >= 2343) {
                        cueAnimAdjust *= 2.5F;
                    }
                    cueAnimAdjust += 0.5F;
                }
                if (animTime >= animEnd) {
                    finishAnim();
                }
                break;
            default:
                break;
        }

        // The player animation is dropped once the cue tip is off screen and the player is either
        // off screen or paused.
        if (playerShown && animTime > animStart) {

            boolean tipVisible = Projection3D.isOnScreen(cueTip, 56.458332F, 
                    GameState.halfWidth, GameState.halfHeight);
            boolean playerVisible
                = Projection3D.isOnScreen(playerPosition, 0F, GameState.halfWidth,
                        GameState.halfHeight);
            if (!tipVisible && (!playerVisible || animPaused)) {
                playerShown = false;
            }
        }

        // The cue model is driven by this clock only while the player animation is in use and
        // running.
        if (playerShown && !animPaused) {
            Cue.setAnimTime(animTime);
        }
    }

    public static void handleCueStart(InputState inputState) {
        if (!inputState.isStepDone(1)) {
            Sound.play(2);
            inputState.markStep(1);
            inputState.setFlag(8192);
        }
    }

    public static void handleCueEnd(InputState inputState) {
        if (!inputState.isStepDone(1)) {
            inputState.markStep(1);
            Sound.play(2);
        }
    }

    public static void handleCueBreak(InputState inputState) {
        if (!inputState.isStepDone(1)) {
            inputState.markStep(1);
            Sound.play(0);
        }
    }

    /**
     * Select the current player's cue for the game mode and mark the shot as pending.
     */
    public static void handleShotFire(InputState inputState) {
        if (!inputState.isStepDone(1)) {
            GameState.setSelection(-1);
            Sound.play(0);
            // The second argument to selectCue is 0 in game mode 0, 1 plus the current player in
            // mode 1, and 1 otherwise.
            int cueId = GameState.playerCues[Player.current()];
            if (Player.gameMode() == 0) {
                Cue.selectCue(cueId, 0);
            } else if (Player.gameMode() == 1) {
                Cue.selectCue(cueId, 1 + Player.current());
            } else {
                Cue.selectCue(cueId, 1);
            }
            shotPending = true;
            cueAnimAdjust = 1F;
            inputState.markStep(1);
            inputState.setFlag(8192);
        }
    }

    /**
     * Start animation sequence 1 at full speed, then let its clock run once
     * state flag 512 is not set.
     */
    public static void handleShotRelease(InputState inputState) {
        if (!inputState.isStepDone(1)) {
            inputState.markStep(1);
            setAnim(1);
            resetPull();
            if (playerShown) {
                inputState.setFlag(512);
                shotPending = false;
            }
            Sound.play(1);
            Cue.setAnimTime(animTime);
            inputState.setFlag(8192);
        }
        // With the player animation, flag 512 is set above, so the clock stays paused here until
        // that flag is cleared elsewhere.
        if (!(inputState.hasFlag(512) || inputState.isStepDone(2))) {
            inputState.markStep(2);
            resumeAnim();
        }
    }

    /**
     * Stop slowing down and restore full speed.
     */
    public static void cancelPull() {
        resetPull();
    }

    /**
     * Y coordinate of GameState.cueBall, clamped to [-80, 80].
     */
    public static final float getCueBallYClamped() {
        float c;
        if ((c = GameState.cueBall.position.y)  > 80F) {
            c = 80F;
        } else if ( (c) < -80F) {
            c = -80F;
        }
        return c;
    }

    public static final Vec4 getVectorB() {
        return vectorB;
    }

    public static final Vec4 getVectorA() {
        return vectorA;
    }

    /**
     * Cosine of an angle given in 4096 units per turn
     */
    public static final float cosOfAngle(int angle) {
        float degrees = angle * 0.087890625F; // 360/4096 degrees per unit
        return (float) Math.cos(Math.toRadians(degrees));
    }

    /**
     * Sine of an angle given in 4096 units per turn
     */
    public static final float sinOfAngle(int angle) {
        float degrees = angle * 0.087890625F; // 360/4096 degrees per unit
        return (float) Math.sin(Math.toRadians(degrees));
    }

    /**
     * Find the pocket best lined up with a shot direction.
     * @param from Position to shoot from
     * @param to Shot direction
     * @return Index of the pocket (0-5), or -1 if none qualifies
     */
    public static final int findBestShot(Vec4 from, Vec4 to) {
        Vec4 dir = Vec4.acquire();
        Vec4 origin = Vec4.acquire();
        dir.copyFrom(to);
        origin.copyFrom(from);
        
        // This is the length of the shot vector before normalizing; the ratio below divides by its
        // square.
        float len = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y);
        dir.normalise();
        Vec4 sub = Vec4.acquire();
        // Starting at 0 means only pockets with a positive alignment can win.
        float bestDot = 0.0F;
        int bestSub = -1;
        
        for (int i = 0; i < 6; i++) {
            sub.copyFrom(origin);
            GameState.pocketFrames[i].toLocal(sub, sub);
            float dist = (float) Math.sqrt(sub.x * sub.x + sub.y * sub.y);
            // Alignment needed grows with distance. At distance 20, tol = 1 - 60/400 = 0.85; at
            // distances below about 7.75, tol is 0 or less.
            float tol = 1.0F - 60.0F / (dist * dist);
            float ratio = dist / (len * len);
            sub.normalise();
            float dot = sub.dot(dir);

            if (dot > bestDot && dot > tol && ratio < 15F) {
                bestDot = dot;
                bestSub = i;
            }
        }
        // The pooled vectors go back to the pool on every path; none is returned.
        Vec4.release(dir);
        Vec4.release(origin);
        Vec4.release(sub);
        
        return bestSub;
    }
    
    /**
     * Check whether a point lies outside the rectangle [-padX, padX] x [-padY, padY].
     * @param pos Point to check
     * @param padX Half width
     * @param padY Half height
     * @return true if position is outside bounds
     */
    private static boolean isOutside(Vec4 pos, float padX, float padY) {
        if (pos.x > padX) {
            return true;
        }
        if (pos.x < -padX) {
            return true;
        }
        if (pos.y > padY) {
            return true;
        }
        if (pos.y < -padY) {
            return true;
        }
        return false;
    }

    /**
     * Add offset to all positions in an array based on index.
     */
    public static synchronized void addOffset(Vec4[] pos, int index) {
        // An index outside 0..5 leaves the positions untouched.
        if (index >= 6 || index < 0) {
            return;
        }
        for (int i = 0; i < pos.length; i++) {
            pos[i].x += GameState.pocketOffsets[index].x;
            pos[i].y += GameState.pocketOffsets[index].y;
        }
    }

    /**
     * Subtract offset from all positions in an array based on index.
     */
    public static synchronized void subtractOffset(Vec4[] pos, int index) {
        if (index >= 6 || index < 0) {
            return;
        }
        for (int i = 0; i < pos.length; i++) {
            pos[i].x -= GameState.pocketOffsets[index].x;
            pos[i].y -= GameState.pocketOffsets[index].y;
        }
    }

    /**
     * Integer power by repeated multiplication.
     */
    public static final float powInt(float base, int power) {
        // Power 0 gives 1. For any power of 1 or less (other than 0) the loop does not run, and
        // base is returned.
        if (power == 0) {
            return 1.0F;
        }
        float result = base;
        for (int i = 1; i < power; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Advance the ball simulation by the frame time scaled by the speed factor and
     * fire the table events that are due. Clears state flag 8192 when the balls
     * report nothing.
     * @return OR of the balls' advance results
     */
    public static final int updateShot() {
        int ret = 0;
        if (GameState.fastMode) {
            // Fast mode always runs at a fixed 8 times speed, with no slowing.
            pullAmount = 8F;
            pullingBack = false;
        }
        try {
            // Simulation step in time units. For example, frameTime 50 at speed 1 gives 0.5.
            float step = (pullAmount * GameState.frameTime) / 100F;
            ret = advance(step);
            if (!GameState.fastMode && GameState.eventIndex != -1) {
                // At most one due event is played per call.
                if (GameState.eventIndex < GameState.eventCount 
                        && GameState.eventTimes[GameState.eventIndex] <= timeAccum) {
                    // Below speed 0.9 the event gets 3 as its second argument instead of the high
                    // bits of its data.
                    if (pullAmount >= 0.9F) {
                        GameState
                            .playEvent((GameState.eventData[GameState.eventIndex]) & 0xff,
                                GameState.eventData[GameState.eventIndex] >> 8);
                    } else {
                        GameState.playEvent((GameState.eventData[GameState.eventIndex]) & 0xff, 3);
                    }
                    GameState.eventIndex++;
                }
            }
        } catch (Throwable throwable) {
            // errors are ignored
        }
        // If an exception occurred, ret is still 0 and the flag is cleared.
        if (ret == 0) {
            Player.state().clearFlag(8192);
        }
        return ret;
    }

    /**
     * Advance the simulation by dt, splitting steps at whole time units so the
     * balls are refreshed at each unit.
     * @param dt Delta time to advance
     * @return OR of the balls' advance results
     */
    private static final int advance(float dt) {
        int ret = 0;
        int whole = (int) (timeAccum);
        float fraction = (timeAccum - whole);
        float step = 0.0F;
        int count = GameState.ballCount;
        float remaining;
        // Each pass stops at the next whole time unit. For example, with fraction 0.7 and dt 0.5,
        // the steps are 0.3 and then 0.2.
        for (remaining = dt; remaining > 0.0F; remaining = remaining - step) {
            // Balls are refreshed at the start of a pass that follows a crossed time unit.
            if (needsUpdate) {
                balls[0].startFrame();
                for (int j = count - 1; j >= 0; j--) {
                    balls[j].prepareFrame(j);
                }
                needsUpdate = false;
            }
            if (fraction + remaining >= 1.0F) {
                step = 1.0F - fraction;
            } else {
                step = remaining;
            }
            // A step never runs past Physics.endTime.
            if (Physics.endTime() - timeAccum <= step) {
                step = Physics.endTime() - timeAccum;
            }

            for (int k = count - 1; k >= 0; k--) {
                ret |= balls[k].advance(step);
            }
            Physics.collide(balls,
                    timeAccum, step);
            fraction += step;
            timeAccum += step;
            // frameCounter follows the integer part of timeAccum, so crossing a unit triggers the
            // refresh.
            if ((int) timeAccum != frameCounter) {
                needsUpdate = true;
                frameCounter++;
            }
            if (needsUpdate) {
                for (int l = count - 1; l >= 0; l--) {
                    // Balls with flag 0x04 are not checked for stopping.
                    if ((balls[l].flags & 0x04) == 0) {
                        if (balls[l].hasStopped()) {
                            balls[l].stop();
                            continue;
                        }
                    }
                }
                // This brings fraction back into [0, 1) after crossing a unit.
                fraction--;
            }
        }

        return ret;
    }

    /**
     * Per-frame update: sound, speed easing and animation.
     */
    public static final void tickAnim() {
        Sound.update();
        updatePull();
        stepAnim();
    }

    /**
     * Recompute which balls are on screen and their distance from the camera,
     * applying pending spin to visible balls.
     */
    public static final void updateBallVisibility() {
        for (int i = 0; i < GameState.ballCount; i++) {
            Ball ball;
            // A ball is treated as hidden when z is 13.28125 or more, or when it is off screen by
            // more than its radius.
            if (!((ball = balls[i]).position.z >= 13.28125F) && Projection3D
                    .isOnScreen(ball.position, Ball.RADIUS, 
                            GameState.halfWidth, GameState.halfHeight)) {

                if (ball.moving != 0) {
                    applySpin(i);
                }
                ballVisible[i] = true;
                ballDistance[i] = Projection3D
                        .distanceToCue(ball.position);
                if ((ball.flags & 0x04) != 0) {
                    // Bits are only added here and removed in the off-screen branch, so a visible
                    // ball keeps its bit after flag 0x04 clears.
                    ballMask |= 1 << i;
                }
            } else {
                ballVisible[i] = false;

                ballMask &= ~(1 << i);
            }
        }
    }

    /**
     * Rotate a ball's model by the distance it rolled, then reset that distance.
     * @param ballIndex Index of ball to spin
     */
    private static void applySpin(int ballIndex) {
        float magnitude;

        if (balls[ballIndex].rollX == 0.0F
                && balls[ballIndex].rollY == 0.0F) {
            return;
        }
        float angVelX = balls[ballIndex].rollX;
        float angVelY = balls[ballIndex].rollY;
        magnitude = (float) Math.sqrt(angVelX * angVelX + angVelY * angVelY);
        // Rolled distance divided by the radius gives radians, and multiplying by 57.295776 gives
        // degrees. For example, a roll of one radius turns the ball about 57.3°.
        float rotationAmount = magnitude / Ball.RADIUS;
        float rotationDegrees = rotationAmount * 57.295776F;
        
        // The rotation axis lies in the table plane, perpendicular to the roll direction.
        spinAxis.set(angVelY, -angVelX, 0.0F);
        spinAxis.normalise();
        Cue.rotateBall(rotationDegrees, spinAxis, ballIndex);
        balls[ballIndex].rollY = 0.0F;
        balls[ballIndex].rollX = 0.0F;
    }
    
    /**
     * Draw the cue scene for the current aim angle.
     */
    public static void render(Graphics graphics) {
        Cue.render(graphics, sinOfAngle(GameState.aimAngle),
                cosOfAngle(GameState.aimAngle), shotPending,
                playerShown, hasShot);
    }
    
}
