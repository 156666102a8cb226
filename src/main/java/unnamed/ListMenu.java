/*
 * Draws a centred, scrolling single-choice list of NameValuePair names and tracks three positions:
 * cursor (the shaded row), selected (the committed choice, marked with an icon) and the visible
 * window firstVisible..lastVisible of at most ChatSession.visibleRows rows. moveUp and moveDown
 * move the cursor, slide the window by one row at its edges and wrap at either end. select commits
 * the cursor, and restoreSelection puts the cursor back on the committed row and rebuilds the
 * window around it. paintItem draws a closed one-line form that shows only the committed name.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

class ListMenu{

	String title;
	int number;
	int kind;	
	Vector items;
	int selected=0;
	int cursor=0;
	int width;
	
	int firstVisible=0;
	int lastVisible=0;

static{
	CalraRel.classLoaded("o");
}
	
ListMenu(String title,int number, int kind,int selected, int width,Vector items){
	super();
	this.title=title;
	this.number=number;
	this.kind=kind;
	this.selected=selected;
	this.items=items;
	this.width=width;
}

/**
 * The boolean parameter only adds the highlight; the text is always the committed item, because
 * this.selected names the field and not the parameter.
 */
public void paintItem(Graphics g,int x1,int y1,int x2,int y2,boolean selected){
	com.quavovia.Roshan.Frame.drawBox(g,x1,x2,y1,y2);
	if(selected)com.quavovia.Roshan.Frame.drawHighlight(g,x1,x2,y1,y2);
	g.setColor(0,0,0);
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	// The arrow sits 10 px from the right edge, so the text is clipped to the box width minus 10.
	com.quavovia.Roshan.DrawUtil.drawArrow(g,x2-10,y1+ChatSession.lineHeight/2);
	g.drawString(com.quavovia.Roshan.DrawUtil.clipText(((NameValuePair)items.elementAt(this.selected)).name,x2-x1-10, g),x1+2,y1+1,Graphics.TOP|Graphics.LEFT);
}

public void paint(Graphics g){
	// The box is always visibleRows lines tall, even when there are fewer items; for example, 5
	// rows of 20 px give a 100 px box.
	int h=ChatSession.visibleRows*ChatSession.lineHeight;
	int x=ChatSession.screenWidth/2-width/2;
	int xx=x;
	int y=ChatSession.screenHeight/2-h/2;
	int yy=y;
	
	g.setColor(0xFF,0xFF,0xFF);
	g.fillRect(x, y, width, h);
	for(int i=firstVisible;i<=lastVisible;i++){
		if(i==cursor){
			g.setColor(0XE2,0xE2,0XE2);
			g.fillRect(x, y, width, ChatSession.lineHeight);
		}
		g.setColor(0,0,0);
		// The text starts 16 px in, which leaves a 12 px column for the selection icon.
		g.drawString(com.quavovia.Roshan.DrawUtil.clipText(((NameValuePair)items.elementAt(i)).name,width-4-ChatSession.lineHeight, g),x+4+12, y,Graphics.TOP|Graphics.LEFT);
		if(i==selected){
			// The 12x12 icon is centred in a square lineHeight wide at the left of the row.
			g.drawRGB(com.quavovia.Roshan.DrawUtil.getIconRgb(1), 0, 12, x+ChatSession.lineHeight/2-6, y+(ChatSession.lineHeight-12)/2,12,12,true);
		}
		y+=ChatSession.lineHeight;
	}
	g.setColor(0,0,0);
	g.drawRect(xx,yy,width,h);
}

public void moveDown(){
	// Example with visibleRows 4 and 10 items: window 0..3 with cursor 3 slides to 1..4 with
	// cursor 4; on item 9 the next step wraps to cursor 0 and window 0..3.
	if(cursor==lastVisible){
		if(lastVisible==items.size()-1){
			firstVisible=0;
			cursor=0;
			computeLastVisible();
		}
		else{
			cursor++;
			lastVisible++;
			computeFirstVisible();
		}
	}
	else{
		cursor++;
	}
}

public void moveUp(){
	
	// This mirrors moveDown: at the top edge the window slides up one row, and at item 0 the
	// cursor wraps to the last item with the window ending there.
	if(cursor==firstVisible){
		if(firstVisible==0){
			cursor=items.size()-1;
			lastVisible=items.size()-1;
			computeFirstVisible();
		}
		else{
			cursor--;
			firstVisible--;
			computeLastVisible();
		}
	}
	else{
		cursor--;
	}
}
public void select(){
	synchronized(this){
		this.selected=this.cursor;
	}
}

public void restoreSelection(){
	this.cursor=this.selected;
	// A cursor inside the first page keeps the window at the top; otherwise the window ends on the
	// cursor.
	if(cursor<ChatSession.visibleRows){
		firstVisible=0;
		computeLastVisible();
	}
	else{
		lastVisible=cursor;
		computeFirstVisible();
	}
}

private void computeFirstVisible(){
	// Clamps at 0 so a short list never gets a negative first row.
	if(lastVisible-(ChatSession.visibleRows-1)<=0){
		firstVisible=0;
	}
	else{
		firstVisible=lastVisible-(ChatSession.visibleRows-1);
	}
}

private void computeLastVisible(){
	// Clamps to the last item; for example, 3 items with visibleRows 5 give lastVisible 2, and an
	// empty list gives -1, so paint draws no rows.
	if(firstVisible+(ChatSession.visibleRows-1)>=items.size()-1){
		lastVisible=items.size()-1;
	}
	else{
		lastVisible=firstVisible+(ChatSession.visibleRows-1);
	}
}

public static void staticClinitSuperClone(){
	CalraRel.classLoaded("o");
}

public static void staticSuperCleaningRoutine(){}
} // Ende class ListMenu
