/*
 * A background worker that sends chat protocol requests one at a time and routes the server's
 * replies into the UI. The send methods each build a ProfileRecord with a numeric code and tagged
 * values, then call enqueue, which appends it to a shared Vector and wakes the loop. run takes one
 * request at a time, stamps a sequence number and opens a socket if needed through
 * ensureConnected. It then either handles replies returned at once or waits on its own monitor
 * until processResponses or wakeUp marks the request answered. processResponses updates the
 * canvas, the contact list, the message list and ChatCanvas static state. Sign-in credentials live
 * in the "SignIn" record store and in the static credentials array.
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

import unnamed.ContactGroupList;
import unnamed.ContactTree;
import unnamed.FormView;
import unnamed.IconGrid;
import unnamed.OptionMenu;
import unnamed.ProfileItem;
import unnamed.ProfileRecord;
import unnamed.RoomEntry;
import unnamed.TypedValue;

public class ProtocolThread extends Thread {
  /**
   * Canvas whose menus, dialogs, current screen and command context are changed by nearly every
   * reply handler.
   */
  private ChatCanvas screen;
  private Main app;
  private ContactGroupList contacts;
  /**
   * Pending outgoing ProfileRecords in FIFO order. enqueue appends and run removes element 0, both
   * while holding this Vector's monitor, which is also what run waits on while idle.
   */
  private Vector queue;
  /**
   * Created lazily by ensureConnected. It is set to null after every close, so the next request
   * builds and connects a new one.
   */
  private ServerSettings connection;
  private ContactTree messageList;
  /**
   * Index 0 holds the username and index 1 the password. sendMessage uses index 0 as the sender
   * field, and the 201 challenge handler hashes index 1.
   */
  public static String[] credentials;
  /**
   * The request now in flight, which run sets before sending. processResponses matches reply
   * sequence numbers and codes against it. It is null while an offline session polls.
   */
  private ProfileRecord currentRequest;
  /**
   * run clears this before each send and checks it after its timed wait. A handler that finishes
   * the request sets it, which stops run from inventing a 301 timeout reply.
   */
  private boolean responseReceived;
  /**
   * Set by the 403 handler once login finishes, and cleared on a sign-in error or a 301. While it
   * is false, run never sends idle poll requests.
   */
  private boolean sessionActive;
  /**
   * Set when a 203 login reply arrives. The 301 handler and handleDisconnect close the connection
   * only while this is true.
   */
  private boolean loggedIn;
  /**
   * Record store handles are kept in static fields so the finally blocks can close whatever was
   * opened, even after a failure partway through.
   */
  private static RecordStore readStore;
  private static RecordStore writeStore;
  private static boolean credentialsValid;
  private static DataInputStream reader;
  private static ByteArrayOutputStream buffer;
  private static DataOutputStream writer;
  /**
   * Scratch item built by the 402 handler and then added to the contact list. It is replaced on
   * every 402 packet.
   */
  private static ProfileItem pendingMessage;
  private static ProfileItem selectedItem;
  
  static {
    // Same assignments as staticClinitSuperClone: a fresh two-slot credentials array,
    // credentialsValid true and every other static null.
    CalraRel.classLoaded("com.quavovia.Roshan.a");
    ProtocolThread.credentials = new String[2];
    ProtocolThread.readStore = null;
    ProtocolThread.writeStore = null;
    ProtocolThread.credentialsValid = true;
    ProtocolThread.reader = null;
    ProtocolThread.buffer = null;
    ProtocolThread.writer = null;
    ProtocolThread.pendingMessage = null;
    ProtocolThread.selectedItem = null;
  }
  
  /**
   * Only stores the collaborators and empties the state. No connection is made until run's first
   * iteration calls ensureConnected.
   */
  public ProtocolThread(final ChatCanvas canvas, final Main midlet, final ContactGroupList list, final ContactTree contactTree) {
    this.queue = new Vector();
    this.currentRequest = null;
    this.responseReceived = false;
    this.sessionActive = false;
    this.loggedIn = false;
    this.screen = canvas;
    this.app = midlet;
    this.messageList = contactTree;
    this.contacts = list;
  }
  
  /**
   * Returns false only when a connect attempt fails in the screen-13 branch or the saved-gateway
   * branch. If the two default ports both fail, it instead switches Main to offline and returns
   * true, leaving a new, unconnected ServerSettings. When the state is not online, or the socket
   * is already connected, it returns true without doing anything.
   */
  private boolean ensureConnected() {
    if (this.connection == null) {
      this.connection = new ServerSettings(this);
    }
    if (Main.connectionState == Main.STATE_ONLINE && !this.connection.isConnected()) {
      // On screen 13 the address comes from the static ServerSettings.host and port. On failure
      // the connection is discarded so the next request retries from scratch.
      if (ChatCanvas.currentScreen == 13) {
        try {
          this.connection.connect(new StringBuffer().append("socket://").append(ServerSettings.host).append(":").append(ServerSettings.port).toString());
        }
        catch (Exception e) {
          this.connection.close();
          this.connection = null;
          return false;
        }
      }
      else if (ChatCanvas.readStringSetting(1) == null) {
        // No saved gateway: try the default port first, then the fallback port
        try {
          // Host and port are written to ServerSettings only after connect succeeds. A later code
          // 3 reply then saves the address that actually worked into settings 1 and 2.
          this.connection.connect("socket://gateway.chatly.example:25");
          ServerSettings.host = "gateway.chatly.example";
          ServerSettings.port = "25";
        }
        catch (Exception e) {
          this.connection.close();
          this.connection = null;
          // The failed instance was closed, so the second port is tried on a new ServerSettings.
          this.connection = new ServerSettings(this);
          try {
            this.connection.connect("socket://gateway.chatly.example:9119");
            ServerSettings.host = "gateway.chatly.example";
            ServerSettings.port = "9119";
          }
          catch (Exception ex) {
            this.connection.close();
            // With both ports failing, the offline state makes run skip the online wait path and
            // makes idle polling use the shorter 5-second interval.
            Main.connectionState = Main.STATE_OFFLINE;
            this.connection = new ServerSettings(this);
          }
        }
      }
      else {
        try {
          // Settings 1 and 2 hold the host and port that the code 3 handler saved after an earlier
          // successful connection.
          this.connection.connect(new StringBuffer().append("socket://").append(ChatCanvas.readStringSetting(1)).append(":").append(ChatCanvas.readStringSetting(2)).toString());
        }
        catch (Exception e) {
          this.connection.close();
          this.connection = null;
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * notify wakes run if it is inside its one-second idle wait, so a new request goes out without
   * waiting for that timeout.
   */
  public void enqueue(final ProfileRecord packet) {
    synchronized (this.queue) {
      this.queue.addElement(packet);
      this.queue.notify();
    }
  }
  
  /**
   * Each call starts from a new array, so a failed read leaves both entries null. Any exception
   * makes the result false, whether the store is missing, record 1 is absent or the data is
   * truncated. The store is closed in the finally block either way. Record 1 must hold two UTF
   * strings in the order saveCredentials writes them.
   */
  public static boolean loadCredentials() {
    ProtocolThread.readStore = null;
    ProtocolThread.credentialsValid = true;
    ProtocolThread.credentials = new String[2];
    ProtocolThread.reader = null;
    try {
      ProtocolThread.readStore = CalraRel.openRecordStore("SignIn", false, "com.quavovia.Roshan.a");
      ProtocolThread.reader = new DataInputStream(new ByteArrayInputStream(ProtocolThread.readStore.getRecord(1)));
      ProtocolThread.credentials[0] = ProtocolThread.reader.readUTF();
      ProtocolThread.credentials[1] = ProtocolThread.reader.readUTF();
      ProtocolThread.reader.close();
    }
    catch (Exception e) {
      ProtocolThread.credentialsValid = false;
    }
    finally {
      ChatCanvas.closeStore(ProtocolThread.readStore);
    }
    // A read that fails after the first string leaves index 1 null, and this check turns that into
    // a false result.
    if (ProtocolThread.credentials[0] == null || ProtocolThread.credentials[1] == null) {
      ProtocolThread.credentialsValid = false;
    }
    return ProtocolThread.credentialsValid;
  }
  
  /**
   * The store is deleted first so that the re-created store holds a single record, which MIDP
   * numbers 1, the id loadCredentials reads. A failed delete, as when no store exists yet, is
   * ignored. Any failure while writing makes the method return silently, but the finally block
   * still closes the store.
   */
  public static void saveCredentials(final String username, final String password) {
    ProtocolThread.writeStore = null;
    try {
      CalraRel.deleteRecordStore("SignIn", "com.quavovia.Roshan.a");
    }
    catch (RecordStoreException ex) {}
    try {
      ProtocolThread.writeStore = CalraRel.openRecordStore("SignIn", true, "com.quavovia.Roshan.a");
      ProtocolThread.buffer = new ByteArrayOutputStream();
      ProtocolThread.writer = new DataOutputStream(ProtocolThread.buffer);
      ProtocolThread.writer.writeUTF(username);
      ProtocolThread.writer.writeUTF(password);
      ProtocolThread.writer.close();
      ProtocolThread.writeStore.addRecord(ProtocolThread.buffer.toByteArray(), 0, ProtocolThread.buffer.size());
      ProtocolThread.buffer.close();
    }
    catch (Exception e) {
      return;
    }
    finally {
      ChatCanvas.closeStore(ProtocolThread.writeStore);
    }
  }
  
  /**
   * Code 103 sends five string tags. A code 1 reply persists tags 1 and 2 as the new credentials.
   * A 104 reply refills the registration form from tags 1 to 3 of this same request.
   */
  public void sendRegistration(final String username, final String password, final String mobileNumber, final String region, final String remember) {
    ProfileRecord p = new ProfileRecord((short)103);
    p.addValue(new TypedValue((short)1, username));
    p.addValue(new TypedValue((short)2, password));
    p.addValue(new TypedValue((short)3, mobileNumber));
    p.addValue(new TypedValue((short)4, region));
    p.addValue(new TypedValue((short)5, remember));
    this.enqueue(p);
  }
  
  public void sendCommand(final short code, final String arg) {
    ProfileRecord p = new ProfileRecord(code);
    p.addValue(new TypedValue((short)1, arg));
    this.enqueue(p);
  }
  
  /**
   * Tag 2 is sent only when arg2 is non-null, so receivers can see the packet without it.
   */
  public void sendCommandPair(final short code, final String arg1, final String arg2) {
    ProfileRecord p = new ProfileRecord(code);
    p.addValue(new TypedValue((short)1, arg1));
    if (arg2 != null) {
      p.addValue(new TypedValue((short)2, arg2));
    }
    this.enqueue(p);
  }
  
  /**
   * The caller's code becomes tag 1 of a fixed 504 packet. A success reply opens the URL in reply
   * tag 1, or ChatCanvas.photoUrl when that tag is absent.
   */
  public void sendBinaryCommand(final short code, final byte[] bytes, final short view) {
    ProfileRecord p = new ProfileRecord((short)504);
    p.addValue(new TypedValue((short)1, code));
    p.addValue(new TypedValue((short)2, bytes));
    p.addValue(new TypedValue((short)4, view));
    this.enqueue(p);
  }
  
  /**
   * The byte in tag 1 decides, in the 910 success handler, which ChatCanvas URL field stores the
   * reply. Values 1, 3, 4, 5 and 6 store one, and 2 opens the page in mode 44.
   */
  public void sendStatus(final byte code, final String description) {
    ProfileRecord p = new ProfileRecord((short)910);
    p.addValue(new TypedValue((short)1, code));
    if (description != null) {
      p.addValue(new TypedValue((short)2, description));
    }
    this.enqueue(p);
  }
  
  public void sendHandshake() {
    ProfileRecord p = new ProfileRecord((short)101);
    p.addValue(new TypedValue((short)1, ChatCanvas.screenWidth));
    p.addValue(new TypedValue((short)1, ChatCanvas.screenHeight));
    this.enqueue(p);
  }
  
  /**
   * Code 999 is sent through sendNoWait and does not reset the idle timer. Its code 1 reply
   * forwards the returned bytes together with this packet's tag 2 value.
   */
  public void sendNamedValue(final String key, final int value) {
    ProfileRecord p = new ProfileRecord((short)999);
    p.addValue(new TypedValue((short)1, key));
    p.addValue(new TypedValue((short)2, value));
    this.enqueue(p);
  }
  
  public void sendCommandText(final String command) {
    ProfileRecord p = new ProfileRecord((short)904);
    p.addValue(new TypedValue((short)2, command));
    this.enqueue(p);
  }
  
  /**
   * The boolean is encoded as byte 2 for true and 1 for false.
   */
  public void sendFlag(final String flag, final boolean value) {
    ProfileRecord p = new ProfileRecord((short)417);
    p.addValue(new TypedValue((short)1, flag));
    p.addValue(new TypedValue((short)2, value ? (byte)2 : (byte)1));
    this.enqueue(p);
  }
  
  /**
   * The arguments are swapped on the wire: arg2 goes under tag 1 and arg1 under tag 2.
   */
  public void sendTargetedCommand(final short code, final String arg1, final String arg2) {
    ProfileRecord p = new ProfileRecord(code);
    p.addValue(new TypedValue((short)1, arg2));
    p.addValue(new TypedValue((short)2, arg1));
    this.enqueue(p);
  }
  
  /**
   * A non-null roomName selects code 752 with the room under tag 1. Otherwise code 751 carries the
   * username. A 750 notice reply is matched to this request only for 751.
   */
  public void sendInvite(final String username, final String content, final String roomName) {
    ProfileRecord p = null;
    if (roomName != null) {
      p = new ProfileRecord((short)752);
      p.addValue(new TypedValue((short)1, roomName));
    }
    else {
      p = new ProfileRecord((short)751);
      p.addValue(new TypedValue((short)1, username));
    }
    p.addValue(new TypedValue((short)2, content));
    this.enqueue(p);
  }
  
  /**
   * Credentials are saved and read back. If the read fails, the given pair is kept in memory
   * anyway, so the later 201 challenge can still hash the password from index 1.
   */
  public void sendSignIn(final String username, final String password) {
    ProtocolThread.saveCredentials(username, password);
    if (!ProtocolThread.loadCredentials()) {
      ProtocolThread.credentials[0] = username;
      ProtocolThread.credentials[1] = password;
    }
    ProfileRecord an = new ProfileRecord((short)200);
    an.addValue(new TypedValue((short)1, (short)1));
    an.addValue(new TypedValue((short)2, (byte)2));
    // "major.minor" becomes major * 100 + minor
    int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
    // With Main.version "2.15" this gives 2 * 100 + 15 = 215. "2.5" and "2.05" both give 205. A
    // version with no dot or with a second dot makes parseInt throw.
    an.addValue(new TypedValue((short)3, (short)version));
    an.addValue(new TypedValue((short)5, username));
    an.addValue(new TypedValue((short)7, new StringBuffer().append("J2MEv").append(Main.version).append(".165").toString()));
    // The platform property is read once and cached in ChatCanvas.deviceModel. A model string
    // containing the checked vendor name also sets cameraDisplayMode to 1. If the property is
    // null, tag 8 carries "Unknown".
    if (ChatCanvas.deviceModel == null) {
      try {
        ChatCanvas.deviceModel = System.getProperty("microedition.platform");
      }
      catch (Exception e) {
      }
      if (ChatCanvas.deviceModel != null && ChatCanvas.deviceModel.indexOf("Sony") != -1) {
        ChatCanvas.cameraDisplayMode = 1;
      }
    }
    an.addValue(new TypedValue((short)8, (ChatCanvas.deviceModel != null) ? ChatCanvas.deviceModel : "Unknown"));
    // Setting 13 equal to 1 sends 99 in tag 9. Any other value, including an unset one, sends 1.
    if (ChatCanvas.readIntSetting(13) == 1) {
      an.addValue(new TypedValue((short)9, (byte)99));
    }
    else {
      an.addValue(new TypedValue((short)9, (byte)1));
    }
    an.addValue(new TypedValue((short)11, ChatCanvas.lineHeight));
    // Usable text area: the width minus 6 pixels, and the height below menuBarTop. Tag 14 carries
    // setting 14, which the 912 language handler writes.
    an.addValue(new TypedValue((short)12, ChatCanvas.screenWidth - 6));
    an.addValue(new TypedValue((short)13, ChatCanvas.screenHeight - ChatCanvas.menuBarTop));
    an.addValue(new TypedValue((short)14, ChatCanvas.readIntSetting(14)));
    this.enqueue(an);
  }
  
  /**
   * Type 0 sends a bare code 805 with destination and URI. Any other type sends code 800 plus
   * category and type bytes. A success reply with category 1 opens a confirmation prompt instead
   * of a dialog.
   */
  public void sendTransfer(final String destination, final String uri, final int category, final int type) {
    ProfileRecord p = null;
    if (type == 0) {
      p = new ProfileRecord((short)805);
    }
    else {
      p = new ProfileRecord((short)800);
      p.addValue(new TypedValue((short)4, (byte)category));
      p.addValue(new TypedValue((short)5, (byte)type));
    }
    p.addValue(new TypedValue((short)1, destination));
    p.addValue(new TypedValue((short)2, uri));
    this.enqueue(p);
  }
  
  /**
   * Reuses the record that the 906 handler stored in screen.imProfile and changes its code to 907
   * in place. That stored record is therefore itself altered. The 907 reply handler reads tags 15,
   * 18, 24 and 21 back from it to decide which services are online.
   */
  public void resendProfile() {
    ProfileRecord an = this.screen.imProfile;
    an.code = 907;
    this.enqueue(an);
  }
  
  /**
   * Every code gets arg1 as a byte under tag 1. Only code 206 also sends arg2 and the arg3 flag as
   * 1 or 0.
   */
  public void sendIntPacket(final short code, final int arg1, final int arg2, final boolean arg3) {
    ProfileRecord an = new ProfileRecord(code);
    an.addValue(new TypedValue((short)1, (byte)arg1));
    if (code == 206) {
      an.addValue(new TypedValue((short)2, (byte)arg2));
      an.addValue(new TypedValue((short)3, arg3 ? (byte)1 : (byte)0));
    }
    this.enqueue(an);
  }
  
  /**
   * Clearing currentMenu makes the first 701 reply build a new "Chat Rooms" menu. A type of -1 and
   * null strings are omitted. A non-null keyword makes the 701 and 702 replies go to
   * screen.roomList as search results.
   */
  public void sendRoomQuery(final String name, final int type, final String keyword) {
    this.screen.currentMenu = null;
    ProfileRecord an = new ProfileRecord((short)700);
    if (name != null) {
      an.addValue(new TypedValue((short)1, name));
    }
    if (type != -1) {
      an.addValue(new TypedValue((short)2, (byte)type));
    }
    if (keyword != null) {
      an.addValue(new TypedValue((short)3, keyword));
    }
    this.enqueue(an);
  }
  
  /**
   * A success reply to 413 removes element 0 of screen.pendingRequests, so this is expected to
   * answer the oldest pending request.
   */
  public void sendListUpdate(final String contactId, final boolean isAdd, final boolean isBlock, final int category) {
    ProfileRecord an = new ProfileRecord((short)413);
    an.addValue(new TypedValue((short)1, contactId));
    an.addValue(new TypedValue((short)2, isAdd ? (byte)1 : (byte)0));
    an.addValue(new TypedValue((short)3, category));
    an.addValue(new TypedValue((short)4, isBlock ? (byte)1 : (byte)0));
    this.enqueue(an);
  }
  
  public void sendIdRequest(final int userId) {
    ProfileRecord an = new ProfileRecord((short)7);
    an.addValue(new TypedValue((short)1, userId));
    this.enqueue(an);
  }
  
  public void sendEmpty(final short code) {
    this.enqueue(new ProfileRecord(code));
  }
  
  /**
   * Tag 1 is String.hashCode of the challenge followed by the lower-cased uniqueId. The 201
   * handler passes the password as uniqueId. Example: challenge "7" and password "A" hash "7a" to
   * 55 * 31 + 97 = 1802.
   */
  public void sendHashedRequest(final String uniqueId, final String randomNumber) {
    ProfileRecord an = new ProfileRecord((short)202);
    an.addValue(new TypedValue((short)1, new StringBuffer().append(randomNumber).append(uniqueId.toLowerCase()).toString().hashCode()));
    this.enqueue(an);
  }
  
  public void sendPair(final String arg1, final String arg2) {
    ProfileRecord an = new ProfileRecord((short)900);
    an.addValue(new TypedValue((short)1, arg1));
    an.addValue(new TypedValue((short)2, arg2));
    this.enqueue(an);
  }
  
  /**
   * Type 2 sends ChatCanvas.callerNumber as the sender, which a 203 or 205 reply sets. Other types
   * use the signed-in username. A conversationId of -1 omits tag 5. Bytes, when given, replace the
   * text in tag 8. An error reply reads tags 1, 3, 4 and 5 back from this record.
   */
  public void sendMessage(final short type, final String recipient, final int conversationId, final String content, final byte[] bytes, final short controlCode) {
    ProfileRecord an = new ProfileRecord((short)500);
    an.addValue(new TypedValue((short)1, (byte)type));
    an.addValue(new TypedValue((short)2, (type == 2) ? ChatCanvas.callerNumber : ProtocolThread.credentials[0]));
    an.addValue(new TypedValue((short)3, (byte)1));
    an.addValue(new TypedValue((short)4, recipient));
    if (conversationId != -1) {
      an.addValue(new TypedValue((short)5, conversationId));
    }
    an.addValue(new TypedValue((short)6, controlCode));
    if (bytes == null) {
      an.addValue(new TypedValue((short)8, content));
    }
    else {
      an.addValue(new TypedValue((short)8, bytes));
    }
    this.enqueue(an);
  }
  
  /**
   * Same layout as sendMessage, but it never sends tag 5 and takes the tag 3 recipient type from
   * the caller. An error reply with tag 3 above 1 is filed under the tag 4 name.
   */
  public void sendMessageWithId(final short type, final String recipient, final String content, final int recipientType, final byte[] bytes, final short controlCode) {
    ProfileRecord an = new ProfileRecord((short)500);
    an.addValue(new TypedValue((short)1, (byte)type));
    an.addValue(new TypedValue((short)2, ProtocolThread.credentials[0]));
    an.addValue(new TypedValue((short)3, (byte)recipientType));
    an.addValue(new TypedValue((short)4, recipient));
    an.addValue(new TypedValue((short)6, controlCode));
    if (bytes == null) {
      an.addValue(new TypedValue((short)8, content));
    }
    else {
      an.addValue(new TypedValue((short)8, bytes));
    }
    this.enqueue(an);
  }
  
  public void sendValue(final short code, final int value) {
    ProfileRecord an = new ProfileRecord(code);
    an.addValue(new TypedValue((short)1, value));
    this.enqueue(an);
  }
  
  /**
   * Tag 2 only. A 401 reply whose sequence matches this 408 request adds the contact as selected
   * and returns to screen 10.
   */
  public void sendAddContact(final String username) {
    ProfileRecord an = new ProfileRecord((short)408);
    an.addValue(new TypedValue((short)2, username));
    this.enqueue(an);
  }
  
  /**
   * A success reply removes the group by the name in tag 2, not by its id.
   */
  public void sendRemoveGroup(final String groupName, final int groupId) {
    ProfileRecord an = new ProfileRecord((short)410);
    an.addValue(new TypedValue((short)1, groupId));
    an.addValue(new TypedValue((short)2, groupName));
    this.enqueue(an);
  }
  
  public void sendStatusCode(final int status) {
    ProfileRecord an = new ProfileRecord((short)600);
    an.addValue(new TypedValue((short)1, (byte)status));
    this.enqueue(an);
  }
  
  /**
   * Code 411 moves the selected contact. The success handler writes tag 2 into item field 54
   * before re-adding the contact, so tag 2 is the destination group id.
   */
  public void sendPairInts(final int arg1, final int arg2) {
    ProfileRecord an = new ProfileRecord((short)411);
    an.addValue(new TypedValue((short)1, arg1));
    an.addValue(new TypedValue((short)2, arg2));
    this.enqueue(an);
  }
  
  public void sendClose() {
    ProfileRecord an = new ProfileRecord((short)415);
    an.addValue(new TypedValue((short)1, (byte)2));
    this.enqueue(an);
  }
  
  /**
   * Null strings and a userId of -1 are omitted. The age-visibility byte is sent only together
   * with a birthday. The tags differ from sendGroupDetails: here region is 14, country 16 and
   * occupation 18.
   */
  public void sendUserDetails(final String nickname, final String statusText, final String birthday, final String country, final String region, final String occupation, final String interests, final int userId, final boolean canViewAge) {
    ProfileRecord an = new ProfileRecord((short)405);
    if (userId != -1) {
      an.addValue(new TypedValue((short)2, userId));
    }
    if (nickname != null) {
      an.addValue(new TypedValue((short)3, nickname));
    }
    if (birthday != null) {
      an.addValue(new TypedValue((short)12, birthday));
      an.addValue(new TypedValue((short)24, canViewAge ? (byte)1 : (byte)0));
    }
    if (region != null) {
      an.addValue(new TypedValue((short)14, region));
    }
    if (country != null) {
      an.addValue(new TypedValue((short)16, country));
    }
    if (occupation != null) {
      an.addValue(new TypedValue((short)18, occupation));
    }
    if (interests != null) {
      an.addValue(new TypedValue((short)22, interests));
    }
    if (statusText != null) {
      an.addValue(new TypedValue((short)8, statusText));
    }
    this.enqueue(an);
  }
  
  /**
   * groupId under tag 1 and userId under tag 2 are always sent. In this packet country uses tag
   * 14, occupation 16 and region 18. A matching 402 reply removes screen.selectedContact before
   * adding the new entry.
   */
  public void sendGroupDetails(final String nickname, final String statusText, final String birthday, final String country, final String region, final String occupation, final String interests, final int groupId, final int userId) {
    ProfileRecord an = new ProfileRecord((short)407);
    an.addValue(new TypedValue((short)1, groupId));
    if (nickname != null) {
      an.addValue(new TypedValue((short)3, nickname));
    }
    if (interests != null) {
      an.addValue(new TypedValue((short)22, interests));
    }
    if (statusText != null) {
      an.addValue(new TypedValue((short)8, statusText));
    }
    if (birthday != null) {
      an.addValue(new TypedValue((short)12, birthday));
    }
    if (country != null) {
      an.addValue(new TypedValue((short)14, country));
    }
    if (occupation != null) {
      an.addValue(new TypedValue((short)16, occupation));
    }
    if (region != null) {
      an.addValue(new TypedValue((short)18, region));
    }
    an.addValue(new TypedValue((short)2, userId));
    this.enqueue(an);
  }
  
  /**
   * Lets a caller end run's wait for a reply early. Setting the flag first keeps run from treating
   * the wake-up as a timeout.
   */
  public synchronized void wakeUp() {
    this.responseReceived = true;
    this.notify();
  }
  
  /**
   * Holds this thread's monitor, which run also holds while it sends and waits. Outside callers
   * therefore get in only while run is inside wait() or between requests. Each packet is handled
   * by its code. Most handlers also check the reply's sequence against the in-flight request and
   * then set responseReceived and notify to release run.
   */
  public synchronized void processResponses(final ProfileRecord[] packets) {
    // Local copy of the request. The 402 handler sets it to null, so later packets in the same
    // batch act as if no request were pending.
    ProfileRecord request = this.currentRequest;
    // While a code 300 request is in flight, every reply, including errors, just returns to the
    // login screen.
    if (request != null && request.getCode() == 300) {
      this.app.showLogin();
      return;
    }
    if (packets != null) {
      for (int i = 0; i < packets.length; ++i) {
        switch (packets[i].getCode()) {
          // Error reply with its text in tag 2. run also builds this code when connecting or
          // sending throws. It is ignored when no request is in flight. Otherwise the wait menu is
          // cleared and the reaction depends on which request failed.
          case 0: {
            if (request != null) {
              this.screen.waitMenu.clear();
              switch (request.getCode()) {
                // A failed sign-in drops the socket and restores the connection state saved in
                // setting 10, so the next attempt reconnects the same way.
                case 200: {
                  this.sessionActive = false;
                  if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                    Main.connectionState = ChatCanvas.readIntSetting(10);
                  }
                  this.screen.showDialog(packets[i].getString((short)2), ChatCanvas.nextAction, "Error", this.screen.waitMenu.getTag(), ChatCanvas.currentScreen, 21);
                  this.loggedIn = false;
                  break;
                }
                case 206: {
                  this.screen.showDialog(packets[i].getString((short)2), ChatCanvas.nextAction, "Error", this.screen.waitMenu.getTag(), ChatCanvas.currentScreen, 21);
                  // During connect step 1 a failure still moves the service chain on: 85 to 86 to
                  // 87 to 88 to 89, each step setting the chat flag of the service it leaves and
                  // calling connectNext.
                  if (this.screen.connectStep == 1) {
                    if (this.screen.imService == 85) {
                      ChatCanvas.msnChatEnabled = true;
                      this.screen.imService = 86;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 86) {
                      ChatCanvas.yahooChatEnabled = true;
                      this.screen.imService = 87;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 87) {
                      ChatCanvas.gtalkChatEnabled = true;
                      this.screen.imService = 88;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 88) {
                      ChatCanvas.aimChatEnabled = true;
                      this.screen.imService = 89;
                      this.screen.connectNext();
                    }
                    break;
                  }
                  break;
                }
                case 300: {
                  this.app.showLogin();
                  break;
                }
                case 500: {
                  // Message types 1, 4, 5, 6 and 8 file the error in the message list. It goes by
                  // conversation id when tag 5 was sent, under the tag 4 name when the tag 3
                  // recipient type exceeds 1, and otherwise under the recipient. Types 2 and 9
                  // show a dialog, and any other type is ignored.
                  switch ((short) request.getByte((short)1).byteValue()) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8: {
                      if (request.getInt((short)5) != null) {
                        this.messageList.addMessage(2, request.getInt((short)5).intValue(), packets[i].getString((short)2), request.getByte((short)1).byteValue(), request.getString((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                        break;
                      }
                      if (request.getByte((short)3) != null && request.getByte((short)3).byteValue() > 1) {
                        this.messageList.addMessage(2, -1, packets[i].getString((short)2), request.getByte((short)1).byteValue(), null, "Error", request.getByte((short)3).byteValue(), request.getString((short)4), null, (short)1, -1, -1);
                        break;
                      }
                      this.messageList.addMessage(2, -1, packets[i].getString((short)2), request.getByte((short)1).byteValue(), request.getString((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                      break;
                    }
                    case 2:
                    case 9: {
                      this.screen.showDialog(packets[i].getString((short)2), ChatCanvas.nextAction, "Error", this.screen.waitMenu.getTag(), ChatCanvas.currentScreen, 21);
                      break;
                    }
                    default: {
                      break;
                    }
                  }
                  break;
                }
                case 913: {
                  // The failed lookup is cached with the "not found" sprite for the tag 1 name, so
                  // waiting chat display can continue.
                  synchronized (IconGrid.cache) {
                    IconGrid.addCachedEntry(request.getString((short)1), ChatCanvas.getSprite(41), null, "not found");
                    this.screen.clearPendingChat();
                    break;
                  }
                }
                default: {
                  this.screen.showDialog(packets[i].getString((short)2), ChatCanvas.nextAction, "Error", this.screen.waitMenu.getTag(), ChatCanvas.currentScreen, 21);
                  break;
                }
              }
              // Every error that matches a pending request releases run, whatever the branch above
              // did.
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 1: {
            // Code 998 and 999 replies are accepted without the sequence check, unlike the other
            // success cases below.
            if (request != null && request.getCode() == 998) {
              ChatCanvas.loadState = 1;
              this.responseReceived = true;
              this.notify();
              break;
            }
            if (request != null && request.getCode() == 999) {
              if (packets[i].getBytes((short)2) != null) {
                this.screen.forwardData(packets[i].getBytes((short)2), request.getInt((short)2).intValue(), packets[i].getInt((short)1).intValue());
              }
              else {
                // Without returned bytes, the forward still happens, with null data and -1 in
                // place of the reply's tag 1 value.
                this.screen.forwardData((byte[])null, request.getInt((short)2).intValue(), -1);
              }
              this.responseReceived = true;
              this.notify();
              break;
            }
            // A reply counts as the answer to the request when its sequence equals the request's
            // sequence, or when it is 0 or negative. Example: request sequence 12 accepts reply
            // sequences 12, 0 and -3, but not 13.
            if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
              this.screen.waitMenu.clear();
              switch (request.getCode()) {
                case 103: {
                  // Registration succeeded: the username and password from the request become the
                  // stored credentials before the success dialog appears.
                  ProtocolThread.saveCredentials(request.getString((short)1), request.getString((short)2));
                  ProtocolThread.loadCredentials();
                  this.screen.showDialog(packets[i].getString((short)1), 12, "Success", 0, 15, 20);
                  break;
                }
                case 204: {
                  ChatCanvas.activated = true;
                  this.screen.showDialog(packets[i].getString((short)1), 18, "Success", 0, 10, 20);
                  break;
                }
                case 205: {
                  this.screen.setCommandContext(0);
                  ChatCanvas.currentScreen = 41;
                  ChatCanvas.callerNumber = request.getString((short)1);
                  break;
                }
                case 206: {
                  // Same service chain as the error case: in connect step 1 each success moves on
                  // to the next service. Outside step 1 the chat flag for the current service is
                  // set and the screen returns to 10.
                  if (this.screen.connectStep == 1) {
                    if (this.screen.imService == 85) {
                      ChatCanvas.msnChatEnabled = true;
                      this.screen.imService = 86;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 86) {
                      ChatCanvas.yahooChatEnabled = true;
                      this.screen.imService = 87;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 87) {
                      ChatCanvas.gtalkChatEnabled = true;
                      this.screen.imService = 88;
                      this.screen.connectNext();
                    }
                    else if (this.screen.imService == 88) {
                      ChatCanvas.aimChatEnabled = true;
                      this.screen.imService = 89;
                      this.screen.connectNext();
                    }
                    break;
                  }
                  ChatCanvas.currentScreen = 10;
                  this.screen.setCommandContext(0);
                  if (this.screen.imService == 85) {
                    ChatCanvas.msnChatEnabled = true;
                  }
                  else if (this.screen.imService == 86) {
                    ChatCanvas.yahooChatEnabled = true;
                  }
                  else if (this.screen.imService == 87) {
                    ChatCanvas.gtalkChatEnabled = true;
                  }
                  else if (this.screen.imService == 88) {
                    ChatCanvas.aimChatEnabled = true;
                  }
                  break;
                }
                case 302: {
                  ChatCanvas.currentScreen = 10;
                  this.screen.setCommandContext(24);
                  this.screen.buildImMenu();
                  break;
                }
                case 405: {
                  this.screen.setCommandContext(0);
                  ChatCanvas.currentScreen = 10;
                  break;
                }
                case 406:
                case 409:
                case 410:
                case 413:
                case 414: {
                  // 406 and 409 remove the selected contact or group, 410 removes a group by the
                  // name sent in tag 2, and 413 and 414 drop the oldest pending request. All of
                  // them return to screen 10.
                  if (request.getCode() == 406) {
                    this.contacts.removeItem(this.screen.selectedContact);
                  }
                  else if (request.getCode() == 409) {
                    this.contacts.removeItem(this.screen.selectedGroup);
                  }
                  else if (request.getCode() == 410) {
                    this.contacts.removeGroup(request.getString((short)2));
                  }
                  else if (request.getCode() == 413 || request.getCode() == 414) {
                    synchronized (this.screen.pendingRequests) {
                      this.screen.pendingRequests.removeElementAt(0);
                    }
                  }
                  ChatCanvas.currentScreen = 10;
                  this.screen.setCommandContext(0);
                  break;
                }
                case 411: {
                  // If the contact is removed, it is re-added with field 54 set to the destination
                  // id. Example: request tag 2 = 7 makes field 54 "7". If removal fails, the group
                  // from tag 1 is selected instead.
                  ProtocolThread.selectedItem = this.screen.selectedContact;
                  if (this.contacts.removeItem(this.screen.selectedContact)) {
                    ProtocolThread.selectedItem.setField(54, new StringBuffer().append(request.getInt((short)2).intValue()).toString());
                    this.contacts.addItem(ProtocolThread.selectedItem, true, false);
                  }
                  else {
                    this.contacts.setSelected(this.contacts.indexOfGroup(request.getInt((short)1).intValue()));
                  }
                  this.screen.setCommandContext(0);
                  break;
                }
                case 417:
                case 703:
                case 705:
                case 706:
                case 709:
                case 710:
                case 752: {
                  this.screen.setCommandContext(0);
                  // Only 703 and 705 go on to open the room named in request tag 1. The others
                  // just reset the command context. The screen is forced to 10 unless it is
                  // already 10 or 6.
                  if (request.getCode() != 703 && request.getCode() != 705) {
                    break;
                  }
                  if (ChatCanvas.currentScreen != 10 && ChatCanvas.currentScreen != 6) {
                    ChatCanvas.currentScreen = 10;
                  }
                  this.screen.showChatRoom(request.getString((short)1));
                  break;
                }
                case 500: {
                  // Types 2 and 9 show sent dialogs, and control codes 2 and 5 log "Photo Sent!".
                  // Any other sent message returns right after notify, which skips the rest of the
                  // batch and the closing repaint.
                  if ((short) request.getByte((short)1).byteValue() == 2) {
                    this.screen.showDialog("Your SMS has been sent.", 43, "Sending SMS...", 0, ChatCanvas.currentScreen, 20);
                    break;
                  }
                  if ((short) request.getByte((short)1).byteValue() == 9) {
                    this.screen.showDialog(packets[i].getString((short)1), 43, "Send Mail", 0, ChatCanvas.currentScreen, 20);
                    break;
                  }
                  if (request.getShort((short)6) != null && (request.getShort((short)6).shortValue() == 2 || request.getShort((short)6).shortValue() == 5)) {
                    this.messageList.addMessage(2, (request.getInt((short)5) != null) ? request.getInt((short)5).intValue() : -1, "Photo Sent!", request.getByte((short)1).byteValue(), (request.getString((short)4) != null) ? request.getString((short)4).toString() : null, "Info", request.getByte((short)3).byteValue(), request.getString((short)4), null, (short)1, -1, -1);
                    break;
                  }
                  this.responseReceived = true;
                  this.notify();
                  return;
                }
                case 504: {
                  if (packets[i].getString((short)1) != null) {
                    this.screen.openChat(packets[i].getString((short)1), null, 48);
                    break;
                  }
                  this.screen.openChat(ChatCanvas.photoUrl, null, 48);
                  break;
                }
                case 600: {
                  ChatCanvas.currentScreen = 10;
                  this.screen.setCommandContext(this.screen.waitMenu.getTag());
                  break;
                }
                case 704:
                case 753: {
                  this.screen.setCommandContext(0);
                  this.messageList.reset();
                  break;
                }
                case 800: {
                  // Category 1 stores the request's tags 1 and 2 for the follow-up action 29 and
                  // asks for confirmation with the reply text. Other categories show a success
                  // dialog.
                  if (request.getByte((short)4).byteValue() == 1) {
                    ChatCanvas.smsText = request.getString((short)1);
                    ChatCanvas.callbackNumber = request.getString((short)2);
                    ChatCanvas.nextAction = 29;
                    this.screen.confirmMenu = new OptionMenu(this.screen, 22, "Confirm", 0);
                    this.screen.confirmMenu.setText(packets[i].getString((short)1));
                    this.screen.setCommandContext(22);
                    break;
                  }
                  this.screen.showDialog(packets[i].getString((short)1), 16, "Success", 0, 10, 20);
                  break;
                }
                case 805: {
                  this.screen.showDialog(packets[i].getString((short)1), 43, "Info", 0, ChatCanvas.currentScreen, 20);
                  break;
                }
                case 900: {
                  this.screen.showDialog(packets[i].getString((short)1), 16, "Success", 0, 10, 20);
                  break;
                }
                case 904: {
                  this.screen.setCommandContext(0);
                  ChatCanvas.currentScreen = 15;
                  break;
                }
                case 907: {
                  // In connect step 3 the reply clears the online flag of the current service and
                  // moves to step 4. Otherwise each service whose account tag is present in the
                  // resent profile is marked online. Login step 0 then advances the login to stage
                  // 3.
                  if (this.screen.connectStep == 3) {
                    if (this.screen.imService == 85) {
                      ChatCanvas.msnOnline = false;
                    }
                    if (this.screen.imService == 86) {
                      ChatCanvas.yahooOnline = false;
                    }
                    if (this.screen.imService == 87) {
                      ChatCanvas.gtalkOnline = false;
                    }
                    if (this.screen.imService == 88) {
                      ChatCanvas.aimOnline = false;
                    }
                    this.screen.connectStep = 4;
                    this.screen.buildImMenu();
                    break;
                  }
                  if (request.getString((short)15) != null) {
                    ChatCanvas.msnOnline = true;
                  }
                  if (request.getString((short)18) != null) {
                    ChatCanvas.yahooOnline = true;
                  }
                  if (request.getString((short)24) != null) {
                    ChatCanvas.gtalkOnline = true;
                  }
                  if (request.getString((short)21) != null) {
                    ChatCanvas.aimOnline = true;
                  }
                  if (this.screen.connectStep == 0) {
                    this.screen.advanceLogin(3);
                    break;
                  }
                  this.screen.connectStep = 4;
                  ChatCanvas.currentScreen = 10;
                  this.screen.buildImMenu();
                  break;
                }
                case 910: {
                  // The byte that sendStatus placed in tag 1 picks which ChatCanvas URL stores the
                  // reply string. Value 2 stores nothing and opens the string in mode 44. Every
                  // other value opens it in mode 48.
                  switch (this.currentRequest.getField((short)1).getByte()) {
                    case 1: {
                      ChatCanvas.photoUrl = packets[i].getString((short)1);
                      break;
                    }
                    case 3: {
                      ChatCanvas.profileUrl = packets[i].getString((short)1);
                      break;
                    }
                    case 4: {
                      ChatCanvas.accountUrl = packets[i].getString((short)1);
                      break;
                    }
                    case 5: {
                      ChatCanvas.communityUrl = packets[i].getString((short)1);
                      break;
                    }
                    case 6: {
                      ChatCanvas.mediaUrl = packets[i].getString((short)1);
                      break;
                    }
                    default: {
                      break;
                    }
                  }
                  this.screen.openChat(packets[i].getString((short)1), null, (this.currentRequest.getField((short)1).getByte().byteValue() == 2) ? 44 : 48);
                  break;
                }
                default: {
                  break;
                }
              }
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 3: {
            // The connection check succeeded on screen 42 or 13. The state, host and port are
            // saved to settings 10, 1 and 2. The socket is then closed, so the next request
            // reconnects through the saved-gateway branch of ensureConnected.
            if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
              if (ChatCanvas.currentScreen == 42 || ChatCanvas.currentScreen == 13) {
                // Remember the gateway that worked
                this.screen.waitMenu.clear();
                this.screen.setCommandContext(0);
                ChatCanvas.saveIntSetting(10, Main.connectionState);
                ChatCanvas.saveStringSetting(1, ServerSettings.host);
                ChatCanvas.saveStringSetting(2, ServerSettings.port);
                if (ChatCanvas.hasSavedLogin) {
                  ChatCanvas.currentScreen = 15;
                }
                else {
                  ChatCanvas.currentScreen = 43;
                }
                this.connection.close();
                this.connection = null;
              }
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 5: {
            // Stored for later use. This packet neither completes a request nor wakes run.
            ChatCanvas.pendingPage = packets[i].getString((short)2);
            ChatCanvas.pendingPageMode = packets[i].getByte((short)3);
            break;
          }
          case 6: {
            if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
              this.screen.waitMenu.clear();
              // The request's int tag 1 selects the form: 1 search, 2 create, 4 or 34 call, 5
              // help. Any other value builds no form but still releases run.
              if (request.getInt((short)1).intValue() == 1) {
                this.screen.inputForm = new FormView("Search Room", 35, packets[i].getString((short)1));
                ChatCanvas.currentScreen = 35;
              }
              else if (request.getInt((short)1).intValue() == 2) {
                this.screen.inputForm = new FormView("Create Room", 12, packets[i].getString((short)1));
                ChatCanvas.currentScreen = 12;
              }
              else if (request.getInt((short)1).intValue() != 4 && request.getInt((short)1).intValue() != 34) {
                if (request.getInt((short)1).intValue() == 5) {
                  this.screen.inputForm = new FormView("Registration Help?", 36, packets[i].getString((short)1));
                  ChatCanvas.currentScreen = 36;
                }
              }
              else {
                this.screen.inputForm = new FormView("Make Call", 18, packets[i].getString((short)1));
                ChatCanvas.currentScreen = 18;
              }
              this.screen.setCommandContext(0);
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 102: {
            ChatCanvas.currentScreen = 30;
            // The reply itself is kept as the registration template. A later 104 reply adds tags
            // to it, so that reply depends on this one having arrived first.
            FormView.registrationPacket = packets[i];
            this.screen.currentForm = new FormView("Registration", 30, null);
            this.screen.setCommandContext(0);
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 104: {
            this.screen.waitMenu.clear();
            // Registration was rejected. Tags 2 and 3 of the reply are added to the stored
            // template, and the form is rebuilt with the user's earlier entries from the 103
            // request, or with empty strings when no request is in flight.
            FormView.registrationPacket.addValue(new TypedValue((short)2, packets[i].getString((short)2)));
            FormView.registrationPacket.addValue(new TypedValue((short)3, packets[i].getBytes((short)3)));
            this.screen.currentForm = new FormView("Registration", 30, null);
            this.screen.currentForm.setFieldValue("Username", (this.currentRequest == null) ? "" : this.currentRequest.getString((short)1));
            this.screen.currentForm.setFieldValue("Password", (this.currentRequest == null) ? "" : this.currentRequest.getString((short)2));
            this.screen.currentForm.setFieldValue("Mobile Number", (this.currentRequest == null) ? "" : this.currentRequest.getString((short)3));
            this.screen.showDialog(packets[i].getString((short)1), ChatCanvas.nextAction, "Error", 0, 30, 21);
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 201: {
            if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
              // Tag 2 is the session id and tag 1 the challenge. The hashed answer is queued as
              // request 202, and notify lets run send it next.
              ServerSettings.sessionId = packets[i].getString((short)2);
              this.screen.waitMenu.setMessage("Logging in...");
              // Answer the login challenge with the hashed password
              this.sendHashedRequest(ProtocolThread.credentials[1], packets[i].getString((short)1));
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 203: {
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            // Each service byte works the same way: 0 means offline, any other value online, and 2
            // also means chat enabled. Example: 1 gives online without chat. Every roster vector
            // is emptied here because the server sends it again after the code 400 request below.
            this.loggedIn = true;
            ChatCanvas.callerNumber = packets[i].getString((short)1);
            ChatCanvas.activated = (packets[i].getByte((short)2).byteValue() != 0);
            ChatCanvas.msnOnline = (packets[i].getByte((short)6).byteValue() != 0);
            ChatCanvas.msnChatEnabled = (packets[i].getByte((short)6).byteValue() == 2);
            ChatCanvas.gtalkOnline = (packets[i].getByte((short)17).byteValue() != 0);
            ChatCanvas.gtalkChatEnabled = (packets[i].getByte((short)17).byteValue() == 2);
            ChatCanvas.yahooOnline = (packets[i].getByte((short)8).byteValue() != 0);
            ChatCanvas.yahooChatEnabled = (packets[i].getByte((short)8).byteValue() == 2);
            ChatCanvas.aimOnline = (packets[i].getByte((short)7).byteValue() != 0);
            ChatCanvas.aimChatEnabled = (packets[i].getByte((short)7).byteValue() == 2);
            ChatCanvas.lastInfo = packets[i].getString((short)11);
            ChatCanvas.lastSummary = packets[i].getString((short)12);
            ChatCanvas.mailUrl = packets[i].getString((short)13);
            if (ChatCanvas.mailUrl != null) {
              // The counter is read only when a mail URL came with the reply.
              ChatCanvas.spareCounter = packets[i].getInt((short)14);
            }
            if (packets[i].getByte((short)18) != null) {
              ChatCanvas.callThroughAvailable = (packets[i].getByte((short)18).byteValue() == 1);
            }
            this.screen.contactGroups.clear();
            ChatCanvas.roomMembers.removeAllElements();
            ChatCanvas.extraRooms.removeAllElements();
            ChatCanvas.mig33Entries.removeAllElements();
            ChatCanvas.msnEntries.removeAllElements();
            ChatCanvas.otherImEntries.removeAllElements();
            ChatCanvas.yahooEntries.removeAllElements();
            ChatCanvas.gtalkEntries.removeAllElements();
            ChatCanvas.pendingInvites.removeAllElements();
            ChatCanvas.amountLabel = new StringBuffer().append("Amount (").append(ChatCanvas.lastInfo).append(")").toString();
            if (packets[i].getString((short)3) != null) {
              // Announcement mode 1 treats tag 3 as text. Any other mode treats it as a URL.
              ChatCanvas.announcementMode = packets[i].getByte((short)4);
              if (ChatCanvas.announcementMode == 1) {
                ChatCanvas.announcementText = packets[i].getString((short)3);
              }
              else {
                ChatCanvas.announcementUrl = packets[i].getString((short)3);
              }
            }
            // A changed emoticon size is saved to setting 12, and the icon layout and stores are
            // rebuilt for it.
            if (packets[i].getInt((short)16) != null && ChatCanvas.emoticonSize != packets[i].getInt((short)16).intValue()) {
              ChatCanvas.emoticonSize = packets[i].getInt((short)16);
              ChatCanvas.saveIntSetting(12, ChatCanvas.emoticonSize);
              IconGrid.recalc();
              IconGrid.cleanStores();
            }
            this.screen.waitMenu.setMessage("<<>>Alexchatly<<>>");
            this.sendEmpty((short)400);
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 207: {
            // Tag 2 equal to 1 enables chat for the service coded in tag 1 (2, 4, 6 or 3).
            // Otherwise, if that service's chat was enabled, an error menu shows tag 3, the
            // service is marked offline in the contact list and chat is disabled. Example: tag 1 =
            // 4 marks service index 2 offline.
            if (packets[i].getByte((short)2).byteValue() == 1) {
              if (packets[i].getByte((short)1).byteValue() == 2) {
                ChatCanvas.msnChatEnabled = true;
              }
              else if (packets[i].getByte((short)1).byteValue() == 4) {
                ChatCanvas.yahooChatEnabled = true;
              }
              else if (packets[i].getByte((short)1).byteValue() == 6) {
                ChatCanvas.gtalkChatEnabled = true;
              }
              else if (packets[i].getByte((short)1).byteValue() == 3) {
                ChatCanvas.aimChatEnabled = true;
              }
              break;
            }
            if (ChatCanvas.msnChatEnabled && packets[i].getByte((short)1).byteValue() == 2) {
              this.screen.errorMenu = new OptionMenu(this.screen, 21, "MSN", 0);
              this.contacts.setServiceOnline(1, false);
              ChatCanvas.msnChatEnabled = false;
            }
            else if (ChatCanvas.yahooChatEnabled && packets[i].getByte((short)1).byteValue() == 4) {
              this.screen.errorMenu = new OptionMenu(this.screen, 21, "Yahoo!", 0);
              this.contacts.setServiceOnline(2, false);
              ChatCanvas.yahooChatEnabled = false;
            }
            else if (ChatCanvas.gtalkChatEnabled && packets[i].getByte((short)1).byteValue() == 6) {
              this.screen.errorMenu = new OptionMenu(this.screen, 21, "Google Talk", 0);
              this.contacts.setServiceOnline(4, false);
              ChatCanvas.gtalkChatEnabled = false;
            }
            else if (ChatCanvas.aimChatEnabled && packets[i].getByte((short)1).byteValue() == 3) {
              this.screen.errorMenu = new OptionMenu(this.screen, 21, "AIM", 0);
              this.contacts.setServiceOnline(3, false);
              ChatCanvas.aimChatEnabled = false;
            }
            else {
              break;
            }
            this.screen.errorMenu.setMessage(packets[i].getString((short)3));
            this.screen.setCommandContext(21);
            break;
          }
          case 301: {
            // A server logout, which run also builds when a reply times out. The connection is
            // torn down only while logged in. run is released in every case.
            if (this.loggedIn) {
              this.sessionActive = false;
              this.screen.waitMenu.clear();
              if (this.connection != null) {
                this.connection.close();
                this.connection = null;
                Main.connectionState = ChatCanvas.readIntSetting(10);
              }
              this.loggedIn = false;
              this.screen.showDialog(packets[i].getString((short)1), ChatCanvas.nextAction, "Error", -1, ChatCanvas.currentScreen, 21);
              this.screen.display.setCurrent(this.screen);
              this.screen.buildMenus();
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 401: {
            final ProfileItem profile = new ProfileItem(packets[i].getString((short)2), packets[i].getInt((short)1).intValue(), false, 0);
            // A contact that does not match the request is added as selected. A match to anything
            // but 408 adds it only if indexOfItem finds no entry with that width. A match to 408
            // completes the add request.
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              this.contacts.addItem(profile, true, false);
            }
            else if (request == null || request.getCode() != 408) {
              if (this.contacts.indexOfItem(profile.width) == -1) {
                this.contacts.addItem(profile, false, false);
              }
            }
            else {
              ChatCanvas.currentScreen = 10;
              this.screen.setCommandContext(0);
              this.screen.waitMenu.clear();
              this.contacts.addItem(profile, true, false);
              this.responseReceived = true;
              this.notify();
            }
            break;
          }
          case 402: {
            // Tags from the group packet are copied into item fields in pairs: (12,13), (14,15),
            // (18,19), (22,23) and (16,17). A missing status byte becomes 99, and field 53 holds
            // the group id from tag 1.
            pendingMessage = new ProfileItem(null, 99, -1, 0);
            ProtocolThread.pendingMessage.setField(53, new StringBuffer().append(packets[i].getInt((short)1)).toString());
            if (packets[i].getInt((short)2) != null) {
              ProtocolThread.pendingMessage.setField(54, new StringBuffer().append(packets[i].getInt((short)2)).toString());
            }
            if (packets[i].getString((short)3) != null) {
              ProtocolThread.pendingMessage.setField(4, packets[i].getString((short)3));
            }
            if (packets[i].getString((short)8) != null) {
              ProtocolThread.pendingMessage.setField(1, packets[i].getString((short)8));
            }
            // The first service present supplies field 69
            boolean flag = false;
            if (packets[i].getString((short)12) != null) {
              ProtocolThread.pendingMessage.setField(57, packets[i].getString((short)12));
              ProtocolThread.pendingMessage.setField(58, new StringBuffer().append(packets[i].getByte((short)13).byteValue()).toString());
              if (!flag) {
                ProtocolThread.pendingMessage.setField(69, new StringBuffer().append(ProtocolThread.pendingMessage.align).toString());
                flag = true;
              }
            }
            if (packets[i].getString((short)14) != null) {
              ProtocolThread.pendingMessage.setField(59, packets[i].getString((short)14));
              ProtocolThread.pendingMessage.setField(60, new StringBuffer().append((packets[i].getByte((short)15) != null) ? (int) packets[i].getByte((short)15).byteValue() : 99).toString());
              if (!flag) {
                ProtocolThread.pendingMessage.setField(69, new StringBuffer().append(ProtocolThread.pendingMessage.fontSize).toString());
                flag = true;
              }
            }
            if (packets[i].getString((short)18) != null) {
              ProtocolThread.pendingMessage.setField(75, packets[i].getString((short)18));
              ProtocolThread.pendingMessage.setField(76, new StringBuffer().append((packets[i].getByte((short)19) != null) ? (int) packets[i].getByte((short)19).byteValue() : 99).toString());
              if (!flag) {
                ProtocolThread.pendingMessage.setField(69, new StringBuffer().append(ProtocolThread.pendingMessage.fontStyle).toString());
                flag = true;
              }
            }
            if (packets[i].getString((short)22) != null) {
              ProtocolThread.pendingMessage.setField(79, packets[i].getString((short)22));
              ProtocolThread.pendingMessage.setField(80, new StringBuffer().append((packets[i].getByte((short)23) != null) ? (int) packets[i].getByte((short)23).byteValue() : 99).toString());
              if (!flag) {
                ProtocolThread.pendingMessage.setField(69, new StringBuffer().append(ProtocolThread.pendingMessage.layout).toString());
                flag = true;
              }
            }
            if (packets[i].getString((short)16) != null) {
              ProtocolThread.pendingMessage.setField(77, packets[i].getString((short)16));
              ProtocolThread.pendingMessage.setField(78, new StringBuffer().append((packets[i].getByte((short)17) != null) ? (int) packets[i].getByte((short)17).byteValue() : 99).toString());
              if (!flag) {
                ProtocolThread.pendingMessage.setField(69, new StringBuffer().append(ProtocolThread.pendingMessage.anchor).toString());
              }
            }
            // An unrequested entry replaces any existing entry with the same group id and is added
            // unselected. A reply matching 405, 407 or 413 completes that request and adds the
            // entry as selected.
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0) || (request.getCode() != 405 && request.getCode() != 407 && request.getCode() != 413)) {
              int contactIdx = -1;
              if ((contactIdx = this.contacts.indexOfGroup(packets[i].getInt((short)1).intValue())) != -1) {
                this.contacts.removeItem(this.contacts.getItem(contactIdx));
              }
              this.contacts.addItem(ProtocolThread.pendingMessage, false, false);
              break;
            }
            this.screen.waitMenu.clear();
            this.screen.setCommandContext(0);
            if (request.getCode() == 407) {
              this.contacts.removeItem(this.screen.selectedContact);
            }
            if (request.getCode() == 413) {
              synchronized (this.screen.pendingRequests) {
                this.screen.pendingRequests.removeElementAt(0);
              }
            }
            this.contacts.addItem(ProtocolThread.pendingMessage, true, false);
            // With no message selected the screen returns to 10. Otherwise the chat screen 6
            // stays, and the open item's profile is refreshed when its hint matches the new entry.
            if (this.messageList.getSelected() == -1) {
              ChatCanvas.currentScreen = 10;
            }
            else {
              ChatCanvas.currentScreen = 6;
              if (this.messageList.getItem(this.messageList.getSelected()).getHint() != null && this.messageList.getItem(this.messageList.getSelected()).getHint().equals(ProtocolThread.pendingMessage.hint)) {
                this.messageList.getItem(this.messageList.getSelected()).setProfile(ProtocolThread.pendingMessage);
              }
            }
            // Clearing the local copy keeps later packets in this batch from completing the same
            // request a second time.
            request = null;
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 403: {
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            // Login is complete: the first contact is selected and the message selection cleared.
            // Setting 10 gets the connection state only if it has never been saved (-1).
            // sessionActive then turns on idle polling in run.
            this.screen.waitMenu.clear();
            this.screen.setCommandContext(0);
            this.contacts.setSelected(0);
            this.messageList.select(-1);
            this.screen.advanceLogin(0);
            if (ChatCanvas.readIntSetting(10) == -1) {
              ChatCanvas.saveIntSetting(10, Main.connectionState);
            }
            this.sessionActive = true;
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 404: {
            // The argument order is tag 2, tag 3, tag 5, tag 4, tag 7. Each missing byte is passed
            // as -1.
            this.contacts.updatePresence(packets[i].getInt((short)1).intValue(),
                (packets[i].getByte((short)2) != null) ? (int) packets[i].getByte((short)2).byteValue() : -1,
                (packets[i].getByte((short)3) != null) ? (int) packets[i].getByte((short)3).byteValue() : -1,
                (packets[i].getByte((short)5) != null) ? (int) packets[i].getByte((short)5).byteValue() : -1,
                (packets[i].getByte((short)4) != null) ? (int) packets[i].getByte((short)4).byteValue() : -1,
                (packets[i].getByte((short)7) != null) ? (int) packets[i].getByte((short)7).byteValue() : -1);
            break;
          }
          case 412: {
            synchronized (this.screen.pendingRequests) {
              // Each row is a two-string array: the reply's tag 1 and tag 2. A 413 or 414 success
              // later removes it from the front.
              final String[] row = { packets[i].getString((short)1), packets[i].getString((short)2) };
              this.screen.pendingRequests.addElement(row);
              break;
            }
          }
          case 416: {
            this.screen.waitMenu.clear();
            this.screen.currentMenu = new OptionMenu(this.screen, 34, "Blocked Users", 29);
            int idx;
            // Entries are separated by ';'
            for (int start = 0; packets[i].getString((short)2) != null && start < packets[i].getString((short)2).length(); start = idx + 1) {
              idx = packets[i].getString((short)2).indexOf(";", start);
              this.screen.currentMenu.addItem(-1, packets[i].getString((short)2).substring(start, idx), (byte)1, null, -1);
            }
            // A null or empty list leaves the menu empty and shows a dialog instead.
            if (this.screen.currentMenu.size() == 0) {
              this.screen.showDialog("Your block list is empty.", ChatCanvas.nextAction, "Error", 3, ChatCanvas.currentScreen, 21);
            }
            else {
              this.screen.setCommandContext(34);
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 500: {
            // Messages with tag 3 other than 2 or 3 are filed by conversation id, or -1 without
            // one. Types 2 and 3 are filed under the tag 4 name, as kind 4 when tag 9 is present
            // and kind 1 otherwise. Tag 6 must be present because it is unboxed.
            if (packets[i].getByte((short)3).byteValue() != 3 && packets[i].getByte((short)3).byteValue() != 2) {
              this.messageList.addMessage(1, (packets[i].getInt((short)5) != null) ? packets[i].getInt((short)5).intValue() : -1, packets[i].getString((short)8), packets[i].getByte((short)1).byteValue(), packets[i].getString((short)2), packets[i].getString((short)2), packets[i].getByte((short)3).byteValue(), null, packets[i].getString((short)11), packets[i].getShort((short)6).shortValue(), (packets[i].getInt((short)12) != null) ? packets[i].getInt((short)12).intValue() : -1, (packets[i].getInt((short)13) != null) ? packets[i].getInt((short)13).intValue() : -1);
              break;
            }
            this.messageList.addMessage((packets[i].getByte((short)9) != null) ? 4 : 1, -1, packets[i].getString((short)8), packets[i].getByte((short)1).byteValue(), null, packets[i].getString((short)2), packets[i].getByte((short)3).byteValue(), packets[i].getString((short)4), packets[i].getString((short)11), packets[i].getShort((short)6).shortValue(), (packets[i].getInt((short)12) != null) ? packets[i].getInt((short)12).intValue() : -1, (packets[i].getInt((short)13) != null) ? packets[i].getInt((short)13).intValue() : -1);
            break;
          }
          case 502: {
            synchronized (this.screen.contactList) {
              this.screen.receivePacket(packets[i]);
              break;
            }
          }
          case 503: {
            ChatCanvas.spareCounter = packets[i].getInt((short)1);
            break;
          }
          case 701: {
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            // A 700 search with a keyword collects the raw packets in roomList. Otherwise each
            // room becomes a menu row labelled with tags 4 and 3. Example: 12 and 50 give
            // "(12/50)".
            if (request.getCode() == 700 && request.getString((short)3) != null) {
              this.screen.roomList.addElement(packets[i]);
            }
            else {
              if (this.screen.currentMenu == null || this.screen.currentMenu.type != 7) {
                this.screen.currentMenu = new OptionMenu(this.screen, 7, "Chat Rooms", 0);
              }
              this.screen.currentMenu.addItem(40, packets[i].getString((short)1), (byte)1, new StringBuffer().append("(").append(packets[i].getInt((short)4)).append("/").append(packets[i].getInt((short)3)).append(")").toString(), -1);
            }
            break;
          }
          case 702: {
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            this.screen.waitMenu.clear();
            // The list is finished. An empty browse shows a dialog and returns at once, skipping
            // the rest of the batch. Otherwise the title shows the page out of the total in tag 1.
            // A separator is added whenever Next or Previous will follow. Example: page 2 of 3
            // adds the separator, Next and Previous.
            if (request.getCode() == 700 && request.getString((short)3) != null) {
              this.screen.showChatRooms();
            }
            else {
              if (this.screen.currentMenu == null || this.screen.currentMenu.size() == 0) {
                this.screen.showDialog("No chat rooms found.", ChatCanvas.nextAction, "Error", 7, ChatCanvas.currentScreen, 21);
                ((Canvas) this.screen).repaint();
                this.responseReceived = true;
                this.notify();
                return;
              }
              this.screen.currentMenu.title = new StringBuffer().append("Chat Rooms (").append(ChatCanvas.chatPage).append("/").append(packets[i].getByte((short)1).byteValue()).append(")").toString();
              if (ChatCanvas.chatPage < packets[i].getByte((short)1).byteValue() || ChatCanvas.chatPage > 1) {
                this.screen.currentMenu.addItem(-1, null, (byte)1, null, -1);
              }
              if (ChatCanvas.chatPage < packets[i].getByte((short)1).byteValue()) {
                this.screen.currentMenu.addItem(-1, "Next", (byte)1, null, 4);
              }
              if (ChatCanvas.chatPage > 1) {
                this.screen.currentMenu.addItem(-1, "Previous", (ChatCanvas.chatPage == 1) ? (byte)2 : (byte)1, null, 5);
              }
            }
            ChatCanvas.currentScreen = 10;
            this.screen.setCommandContext(7);
            if (packets[i].getString((short)2) != null) {
              this.screen.showDialog(packets[i].getString((short)2), 43, "Info", this.screen.getCommandContext(), ChatCanvas.currentScreen, 20);
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 708:
          case 755: {
            this.screen.waitMenu.clear();
            int i2 = 0;
            int idx = 0;
            // nextAction chooses the menu: 39 kick, 105 mute, 40 or 44 profile or emote, 41
            // private chat, 42 add contact. For any other value the previous currentMenu is kept
            // and the names are appended to it.
            if (ChatCanvas.nextAction == 39) {
              this.screen.currentMenu = new OptionMenu(this.screen, 30, "Kick User", 0);
              this.screen.setCommandContext(30);
            }
            else if (ChatCanvas.nextAction == 105) {
              this.screen.currentMenu = new OptionMenu(this.screen, 42, "Mute User", 0);
              this.screen.setCommandContext(42);
            }
            else if (ChatCanvas.nextAction == 40 || ChatCanvas.nextAction == 44) {
              if (ChatCanvas.nextAction == 44) {
                this.screen.currentMenu = new OptionMenu(this.screen, 33, "Emote Target", 0);
              }
              else {
                this.screen.currentMenu = new OptionMenu(this.screen, 33, "View User's Profile", 0);
              }
              this.screen.setCommandContext(33);
            }
            else if (ChatCanvas.nextAction == 41) {
              this.screen.currentMenu = new OptionMenu(this.screen, 31, "Private Chat", 0);
              this.screen.setCommandContext(31);
            }
            else if (ChatCanvas.nextAction == 42) {
              this.screen.currentMenu = new OptionMenu(this.screen, 35, "Add to Contact List", 0);
              this.screen.setCommandContext(35);
            }
            final Vector admins = new Vector();
            final Vector mutes = new Vector();
            // Name lists are separated by ';'
            while (packets[i].getString((short)3) != null && i2 < packets[i].getString((short)3).length()) {
              idx = packets[i].getString((short)3).indexOf(";", i2);
              admins.addElement(packets[i].getString((short)3).substring(i2, idx));
              i2 = idx + 1;
            }
            i2 = 0;
            idx = 0;
            if (packets[i].getString((short)4) != null) {
              while (i2 < packets[i].getString((short)4).length()) {
                idx = packets[i].getString((short)4).indexOf(";", i2);
                mutes.addElement(packets[i].getString((short)4).substring(i2, idx));
                i2 = idx + 1;
              }
            }
            i2 = 0;
            idx = 0;
            if (packets[i].getString((short)2) != null) {
              while (i2 < packets[i].getString((short)2).length()) {
                idx = packets[i].getString((short)2).indexOf(";", i2);
                final String username = packets[i].getString((short)2).substring(i2, idx);
                // Example: tag 2 "ann;bob;" and tag 4 "bob;" in the mute menu give bob the
                // "(Un-mute)" label. A name also found in tag 3 is labelled "(Admin)" instead.
                this.screen.currentMenu.addItem(73, username, (byte)1, null, 3);
                for (int j = 0; j < mutes.size(); ++j) {
                  if (username.equals(mutes.elementAt(j).toString())) {
                    this.screen.currentMenu.setItem(this.screen.currentMenu.size() - 1, 73, username, (byte)1, (ChatCanvas.nextAction == 105) ? "(Un-mute)" : null, 2, null);
                    break;
                  }
                }
                for (int j = 0; j < admins.size(); ++j) {
                  if (username.equals(admins.elementAt(j).toString())) {
                    this.screen.currentMenu.setItemLabel(this.screen.currentMenu.size() - 1, "(Admin)");
                    break;
                  }
                }
                i2 = idx + 1;
              }
            }
            // The add-contact menu reports an empty room when it has one entry or none. The
            // private chat menu gets extra entries for typing a username.
            if (this.screen.getCommandContext() == 35 && this.screen.currentMenu.size() <= 1) {
              this.screen.showDialog("The chat room is empty.", ChatCanvas.nextAction, "Error", 0, ChatCanvas.currentScreen, 21);
            }
            else if (this.screen.getCommandContext() == 31) {
              this.screen.currentMenu.addEntry(-1, 0, "Enter Username", (byte)1, null);
              this.screen.currentMenu.addEntry(-1, 1, null, (byte)1, null);
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 750: {
            // Only a reply to a 751 request, matched by sequence, clears the wait and releases
            // run. Any other notice is shown with tag 2 as its second argument.
            if (request != null && request.getCode() == 751 && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
              this.screen.waitMenu.clear();
              this.messageList.addNotice(packets[i].getString((short)1), null);
              this.responseReceived = true;
              this.notify();
            }
            else {
              this.messageList.addNotice(packets[i].getString((short)1), packets[i].getString((short)2));
            }
            this.screen.setCommandContext(0);
            break;
          }
          case 804: {
            // The prompt or the dial happens even for unrequested packets. Only a sequence-matched
            // reply also returns to screen 10 and releases run.
            ChatCanvas.smsText = packets[i].getString((short)1);
            if (packets[i].getString((short)2) != null) {
              ChatCanvas.nextAction = 28;
              this.screen.confirmMenu = new OptionMenu(this.screen, 22, "Confirm", 0);
              this.screen.confirmMenu.setText(packets[i].getString((short)2));
              this.screen.setCommandContext(22);
            }
            else {
              this.screen.dialNumber(ChatCanvas.smsText);
            }
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            ChatCanvas.currentScreen = 10;
            this.screen.waitMenu.clear();
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 906: {
            if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
              break;
            }
            // The profile is kept so resendProfile can send it back as code 907. The setup form
            // for the current service is prefilled from its account tag: 15, 18, 21 or 24.
            this.screen.imProfile = packets[i];
            if (this.screen.imService == 85) {
              this.screen.currentForm = new FormView("MSN Setup", 22, "MSN");
              if (packets[i].getString((short)15) != null) {
                this.screen.currentForm.setCredentials(packets[i].getString((short)15), null);
              }
            }
            else if (this.screen.imService == 86) {
              this.screen.currentForm = new FormView("Yahoo! Setup", 22, "Yahoo!");
              if (packets[i].getString((short)18) != null) {
                this.screen.currentForm.setCredentials(packets[i].getString((short)18), null);
              }
            }
            else if (this.screen.imService == 88) {
              this.screen.currentForm = new FormView("AIM Setup", 22, "AIM");
              if (packets[i].getString((short)21) != null) {
                this.screen.currentForm.setCredentials(packets[i].getString((short)21), null);
              }
            }
            else if (this.screen.imService == 87) {
              this.screen.currentForm = new FormView("Gtalk Setup", 22, "Google Talk");
              if (packets[i].getString((short)24) != null) {
                this.screen.currentForm.setCredentials(packets[i].getString((short)24), null);
              }
            }
            ChatCanvas.currentScreen = 22;
            this.screen.setCommandContext(0);
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 911: {
            // Types 1 to 5 add a row to one of the five screen menus. Types 6 and 8 to 14 go into
            // the ChatCanvas vectors that the 203 handler empties at login. Type 7, values of 0 or
            // below and values above 14 are built but stored nowhere. Each branch continues with
            // the next packet.
            final int type = packets[i].getInt((short)1);
            switch (type) {
              case 1: {
                synchronized (this.screen.downloadMenu) {
                  this.screen.downloadMenu.addEntry(-1, packets[i].getInt((short)2).intValue(), packets[i].getString((short)3).toString(), (byte)1, packets[i].getString((short)4).toString());
                  continue;
                }
              }
              case 2: {
                synchronized (this.screen.servicesMenu) {
                  this.screen.servicesMenu.addEntry(-1, packets[i].getInt((short)2).intValue(), packets[i].getString((short)3).toString(), (byte)1, packets[i].getString((short)4).toString());
                  continue;
                }
              }
              case 3: {
                synchronized (this.screen.settingsMenu) {
                  this.screen.settingsMenu.addEntry(-1, packets[i].getInt((short)2).intValue(), packets[i].getString((short)3).toString(), (byte)1, packets[i].getString((short)4).toString());
                  continue;
                }
              }
              case 4: {
                synchronized (this.screen.roomMenu) {
                  this.screen.roomMenu.addEntry(-1, packets[i].getInt((short)2).intValue(), packets[i].getString((short)3).toString(), (byte)1, packets[i].getString((short)4).toString());
                  continue;
                }
              }
              case 5: {
                synchronized (this.screen.mailMenu) {
                  this.screen.mailMenu.addEntry(-1, packets[i].getInt((short)2).intValue(), packets[i].getString((short)3).toString(), (byte)1, packets[i].getString((short)4).toString());
                  continue;
                }
              }
              default: {
                final RoomEntry entry = new RoomEntry(-1, packets[i].getString((short)3).toString(), (byte)1, null, packets[i].getInt((short)2), packets[i].getString((short)4).toString());
                if (type == 9) {
                  synchronized (ChatCanvas.roomMembers) {
                    ChatCanvas.roomMembers.addElement(entry);
                    continue;
                  }
                }
                if (type == 6) {
                  synchronized (ChatCanvas.extraRooms) {
                    ChatCanvas.extraRooms.addElement(entry);
                    continue;
                  }
                }
                if (type == 10) {
                  synchronized (ChatCanvas.mig33Entries) {
                    ChatCanvas.mig33Entries.addElement(entry);
                    continue;
                  }
                }
                if (type == 11) {
                  synchronized (ChatCanvas.msnEntries) {
                    ChatCanvas.msnEntries.addElement(entry);
                    continue;
                  }
                }
                if (type == 12) {
                  synchronized (ChatCanvas.otherImEntries) {
                    ChatCanvas.otherImEntries.addElement(entry);
                    continue;
                  }
                }
                if (type == 13) {
                  synchronized (ChatCanvas.yahooEntries) {
                    ChatCanvas.yahooEntries.addElement(entry);
                    continue;
                  }
                }
                if (type == 14) {
                  synchronized (ChatCanvas.gtalkEntries) {
                    ChatCanvas.gtalkEntries.addElement(entry);
                    continue;
                  }
                }
                if (type == 8) {
                  synchronized (ChatCanvas.pendingInvites) {
                    ChatCanvas.pendingInvites.addElement(entry);
                  }
                }
                continue;
              }
            }
          }
          case 912: {
            // The language id is saved to setting 14, which sendSignIn sends back in tag 14 on the
            // next sign-in.
            ChatCanvas.saveIntSetting(14, packets[i].getInt((short)1).intValue());
            ChatCanvas.loadLanguage(packets[i].getBytes((short)2));
            ChatCanvas.saveLanguage();
            break;
          }
          case 914: {
            synchronized (IconGrid.cache) {
              // The icon arrives under the cache lock and pending chat display is cleared. This
              // reply also releases a run waiting on a 913 lookup.
              IconGrid.addEntry(packets[i].getString((short)1), packets[i].getString((short)2), packets[i].getString((short)3), packets[i].getBytes((short)4));
              this.screen.clearPendingChat();
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          case 915: {
            IconGrid.cleanStores();
            break;
          }
          case 916: {
            this.screen.showAlert(packets[i].getString((short)1), packets[i].getString((short)2));
            break;
          }
          case 920: {
            // Tag 1 equal to 1 clears the contact list selection, and 3 purges the icon stores.
            // Other values only repaint.
            switch (packets[i].getInt((short)1)) {
              case 1: {
                this.screen.contactList.select(-1);
                break;
              }
              case 3: {
                IconGrid.cleanStores();
                break;
              }
              default: {
                break;
              }
            }
            ((Canvas) this.screen).repaint();
            break;
          }
          default: {
            break;
          }
        }
      }
    }
    else if (request != null) {
      // A null batch for a pending request is shown as a connection error dialog.
      this.screen.waitMenu.clear();
      this.screen.showDialog("Connection Error. For Help Contact Alex on how to setup your mobile phone.Unexpected response.", ChatCanvas.nextAction, "Error", this.screen.waitMenu.getTag(), ChatCanvas.currentScreen, 21);
    }
    ((Canvas) this.screen).repaint();
  }
  
  /**
   * Called when processResponses throws. The exception text is appended to the dialog. The socket
   * is closed and the connection state restored only while logged in. Menus and animation are
   * reset either way.
   */
  public void handleDisconnect(final String msg) {
    this.screen.waitMenu.clear();
    this.screen.showDialog(new StringBuffer().append("Unexpected disconnection. Please reconnect.").append(msg).toString(), ChatCanvas.nextAction, "Error", -1, ChatCanvas.currentScreen, 21);
    if (this.loggedIn) {
      if (this.connection != null) {
        this.connection.close();
        this.connection = null;
        Main.connectionState = ChatCanvas.readIntSetting(10);
      }
      this.loggedIn = false;
    }
    this.screen.resetAnimation();
    this.screen.buildMenus();
    ((Canvas) this.screen).repaint();
  }
  
  /**
   * Runs forever, one request per loop. lastSend times idle polling, and idx numbers the requests.
   * The sequence is idx % 32767 + 1, so idx 0 gives 1 and idx 32766 gives 32767.
   */
  public void run() {
    long lastSend = 0L;
    short idx = 0;
    while (true) {
      synchronized (this.queue) {
        if (this.queue.isEmpty()) {
          // Idle: once the session is active, poll the server after the timeout
          if (!this.sessionActive || System.currentTimeMillis() - lastSend <= ((Main.connectionState == Main.STATE_OFFLINE) ? 5000 : 60000)) {
            try {
              this.queue.wait(1000L);
            }
            catch (Exception e) {}
            continue;
          }
          // After the timeout, 5 seconds offline or 60 seconds online, an offline session sends a
          // null request. An online session sends an empty code 2 record with a new sequence.
          if (Main.connectionState == Main.STATE_OFFLINE) {
            this.currentRequest = null;
          }
          else if (Main.connectionState == Main.STATE_ONLINE) {
            (this.currentRequest = new ProfileRecord((short)2)).setSequence((short)(idx % 32767 + 1));
          }
        }
        else {
          (this.currentRequest = (ProfileRecord) this.queue.firstElement()).setSequence((short)(idx % 32767 + 1));
          // The head is read before it is removed, both inside the queue lock, so requests are
          // sent in the order they were enqueued.
          this.queue.removeElementAt(0);
        }
      }
      this.responseReceived = false;
      try {
        // A failed connect is turned into a code 0 error by the catch below. The pending request
        // is then reported with this message.
        if (!this.ensureConnected()) {
          throw new Exception("Connection Error. For Help Contact Alex on how to setup your mobile phone.");
        }
        // Holding this monitor while sending keeps the request and its reply handling together.
        // wait releases it so wakeUp or processResponses can finish the request.
        synchronized (this) {
          ProfileRecord[] results = null;
          if (this.currentRequest != null && this.currentRequest.getCode() == 999) {
            results = this.connection.sendNoWait(this.currentRequest);
          }
          else {
            results = this.connection.send(this.currentRequest);
          }
          // Code 999 and 998 requests do not reset the idle timer, so they never delay the next
          // poll.
          if (this.currentRequest == null || (this.currentRequest.getCode() != 999 && this.currentRequest.getCode() != 998)) {
            lastSend = System.currentTimeMillis();
          }
          if (Main.connectionState == Main.STATE_ONLINE && results == null) {
            // No immediate reply: wait for the response to arrive
            try {
              // Code 400, sent right after a login reply to fetch the roster, may wait up to 90
              // seconds. Every other request waits up to 60.
              if (this.currentRequest.getCode() == 400) {
                this.wait(90000L);
              }
              else {
                this.wait(60000L);
              }
            }
            catch (Exception e2) {}
            if (!this.responseReceived) {
              // The timeout becomes a 301 logout whose text ends with the request code. Example: a
              // code 500 request ends with "500". The 301 handler closes the connection only if
              // logged in.
              final ProfileRecord temp = new ProfileRecord((short)301);
              temp.addValue(new TypedValue((short)1, "Hey reconnect now the server is lost" + this.currentRequest.getCode()));
              try {
                this.processResponses(new ProfileRecord[] { temp });
              }
              catch (Exception e3) {
                this.handleDisconnect(e3.getMessage());
              }
            }
          }
          else {
            try {
              // Offline sessions and immediate replies are handled here directly. An exception
              // thrown while handling them is reported by handleDisconnect.
              this.processResponses(results);
            }
            catch (Exception e3) {
              this.handleDisconnect(e3.getMessage());
            }
          }
        }
      }
      catch (Exception e4) {
        // Connection or send failures become a code 0 record with the exception text in tag 2,
        // which the error handler shows for the pending request. If handling that also throws,
        // handleDisconnect takes over.
        final ProfileRecord temp = new ProfileRecord((short)0);
        temp.addValue(new TypedValue((short)2, e4.getMessage()));
        try {
          this.processResponses(new ProfileRecord[] { temp });
        }
        catch (Exception e3) {
          this.handleDisconnect(e4.getMessage());
        }
      }
      // Reached on every loop that sent something, successful or not. The idle-wait continue skips
      // it, so waiting uses no sequence numbers.
      ++idx;
    }
  }
  
  /**
   * Puts every static field back to its initial value, including a new empty credentials array and
   * credentialsValid set to true.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("com.quavovia.Roshan.a");
    ProtocolThread.credentials = new String[2];
    ProtocolThread.readStore = null;
    ProtocolThread.writeStore = null;
    ProtocolThread.credentialsValid = true;
    ProtocolThread.reader = null;
    ProtocolThread.buffer = null;
    ProtocolThread.writer = null;
    ProtocolThread.pendingMessage = null;
    ProtocolThread.selectedItem = null;
  }
  
  /**
   * Leaves credentials null. Until loadCredentials or staticClinitSuperClone creates a new array,
   * code that indexes it, such as sendMessage, throws NullPointerException.
   */
  public static void staticSuperCleaningRoutine() {
    ProtocolThread.credentials = null;
    ProtocolThread.readStore = null;
    ProtocolThread.writeStore = null;
    ProtocolThread.credentialsValid = false;
    ProtocolThread.reader = null;
    ProtocolThread.buffer = null;
    ProtocolThread.writer = null;
    ProtocolThread.pendingMessage = null;
    ProtocolThread.selectedItem = null;
  }
}
