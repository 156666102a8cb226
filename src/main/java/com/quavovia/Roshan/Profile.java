/*
 * Runs the client's network worker. UI code calls the send methods; each builds an ImageTag
 * request out of numbered DataValue fields and appends it to a shared queue. The run loop takes
 * one request at a time, stamps it with a tag, opens the socket when needed, exchanges the request
 * and passes the replies to processResponses. processResponses switches on each reply's code and
 * updates static MainCanvas state, the contact list, the conversation view and the menus, then
 * sets responseReady and notifies so the worker stops waiting. A reply answers the current request
 * when its tag equals the request's tag or is zero or less. Sign-in credentials are kept as two
 * UTF strings in a record store named SignIn and cached in the static credentials array.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;

import unnamed.ContactList;
import unnamed.Menu;
import unnamed.PagedIconCache;
import unnamed.RoomEntry2;
import unnamed.ChatEntry;
import unnamed.DataValue;
import unnamed.ChatListView;
import unnamed.FormScreen;
import unnamed.ImageTag;

/**
 * Extends Thread so the owner can start it. The loop in run has no exit, so the thread keeps
 * serving the queue for as long as the application runs.
 */
public class Profile extends Thread
{
	/**
	 * Outgoing requests in first-in, first-out order. enqueue appends to it and run removes from
	 * the front. Both lock this Vector, and run also waits on it for up to a second when it is
	 * empty.
	 */
	private Vector pendingRequests;
	/**
	 * Created lazily by ensureConnected and set back to null whenever the link is dropped, so a
	 * null value means the next request opens a new socket.
	 */
	private ServerConfig connection;
	private MainCanvas mainScreen;
	/**
	 * Only resetState is called on it: for a code 300 request, or for an error reply to one.
	 */
	private VersionInfo stateHandler;
	/**
	 * Holds contact entries. Replies 401, 402 and 404 insert into it and update it, and the
	 * removal cases of success replies take entries out of it.
	 */
	private ChatListView contactList;
	/**
	 * Receives chat messages, room tabs and room closing, and reports the currently selected
	 * conversation.
	 */
	private ContactList contactView;
	/**
	 * The request that run last took, or a keep-alive it made up. processResponses reads it to
	 * match replies; in offline keep-alive it is null.
	 */
	private ImageTag currentRequest;
	/**
	 * Cleared before each exchange. signalResponse or any handled reply sets it, and run checks it
	 * after its timed wait to tell an answer from a timeout.
	 */
	private boolean responseReady;
	/**
	 * Set true by reply 403 once login is complete. Set false again by a login error or a lost
	 * server. While it is true, run sends a keep-alive when the queue has been idle too long.
	 */
	private boolean reconnecting;
	/**
	 * Set by reply 203. Reply 301 and handleDisconnect only drop the connection and restore the
	 * saved mode while this flag is set.
	 */
	private boolean loggedIn;
	/**
	 * Index 0 holds the username and index 1 the password. sendMessage uses index 0 as the sender,
	 * and reply 201 hashes index 1.
	 */
	public static String [] credentials;
	private static RecordStore readStore;
	private static RecordStore writeStore;
	/**
	 * Result of the last loadCredentials call. It goes false on any read failure or when either
	 * string is missing.
	 */
	private static boolean credentialsValid;
	private static DataInputStream credentialsInput;
	private static ByteArrayOutputStream credentialsBuffer;
	private static DataOutputStream credentialsOutput;
	/**
	 * The contact entry built from the most recent 402 reply. It is kept static so it outlives the
	 * switch case that inserts it.
	 */
	private static ChatEntry lastRecord;
	/**
	 * Holds the selected contact while a 411 reply removes it and inserts it again with a new
	 * field 54.
	 */
	private static ChatEntry tempRecord;
	
	/**
	 * Sets every static field to its starting value. staticClinitSuperClone repeats these same
	 * steps later.
	 */
	static
	{
		// Reports the load to CalraRel under the same name that is passed to the record store
		// calls below.
		CalraRel.classLoaded("com.quavovia.Roshan.e");
		credentials = new String[2];
		readStore = null;
		writeStore = null;
		credentialsValid = true;
		credentialsInput = null;
		credentialsBuffer = null;
		credentialsOutput = null;
		lastRecord = null;
		tempRecord = null;
	}
	
	/**
	 * Only stores the collaborators and clears the flags. No socket is opened until run takes the
	 * first request.
	 */
	public Profile(MainCanvas mainScreen, VersionInfo stateHandler, ChatListView contactList, ContactList contactView)
	{
		this.pendingRequests = new Vector();
		this.currentRequest = null;
		this.responseReady = false;
		this.reconnecting = false;
		this.loggedIn = false;		
		
		this.mainScreen = mainScreen;
		this.stateHandler = stateHandler;
		this.contactView = contactView;
		this.contactList = contactList;
	}
	
	/**
	 * Makes sure a ServerConfig exists and, in online mode, that it is connected. It returns false
	 * only when an attempt that has no fallback fails; in that case run turns the result into a
	 * code 0 error reply.
	 */
	private boolean ensureConnected()
	{
		if (this.connection == null)
		{
			this.connection = new ServerConfig(this);
		}
		
		// Only online mode needs a socket. When the mode is offline or the link is already up,
		// nothing more happens and true is returned.
		if (VersionInfo.connectionMode == VersionInfo.MODE_ONLINE && !this.connection.isConnected())
		{
			// Screen 13 tries whatever host and port are in ServerConfig right now. A failure
			// there is reported straight away instead of falling back to the defaults.
			if (MainCanvas.currentScreen == 13)
			{
				try
				{
					this.connection.connect("socket://" + ServerConfig.serverHost + ":" + ServerConfig.serverPort);
				}
				catch (Exception e)
				{
					this.connection.disconnect();
					this.connection = null;
					
					return false;
				}
			}
			else
			{
				// When no host has been saved (setting 1), a built-in default host is tried on one
				// port and then on a second. The pair that works is copied into ServerConfig so
				// that reply 3 can save it.
				if (MainCanvas.readServerSetting(1) == null)
				{
					try
					{
						this.connection.connect("socket://gateway.chat.example:25");
						ServerConfig.serverHost = "gateway.chat.example";
						ServerConfig.serverPort = "25";
					}
					catch (Exception e)
					{
						this.connection.disconnect();
						this.connection = null;
						// The second attempt gets a fresh ServerConfig instead of reusing the one
						// whose connect failed.
						this.connection = new ServerConfig(this);
						
						try
						{
							this.connection.connect("socket://gateway.chat.example:9119");
							ServerConfig.serverHost = "gateway.chat.example";
							ServerConfig.serverPort = "9119";
						}
						catch (Exception ex)
						{
							this.connection.disconnect();
							// If both default ports fail, the mode drops to offline and an
							// unconnected ServerConfig is left in place. True is still returned,
							// so run goes on and exchanges in offline mode.
							VersionInfo.connectionMode = VersionInfo.MODE_OFFLINE;
							this.connection = new ServerConfig(this);
						}
					}
				}
				else
				{
					try
					{
						// Uses the saved host and port (settings 1 and 2, which reply 3 writes). A
						// failure discards the connection and returns false.
						this.connection.connect("socket://" + MainCanvas.readServerSetting(1) + ":" +
							MainCanvas.readServerSetting(2));
					}
					catch (Exception e)
					{
						this.connection.disconnect();
						this.connection = null;
						
						return false;
					}
				}				
			}
		}
		
		return true;
	}
	
	/**
	 * Any thread may call this. notify wakes run if it is in its one-second wait; otherwise run
	 * finds the request on its next pass. Requests are sent strictly in the order they were
	 * queued.
	 */
	public void enqueue(ImageTag request)
	{
		// start manipulating the transmission queue
		synchronized (this.pendingRequests)
		{
			this.pendingRequests.addElement(request);
			this.pendingRequests.notify();
		}
		// done manipulating the transmission queue
	}
	
	/**
	 * Reads record 1 of SignIn as two UTF strings into a new credentials array. A missing store, a
	 * missing record or short data marks the credentials invalid. The store is closed in finally,
	 * and it is passed as null there when opening failed.
	 */
	public static boolean loadCredentials()
	{
		Profile.readStore = null;
		Profile.credentialsValid = true;
		// A new array replaces the old one, so any reference taken earlier still sees the previous
		// values.
		Profile.credentials = new String[2];
		Profile.credentialsInput = null;
		
		try
		{
			Profile.readStore = CalraRel.openRecordStore("SignIn", false, "com.quavovia.Roshan.e");
			Profile.credentialsInput = new DataInputStream(new ByteArrayInputStream(Profile.readStore.getRecord(1)));
			
			Profile.credentials[0] = Profile.credentialsInput.readUTF();
			Profile.credentials[1] = Profile.credentialsInput.readUTF();
			Profile.credentialsInput.close();
		}
		catch (Exception e)
		{
			Profile.credentialsValid = false;
		}
		finally
		{
			MainCanvas.closeStore(Profile.readStore);
		}
		
		// readUTF itself never returns null, but after a failed read the new array still holds its
		// initial nulls. This check therefore also catches a read that stopped partway.
		if (Profile.credentials[0] == null || Profile.credentials[1] == null)
		{
			Profile.credentialsValid = false;
		}
		
		return Profile.credentialsValid;
	}
	
	/**
	 * Replaces the stored sign-in with exactly one record. Every failure here is silently ignored.
	 */
	public static void saveCredentials(String username, String password)
	{
		Profile.writeStore = null;
		
		try
		{
			// Deleting first means the new store holds a single record. The first record added to
			// a fresh MIDP record store gets ID 1, which is the ID loadCredentials reads. A failed
			// delete, for example when no store exists yet, is ignored.
			CalraRel.deleteRecordStore("SignIn", "com.quavovia.Roshan.e");
		}
		catch (RecordStoreException e)
		{
		}
		
		try
		{
			Profile.writeStore = CalraRel.openRecordStore("SignIn", true, "com.quavovia.Roshan.e");
			
			Profile.credentialsBuffer = new ByteArrayOutputStream();
			Profile.credentialsOutput = new DataOutputStream(Profile.credentialsBuffer);
			
			Profile.credentialsOutput.writeUTF(username);
			Profile.credentialsOutput.writeUTF(password);
			Profile.credentialsOutput.close();
			
			// writeUTF writes a two-byte length and then the encoded characters. For "bob" and
			// "pw" the record is therefore 5 + 4 = 9 bytes.
			Profile.writeStore.addRecord(Profile.credentialsBuffer.toByteArray(), 0, Profile.credentialsBuffer.size());
			Profile.credentialsBuffer.close();
		}
		catch (Exception e)
		{}
		finally
		{
			MainCanvas.closeStore(Profile.writeStore);
		}
	}
	
	/**
	 * Code 103 carries name, mobile, country, username and password as fields 1 to 5. On a success
	 * reply, processResponses saves fields 1 and 2 of this request as the stored credentials.
	 */
	public void sendRegisterRequest(String name, String mobile, String country, String username, String password)
	{
		ImageTag request = new ImageTag((short) 103);
		request.addValue(new DataValue((short) 1, name));
		request.addValue(new DataValue((short) 2, mobile));
		request.addValue(new DataValue((short) 3, country));
		request.addValue(new DataValue((short) 4, username));
		request.addValue(new DataValue((short) 5, password));
		this.enqueue(request);
	}
	
