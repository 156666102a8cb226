/*
 * Runs the client side of a request and reply protocol with a gateway server on its own thread. UI
 * code calls the builder methods, each of which packs tagged values into an AttributeSet and
 * appends it to a queue. run takes one packet at a time, stamps it with a sequence number, sends
 * it over a SocketConnection and passes the reply packets to handleResponses. handleResponses
 * matches each reply to the single outstanding request by type and sequence, updates MainCanvas2
 * statics, contact lists and menus, then sets responseReceived and calls notify so run can move
 * on. Saved sign-in details live in a record store and in the static credentials array that
 * outgoing messages read.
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

import unnamed.AttributeSet;
import unnamed.CachedImageGrid;
import unnamed.ContactList2;
import unnamed.ContactListPanel;
import unnamed.FormItem3;
import unnamed.FormScreen2;
import unnamed.ChatRoom;
import unnamed.Menu;
import unnamed.TaggedValue;

public class GatewayClient extends Thread {
    /**
     * Holds the store opened by loadCredentials so its finally block can close it. It is reset to
     * null at the start of each call, so a failed open passes null to closeStore rather than a
     * store left over from an earlier call.
     */
    private static RecordStore signInStore;
    /**
     * Holds the store opened by saveCredentials, for its finally block to close. It is reset to
     * null at each call for the same reason as signInStore.
     */
    private static RecordStore saveStore;
    /**
     * Result of the last loadCredentials call. Each call starts it at true, and a failed read or a
     * missing half of the pair clears it.
     */
    private static boolean credentialsLoaded;
    /**
     * Stream over the raw bytes of record 1 during loadCredentials. It only lives for the length
     * of one read.
     */
    private static DataInputStream credentialsInput;
    /**
     * Buffer and data stream used by saveCredentials to encode the username and then the password
     * as two UTF strings, in the order loadCredentials reads them back.
     */
    private static ByteArrayOutputStream credentialsBuffer;
    private static DataOutputStream credentialsOutput;
    /**
     * Contact entry built from one 402 packet. Being static, it is overwritten by the next 402
     * packet once the current one has been inserted into the buddy list.
     */
    private static FormItem3 pendingMessage;
    /**
     * Holds the selected contact between its removal and its reinsertion when a move-to-group
     * request (411) is acknowledged.
     */
    private static FormItem3 outgoingMessage;
    private MainCanvas2 ui;
    /**
     * Contact and group tree that the 401, 402, 404, 406, 409, 410, 411 and 207 handlers edit.
     */
    private ContactList2 buddyList;
    /**
     * Conversation list that incoming messages (500) and message errors are written into. Its
     * selection decides whether a contact update returns to screen 10 or screen 6.
     */
    private ContactListPanel contactList;
    /**
     * FIFO queue of packets waiting to be sent. It is also the monitor run waits on while idle, so
     * the notify in enqueue wakes it at once.
     */
    private Vector pendingRequests = new Vector();
    /**
     * Created lazily by ensureConnected and set back to null after each close, so the next
     * ensureConnected builds a fresh one.
     */
    private SocketConnection connection;
    private Midlet sessionState;
    /**
     * Cleared by run before each send. A handler that completes the outstanding request sets it
     * and calls notify. After run's timed wait, a false value means the wait timed out and leads
     * to a synthesized 301 packet.
     */
    private boolean responseReceived = false;
    /**
     * Set true only by a matching 403 reply, and false by login errors and logouts. While it is
     * false, an empty queue never produces a keep-alive packet.
     */
    private boolean disconnected = false;
    /**
     * Set by a matching 203 reply. The 301 handler and handleDisconnect only tear the connection
     * down and restore the saved state while it is true.
     */
    private boolean loggedIn = false;
    /**
     * The one packet currently awaiting replies. Handlers read its tags back to learn what was
     * asked. It is null before the first send, after cancel, and for offline keep-alive rounds.
     */
    private AttributeSet currentRequest = null;
    /**
     * Slot 0 holds the username and slot 1 the password, as written by login and loadCredentials.
     * sendMessage and sendRoomMessage send slot 0 as the sender, and the 201 handler hashes slot
     * 1.
     */
    public static String[] credentials;

    static {
        // Starts with an empty credential pair and credentialsLoaded true. staticClinitSuperClone
        // repeats these same values.
        CalraRel.classLoaded("com.quavovia.Roshan.j");
        credentials = new String[2];
        signInStore = null;
        saveStore = null;
        credentialsLoaded = true;
        credentialsInput = null;
        credentialsBuffer = null;
        credentialsOutput = null;
        pendingMessage = null;
        outgoingMessage = null;
    }

    /**
     * Only stores its collaborators. No socket opens until run first calls ensureConnected, so the
     * thread must be started before any queued packet is sent.
     */
    public GatewayClient(MainCanvas2 mainCanvas2, Midlet sessionState, ContactList2 contactList2, ContactListPanel contactListPanel) {
        this.ui = mainCanvas2;
        this.sessionState = sessionState;
        this.contactList = contactListPanel;
        this.buddyList = contactList2;
    }

    // Opens the gateway socket when the session expects a live connection.
    private boolean ensureConnected() {
        // Creating the SocketConnection does not open it. A fresh one is made on the first call
        // and after any failure that left the field null.
        if (this.connection == null) {
            this.connection = new SocketConnection(this);
        }
        // A socket is only opened while the session state is STATE_CONNECTED and none is open yet.
        // In every other state the method returns true without opening anything, and run goes on
        // to call exchange.
        if (Midlet.state == Midlet.STATE_CONNECTED && !this.connection.isOpen()) {
            // The host source is chosen by screen and saved settings. Screen 13 uses the host and
            // port already held in SocketConnection's statics. Otherwise a server saved under
            // server setting 1, with its port under setting 2, is used. With nothing saved, the
            // built-in host is tried on port 25 and then on 9119.
            if (MainCanvas2.screenId == 13) {
                try {
                    this.connection.open(new StringBuffer("socket://").append(SocketConnection.host).append(":").append(SocketConnection.port).toString());
                } catch (Exception e) {
                    // Leaving the field null makes the next call rebuild the connection. Returning
                    // false makes run throw and report a connection error through a synthesized
                    // type 0 packet.
                    this.connection.close();
                    this.connection = null;
                    return false;
                }
            } else if (MainCanvas2.readServerSetting(1) == null) {
                try {
                    this.connection.open("socket://gateway.example:25");
                    // Recording the host and port that worked lets a later type 3 reply persist
                    // them with saveServerSetting. Later runs then take the saved-server branch.
                    SocketConnection.host = "gateway.example";
                    SocketConnection.port = "25";
                } catch (Exception e) {
                    this.connection.close();
                    this.connection = null;
                    this.connection = new SocketConnection(this);
                    // fall back to the alternate gateway port
                    try {
                        this.connection.open("socket://gateway.example:9119");
                        SocketConnection.host = "gateway.example";
                        SocketConnection.port = "9119";
                    } catch (Exception e2) {
                        // When both ports fail, the session state drops to STATE_OFFLINE and a
                        // fresh unopened connection is kept. The method still returns true, so
                        // run's exchange goes ahead under the offline state.
                        this.connection.close();
                        Midlet.state = Midlet.STATE_OFFLINE;
                        this.connection = new SocketConnection(this);
                    }
                }
            } else {
                try {
                    // Builds the socket URL from the saved host and port, for example a saved host
                    // plus port 9119 gives the host followed by ":9119" after the socket scheme.
                    this.connection.open(new StringBuffer("socket://").append(MainCanvas2.readServerSetting(1)).append(":").append(MainCanvas2.readServerSetting(2)).toString());
                } catch (Exception e3) {
                    this.connection.close();
                    this.connection = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Packets go out strictly in the order they were queued, one at a time. The notify cuts short
     * run's one-second idle wait so a new packet does not sit out the timeout.
     */
    public void enqueue(AttributeSet attributeSet) {
        synchronized (this.pendingRequests) {
            this.pendingRequests.addElement(attributeSet);
            this.pendingRequests.notify();
        }
    }

    /**
     * Reads record 1 of the SignIn store as two UTF strings, username then password, into a newly
     * allocated array. The store is opened without create, so an absent store, a missing record or
     * a short record all make this return false. If the second read fails, the username from the
     * first read stays in slot 0.
     */
    public static boolean loadCredentials() {
        signInStore = null;
        credentialsLoaded = true;
        credentials = new String[2];
        credentialsInput = null;
        try {
            signInStore = CalraRel.openRecordStore("SignIn", false, "com.quavovia.Roshan.j");
            credentialsInput = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
            // Order matters: saveCredentials writes the username first and the password second.
            credentials[0] = credentialsInput.readUTF();
            credentials[1] = credentialsInput.readUTF();
            credentialsInput.close();
        } catch (Exception e) {
            credentialsLoaded = false;
        } finally {
            MainCanvas2.closeStore(signInStore);
        }
        // Covers the case where reading stopped early and left a slot null, so a half-read pair
        // never counts as loaded.
        if (credentials[0] == null || credentials[1] == null) {
            credentialsLoaded = false;
        }
        return credentialsLoaded;
    }

    /**
     * Deletes and recreates the SignIn store so the pair is always its first record. In a new MIDP
     * record store that record gets ID 1, the ID loadCredentials reads. The exception from
     * deleting a store that does not exist is ignored. Write failures are also swallowed, so
     * callers cannot see whether the save worked; login checks by reloading.
     */
    public static void saveCredentials(String username, String password) {
        saveStore = null;
        try {
            CalraRel.deleteRecordStore("SignIn", "com.quavovia.Roshan.j");
        } catch (RecordStoreException e) {
        }
        try {
            saveStore = CalraRel.openRecordStore("SignIn", true, "com.quavovia.Roshan.j");
            credentialsBuffer = new ByteArrayOutputStream();
            credentialsOutput = new DataOutputStream(credentialsBuffer);
            credentialsOutput.writeUTF(username);
            credentialsOutput.writeUTF(password);
            credentialsOutput.close();
            // The whole buffer becomes a single record: two length-prefixed UTF strings back to
            // back.
            saveStore.addRecord(credentialsBuffer.toByteArray(), 0, credentialsBuffer.size());
            credentialsBuffer.close();
        } catch (Exception e) {
        } finally {
            MainCanvas2.closeStore(saveStore);
        }
    }

    /**
     * Type 103 carries tags 1 to 5 in parameter order. On success the type 1 handler reads tags 1
     * and 2 back from this packet to save them as credentials. A 104 reply refills the
     * registration form from tags 1 to 3.
     */
    public void register(String username, String password, String email, String phone, String locale) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 103);
        attributeSet.addAttribute(new TaggedValue((short) 1, username));
        attributeSet.addAttribute(new TaggedValue((short) 2, password));
        attributeSet.addAttribute(new TaggedValue((short) 3, email));
        attributeSet.addAttribute(new TaggedValue((short) 4, phone));
        attributeSet.addAttribute(new TaggedValue((short) 5, locale));
        enqueue(attributeSet);
    }

    /**
     * Generic one-string packet: the caller supplies the type and the text goes in tag 1.
     */
    public void sendRequest(short s, String text) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet(s);
        attributeSet.addAttribute(new TaggedValue((short) 1, text));
        enqueue(attributeSet);
    }

    /**
     * Like sendRequest, but tag 2 is only added when text2 is non-null, so the server sees it as
     * absent rather than empty.
     */
    public void sendRequestWithOptional(short s, String text, String text2) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet(s);
        attributeSet.addAttribute(new TaggedValue((short) 1, text));
        if (text2 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 2, text2));
        }
        enqueue(attributeSet);
    }

    /**
     * Type 504 carries the short s in tag 1, the image bytes in tag 2 and s2 in tag 4. The success
     * handler opens the URL returned in reply tag 1, or scrapbookUrl when the reply has none.
     */
    public void uploadPhoto(short s, byte[] array, short s2) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 504);
        attributeSet.addAttribute(new TaggedValue((short) 1, s));
        attributeSet.addAttribute(new TaggedValue((short) 2, array));
        attributeSet.addAttribute(new TaggedValue((short) 4, s2));
        enqueue(attributeSet);
    }

    /**
     * Type 910. The byte in tag 1 selects where the success handler stores the returned URL: 1
     * scrapbook, 3 profile, 4 account, 5 community, 6 my photo. Value 2 stores nothing and opens
     * the URL with mode 44 instead of 48.
     */
    public void sendSetting(byte b, String text) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 910);
        attributeSet.addAttribute(new TaggedValue((short) 1, b));
        if (text != null) {
            attributeSet.addAttribute(new TaggedValue((short) 2, text));
        }
        enqueue(attributeSet);
    }

    /**
     * Type 101 reports the screen width and height. A 102 reply then installs the registration
     * form resources and opens the form on screen 30.
     */
    public void requestRegistration() {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 101);
        attributeSet.addAttribute(new TaggedValue((short) 1, MainCanvas2.screenWidth));
        attributeSet.addAttribute(new TaggedValue((short) 1, MainCanvas2.screenHeight));
        enqueue(attributeSet);
    }

    /**
     * Type 999 is sent through connection.poll rather than exchange and does not reset the
     * keep-alive clock. Its success handler passes the id from tag 2 back to handleData together
     * with the returned bytes.
     */
    public void sendSyncRequest(String key, int id) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 999);
        attributeSet.addAttribute(new TaggedValue((short) 1, key));
        attributeSet.addAttribute(new TaggedValue((short) 2, id));
        enqueue(attributeSet);
    }

    /**
     * Type 904 carries the text in tag 2 only. Success moves to screen 15.
     */
    public void requestForgotDetails(String text) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 904);
        attributeSet.addAttribute(new TaggedValue((short) 2, text));
        enqueue(attributeSet);
    }

    /**
     * Type 417 encodes true as 2 and false as 1, so a zero byte is never sent for this flag.
     */
    public void sendBoolSetting(String key, boolean value) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 417);
        attributeSet.addAttribute(new TaggedValue((short) 1, key));
        attributeSet.addAttribute(new TaggedValue((short) 2, value ? (byte) 2 : (byte) 1));
        enqueue(attributeSet);
    }

    /**
     * The parameters land in reverse order: text2 goes in tag 1 and text in tag 2.
     */
    public void sendTargetedRequest(short s, String text, String text2) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet(s);
        attributeSet.addAttribute(new TaggedValue((short) 1, text2));
        attributeSet.addAttribute(new TaggedValue((short) 2, text));
        enqueue(attributeSet);
    }

    /**
     * A non-null name selects type 752 keyed by name; otherwise type 751 is keyed by mobile. Only
     * a 751 request counts as answered by a 750 reply; for anything else, 750 just sets the info
     * text.
     */
    public void sendContactRequest(String mobile, String text, String name) {
        AttributeSet attributeSet;
        if (name != null) {
            attributeSet = new AttributeSet((short) 752);
            attributeSet.addAttribute(new TaggedValue((short) 1, name));
        } else {
            attributeSet = new AttributeSet((short) 751);
            attributeSet.addAttribute(new TaggedValue((short) 1, mobile));
        }
        attributeSet.addAttribute(new TaggedValue((short) 2, text));
        enqueue(attributeSet);
    }

    /**
     * Saves the pair first and then reloads it, so credentials reflects what is stored. If the
     * reload fails, slots are filled from the arguments so the 201 handler and sendMessage still
     * have them. It then queues the type 200 packet that starts the sign-in exchange: a 201
     * challenge reply, a 202 hash answer, then a 203 success reply, which in turn queues a 400
     * request.
     */
    public void login(String username, String password) {
        AttributeSet attributeSet;
        saveCredentials(username, password);
        if (!loadCredentials()) {
            credentials[0] = username;
            credentials[1] = password;
        }
        attributeSet = new AttributeSet((short) 200);
        attributeSet.addAttribute(new TaggedValue((short) 1, (short) 1));
        attributeSet.addAttribute(new TaggedValue((short) 2, (byte) 2));
        // clientVersion must be "major.minor" with digits on both sides of the first dot, or the
        // parse throws. Tag 3 is major times 100 plus minor, for example "2.15" gives 2*100+15 =
        // 215, and tag 7 becomes "J2MEv2.15.165".
        short clientVer = (short) (Integer.parseInt(Midlet.clientVersion.substring(0, Midlet.clientVersion.indexOf("."))) * 100 + Integer.parseInt(Midlet.clientVersion.substring(Midlet.clientVersion.indexOf(".") + 1, Midlet.clientVersion.length())));
        attributeSet.addAttribute(new TaggedValue((short) 3, clientVer));
        attributeSet.addAttribute(new TaggedValue((short) 5, username));
        attributeSet.addAttribute(new TaggedValue((short) 7, new StringBuffer("J2MEv").append(Midlet.clientVersion).append(".165").toString()));
        // The platform name is read once and cached. A name containing "Sony" also switches
        // cameraDisplayMode to 1. If the property is unavailable, tag 8 is sent as "Unknown".
        if (MainCanvas2.deviceModel == null) {
            try {
                MainCanvas2.deviceModel = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }
            if (MainCanvas2.deviceModel != null && MainCanvas2.deviceModel.indexOf("Sony") != -1) {
                MainCanvas2.cameraDisplayMode = 1;
            }
        }
        attributeSet.addAttribute(new TaggedValue((short) 8, MainCanvas2.deviceModel != null ? MainCanvas2.deviceModel : "Unknown"));
        // Tag 9 is 99 when setting 13 is 1, and 1 otherwise.
        if (MainCanvas2.readSetting(13) == 1) {
            attributeSet.addAttribute(new TaggedValue((short) 9, (byte) 99));
        } else {
            attributeSet.addAttribute(new TaggedValue((short) 9, (byte) 1));
        }
        attributeSet.addAttribute(new TaggedValue((short) 11, MainCanvas2.lineHeight));
        // Tags 11 to 13 describe the usable text area. For a 240 by 320 screen with contentTop 40,
        // tag 12 is 234 and tag 13 is 280.
        attributeSet.addAttribute(new TaggedValue((short) 12, MainCanvas2.screenWidth - 6));
        attributeSet.addAttribute(new TaggedValue((short) 13, MainCanvas2.screenHeight - MainCanvas2.contentTop));
        attributeSet.addAttribute(new TaggedValue((short) 14, MainCanvas2.readSetting(14)));
        enqueue(attributeSet);
    }

    /**
     * A bool of 0 sends a plain type 805 with only tags 1 and 2. Any other value sends type 800,
     * which also carries flag and bool as bytes. Its success handler checks the flag byte, tag 4,
     * for 1 to decide between a confirmation dialog and a success popup.
     */
    public void makeCall(String text, String text2, int flag, int bool) {
        AttributeSet attributeSet;
        attributeSet = null;
        if (bool == 0) {
            attributeSet = new AttributeSet((short) 805);
        } else {
            attributeSet = new AttributeSet((short) 800);
            attributeSet.addAttribute(new TaggedValue((short) 4, (byte) flag));
            attributeSet.addAttribute(new TaggedValue((short) 5, (byte) bool));
        }
        attributeSet.addAttribute(new TaggedValue((short) 1, text));
        attributeSet.addAttribute(new TaggedValue((short) 2, text2));
        enqueue(attributeSet);
    }

    /**
     * Resends the packet last received as a 906 reply, with its type rewritten to 907 in place.
     * The 907 success handler then checks tags 15, 18, 24 and 21 of this same object to set the
     * stored flags. This mutates ui.imSettings itself, so it must have been filled by a 906 reply
     * first.
     */
    public void saveImSettings() {
        AttributeSet attributeSet;
        attributeSet = this.ui.imSettings;
        attributeSet.type = 907;
        enqueue(attributeSet);
    }

    /**
     * Tag 1 always carries direction. Only type 206 adds callId in tag 2 and status as a 1 or 0
     * byte in tag 3.
     */
    public void sendCallStatus(short s, int direction, int callId, boolean status) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet(s);
        attributeSet.addAttribute(new TaggedValue((short) 1, (byte) direction));
        if (s == 206) {
            attributeSet.addAttribute(new TaggedValue((short) 2, (byte) callId));
            attributeSet.addAttribute(new TaggedValue((short) 3, status ? (byte) 1 : (byte) 0));
        }
        enqueue(attributeSet);
    }

    /**
     * Clearing currentMenu makes the first 701 reply start a new "Chat Rooms" menu instead of
     * appending to an older one. Each tag is optional: null strings and a flag of -1 are left out.
     * A non-null text2 makes the 701 and 702 replies collect rooms into ui.chatRooms instead.
     */
    public void sendChatRoomRequest(String text, int flag, String text2) {
        AttributeSet attributeSet;
        this.ui.currentMenu = null;
        attributeSet = new AttributeSet((short) 700);
        if (text != null) {
            attributeSet.addAttribute(new TaggedValue((short) 1, text));
        }
        if (flag != -1) {
            attributeSet.addAttribute(new TaggedValue((short) 2, (byte) flag));
        }
        if (text2 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 3, text2));
        }
        enqueue(attributeSet);
    }

    /**
     * Type 413 carries both booleans as 1 or 0 bytes and i as an int in tag 3. Success, whether a
     * type 1 or a 402 reply, removes the head of ui.contactRequests, so requests are answered in
     * the order they arrived.
     */
    public void acceptContact(String text, boolean b, boolean b2, int i) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 413);
        attributeSet.addAttribute(new TaggedValue((short) 1, text));
        attributeSet.addAttribute(new TaggedValue((short) 2, b ? (byte) 1 : (byte) 0));
        attributeSet.addAttribute(new TaggedValue((short) 3, i));
        attributeSet.addAttribute(new TaggedValue((short) 4, b2 ? (byte) 1 : (byte) 0));
        enqueue(attributeSet);
    }

    /**
     * The value in tag 1 picks which form a type 6 reply opens: 1 Search Room, 2 Create Room, 4 or
     * 34 Make Call, 5 Registration Help.
     */
    public void requestHelp(int i) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 7);
        attributeSet.addAttribute(new TaggedValue((short) 1, i));
        enqueue(attributeSet);
    }

    /**
     * Packets with no tags, such as the 400 request that the 203 handler queues after a successful
     * sign-in.
     */
    public void sendEmptyRequest(short s) {
        enqueue(new AttributeSet(s));
    }

    /**
     * Tag 1 is the String hashCode of the challenge text followed by the lower-cased password. For
     * example, challenge "ab" with password "Xy" hashes "abxy". A null password throws here.
     */
    public void sendPasswordHash(String password, String text2) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 202);
        attributeSet.addAttribute(new TaggedValue((short) 1, new StringBuffer(String.valueOf(text2)).append(password.toLowerCase()).toString().hashCode()));
        enqueue(attributeSet);
    }

    /**
     * Type 900 with both strings. The success reply shows its text in a popup and returns to
     * screen 10.
     */
    public void inviteFriend(String txt, String los) {
        AttributeSet packet = new AttributeSet((short) 900);
        packet.addAttribute(new TaggedValue((short) 1, txt));
        packet.addAttribute(new TaggedValue((short) 2, los));
        enqueue(packet);
    }

    /**
     * Type 500 for one-to-one messages. Context 2 sends the mobile number as sender and every
     * other context sends the username. Origin is fixed at 1. Tag 5 is only sent when id is not
     * -1. Tag 8 carries the bytes when data is given and the text otherwise, never both. If the
     * server rejects the message, a tag 5 id lets the error be attached to that conversation
     * entry.
     */
    public void sendMessage(short contextType, String target, int id, String body, byte[] data, short flags) {
        AttributeSet attributeSet = new AttributeSet((short) 500);
        attributeSet.addAttribute(new TaggedValue((short) 1, (byte) contextType));
        attributeSet.addAttribute(new TaggedValue((short) 2, (contextType == 2) ? MainCanvas2.mobileNumber : credentials[0]));
        attributeSet.addAttribute(new TaggedValue((short) 3, (byte) 1));
        attributeSet.addAttribute(new TaggedValue((short) 4, target));
        if (id != -1) {
            attributeSet.addAttribute(new TaggedValue((short) 5, id));
        }
        attributeSet.addAttribute(new TaggedValue((short) 6, flags));
        if (data == null) {
            attributeSet.addAttribute(new TaggedValue((short) 8, body));
        } else {
            attributeSet.addAttribute(new TaggedValue((short) 8, data));
        }
        enqueue(attributeSet);
    }

    /**
     * Same type 500 layout as sendMessage, but the origin byte is the caller's and tag 5 is never
     * sent. An error reply for an origin above 1 is therefore filed by origin and target rather
     * than by id.
     */
    public void sendRoomMessage(short contextType, String target, String body, int origin, byte[] data, short flags) {
        AttributeSet attributeSet = new AttributeSet((short) 500);
        attributeSet.addAttribute(new TaggedValue((short) 1, (byte) contextType));
        attributeSet.addAttribute(new TaggedValue((short) 2, credentials[0]));
        attributeSet.addAttribute(new TaggedValue((short) 3, (byte) origin));
        attributeSet.addAttribute(new TaggedValue((short) 4, target));
        attributeSet.addAttribute(new TaggedValue((short) 6, flags));
        if (data == null) {
            attributeSet.addAttribute(new TaggedValue((short) 8, body));
        } else {
            attributeSet.addAttribute(new TaggedValue((short) 8, data));
        }
        enqueue(attributeSet);
    }

    /**
     * Generic packet with one int in tag 1 and a caller-chosen type.
     */
    public void sendIdRequest(short s, int i) {
        AttributeSet attributeSet = new AttributeSet(s);
        attributeSet.addAttribute(new TaggedValue((short) 1, i));
        enqueue(attributeSet);
    }

    /**
     * Type 408 with the group name in tag 2. A matching 401 reply inserts the new group and
     * returns to screen 10.
     */
    public void addGroup(String username) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 408);
        attributeSet.addAttribute(new TaggedValue((short) 2, username));
        enqueue(attributeSet);
    }

    /**
     * Type 410 sends the group id in tag 1 and the new name in tag 2. Success renames the selected
     * group using tag 2 read back from this packet.
     */
    public void renameGroup(String group, int flags) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 410);
        attributeSet.addAttribute(new TaggedValue((short) 1, flags));
        attributeSet.addAttribute(new TaggedValue((short) 2, group));
        enqueue(attributeSet);
    }

    /**
     * Type 600 with one byte. On success the menu mode becomes the id selected in infoPopup.
     */
    public void sendPageRequest(int flag) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 600);
        attributeSet.addAttribute(new TaggedValue((short) 1, (byte) flag));
        enqueue(attributeSet);
    }

    /**
     * Type 411 sends the contact id in tag 1 and the target group in tag 2. On success the
     * selected contact is reinserted with property 54 set to that group. If it was not in the
     * list, selection moves to the contact with the tag 1 id.
     */
    public void moveToGroup(int flag, int i) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 411);
        attributeSet.addAttribute(new TaggedValue((short) 1, flag));
        attributeSet.addAttribute(new TaggedValue((short) 2, i));
        enqueue(attributeSet);
    }

    /**
     * Type 415 with the fixed byte 2 in tag 1.
     */
    public void sendNamedRequest() {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 415);
        attributeSet.addAttribute(new TaggedValue((short) 1, (byte) 2));
        enqueue(attributeSet);
    }

    /**
     * Type 405. Every string is optional and only non-null ones are sent. Tag 24 (the flag) is
     * only sent together with tag 12 (text3). Tags 3, 8, 12, 14, 16, 18 and 22 are the fields a
     * 402 reply returns for the stored contact.
     */
    public void addContact(String text, String text2, String text3, String text4, String text5, String text6, String text7, int i, boolean flag) {
        AttributeSet attributeSet;
        attributeSet = new AttributeSet((short) 405);
        if (i != -1) {
            attributeSet.addAttribute(new TaggedValue((short) 2, i));
        }
        if (text != null) {
            attributeSet.addAttribute(new TaggedValue((short) 3, text));
        }
        if (text3 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 12, text3));
            attributeSet.addAttribute(new TaggedValue((short) 24, flag ? (byte) 1 : (byte) 0));
        }
        if (text5 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 14, text5));
        }
        if (text4 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 16, text4));
        }
        if (text6 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 18, text6));
        }
        if (text7 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 22, text7));
        }
        if (text2 != null) {
            attributeSet.addAttribute(new TaggedValue((short) 8, text2));
        }
        enqueue(attributeSet);
    }

    /**
     * Type 407 always sends i in tag 1 and j in tag 2, with optional strings on the same tags as
     * addContact. Here text4 goes to tag 14, text5 to 18 and text6 to 16. A matching 402 reply
     * replaces the selected contact with the updated entry.
     */
    public void updateContact(String text, String text2, String text3, String text4, String text5, String text6, String text7, int i, int j) {
        AttributeSet searchPacket;
        searchPacket = new AttributeSet((short) 407);
        searchPacket.addAttribute(new TaggedValue((short) 1, i));
        if (text != null) {
            searchPacket.addAttribute(new TaggedValue((short) 3, text));
        }
        if (text7 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 22, text7));
        }
        if (text2 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 8, text2));
        }
        if (text3 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 12, text3));
        }
        if (text4 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 14, text4));
        }
        if (text6 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 16, text6));
        }
        if (text5 != null) {
            searchPacket.addAttribute(new TaggedValue((short) 18, text5));
        }
        searchPacket.addAttribute(new TaggedValue((short) 2, j));
        enqueue(searchPacket);
    }

    /**
     * Marks the outstanding request answered and wakes run from its timed wait. It is synchronized
     * because wait and notify need this monitor.
     */
    public synchronized void signalResponse() {
        this.responseReceived = true;
        notify();
    }

    // Abandons the outstanding request: late replies to it no longer match, and the wait ends.
    public synchronized void cancel() {
        this.currentRequest = null;
        signalResponse();
    }

    // Dispatches server packets against the request that is currently outstanding.
    public synchronized void handleResponses(AttributeSet[] responses) {
        AttributeSet currentPacket;
        // Every packet in the batch is judged against this one snapshot of the outstanding
        // request. Only the 910 branch reads the field directly.
        currentPacket = this.currentRequest;
        // When a 300 request is outstanding, any replies are ignored. The socket closes and the
        // session resets. cancel then releases run's wait.
        if (currentPacket != null && currentPacket.getType() == 300) {
            // The new session gets its own GatewayClient: this one goes quiet.
            this.disconnected = false;
            this.connection.close();
            this.sessionState.resetSession();
            cancel();
            return;
        }
        if (responses != null) {
            for (int index = 0; index < responses.length; index++) {
                switch (responses[index].getType()) {
                    // Type 0 is an error reply, from the server or synthesized by run from an
                    // exception, with its text in tag 2. It is only acted on while a request is
                    // outstanding, and the branch depends on which request failed.
                    case 0:
                        if (currentPacket != null) {
                            this.ui.infoPopup.reset();
                            switch (currentPacket.getType()) {
                                // A failed sign-in closes the socket, restores the session state
                                // saved in setting 10 and clears loggedIn, so the next login
                                // starts from a new connection.
                                case 200:
                                    this.disconnected = false;
                                    if (this.connection != null) {
                                        this.connection.close();
                                        this.connection = null;
                                        Midlet.state = MainCanvas2.readSetting(10);
                                    }
                                    this.ui.showPopup(responses[index].getString((short) 2), MainCanvas2.formAction, "Error", this.ui.infoPopup.getSelectedId(), MainCanvas2.screenId, 21);
                                    this.loggedIn = false;
                                    break;
                                // While loginStage is 1, the networks are walked in the order 85,
                                // 86, 87, 88. Each one, failed or not, is flagged and the next is
                                // started with connectNext, so one error does not stop the chain.
                                // Network 88 hands over to 89.
                                case 206:
                                    this.ui.showPopup(responses[index].getString((short) 2), MainCanvas2.formAction, "Error", this.ui.infoPopup.getSelectedId(), MainCanvas2.screenId, 21);
                                    if (this.ui.loginStage == 1) {
                                        if (this.ui.imNetwork == 85) {
                                            MainCanvas2.msnAvailable = true;
                                            this.ui.imNetwork = 86;
                                            this.ui.connectNext();
                                        } else if (this.ui.imNetwork == 86) {
                                            MainCanvas2.yahooAvailable = true;
                                            this.ui.imNetwork = 87;
                                            this.ui.connectNext();
                                        } else if (this.ui.imNetwork == 87) {
                                            MainCanvas2.gtalkAvailable = true;
                                            this.ui.imNetwork = 88;
                                            this.ui.connectNext();
                                        } else if (this.ui.imNetwork == 88) {
                                            MainCanvas2.aimAvailable = true;
                                            this.ui.imNetwork = 89;
                                            this.ui.connectNext();
                                        }
                                    }
                                    break;
                                case 300:
                                    this.sessionState.resetSession();
                                    break;
                                // The context byte in tag 1 of the failed message decides where
                                // the error goes. Contexts 1, 4, 5, 6 and 8 record it in the
                                // conversation list; 2 and 9 show a popup; other contexts are
                                // ignored.
                                case 500:
                                    switch (currentPacket.getByte((short) 1)) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8:
                                            // Filing order: by the message id in tag 5 when
                                            // sendMessage set one, otherwise by origin and target
                                            // when the origin byte is above 1, otherwise by target
                                            // alone.
                                            if (currentPacket.getInt((short) 5) != null) {
                                                this.contactList.addOrUpdateMessage(2, currentPacket.getInt((short) 5).intValue(), responses[index].getString((short) 2), currentPacket.getByte((short) 1), currentPacket.getString((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                            } else if (currentPacket.getByte((short) 3) != null && currentPacket.getByte((short) 3) > 1) {
                                                this.contactList.addOrUpdateMessage(2, -1, responses[index].getString((short) 2), currentPacket.getByte((short) 1), null, "Error", currentPacket.getByte((short) 3), currentPacket.getString((short) 4), null, (short) 1, -1, -1);
                                            } else {
                                                this.contactList.addOrUpdateMessage(2, -1, responses[index].getString((short) 2), currentPacket.getByte((short) 1), currentPacket.getString((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                            }
                                            break;
                                        case 2:
                                        case 9:
                                            this.ui.showPopup(responses[index].getString((short) 2), MainCanvas2.formAction, "Error", this.ui.infoPopup.getSelectedId(), MainCanvas2.screenId, 21);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // A failed image lookup caches a "not found" entry under the
                                // requested key using sprite 41, which stops the same key being
                                // requested again while cached. It is done under the cache lock,
                                // like the 914 store.
                                case 913:
                                    synchronized (CachedImageGrid.cache) {
                                        CachedImageGrid.putEntry(currentPacket.getString((short) 1), MainCanvas2.getSprite(41), null, "not found");
                                        this.ui.clearPendingText();
                                        break;
                                    }
                                default:
                                    this.ui.showPopup(responses[index].getString((short) 2), MainCanvas2.formAction, "Error", this.ui.infoPopup.getSelectedId(), MainCanvas2.screenId, 21);
                                    break;
                            }
                            // Every error branch completes the request, so run stops waiting and
                            // sends the next packet.
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Type 1 is a plain success reply. A 998 or 999 request is answered by it
                    // without a sequence check. For other requests the sequence must match, or be
                    // zero or negative, which is accepted for any outstanding request.
                    case 1:
                        if (currentPacket != null && currentPacket.getType() == 998) {
                            MainCanvas2.loadState = 1;
                            this.responseReceived = true;
                            notify();
                        } else {
                            if (currentPacket != null && currentPacket.getType() == 999) {
                                // A 999 reply without bytes in tag 2 still reaches handleData, as
                                // a null array with -1, so the caller learns the sync ended with
                                // nothing.
                                if (responses[index].getBytes((short) 2) != null) {
                                    this.ui.handleData(responses[index].getBytes((short) 2), currentPacket.getInt((short) 2).intValue(), responses[index].getInt((short) 1).intValue());
                                } else {
                                    this.ui.handleData((byte[]) null, currentPacket.getInt((short) 2).intValue(), -1);
                                }
                                this.responseReceived = true;
                                notify();
                            } else if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                                this.ui.infoPopup.reset();
                                switch (currentPacket.getType()) {
                                    // After a successful registration the new username and
                                    // password from the request are saved and reloaded. This makes
                                    // them the stored credentials before the popup moves on.
                                    case 103:
                                        saveCredentials(currentPacket.getString((short) 1), currentPacket.getString((short) 2));
                                        loadCredentials();
                                        this.ui.showPopup(responses[index].getString((short) 1), 12, "Success", 0, 15, 20);
                                        break;
                                    case 204:
                                        MainCanvas2.accountActivated = true;
                                        this.ui.showPopup(responses[index].getString((short) 1), 18, "Success", 0, 10, 20);
                                        break;
                                    // Tag 1 of the request is kept as the account's mobile number
                                    // and the screen switches to 41.
                                    case 205:
                                        this.ui.setMenuMode(0);
                                        MainCanvas2.screenId = 41;
                                        MainCanvas2.mobileNumber = currentPacket.getString((short) 1);
                                        break;
                                    // Success steps through the networks the same way the error
                                    // branch does while loginStage is 1. At any other stage it
                                    // only marks the current network available and returns to
                                    // screen 10.
                                    case 206:
                                        if (this.ui.loginStage == 1) {
                                            if (this.ui.imNetwork == 85) {
                                                MainCanvas2.msnAvailable = true;
                                                this.ui.imNetwork = 86;
                                                this.ui.connectNext();
                                            } else if (this.ui.imNetwork == 86) {
                                                MainCanvas2.yahooAvailable = true;
                                                this.ui.imNetwork = 87;
                                                this.ui.connectNext();
                                            } else if (this.ui.imNetwork == 87) {
                                                MainCanvas2.gtalkAvailable = true;
                                                this.ui.imNetwork = 88;
                                                this.ui.connectNext();
                                            } else if (this.ui.imNetwork == 88) {
                                                MainCanvas2.aimAvailable = true;
                                                this.ui.imNetwork = 89;
                                                this.ui.connectNext();
                                            }
                                        } else {
                                            MainCanvas2.screenId = 10;
                                            this.ui.setMenuMode(0);
                                            if (this.ui.imNetwork == 85) {
                                                MainCanvas2.msnAvailable = true;
                                            } else if (this.ui.imNetwork == 86) {
                                                MainCanvas2.yahooAvailable = true;
                                            } else if (this.ui.imNetwork == 87) {
                                                MainCanvas2.gtalkAvailable = true;
                                            } else if (this.ui.imNetwork == 88) {
                                                MainCanvas2.aimAvailable = true;
                                            }
                                        }
                                        break;
                                    // Returns to screen 10 with the sign-in menu rebuilt in mode
                                    // 24.
                                    case 302:
                                        MainCanvas2.screenId = 10;
                                        this.ui.setMenuMode(24);
                                        this.ui.buildSignInMenu();
                                        break;
                                    case 405:
                                        this.ui.setMenuMode(0);
                                        MainCanvas2.screenId = 10;
                                        break;
                                    // Success for the edits on the list: 406 removes the selected
                                    // contact, 409 the selected group, 410 renames the selection,
                                    // and 413 or 414 drop the head contact request. All then
                                    // return to screen 10.
                                    case 406:
                                    case 409:
                                    case 410:
                                    case 413:
                                    case 414:
                                        if (currentPacket.getType() == 406) {
                                            this.buddyList.remove(this.ui.selectedContact);
                                        } else if (currentPacket.getType() == 409) {
                                            this.buddyList.remove(this.ui.selectedGroup);
                                        } else if (currentPacket.getType() == 410) {
                                            this.buddyList.renameSelected(currentPacket.getString((short) 2));
                                        } else if (currentPacket.getType() == 413 || currentPacket.getType() == 414) {
                                            synchronized (this.ui.contactRequests) {
                                                this.ui.contactRequests.removeElementAt(0);
                                            }
                                        }
                                        MainCanvas2.screenId = 10;
                                        this.ui.setMenuMode(0);
                                        break;
                                    // The selected contact is removed and reinserted so it appears
                                    // under its new group. Property 54 holds the group id,
                                    // matching tag 2 of 402 replies.
                                    case 411:
                                        outgoingMessage = this.ui.selectedContact;
                                        if (this.buddyList.remove(this.ui.selectedContact)) {
                                            outgoingMessage.setProperty(54, new StringBuffer().append(currentPacket.getInt((short) 2).intValue()).toString());
                                            this.buddyList.insert(outgoingMessage, true, false);
                                        } else {
                                            this.buddyList.setSelection(this.buddyList.indexOfContact(currentPacket.getInt((short) 1).intValue()));
                                        }
                                        this.ui.setMenuMode(0);
                                        break;
                                    case 417:
                                    case 703:
                                    case 705:
                                    case 706:
                                    case 709:
                                    case 710:
                                    case 752:
                                        this.ui.setMenuMode(0);
                                        // For 703 and 705 only, tag 1 is added to the recent list
                                        // and the view returns to screen 10, unless screen 10 or 6
                                        // is already showing.
                                        if (currentPacket.getType() == 703 || currentPacket.getType() == 705) {
                                            if (MainCanvas2.screenId != 10 && MainCanvas2.screenId != 6) {
                                                MainCanvas2.screenId = 10;
                                            }
                                            this.ui.addRecentEntry(currentPacket.getString((short) 1));
                                        }
                                        break;
                                    case 500:
                                        // Context 2 confirms an SMS and 9 a mail. Flags 2 or 5 in
                                        // tag 6 record a "Photo Sent!" info entry. Anything else
                                        // completes the request and returns at once, which also
                                        // skips any later packets in this batch and the final
                                        // repaint.
                                        if (((short) currentPacket.getByte((short) 1)) == 2) {
                                            this.ui.showPopup("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas2.screenId, 20);
                                        } else if (((short) currentPacket.getByte((short) 1)) == 9) {
                                            this.ui.showPopup(responses[index].getString((short) 1), 43, "Send Mail", 0, MainCanvas2.screenId, 20);
                                        } else if (currentPacket.getShort((short) 6) != null && (currentPacket.getShort((short) 6) == 2 || currentPacket.getShort((short) 6) == 5)) {
                                            this.contactList.addOrUpdateMessage(2, currentPacket.getInt((short) 5) != null ? currentPacket.getInt((short) 5).intValue() : -1, "Photo Sent!", currentPacket.getByte((short) 1), currentPacket.getString((short) 4) != null ? currentPacket.getString((short) 4).toString() : null, "Info", currentPacket.getByte((short) 3), currentPacket.getString((short) 4), null, (short) 1, -1, -1);
                                        } else {
                                            this.responseReceived = true;
                                            notify();
                                            return;
                                        }
                                        break;
                                    // Opens the URL returned by an upload, or scrapbookUrl when
                                    // the reply carries none.
                                    case 504:
                                        if (responses[index].getString((short) 1) != null) {
                                            this.ui.openChat(responses[index].getString((short) 1), (String) null, 48);
                                        } else {
                                            this.ui.openChat(MainCanvas2.scrapbookUrl, (String) null, 48);
                                        }
                                        break;
                                    case 600:
                                        MainCanvas2.screenId = 10;
                                        this.ui.setMenuMode(this.ui.infoPopup.getSelectedId());
                                        break;
                                    case 704:
                                    case 753:
                                        this.ui.setMenuMode(0);
                                        this.contactList.removeSelected();
                                        break;
                                    // A flag byte of 1 keeps both numbers and asks for
                                    // confirmation in mode 22 with formAction 29. Otherwise the
                                    // reply is shown as a success.
                                    case 800:
                                        if (currentPacket.getByte((short) 4) == 1) {
                                            MainCanvas2.inputBuffer = currentPacket.getString((short) 1);
                                            MainCanvas2.secondaryInput = currentPacket.getString((short) 2);
                                            MainCanvas2.formAction = 29;
                                            this.ui.confirmDialog = new Menu(this.ui, 22, "Confirm", 0);
                                            this.ui.confirmDialog.setMessage(responses[index].getString((short) 1));
                                            this.ui.setMenuMode(22);
                                        } else {
                                            this.ui.showPopup(responses[index].getString((short) 1), 16, "Success", 0, 10, 20);
                                        }
                                        break;
                                    case 805:
                                        this.ui.showPopup(responses[index].getString((short) 1), 43, "Info", 0, MainCanvas2.screenId, 20);
                                        break;
                                    case 900:
                                        this.ui.showPopup(responses[index].getString((short) 1), 16, "Success", 0, 10, 20);
                                        break;
                                    case 904:
                                        this.ui.setMenuMode(0);
                                        MainCanvas2.screenId = 15;
                                        break;
                                    // At loginStage 3 the save cleared the current network's
                                    // stored details, so only that network's flag is dropped.
                                    // Otherwise a flag is set for each network whose account tag
                                    // is present: 15 MSN, 18 Yahoo, 24 Google Talk, 21 AIM. Stage
                                    // 0 then advances the login to step 3 and later stages go back
                                    // to the sign-in menu.
                                    case 907:
                                        if (this.ui.loginStage == 3) {
                                            if (this.ui.imNetwork == 85) {
                                                MainCanvas2.msnStored = false;
                                            }
                                            if (this.ui.imNetwork == 86) {
                                                MainCanvas2.yahooStored = false;
                                            }
                                            if (this.ui.imNetwork == 87) {
                                                MainCanvas2.gtalkStored = false;
                                            }
                                            if (this.ui.imNetwork == 88) {
                                                MainCanvas2.aimStored = false;
                                            }
                                            this.ui.loginStage = 4;
                                            this.ui.buildSignInMenu();
                                        } else {
                                            if (currentPacket.getString((short) 15) != null) {
                                                MainCanvas2.msnStored = true;
                                            }
                                            if (currentPacket.getString((short) 18) != null) {
                                                MainCanvas2.yahooStored = true;
                                            }
                                            if (currentPacket.getString((short) 24) != null) {
                                                MainCanvas2.gtalkStored = true;
                                            }
                                            if (currentPacket.getString((short) 21) != null) {
                                                MainCanvas2.aimStored = true;
                                            }
                                            if (this.ui.loginStage == 0) {
                                                this.ui.advanceLogin(3);
                                            } else {
                                                this.ui.loginStage = 4;
                                                MainCanvas2.screenId = 10;
                                                this.ui.buildSignInMenu();
                                            }
                                        }
                                        break;
                                    case 910:
                                        // The byte sent by sendSetting chooses the URL slot. Every
                                        // value, including unknown ones, still opens the returned
                                        // URL.
                                        switch (this.currentRequest.getAttribute((short) 1).asByte()) {
                                            case 1:
                                                MainCanvas2.scrapbookUrl = responses[index].getString((short) 1);
                                                break;
                                            case 3:
                                                MainCanvas2.profileUrl = responses[index].getString((short) 1);
                                                break;
                                            case 4:
                                                MainCanvas2.accountUrl = responses[index].getString((short) 1);
                                                break;
                                            case 5:
                                                MainCanvas2.communityUrl = responses[index].getString((short) 1);
                                                break;
                                            case 6:
                                                MainCanvas2.myPhotoUrl = responses[index].getString((short) 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        this.ui.openChat(responses[index].getString((short) 1), (String) null, this.currentRequest.getAttribute((short) 1).asByte() == 2 ? 44 : 48);
                                        break;
                                    default:
                                        break;
                                }
                                this.responseReceived = true;
                                notify();
                            }
                        }
                        break;
                    // Type 3 confirms a working connection. On screens 42 and 13 the session
                    // state, host and port are saved, the socket is closed and the view moves to
                    // screen 15, or to 43 when no connection type has been chosen yet.
                    case 3:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            if (MainCanvas2.screenId == 42 || MainCanvas2.screenId == 13) {
                                this.ui.infoPopup.reset();
                                this.ui.setMenuMode(0);
                                MainCanvas2.saveSetting(10, Midlet.state);
                                MainCanvas2.saveServerSetting(1, SocketConnection.host);
                                MainCanvas2.saveServerSetting(2, SocketConnection.port);
                                if (MainCanvas2.connectionTypeChosen) {
                                    MainCanvas2.screenId = 15;
                                } else {
                                    MainCanvas2.screenId = 43;
                                }
                                this.connection.close();
                                this.connection = null;
                            }
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Stores text and a kind byte for the UI to show later. This packet type never
                    // completes a request.
                    case 5:
                        MainCanvas2.pendingInfo = responses[index].getString((short) 2);
                        MainCanvas2.pendingInfoKind = responses[index].getByte((short) 3);
                        break;
                    // Opens the form chosen by tag 1 of the help request, showing the reply text.
                    // An unlisted value still completes the request but opens no form.
                    case 6:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.ui.infoPopup.reset();
                            if (currentPacket.getInt((short) 1).intValue() == 1) {
                                this.ui.alertForm = new FormScreen2("Search Room", 35, responses[index].getString((short) 1));
                                MainCanvas2.screenId = 35;
                            } else if (currentPacket.getInt((short) 1).intValue() == 2) {
                                this.ui.alertForm = new FormScreen2("Create Room", 12, responses[index].getString((short) 1));
                                MainCanvas2.screenId = 12;
                            } else if (currentPacket.getInt((short) 1).intValue() == 4 || currentPacket.getInt((short) 1).intValue() == 34) {
                                this.ui.alertForm = new FormScreen2("Make Call", 18, responses[index].getString((short) 1));
                                MainCanvas2.screenId = 18;
                            } else if (currentPacket.getInt((short) 1).intValue() == 5) {
                                this.ui.alertForm = new FormScreen2("Registration Help?", 36, responses[index].getString((short) 1));
                                MainCanvas2.screenId = 36;
                            }
                            this.ui.setMenuMode(0);
                            this.responseReceived = true;
                            notify();
                            continue;
                        } else {
                            continue;
                        }
                    // Unsolicited as well as matching 102 replies are accepted. The whole packet
                    // becomes the registration form resources that a later 104 reply adds to.
                    case 102:
                        MainCanvas2.screenId = 30;
                        FormScreen2.resources = responses[index];
                        this.ui.currentForm = new FormScreen2("Registration", 30, (String) null);
                        this.ui.setMenuMode(0);
                        this.responseReceived = true;
                        notify();
                        break;
                    // A registration error adds tags 2 and 3 of the reply to the stored resources.
                    // It rebuilds the form and refills it from the pending request, blank if none,
                    // so the user can correct it. FormScreen2.resources must have been set by a
                    // 102 reply first.
                    case 104:
                        this.ui.infoPopup.reset();
                        FormScreen2.resources.addAttribute(new TaggedValue((short) 2, responses[index].getString((short) 2)));
                        FormScreen2.resources.addAttribute(new TaggedValue((short) 3, responses[index].getBytes((short) 3)));
                        this.ui.currentForm = new FormScreen2("Registration", 30, (String) null);
                        this.ui.currentForm.setValueByLabel("Username", this.currentRequest == null ? "" : this.currentRequest.getString((short) 1));
                        this.ui.currentForm.setValueByLabel("Password", this.currentRequest == null ? "" : this.currentRequest.getString((short) 2));
                        this.ui.currentForm.setValueByLabel("Mobile Number", this.currentRequest == null ? "" : this.currentRequest.getString((short) 3));
                        this.ui.showPopup(responses[index].getString((short) 1), MainCanvas2.formAction, "Error", 0, 30, 21);
                        this.responseReceived = true;
                        notify();
                        break;
                    // The challenge reply: tag 2 is kept on SocketConnection and tag 1 is the salt
                    // that sendPasswordHash combines with the stored password. The 202 answer is
                    // queued behind anything already waiting.
                    case 201:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            SocketConnection.challenge = responses[index].getString((short) 2);
                            this.ui.infoPopup.updateMessage("Logging in...");
                            sendPasswordHash(credentials[1], responses[index].getString((short) 1));
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Sign-in succeeded. Each network byte means 0 none stored, nonzero stored, 2
                    // stored and available: tag 6 MSN, 17 Google Talk, 8 Yahoo, 7 AIM.
                    case 203:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.loggedIn = true;
                            MainCanvas2.mobileNumber = responses[index].getString((short) 1);
                            MainCanvas2.accountActivated = responses[index].getByte((short) 2) != 0;
                            MainCanvas2.msnStored = responses[index].getByte((short) 6) != 0;
                            MainCanvas2.msnAvailable = responses[index].getByte((short) 6) == 2;
                            MainCanvas2.gtalkStored = responses[index].getByte((short) 17) != 0;
                            MainCanvas2.gtalkAvailable = responses[index].getByte((short) 17) == 2;
                            MainCanvas2.yahooStored = responses[index].getByte((short) 8) != 0;
                            MainCanvas2.yahooAvailable = responses[index].getByte((short) 8) == 2;
                            MainCanvas2.aimStored = responses[index].getByte((short) 7) != 0;
                            MainCanvas2.aimAvailable = responses[index].getByte((short) 7) == 2;
                            MainCanvas2.pendingTitle = responses[index].getString((short) 11);
                            MainCanvas2.unusedText = responses[index].getString((short) 12);
                            MainCanvas2.mailUrl = responses[index].getString((short) 13);
                            if (MainCanvas2.mailUrl != null) {
                                MainCanvas2.unusedCounter = responses[index].getInt((short) 14);
                            }
                            if (responses[index].getByte((short) 18) != null) {
                                MainCanvas2.callThroughReady = responses[index].getByte((short) 18) == 1;
                            }
                            // Clears the tree and every list the 911 entries fill, so signing in
                            // again rebuilds them instead of appending duplicates.
                            this.ui.contactTree.reset();
                            MainCanvas2.roomUsers.removeAllElements();
                            MainCanvas2.extraRooms.removeAllElements();
                            MainCanvas2.contactMenuItems.removeAllElements();
                            MainCanvas2.mailMenuItems.removeAllElements();
                            MainCanvas2.communityMenuItems.removeAllElements();
                            MainCanvas2.photoMenuItems.removeAllElements();
                            MainCanvas2.roomMenuItems.removeAllElements();
                            MainCanvas2.unusedList.removeAllElements();
                            // For example, pendingTitle "USD" gives the label "Amount (USD)".
                            MainCanvas2.amountLabel = new StringBuffer("Amount (").append(MainCanvas2.pendingTitle).append(")").toString();
                            if (responses[index].getString((short) 3) != null) {
                                // When tag 3 is present, a kind byte of 1 makes it announcement
                                // text and any other kind makes it a URL.
                                MainCanvas2.announcementKind = responses[index].getByte((short) 4);
                                if (MainCanvas2.announcementKind == 1) {
                                    MainCanvas2.announcementText = responses[index].getString((short) 3);
                                } else {
                                    MainCanvas2.announcementUrl = responses[index].getString((short) 3);
                                }
                            }
                            // A changed emoticon size is saved as setting 12, and the image grid
                            // is recalculated and its stores pruned, since cached images were made
                            // at the old size.
                            if (responses[index].getInt((short) 16) != null && MainCanvas2.emoticonSize != responses[index].getInt((short) 16).intValue()) {
                                MainCanvas2.emoticonSize = responses[index].getInt((short) 16);
                                MainCanvas2.saveSetting(12, MainCanvas2.emoticonSize);
                                CachedImageGrid.recalcGrid();
                                CachedImageGrid.pruneRecordStores();
                            }
                            this.ui.infoPopup.updateMessage("<<>>Rileychat<<>>");
                            // Queues the 400 request. run waits up to 90 seconds for its replies
                            // instead of 60.
                            sendEmptyRequest((short) 400);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Network status change. Tag 1 identifies the network (2 MSN, 4 Yahoo, 6
                    // Google Talk, 3 AIM) and a tag 2 of 1 means it came up. A network going down
                    // only produces an error menu, with tag 3's text, and a group status change if
                    // it was flagged available, so repeated downs are shown once.
                    case 207:
                        if (responses[index].getByte((short) 2) == 1) {
                            if (responses[index].getByte((short) 1) == 2) {
                                MainCanvas2.msnAvailable = true;
                                break;
                            } else if (responses[index].getByte((short) 1) == 4) {
                                MainCanvas2.yahooAvailable = true;
                                break;
                            } else if (responses[index].getByte((short) 1) == 6) {
                                MainCanvas2.gtalkAvailable = true;
                                break;
                            } else if (responses[index].getByte((short) 1) == 3) {
                                MainCanvas2.aimAvailable = true;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            if (MainCanvas2.msnAvailable && responses[index].getByte((short) 1) == 2) {
                                this.ui.errorPopup = new Menu(this.ui, 21, "MSN", 0);
                                this.buddyList.applyGroupStatus(1, false);
                                MainCanvas2.msnAvailable = false;
                            } else if (MainCanvas2.yahooAvailable && responses[index].getByte((short) 1) == 4) {
                                this.ui.errorPopup = new Menu(this.ui, 21, "Yahoo!", 0);
                                this.buddyList.applyGroupStatus(2, false);
                                MainCanvas2.yahooAvailable = false;
                            } else if (MainCanvas2.gtalkAvailable && responses[index].getByte((short) 1) == 6) {
                                this.ui.errorPopup = new Menu(this.ui, 21, "Google Talk", 0);
                                this.buddyList.applyGroupStatus(4, false);
                                MainCanvas2.gtalkAvailable = false;
                            } else if (MainCanvas2.aimAvailable && responses[index].getByte((short) 1) == 3) {
                                this.ui.errorPopup = new Menu(this.ui, 21, "AIM", 0);
                                this.buddyList.applyGroupStatus(3, false);
                                MainCanvas2.aimAvailable = false;
                            } else {
                                break;
                            }
                            this.ui.errorPopup.setMessage(responses[index].getString((short) 3));
                            this.ui.setMenuMode(21);
                        }
                        break;
                    // The server has ended the session, or run synthesized this after a timeout.
                    // Teardown only happens while loggedIn. Either way, the request completes so
                    // run moves on.
                    case 301:
                        if (this.loggedIn) {
                            this.disconnected = false;
                            this.ui.infoPopup.reset();
                            if (this.connection != null) {
                                this.connection.close();
                                this.connection = null;
                                Midlet.state = MainCanvas2.readSetting(10);
                            }
                            this.loggedIn = false;
                            this.ui.showPopup(responses[index].getString((short) 1), MainCanvas2.formAction, "Error", -1, MainCanvas2.screenId, 21);
                            this.ui.display.setCurrent(this.ui);
                            this.ui.buildMenus();
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    // A group entry: tag 2 name, tag 1 id. A matching 408 request inserts it and
                    // returns to the list. A matching reply for another request inserts it only if
                    // the group id is not listed yet. An unsolicited one is always inserted.
                    case 401: {
                        FormItem3 probe = new FormItem3(responses[index].getString((short) 2), responses[index].getInt((short) 1).intValue(), false, 0);
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            if (currentPacket.getType() == 408) {
                                MainCanvas2.screenId = 10;
                                this.ui.setMenuMode(0);
                                this.ui.infoPopup.reset();
                                this.buddyList.insert(probe, true, false);
                                this.responseReceived = true;
                                notify();
                            } else if (this.buddyList.indexOfGroup(probe.groupId) == -1) {
                                this.buddyList.insert(probe, false, false);
                            }
                        } else {
                            this.buddyList.insert(probe, true, false);
                        }
                        break;
                    }
                    // Builds a contact entry from the reply. Tag 1 id becomes property 53 and tag
                    // 2 group becomes 54. Each network address tag and its status byte become a
                    // property pair, with 99 when the status byte is missing.
                    case 402: {
                        pendingMessage = new FormItem3(null, 99, -1, 0);
                        boolean update = false;
                        pendingMessage.setProperty(53, new StringBuffer().append(responses[index].getInt((short) 1)).toString());
                        if (responses[index].getInt((short) 2) != null) {
                            pendingMessage.setProperty(54, new StringBuffer().append(responses[index].getInt((short) 2)).toString());
                        }
                        if (responses[index].getString((short) 3) != null) {
                            pendingMessage.setProperty(4, responses[index].getString((short) 3));
                        }
                        if (responses[index].getString((short) 8) != null) {
                            pendingMessage.setProperty(1, responses[index].getString((short) 8));
                        }
                        if (responses[index].getString((short) 12) != null) {
                            pendingMessage.setProperty(57, responses[index].getString((short) 12));
                            pendingMessage.setProperty(58, new StringBuffer().append(responses[index].getByte((short) 13).byteValue()).toString());
                            // The update flag makes property 69 come only from the first network
                            // block present, checked in the order of tags 12, 14, 18, 22, 16.
                            if (!update) {
                                pendingMessage.setProperty(69, new StringBuffer().append(pendingMessage.status).toString());
                                update = true;
                            }
                        }
                        if (responses[index].getString((short) 14) != null) {
                            pendingMessage.setProperty(59, responses[index].getString((short) 14));
                            pendingMessage.setProperty(60, new StringBuffer().append(responses[index].getByte((short) 15) != null ? responses[index].getByte((short) 15) : 99).toString());
                            if (!update) {
                                pendingMessage.setProperty(69, new StringBuffer().append(pendingMessage.msnStatus).toString());
                                update = true;
                            }
                        }
                        if (responses[index].getString((short) 18) != null) {
                            pendingMessage.setProperty(75, responses[index].getString((short) 18));
                            pendingMessage.setProperty(76, new StringBuffer().append(responses[index].getByte((short) 19) != null ? responses[index].getByte((short) 19) : 99).toString());
                            if (!update) {
                                pendingMessage.setProperty(69, new StringBuffer().append(pendingMessage.yahooStatus).toString());
                                update = true;
                            }
                        }
                        if (responses[index].getString((short) 22) != null) {
                            pendingMessage.setProperty(79, responses[index].getString((short) 22));
                            pendingMessage.setProperty(80, new StringBuffer().append(responses[index].getByte((short) 23) != null ? responses[index].getByte((short) 23) : 99).toString());
                            if (!update) {
                                pendingMessage.setProperty(69, new StringBuffer().append(pendingMessage.gtalkStatus).toString());
                                update = true;
                            }
                        }
                        if (responses[index].getString((short) 16) != null) {
                            pendingMessage.setProperty(77, responses[index].getString((short) 16));
                            pendingMessage.setProperty(78, new StringBuffer().append(responses[index].getByte((short) 17) != null ? responses[index].getByte((short) 17) : 99).toString());
                            if (!update) {
                                pendingMessage.setProperty(69, new StringBuffer().append(pendingMessage.aimStatus).toString());
                                update = true;
                            }
                        }
                        // Only a matching reply to 405, 407 or 413 finishes a request. A 407
                        // removes the old entry before the new one goes in, and a 413 drops the
                        // head contact request. Any other 402 packet just updates the list.
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0) && (currentPacket.getType() == 405 || currentPacket.getType() == 407 || currentPacket.getType() == 413)) {
                            this.ui.infoPopup.reset();
                            this.ui.setMenuMode(0);
                            if (currentPacket.getType() == 407) {
                                this.buddyList.remove(this.ui.selectedContact);
                            }
                            if (currentPacket.getType() == 413) {
                                synchronized (this.ui.contactRequests) {
                                    this.ui.contactRequests.removeElementAt(0);
                                }
                            }
                            this.buddyList.insert(pendingMessage, true, false);
                            if (this.contactList.getSelectedIndex() == -1) {
                                MainCanvas2.screenId = 10;
                            } else {
                                MainCanvas2.screenId = 6;
                                // If the open conversation belongs to this contact, the new
                                // details are merged into it.
                                if (this.contactList.getItem(this.contactList.getSelectedIndex()).getDescription() != null && this.contactList.getItem(this.contactList.getSelectedIndex()).getDescription().equals(pendingMessage.username)) {
                                    this.contactList.getItem(this.contactList.getSelectedIndex()).merge(pendingMessage);
                                }
                            }
                            // Clearing the local snapshot makes later packets in this batch behave
                            // as if no request were outstanding, so the reply is consumed once.
                            currentPacket = null;
                            this.responseReceived = true;
                            notify();
                        } else {
                            int choose = -1;
                            // replace an existing entry with the same id
                            if ((choose = this.buddyList.indexOfContact(responses[index].getInt((short) 1).intValue())) != -1) {
                                this.buddyList.remove(this.buddyList.getEntry(choose));
                            }
                            this.buddyList.insert(pendingMessage, false, false);
                        }
                        break;
                    }
                    // Marks the end of loading the list. Selection resets and login advances to
                    // step 0. Setting 10 is written only if it has never been set (-1).
                    // disconnected becomes true, which lets idle keep-alives start.
                    case 403:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.ui.infoPopup.reset();
                            this.ui.setMenuMode(0);
                            this.buddyList.setSelection(0);
                            this.contactList.setSelectedIndex(-1);
                            this.ui.advanceLogin(0);
                            if (MainCanvas2.readSetting(10) == -1) {
                                MainCanvas2.saveSetting(10, Midlet.state);
                            }
                            this.disconnected = true;
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Status change for the contact with the tag 1 id. Missing status bytes are
                    // passed as -1. Tags are passed in the order 2, 3, 5, 4, 7.
                    case 404:
                        this.buddyList.updateEntry(responses[index].getInt((short) 1).intValue(), responses[index].getByte((short) 2) != null ? responses[index].getByte((short) 2) : -1, responses[index].getByte((short) 3) != null ? responses[index].getByte((short) 3) : -1, responses[index].getByte((short) 5) != null ? responses[index].getByte((short) 5) : -1, responses[index].getByte((short) 4) != null ? responses[index].getByte((short) 4) : -1, responses[index].getByte((short) 7) != null ? responses[index].getByte((short) 7) : -1);
                        break;
                    // Contact requests queue up as pairs of tag 1 and tag 2. The 413 and 414
                    // success handlers remove element 0, so they are answered oldest first.
                    case 412:
                        synchronized (this.ui.contactRequests) {
                            String[] request = {responses[index].getString((short) 1), responses[index].getString((short) 2)};
                            this.ui.contactRequests.addElement(request);
                        }
                        break;
                    case 416: {
                        this.ui.infoPopup.reset();
                        this.ui.currentMenu = new Menu(this.ui, 34, "Blocked Users", 29);
                        int i = 0;
                        // the list arrives as ';'-terminated names
                        while (responses[index].getString((short) 2) != null && i < responses[index].getString((short) 2).length()) {
                            int j = responses[index].getString((short) 2).indexOf(";", i);
                            this.ui.currentMenu.addItem(-1, responses[index].getString((short) 2).substring(i, j), (byte) 1, null, -1);
                            i = j + 1;
                        }
                        // An empty or missing list shows a popup instead of an empty menu. The
                        // request completes in both cases.
                        if (this.ui.currentMenu.size() == 0) {
                            this.ui.showPopup("Your block list is empty.", MainCanvas2.formAction, "Error", 3, MainCanvas2.screenId, 21);
                        } else {
                            this.ui.setMenuMode(34);
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    }
                    // An incoming message. Origins 2 and 3 are filed by the tag 4 target with no
                    // id. Other origins are filed by the tag 5 id and the sender in tag 2. The
                    // first argument is 4 when tag 9 is present and 1 otherwise, while error
                    // entries use 2.
                    case 500:
                        if (responses[index].getByte((short) 3) == 3 || responses[index].getByte((short) 3) == 2) {
                            this.contactList.addOrUpdateMessage(responses[index].getByte((short) 9) != null ? 4 : 1, -1, responses[index].getString((short) 8), responses[index].getByte((short) 1), null, responses[index].getString((short) 2), responses[index].getByte((short) 3), responses[index].getString((short) 4), responses[index].getString((short) 11), responses[index].getShort((short) 6), responses[index].getInt((short) 12) != null ? responses[index].getInt((short) 12).intValue() : -1, responses[index].getInt((short) 13) != null ? responses[index].getInt((short) 13).intValue() : -1);
                        } else {
                            this.contactList.addOrUpdateMessage(1, responses[index].getInt((short) 5) != null ? responses[index].getInt((short) 5).intValue() : -1, responses[index].getString((short) 8), responses[index].getByte((short) 1), responses[index].getString((short) 2), responses[index].getString((short) 2), responses[index].getByte((short) 3), null, responses[index].getString((short) 11), responses[index].getShort((short) 6), responses[index].getInt((short) 12) != null ? responses[index].getInt((short) 12).intValue() : -1, responses[index].getInt((short) 13) != null ? responses[index].getInt((short) 13).intValue() : -1);
                        }
                        break;
                    case 502:
                        synchronized (this.ui.contactList) {
                            this.ui.addNotification(responses[index]);
                        }
                        break;
                    case 503:
                        MainCanvas2.unusedCounter = responses[index].getInt((short) 1);
                        break;
                    // One chat room per packet. The menu label shows tag 4 over tag 3, for example
                    // "(5/20)". The menu is created if it is missing or of another kind. This
                    // packet never completes the request; a following 702 does.
                    case 701:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            if (currentPacket.getType() == 700 && currentPacket.getString((short) 3) != null) {
                                this.ui.chatRooms.addElement(responses[index]);
                            } else {
                                if (this.ui.currentMenu == null || this.ui.currentMenu.kind != 7) {
                                    this.ui.currentMenu = new Menu(this.ui, 7, "Chat Rooms", 0);
                                }
                                this.ui.currentMenu.addItem(40, responses[index].getString((short) 1), (byte) 1, new StringBuffer("(").append(responses[index].getInt((short) 4)).append("/").append(responses[index].getInt((short) 3)).append(")").toString(), -1);
                            }
                        }
                        break;
                    // Ends a room listing. Tag 1 is the page count, and the title shows the
                    // current page over it. For page 1 of 3 a separator and "Next" are added, for
                    // 3 of 3 a separator and "Previous", and for 1 of 1 neither.
                    case 702:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.ui.infoPopup.reset();
                            if (currentPacket.getType() == 700 && currentPacket.getString((short) 3) != null) {
                                this.ui.showChatRooms();
                            } else {
                                if (this.ui.currentMenu == null || this.ui.currentMenu.size() == 0) {
                                    // With no rooms, the request completes and the method returns
                                    // after a repaint, skipping any later packets in this batch.
                                    this.ui.showPopup("No chat rooms found.", MainCanvas2.formAction, "Error", 7, MainCanvas2.screenId, 21);
                                    ((Canvas) this.ui).repaint();
                                    this.responseReceived = true;
                                    notify();
                                    return;
                                }
                                this.ui.currentMenu.title = new StringBuffer("Chat Rooms (").append(MainCanvas2.roomPage).append("/").append(responses[index].getByte((short) 1)).append(")").toString();
                                if (MainCanvas2.roomPage < responses[index].getByte((short) 1) || MainCanvas2.roomPage > 1) {
                                    this.ui.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                                }
                                if (MainCanvas2.roomPage < responses[index].getByte((short) 1)) {
                                    this.ui.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
                                }
                                if (MainCanvas2.roomPage > 1) {
                                    this.ui.currentMenu.addItem(-1, "Previous", MainCanvas2.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
                                }
                            }
                            MainCanvas2.screenId = 10;
                            this.ui.setMenuMode(7);
                            if (responses[index].getString((short) 2) != null) {
                                this.ui.showPopup(responses[index].getString((short) 2), 43, "Info", this.ui.getMenuMode(), MainCanvas2.screenId, 20);
                            }
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // A room's user list. The current formAction decides which menu gets built.
                    // Tag 2 holds all nicks, tag 3 the admins and tag 4 the muted users, each as
                    // ';'-terminated names. For "x;yz;" the loop reads "x" at 0 to 1 and "yz" at 2
                    // to 4, then stops at length 5.
                    case 708:
                    case 755: {
                        this.ui.infoPopup.reset();
                        Vector admins = new Vector();
                        Vector muted = new Vector();
                        int i = 0;
                        if (MainCanvas2.formAction == 39) {
                            this.ui.currentMenu = new Menu(this.ui, 30, "Kick User", 0);
                            this.ui.setMenuMode(30);
                        } else if (MainCanvas2.formAction == 105) {
                            this.ui.currentMenu = new Menu(this.ui, 42, "Mute User", 0);
                            this.ui.setMenuMode(42);
                        } else if (MainCanvas2.formAction == 40 || MainCanvas2.formAction == 44) {
                            if (MainCanvas2.formAction == 44) {
                                this.ui.currentMenu = new Menu(this.ui, 33, "Emote Target", 0);
                            } else {
                                this.ui.currentMenu = new Menu(this.ui, 33, "View User's Profile", 0);
                            }
                            this.ui.setMenuMode(33);
                        } else if (MainCanvas2.formAction == 41) {
                            this.ui.currentMenu = new Menu(this.ui, 31, "Private Chat", 0);
                            this.ui.setMenuMode(31);
                        } else if (MainCanvas2.formAction == 42) {
                            this.ui.currentMenu = new Menu(this.ui, 35, "Add to Contact List", 0);
                            this.ui.setMenuMode(35);
                        }
                        // Each name must be followed by ';'. A missing terminator makes indexOf
                        // return -1 and substring throw, which run reports through
                        // handleDisconnect.
                        while (responses[index].getString((short) 3) != null && i < responses[index].getString((short) 3).length()) {
                            int j = responses[index].getString((short) 3).indexOf(";", i);
                            admins.addElement(responses[index].getString((short) 3).substring(i, j));
                            i = j + 1;
                        }
                        i = 0;
                        if (responses[index].getString((short) 4) != null) {
                            while (i < responses[index].getString((short) 4).length()) {
                                int j = responses[index].getString((short) 4).indexOf(";", i);
                                muted.addElement(responses[index].getString((short) 4).substring(i, j));
                                i = j + 1;
                            }
                        }
                        i = 0;
                        if (responses[index].getString((short) 2) != null) {
                            while (i < responses[index].getString((short) 2).length()) {
                                int j = responses[index].getString((short) 2).indexOf(";", i);
                                String nick = responses[index].getString((short) 2).substring(i, j);
                                this.ui.currentMenu.addItem(73, nick, (byte) 1, null, 3);
                                // A muted nick is rewritten in place, showing "(Un-mute)" only in
                                // the mute menu. An admin nick gets an "(Admin)" suffix.
                                for (int j2 = 0; j2 < muted.size(); j2++) {
                                    if (nick.equals(muted.elementAt(j2).toString())) {
                                        this.ui.currentMenu.setItem(this.ui.currentMenu.size() - 1, 73, nick, (byte) 1, MainCanvas2.formAction == 105 ? "(Un-mute)" : null, 2, null);
                                        break;
                                    }
                                }
                                for (int j2 = 0; j2 < admins.size(); j2++) {
                                    if (nick.equals(admins.elementAt(j2).toString())) {
                                        this.ui.currentMenu.setItemSuffix(this.ui.currentMenu.size() - 1, "(Admin)");
                                        break;
                                    }
                                }
                                i = j + 1;
                            }
                        }
                        // The add-to-contacts menu counts as empty at one entry or fewer. The
                        // private chat menu always offers free entry of a username.
                        if (this.ui.getMenuMode() == 35 && this.ui.currentMenu.size() <= 1) {
                            this.ui.showPopup("The chat room is empty.", MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
                        } else if (this.ui.getMenuMode() == 31) {
                            this.ui.currentMenu.addItem(-1, 0, "Enter Username", (byte) 1, null);
                            this.ui.currentMenu.addItem(-1, 1, null, (byte) 1, null);
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    }
                    // Only answers a matching 751 request. Other 750 packets also set the info
                    // text, with the tag 2 string as well.
                    case 750:
                        if (currentPacket != null && currentPacket.getType() == 751 && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.ui.infoPopup.reset();
                            this.contactList.setInfoText(responses[index].getString((short) 1), null);
                            this.responseReceived = true;
                            notify();
                        } else {
                            this.contactList.setInfoText(responses[index].getString((short) 1), responses[index].getString((short) 2));
                        }
                        this.ui.setMenuMode(0);
                        break;
                    // A call-through number. With confirmation text in tag 2, mode 22 asks before
                    // dialling with formAction 28. Without it, the number is dialled at once. Only
                    // a matching reply completes the request.
                    case 804:
                        MainCanvas2.inputBuffer = responses[index].getString((short) 1);
                        if (responses[index].getString((short) 2) != null) {
                            MainCanvas2.formAction = 28;
                            this.ui.confirmDialog = new Menu(this.ui, 22, "Confirm", 0);
                            this.ui.confirmDialog.setMessage(responses[index].getString((short) 2));
                            this.ui.setMenuMode(22);
                        } else {
                            this.ui.callPhone(MainCanvas2.inputBuffer);
                        }
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            MainCanvas2.screenId = 10;
                            this.ui.infoPopup.reset();
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // The IM account settings are kept as ui.imSettings for saveImSettings to send
                    // back. A setup form is opened for the current network, prefilled from that
                    // network's account tag: 15, 18, 21 or 24.
                    case 906:
                        if (currentPacket != null && (responses[index].getSequence() == currentPacket.getSequence() || responses[index].getSequence() <= 0)) {
                            this.ui.imSettings = responses[index];
                            if (this.ui.imNetwork == 85) {
                                this.ui.currentForm = new FormScreen2("MSN Setup", 22, "MSN");
                                if (responses[index].getString((short) 15) != null) {
                                    this.ui.currentForm.setCredentials(responses[index].getString((short) 15), (String) null);
                                }
                            } else if (this.ui.imNetwork == 86) {
                                this.ui.currentForm = new FormScreen2("Yahoo! Setup", 22, "Yahoo!");
                                if (responses[index].getString((short) 18) != null) {
                                    this.ui.currentForm.setCredentials(responses[index].getString((short) 18), (String) null);
                                }
                            } else if (this.ui.imNetwork == 88) {
                                this.ui.currentForm = new FormScreen2("AIM Setup", 22, "AIM");
                                if (responses[index].getString((short) 21) != null) {
                                    this.ui.currentForm.setCredentials(responses[index].getString((short) 21), (String) null);
                                }
                            } else if (this.ui.imNetwork == 87) {
                                this.ui.currentForm = new FormScreen2("Gtalk Setup", 22, "Google Talk");
                                if (responses[index].getString((short) 24) != null) {
                                    this.ui.currentForm.setCredentials(responses[index].getString((short) 24), (String) null);
                                }
                            }
                            MainCanvas2.screenId = 22;
                            this.ui.setMenuMode(0);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Tag 1 picks the target. Slots 1 to 5 add a numbered item to a UI menu under
                    // that menu's lock. Tags 3 and 4 must be present here.
                    case 911: {
                        int intValue = responses[index].getInt((short) 1);
                        switch (intValue) {
                            case 1:
                                synchronized (this.ui.contactMenu) {
                                    this.ui.contactMenu.addItem(-1, responses[index].getInt((short) 2).intValue(), responses[index].getString((short) 3).toString(), (byte) 1, responses[index].getString((short) 4).toString());
                                }
                                break;
                            case 2:
                                synchronized (this.ui.groupMenu) {
                                    this.ui.groupMenu.addItem(-1, responses[index].getInt((short) 2).intValue(), responses[index].getString((short) 3).toString(), (byte) 1, responses[index].getString((short) 4).toString());
                                }
                                break;
                            case 3:
                                synchronized (this.ui.settingsMenu) {
                                    this.ui.settingsMenu.addItem(-1, responses[index].getInt((short) 2).intValue(), responses[index].getString((short) 3).toString(), (byte) 1, responses[index].getString((short) 4).toString());
                                }
                                break;
                            case 4:
                                synchronized (this.ui.chatMenu) {
                                    this.ui.chatMenu.addItem(-1, responses[index].getInt((short) 2).intValue(), responses[index].getString((short) 3).toString(), (byte) 1, responses[index].getString((short) 4).toString());
                                }
                                break;
                            case 5:
                                synchronized (this.ui.mailMenu) {
                                    this.ui.mailMenu.addItem(-1, responses[index].getInt((short) 2).intValue(), responses[index].getString((short) 3).toString(), (byte) 1, responses[index].getString((short) 4).toString());
                                }
                                break;
                            // Slots 6 and 8 to 14 append a ChatRoom entry to the matching shared
                            // list under its lock. Entries for any other slot are built and
                            // dropped.
                            default:
                                ChatRoom entry = new ChatRoom(-1, responses[index].getString((short) 3).toString(), (byte) 1, null, responses[index].getInt((short) 2), responses[index].getString((short) 4).toString());
                                if (intValue == 9) {
                                    synchronized (MainCanvas2.roomUsers) {
                                        MainCanvas2.roomUsers.addElement(entry);
                                    }
                                } else if (intValue == 6) {
                                    synchronized (MainCanvas2.extraRooms) {
                                        MainCanvas2.extraRooms.addElement(entry);
                                    }
                                } else if (intValue == 10) {
                                    synchronized (MainCanvas2.contactMenuItems) {
                                        MainCanvas2.contactMenuItems.addElement(entry);
                                    }
                                } else if (intValue == 11) {
                                    synchronized (MainCanvas2.mailMenuItems) {
                                        MainCanvas2.mailMenuItems.addElement(entry);
                                    }
                                } else if (intValue == 12) {
                                    synchronized (MainCanvas2.communityMenuItems) {
                                        MainCanvas2.communityMenuItems.addElement(entry);
                                    }
                                } else if (intValue == 13) {
                                    synchronized (MainCanvas2.photoMenuItems) {
                                        MainCanvas2.photoMenuItems.addElement(entry);
                                    }
                                } else if (intValue == 14) {
                                    synchronized (MainCanvas2.roomMenuItems) {
                                        MainCanvas2.roomMenuItems.addElement(entry);
                                    }
                                } else if (intValue == 8) {
                                    synchronized (MainCanvas2.unusedList) {
                                        MainCanvas2.unusedList.addElement(entry);
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // A new background: tag 1 is saved as setting 14, which login reports in tag
                    // 14, and tag 2's bytes are saved and loaded.
                    case 912:
                        MainCanvas2.saveSetting(14, responses[index].getInt((short) 1).intValue());
                        MainCanvas2.saveBackground(responses[index].getBytes((short) 2));
                        MainCanvas2.loadBackgroundImage();
                        break;
                    // Stores one image in the cache under its lock and completes the request,
                    // pairing with the 913 not-found branch.
                    case 914:
                        synchronized (CachedImageGrid.cache) {
                            CachedImageGrid.store(responses[index].getString((short) 1), responses[index].getString((short) 2), responses[index].getString((short) 3), responses[index].getBytes((short) 4));
                            this.ui.clearPendingText();
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    case 915:
                        CachedImageGrid.pruneRecordStores();
                        break;
                    case 916:
                        this.ui.splitWordLists(responses[index].getString((short) 1), responses[index].getString((short) 2));
                        break;
                    // A value of 1 clears the conversation selection, 3 prunes the image stores
                    // and anything else only repaints.
                    case 920:
                        switch (responses[index].getInt((short) 1)) {
                            case 1:
                                this.ui.contactList.setSelectedIndex(-1);
                                break;
                            case 3:
                                CachedImageGrid.pruneRecordStores();
                                break;
                            default:
                                break;
                        }
                        ((Canvas) this.ui).repaint();
                        break;
                    default:
                        break;
                }
            }
        } else if (currentPacket != null) {
            // A null batch while a request is outstanding means the exchange produced no packets.
            // In the offline state this is reported as a connection error.
            this.ui.infoPopup.reset();
            this.ui.showPopup("Connection Error. For Help Contact Riley on how to setup your mobile phone.Unexpected response.", MainCanvas2.formAction, "Error", this.ui.infoPopup.getSelectedId(), MainCanvas2.screenId, 21);
        }
        ((Canvas) this.ui).repaint();
    }

    /**
     * Reports a failure in handleResponses or a lost link. The error text is appended to the
     * message. The socket is only closed and the saved session state restored if the user was
     * logged in. Busy state and menus are always reset.
     */
    public void handleDisconnect(String errorText) {
        this.ui.infoPopup.reset();
        this.ui.showPopup(new StringBuffer("Unexpected disconnection. Please reconnect.").append(errorText).toString(), MainCanvas2.formAction, "Error", -1, MainCanvas2.screenId, 21);
        if (this.loggedIn) {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
                Midlet.state = MainCanvas2.readSetting(10);
            }
            this.loggedIn = false;
        }
        this.ui.resetBusy();
        this.ui.buildMenus();
        ((Canvas) this.ui).repaint();
    }

    /**
     * Runs forever, sending one packet per loop and then dispatching its replies. Idle rounds wait
     * on the queue for up to a second at a time. Sending happens while holding this client's
     * monitor. Any error becomes a synthesized type 0 packet so the failed request gets the same
     * treatment as a server error.
     */
    public void run() {
        // The counter advances only after a round trip. Idle rounds leave through continue before
        // the increment.
        short sequence = 0;
        long lastActivity = 0;
        while (true) {
            synchronized (this.pendingRequests) {
                if (this.pendingRequests.isEmpty()) {
                    // when idle, only send a keep-alive once the interval has passed
                    if (!this.disconnected || System.currentTimeMillis() - lastActivity <= (Midlet.state == Midlet.STATE_OFFLINE ? 5000 : 60000)) {
                        try {
                            this.pendingRequests.wait(1000);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // Offline keep-alive rounds send with a null request and connected rounds send
                    // a tagless type 2 packet. In any other state the previous request object
                    // stays current and is sent again.
                    if (Midlet.state == Midlet.STATE_OFFLINE) {
                        this.currentRequest = null;
                    } else if (Midlet.state == Midlet.STATE_CONNECTED) {
                        this.currentRequest = new AttributeSet((short) 2);
                        // For counters 0 to 32766 the stamp runs from 1 to 32767, for example 0
                        // gives 1 and 32766 gives 32767. Real requests therefore carry positive
                        // sequences, apart from the zero and negatives that replies may use to
                        // match anything.
                        this.currentRequest.setSequence((short) ((sequence % 32767) + 1));
                    }
                } else {
                    // The packet is taken off the queue under the queue lock, so enqueue from the
                    // UI thread cannot interleave with it.
                    this.currentRequest = (AttributeSet) this.pendingRequests.firstElement();
                    this.currentRequest.setSequence((short) ((sequence % 32767) + 1));
                    this.pendingRequests.removeElementAt(0);
                }
            }
            this.responseReceived = false;
            try {
                if (ensureConnected()) {
                    // Holding this monitor keeps handleResponses and cancel from other threads out
                    // until the exchange finishes. The wait below releases it so they can deliver
                    // replies.
                    synchronized (this) {
                        AttributeSet[] responses;
                        if (this.currentRequest != null && this.currentRequest.getType() == 999) {
                            responses = this.connection.poll(this.currentRequest);
                        } else {
                            responses = this.connection.exchange(this.currentRequest);
                        }
                        // Only real traffic resets the idle clock. The 998 and 999 requests do
                        // not, so they never delay a keep-alive.
                        if (this.currentRequest == null || this.currentRequest.getType() != 999 && this.currentRequest.getType() != 998) {
                            lastActivity = System.currentTimeMillis();
                        }
                        // In the connected state a null result means replies arrive later through
                        // handleResponses from another caller. The loop then waits 90 seconds for
                        // a 400 request and 60 seconds otherwise. Any other state dispatches the
                        // result at once, null or not.
                        if (Midlet.state != Midlet.STATE_CONNECTED || responses != null) {
                            try {
                                handleResponses(responses);
                            } catch (Exception ex) {
                                handleDisconnect(ex.getMessage());
                            }
                        } else {
                            try {
                                if (this.currentRequest.getType() == 400) {
                                    wait(90000);
                                } else {
                                    wait(60000);
                                }
                            } catch (Exception e) {
                            }
                            // No handler completed the request within the wait, so a 301 packet
                            // naming the request type is fed through the normal handler to end the
                            // session.
                            if (!this.responseReceived) {
                                AttributeSet response2 = new AttributeSet((short) 301);
                                response2.addAttribute(new TaggedValue((short) 1, new StringBuffer("Hey reconnect now the server is lost").append(this.currentRequest.getType()).toString()));
                                try {
                                    handleResponses(new AttributeSet[]{response2});
                                } catch (Exception e) {
                                    handleDisconnect(e.getMessage());
                                }
                            }
                        }
                    }
                } else {
                    throw new Exception("Connection Error. For Help Contact Riley on how to setup your mobile phone.");
                }
            } catch (Exception e) {
                // Connection and send failures reach the handlers as a type 0 error with the
                // message in tag 2. The error branch for the outstanding request type then reports
                // it.
                AttributeSet error = new AttributeSet((short) 0);
                error.addAttribute(new TaggedValue((short) 2, e.getMessage()));
                try {
                    handleResponses(new AttributeSet[]{error});
                } catch (Exception e1) {
                    handleDisconnect(e.getMessage());
                }
            }
            // Advances once per completed round, so the next packet gets the next sequence number.
            sequence++;
        }
    }

    /**
     * Puts the static fields back to the values the static initializer sets, including an empty
     * credential pair.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.quavovia.Roshan.j");
        credentials = new String[2];
        signInStore = null;
        saveStore = null;
        credentialsLoaded = true;
        credentialsInput = null;
        credentialsBuffer = null;
        credentialsOutput = null;
        pendingMessage = null;
        outgoingMessage = null;
    }

    /**
     * Drops every static reference and clears credentialsLoaded. credentials becomes null, so
     * anything that reads it, such as sendMessage or the 201 handler, needs loadCredentials or
     * staticClinitSuperClone to run first.
     */
    public static void staticSuperCleaningRoutine() {
        credentials = null;
        signInStore = null;
        saveStore = null;
        credentialsLoaded = false;
        credentialsInput = null;
        credentialsBuffer = null;
        credentialsOutput = null;
        pendingMessage = null;
        outgoingMessage = null;
    }
}
