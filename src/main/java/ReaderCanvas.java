/*
 * Forwards painting to the MIDlet and turns key presses into reader actions. A key first dismisses
 * any shown message. Otherwise DOWN turns to the next page, UP steps back, * toggles auto-scroll
 * and # toggles the light. While scrolling, 1 and 3 change the delay in 500 ms steps, kept between
 * 500 and 10000 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends Canvas
{
    ReaderC tMidlet = null;
        
	public ReaderCanvas( ReaderC m )
    {
        tMidlet = m;
    }

    protected void paint( Graphics g )
    {
        tMidlet.drawScreen( g );
    }

    protected void keyPressed( int key )
    {
        if (tMidlet.message!=0){ 
			tMidlet.message=0; tMidlet.mode=0;
			repaint();
			return;
		}

		// Any key but *, 1, 3 and # stops auto-scroll.
		if (tMidlet.autoScrolling==1&&key!=Canvas.KEY_STAR&&key!=Canvas.KEY_NUM1&&key!=Canvas.KEY_NUM3&&key!=Canvas.KEY_POUND){
			tMidlet.stopScroll();
		}
		if (getGameAction(key)==Canvas.DOWN) tMidlet.keepPosition();
		else if (getGameAction(key)==Canvas.UP) tMidlet.showBookmark();
		else if (key==Canvas.KEY_STAR){
			if (tMidlet.autoScrolling==0) tMidlet.startScroll();
			else tMidlet.stopScroll();	
		}
		else if (key==Canvas.KEY_NUM1){
			if (tMidlet.autoScrolling==1){
				tMidlet.scrollDelay+=500;
				if (tMidlet.scrollDelay>10000) tMidlet.scrollDelay=10000; 
				// The timer is restarted so that the new delay takes effect.
				tMidlet.stopScroll();
				tMidlet.startScroll();
			}
		}
		else if (key==Canvas.KEY_NUM3){
			if (tMidlet.autoScrolling==1){
				tMidlet.scrollDelay-=500;
				if (tMidlet.scrollDelay<500) tMidlet.scrollDelay=500; 
				tMidlet.stopScroll();
				tMidlet.startScroll();
			}
		}
		else if (key==Canvas.KEY_POUND){
			tMidlet.toggleLight();
		}

    }

}
