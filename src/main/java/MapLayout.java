// Where each world's marker stands on the level-select map: an x, y pair per world.
public class MapLayout {
	/**
	 * Flat pairs with world w at indices 2w and 2w+1: world 0 at (52, 120), world 1 at (124, 80).
	 */
	static final int[] points = {52, 120, 124, 80};
}
