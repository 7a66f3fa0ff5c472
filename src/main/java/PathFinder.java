/*
 * Tile path search for one unit on a GameScreen map. The constructor builds one reusable GameUtil
 * node per tile, indexed [col][row], and findPath runs A* over them with open and closed Vectors
 * cleared at each call. A tile is usable only if the unit's current sprite rectangle, placed on
 * it, is not reported blocked by the map, so results depend on the unit's action and frame at call
 * time.
 */
import java.util.Vector;

public class PathFinder {
    private GameScreen map;
    private Unit unit;
    private GameUtil[][] nodes;
    private Vector openList;
    private Vector closedList;

    public PathFinder(GameScreen map, Unit unit) {
        this.openList = new Vector();
        this.closedList = new Vector();
        this.map = map;
        this.unit = unit;
        // Nodes persist between searches; findPath resets a node's cost and parent whenever it
        // joins the open list, so values from an earlier search are never read.
        this.nodes = new GameUtil[map.map.cols][map.map.rows];
        for (byte col = 0; col < map.map.cols; ++col) {
            for (byte row = 0; row < map.map.rows; ++row) {
                this.nodes[col][row] = new GameUtil(this, col, row);
            }
        }
    }

    // A* search over the tile grid; the result lists the tiles from the goal back towards the start (start excluded)
    public final int[][] findPath(int x, int y, int x2, int y2) {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.nodes[x][y].cost = 0;
        this.nodes[x][y].heuristic = (Math.abs(this.nodes[x][y].x - x2) + Math.abs(this.nodes[x][y].y - y2));
        this.nodes[x][y].total = (this.nodes[x][y].cost + this.nodes[x][y].heuristic);
        this.nodes[x][y].parent = this.nodes[x][y];
        this.openList.addElement(this.nodes[x][y]);

        // Four orthogonal moves as (dx, dy); each has one zero component, so every step adds 16 to
        // the cost.
        int[][] arrFD = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};

        try {
            do {
                Object o = null;
                // Linear scan for the open node with the lowest total; ties keep the earliest
                // added.
                int h2 = Integer.MAX_VALUE;
                for (int t = 0; t < this.openList.size(); t++) {
                    int h3 = ((GameUtil) this.openList.elementAt(t)).total;
                    if (h2 > h3) {
                        o = this.openList.elementAt(t);
                        h2 = h3;
                    }
                }
                GameUtil curTile = (GameUtil) o;

                this.openList.removeElement(curTile);
                this.closedList.addElement(curTile);
                for (int i = 0; i < arrFD.length; i++) {

                    // Neighbours must lie in columns 1..cols-2 and rows 1..rows-2, so the outer
                    // ring of tiles is never entered.
                    if ((curTile.y + arrFD[i][1] > 0) && (curTile.y + arrFD[i][1] <= map.map.rows - 2)
                            && (curTile.x + arrFD[i][0] > 0) && (curTile.x + arrFD[i][0] <= map.map.cols - 2)) {

                        GameUtil newT = this.nodes[curTile.x + arrFD[i][0]][curTile.y + arrFD[i][1]];

                        if (!this.closedList.contains(newT)) {

                            // The collision box comes from the unit's current action and frame,
                            // offset from the tile's top-left pixel.
                            Animation spriteDef = map.animOf(unit);
                            Bounds fb = Animation.getSpriteRect(spriteDef, unit.action, unit.actionFrame);


                            int colPixelX = newT.x * TileMap.tileWidth + fb.offsetX;
                            int colPixelY = newT.y * TileMap.tileHeight + fb.offsetY;

                            // Any nonzero result from isBlocked rules the tile out.
                            if (map.isBlocked(colPixelX, colPixelY, fb.width, fb.height, (Unit) (Role) unit) != 0) {
                                continue;
                            }
                            int newCost = curTile.cost;
                            if ((arrFD[i][0] != 0) && (arrFD[i][1] != 0)) {
                                newCost += 32;
                            } else {
                                newCost += 16;
                            }

                            if (!this.openList.contains(newT)) {

                                this.openList.addElement(newT);
                                newT.parent = curTile;
                                newT.cost = newCost;
                                // The heuristic counts tiles while each step costs 16, so it never
                                // overestimates the remaining cost.
                                newT.heuristic = (Math.abs(newT.x - x2) + Math.abs(newT.y - y2));
                                newT.total = (newT.cost + newT.heuristic);
                            } else if (newCost < newT.cost) {

                                newT.parent = curTile;
                                newT.cost = newCost;
                                newT.heuristic = (Math.abs(newT.x - x2) + Math.abs(newT.y - y2));
                                newT.total = (newT.cost + newT.heuristic);
                            }
                        }
                    }
                }
                // The goal is tested after expanding, so it is recognised when popped from the
                // open list rather than when first reached.
                if ((curTile.x == x2) && (curTile.y == y2)) {
                    int[][] array;

                    Vector cx = new Vector();
                    Vector cy = new Vector();
                    // Walks parents back from the goal, stopping at the start, whose parent is
                    // itself, and leaving it out. Start (2,2), goal (4,2) on open ground gives
                    // {{4,2},{3,2}}; if start equals goal the result is an empty array.
                    while (((curTile.x != x) || (curTile.y != y)) && (curTile.parent != curTile)) {
                        cx.addElement(new Integer(curTile.x));
                        cy.addElement(new Integer(curTile.y));
                        curTile = curTile.parent;
                    }
                    array = new int[cx.size()][2];
                    for (int index = 0; index < cx.size(); index++) {
                        array[index][0] = ((Integer) cx.elementAt(index)).intValue();
                        array[index][1] = ((Integer) cy.elementAt(index)).intValue();
                    }
                    return array;
                }
            } while (!(this.openList.isEmpty()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the open list empties without meeting the goal, or after a caught
        // exception.
        return null;
    }

    /**
     * Leaves the map, unit and lists null, so findPath needs the other constructor.
     */
    public PathFinder() {
    }
}
