import javax.microedition.lcdui.Graphics;
public class Animator {
	Bitmap bitmap; int animationId; Animator(Bitmap b,int x,int y){} void setBitmap(Bitmap b){} void play(int a,int l){} void setPosition(int x,int y){}
	void update(int ms){} void draw(){} boolean isFinished(){return true;} int frame(){return 0;} void setFrame(int f){} int length(){return 0;} void step(){}
	static void setBounds(int a,int b,int c,int d){} static void configure(int l,byte[] m,byte[] a,Object n,Bitmap t,boolean s,int x,int i,int b){}
	static void configureFlags(int l,byte[] m,byte[] a,Object n,Bitmap t,int s,int x,int i,int b){} static int getWidth(int l){return 0;} static int getHeight(int l){return 0;}
	static void setPosition(int l,int x,int y){} static int viewX(int l){return 0;} static int viewY(int l){return 0;} static void flush(int l){} static void drawLayer(Graphics g,int l,int y,int z){} static void unload(int l){}
}
