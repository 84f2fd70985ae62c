import javax.microedition.lcdui.Graphics;
public class Dialog { boolean done, skipRequested, visible, active; static int findIndex(int id){return 0;} void start(int i){} void update(){} boolean isOpen(){return false;} boolean isClosed(){return true;} void close(){} void draw(Graphics g){} void step(){} void tick(){} }
