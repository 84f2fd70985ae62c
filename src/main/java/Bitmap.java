import javax.microedition.lcdui.Graphics;
public class Bitmap {
	int height; void load(byte[] d,int o){} void buildImages(int p,int a,int b,int c){} void releaseData(){} void setCached(boolean c){}
	void setPaletteData(short[] p){} void shareData(Bitmap b){} void initFont(){} void loadExtra(int s,byte[] d){} void dispose(){}
	void drawFrame(Graphics g,int f,int x,int y,int fl){} void drawFrame(Graphics g,int a,int f,int x,int y,int fl){}
	int getFrameWidth(int f){return 0;} int getFrameHeight(int f){return 0;} int frameIndex(int a,int f){return 0;} int getFrameCount(int a){return 0;}
	void setPalette(int p){} int charWidth(char c){return 0;} void prepareText(String s){} static int lastLineCount(){return 0;}
	String fitText(String s,int w){return s;} short[] wrapText(String s,int w,int h){return null;} void drawWrapped(Graphics g,String s,short[] b,int x,int y,int f,int m,int a){}
	void drawString(Graphics g,String s,int x,int y,int a){}
}
