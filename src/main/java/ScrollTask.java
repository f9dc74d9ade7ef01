/*
 * On each timer tick, turns one page, skipping the tick while a layout is still running.
 */
import java.util.TimerTask;

public class ScrollTask extends TimerTask
{
    ReaderC tMidlet = null;
	
	public ScrollTask( ReaderC m )
	{
        tMidlet = m;
    }

    public void run()
    {
	    if (tMidlet.autoScrolling==0) { tMidlet.stopScroll(); return; }
	    if (tMidlet.ready==0) return;
	    tMidlet.keepPosition();
    }
}
