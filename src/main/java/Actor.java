import javax.microedition.lcdui.Graphics;
public class Actor {
	static int[][] typeTable; static int warnTimer; static boolean hudIconVisible; static Actor[] pool = new Actor[50]; static int poolCount;
	static int spawnSerial; static int moveCount; static boolean playing; static boolean paused;
	public int type, state, posX, posY, defId = -1, flags, layer, animFrame, anchorX, anchorY, speedX;
	public int[] params = new int[20], rect = new int[4], bounds = new int[4], outline = new int[4];
	public Actor owner; public Dialog script; public Animator animator;
	static Actor create(int type, short[] p){return null;} static boolean isExempt(Actor a){return false;} static boolean isAnimationFixed(int t){return false;}
	void update(boolean b){} void draw(Graphics g){} boolean isAlive(){return true;} boolean canMove(){return true;} void commit(){}
	void setAnim(int w){} boolean isFacingLeft(){return false;} boolean hasHitbox(){return false;} void resetState(){} void releaseImages(){}
	void refresh(){} int getAnimationId(){return 0;} void setAnimation(int a,int f){}
}
