public interface InputListener { int[] bandColors = {0}; int BOTTOM_TEXT_Y = 195; }
