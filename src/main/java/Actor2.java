public class Actor2 extends Actor { static boolean cameraLocked; static int[][] tileData, tileAnims; static int[] tileFlags; boolean canTalk, canUse; boolean isReady(){return false;} void draw(){} }
