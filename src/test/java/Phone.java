import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Starts ReaderC in MicroEmulator's Headless mode and presses its keys, soft keys and menu as a
 * user does. Rendering runs on the emulator's own thread, so each step waits for the MIDlet's state.
 */
class Phone
{
	static ReaderC start()
	{
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "ReaderC" } );
		ReaderC r = (ReaderC) MIDletBridge.getCurrentMIDlet();
		settled( r );
		return r;
	}

	static void await( BooleanSupplier done )
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError( "timed out" );
			try { Thread.sleep( 10 ); } catch (InterruptedException e) { throw new AssertionError( e ); }
		}
	}

	// The page or message is shown and run() has nothing left to prepare
	static void settled( ReaderC r )
	{
		await( () -> r.mode == 1 && r.stashed == 1 && r.ready == 1 );
	}

	// Waits until the emulator has handled every event queued so far
	static void flush()
	{
		boolean[] done = { false };
		Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( () -> done[0] = true );
		await( () -> done[0] );
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key( int code )
	{
		display().keyPressed( code );
		flush();
	}

	static void softKey( Command c )
	{
		display().commandAction( c, display().getCurrent() );
		flush();
	}

	// Picks a command from the menu; as the emulator's menu does, it shows the canvas again and
	// then hands it the command
	static void menu( ReaderC r, Command c )
	{
		CommandManager.getInstance().commandAction( CommandManager.CMD_MENU );
		flush();
		display().setCurrent( r.canvas );
		display().commandAction( c, r.canvas );
		flush();
	}

	// Jumps to an offset with GoTo... and waits for its page
	static void goTo( ReaderC r, String offset )
	{
		softKey( r.cmdGoTo );
		r.textBox.setString( offset );
		softKey( r.cmdOk );
		settled( r );
	}
}
