/*
 * Shows the messages archived in a MessageStore named CSMS_ARCHIVE and handles the archive's own
 * commands. The instance, store and app are static, so every caller of getInstance works on the
 * same list and store. reloadArchive reloads the list and offers the item commands only when at
 * least one id is loaded. commandAction sends each command to the store or to the ColorSMS app,
 * and any failure becomes one error notice.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.MessageStore;

public class ArchiveList extends MessageList implements CommandListener {

	/**
	 * Cached by getInstance; the constructor never sets it, so calling the constructor directly
	 * builds a separate list.
	 */
	private static ArchiveList instance = null;
	private static ColorSMS app = null;
	/**
	 * Static and reassigned by every constructor call, so all instances use the store created by
	 * the newest one.
	 */
	private static MessageStore store = null;
	private final String archiveName = "CSMS_ARCHIVE";
	
	// commands
	private Command sendCommand;
	private Command forwardCommand;
	private Command deleteCommand;
	private Command backCommand;
	private Command clearCommand;
	
	public ArchiveList( final ColorSMS parent ) {
		
		super( parent, ColorSMS.strings.lookupName( 1006 ) );
		store = new MessageStore( archiveName, 3 );
		app = parent;
		backCommand = new Command( ColorSMS.strings.lookupName( 2019 ), Command.BACK, 1 );
		sendCommand = new Command( ColorSMS.strings.lookupName( 2023 ), Command.ITEM, 2 );
		forwardCommand = new Command( ColorSMS.strings.lookupName( 2007 ), Command.ITEM, 3 );
		deleteCommand = new Command( ColorSMS.strings.lookupName( 2005 ), Command.ITEM, 4 );
		clearCommand = new Command( ColorSMS.strings.lookupName( 2018 ), Command.ITEM, 5 );
		
		addCommand( sendCommand );
		addCommand( forwardCommand );
		addCommand( backCommand );
		addCommand( deleteCommand );
		addCommand( clearCommand );
		setCommandListener( this );
		
	}
	
	public static ArchiveList getInstance() {
		if ( instance == null )
			return instance = new ArchiveList( ColorSMS.instance );
		return instance;
	}
	
	/**
	 * Removes the four item commands first so re-adding cannot duplicate them, and loads only when
	 * isReady() is true. The commands come back only if messageIds holds at least one id, while
	 * back stays registered throughout. markBusy runs afterwards whether or not a load happened.
	 */
	public synchronized void reloadArchive() throws CsmsException {
	
		previewMode = 1;
		
		removeCommand( sendCommand );
		removeCommand( forwardCommand );
		removeCommand( deleteCommand );
		removeCommand( clearCommand );
		
		if ( store.isReady() ) {
			super.loadMessages( store );
		}
		if ( messageIds != null && messageIds.length > 0 ) {
			addCommand( sendCommand );
			addCommand( forwardCommand );
			addCommand( deleteCommand );
			addCommand( clearCommand );
		}
		
		store.markBusy();
		
	}
	
	public CsmsMessage getSelectedMessage()
				throws CsmsException {
		
		return store.loadMessage( getSelectedMessageId() );
		
	}
	
	public void putMessage( CsmsMessage msg, int id ) {
		store.saveMessage( msg, id );
	}
	
	/**
	 * A CsmsException from the delete or the reload propagates before the notice, so notice 5002
	 * appears only after both have succeeded.
	 */
	public void deleteMessage() throws CsmsException {

		store.deleteMessage( getSelectedMessageId() );
		loadMessages( store );
		app.showNotice( null, ColorSMS.strings.lookupName( 5002 ), 3, 6 );
	
	}
	
	/**
	 * Same order as deleteMessage: store, then reload, then notice; a failing clearAll skips both
	 * later steps.
	 */
	public void clearArchive() throws CsmsException {

		store.clearAll();
		loadMessages( store );
		app.showNotice( null, ColorSMS.strings.lookupName( 5009 ), 3, 6 );
	
	}
	
	public void commandAction( Command c, Displayable d ) {
		
		try {
			// Selecting an entry in state 0 switches it to state 1 and saves it before showing it,
			// passing its sequence cast to int as saveMessage's second argument.
			if ( c == List.SELECT_COMMAND ) {
				CsmsMessage msg = store.loadMessage( getSelectedMessageId() );
				if ( msg.getState() == 0 ) {
					msg.setState( 1 );
					store.saveMessage( msg, (int) msg.getSequence() );
				}
				app.showMessage( msg, 6, false );
			} else if ( c == sendCommand ) {
				app.sendStored( store.loadMessage( getSelectedMessageId() ), 6 );
			} else if ( c == forwardCommand ) {
				app.openStoreItem( 6, 0 );
			} else if ( c == deleteCommand ) {
				deleteMessage();
			} else if ( c == clearCommand ) {
				app.showAlertScreen( ColorSMS.strings.lookupName( 5019 ), 5, 6, 6 );
			} else if ( c == backCommand ) {
				app.showScreen( 0 );
			}
		} catch ( Exception e ) {
			app.showNotice( null, ColorSMS.strings.lookupName( 4005 ), 1, 3 );
		}
		
	}
	
}
