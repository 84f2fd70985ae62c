public class Hero extends Actor {
	static int[] motion = new int[4]; static int rank, streak; static boolean stunned; static int[] portraitTable, stageInfo;
	int activeItem = -1, anim = -1, health, mount = -1, phase, points, subState, weapon = -1, turnRate, velX, velY, jumpState, ladderDir;
	boolean dying, nextStep, pendingReset, busy; Actor carried, shadow, focus, partner; Object target;
	void destroy(){} boolean isBusy(){return false;} boolean isRiding(){return false;} boolean isThrowable(){return false;} void setVelocity(int a,int b){}
}
