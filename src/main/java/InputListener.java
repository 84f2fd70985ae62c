// Constants shared by the game's screens.
public interface InputListener {
	/**
	 * The horizontal bands behind the screens shown over a loaded level.
	 */
	int[] bandColors = {0x102040, 0x183058, 0x204070, 0x183058, 0x102040};
	/**
	 * Interface fields are implicitly public static final, so every implementing class shares
	 * them.
	 */
	int BOTTOM_TEXT_Y = 176;
}
