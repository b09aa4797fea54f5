/*
 * Full-screen notice canvas that draws an icon at the top right and word-wrapped text beside and
 * below it. The up and down keys scroll it, and it returns to another screen when dismissed.
 * setState picks both the icon and whether the popup closes itself; a timer started in showNotify
 * closes the timed ones. Scroll offset and content height are static, so all popups share them and
 * hideNotify clears them.
 */
package mbridge.csms.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.CsmsCodec;

public class MessagePopup extends Canvas {

	/**
	 * Width reserved at the right edge for the icon; until the text passes below the icon, the
	 * text area is the canvas width minus this.
	 */
	private final int margin = 25;
	private boolean visible = true;
	private static int canvasWidth, canvasHeight;
	
	protected ColorSMS sms;
	private int currentState;
	private int popupDelay;
	protected int returnState;
	private Timer timer;
	private String text;
	private Image icon;
	
	private static int lastAction; 
	private static int scrollY = 0;
	/**
	 * Bottom of the lowest drawn line plus 3 pixels; drawWrappedText grows it and scrollDown reads
	 * it.
	 */
	private static int contentHeight;
	
	public MessagePopup() {
		
		sms = ColorSMS.instance;
		popupDelay = 0;
		currentState = -1;
		returnState = 0;
		
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		icon = null;
		
	}
	
	public void setIcon( final int mode ) {
		
		switch ( mode ) {
			case 0 :
				icon = CsmsCodec.loadImage( "/icons/question.png" );
				break;
			case 1 :
				icon = CsmsCodec.loadImage( "/icons/error.png" );
				break;
			case 2 :
				icon = CsmsCodec.loadImage( "/icons/i.png" );
				break;
			case 3 : 
				icon = CsmsCodec.loadImage( "/icons/check.png" );
				break;
			default : 
		}
		
		
	}
	
	/**
	 * Does nothing when the state is unchanged, so repeated calls keep the current icon and delay.
	 */
	public void setState( final int state ) {
		if ( currentState != state ) {
			currentState = state;
			// states 0, 1 and 3 stay until dismissed, others close after a delay
			popupDelay = ( ( currentState == 3 ) 
					|| ( currentState == 1 ) || ( currentState == 0 ) ) ?
					0 : 2000;
			setIcon( currentState );
		}
	}
	
	
	public void setText( final String s ) {
		text = s;
	}
	
	public void setReturnState( final int screen ) {
		returnState = screen;
	}
	
	public synchronized void setVisible( boolean b ) {
		visible = b;
	}

	/**
	 * Each show cancels the previous Timer, and a show with a positive delay creates a new one. The
	 * task checks visible, so a popup set invisible through setVisible(false) is not dismissed by it.
	 */
	protected void showNotify() {
		if ( timer != null )
			timer.cancel();
		if ( popupDelay > 0 ) {
			setVisible( true );
			timer = new Timer();
			timer.schedule( new TimerTask() {
				public void run() {
					if ( visible ) 
						dismiss();
				}
			}, popupDelay );
		}
	}
	
	protected void hideNotify() {
		scrollY = 0;
		contentHeight = 0;
	}
	
	/**
	 * Cancels the timer only when a delay was set, then shows returnState, or screen 0 when
	 * returnState is negative.
	 */
	protected void dismiss() {
		if ( popupDelay > 0 )
			timer.cancel();
		if ( returnState >= 0 ) { 
			sms.showScreen( returnState );
			
		}	
		else {
			sms.showScreen( 0 );	
		}	
	}

	protected void paint( Graphics g ) {

		g.setColor( 5363181 );
		g.fillRect( 0, 0, canvasWidth - 1, canvasHeight - 1 );
		g.drawImage( icon, canvasWidth - margin, 1 + scrollY, Graphics.LEFT | Graphics.TOP );	
		
		if ( ( text != null ) && ( text.length() > 0 ) ){
			g.setColor( 0 );
			drawWrappedText( g, text, 0, scrollY, canvasWidth - margin, 2 );
		}
		
	}
	
	/**
	 * Greedy wrapper that adds character widths from i until the sum reaches maxWidth. It breaks
	 * after the last space seen, or before the overflowing character when there was none. With a
	 * 176-pixel canvas the first lines get 176 - 25 - 2 = 149 pixels; once a line starts below the
	 * icon, the limit grows to 176 - 2 = 174.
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
		boolean lowerMaxWidth = false;
		Font font = Font.getFont( Font.FONT_INPUT_TEXT );
		g.setFont ( font );
		int i = 0;
		
		while ( i < strLength ) {
			
			// below the icon the text may use the full width
			if( ( !lowerMaxWidth ) && ( _y > ( icon.getHeight() + scrollY ) ) ) {
				maxWidth = getWidth() - dist; 
				lowerMaxWidth = true;
			}
			
			boolean  drawMsg = true;
			lastWordPos = 0;
			strWidth = 0;
			k = i;
			
			while ( k < strLength ) {
				
				if ( ( s.charAt( k ) == ' ' ) ) {
					lastWordPos = k;
				}
				strWidth += font.charWidth( s.charAt( k ) );
				if( strWidth >= maxWidth ) {
					if( lastWordPos == 0 ) {
						if ((s.charAt(k) == ' ') || (strWidth == maxWidth))
							lastWordPos = k;
						else
							lastWordPos = k - 1;
					}
					drawMsg = false;
					break;
				}
				k++;
			}

			// A line that reached the end of the string without overflowing takes all the
			// remaining text.
			if ( ( lastWordPos == 0) || ( drawMsg == true ) ) {
				lastWordPos = strLength;
			}
			if ( firstLine == true ){
				firstLine = false;
			}
			else {
				_y += font.getHeight() + 1;
			}

			
			// drawing the text to canvas
			if (lastWordPos >= strLength ) {
				g.drawString( s.substring(i,lastWordPos ), _x, _y, Graphics.LEFT | Graphics.TOP );
			}
			else {
				// A break inside the string draws through the break character, and the next line
				// starts just after it.
				g.drawString( s.substring(i, lastWordPos + 1 ), _x, _y, Graphics.LEFT | Graphics.TOP );
			}
			
			i = lastWordPos + 1;
			
			// Keeps contentHeight at the bottom of the lowest line drawn so far, which is the
			// value scrollDown compares against.
			if ( _y + font.getHeight() + 3 > contentHeight ) 
				contentHeight = _y + font.getHeight() + 3;
		}	
		
	
	}

	protected void keyPressed( int key ) {
		
		lastAction = getGameAction( key );

		switch( lastAction ) {
			case Canvas.UP:
				scrollUp();
				break;
			
			case Canvas.DOWN:
				scrollDown();
				break;
		}
		
	}
	
	public void scrollUp() {
		if ( scrollY < 0 ) {
			scrollY += 7;
			repaint();
		}
	}
	
	public void scrollDown() {
		// Scrolls in 7-pixel steps only while the content still reaches past canvasHeight - 35;
		// scrollUp stops once scrollY is back at 0 or above.
		if ( ( scrollY + contentHeight ) > ( canvasHeight - 35 ) ) {
			scrollY -= 7;
			repaint();
		}
	}
	
	
}
