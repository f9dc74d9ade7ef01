/*
 * Changes the place and settings, exits through the menu, then has the emulator start the MIDlet
 * again. It checks that a new instance comes back with the bookmark, scroll delay and wrap
 * settings left before exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ExitTest
{
	@Test
	public void exitSavesThePlaceAndSettingsForTheNextStart()
	{
		ReaderC r = Phone.start();
		Phone.goTo( r, "1000" );
		Phone.menu( r, r.cmdWordWrap );
		Phone.settled( r );
		Phone.menu( r, r.cmdAutoScroll );
		Phone.settled( r );
		// The first key only dismisses the key help; the next one slows scrolling down
		Phone.key( '1' );
		Phone.key( '1' );
		Phone.key( '*' );
		Phone.menu( r, r.cmdExit );

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet( true );
		ReaderC next = (ReaderC) MIDletBridge.getCurrentMIDlet();
		assertNotSame( r, next );
		Phone.settled( next );
		assertEquals( 1000, next.bookmark );
		assertEquals( 5000, next.scrollDelay );
		// Word wrap was switched off above, and wordAlign goes to 0 with it, so both must come
		// back as 0.
		assertEquals( 0, next.wordWrap );
		assertEquals( 0, next.wordAlign );
	}
}