	/**
	 * Generic command that carries one string as field 1.
	 */
	public void sendCommand(short command, String text)
	{
		ImageTag request = new ImageTag(command);
		request.addValue(new DataValue((short) 1, text));
		this.enqueue(request);
	}
	
	/**
	 * Field 2 is left out entirely when text is null, so the server sees only the name.
	 */
	public void sendTextCommand(short command, String name, String text)
	{
		ImageTag request = new ImageTag(command);
		request.addValue(new DataValue((short) 1, name));
		
		if (text != null)
		{
			request.addValue(new DataValue((short) 2, text));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Code 504 with fields 1, 2 and 4 and no field 3. The success reply shows its own field 1
	 * text, or infoText1 when that field is absent.
	 */
	public void sendBinaryMessage(short screenWidth, byte[] message, short termId)
	{
		ImageTag request = new ImageTag((short) 504);
		request.addValue(new DataValue((short) 1, screenWidth));
		request.addValue(new DataValue((short) 2, message));
		request.addValue(new DataValue((short) 4, termId));
		this.enqueue(request);
	}
	
	/**
	 * Code 910. The type byte in field 1 decides which infoText slot stores the reply and which
	 * view shows it.
	 */
	public void sendTypedText(byte type, String text)
	{
		ImageTag request = new ImageTag((short) 910);
		request.addValue(new DataValue((short) 1, type));
		
		if (text != null)
		{
			request.addValue(new DataValue((short) 2, text));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Code 101 sends the display width and then the height, both under field 1.
	 */
	public void sendSignIn()
	{
		ImageTag request = new ImageTag((short) 101);
		request.addValue(new DataValue((short) 1, MainCanvas.displayWidth));
		request.addValue(new DataValue((short) 1, MainCanvas.displayHeight));
		this.enqueue(request);
	}
	
	/**
	 * Code 999 is the only request that run sends through exchangeWait. Its reply's bytes, this
	 * request's id and the reply's field 1 go to onDataReceived; with no bytes the last argument
	 * is -1.
	 */
	public void sendCallbackRequest(String number, int id)
	{
		ImageTag request = new ImageTag((short) 999);
		request.addValue(new DataValue((short) 1, number));
		request.addValue(new DataValue((short) 2, id));
		this.enqueue(request);
	}
	
	/**
	 * Code 904 with the text in field 2. A success reply switches to screen 15.
	 */
	public void sendSimpleText(String text)
	{
		ImageTag request = new ImageTag((short) 904);
		request.addValue(new DataValue((short) 2, text));
		this.enqueue(request);
	}
	
	/**
	 * Code 417. True is sent as 2 and false as 1, so neither value is zero.
	 */
	public void sendToggle(String command, boolean toggle)
	{
		ImageTag request = new ImageTag((short) 417);
		request.addValue(new DataValue((short) 1, command));
		request.addValue(new DataValue((short) 2, toggle ? (byte) 2 : (byte) 1));
		this.enqueue(request);
	}
	
	/**
	 * The name goes in field 1 and the text in field 2, which is the reverse of the parameter
	 * order.
	 */
	public void sendPairedText(short command, String text, String name)
	{
		ImageTag request = new ImageTag(command);
		request.addValue(new DataValue((short) 1, name));
		request.addValue(new DataValue((short) 2, text));
		this.enqueue(request);
	}
	
	/**
	 * Code 752 when a nickname is given, otherwise code 751 by username. A 751 request is what
	 * lets reply 750 open a room tab with no second string.
	 */
	public void sendContactRequest(String username, String name, String nickname)
	{
		ImageTag request = null;
		
		if (nickname != null)
		{
			request = new ImageTag((short) 752);
			request.addValue(new DataValue((short) 1, nickname));
		}
		else
		{
			request = new ImageTag((short) 751);
			request.addValue(new DataValue((short) 1, username));
		}
		
		request.addValue(new DataValue((short) 2, name));
		this.enqueue(request);
	}
	
	/**
	 * Saves the credentials and then sends the code 200 login. The server answers with a 201
	 * challenge that is handled in processResponses.
	 */
	public void sendLogin(String username, String password)
	{
		// Saving and then reloading keeps the store and the static array in step. If the store
		// cannot be read back, the values are still kept in memory for reply 201 and for
		// sendMessage.
		Profile.saveCredentials(username, password);
		if (!Profile.loadCredentials())
		{
			Profile.credentials[0] = username;
			Profile.credentials[1] = password;
		}
		
		ImageTag request = new ImageTag((short) 200);
		request.addValue(new DataValue((short) 1, (short) 1));
		request.addValue(new DataValue((short) 2, (byte) 2));
		
		// Packs "major.minor" into one number as major * 100 + minor. For example, "2.5" gives 205
		// and "2.10" gives 210. The version must contain a dot with digits on both sides, or
		// parseInt throws.
		int versionNumber = (Integer.parseInt(VersionInfo.version.substring(0, VersionInfo.version.indexOf("."))) * 100) +
		Integer.parseInt(VersionInfo.version.substring(VersionInfo.version.indexOf(".") + 1, VersionInfo.version.length()));
		request.addValue(new DataValue((short) 3, (short) versionNumber));
		
		request.addValue(new DataValue((short) 5, username));
		request.addValue(new DataValue((short) 7, "J2MEv" + VersionInfo.version + ".165"));
		
		// The platform property is read once and cached. A platform name that contains Sony also
		// sets smallCameraDisplay to 1.
		if (MainCanvas.deviceModel == null)
		{
			try
			{
				MainCanvas.deviceModel = System.getProperty("microedition.platform");
			}
			catch (Exception e)
			{}
			
			if (MainCanvas.deviceModel != null && MainCanvas.deviceModel.indexOf("Sony") != -1)
			{
				MainCanvas.smallCameraDisplay = 1;
			}
		}
		
		request.addValue(new DataValue((short) 8, (MainCanvas.deviceModel != null) ? MainCanvas.deviceModel : "Unknown"));
		
		// Setting 13 equal to 1 sends 99 in field 9; any other value sends 1.
		if (MainCanvas.readIntSetting(13) == 1)
		{
			request.addValue(new DataValue((short) 9, (byte) 99));
		}
		else
		{
			request.addValue(new DataValue((short) 9, (byte) 1));
		}
		
		request.addValue(new DataValue((short) 11, MainCanvas.lineHeight));
		// Usable width is six pixels less than the display, so a 240-pixel-wide screen reports
		// 234. Field 13 is the display height minus menuBarTop.
		request.addValue(new DataValue((short) 12, MainCanvas.displayWidth - 6));
		request.addValue(new DataValue((short) 13, MainCanvas.displayHeight - MainCanvas.menuBarTop));
		// Setting 14 is the resource version that reply 912 writes, so the server can tell which
		// resource the client already holds.
		request.addValue(new DataValue((short) 14, MainCanvas.readIntSetting(14)));
		this.enqueue(request);
	}
	
	/**
	 * Action 0 sends code 805 with only the name and parent. Any other action sends code 800 with
	 * the id and action added as fields 4 and 5.
	 */
	public void sendGroupAction(String name, String parent, int id, int action)
	{
		ImageTag request = null;
		
		if (action == 0)
		{
			request = new ImageTag((short) 805);
		}
		else
		{
			request = new ImageTag((short) 800);
			// The byte casts keep only the low eight bits, so values above 127 arrive negative.
			request.addValue(new DataValue((short) 4, (byte) id));
			request.addValue(new DataValue((short) 5, (byte) action));
		}
		
		request.addValue(new DataValue((short) 1, name));
		request.addValue(new DataValue((short) 2, parent));
		this.enqueue(request);
	}
	
	/**
	 * Reuses the ImageTag that reply 906 stored in imAccount and changes its code to 907, so the
	 * same fields go back to the server. Reply 907 then reads fields 15, 18, 24 and 21 from it to
	 * set the configured flags. imAccount must already be set, or this throws.
	 */
	public void sendSettingsQuery()
	{
		ImageTag request = this.mainScreen.imAccount;
		request.code = 907;
		this.enqueue(request);
	}
	
	/**
	 * Only code 206 adds fields 2 and 3. Replies to 206 drive the chain that logs in to each IM
	 * network in turn.
	 */
	public void sendFlaggedRequest(short command, int param1, int param2, boolean param3)
	{
		ImageTag request = new ImageTag(command);
		request.addValue(new DataValue((short) 1, (byte) param1));
		
		if (command == 206)
		{
			request.addValue(new DataValue((short) 2, (byte) param2));
			request.addValue(new DataValue((short) 3, param3 ? (byte) 1 : (byte) 0));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Clearing currentMenu makes the 701 replies build a fresh Chat Rooms menu. A null string or a
	 * type of -1 leaves that field out. When a descriptor is given, the replies are collected in
	 * roomResults instead.
	 */
	public void sendRoomSearch(String name, int type, String descriptor)
	{
		this.mainScreen.currentMenu = null;
		ImageTag request = new ImageTag((short) 700);
		
		if (name != null)
		{
			request.addValue(new DataValue((short) 1, name));
		}
		
		if (type != -1)
		{
			request.addValue(new DataValue((short) 2, (byte) type));
		}
		
		if (descriptor != null)
		{
			request.addValue(new DataValue((short) 3, descriptor));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Code 413. The two booleans become 1 or 0 bytes, and entryType is sent as a full int in field
	 * 3.
	 */
	public void sendRoomJoin(String room, boolean isOwner, boolean isInvisible, int entryType)
	{
		ImageTag request = new ImageTag((short) 413);
		request.addValue(new DataValue((short) 1, room));
		request.addValue(new DataValue((short) 2, isOwner ? (byte) 1 : (byte) 0));
		request.addValue(new DataValue((short) 3, entryType));
		request.addValue(new DataValue((short) 4, isInvisible ? (byte) 1 : (byte) 0));
		this.enqueue(request);
	}
	
	/**
	 * Code 7 with one int as field 1.
	 */
	public void sendAck(int param1)
	{
		ImageTag request = new ImageTag((short) 7);
		request.addValue(new DataValue((short) 1, param1));
		this.enqueue(request);
	}
	
	public void sendEmptyCommand(short command)
	{
		this.enqueue(new ImageTag(command));
	}
	
	/**
	 * Hashes the session string followed by the lower-cased password with String.hashCode. For
	 * example, session "a" and password "B" give "ab", which hashes to 97 * 31 + 98 = 3105.
	 */
	public void sendPasswordHash(String password, String session)
	{
		ImageTag request = new ImageTag((short) 202);
		int passwordHash = (session + password.toLowerCase()).hashCode();
		request.addValue(new DataValue((short) 1, passwordHash));
		this.enqueue(request);
	}
	
	/**
	 * Code 900 sends a name and value pair. The success reply shows its own text and moves to
	 * screen 10.
	 */
	public void sendNameValue(String name, String value)
	{
		ImageTag request = new ImageTag((short) 900);
		request.addValue(new DataValue((short) 1, name));
		request.addValue(new DataValue((short) 2, value));
		this.enqueue(request);
	}
	
	/**
	 * Code 500. For service 2 the sender is originNumber, which comes from replies 203 and 205;
	 * for any other service it is the stored username. Field 3 is always 1, a channel of -1 is
	 * left out, and field 8 holds either the text or the audio bytes. The error path reads fields
	 * 1, 3, 4 and 5 back from this request.
	 */
	public void sendMessage(short service, String to, int channel, String message, byte[] audio, short contentType)
	{
		ImageTag request = new ImageTag((short) 500);
		request.addValue(new DataValue((short) 1, (byte) service));
		request.addValue(new DataValue((short) 2, service == 2 ? MainCanvas.originNumber : Profile.credentials[0]));
		request.addValue(new DataValue((short) 3, (byte) 1));
		request.addValue(new DataValue((short) 4, to));
		
		if (channel != -1)
		{
			request.addValue(new DataValue((short) 5, channel));
		}
		
		request.addValue(new DataValue((short) 6, contentType));
		
		if (audio == null)
		{
			request.addValue(new DataValue((short) 8, message));
		}
		else
		{
			request.addValue(new DataValue((short) 8, audio));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Code 500 with a chosen content byte in field 3 and no channel. Field 8 carries the thumbnail
	 * bytes when they are present, otherwise the text.
	 */
	public void sendMessageAs(short service, String to, String message, int content, byte[] thumbnail, short code)
	{
		ImageTag request = new ImageTag((short) 500);
		request.addValue(new DataValue((short) 1, (byte) service));
		request.addValue(new DataValue((short) 2, Profile.credentials[0]));
		request.addValue(new DataValue((short) 3, (byte) content));
		request.addValue(new DataValue((short) 4, to));
		request.addValue(new DataValue((short) 6, code));
		
		if (thumbnail == null)
		{
			request.addValue(new DataValue((short) 8, message));
		}
		else
		{
			request.addValue(new DataValue((short) 8, thumbnail));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Generic command that carries one int as field 1. Reply 6 chooses its form from the value of
	 * this field.
	 */
	public void sendIntCommand(short command, int value)
	{
		ImageTag request = new ImageTag(command);
		request.addValue(new DataValue((short) 1, value));
		this.enqueue(request);
	}
	
	/**
	 * Code 408. Reply 401 to this request inserts the new contact and returns to screen 10.
	 */
	public void sendTextOnly(String text)
	{
		ImageTag request = new ImageTag((short) 408);
		request.addValue(new DataValue((short) 2, text));
		this.enqueue(request);
	}
	
	/**
	 * Code 410. On success the contact whose name is in field 2 is removed.
	 */
	public void sendNamedInt(String text, int id)
	{
		ImageTag request = new ImageTag((short) 410);
		request.addValue(new DataValue((short) 1, id));
		request.addValue(new DataValue((short) 2, text));
		this.enqueue(request);
	}
	
	/**
	 * Code 600. On success the screen returns to 10 with the info menu's state.
	 */
	public void sendCodeRequest(int type)
	{
		ImageTag request = new ImageTag((short) 600);
		request.addValue(new DataValue((short) 1, (byte) type));
		this.enqueue(request);
	}
	
	/**
	 * Code 411. On success the selected contact is inserted again with field 54 set to the toggle
	 * value.
	 */
	public void sendIdPair(int id, int toggle)
	{
		ImageTag request = new ImageTag((short) 411);
		request.addValue(new DataValue((short) 1, id));
		request.addValue(new DataValue((short) 2, toggle));
		this.enqueue(request);
	}
	
	/**
	 * Code 415 with the fixed byte 2 in field 1.
	 */
	public void sendPresenceRequest()
	{
		ImageTag request = new ImageTag((short) 415);
		request.addValue(new DataValue((short) 1, (byte) 2));
		this.enqueue(request);
	}
	
	/**
	 * Code 405. Each null string and a gender of -1 are left out. Field 24 (visibility) is sent
	 * only together with an email.
	 */
	public void sendUserProfile(String name, String greeting, String email, String url, String title,
		String location, String interests, int gender, boolean visible)
	{
		ImageTag request = new ImageTag((short) 405);
		
		if (gender != -1)
		{
			request.addValue(new DataValue((short) 2, gender));
		}
		
		if (name != null)
		{
			request.addValue(new DataValue((short) 3, name));
		}
		
		if (email != null)
		{
			request.addValue(new DataValue((short) 12, email));
			request.addValue(new DataValue((short) 24, visible ? (byte) 1 : (byte) 0));
		}
		
		if (title != null)
		{
			request.addValue(new DataValue((short) 14, title));
		}
		
		if (url != null)
		{
			request.addValue(new DataValue((short) 16, url));
		}
		
		if (location != null)
		{
			request.addValue(new DataValue((short) 18, location));
		}
		
		if (interests != null)
		{
			request.addValue(new DataValue((short) 22, interests));
		}
		
		if (greeting != null)
		{
			request.addValue(new DataValue((short) 8, greeting));
		}
		
		this.enqueue(request);
	}
	
	/**
	 * Code 407. Field 1 is the initial mode and is always sent first; field 2 is always sent last.
	 * Reply 402 to this request removes the selected contact and inserts the new record in its
	 * place.
	 */
	public void sendChatRoomUpdate(String topic, String description, String category, String password,
		String theme, String sponsor, String icon, int initialMode, int entryType)
	{
		ImageTag request = new ImageTag((short) 407);
		request.addValue(new DataValue((short) 1, initialMode));
		
		if (topic != null)
		{
			request.addValue(new DataValue((short) 3, topic));
		}
		
		if (icon != null)
		{
			request.addValue(new DataValue((short) 22, icon));
		}
		
		if (description != null)
		{
			request.addValue(new DataValue((short) 8, description));
		}
		
		if (category != null)
		{
			request.addValue(new DataValue((short) 12, category));
		}
		
		if (password != null)
		{
			request.addValue(new DataValue((short) 14, password));
		}
		
		if (sponsor != null)
		{
			request.addValue(new DataValue((short) 16, sponsor));
		}
		
		if (theme != null)
		{
			request.addValue(new DataValue((short) 18, theme));
		}
		
		request.addValue(new DataValue((short) 2, entryType));
		this.enqueue(request);
	}
	
	/**
	 * Lets another thread end run's timed wait without going through processResponses. It is
	 * synchronized because notify needs this object's monitor.
	 */
	public synchronized void signalResponse()
	{
		this.responseReady = true;
		this.notify();
	}
	
	/**
	 * Synchronized on this. run calls it while it already holds the monitor, and another thread
	 * can enter only while run is in its timed wait. Each reply is matched against the local copy
	 * of the current request, taken once at the start.
	 */
	public synchronized void processResponses(ImageTag[] responses)
	{
		ImageTag request = this.currentRequest;
		
		// While a code 300 request is current, the state is reset and every reply is ignored.
		if (request != null && request.getCode() == 300)
		{
			this.stateHandler.resetState();
			return;
		}
		
		// start processing responses
		if (responses != null)
		{
			for (int i = 0;i < responses.length;i++)
			{
				switch (responses[i].getCode())
				{
					// Code 0 is an error reply. It is handled only when a request is current, and
					// the error text is in field 2.
					case 0:
						// error reply to the current request
						if (request != null)
						{
							this.mainScreen.infoMenu.clearItems();
							
							switch (request.getCode())
							{
								// A failed login ends keep-alive, drops the socket and restores
								// the connection mode saved in setting 10.
								case 200:
									this.reconnecting = false;
									
									if (this.connection != null)
									{
										this.connection.disconnect();
										this.connection = null;
										VersionInfo.connectionMode = MainCanvas.readIntSetting(10);
									}
									
									this.mainScreen.showMessage(responses[i].getString((short) 2),
										MainCanvas.textEntryMode, "Error", this.mainScreen.infoMenu.getState(),
										MainCanvas.currentScreen, 21);
									this.loggedIn = false;
									break;
								// Even on an error, stage 1 moves on to the next network. For
								// example, network 85 sets the MSN flag, moves to 86 and calls
								// connectNextIM; network 88 moves to 89, which has no branch of
								// its own and so ends the chain.
								case 206:
									this.mainScreen.showMessage(responses[i].getString((short) 2),
										MainCanvas.textEntryMode, "Error", this.mainScreen.infoMenu.getState(),
										MainCanvas.currentScreen, 21);
										
									if (this.mainScreen.connectionStage == 1)
									{
										if (this.mainScreen.imNetwork == 85)
										{
											MainCanvas.msnChatEnabled = true;
											this.mainScreen.imNetwork = 86;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 86)
										{
											MainCanvas.yahooChatEnabled = true;
											this.mainScreen.imNetwork = 87;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 87)
										{
											MainCanvas.gtalkChatEnabled = true;
											this.mainScreen.imNetwork = 88;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 88)
										{
											MainCanvas.aimChatEnabled = true;
											this.mainScreen.imNetwork = 89;
											this.mainScreen.connectNextIM();
										}
									}
									
									break;
								case 300:
									this.stateHandler.resetState();
									break;
								case 500:
									// Field 1 of the failed message request is its service byte.
									// Services 1, 4, 5, 6 and 8 put the error into a conversation;
									// services 2 and 9 show a dialog.
									switch ((short) request.getByte((short) 1).byteValue())
									{
										case 1:
										case 4:
										case 5:
										case 6:
										case 8:
											// With a channel (field 5) the error goes to that
											// channel. With a content byte above 1 it goes to the
											// recipient by name. Otherwise it uses the recipient
											// string with content 1.
											if (request.getInt((short) 5) != null)
											{
												this.contactView.addMessage(2, request.getInt((short) 5).intValue(),
													responses[i].getString((short) 2), request.getByte((short) 1).byteValue(),
													request.getString((short) 4).toString(), "Error", 1, null, null,
													(short) 1, -1, -1);
											}
											else if (request.getByte((short) 3) != null
												&& request.getByte((short) 3).byteValue() > 1)
											{
												this.contactView.addMessage(2, -1, responses[i].getString((short) 2),
													request.getByte((short) 1).byteValue(), null, "Error",
													request.getByte((short) 3).byteValue(), request.getString((short) 4),
													null, (short) 1, -1, -1);
											}
											else
											{
												this.contactView.addMessage(2, -1, responses[i].getString((short) 2),
													request.getByte((short) 1).byteValue(),
													request.getString((short) 4).toString(), "Error", 1, null, null,
													(short) 1, -1, -1);
											}
											
											break;
										case 2:
										case 9:
											this.mainScreen.showMessage(responses[i].getString((short) 2),
												MainCanvas.textEntryMode, "Error", this.mainScreen.infoMenu.getState(),
												MainCanvas.currentScreen, 21);
											break;
										default:
											break;
									}
									
									break;
								case 913:
									// Code 913 is an icon request. Its error records the name as
									// missing, under the icon cache lock, so the icon is not
									// looked up again.
									synchronized (PagedIconCache.lock)
									{
										PagedIconCache.putMissing(request.getString((short) 1), MainCanvas.getLabel(41),
											null, "not found");
										this.mainScreen.refreshIcons();
									}
									
									break;
								default:
									this.mainScreen.showMessage(responses[i].getString((short) 2),
										MainCanvas.textEntryMode, "Error", this.mainScreen.infoMenu.getState(),
										MainCanvas.currentScreen, 21);
									break;
							}
							
							// Wakes run only when a request was current. An error with no request
							// leaves run to finish its full wait.
							this.responseReady = true;
							this.notify();
						}
						
						break;
					// Code 1 is a success reply. Codes 998 and 999 are handled first, without the
					// tag check.
					case 1:
						// success reply to the current request
						if (request != null && request.getCode() == 998)
						{
							// Code 998 is a keep-alive. keepAliveAck is set to 1, and run does not
							// reset its idle timer for this code.
							MainCanvas.keepAliveAck = 1;
							this.responseReady = true;
							this.notify();
							break;
						}
						
						if (request != null && request.getCode() == 999)
						{
							if (responses[i].getBytes((short) 2) != null)
							{
								this.mainScreen.onDataReceived(responses[i].getBytes((short) 2),
									request.getInt((short) 2).intValue(), responses[i].getInt((short) 1).intValue());
							}
							else
							{
								this.mainScreen.onDataReceived((byte []) null, request.getInt((short) 2).intValue(), -1);
							}
							
							this.responseReady = true;
							this.notify();
							break;
						}
						
						// A tag of zero or less is accepted as a match, so untagged replies still
						// complete the current request.
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.infoMenu.clearItems();
							
							switch (request.getCode())
							{
								case 103:
									// Saves fields 1 and 2 of the registration request, then
									// reloads so the static array matches the store.
									Profile.saveCredentials(request.getString((short) 1), request.getString((short) 2));
									Profile.loadCredentials();
									this.mainScreen.showMessage(responses[i].getString((short) 1), 12, "Success", 0, 15, 20);
									break;
								case 204:
									MainCanvas.accountVerified = true;
									this.mainScreen.showMessage(responses[i].getString((short) 1), 18, "Success", 0, 10, 20);
									break;
								case 205:
									this.mainScreen.setMenuState(0);
									MainCanvas.currentScreen = 41;
									// Code 205 stores field 1 of the request as the number used as
									// the sender for service 2 messages.
									MainCanvas.originNumber = request.getString((short) 1);
									break;
								case 206:
									// In stage 1, each success enables the current network and
									// calls connectNextIM for the next one, in the order 85, 86,
									// 87, 88.
									if (this.mainScreen.connectionStage == 1)
									{
										if (this.mainScreen.imNetwork == 85)
										{
											MainCanvas.msnChatEnabled = true;
											this.mainScreen.imNetwork = 86;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 86)
										{
											MainCanvas.yahooChatEnabled = true;
											this.mainScreen.imNetwork = 87;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 87)
										{
											MainCanvas.gtalkChatEnabled = true;
											this.mainScreen.imNetwork = 88;
											this.mainScreen.connectNextIM();
										}
										else if (this.mainScreen.imNetwork == 88)
										{
											MainCanvas.aimChatEnabled = true;
											this.mainScreen.imNetwork = 89;
											this.mainScreen.connectNextIM();
										}
										
										break;
									}
									
									// Outside the chain, a single network was set up from the
									// menu. Only its flag is set, and the screen returns to 10.
									MainCanvas.currentScreen = 10;
									this.mainScreen.setMenuState(0);
									
									if (this.mainScreen.imNetwork == 85)
									{
										MainCanvas.msnChatEnabled = true;
									}
									else if (this.mainScreen.imNetwork == 86)
									{
										MainCanvas.yahooChatEnabled = true;
									}
									else if (this.mainScreen.imNetwork == 87)
									{
										MainCanvas.gtalkChatEnabled = true;
									}
									else if (this.mainScreen.imNetwork == 88)
									{
										MainCanvas.aimChatEnabled = true;
									}
									
									break;
								case 302:
									MainCanvas.currentScreen = 10;
									this.mainScreen.setMenuState(24);
									this.mainScreen.showHome();
									break;
								case 405:
									this.mainScreen.setMenuState(0);
									MainCanvas.currentScreen = 10;
									break;
								case 406:
								case 409:
								case 410:
								case 413:
								case 414:
									// Each code removes something different: 406 the selected
									// contact, 409 the pending contact, 410 the contact named in
									// field 2, and 413 or 414 the oldest entry in contactRequests.
									if (request.getCode() == 406)
									{
										this.contactList.remove(this.mainScreen.selectedContact);
									}
									else if (request.getCode() == 409)
									{
										this.contactList.remove(this.mainScreen.pendingContact);
									}
									else if (request.getCode() == 410)
									{
										this.contactList.removeByName(request.getString((short) 2));
									}
									else if (request.getCode() == 413 || request.getCode() == 414)
									{
										synchronized (this.mainScreen.contactRequests)
										{
											// Removes the front entry, so the contact request
											// being answered must be the oldest one queued by
											// reply 412.
											this.mainScreen.contactRequests.removeElementAt(0);
										}
									}
									
									MainCanvas.currentScreen = 10;
									this.mainScreen.setMenuState(0);
									break;
								case 411:
									Profile.tempRecord = this.mainScreen.selectedContact;
									
									// If the selected contact was found and removed, it is
									// inserted again with field 54 from request field 2. Otherwise
									// the list selects the entry whose id is in request field 1.
									if (this.contactList.remove(this.mainScreen.selectedContact))
									{
										Profile.tempRecord.setField(54, "" + request.getInt((short) 2).intValue());
										this.contactList.insert(Profile.tempRecord, true, false);
									}
									else
									{
										this.contactList.selectIndex(this.contactList.indexOfId(
											request.getInt((short) 1).intValue()));
									}
									
									this.mainScreen.setMenuState(0);
									break;
								case 417:
								case 703:
								case 705:
								case 706:
								case 709:
								case 710:
								case 752:
									this.mainScreen.setMenuState(0);
									
									// Codes 703 and 705 also enter the room named in request field
									// 1. If the user is not on screen 10 or 6, the screen is first
									// moved to 10.
									if (request.getCode() != 703 && request.getCode() != 705)
									{
										break;
									}
									
									if (MainCanvas.currentScreen != 10 && MainCanvas.currentScreen != 6)
									{
										MainCanvas.currentScreen = 10;
									}
									
									this.mainScreen.enterRoom(request.getString((short) 1));
									break;
								case 500:
									// Service 2 (SMS) and 9 (mail) show a confirmation dialog.
									// Content types 2 and 5 add "Photo Sent!" to the conversation.
									if ((short) request.getByte((short) 1).byteValue() == 2)
									{
										this.mainScreen.showMessage("Your SMS has been sent.", 43, "Sending SMS...", 0,
											MainCanvas.currentScreen, 20);
										break;
									}
									
									if ((short) request.getByte((short) 1).byteValue() == 9)
									{
										this.mainScreen.showMessage(responses[i].getString((short) 1), 43, "Send Mail", 0,
											MainCanvas.currentScreen, 20);
										break;
									}
									
									if (request.getShort((short) 6) != null
										&& (request.getShort((short) 6).shortValue() == 2
										|| request.getShort((short) 6).shortValue() == 5))
									{
										this.contactView.addMessage(2,
											request.getInt((short) 5) != null ? request.getInt((short) 5).intValue() : -1,
											"Photo Sent!", request.getByte((short) 1).byteValue(),
											request.getString((short) 4) != null ? request.getString((short) 4).toString() : null,
											"Info", request.getByte((short) 3).byteValue(), request.getString((short) 4), null,
											(short) 1, -1, -1);
										break;
									}
									
									// Any other message success returns at once. Later replies in
									// the same batch and the final repaint are skipped.
									this.responseReady = true;
									this.notify();
									return;
								case 504:
									if (responses[i].getString((short) 1) != null)
									{
										this.mainScreen.showText(responses[i].getString((short) 1), null, 48);
										break;
									}
									
									this.mainScreen.showText(MainCanvas.infoText1, null, 48);
									break;
								case 600:
									MainCanvas.currentScreen = 10;
									this.mainScreen.setMenuState(this.mainScreen.infoMenu.getState());
									break;
								case 704:
								case 753:
									this.mainScreen.setMenuState(0);
									this.contactView.closeRoom();
									break;
								case 800:
									// When request field 4 is 1, the name and group are kept and a
									// Confirm menu with the reply text is shown. Otherwise a
									// success dialog is shown.
									if (request.getByte((short) 4).byteValue() == 1)
									{
										MainCanvas.pendingName = request.getString((short) 1);
										MainCanvas.pendingGroup = request.getString((short) 2);
										MainCanvas.textEntryMode = 29;
										this.mainScreen.confirmMenu = new Menu(this.mainScreen, 22, "Confirm", 0);
										this.mainScreen.confirmMenu.setMessage(responses[i].getString((short) 1));
										this.mainScreen.setMenuState(22);
										break;
									}
									
									this.mainScreen.showMessage(responses[i].getString((short) 1), 16, "Success", 0, 10, 20);
									break;
								case 805:
									this.mainScreen.showMessage(responses[i].getString((short) 1), 43, "Info", 0,
										MainCanvas.currentScreen, 20);
									break;
								case 900:
									this.mainScreen.showMessage(responses[i].getString((short) 1), 16, "Success", 0, 10, 20);
									break;
								case 904:
									this.mainScreen.setMenuState(0);
									MainCanvas.currentScreen = 15;
									break;
								case 907:
									// Stage 3 means a network was removed. Its configured flag is
									// cleared, the stage moves to 4 and the home screen is shown.
									if (this.mainScreen.connectionStage == 3)
									{
										if (this.mainScreen.imNetwork == 85)
										{
											MainCanvas.msnConfigured = false;
										}
										
										if (this.mainScreen.imNetwork == 86)
										{
											MainCanvas.yahooConfigured = false;
										}
										
										if (this.mainScreen.imNetwork == 87)
										{
											MainCanvas.gtalkConfigured = false;
										}
										
										if (this.mainScreen.imNetwork == 88)
										{
											MainCanvas.aimConfigured = false;
										}
										
										this.mainScreen.connectionStage = 4;
										this.mainScreen.showHome();
										break;
									}
									
									// Otherwise each configured flag is set from the request's own
									// fields, which sendSettingsQuery reused from reply 906.
									if (request.getString((short) 15) != null)
									{
										MainCanvas.msnConfigured = true;
									}
									
									if (request.getString((short) 18) != null)
									{
										MainCanvas.yahooConfigured = true;
									}
									
									if (request.getString((short) 24) != null)
									{
										MainCanvas.gtalkConfigured = true;
									}
									
									if (request.getString((short) 21) != null)
									{
										MainCanvas.aimConfigured = true;
									}
									
									// Stage 0 continues the login sequence through
									// advanceLogin(3). Any other stage finishes at home with stage
									// 4.
									if (this.mainScreen.connectionStage == 0)
									{
										this.mainScreen.advanceLogin(3);
										break;
									}
									
									this.mainScreen.connectionStage = 4;
									MainCanvas.currentScreen = 10;
									this.mainScreen.showHome();
									break;
								case 910:
									// Stores the text in infoText1, 3, 4, 5 or 6 according to the
									// type byte sent in field 1. Type 2 is not stored but is shown
									// with view 44; every other type uses view 48.
									switch (this.currentRequest.getValue((short) 1).asByte().byteValue())
									{
										case 1:
											MainCanvas.infoText1 = responses[i].getString((short) 1);
											break;
										case 3:
											MainCanvas.infoText3 = responses[i].getString((short) 1);
											break;
										case 4:
											MainCanvas.infoText4 = responses[i].getString((short) 1);
											break;
										case 5:
											MainCanvas.infoText5 = responses[i].getString((short) 1);
											break;
										case 6:
											MainCanvas.infoText6 = responses[i].getString((short) 1);
											break;
										default:
											break;
									}
									
									this.mainScreen.showText(responses[i].getString((short) 1), null,
										this.currentRequest.getValue((short) 1).asByte().byteValue() == 2 ? 44 : 48);
									break;
								default:
									break;
							}
							
							this.responseReady = true;
							this.notify();
						}
						
						break;
					// Code 3 confirms that the server is reachable. On the setup screens 42 and
					// 13, the working mode, host and port are saved to settings 10, 1 and 2 for
					// ensureConnected to use next time.
					case 3:
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							if (MainCanvas.currentScreen == 42 || MainCanvas.currentScreen == 13)
							{
								// remember the server settings that worked
								this.mainScreen.infoMenu.clearItems();
								this.mainScreen.setMenuState(0);
								MainCanvas.writeIntSetting(10, VersionInfo.connectionMode);
								MainCanvas.writeServerSetting(1, ServerConfig.serverHost);
								MainCanvas.writeServerSetting(2, ServerConfig.serverPort);
								
								// Goes on to screen 15 when autoLogin is set, otherwise to screen
								// 43.
								if (MainCanvas.autoLogin)
								{
									MainCanvas.currentScreen = 15;
								}
								else
								{
									MainCanvas.currentScreen = 43;
								}
								
								// The test socket is closed, so the next request reconnects using
								// the saved settings.
								this.connection.disconnect();
								this.connection = null;
							}
							
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 5:
						// Code 5 stores a popup text and its type without ending run's wait.
						MainCanvas.pendingPopup = responses[i].getString((short) 2);
						MainCanvas.popupType = responses[i].getByte((short) 3);
						break;
					case 6:
						// Chooses the form from request field 1: 1 Search Room, 2 Create Room, 4
						// or 34 Make Call, 5 Registration Help. Any other value leaves the form as
						// it was.
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.infoMenu.clearItems();
							
							if (request.getInt((short) 1).intValue() == 1)
							{
								this.mainScreen.notifyForm = new FormScreen("Search Room", 35,
									responses[i].getString((short) 1));
								MainCanvas.currentScreen = 35;
							}
							else if (request.getInt((short) 1).intValue() == 2)
							{
								this.mainScreen.notifyForm = new FormScreen("Create Room", 12,
									responses[i].getString((short) 1));
								MainCanvas.currentScreen = 12;
							}
							else if (request.getInt((short) 1).intValue() == 4
								|| request.getInt((short) 1).intValue() == 34)
							{
								this.mainScreen.notifyForm = new FormScreen("Make Call", 18,
									responses[i].getString((short) 1));
								MainCanvas.currentScreen = 18;
							}
							else if (request.getInt((short) 1).intValue() == 5)
							{
								this.mainScreen.notifyForm = new FormScreen("Registration Help?", 36,
									responses[i].getString((short) 1));
								MainCanvas.currentScreen = 36;
							}
							
							this.mainScreen.setMenuState(0);
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 102:
						MainCanvas.currentScreen = 30;
						// Keeps the 102 reply as the pending registration request, so that a later
						// 104 reply can add to it.
						FormScreen.pendingRequest = responses[i];
						this.mainScreen.activeForm = new FormScreen("Registration", 30, null);
						this.mainScreen.setMenuState(0);
						this.responseReady = true;
						this.notify();
						break;
					// Code 104 adds reply fields 2 and 3 to the pending registration. It then
					// rebuilds the form, refilled from fields 1 to 3 of the current request, and
					// shows the error text.
					case 104:
						this.mainScreen.infoMenu.clearItems();
						FormScreen.pendingRequest.addValue(new DataValue((short) 2, responses[i].getString((short) 2)));
						FormScreen.pendingRequest.addValue(new DataValue((short) 3, responses[i].getBytes((short) 3)));
						this.mainScreen.activeForm = new FormScreen("Registration", 30, null);
						this.mainScreen.activeForm.setField("Username",
							this.currentRequest == null ? "" : this.currentRequest.getString((short) 1));
						this.mainScreen.activeForm.setField("Password",
							this.currentRequest == null ? "" : this.currentRequest.getString((short) 2));
						this.mainScreen.activeForm.setField("Mobile Number",
							this.currentRequest == null ? "" : this.currentRequest.getString((short) 3));
						this.mainScreen.showMessage(responses[i].getString((short) 1), MainCanvas.textEntryMode,
							"Error", 0, 30, 21);
						this.responseReady = true;
						this.notify();
						break;
					// Code 201 is the login challenge. Field 2 becomes the session id and field 1
					// is the salt for the password hash.
					case 201:
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							ServerConfig.sessionId = responses[i].getString((short) 2);
							this.mainScreen.infoMenu.setText("Logging in...");
							// Queues code 202 behind any requests already waiting. run sends it
							// after this reply has been handled.
							this.sendPasswordHash(Profile.credentials[1], responses[i].getString((short) 1));
							this.responseReady = true;
							this.notify();
						}
						
						break;
					// Code 203 confirms the login. It sets loggedIn and loads account state from
					// the reply's fields.
					case 203:
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.loggedIn = true;
							MainCanvas.originNumber = responses[i].getString((short) 1);
							MainCanvas.accountVerified = responses[i].getByte((short) 2).byteValue() != 0;
							// Each network byte means 0 for not set up, non-zero for configured,
							// and 2 for chat enabled too. For example, field 6 = 2 sets both MSN
							// flags, while 1 sets only msnConfigured.
							MainCanvas.msnConfigured = responses[i].getByte((short) 6).byteValue() != 0;
							MainCanvas.msnChatEnabled = responses[i].getByte((short) 6).byteValue() == 2;
							MainCanvas.gtalkConfigured = responses[i].getByte((short) 17).byteValue() != 0;
							MainCanvas.gtalkChatEnabled = responses[i].getByte((short) 17).byteValue() == 2;
							MainCanvas.yahooConfigured = responses[i].getByte((short) 8).byteValue() != 0;
							MainCanvas.yahooChatEnabled = responses[i].getByte((short) 8).byteValue() == 2;
							MainCanvas.aimConfigured = responses[i].getByte((short) 7).byteValue() != 0;
							MainCanvas.aimChatEnabled = responses[i].getByte((short) 7).byteValue() == 2;
							MainCanvas.currency = responses[i].getString((short) 11);
							MainCanvas.balance = responses[i].getString((short) 12);
							MainCanvas.statusText = responses[i].getString((short) 13);
							
							if (MainCanvas.statusText != null)
							{
								// Field 14 is read only when field 13 supplied a status text.
								MainCanvas.statusValue = responses[i].getInt((short) 14);
							}
							
							if (responses[i].getByte((short) 18) != null)
							{
								MainCanvas.featureEnabled = responses[i].getByte((short) 18).byteValue() == 1;
							}
							
							// Empties the category lists, which 911 replies fill again after
							// login.
							this.mainScreen.chatMenu.clearItems();
							MainCanvas.category9.removeAllElements();
							MainCanvas.category6.removeAllElements();
							MainCanvas.category10.removeAllElements();
							MainCanvas.category11.removeAllElements();
							MainCanvas.category12.removeAllElements();
							MainCanvas.category13.removeAllElements();
							MainCanvas.category14.removeAllElements();
							MainCanvas.category8.removeAllElements();
							// Builds the label from the currency, so "USD" gives "Amount (USD)".
							MainCanvas.amountLabel = "Amount (" + MainCanvas.currency + ")";
							
							if (responses[i].getString((short) 3) != null)
							{
								// With a field 3 text, notice type 1 stores it as noticeText; any
								// other type stores it as welcomeText.
								MainCanvas.noticeType = responses[i].getByte((short) 4);
								
								if (MainCanvas.noticeType == 1)
								{
									MainCanvas.noticeText = responses[i].getString((short) 3);
								}
								else
								{
									MainCanvas.welcomeText = responses[i].getString((short) 3);
								}
							}
							
							// reload the icons when the server reports a new icon version
							if (responses[i].getInt((short) 16) != null
								&& MainCanvas.iconVersion != responses[i].getInt((short) 16).intValue())
							{
								// A new icon version is saved to setting 12, and the icon cache is
								// cleared and refreshed.
								MainCanvas.iconVersion = responses[i].getInt((short) 16);
								MainCanvas.writeIntSetting(12, MainCanvas.iconVersion);
								PagedIconCache.clear();
								PagedIconCache.refresh();
							}
							
							this.mainScreen.infoMenu.setText("<<>>Morganmig33<<>>");
							// Queues code 400. run gives that request 90 seconds, and its reply
							// 403 completes the login.
							this.sendEmptyCommand((short) 400);
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 207:
						// Code 207 is a network status push. Field 1 names the network (2 MSN, 4
						// Yahoo!, 3 AIM, 6 Google Talk). A field 2 value of 1 means online and
						// only sets that network's flag.
						if (responses[i].getByte((short) 2).byteValue() == 1)
						{
							if (responses[i].getByte((short) 1).byteValue() == 2)
							{
								MainCanvas.msnChatEnabled = true;
							}
							else if (responses[i].getByte((short) 1).byteValue() == 4)
							{
								MainCanvas.yahooChatEnabled = true;
							}
							else if (responses[i].getByte((short) 1).byteValue() == 6)
							{
								MainCanvas.gtalkChatEnabled = true;
							}
							else if (responses[i].getByte((short) 1).byteValue() == 3)
							{
								MainCanvas.aimChatEnabled = true;
							}
							
							break;
						}
						
						// Otherwise, if that network was enabled, an alert menu is built, its
						// contacts are marked offline (service 1, 2, 4 or 3) and the flag is
						// cleared. If it was not enabled, nothing more happens.
						if (MainCanvas.msnChatEnabled && responses[i].getByte((short) 1).byteValue() == 2)
						{
							this.mainScreen.alertMenu = new Menu(this.mainScreen, 21, "MSN", 0);
							this.contactList.setServiceOnline(1, false);
							MainCanvas.msnChatEnabled = false;
						}
						else if (MainCanvas.yahooChatEnabled && responses[i].getByte((short) 1).byteValue() == 4)
						{
							this.mainScreen.alertMenu = new Menu(this.mainScreen, 21, "Yahoo!", 0);
							this.contactList.setServiceOnline(2, false);
							MainCanvas.yahooChatEnabled = false;
						}
						else if (MainCanvas.gtalkChatEnabled && responses[i].getByte((short) 1).byteValue() == 6)
						{
							this.mainScreen.alertMenu = new Menu(this.mainScreen, 21, "Google Talk", 0);
							this.contactList.setServiceOnline(4, false);
							MainCanvas.gtalkChatEnabled = false;
						}
						else if (MainCanvas.aimChatEnabled && responses[i].getByte((short) 1).byteValue() == 3)
						{
							this.mainScreen.alertMenu = new Menu(this.mainScreen, 21, "AIM", 0);
							this.contactList.setServiceOnline(3, false);
							MainCanvas.aimChatEnabled = false;
						}
						else
						{
							break;
						}
						
						this.mainScreen.alertMenu.setText(responses[i].getString((short) 3));
						this.mainScreen.setMenuState(21);
						break;
					// Code 301 means the server was lost. run also makes up this code after a
					// timeout. The connection is torn down only while logged in, but run is always
					// woken.
					case 301:
						if (this.loggedIn)
						{
							this.reconnecting = false;
							this.mainScreen.infoMenu.clearItems();
							
							if (this.connection != null)
							{
								this.connection.disconnect();
								this.connection = null;
								VersionInfo.connectionMode = MainCanvas.readIntSetting(10);
							}
							
							this.loggedIn = false;
							this.mainScreen.showMessage(responses[i].getString((short) 1), MainCanvas.textEntryMode,
								"Error", -1, MainCanvas.currentScreen, 21);
							// Brings the main canvas back to the front before the menus are
							// rebuilt for the logged-out state.
							this.mainScreen.display.setCurrent(this.mainScreen);
							this.mainScreen.buildMenus();
						}
						
						this.responseReady = true;
						this.notify();
						break;
					case 401:
						{
							// Code 401 is one contact, with the name in field 2 and the id in
							// field 1.
							ChatEntry entry = new ChatEntry(responses[i].getString((short) 2),
								responses[i].getInt((short) 1).intValue(), false, 0);
							
							if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
							{
								// After an add-contact request (408), the new entry is inserted
								// with its second argument true and the screen returns to 10.
								if (request.getCode() == 408)
								{
									MainCanvas.currentScreen = 10;
									this.mainScreen.setMenuState(0);
									this.mainScreen.infoMenu.clearItems();
									this.contactList.insert(entry, true, false);
									this.responseReady = true;
									this.notify();
									break;
								}
								
								// A matched reply to any other request inserts the contact only if
								// no entry has that name yet. An unmatched push is always
								// inserted.
								if (this.contactList.indexOfName(entry.displayName) == -1)
								{
									this.contactList.insert(entry, false, false);
								}
								
								break;
							}
							
							this.contactList.insert(entry, true, false);
							break;
						}
					// Code 402 is a full contact record. Fields 1, 2, 3 and 8 go to entry fields
					// 53, 54, 4 and 1.
					case 402:
						{
							// set once the preferred account type has been stored
							boolean typeSet = false;
							Profile.lastRecord = new ChatEntry(null, 99, -1, 0);
							Profile.lastRecord.setField(53, "" + responses[i].getInt((short) 1));
							
							if (responses[i].getInt((short) 2) != null)
							{
								Profile.lastRecord.setField(54, "" + responses[i].getInt((short) 2));
							}
							
							if (responses[i].getString((short) 3) != null)
							{
								Profile.lastRecord.setField(4, responses[i].getString((short) 3));
							}
							
							if (responses[i].getString((short) 8) != null)
							{
								Profile.lastRecord.setField(1, responses[i].getString((short) 8));
							}
							
							// Up to five account pairs are copied into entry fields 57/58, 59/60,
							// 75/76, 79/80 and 77/78; a missing status byte becomes 99. Field 69
							// gets the type of the first account present; for example, with only
							// fields 14 and 18 present it takes secondAccountType.
							if (responses[i].getString((short) 12) != null)
							{
								Profile.lastRecord.setField(57, responses[i].getString((short) 12));
								Profile.lastRecord.setField(58, "" + responses[i].getByte((short) 13).byteValue());
								
								if (!typeSet)
								{
									Profile.lastRecord.setField(69, "" + Profile.lastRecord.firstAccountType);
									typeSet = true;
								}
							}
							
							if (responses[i].getString((short) 14) != null)
							{
								Profile.lastRecord.setField(59, responses[i].getString((short) 14));
								Profile.lastRecord.setField(60, "" + (responses[i].getByte((short) 15) != null
									? (int) responses[i].getByte((short) 15).byteValue() : 99));
								
								if (!typeSet)
								{
									Profile.lastRecord.setField(69, "" + Profile.lastRecord.secondAccountType);
									typeSet = true;
								}
							}
							
							if (responses[i].getString((short) 18) != null)
							{
								Profile.lastRecord.setField(75, responses[i].getString((short) 18));
								Profile.lastRecord.setField(76, "" + (responses[i].getByte((short) 19) != null
									? (int) responses[i].getByte((short) 19).byteValue() : 99));
								
								if (!typeSet)
								{
									Profile.lastRecord.setField(69, "" + Profile.lastRecord.thirdAccountType);
									typeSet = true;
								}
							}
							
							if (responses[i].getString((short) 22) != null)
							{
								Profile.lastRecord.setField(79, responses[i].getString((short) 22));
								Profile.lastRecord.setField(80, "" + (responses[i].getByte((short) 23) != null
									? (int) responses[i].getByte((short) 23).byteValue() : 99));
								
								if (!typeSet)
								{
									Profile.lastRecord.setField(69, "" + Profile.lastRecord.fourthAccountType);
									typeSet = true;
								}
							}
							
							if (responses[i].getString((short) 16) != null)
							{
								Profile.lastRecord.setField(77, responses[i].getString((short) 16));
								Profile.lastRecord.setField(78, "" + (responses[i].getByte((short) 17) != null
									? (int) responses[i].getByte((short) 17).byteValue() : 99));
								
								if (!typeSet)
								{
									Profile.lastRecord.setField(69, "" + Profile.lastRecord.fifthAccountType);
								}
							}
							
							// A matched reply to 405, 407 or 413 finishes that request and inserts
							// the record with its second argument true.
							if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0)
								&& (request.getCode() == 405 || request.getCode() == 407 || request.getCode() == 413))
							{
								this.mainScreen.infoMenu.clearItems();
								this.mainScreen.setMenuState(0);
								
								if (request.getCode() == 407)
								{
									this.contactList.remove(this.mainScreen.selectedContact);
								}
								
								if (request.getCode() == 413)
								{
									synchronized (this.mainScreen.contactRequests)
									{
										this.mainScreen.contactRequests.removeElementAt(0);
									}
								}
								
								this.contactList.insert(Profile.lastRecord, true, false);
								
								if (this.contactView.getSelectedIndex() == -1)
								{
									MainCanvas.currentScreen = 10;
								}
								else
								{
									MainCanvas.currentScreen = 6;
									
									// If the open conversation's contact name matches the new
									// record's username, the conversation is pointed at the new
									// record.
									if (this.contactView.getConversation(this.contactView.getSelectedIndex()).getContactName() != null
										&& this.contactView.getConversation(this.contactView.getSelectedIndex()).getContactName()
										.equals(Profile.lastRecord.username))
									{
										this.contactView.getConversation(this.contactView.getSelectedIndex())
											.setContact(Profile.lastRecord);
									}
								}
								
								// Only the local copy is cleared; currentRequest itself is not
								// changed.
								request = null;
								this.responseReady = true;
								this.notify();
								break;
							}
							
							int index;
							
							// An unmatched record replaces any entry that has the same id (field
							// 1).
							if ((index = this.contactList.indexOfId(responses[i].getInt((short) 1).intValue())) != -1)
							{
								this.contactList.remove(this.contactList.getEntry(index));
							}
							
							this.contactList.insert(Profile.lastRecord, false, false);
							break;
						}
					// Code 403 finishes the login sequence: selections are reset and
					// advanceLogin(0) is called.
					case 403:
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.infoMenu.clearItems();
							this.mainScreen.setMenuState(0);
							this.contactList.selectIndex(0);
							this.contactView.setSelectedIndex(-1);
							this.mainScreen.advanceLogin(0);
							
							// On the first login, setting 10 is still -1, so the current mode is
							// saved for later restores.
							if (MainCanvas.readIntSetting(10) == -1)
							{
								MainCanvas.writeIntSetting(10, VersionInfo.connectionMode);
							}
							
							// Turns on keep-alive, so run sends a request after the idle limit.
							this.reconnecting = true;
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 404:
						// Code 404 updates a contact's status by id. Fields 2, 3, 5, 4 and 7 are
						// passed in that order, each as -1 when missing.
						this.contactList.updateStatus(responses[i].getInt((short) 1).intValue(),
							responses[i].getByte((short) 2) != null ? (int) responses[i].getByte((short) 2).byteValue() : -1,
							responses[i].getByte((short) 3) != null ? (int) responses[i].getByte((short) 3).byteValue() : -1,
							responses[i].getByte((short) 5) != null ? (int) responses[i].getByte((short) 5).byteValue() : -1,
							responses[i].getByte((short) 4) != null ? (int) responses[i].getByte((short) 4).byteValue() : -1,
							responses[i].getByte((short) 7) != null ? (int) responses[i].getByte((short) 7).byteValue() : -1);
						break;
					case 412:
						// Code 412 queues a contact request as a pair of strings. Replies to 413
						// and 414 later remove the oldest pair.
						synchronized (this.mainScreen.contactRequests)
						{
							String[] pair = {responses[i].getString((short) 1), responses[i].getString((short) 2)};
							this.mainScreen.contactRequests.addElement(pair);
						}
						
						break;
					case 416:
						{
							this.mainScreen.infoMenu.clearItems();
							// Code 416 is the block list, shown as menu 34.
							this.mainScreen.currentMenu = new Menu(this.mainScreen, 34, "Blocked Users", 29);
							int end;
							
							// the list is separated by ';'
							for (int start = 0; responses[i].getString((short) 2) != null
								&& start < responses[i].getString((short) 2).length(); start = end + 1)
							{
								// Every name, the last one included, must be followed by ';'. For
								// example, "a;b;" yields "a" (start 0, end 1) and "b" (start 2,
								// end 3), then stops at start 4.
								end = responses[i].getString((short) 2).indexOf(";", start);
								this.mainScreen.currentMenu.addItem(-1, responses[i].getString((short) 2).substring(start, end),
									(byte) 1, null, -1);
							}
							
							// An empty or missing list shows a dialog instead of the menu.
							if (this.mainScreen.currentMenu.getItemCount() == 0)
							{
								this.mainScreen.showMessage("Your block list is empty.", MainCanvas.textEntryMode, "Error", 3,
									MainCanvas.currentScreen, 21);
							}
							else
							{
								this.mainScreen.setMenuState(34);
							}
							
							this.responseReady = true;
							this.notify();
							break;
						}
					case 500:
						// Code 500 is an incoming message. For content types other than 2 and 3,
						// the message is added with the sender as both name strings and with the
						// channel, when present.
						if (responses[i].getByte((short) 3).byteValue() != 3 && responses[i].getByte((short) 3).byteValue() != 2)
						{
							this.contactView.addMessage(1,
								responses[i].getInt((short) 5) != null ? responses[i].getInt((short) 5).intValue() : -1,
								responses[i].getString((short) 8), responses[i].getByte((short) 1).byteValue(),
								responses[i].getString((short) 2), responses[i].getString((short) 2),
								responses[i].getByte((short) 3).byteValue(), null, responses[i].getString((short) 11),
								responses[i].getShort((short) 6).shortValue(),
								responses[i].getInt((short) 12) != null ? responses[i].getInt((short) 12).intValue() : -1,
								responses[i].getInt((short) 13) != null ? responses[i].getInt((short) 13).intValue() : -1);
							break;
						}
						
						// Types 2 and 3 are added with no channel name and with field 4 as the
						// target. The kind is 4 when field 9 is present, otherwise 1.
						this.contactView.addMessage(responses[i].getByte((short) 9) != null ? 4 : 1, -1,
							responses[i].getString((short) 8), responses[i].getByte((short) 1).byteValue(), null,
							responses[i].getString((short) 2), responses[i].getByte((short) 3).byteValue(),
							responses[i].getString((short) 4), responses[i].getString((short) 11),
							responses[i].getShort((short) 6).shortValue(),
							responses[i].getInt((short) 12) != null ? responses[i].getInt((short) 12).intValue() : -1,
							responses[i].getInt((short) 13) != null ? responses[i].getInt((short) 13).intValue() : -1);
						break;
					case 502:
						// Code 502 is handled while holding the inbox lock, so the inbox is not
						// changed while another thread reads it.
						synchronized (this.mainScreen.inbox)
						{
							this.mainScreen.handleMessage(responses[i]);
						}
						
						break;
					case 503:
						MainCanvas.statusValue = responses[i].getInt((short) 1);
						break;
					case 701:
						// Code 701 is one room. For a search with a descriptor, rooms are
						// collected for showRoomResults; otherwise they are added to menu 7 as
						// "(field 4/field 3)".
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							if (request.getCode() == 700 && request.getString((short) 3) != null)
							{
								this.mainScreen.roomResults.addElement(responses[i]);
								break;
							}
							
							if (this.mainScreen.currentMenu == null || this.mainScreen.currentMenu.menuId != 7)
							{
								this.mainScreen.currentMenu = new Menu(this.mainScreen, 7, "Chat Rooms", 0);
							}
							
							this.mainScreen.currentMenu.addItem(40, responses[i].getString((short) 1), (byte) 1,
								"(" + responses[i].getInt((short) 4) + "/" + responses[i].getInt((short) 3) + ")", -1);
						}
						
						break;
					case 702:
						// Code 702 ends a room listing, and its field 1 is the page count.
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.infoMenu.clearItems();
							
							if (request.getCode() == 700 && request.getString((short) 3) != null)
							{
								this.mainScreen.showRoomResults();
							}
							else
							{
								if (this.mainScreen.currentMenu == null || this.mainScreen.currentMenu.getItemCount() == 0)
								{
									// No rooms: shows the message, repaints, wakes run and
									// returns, skipping any later replies in the batch.
									this.mainScreen.showMessage("No chat rooms found.", MainCanvas.textEntryMode, "Error", 7,
										MainCanvas.currentScreen, 21);
									((Canvas) this.mainScreen).repaint();
									this.responseReady = true;
									this.notify();
									return;
								}
								
								// For example, page 2 of 3 gives the title "Chat Rooms (2/3)", a
								// blank separator, "Next" and "Previous". Page 1 of 1 adds none of
								// these.
								this.mainScreen.currentMenu.title = "Chat Rooms (" + MainCanvas.roomPage + "/"
									+ responses[i].getByte((short) 1).byteValue() + ")";
								
								if (MainCanvas.roomPage < responses[i].getByte((short) 1).byteValue() || MainCanvas.roomPage > 1)
								{
									this.mainScreen.currentMenu.addItem(-1, null, (byte) 1, null, -1);
								}
								
								if (MainCanvas.roomPage < responses[i].getByte((short) 1).byteValue())
								{
									this.mainScreen.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
								}
								
								if (MainCanvas.roomPage > 1)
								{
									this.mainScreen.currentMenu.addItem(-1, "Previous",
										MainCanvas.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
								}
							}
							
							MainCanvas.currentScreen = 10;
							this.mainScreen.setMenuState(7);
							
							if (responses[i].getString((short) 2) != null)
							{
								this.mainScreen.showMessage(responses[i].getString((short) 2), 43, "Info",
									this.mainScreen.getMenuState(), MainCanvas.currentScreen, 20);
							}
							
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 708:
					case 755:
						{
							// Codes 708 and 755 list a room's users. textEntryMode decides the
							// menu: 39 kick, 105 mute, 40 view profile, 44 emote, 41 private chat,
							// 42 add contact.
							this.mainScreen.infoMenu.clearItems();
							
							if (MainCanvas.textEntryMode == 39)
							{
								this.mainScreen.currentMenu = new Menu(this.mainScreen, 30, "Kick User", 0);
								this.mainScreen.setMenuState(30);
							}
							else if (MainCanvas.textEntryMode == 105)
							{
								this.mainScreen.currentMenu = new Menu(this.mainScreen, 42, "Mute User", 0);
								this.mainScreen.setMenuState(42);
							}
							else if (MainCanvas.textEntryMode == 40 || MainCanvas.textEntryMode == 44)
							{
								if (MainCanvas.textEntryMode == 44)
								{
									this.mainScreen.currentMenu = new Menu(this.mainScreen, 33, "Emote Target", 0);
								}
								else
								{
									this.mainScreen.currentMenu = new Menu(this.mainScreen, 33, "View User's Profile", 0);
								}
								
								this.mainScreen.setMenuState(33);
							}
							else if (MainCanvas.textEntryMode == 41)
							{
								this.mainScreen.currentMenu = new Menu(this.mainScreen, 31, "Private Chat", 0);
								this.mainScreen.setMenuState(31);
							}
							else if (MainCanvas.textEntryMode == 42)
							{
								this.mainScreen.currentMenu = new Menu(this.mainScreen, 35, "Add to Contact List", 0);
								this.mainScreen.setMenuState(35);
							}
							
							// Field 3 holds the admins, field 4 the muted users and field 2 all
							// users. Each list uses ';' after every name.
							Vector admins = new Vector();
							Vector muted = new Vector();
							int start = 0;
							int end;
							
							// the user lists are separated by ';'
							for (; responses[i].getString((short) 3) != null
								&& start < responses[i].getString((short) 3).length(); start = end + 1)
							{
								end = responses[i].getString((short) 3).indexOf(";", start);
								admins.addElement(responses[i].getString((short) 3).substring(start, end));
							}
							
							if (responses[i].getString((short) 4) != null)
							{
								for (start = 0; start < responses[i].getString((short) 4).length(); start = end + 1)
								{
									end = responses[i].getString((short) 4).indexOf(";", start);
									muted.addElement(responses[i].getString((short) 4).substring(start, end));
								}
							}
							
							if (responses[i].getString((short) 2) != null)
							{
								for (start = 0; start < responses[i].getString((short) 2).length(); start = end + 1)
								{
									end = responses[i].getString((short) 2).indexOf(";", start);
									String user = responses[i].getString((short) 2).substring(start, end);
									this.mainScreen.currentMenu.addItem(73, user, (byte) 1, null, 3);
									
									// Muted users are marked; only in mute mode (105) do they get
									// an "(Un-mute)" suffix.
									for (int index = 0; index < muted.size(); index++)
									{
										if (user.equals(muted.elementAt(index).toString()))
										{
											this.mainScreen.currentMenu.setItem(this.mainScreen.currentMenu.getItemCount() - 1,
												73, user, (byte) 1, MainCanvas.textEntryMode == 105 ? "(Un-mute)" : null,
												2, null);
											break;
										}
									}
									
									for (int index = 0; index < admins.size(); index++)
									{
										if (user.equals(admins.elementAt(index).toString()))
										{
											// Admins get an "(Admin)" suffix, which is set after
											// the mute marking.
											this.mainScreen.currentMenu.setItemSuffix(
												this.mainScreen.currentMenu.getItemCount() - 1, "(Admin)");
											break;
										}
									}
								}
							}
							
							// For menu 35, one item or fewer counts as an empty room. Menu 31 adds
							// an "Enter Username" entry and a second entry after the names.
							if (this.mainScreen.getMenuState() == 35 && this.mainScreen.currentMenu.getItemCount() <= 1)
							{
								this.mainScreen.showMessage("The chat room is empty.", MainCanvas.textEntryMode, "Error", 0,
									MainCanvas.currentScreen, 21);
							}
							else if (this.mainScreen.getMenuState() == 31)
							{
								this.mainScreen.currentMenu.addEntry(-1, 0, "Enter Username", (byte) 1, null);
								this.mainScreen.currentMenu.addEntry(-1, 1, null, (byte) 1, null);
							}
							
							this.responseReady = true;
							this.notify();
							break;
						}
					case 750:
						// Code 750 opens a room tab. When it answers a 751 request, the tab has no
						// second string and run is woken; otherwise field 2 is used.
						if (request != null && request.getCode() == 751
							&& (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.infoMenu.clearItems();
							this.contactView.addRoomTab(responses[i].getString((short) 1), null);
							this.responseReady = true;
							this.notify();
						}
						else
						{
							this.contactView.addRoomTab(responses[i].getString((short) 1), responses[i].getString((short) 2));
						}
						
						this.mainScreen.setMenuState(0);
						break;
					case 804:
						// Code 804 keeps the name. A field 2 text asks for confirmation (mode 28);
						// without it, handleConfirm runs at once.
						MainCanvas.pendingName = responses[i].getString((short) 1);
						
						if (responses[i].getString((short) 2) != null)
						{
							MainCanvas.textEntryMode = 28;
							this.mainScreen.confirmMenu = new Menu(this.mainScreen, 22, "Confirm", 0);
							this.mainScreen.confirmMenu.setMessage(responses[i].getString((short) 2));
							this.mainScreen.setMenuState(22);
						}
						else
						{
							this.mainScreen.handleConfirm(MainCanvas.pendingName);
						}
						
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							MainCanvas.currentScreen = 10;
							this.mainScreen.infoMenu.clearItems();
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 906:
						// Code 906 holds the account settings. It is saved as imAccount for
						// sendSettingsQuery, and a setup form for the current network is prefilled
						// from field 15, 18, 21 or 24.
						if (request != null && (responses[i].getTag() == request.getTag() || responses[i].getTag() <= 0))
						{
							this.mainScreen.imAccount = responses[i];
							
							if (this.mainScreen.imNetwork == 85)
							{
								this.mainScreen.activeForm = new FormScreen("MSN Setup", 22, "MSN");
								
								if (responses[i].getString((short) 15) != null)
								{
									this.mainScreen.activeForm.setDefault(responses[i].getString((short) 15), null);
								}
							}
							else if (this.mainScreen.imNetwork == 86)
							{
								this.mainScreen.activeForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
								
								if (responses[i].getString((short) 18) != null)
								{
									this.mainScreen.activeForm.setDefault(responses[i].getString((short) 18), null);
								}
							}
							else if (this.mainScreen.imNetwork == 88)
							{
								this.mainScreen.activeForm = new FormScreen("AIM Setup", 22, "AIM");
								
								if (responses[i].getString((short) 21) != null)
								{
									this.mainScreen.activeForm.setDefault(responses[i].getString((short) 21), null);
								}
							}
							else if (this.mainScreen.imNetwork == 87)
							{
								this.mainScreen.activeForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
								
								if (responses[i].getString((short) 24) != null)
								{
									this.mainScreen.activeForm.setDefault(responses[i].getString((short) 24), null);
								}
							}
							
							MainCanvas.currentScreen = 22;
							this.mainScreen.setMenuState(0);
							this.responseReady = true;
							this.notify();
						}
						
						break;
					case 911:
						{
							// Code 911 is a catalog item. Categories 1 to 5 go into the screen's
							// catalogs, and categories 6 and 8 to 14 into MainCanvas lists.
							int category = responses[i].getInt((short) 1).intValue();
							
							switch (category)
							{
								case 1:
									synchronized (this.mainScreen.firstCatalog)
									{
										this.mainScreen.firstCatalog.addEntry(-1, responses[i].getInt((short) 2).intValue(),
											responses[i].getString((short) 3).toString(), (byte) 1,
											responses[i].getString((short) 4).toString());
									}
									
									break;
								case 2:
									synchronized (this.mainScreen.secondCatalog)
									{
										this.mainScreen.secondCatalog.addEntry(-1, responses[i].getInt((short) 2).intValue(),
											responses[i].getString((short) 3).toString(), (byte) 1,
											responses[i].getString((short) 4).toString());
									}
									
									break;
								case 3:
									synchronized (this.mainScreen.thirdCatalog)
									{
										this.mainScreen.thirdCatalog.addEntry(-1, responses[i].getInt((short) 2).intValue(),
											responses[i].getString((short) 3).toString(), (byte) 1,
											responses[i].getString((short) 4).toString());
									}
									
									break;
								case 4:
									synchronized (this.mainScreen.fourthCatalog)
									{
										this.mainScreen.fourthCatalog.addEntry(-1, responses[i].getInt((short) 2).intValue(),
											responses[i].getString((short) 3).toString(), (byte) 1,
											responses[i].getString((short) 4).toString());
									}
									
									break;
								case 5:
									synchronized (this.mainScreen.fifthCatalog)
									{
										this.mainScreen.fifthCatalog.addEntry(-1, responses[i].getInt((short) 2).intValue(),
											responses[i].getString((short) 3).toString(), (byte) 1,
											responses[i].getString((short) 4).toString());
									}
									
									break;
								default:
									{
										// Categories with no list of their own still build the
										// entry, and then drop it.
										RoomEntry2 entry = new RoomEntry2(-1, responses[i].getString((short) 3).toString(),
											(byte) 1, null, responses[i].getInt((short) 2),
											responses[i].getString((short) 4).toString());
										
										if (category == 9)
										{
											synchronized (MainCanvas.category9)
											{
												MainCanvas.category9.addElement(entry);
											}
										}
										else if (category == 6)
										{
											synchronized (MainCanvas.category6)
											{
												MainCanvas.category6.addElement(entry);
											}
										}
										else if (category == 10)
										{
											synchronized (MainCanvas.category10)
											{
												MainCanvas.category10.addElement(entry);
											}
										}
										else if (category == 11)
										{
											synchronized (MainCanvas.category11)
											{
												MainCanvas.category11.addElement(entry);
											}
										}
										else if (category == 12)
										{
											synchronized (MainCanvas.category12)
											{
												MainCanvas.category12.addElement(entry);
											}
										}
										else if (category == 13)
										{
											synchronized (MainCanvas.category13)
											{
												MainCanvas.category13.addElement(entry);
											}
										}
										else if (category == 14)
										{
											synchronized (MainCanvas.category14)
											{
												MainCanvas.category14.addElement(entry);
											}
										}
										else if (category == 8)
										{
											synchronized (MainCanvas.category8)
											{
												MainCanvas.category8.addElement(entry);
											}
										}
										
										break;
									}
							}
							
							break;
						}
					case 912:
						// Code 912 saves its version to setting 14, which the next login sends,
						// and then stores and reloads the resource bytes.
						MainCanvas.writeIntSetting(14, responses[i].getInt((short) 1).intValue());
						MainCanvas.saveResource(responses[i].getBytes((short) 2));
						MainCanvas.loadResource();
						break;
					case 914:
						// Code 914 delivers an icon. It is stored under the cache lock, and icons
						// are refreshed before run is woken.
						synchronized (PagedIconCache.lock)
						{
							PagedIconCache.put(responses[i].getString((short) 1), responses[i].getString((short) 2),
								responses[i].getString((short) 3), responses[i].getBytes((short) 4));
							this.mainScreen.refreshIcons();
						}
						
						this.responseReady = true;
						this.notify();
						break;
					case 915:
						PagedIconCache.refresh();
						break;
					case 916:
						this.mainScreen.showAlert(responses[i].getString((short) 1), responses[i].getString((short) 2));
						break;
					case 920:
						// Code 920 is a control push: 1 clears the inbox selection and 3 refreshes
						// icons. Other values only repaint.
						switch (responses[i].getInt((short) 1).intValue())
						{
							case 1:
								this.mainScreen.inbox.select(-1);
								break;
							case 3:
								PagedIconCache.refresh();
								break;
							default:
								break;
						}
						
						((Canvas) this.mainScreen).repaint();
						break;
					default:
						break;
				} // end switch(response.getcode())
			} // end for(int i=0;i<responses.length;i++)
		} // end if(responses != null)
		else
		{
			// A null batch while a request is current is shown as a connection error. run is not
			// woken here, and the canvas is repainted below.
			if (request != null)
			{
				this.mainScreen.infoMenu.clearItems();
				this.mainScreen.showMessage(
					"Connection Error. For Help Contact Morgan on how to setup your mobile phone.Unexpected response.",
					MainCanvas.textEntryMode, "Error",
					this.mainScreen.infoMenu.getState(), MainCanvas.currentScreen, 21);
			}
		}
		
		((Canvas) this.mainScreen).repaint();
		// end processing responses
	}
	
	/**
	 * Called when processResponses throws. It shows the error, drops the connection if logged in,
	 * clears the busy state and rebuilds the menus. reconnecting is left unchanged.
	 */
	public void handleDisconnect(String error)
	{
		this.mainScreen.infoMenu.clearItems();
		this.mainScreen.showMessage(
			"Unexpected disconnection. Please reconnect." + error, MainCanvas.textEntryMode,
			"Error", -1, MainCanvas.currentScreen, 21);
			
		if (this.loggedIn)
		{
			if (this.connection != null)
			{
				this.connection.disconnect();
				this.connection = null;
				VersionInfo.connectionMode = MainCanvas.readIntSetting(10);
			}
			
			this.loggedIn = false;
		}
		
		this.mainScreen.resetBusy();
		this.mainScreen.buildMenus();
		((Canvas) this.mainScreen).repaint();
	}
	
	/**
	 * Sends one request per pass and waits for its answer. A tag counter increments every pass,
	 * whatever the outcome.
	 */
	public void run()
	{
		ImageTag[] responses = null;
		long currentTime = 0;
		// Short counter. After 32767 it wraps to negative values, and the modulo below maps it
		// back into tag range.
		short tag = 0;
		
		while (true)
		{
			// start fetching the next message to be transmitted
			// start manipulating the transmission queue
			synchronized (this.pendingRequests)
			{
				if (this.pendingRequests.isEmpty())
				{
					// With an empty queue during keep-alive, a request is made up once the idle
					// time passes 5 s offline or 60 s online. For example, online with the last
					// exchange 61 s ago, code 2 is sent.
					if (this.reconnecting && (System.currentTimeMillis() - currentTime) > (VersionInfo.connectionMode == VersionInfo.MODE_OFFLINE ? 5000 : 60000))
					{
						if (VersionInfo.connectionMode == VersionInfo.MODE_OFFLINE)
						{
							this.currentRequest = null;
						}
						else if (VersionInfo.connectionMode == VersionInfo.MODE_ONLINE)
						{
							this.currentRequest = new ImageTag((short) 2);
							// For tag 0 this gives 1, and 32766 gives 32767; 32767 goes back to 1.
							this.currentRequest.setTag((short) ((tag % 32767) + 1));
						}
					}
					else
					{
						try
						{
							// Checks the queue again after at most one second, so keep-alive
							// timing is within about a second.
							this.pendingRequests.wait(1000);
						}
						catch (Exception e)
						{}
						continue;
					}
				}
				else
				{
					// The request is read and tagged before it leaves the queue, all under the
					// same lock that enqueue uses.
					this.currentRequest = (ImageTag) this.pendingRequests.firstElement();
					this.currentRequest.setTag((short) ((tag % 32767) + 1));
					this.pendingRequests.removeElementAt(0);
				}
			}
			// done manipulating the transmission queue
			this.responseReady = false;
			
			try
			{
				// responseReady was cleared just before this. A failed connect becomes a code 0
				// error reply through the catch below.
				if (this.ensureConnected())
				{
					// start responding to each message that is transmitted
					synchronized (this)
					{
						responses = null;
						
						// Code 999 goes through exchangeWait; every other request goes through
						// exchange.
						if (this.currentRequest != null && this.currentRequest.getCode() == 999)
						{
							responses = this.connection.exchangeWait(this.currentRequest);
						}
						else
						{
							responses = this.connection.exchange(this.currentRequest);
						}
						
						// The idle timer restarts only for real traffic, so 998 and 999 exchanges
						// do not delay the next keep-alive.
						if (this.currentRequest == null || (this.currentRequest.getCode() != 999
							&& this.currentRequest.getCode() != 998))
						{
							currentTime = System.currentTimeMillis();
						}
						
						// Online with no immediate replies: wait releases this monitor, so another
						// thread can deliver the answer through processResponses or
						// signalResponse.
						if (VersionInfo.connectionMode == VersionInfo.MODE_ONLINE && responses == null)
						{
							try
							{
								if (this.currentRequest.getCode() == 400)
								{
									// give the server 90 seconds to reply
									this.wait(90000);
								}
								else
								{
									// give the server 60 seconds to reply
									this.wait(60000);
								}
							}
							catch (Exception e)
							{}
							
							// No answer in time: a 301 reply naming the request code is made up,
							// which logs out if logged in.
							if (!this.responseReady)
							{
								ImageTag response = new ImageTag((short) 301);
								response.addValue(new DataValue((short) 1,
										"Hey reconnect now the server is lost" + this.currentRequest.getCode()));
										
								try
								{
									this.processResponses(new ImageTag[] { response });
								}
								catch (Exception e)
								{
									this.handleDisconnect(e.getMessage());
								}
							}
						}
						else
						{
							try
							{
								this.processResponses(responses);
							}
							catch (Exception e)
							{
								this.handleDisconnect(e.getMessage());
							}
						}
					}
					// end responding to each message that is transmitted
				}
				else
				{
					// Reported through the catch below as a code 0 error for the current request.
					throw new Exception("Connection Error. For Help Contact Morgan on how to setup your mobile phone.");
				}
			}
			catch (Exception e)
			{
				// Any exception becomes a code 0 reply with the message in field 2, so it takes
				// the same error path as a server error.
				ImageTag response = new ImageTag((short) 0);
				response.addValue(new DataValue((short) 2, e.getMessage()));
				
				try
				{
					this.processResponses(new ImageTag[] { response });
				}
				catch (Exception ex)
				{
					this.handleDisconnect(e.getMessage());
				}
			}
			
			// Increments after every pass, including waits that timed out and failures, so each
			// request gets a new tag.
			tag++;
		}
	}

	/**
	 * Sets the statics back to their starting values, repeating the steps of the static
	 * initializer.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.quavovia.Roshan.e");
		credentials = new String[2];
		readStore = null;
		writeStore = null;
		credentialsValid = true;
		credentialsInput = null;
		credentialsBuffer = null;
		credentialsOutput = null;
		lastRecord = null;
		tempRecord = null;
	}

	/**
	 * Clears the static state. credentials becomes null, so loadCredentials or
	 * staticClinitSuperClone must run before sendMessage, sendLogin or a 201 reply reads it.
	 */
	public static void staticSuperCleaningRoutine() {
		credentials = null;
		readStore = null;
		writeStore = null;
		credentialsValid = false;
		credentialsInput = null;
		credentialsBuffer = null;
		credentialsOutput = null;
		lastRecord = null;
		tempRecord = null;
	}
}
