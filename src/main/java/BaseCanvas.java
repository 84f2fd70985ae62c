import javax.microedition.lcdui.*;
public abstract class BaseCanvas extends Canvas {
	static Graphics graphics; static boolean repaintAll; static int frameMillis; static int frameCount; static int entryType;
	protected BaseCanvas(Object a, Object b) {}
	protected void paint(Graphics g) {}
	abstract void paint() throws Exception;
	public abstract void update() throws Exception;
	static void setClip(int x,int y,int w,int h){} static void setClip(Graphics g,int x,int y,int w,int h){}
	static int getClipX(){return 0;} static int getClipY(){return 0;} static int getClipWidth(){return 0;} static int getClipHeight(){return 0;}
	static void setColor(int c){} static void setAlphaColor(int c){} static void fillRect(int x,int y,int w,int h){}
	static void fillRect(Graphics g,int x,int y,int w,int h){} static void drawRect(int x,int y,int w,int h){}
	static void fillArc(int x,int y,int w,int h,int s,int a){} static void fillGradient(int x,int y,int w,int h,int c1,int c2,int n){}
	static void drawImage(Image i,int x,int y,int a){} static void drawString(String s,int x,int y,int a){}
	static int getScreenWidth(){return 176;} static int getScreenHeight(){return 208;} static boolean isBuffered(){return false;}
	static void openPack(String n){} static void closePack(){} static byte[] readData(int i){return null;} static Object readObject(int i){return null;}
	static void selectEntry(int i){} static int readInt(){return 0;} static void readBytes(byte[] b,int o,int l){}
	static void loadTextPack(String p,int s){} static String getLanguageCode(int l){return "0";} static void setEncoding(String e){}
	static String getString(int id){return "";} static void saveRecord(String s,byte[] d) throws Exception{} static byte[] readRecord(String s) throws Exception{return null;}
	static short readShort(byte[] b,int o){return 0;} static byte readByte(byte[] b,int o){return 0;} static int readInt(byte[] b,int o){return 0;}
	static void writeShort(byte[] b,int o,short v){} static void writeInt(byte[] b,int o,int v){} static void putByte(byte[] b,int o,byte v){}
	static void freeMemory(){} static int randomInt(int a,int b){return a;} static int sin(int a){return 0;} static int cos(int a){return 0;}
	static int abs(int a){return a;} static int min(int a,int b){return a;}
}
