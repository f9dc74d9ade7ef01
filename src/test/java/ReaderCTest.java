/*
 * Runs the reader on a sample book held as resources named 0, 1 and 2, with one MIDlet instance
 * shared by the whole class. Each test first sets the place it needs, usually with Phone.goTo, and
 * waits with Phone.settled before it reads fields. Results are checked through the MIDlet's fields
 * (bookmark, position, message, scroll and light state) and through the drawn image's pixels.
 * Tests that alter a block file or the loaded block restore it in finally, so later tests see the
 * real book.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reader's jobs, run on the sample book in MicroEmulator as a user runs them.
 */
public class ReaderCTest
{
	/**
	 * Set once in start() and shared by every test, so state left by one test carries into the
	 * next.
	 */
	static ReaderC r;
	/**
	 * Key codes the canvas maps to its DOWN and UP game actions, which page forward and back.
	 */
	static int down, up;

	@BeforeClass
	public static void start()
	{
		r = Phone.start();
		down = r.canvas.getKeyCode( Canvas.DOWN );
		up = r.canvas.getKeyCode( Canvas.UP );
	}

	/**
	 * Finds block i beside the ReaderC class as a File, so a test can size, read or rename it; the
	 * resource must be a plain file for toURI to give a File.
	 */
	static File block( int i ) throws Exception
	{
		return new File( ReaderC.class.getResource( Integer.toString( i ) ).toURI() );
	}

	static int[] pixels()
	{
		// Scanline stride is r.width, so index y * width + x is the pixel at (x, y).
		int[] rgb = new int[r.width * r.height];
		r.imageMain.getRGB( rgb, 0, r.width, 0, 0, r.width, r.height );
		return rgb;
	}

	// Whether text is drawn under the first line, left of the position bar
	static boolean drawnBelowFirstLine()
	{
		int[] rgb = pixels();
		// Starts one row below the first text line and stops 3 pixels short of the right edge,
		// where the position bar is; the mask drops alpha, so only a non-white color counts.
		for (int y = r.font.getHeight() + 1; y < r.height; y++) {
			for (int x = 0; x < r.width - 3; x++) {
				if ((rgb[y * r.width + x] & 0xffffff) != 0xffffff) return true;
			}
		}
		return false;
	}

	@Test
	public void startCountsTheBlocksAndShowsTheErrorPageWithoutBlock0() throws Exception
	{
		File block0 = block( 0 );
		File hidden = new File( block0.getPath() + ".hidden" );
		assertTrue( block0.renameTo( hidden ) );
		try {
			r.startApp();
			Phone.settled( r );
			// Message 2 is the page shown when block 0 cannot be found.
			assertEquals( 2, r.message );
		} finally {
			hidden.renameTo( block0 );
		}
		// With block 0 back, a restart clears the message and recounts: blockSize is block 0's
		// length, totalSize the sum of all three blocks.
		r.startApp();
		Phone.settled( r );
		assertEquals( 0, r.message );
		assertEquals( block( 0 ).length(), r.blockSize );
		assertEquals( block( 0 ).length() + block( 1 ).length() + block( 2 ).length(), r.totalSize );
		assertEquals( 0, r.bookmark );
		assertTrue( r.position > 0 );
	}

	@Test
	public void pageForwardStartsWhereTheShownPageEndedAcrossBlocks()
	{
		Phone.goTo( r, "0" );
		// The sample's first line, its title, ends at byte 22
		assertTrue( r.position > 30 );
		assertTrue( drawnBelowFirstLine() );
		// Each page forward must start at the byte where the shown page ended, until the bookmark
		// reaches block 1's start.
		while (r.bookmark < r.blockSize) {
			int end = r.position;
			Phone.key( down );
			Phone.settled( r );
			assertEquals( end, r.bookmark );
		}
		// A page never spans two blocks, so one starts at block 1
		assertEquals( r.blockSize, r.bookmark );
	}

	@Test
	public void pageBackShowsThePageEndingAtTheBookmark()
	{
		Phone.goTo( r, "0" );
		int first = r.position;
		// At offset 0 there is nothing earlier, so paging back keeps the same page.
		Phone.key( up );
		Phone.settled( r );
		assertEquals( 0, r.bookmark );
		assertEquals( first, r.position );

		Phone.key( down );
		Phone.key( down );
		Phone.settled( r );
		int old = r.bookmark;
		Phone.key( up );
		Phone.settled( r );
		// The page is the window that ends where the old page began
		assertEquals( old - 150, r.bookmark );
		assertEquals( old, r.position );

		// A long run with no space before the page is shown as it is
		byte[] book = r.block.clone();
		// Fills bytes old-190 up to old-41 with '=', so no space lies near old-150; the page must
		// still start exactly 150 bytes back.
		Arrays.fill( r.block, old - 190, old - 40, (byte) '=' );
		try {
			Phone.key( down );
			Phone.key( up );
			Phone.settled( r );
			assertEquals( old - 150, r.bookmark );
			assertEquals( old, r.position );
		} finally {
			// Puts back the original array so later tests read the real text.
			r.block = book;
		}
	}

