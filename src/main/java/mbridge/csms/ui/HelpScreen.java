/*
 * Singleton help canvas that paints help string 9000 as wrapped text, breaking at newlines and
 * applying inline color tags. The up and down keys scroll it one page at a time. All state is
 * static, so the scroll position and content height persist between showings until the back
 * command resets scrollY.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends Canvas implements CommandListener {

	private static int action;
	private static int canvasHeight;
	private static int canvasWidth;
	private static HelpScreen instance;
	private static String title;
	private static String text;
	private static int contentHeight; 
	private static Command backCommand;
	private static ColorSMS sms;
	
	private static int scrollY = 0;
	private static char newlineChar = '\n';
	
	public HelpScreen() {

		sms = ColorSMS.instance;
		title = ColorSMS.strings.lookupName( 1012 );
		setTitle( title );
		text = ColorSMS.strings.lookupName( 9000 );
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		backCommand = new Command( ColorSMS.strings.lookupName( 2000 ), Command.OK, 1 );
		addCommand( backCommand );
		setCommandListener( this );
		
	}

	public static HelpScreen getInstance() {
		if ( instance == null )
			return instance = new HelpScreen();
		return instance;
	}
	
	protected void keyPressed( int key ) {
		
		action = getGameAction( key );
		
		switch( action ){
			
			case Canvas.UP:
				scrollUp();
				break;
			case Canvas.DOWN:
				scrollDown();
				break;
		}
	}
	
	/**
	 * Each step moves a page of canvasHeight - 30 pixels, which is 130 on a 160-pixel canvas. Up
	 * stops once scrollY reaches 0 or more, and down stops once the content ends above
	 * canvasHeight - 35.
	 */
	public void scrollUp() {
		if ( scrollY < 0 ) {
			scrollY += canvasHeight - 30;
			repaint();
		}
	}
	
	public void scrollDown() {
		if ( ( scrollY + contentHeight ) >= ( canvasHeight - 35 ) ) {
			scrollY -= canvasHeight - 30;
			repaint();
			
		}
	}
	
	protected void paint( Graphics g ) {

		g.setColor( 16777215 );
		g.fillRect( 0, 0, canvasWidth, canvasHeight );
		if ( ( text != null ) && ( text.length() > 0 ) ) { 
			g.setColor( 13158 );
			drawWrappedText( g, text, 0, 2 + scrollY, canvasWidth, 2 );
		}
	}
	
	/**
	 * Same greedy width-based wrapping as the popup, but with a fixed width of maxlength - dist
	 * and two extra rules: a newline ends the line at once, and a color tag is applied and then
	 * skipped.
	 */
	public void drawWrappedText( Graphics g, String s, final int x, final int y, final int maxlength, int dist ) {

		int k = 0;
		int lastWordPos = 0;
		int strWidth = 0;
		int strLength = s.length();
		int _x = x + dist;
		int _y = y + 1;
		int maxWidth = maxlength - dist;
		boolean firstLine = true;
		Font font = Font.getFont( Font.FONT_INPUT_TEXT );
		
		g.setFont( font );
		int i = 0;
		
		while ( i < strLength ){
			
			boolean  drawMsg = true;
			lastWordPos = 0;
			strWidth = 0;
			k = i;
			
			while ( k < strLength ){

				// inline "<color=RRGGBB>" tag switches the text color
				if ( (s.charAt(k) == '<') && (s.substring(k, k+7).compareTo("<color=") == 0 ) ) {
					// A tag after other text ends the line before it, so that text keeps its color
					// and the next line starts at the tag.
					if ( k > i ) {
						lastWordPos = k - 1;
						drawMsg = false;
						break;
					}
					// The six characters after the seven-character prefix are read as a hex RGB
					// value. The skip of 14 covers prefix, value and one closing character, and
					// the color stays in effect for all following text.
					g.setColor( Integer.parseInt( s.substring(k+7, k+13), 16) );
					i += 14;
					k += 14;
				}
				if ( ( s.charAt( k ) == newlineChar ) ) {
				
					// A newline forces a break whatever the width; the substring drawn below shows
					// it as a space, and the next line starts after it.
					lastWordPos = k;
					drawMsg = false;
					break;
				}
				if ( ( s.charAt( k ) == ' ' ) ) {
									
					lastWordPos = k;
				}
				
				strWidth += font.charWidth( s.charAt(k) );
											
				if( strWidth >= maxWidth ) {
						
					if ( lastWordPos == 0 ) {
						if ( (s.charAt( k ) == ' ') || (strWidth == maxWidth) )
							lastWordPos = k;
						else
							lastWordPos = k - 1;
					}
					
					drawMsg = false;
					break;
				}
					
				k++;
			}

			if ( ( lastWordPos == 0) || ( drawMsg == true ) ) {
				lastWordPos = strLength;
			}
			if ( firstLine == true ) {
				firstLine = false;
			}
			else {
				_y += font.getHeight() + 1;
			}

			// drawing the text to canvas
			if ( lastWordPos >= strLength ) {
				g.drawString( s.substring( i, lastWordPos ).replace( '\n', ' ' ), _x, _y, Graphics.LEFT | Graphics.TOP );
			}
			else { 
				g.drawString( s.substring( i, lastWordPos + 1).replace('\n', ' '), _x, _y, Graphics.LEFT | Graphics.TOP );
			}
			i = lastWordPos + 1;
			
			if ( _y + font.getHeight() + 3 > contentHeight )
				contentHeight = _y + font.getHeight() + 3;
		}	
	}

	
	public void commandAction( Command c, Displayable d ) {
		
		// Resets the scroll so the next showing starts at the top, then shows screen 10.
		if ( c == backCommand ) {
			scrollY = 0;
			sms.showScreen( 10 );
		}
		
	}
	
}
