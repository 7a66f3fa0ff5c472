/*
 * World map screen: a single static instance scrolls a large map image so the cursor stays near
 * the screen centre, marks each area as open or greyed, and names the area under the cursor. enter
 * creates it and switches the screen state; paint, handleKey and update are then called on it, and
 * exitMap or a confirmed trip restores the player facing and screen state saved on entry. In mode
 * 0 the map is only browsed and most keys close it; in mode 1 the player sprite rides the cursor
 * and confirming an unlocked area moves the game to that scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap {

    /**
     * Parallel to GameScreen.sceneUnlocked: area i is drawn and entered according to
     * sceneUnlocked[i].
     */
    static MapPoint[] areas;
    /**
     * The one live map; set by enter and cleared by release, exitMap or a confirmed trip.
     */
    static MiniMap instance;
    /**
     * Assigned only in the constructor, so it keeps the game of whichever call built the instance.
     */
    private static GameScreen game;
    /**
     * Map-pixel point where the player marker is drawn in mode 0; fixed at the area that was
     * opened.
     */
    private int startX = 0;
    private int startY = 0;
    private int frameCount = 0;
    private boolean moved = false;
    private int[][] routes = null;
    private Image pointImg;
    private Image pointGrayImg;
    /**
     * Scroll of the map image, kept between minus (map size minus screen size) and 0 by
     * clampOffset.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Index into areas of the area under the cursor, or -1 when none overlaps it.
     */
    private static int selected = 0;
    /**
     * 0 browses the map and most keys close it; 1 moves the player sprite to pick a destination.
     */
    private static int mode = 0;
    /**
     * Countdown read by update: while not -1 it blocks every key, and reaching 0 closes the map.
     */
    private int pendingIndex = -1;
    /**
     * Screen state restored when the map closes.
     */
    private static int savedState = -1;
    private int halfW;
    private int halfH;
    /**
     * Cursor position in map pixels; handleKey keeps it between 0 and the map size minus 15.
     */
    private int targetX;
    private int targetY;
    /**
     * Automatic move target for update; -1 on an axis means nothing pending on that axis.
     */
    private int pendingX = -1;
    private int pendingY = -1;
    /**
     * Pixels the cursor moves per key press or update: 6, or 1 in mode 1.
     */
    private int step = 4;
    /**
     * Player facing at entry, put back when the map closes.
     */
    private static int savedFacing;
    private Image bigMap;

    /**
     * Picks the first area, in array order, whose 10x10 box at its point passes
     * GameScreen.rectsOverlap against a 16x16 box at (x-8, y); earlier areas win ties, and no hit
     * leaves selected at -1.
     */
    private static void selectAt(int x, int y) {
        selected = -1;

        for (int i = 0; i < areas.length; ++i) {
            if (GameScreen.rectsOverlap(x - 8, y, 16, 16, areas[i].x, areas[i].y, 10, 10)) {
                selected = i;
                return;
            }
        }
    }

    /**
     * Resets the view onto area index: cursor and mode-0 player marker both go to its point and
     * the map scrolls to centre it. halfW and halfH must be set before clampOffset, which reads
     * them; selectAt may then pick an earlier overlapping area instead of index.
     */
    public final void open(int index) {
        frameCount = 0;
        step = 6;

        if (mode == 1) {
            step = 1;
        }

        selected = index;
        halfW = MainCanvas.screenWidth / 2;
        halfH = MainCanvas.screenHeight / 2;
        targetX = areas[selected].x;
        targetY = areas[selected].y;
        clampOffset(targetX, targetY);
        startX = targetX;
        startY = targetY;
        moved = false;
        selectAt(targetX, targetY);
    }

    /**
     * Records the state to return to, loads the point images and centres the map image, after
     * which open replaces that offset with one aimed at area param1.
     */
    private MiniMap(GameScreen g, int param1, int param2, int m, int param4, int prev) {
        savedState = prev;
        game = g;
        pointImg = GameUtil.loadImageIfNull(pointImg, "/mappoint.png");
        pointGrayImg = GameUtil.loadImageIfNull(pointGrayImg, "/mappointhui.png");
        mode = m;
        step = 6;
        pendingIndex = -1;
        offsetX = MainCanvas.screenWidth - getBigMap().getWidth() >> 1;
        offsetY = MainCanvas.screenHeight - getBigMap().getHeight() >> 1;
        selected = param1;
        open(param1);
    }

    /**
     * Turns a map point into a scroll that puts it at screen centre, clamped so the image never
     * leaves a gap: offset = -(p - half), limited to [-(mapSize - screenSize), 0]. With a 480-wide
     * map on a 240-wide screen (halfW 120): x 50 gives 0, x 300 gives -180, x 400 gives -240.
     */
    private void clampOffset(int x, int y) {
        offsetX = x - halfW;
        if (offsetX <= 0) {
            offsetX = 0;
        } else if (offsetX >= getBigMap().getWidth() - MainCanvas.screenWidth) {
            offsetX = -1 * (getBigMap().getWidth() - MainCanvas.screenWidth);
        } else {
            offsetX = -offsetX;
        }

        offsetY = y - halfH;
        if (offsetY <= 0) {
            offsetY = 0;
        } else if (offsetY >= getBigMap().getHeight() - MainCanvas.screenHeight) {
            offsetY = -(getBigMap().getHeight() - MainCanvas.screenHeight);
        } else {
            offsetY = -offsetY;
        }

    }

    /**
     * Uses the player's current action and frame, so it shows whatever update and
     * Role.animateFacing last set.
     */
    private static void drawPlayer(Graphics g, int x, int y) {
        Animation sp = game.animOf(game.player);
        Animation.draw(sp, g, x, y, game.player.action, game.player.actionFrame, GameUtil.isZero(game.player.facing));
    }

    /**
     * Loads the map image on first use, and again if release has cleared it.
     */
    private Image getBigMap() {
        if (bigMap == null) {
            bigMap = GameUtil.loadImageIfNull(bigMap, "/bigmap.png");
        }

        return bigMap;
    }

    /**
     * Draws map, area points, player and cursor, the area label, and in mode 1 the bar frame,
     * restoring the caller's colour before the arrows.
     */
    final void paint(Graphics g) {
        int originalColor = g.getColor();

        g.drawImage(getBigMap(), offsetX, offsetY, 0);
        for (int i = 0; i < areas.length; i++) {
            int x = areas[i].x;
            int y = areas[i].y;
            // offsetX is never positive, so x - |offsetX| equals x + offsetX, the point's screen
            // position.
            int drawX = x - Math.abs(offsetX);
            int drawY = y - Math.abs(offsetY);

            // Points up to 10 px past the right or bottom edge are still drawn; points left of or
            // above the screen are skipped.
            if (drawX >= 0 && drawX < MainCanvas.screenWidth + 10 && drawY >= 0 && drawY < MainCanvas.screenHeight + 10) {
                if (GameScreen.sceneUnlocked[i]) {
                    if (selected == i) {
                        // Blinks the selected point: shown for 3 ticks, hidden for the next 3.
                        if (GameScreen.frameTick / 3 % 2 == 0) {
                            g.drawImage(pointImg, drawX, drawY, 0);
                        }
                    } else {
                        g.drawImage(pointImg, drawX, drawY, 0);
                    }
                } else {
                    g.drawImage(pointGrayImg, drawX, drawY, 0);
                }
            }
        }

        if (mode == 0) {
            // In mode 0 the player stays at the opened area while three rings pulse on the cursor.
            int charDrawX = startX - Math.abs(offsetX) + 5;
            int charDrawY = startY - Math.abs(offsetY) + 10;
            drawPlayer(g, charDrawX, charDrawY);
            int cursorDrawX = targetX - Math.abs(offsetX) + 6;
            int cursorDrawY = targetY - Math.abs(offsetY) + 6;
            int oldColor = g.getColor();

            g.setColor(0, 0, 255);
            // Each ring shrinks from 20 to 1 and restarts; phase offsets 0, 15 and 25 stagger
            // them, e.g. at tick 0 the radii are 20, 5 and 15.
            int radius = 20 - GameScreen.frameTick % 20;
            g.drawRoundRect(cursorDrawX - radius / 2, cursorDrawY - radius / 2, radius, radius, 20, 20);
            g.setColor(255, 0, 0);
            radius = 20 - (GameScreen.frameTick + 15) % 20;
            g.drawRoundRect(cursorDrawX - radius / 2, cursorDrawY - radius / 2, radius, radius, 20, 20);
            g.setColor(0, 255, 0);
            radius = 20 - (GameScreen.frameTick + 25) % 20;
            g.drawRoundRect(cursorDrawX - radius / 2, cursorDrawY - radius / 2, radius, radius, 20, 20);
            g.setColor(oldColor);
        } else {
            drawPlayer(g, targetX - Math.abs(offsetX), targetY - Math.abs(offsetY) + 10);
        }

        if (selected != -1) {
            String label = areas[selected].label;
            int labelW = MainCanvas.defaultFont.stringWidth(label) + 10;
            int labelH = MainCanvas.defaultFont.getHeight();
            int labelY;
            // The label goes to the bottom when the cursor is in the top half of the screen, else
            // to the top, keeping it away from the cursor.
            if (targetY - Math.abs(offsetY) + 6 < MainCanvas.screenHeight / 2) {
                labelY = MainCanvas.screenHeight - 10 - labelH;
            } else {
                labelY = 0;
            }
            // Right-aligned 10 px from the edge, with 10 px added to the measured text width.
            BitmapFont.drawOutlinedText(g, label, MainCanvas.screenWidth - labelW - 10, labelY + 5, 11074045, 547173);
        }

        if (mode == 1 && selected != -1) {
            GameUtil.drawTiledFrame(g, game.barImg, MainCanvas.screenWidth - 14 >> 1, MainCanvas.screenHeight - 21, 14, 21, GameScreen.frameTick / 3 % 2);
        }

        g.setColor(originalColor);
        GameScreen.drawArrows(g, true, true);
    }

    /**
     * Direction cases pair a negative key code with keypad digit 2, 4, 6 or 8 (MIDP codes 50, 52,
     * 54, 56); 53 is digit 5 and 48 digit 0.
     */
    final void handleKey(int key) {
        // While an automatic move is pending only key -6 gets past this check, and a running
        // pendingIndex countdown blocks every key.
        if (key != -6 && (pendingX != -1 || pendingY != -1)) {
            return;
        }
        if (pendingIndex != -1) {
            return;
        }
        switch (key) {
            case -7:
                // In mode 1 this key does not close the map.
                if (mode == 0) {
                    exitMap();
                }

                game.keyReleased(key);
                break;
            case -6:
            case -5:
            case 53:
                if (mode == 1) {
                    if (selected != -1) {
                        if (!GameScreen.sceneUnlocked[selected]) {
                            GameScreen.showMessage(areas[selected].label + "暂时不能进入！", null);
                        } else {
                            // The first press asks the question; the trip runs only on a press
                            // after confirmPending has become true.
                            if (!GameScreen.confirmPending) {
                                GameScreen.showQuestion("是否前往 " + areas[selected].label + " ?");
                            } else {
                                GameScreen.confirmPending = false;
                                game.lastSlot = selected;
                                // selected and areas are static, so they stay readable after the
                                // instance is released.
                                instance.release();
                                GameScreen.repaintDisplay();
                                instance = null;
                                GameScreen.repaintDisplay();
                                game.player.facing = savedFacing;
                                GameScreen.repaintDisplay();
                                Role.animateFacing(game.player);
                                GameScreen.repaintDisplay();
                                GameScreen.screenState = savedState;
                                GameScreen.repaintDisplay();
                                game.inputLocked = false;
                                GameScreen.repaintDisplay();
                                game.lastSlot = selected;
                                GameScreen.repaintDisplay();
                                // entryX and entryY are not pixels; toPixelX and toPixelY convert
                                // them for moveTo.
                                int pixelX = GameScreen.toPixelX(areas[selected].entryX);
                                int pixelY = GameScreen.toPixelY(areas[selected].entryY);
                                game.moveTo(areas[selected].sceneId, pixelX, pixelY, areas[selected].facing);
                                GameScreen.repaintDisplay();
                                game.player.posX = game.cameraX;
                                game.player.posY = game.cameraY;
                                game.waitForFrame();
                                GameScreen.resumeState();
                                game.queueText(game.levelText);
                            }
                        }
                    }
                } else {
                    exitMap();
                }

                game.keyReleased(key);
                break;
            case -4:
            case 54:
                // In mode 1 the player turns toward the move (1 for +x, -1 for -x, 2 for +y, 0 for
                // -y) and actionCount counts the step.
                if (mode == 1) {
                    game.player.facing = 1;
                    Role.animateFacing(game.player);
                    ++game.actionCount;
                }

                targetX += step;
                // Keeps the cursor at least 15 px inside the far edge; e.g. step 6 from 470 on a
                // 480-wide map gives 476, clamped to 465.
                if (targetX > getBigMap().getWidth() - 15) {
                    targetX = getBigMap().getWidth() - 15;
                }

                // Re-centre first, then reselect, so the label and blink follow the new cursor
                // position.
                clampOffset(targetX, targetY);
                selectAt(targetX, targetY);
                break;
            case -3:
            case 52:
                if (mode == 1) {
                    game.player.facing = -1;
                    Role.animateFacing(game.player);
                    ++game.actionCount;
                }

                targetX -= step;
                if (targetX < 0) {
                    targetX = 0;
                }

                clampOffset(targetX, targetY);
                selectAt(targetX, targetY);
                break;
            case -2:
            case 56:
                if (mode == 1) {
                    game.player.facing = 2;
                    Role.animateFacing(game.player);
                    ++game.actionCount;
                }

                targetY += step;
                if (targetY > getBigMap().getHeight() - 15) {
                    targetY = getBigMap().getHeight() - 15;
                }

                clampOffset(targetX, targetY);
                selectAt(targetX, targetY);
                break;
            case -1:
            case 50:
                if (mode == 1) {
                    game.player.facing = 0;
                    Role.animateFacing(game.player);
                    ++game.actionCount;
                }

                targetY -= step;
                if (targetY < 0) {
                    targetY = 0;
                }

                clampOffset(targetX, targetY);
                selectAt(targetX, targetY);
                break;
            case 48:
                GameScreen.resetView();
                game.keyReleased(key);
                break;
            default:
                // Any other key closes a mode-0 map; mode 1 ignores it.
                if (mode == 0) {
                    exitMap();
                }
        }

    }

    /**
     * Per call: advances the player animation, counts down pendingIndex, and steps the cursor
     * toward pendingX and pendingY by step, snapping and clearing each axis on arrival.
     */
    final void update() {
        Role.advanceFrame(game.player);
        if (pendingIndex != -1) {
            --pendingIndex;
            if (pendingIndex == 0) {
                exitMap();
            }
        }

        if (pendingX != -1 || pendingY != -1) {
            Role.animateFacing(game.player);
            if (pendingX != -1) {
                if (targetX < pendingX) {
                    targetX += step;
                    game.player.facing = 1;
                    if (targetX >= pendingX) {
                        targetX = pendingX;
                        pendingX = -1;
                    }
                } else if (targetX >= pendingX) {
                    targetX -= step;
                    game.player.facing = -1;
                    if (targetX <= pendingX) {
                        targetX = pendingX;
                        pendingX = -1;
                    }
                }
            }

            if (pendingY != -1) {
                if (targetY < pendingY) {
                    targetY += step;
                    game.player.facing = 2;
                    if (targetY >= pendingY) {
                        targetY = pendingY;
                        pendingY = -1;
                    }
                } else if (targetY >= pendingY) {
                    targetY -= step;
                    game.player.facing = 0;
                    if (targetY <= pendingY) {
                        targetY = pendingY;
                        pendingY = -1;
                    }
                }
            }

            ++game.actionCount;
            clampOffset(targetX, targetY);
        }

    }

    /**
     * Closes the map without travelling: drops the instance, rebuilds the game's object cache and
     * restores the facing and screen state saved on entry; instance and game must already be set.
     */
    private static void exitMap() {
        instance.release();
        instance = null;
        game.buildObjectCache();
        game.player.facing = savedFacing;
        Role.animateFacing(game.player);
        GameScreen.screenState = savedState;
    }

    /**
     * Drops the image references; getBigMap reloads the map image if it is called afterwards.
     */
    final void release() {
        pointImg = null;
        bigMap = null;
        pointGrayImg = null;
        instance = null;
    }

    /**
     * Opens the map: suspends the game, clears its caches and builds the instance only if none
     * exists, so an existing one keeps its earlier area and mode, then saves the player's facing
     * and switches to screen state 72. The facing is read through the static game, which the
     * constructor assigns, so that read must come after construction.
     */
    static void enter(GameScreen g, int param1, int param2, int mode, int param4, int prev) {
        g.setSuspended(true);
        GameScreen.clearCaches();
        if (instance == null) {
            instance = new MiniMap(g, param1, param2, mode, -1, prev);
        }

        savedFacing = game.player.facing;
        GameScreen.screenState = 72;
    }
}
