/*
 * Singleton about canvas that centres an icon and, below it, one or two lines of license text
 * chosen from LicenseManager's status and end date. Every paint fills the background, draws the
 * icon and works out all positions again from the canvas size and the font. Only the icon, loaded
 * once in the constructor, is kept between paints.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.impl.LicenseManager;

public class AboutScreen extends Canvas implements CommandListener {

	private static AboutScreen instance;
	private static int canvasWidth, canvasHeight;
	private static Command backCommand;
	private static ColorSMS sms;
	private static Image aboutIcon;
	private int contentHeight = 0;
	private int contentWidth = 0;
	
	public AboutScreen( final ColorSMS parent ) {

		sms = parent;
		setTitle( ColorSMS.strings.lookupName( 1013 ) );
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		aboutIcon = CsmsCodec.loadImage( "/icons/about.png" );
		contentHeight = canvasHeight;
		contentWidth = canvasWidth;
		backCommand = new Command( ColorSMS.strings.lookupName( 2000 ) , Command.OK, 1 );
		addCommand( backCommand );
		setCommandListener( this );
		
	}

	public static AboutScreen getInstance() {
		if ( instance == null )
			return instance =  new AboutScreen( ColorSMS.instance );
		return instance;
	}

	public void commandAction( Command c, Displayable d ) {
		if ( c == backCommand ) 
			sms.showScreen( 10 );
	}
	
	protected void paint( Graphics g ) {
		
		Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		int h = f.getHeight();
		int dist = 0;
		// Centres the icon, a 7-pixel gap and one text line vertically: with a 160-pixel canvas, a
		// 60-pixel icon and a 16-pixel font, y = (160 - 83) / 2 = 38.
		int x =  ( canvasWidth - aboutIcon.getWidth() )/2;
		int y = ( canvasHeight - ( aboutIcon.getHeight() + 7 + f.getHeight() ) ) / 2 ;

		
		// Text starts below the icon with a 10-pixel gap on canvases taller than 128 pixels,
		// otherwise 7; in the example above, dist = 38 + 60 + 10 = 108.
		if ( canvasHeight > 128 )
			dist = y + aboutIcon.getHeight() + 10;
		else
			dist = y + aboutIcon.getHeight() + 7;
		
		String activationCode = LicenseManager.getInstance().getActivationCode();
		
		int scaleX = 0;
		int scaleY = 0; 

		if ( canvasWidth - contentWidth != 0 ) {
			scaleX = (canvasWidth - contentWidth ) / 2;

		}
		if ( canvasHeight - contentHeight != 0 ) {
			scaleY = ( canvasHeight - contentHeight ) / 2; 

		}
		
		// painting the about screen content
		g.setColor( -1 );
		g.fillRect( 0, 0 , canvasWidth, canvasHeight );
		g.setColor( 255, 255, 255 );
		g.fillRect( 0, 0, contentWidth, contentHeight );
		
		g.drawImage( aboutIcon, x, y , Graphics.LEFT |Graphics.TOP );
		g.setFont( f );
		g.setColor( 8224125 );
		
		// Status 2 shows either the activation code or the end-date lines; any other status shows
		// string 8005 only.
		if ( LicenseManager.getInstance().getStatus() == 2 ) {
 			String msg = new StringBuffer().append( ColorSMS.strings.lookupName( 8004 ) )
									.append( activationCode ).toString();
			// When getEndDate returns a non-empty string, two lines (string 8008 and the formatted
			// last active day) replace the activation-code line.
			if ( LicenseManager.getInstance().getEndDate().compareTo( "" ) != 0 ) {
				String msg1 = ColorSMS.strings.lookupName( 8008 ); 
				String msg2 = LicenseManager.getInstance().getLastActiveDay();
				// Two lines need 2h + 2 pixels from dist: 108 + 32 + 2 = 142 fits on a 160-pixel
				// canvas. If they don't fit, both lines are pinned to the bottom at canvasHeight -
				// (2h + 2).
				if ( ( dist + h*2 + 2 ) <= canvasHeight ) { 
					// Each string is centred by halving the difference between the canvas width
					// and its font width.
					g.drawString( msg1 , ( canvasWidth - f.stringWidth( msg1 ) ) / 2, dist, Graphics.LEFT | Graphics.TOP );
					g.drawString( msg2 , ( canvasWidth - f.stringWidth( msg2 ) ) / 2, dist + h, Graphics.LEFT | Graphics.TOP );
				}
				else {
					int offsetY = canvasHeight - ( h*2 + 2 );
					g.drawString( msg1, ( canvasWidth - f.stringWidth( msg1 ) ) / 2, offsetY , Graphics.LEFT | Graphics.TOP );
					g.drawString( msg2 , ( canvasWidth - f.stringWidth( msg2 ) ) / 2, offsetY + h, Graphics.LEFT | Graphics.TOP );
				}
			}
			else {
				g.drawString( msg , ( canvasWidth - f.stringWidth( msg ) )/2 , dist, Graphics.LEFT | Graphics.TOP );
			}
		}	
		else { 
			String msg = ColorSMS.strings.lookupName( 8005 );
			g.drawString( msg , ( canvasWidth - f.stringWidth(msg) ) / 2 , dist, Graphics.LEFT | Graphics.TOP );
		}
		
	}

	
}