	@Test
	public void goToJumpsOnOkAndKeepsTheBoxOnABadEntry()
	{
		Phone.goTo( r, "700" );
		assertSame( r.canvas, Phone.display().getCurrent() );
		assertEquals( 700, r.bookmark );

		Phone.softKey( r.cmdGoTo );
		// Reopening the box shows the book's total size as its title and the last offset entered.
		assertEquals( Integer.toString( r.totalSize ), r.textBox.getTitle() );
		assertEquals( "700", r.textBox.getString() );
		r.textBox.setString( "" );
		// An empty entry is rejected: OK leaves the box on screen.
		Phone.softKey( r.cmdOk );
		assertSame( r.textBox, Phone.display().getCurrent() );

		r.textBox.setString( "5" );
		// Cancel returns to the canvas without using the 5, so the bookmark stays 700.
		Phone.softKey( r.cmdCancel );
		assertSame( r.canvas, Phone.display().getCurrent() );
		assertEquals( 700, r.bookmark );
		Phone.settled( r );
	}

	@Test
	public void autoScrollTurnsPagesAndItsKeysChangeTheSpeed()
	{
		Phone.goTo( r, "0" );
		Phone.menu( r, r.cmdAutoScroll );
		Phone.settled( r );
		assertEquals( 1, r.autoScrolling );
		// Message 4 is shown when auto-scroll starts; the first key only dismisses it, so the
		// delay is read after that press.
		assertEquals( 4, r.message );
		Phone.key( '3' );
		assertEquals( 0, r.message );
		int delay = r.scrollDelay;
		Phone.key( '3' );
		// Each '3' shortens the delay by 500; twenty more presses show it stops at 500.
		assertEquals( delay - 500, r.scrollDelay );
		for (int i = 0; i < 20; i++) Phone.key( '3' );
		assertEquals( 500, r.scrollDelay );
		// With the shortest delay the page turns by itself, moving the bookmark past 0.
		Phone.await( () -> r.bookmark > 0 );

		// '*' pauses and resumes scrolling, '1' lengthens the delay up to 10000, and '0' stops
		// scrolling.
		Phone.key( '*' );
		assertEquals( 0, r.autoScrolling );
		Phone.key( '*' );
		assertEquals( 1, r.autoScrolling );
		for (int i = 0; i < 20; i++) Phone.key( '1' );
		assertEquals( 10000, r.scrollDelay );
		Phone.key( '0' );
		assertEquals( 0, r.autoScrolling );
		Phone.settled( r );
	}

	@Test
	public void lightCommandSwitchesOnAndHashTogglesIt()
	{
		Phone.menu( r, r.cmdLight );
		Phone.settled( r );
		assertEquals( 1, r.lightOn );
		assertEquals( 5, r.message );
		assertTrue( drawnBelowFirstLine() );
		// Message 5 comes with the light; the first '#' only dismisses it, the second switches the
		// light off.
		Phone.key( '#' );
		assertEquals( 1, r.lightOn );
		Phone.key( '#' );
		assertEquals( 0, r.lightOn );
		Phone.settled( r );
	}

	@Test
	public void helpShowsItsPageUntilTheNextKey()
	{
		Phone.goTo( r, "0" );
		int end = r.position;
		Phone.menu( r, r.cmdHelp );
		Phone.settled( r );
		assertEquals( 3, r.message );
		assertTrue( drawnBelowFirstLine() );
		// A key while help is shown only clears the message; the page, bookmark and position stay
		// as they were.
		Phone.key( down );
		Phone.settled( r );
		assertEquals( 0, r.message );
		assertEquals( 0, r.bookmark );
		assertEquals( end, r.position );
	}

	@Test
	public void wordWrapTurnsHyphenationAndAlignOffAndOn()
	{
		// This page breaks "trimmed" with a hyphen
		Phone.goTo( r, "150" );
		int[] wrapped = pixels();
		Phone.menu( r, r.cmdWordWrap );
		Phone.settled( r );
		assertEquals( 0, r.wordWrap );
		// Switching wrap off also clears wordAlign and changes the drawing, and switching it back
		// on changes it again.
		assertEquals( 0, r.wordAlign );
		int[] plain = pixels();
		assertFalse( Arrays.equals( wrapped, plain ) );
		Phone.menu( r, r.cmdWordWrap );
		Phone.settled( r );
		assertEquals( 1, r.wordWrap );
		assertFalse( Arrays.equals( plain, pixels() ) );
	}

	@Test
	public void wordAlignKeepsThePageEnd()
	{
		Phone.goTo( r, "0" );
		int align = r.wordAlign, end = r.position;
		int[] before = pixels();
		Phone.menu( r, r.cmdWordAlign );
		Phone.settled( r );
		assertEquals( 1 - align, r.wordAlign );
		// Alignment changes only the spacing: the pixels differ, but position, the page end, stays
		// the same.
		assertFalse( Arrays.equals( before, pixels() ) );
		assertEquals( end, r.position );
		Phone.menu( r, r.cmdWordAlign );
		Phone.settled( r );
		assertEquals( end, r.position );
	}

	@Test
	public void blocksAreDecodedAsWindows1251() throws Exception
	{
		// The next page holds "Ё" and "ё" near the end of block 1
		Phone.goTo( r, "1750" );
		byte[] bytes = new byte[(int) block( 1 ).length()];
		new DataInputStream( new FileInputStream( block( 1 ) ) ).readFully( bytes );
		// r.text holds up to 150 bytes from position, where the next page starts; subtracting
		// blockSize gives that offset inside block 1.
		int from = r.position - r.blockSize;
		String window = new String( bytes, from, Math.min( 150, bytes.length - from ), "windows-1251" );
		// The reader turns line feeds into spaces and carriage returns into line breaks, so the
		// expected text is mapped the same way.
		assertEquals( window.replace( '\n', ' ' ).replace( '\r', '\n' ), r.text );
		assertTrue( r.text.contains( "Ё" ) && r.text.contains( "ё" ) );
	}
}
