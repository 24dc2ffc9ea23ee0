/*
 * Checks GridPathFinder.findPath on small grids where 1 marks an open tile and 0 a wall, comparing
 * each returned path, written as pixel text, with the expected one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import org.junit.Test;

public class GridPathFinderTest {
	// The steps as "x,y" pixels, y of the tile first.
	private static String steps(Vector path) {
		StringBuffer text = new StringBuffer();
		int i = 0;
		while (i < path.size()) {
			PathStep step = (PathStep) path.elementAt(i);
			text.append(step.x).append(',').append(step.y).append(' ');
			i++;
		}
		// trim drops the last separator; an empty path gives an empty string.
		return text.toString().trim();
	}

	@Test
	public void findsThePathAroundAWallWithoutTheStart() {
		int[][] grid = { { 1, 1, 1, 1 }, { 0, 0, 0, 1 }, { 1, 1, 1, 1 } };
		Vector path = new GridPathFinder(grid, 4, 3).findPath(0, 0, 2, 0);
		// Each pixel value is 16 times a tile index: the path runs along the first row, down the
		// last column and back along the third row.
		assertEquals("16,0 32,0 48,0 48,16 48,32 32,32 16,32 0,32", steps(path));
	}

	@Test
	public void unreachableGoalGivesNull() {
		int[][] grid = { { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 } };
		assertNull(new GridPathFinder(grid, 4, 3).findPath(0, 0, 2, 0));
	}

	@Test
	public void after200ExpansionsGoesToTheClosestTile() {
		int[][] grid = new int[15][15];
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				grid[x][y] = 1;
			}
		}
		// The goal tile is itself a wall, so the expected path ends on the tile beside it.
		grid[0][3] = 0;
		assertEquals("16,0 32,0", steps(new GridPathFinder(grid, 15, 15).findPath(0, 0, 0, 3)));
	}
}
