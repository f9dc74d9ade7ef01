/*
 * Shows a text, packed in the jar as resource blocks named 0, 1, 2 and so on, one page at a time.
 * loadContent measures the blocks and the whole text, then restores the bookmark and settings from
 * the record store, and saveState writes them back on exit. Each paint goes through drawScreen,
 * which queues run on the UI thread. run decodes about 150 bytes from the current offset, lays
 * them out into lines with optional hyphenation and justification, and draws them into one of two
 * off-screen images. The flags mode, stashed, action and message are shared with the canvas and
 * scroll task, and decide whether run shows a message, redraws the current page or prepares the
 * next one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ReaderC extends MIDlet implements CommandListener, Runnable
{

	String appTitle="ReaderC v1.1";
	
	// Commands of MIDlet
    Command cmdGoTo       = new Command( "GoTo...",     Command.SCREEN, 1 );
    Command cmdAutoScroll = new Command( "AutoScroll",   Command.SCREEN, 2 );
    Command cmdLight      = new Command( "Light",        Command.SCREEN, 3 );
    Command cmdWordWrap   = new Command( "WordWrap",     Command.SCREEN, 4 );
    Command cmdWordAlign  = new Command( "WordAlign",    Command.SCREEN, 5 );
    Command cmdHelp       = new Command( "Help",         Command.SCREEN, 6 );
    Command cmdExit       = new Command( "Exit",         Command.SCREEN, 7 );

    // Commands of GoTo dialog
    Command cmdOk         = new Command( "OK",     Command.SCREEN, 0 );
    Command cmdCancel     = new Command( "Cancel", Command.SCREEN, 1 );

	// Objects
    ReaderCanvas    canvas    = null;    
    TextBox         textBox   = null;
    ScrollTask      scrollTask = null;
    Timer           timer      = null;
 
    // Settings
    int scrollDelay=4500;

    // Flags
    byte autoScrolling=0;
    /**
     * ready is 0 while run is laying out, so the scroll task skips ticks until it is back to 1.
     */
    byte ready=1;
    byte lightOn=0;
	/**
	 * wordWrap enables hyphenation; switching it off from the menu also switches wordAlign off.
	 */
	byte wordWrap=1;
	byte wordAlign=1;

	// Off-screen page buffers
	Image imageMain = null;
	/**
	 * imageAlt holds the prepared next page, or the saved current page while stepping back.
	 */
	Image imageAlt  = null;
	Graphics graphicsMain    = null;
	Graphics graphicsAlt     = null;
	
	// Global variables
	byte mode=0;

	/**
	 * mode 0 makes run lay out a page from the bookmark, and mode 1 means the main image is
	 * current; stashed 1 means imageAlt holds a ready page ending at stashedPosition, and mode 1
	 * with stashed 1 makes run do nothing.
	 */
	byte stashed=0;
	Font font=null;
	/**
	 * Offsets count bytes in the whole text: bookmark is the start of the shown page and position
	 * normally its end, which is where the next page starts. blockSize is the default buffer size,
	 * which loadContent replaces with the length of block 0.
	 */
	int bookmark=0, position=0,stashedPosition=0,blockSize=15362,totalSize=0,currentBlock=-1;
	/**
	 * message picks a screen in run: 1 loading, 2 block 0 missing, 3 help, 4 scroll keys, 5 light
	 * key; 0 shows the text.
	 */
	byte action=0, message=1;
    String text="";
	/**
	 * block holds the raw bytes of block currentBlock, and text holds the decoded window that run
	 * lays out.
	 */
	byte[] block;

	int width=0, height=0, linesPerScreen=0;

	/**
	 * Latin and Cyrillic vowel and consonant sets that the hyphenation patterns in run test
	 * against.
	 */
	String vowels = "EYUIOAeyuioa"+"УЕЫАОЭЯИЮЁуеыаоэяиюёъь"; 
	String consonants = "QWRTPSDFGHJKLZXCVBNMqwrtpsdfghjklzxcvbnm"+"ЙЦКНГШЩЗХФВПРЛДЖЧСМТБйцкнгшщзхфвпрлджчсмтб";
	String allLetters = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm"+"ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁйцукенгшщзхъфывапролджэячсмитьбюЁ";
	
	/**
	 * Both images are the size of the canvas, so a finished page can be copied whole from one to
	 * the other.
	 */
	public ReaderC()
	{
		// Init Canvas and Commands
		canvas=new ReaderCanvas(this);
		canvas.addCommand( cmdGoTo );
        canvas.addCommand( cmdAutoScroll );
		canvas.addCommand( cmdLight );
		canvas.addCommand( cmdWordWrap );
		canvas.addCommand( cmdWordAlign );
        canvas.addCommand( cmdHelp );
        canvas.addCommand( cmdExit );
        canvas.setCommandListener( this );
            
		// Init TextBox and Commands
		textBox = new TextBox( "","",32,TextField.NUMERIC );
        textBox.addCommand( cmdOk );
        textBox.addCommand( cmdCancel );
        textBox.setCommandListener( this );
                
		// Init Graphics and Font
		width=canvas.getWidth();
		height=canvas.getHeight();		
		imageMain = Image.createImage(width, height);
		imageAlt  = Image.createImage(width, height);
		graphicsMain    = imageMain.getGraphics();
		graphicsAlt     = imageAlt.getGraphics();            
		font=Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		graphicsMain.setStrokeStyle(Graphics.DOTTED);      
        graphicsMain.setFont(font);
		graphicsAlt.setStrokeStyle(Graphics.DOTTED);      
        graphicsAlt.setFont(font);
		
		// One line is held back: a 160-pixel canvas with a 14-pixel font gives 160/14-1 = 10.
		linesPerScreen=height/font.getHeight()-1;
        Display.getDisplay( this ).setCurrent( canvas );
	}
	
	// Stops scrolling and saves the app state on exit
    protected void destroyApp( boolean unconditional ){
    	stopScroll();
    	saveState();
    }
	/**
	 * The record holds bookmark and scrollDelay as ints, then wordWrap and wordAlign as bytes.
	 * loadContent reads them in the same order, so both methods must change together. Storage
	 * errors are ignored, and notifyDestroyed is still reached.
	 */
	private void saveState(){
    	// Save reading state to RMS
		try{
			// 1st record containts book position
			// stored in bookmark variable
			RecordStore          store = RecordStore.openRecordStore( "save", true );
			ByteArrayOutputStream b;
			DataOutputStream     o;
			b = new ByteArrayOutputStream();
			o = new DataOutputStream( b );
			o.writeInt(bookmark);
			o.writeInt(scrollDelay);
			o.writeByte(wordWrap);
			o.writeByte(wordAlign);
			o.flush();
			byte[] bookmarkBlock = b.toByteArray();
			if ( store.getNumRecords() > 0 ){
				store.setRecord( 1, bookmarkBlock, 0, bookmarkBlock.length );
			} else {
				store.addRecord( bookmarkBlock, 0, bookmarkBlock.length );
			}
			store.closeRecordStore();
		}catch(Exception eRMS){};
        notifyDestroyed();
    }

	/**
	 * lightOn records which of the two backlight calls was made last.
	 */
	public void toggleLight(){
		if (lightOn==1){ 
			lightOn=0;
			com.siemens.mp.game.Light.setLightOff();
		}
		else{
			lightOn=1;
			com.siemens.mp.game.Light.setLightOn();
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so startScroll creates a new one each time.
	 */
	public void stopScroll(){
		if (timer!=null) timer.cancel();
		if (scrollTask!=null) scrollTask.cancel();
		autoScrolling=0;
	}
	public void startScroll(){
		scrollTask=new ScrollTask(this);
		timer=new Timer();
		// The first page turn comes after one full delay, then one every scrollDelay milliseconds;
		// a changed delay only applies after a restart.
		timer.schedule( scrollTask, scrollDelay, scrollDelay );
		autoScrolling=1;
	}
		
	/**
	 * Turns to the next page, and the old page end becomes the bookmark. If a page is stashed, it
	 * is copied to the main image and position jumps to its end, and mode 1 makes the repaint only
	 * prepare the page after it. Otherwise mode 0 makes run lay out a page from the bookmark.
	 */
	public void keepPosition(){
		message=0;
		bookmark=position;
		if (stashed==1){
			mode=1;
			position=stashedPosition;		
			graphicsMain.drawImage(imageAlt, 0, 0, Graphics.TOP | Graphics.LEFT);        
		}
		else
		{
			mode=0;
		}
		stashed=0;
		canvas.repaint();
	}
	/**
	 * Steps back one page; at offset 0 nothing happens. The current page is kept in imageAlt with
	 * its end in stashedPosition, and action -1 makes run lay out a page starting before the old
	 * bookmark.
	 */
	public void showBookmark(){
		message=0;
		if (bookmark==0) return;
		mode=0;
		action=-1;
		stashed=1;
		stashedPosition=position;
		position=bookmark; 
		
		graphicsAlt.drawImage(imageMain, 0, 0, Graphics.TOP | Graphics.LEFT);
		canvas.repaint();
	}


    protected void pauseApp(){
    }

	// Main application entry point
    protected void startApp()
    {
		
        try
        {
			loadContent();
        }
        catch( Exception e )
       {
        }
    }

    /**
     * Several branches set mode 0 so that the next paint lays the page out again from the bookmark
     * with the new settings.
     */
    public void commandAction( Command c, Displayable d )
    {
		if ( c == cmdExit ){
			stopScroll();
			saveState();
		}
		else if( c == cmdLight ){ 
			// The menu item only switches the light on and shows a hint; the # key switches it
			// off.
			if (lightOn==0){
				mode=0;
				message=5;
				toggleLight();
				canvas.repaint();
			}
        }
		else if ( c == cmdWordWrap ){ 
			// Justifying is switched off together with wrapping and stays off until it is chosen
			// again.
			if (wordWrap==0) { wordWrap=1; }
			else{ wordWrap=0; wordAlign=0; }
			mode=0;
			canvas.repaint();
		}
		else if ( c == cmdWordAlign ){ 
			if (wordAlign==0) { wordAlign=1; } else { wordAlign=0; }
			mode=0;
			canvas.repaint();
		}
		
		else if ( c == cmdHelp ){ 
			mode=0;
			message=3;
			canvas.repaint();
		}		
		else if ( c == cmdAutoScroll ){
			if (autoScrolling==0){
				mode=0;
				message=4;
				startScroll();
				canvas.repaint();
			}
			else{
				stopScroll();
			}
		}
		else if( c == cmdGoTo ){
			// The dialog title shows the total size as the upper bound for the offset.
			textBox.setTitle(Integer.toString(totalSize));
			textBox.setString(Integer.toString(bookmark));
            Display.getDisplay( this ).setCurrent( textBox );
        }
        else if( c == cmdOk ) {
            try {
                // A non-number throws before the display changes, so the dialog stays open; run
                // clamps an out-of-range bookmark.
                bookmark=Integer.parseInt(textBox.getString());
				mode=0;
				Display.getDisplay( this ).setCurrent( canvas );
            } catch( Exception e ) {}
        }
		
        else if( c == cmdCancel )
        {
            Display.getDisplay( this ).setCurrent( canvas );
        }
    }

	
	// Paints the main page buffer and queues run() to prepare the next page
	public void drawScreen(Graphics g)
	{
		// run is queued, not called, so layout happens after this paint; every paint therefore
		// starts one layout step.
		Display.getDisplay(this).callSerially(this);
		g.drawImage(imageMain, 0, 0, Graphics.TOP | Graphics.LEFT);
	}	

	/**
	 * Returns the width of the widest line of s, its lines split at '\n'. With g it also draws
	 * them from the top left, one font height apart.
	 */
	int lines(Graphics g, String s){
		// Example: for "ab\ncdef" the widths of "ab" and "cdef" are compared. A trailing '\n' adds
		// an empty last line, because from can reach s.length().
		int widest=0,from=0,to=0,y=0;
		String line;
		while(from<=s.length()){
			to=s.indexOf('\n',from);
			if (to==-1) to=s.length();
			line=s.substring(from,to);
			widest=Math.max(widest,font.stringWidth(line));
			if (g!=null) g.drawString(line,0,y,Graphics.LEFT | Graphics.TOP);
			y+=font.getHeight();
			from=to+1;
		}
		return widest;
	}

	// Renders a message or the page at the current position into the page buffers
	public void run()
	{
		int tempPosition=0,tempOffset=0,i=0;
		// A shown message or a prepared next page is waiting, and nothing changes until a key or
		// command resets mode or stashed.
		if (mode==1&&stashed==1) return;
		ready=0;
		// Messages go straight into imageMain, and mode 1 with stashed 1 keeps later paints from
		// overwriting them until a key clears message.
		if (message!=0){
			mode=1;
			stashed=1;
			graphicsMain.setColor(255, 255, 255); 
			graphicsMain.fillRect(0,0,width,height);
			graphicsMain.setColor(0,0,0);
			
			if (message==1)
				lines(graphicsMain,appTitle+"\n\nLoading,\nPlease wait...");
			
			if (message==2)
				lines(graphicsMain,"Error!\n\nNot found file with\nname 0 in .jar\narchive");
			
			if (message==3)
				lines(graphicsMain,appTitle+"\nSplit text file to\nblocks by 15kb and\nadd them to .jar\narchive with names\n0,1,2,3 etc");
			
			if (message==4)
				lines(graphicsMain,"\n* - Start/Stop\n1 - Speed Down\n3 - Speed Up\n\nAny Key - Stop");

			if (message==5)
				lines(graphicsMain,"\n# - Light On/Off\n\nPress any key...");

			ready=1;
			canvas.repaint();
			return;
		}
		
		
		// Action 0 lays out the page starting at the bookmark. Action 1 prepares the following
		// page into imageAlt. Action -1 starts one 150-byte window before the bookmark.
		if (mode==0){
			if (action!=-1) action=0;
			tempPosition=bookmark;
		}
		else{
			// With mode 1 and nothing stashed, the next page is laid out from the end of the shown
			// one.
			if (stashed==0) { action=1; tempPosition=position; }
		}
		if (action==-1) tempPosition=bookmark-150;
		// An offset past the end falls back to 30 bytes before it so that some text still shows,
		// for example 34724 becomes 34694.
		if (tempPosition>=totalSize) tempPosition=totalSize-30;
		if (tempPosition<0) tempPosition=0;
		// Example with blockSize 15362: offset 20000 lies in block 1, at 4638.
		int tempBlock=tempPosition/blockSize;

		
		// A block is read only when the page moves into another block, so block and currentBlock
		// stay cached between pages.
		if (tempBlock!=currentBlock) 
		try{
			currentBlock=tempBlock;				
			
			InputStream reader=this.getClass().getResourceAsStream(Integer.toString(currentBlock));
			
			text="";
			block=null;
			block=new byte[blockSize];
			if (readBlock(reader)==-1)
				block=null;
			reader.close();
		} catch(Exception fileError){ return; }	
		int from=0;
		text="";
		// The window is 150 bytes, or less at the block end, so a page never spans two blocks; at
		// offset 15300 only 62 bytes are decoded.
		tempOffset=tempPosition-currentBlock*blockSize;
		from=tempOffset;		
		if (from+ 150<=blockSize) tempOffset+=150;
		else  tempOffset=blockSize;
		if (from<0) from=0;
		if (tempOffset>blockSize) tempOffset=blockSize;
		// Bytes 0 and 10 become spaces and 13 a newline, so a CR LF pair becomes a newline plus a
		// space that the layout skips. Negative bytes are mapped to characters by a fixed offset,
		// with two special cases.
		for(i=from;i<tempOffset;i++){
			if (block[i]==0) text+=" ";
			else if (block[i]==10) text+=" ";
			else if (block[i]==13) text+='\n';
			else
			{
				if (block[i] < 0)
				{    
					if(block[i]+256 == 168)
						text+="Ё";       
					else if(block[i]+256 == 184)
						text+="ё";       
					else text+=(char)(block[i]+256+848); 
				}
				if (block[i] > 0)
					text+=(char)block[i];
			}
		}
		String word="",page="",wholeWord="";
		int textPosition=0,lineCount=0, enterPosition=0;
		// extraChars counts characters in page that do not map to source bytes. Added newlines and
		// hyphens increase it and skipped spaces decrease it, so tempPosition+page.length()-extraChars
		// is the source offset after the page.
		int extraChars=0,hyphenated=0,space=0,widened=0,visible=0,marker=0;

		// Lay the words out into lines; when stepping back from the bookmark,
		// drop leading words until the page reaches the bookmark
		while(true) 	   
		{	
			// Layout stops when lineCount passes linesPerScreen or when at most one character of
			// text is left.
			if (lineCount<=linesPerScreen&&(textPosition<text.length()-1)&&textPosition>=0)
			{
				word="";
				wholeWord="";

				// Skipped spaces are source bytes that do not reach page, so each one lowers
				// extraChars.
				while(textPosition<text.length()&&text.charAt(textPosition)==' ') {textPosition++; extraChars--;}
				
				// A word keeps its trailing space, and is cut just after a newline so that the
				// newline ends the line.
				int wordEnd=text.indexOf(" ",textPosition);
				if (wordEnd!=-1)
				word=text.substring(textPosition,wordEnd+1);
				else 
				word=text.substring(textPosition,text.length());
				
				
				if (word!="")
				{
					enterPosition=word.indexOf("\n");
					if (enterPosition!=-1){ word=word.substring(0,enterPosition+1); }
					
					
					// lines returns the widest line of the page, which can only be the new last
					// line because earlier lines already fit; 3 pixels are kept free for the
					// position bar.
					if (lines(null,page+word)<=width-3)
					{
						textPosition+=word.length();
						page+=word; 
						if (enterPosition!=-1) lineCount++;
					}
				
					else if (lines(null,page+word)>width-3)
					{
						wholeWord=word;

						// Transfer word line wrapper
						if (wordWrap==1){
							hyphenated=0;
							// The word is shortened from its end until its last four letters end
							// as consonant-vowel-consonant-vowel, vowel-consonant-consonant-vowel
							// or consonant-consonant-consonant-vowel, and the cut fits the line;
							// the break comes before the last two letters. For "banana " the space
							// goes first, then "nana" matches, giving "bana-" here and "na " on
							// the next line.
							while (word.length()>3){
								if ((((consonants.indexOf(word.charAt(word.length()-4))!=-1)
								&& vowels.indexOf(word.charAt(word.length()-3))!=-1
								&& consonants.indexOf(word.charAt(word.length()-2))!=-1
								&& vowels.indexOf(word.charAt(word.length()-1))!=-1)
								||
								((vowels.indexOf(word.charAt(word.length()-4))!=-1)
								&& consonants.indexOf(word.charAt(word.length()-3))!=-1
								&& consonants.indexOf(word.charAt(word.length()-2))!=-1
								&& vowels.indexOf(word.charAt(word.length()-1))!=-1)
								||
								((consonants.indexOf(word.charAt(word.length()-4))!=-1)
								&& consonants.indexOf(word.charAt(word.length()-3))!=-1
								&& consonants.indexOf(word.charAt(word.length()-2))!=-1
								&& vowels.indexOf(word.charAt(word.length()-1))!=-1))
								&& lines(null,page+word.substring(0,word.length()-2)+"-")<=width-3)
								{
									word=word.substring(0,word.length()-2)+"-";
									// Only the kept letters advance textPosition; the hyphen and
									// the newline are extra, hence extraChars+2.
									textPosition+=word.length()-1; 
									page+=word+"\n"; 
									hyphenated=1;
									extraChars+=2;
									lineCount++;
									break;
								}
								else word=word.substring(0,word.length()-1);
							}	
						}
						
						// The empty branch leaves a hyphenated word as it is. Otherwise a word
						// wider than a whole line is cut to the room left and continued on the
						// next line, and any other word moves to a new line.
						if (word.length()>3&&wordWrap!=0||hyphenated==1); 
						else if (lines(null,wholeWord)>width-3){
							
							while(lines(null,page+wholeWord)>width-3) wholeWord=wholeWord.substring(0,wholeWord.length()-1);
							
							// Only the cut part advances textPosition, so the rest of the word
							// starts the next line; the added newline is the one extra character.
							textPosition+=wholeWord.length(); 
							page+=wholeWord+"\n";
							extraChars++;
							lineCount++;
						
						}
						else{
							// Otherwise the line breaks before the word and drops its trailing
							// space, which is counted out of extraChars.
							if (page.charAt(page.length()-1)==' '){
								extraChars--;
								page=page.substring(0,page.length()-1);
							}
							
							page+="\n"; 
							extraChars++;
							lineCount++;
							
						}
					}
					// The same word is tried again, which after a plain line break makes it the
					// first word of the new line.
					continue;
				}
			}
			// When stepping back and the screen is full before the page reaches the bookmark, the
			// first word is dropped and the layout is retried from the start, until no space is left.
			if (action!=-1||lineCount<=linesPerScreen||tempPosition+page.length()-extraChars>=bookmark) break;
			int skip=text.indexOf(" ",0)+1;
			if (skip==0) break;
			// tempPosition moves past the dropped word, so page offsets still match the source.
			tempPosition+=skip;
			text=text.substring(skip,text.length());
			page=""; textPosition=0; lineCount=0; extraChars=0;
		}
		
		
		
		if (wordAlign==1){
			space=page.length();
			widened=0;
			// Extra spaces are inserted at existing spaces, moving from the end backward. Passes
			// repeat while any insertion succeeded, and each inserted space is added to extraChars.
			while(true){
				// Because lines measures the widest line, a space is accepted whenever its line
				// still fits, so every line is padded toward width-3.
				space=page.lastIndexOf(' ',space);
				if (space==-1) 
				{if (widened==1){space=page.length(); widened=0; continue;} else break;}
				
				else if (lines(null,page.substring(0,space)+" "+page.substring(space,page.length()) )<=width-3)
				{
					widened=1;
					extraChars++;
					page=page.substring(0,space)+" "+page.substring(space,page.length());
					
				}
				while (space>=0&&page.charAt(space)==' ') space--;
			}
		}

		
		
		// The new page becomes the main image, with bookmark and position as its source start and
		// end, and mode 1 with stashed 0 makes the next paint prepare the following page.
		if (action==0){
			bookmark=tempPosition;
			position=tempPosition+page.length()-extraChars;
			stashed=0;
			mode=1;
			graphicsMain.setColor(255, 255, 255); 
			graphicsMain.fillRect(0,0,width,height);
			graphicsMain.setColor(0,0,0);
			lines(graphicsMain,page);		
			graphicsMain.drawLine(width-2, 0, width-2, height);
			// The 5-pixel marker is placed in proportion to the offset: offset 17362 of 34724 on a
			// 160-pixel screen gives 17362*150/34724 = 75.
			if (totalSize==0) marker=0;
			else marker=tempPosition*(height-10)/totalSize;
			graphicsMain.fillRect(width-3, marker, 3, 5);
			canvas.repaint();
		}
		// The next page is drawn into imageAlt without a repaint; keepPosition shows it later.
		if (action==1){
			visible=0;
			for (i=0;i<page.length();i++){
				if (page.charAt(i)!=' ') { visible=1; break;}
			}

			// A page of spaces only moves position one byte on and repaints, so another run
			// retries from there.
			if (visible==0){ position++; 
			stashed=0; canvas.repaint(); return;
			} 
			// position now holds the start of the prepared page, which keepPosition turns into the
			// bookmark.
			position=tempPosition;
			stashedPosition=tempPosition+page.length()-extraChars;
			stashed=1;
			graphicsAlt.setColor(255, 255, 255); 
			graphicsAlt.fillRect(0,0,width,height);
			graphicsAlt.setColor(0,0,0);
			lines(graphicsAlt,page);		
			graphicsAlt.drawLine(width-2, 0, width-2, height);
			if (totalSize==0) marker=0;
			else marker=tempPosition*(height-10)/totalSize;
			graphicsAlt.fillRect(width-3, marker, 3, 5);
		}
		// The page before is shown, and mode 0 makes the next paint lay it out again as a normal
		// page from the new bookmark.
		if (action==-1){
			action=0;
			bookmark=tempPosition;
			position=tempPosition+page.length()-extraChars;
			mode=0;
			graphicsMain.setColor(255, 255, 255); 
			graphicsMain.fillRect(0,0,width,height);
			graphicsMain.setColor(0,0,0);
			lines(graphicsMain,page);		
			graphicsMain.drawLine(width-2, 0, width-2, height);
			if (totalSize==0) marker=0;
			else marker=tempPosition*(height-10)/totalSize;
			graphicsMain.fillRect(width-3, marker, 3, 5);
			canvas.repaint();
		}
		ready=1;
	}
	

	// Fills block from the stream, which may return it in several reads. Returns the byte count,
	// or -1 when the stream is empty.
	int readBlock(InputStream reader) throws java.io.IOException{
		int got=reader.read(block);
		for (int n;got>0&&got<block.length&&(n=reader.read(block,got,block.length-got))>0;got+=n);
		return got;
	}

	/**
	 * Finds the last block and sets blockSize and totalSize, then loads the saved state. If block
	 * 0 is missing it shows message 2 and stops there.
	 */
	public void loadContent(){
		
		InputStream reader=null;
		try
		{
			reader=null;
			int k=0;
			int i=0;
			// Count the blocks 0,1,2... packed in the jar;
			// the size of block 0 becomes the block size
			for (i=0;i<100;i++){
				try{ 
					reader=this.getClass().getResourceAsStream(Integer.toString(i));

					if (reader!=null){
						if (i==0){
							block=new byte[blockSize];
							// Block 0 is read into a buffer of the default size, so its length, at
							// most 15362 bytes, sets the size every block is read with.
							blockSize=readBlock(reader);
							if (blockSize==-1) block=null;	
							reader.close();
						}
						else reader.close();
					} else break;	
				}catch(Exception error){ break; }		
			}
			// The loop stops at the first missing name, so i-- gives the last block that exists,
			// and -1 means block 0 is missing.
			i--;
			if (i<0) 
			{
				message=2; mode=0;
				canvas.repaint();
				return;
			}
			reader=null;	
			
			
				reader=this.getClass().getResourceAsStream(Integer.toString(i));
				if (reader==null) return;
				block=null;
				block=new byte[blockSize];
				k=readBlock(reader);
				if (k==-1) block=null;	
				reader.close();
				// Every block but the last has blockSize bytes: with blocks 0 to 2 and 4000 bytes
				// in the last, totalSize is 2*15362+4000 = 34724.
				totalSize=i*blockSize+k;
				currentBlock=i;
		}catch(Exception error){ }
		
		try{	
		
			// Read bookmark from RMS
			RecordStore          store = RecordStore.openRecordStore( "save", true );
			// If a read fails partway, the values read before it stay and the rest keep their
			// defaults.
			if ( store.getNumRecords() > 0 ){
				ByteArrayInputStream b = new ByteArrayInputStream(store.getRecord( 1 ));
				DataInputStream      i = new DataInputStream(b);
				bookmark = i.readInt();
				scrollDelay=i.readInt();
				wordWrap=i.readByte();
				wordAlign=i.readByte();
				b=null;i=null;
				store.closeRecordStore();
			}
			else {
				bookmark=0;
				store.closeRecordStore();
			}
		
		} catch(Exception e){}

		// Clearing message and setting mode 0 makes the next paint lay out the page at the loaded
		// bookmark.
		message=0;
		mode=0;
		canvas.repaint();
	
	}
}
