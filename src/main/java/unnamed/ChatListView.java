package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import calrarel.CalraRel;

/**
 * Scrolling list of contacts (kind 0), their child rows (kind 1) and header rows, kept in one
 * shared static Vector in which a contact's children follow it directly. Navigation and changes
 * lock on items.
 */
public class ChatListView {
	private MainCanvas canvas;
	
	public static int rowHeight;
	public static int padding;
	public static int margin;
	public static int spacing;
	public static int visibleHeight;
	public static int visibleWidth;
	public static int pad;
	
	public int focusIndex = 0;
	public static int scrollIndex;
	private static int lastScrollDir;
	private static int iconSize;
	private static boolean dirty;
	private static Vector items;
	private static int selected;
	private String serviceName = "mig33";
	private static ChatEntry pendingEntry;
	private static Vector contacts;
	
	private static String clippedText;
	private static int iconIndex;
	
	private int originX = 0;
	private int originY = 0;
	
	static{
		CalraRel.classLoaded("bv");
		padding = 2;
		margin = 3;
		spacing = 10;
		// Leaves padding on both sides, so a 320-pixel screen height gives 316.
		visibleHeight = MainCanvas.screenHeight-padding*2;
		visibleWidth = MainCanvas.screenWidth-padding*2;
		pad = 4;
		scrollIndex = 0;
		lastScrollDir = 0;
		iconSize = 12;
		dirty = false;
		
		pendingEntry = null;
		contacts = null;
		clippedText = null;
		iconIndex = 0;
	}
	
	/**
	 * Each construction replaces the shared static list and selection, so every instance sees the
	 * newest list.
	 */
	public ChatListView(MainCanvas canvas) {
		this.canvas = canvas;
		items = new Vector();
		selected = 0;
		
		rowHeight = this.canvas.rowMargin+6;
		
		// Keeps rowHeight at least iconSize+1 so the 12-pixel icon fits. For example, a rowMargin
		// of 4 gives 10, which is raised to 13.
		if (rowHeight < iconSize+1)
			rowHeight = iconSize+1;
		
		// add the default header entry
		items.addElement(new ChatEntry());
		// Add a "Mail" entry
		if (MainCanvas.mailService != null)
			items.addElement(new ChatEntry("Mail"));
	}
	
	public void setDirty(boolean value) {
		dirty = value;
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * Finds the top row that keeps the last row on screen. The loop goes on while spaceLeft is
	 * still zero or more, so the rows shown may overrun visibleHeight by part of a row. With
	 * visibleHeight 30, rowHeight 13 and the last row at 9, scrollIndex becomes 7.
	 */
	public void scrollToBottom() {
		synchronized (items) {
			// at end of list
			int i = items.size()-1;
			// if the last item is a grouped child row, move up past the child rows
			if (getEntry(i).kind == 1 && getEntry(i).grouped == 1) {
				while (getEntry(i).kind == 1)
					i--;
			}
			focusIndex = i;
			selected = i;
			int spaceLeft = visibleHeight;
			while (spaceLeft >= 0 && i >= 0) {
				if (getEntry(i).kind == 1 && getEntry(i).grouped == 1) {
					while (getEntry(i).kind == 1)
						i--;
				}
				i--;
				spaceLeft -= rowHeight;
			}
			scrollIndex = i+1;
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Two-step page down. The first call only moves the selection to the last visible row, and the
	 * next call makes that row the new top.
	 */
	public void scrollToFocus() {
		synchronized (items) {
			// first move the selection to the last visible item
			if (getSelected() != focusIndex) {
				selected = focusIndex;
			} else {
				scrollIndex = focusIndex;
				int spaceLeft = 0;
				int i = focusIndex;
				// fill the visible height starting at the new top
				while (spaceLeft < visibleHeight && i <= items.size()-1) {
					// skip the children of an expanded contact
					if (getEntry(i).kind == 0 && getEntry(i).expanded)
						i += getEntry(i).childCount;
					spaceLeft += rowHeight;
					i++;
				}
				
				// Check if the last item is reached
				if (spaceLeft < visibleHeight) {
					// Java monitors are reentrant, so scrollToBottom can take the items lock again
					// here.
					scrollToBottom();
				} else {
					// get last item visible
					focusIndex = i-1;
					selected = i-1;
				}
			}
		}
		((Canvas)canvas).repaint();
	}

	public void scrollToTop() {
		synchronized (items) {
			scrollIndex = 0;
			selected = 0;
			updateFocus(scrollIndex);
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Two-step page up, mirroring scrollToFocus. The first call selects the top row, and the next
	 * moves up about one screen, where grouped children cost no space.
	 */
	public void pageUp() {
		synchronized (items) {
			// first move the selection to the top visible item
			if (getSelected() != scrollIndex) {
				selected = scrollIndex;
			} else {
				int spaceLeft = visibleHeight;
				
				// start at scroll index
				focusIndex = scrollIndex;
				int i = scrollIndex;
				
				// loop until visible height is fully filled; grouped child rows take no space
				while (spaceLeft >= 0 && i >= 0) {
					if (getEntry(i).kind == 1) {
						if (getEntry(i).grouped != 1)
							spaceLeft -= rowHeight;
					} else {
						spaceLeft -= rowHeight;
					}
					i--;
				}
				
				// check if top is reached
				if (spaceLeft >= 0) {
					// A full screen upward would pass index 0, so go to the top instead.
					scrollToTop();
				} else {
					scrollIndex = i+1;
					selected = i+1;
				}
			}
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * Scrolls only when the selection is at or past the last visible row. At the very end the list
	 * wraps to the top.
	 */
	public void moveDown() {
		synchronized (items) {
			// if the selected item is at the end visible item
			if (getSelected() >= focusIndex) {
				// can't advance more, wrap to top
				if (findNext(focusIndex) == focusIndex) {
					scrollToTop();
					return;
				}
				scrollIndex = findNext(scrollIndex);
			}
			
			selected = findNext(getSelected());
			updateFocus(scrollIndex);
		}
	}
	
	public void moveUp() {
		synchronized (items) {
			// not at top generally
			if (getSelected() > 0) {
				// selection is at the top visible item
				if (getSelected() == scrollIndex) {
					scrollIndex = findPrevious(scrollIndex);
					selected = scrollIndex; // move to new top
					// dirty makes paint draw down from the new scrollIndex instead of continuing
					// upward.
					setDirty(true);
				} else {
					selected = findPrevious(getSelected());
				}
				updateFocus(scrollIndex);
			// selected item is totally at top, wrap to bottom
			} else {
				scrollToBottom();
			}
		}
		((Canvas)canvas).repaint();
	}
	
	/**
	 * If prev is inside the list, it must be at least 1, since getEntry(prev-1) is read. Moving up
	 * over grouped children lands on their contact: with a contact at 4 and grouped children at 5
	 * and 6, findPrevious(7) returns 4. Ungrouped children are visited one at a time.
	 */
	public int findPrevious(int prev) {
		synchronized (items) {
			// beyond the end, just move up by one
			if (prev > items.size()-1) {
				return prev-1;
			}
			
			if (getEntry(prev-1).kind == 1) {
				// move up past grouped child rows
				while (getEntry(prev-1).kind == 1 && getEntry(prev-1).grouped == 1)
					prev--;
			} else {
				// Moving up from a kind 3 row returns the same index, so that row acts as a stop.
				if (getEntry(prev).kind == 3)
					return prev;
			}
			return prev-1;
		}
	}
	
	/**
	 * Returns prev unchanged when it is the last row or only grouped children follow it. With a
	 * contact at 4 and grouped children at 5 and 6 ending the list, findNext(4) returns 4.
	 * moveDown relies on that equality to detect the end.
	 */
	public int findNext(int prev) {
		synchronized (items) {
			// make sure we're not at the end yet
			if (prev+1 <= items.size()-1) {
				int start = prev;
				if (getEntry(prev+1).kind == 1) {
					// move down past grouped child rows
					while (prev+1 <= items.size()-1 && getEntry(prev+1).kind == 1 && getEntry(prev+1).grouped == 1)
						prev++;
				}
				
				if (prev+1 > items.size()-1) // don't advance
					return start;
				return prev+1;
			}
			return prev; // return same
		}
	}
	
	/**
	 * An index past the last row is stepped back with findPrevious, and the last row itself is
	 * kept.
	 */
	public int clampIndex(int i) {
		synchronized (items) {
			// beyond the last item in list
			if (i > items.size()-1) {
				return findPrevious(i);
			}
			return i;
		}
	}
	
	/**
	 * Returns false and changes nothing when the entry is not found. Rows after the removed one
	 * shift up by one, so scroll and selection indices past it step back.
	 */
	public boolean remove(ChatEntry e) {
		synchronized (items) {
			// remove item if it exists, then adjust scroll position and selection
			int i = indexOf(e);
			if (i != -1) {
				// update the count of the owning contact
				if (e.kind == 1) {
					// The probe entry carries the child's contactId, so indexOf finds the owning
					// contact, whose totals are adjusted before the row is removed.
					getEntry(indexOf(new ChatEntry("", e.contactId, false, 0))).adjustTotal(1, 1);
				}
		
				items.removeElementAt(i);
				
				// make sure scrollposition is still good
				if (i < scrollIndex || (i == scrollIndex && i == items.size()))
					scrollIndex = findPrevious(scrollIndex);
				// make sure current selection is still good
				if (i < getSelected() || (i == scrollIndex && i == items.size()))
					selected = findPrevious(getSelected());
				
				selected = clampIndex(selected);
				updateFocus(scrollIndex);
				return true;
			}
			return false;
		}
	}
	
	public void insert(ChatEntry newEntry, boolean select, boolean expand) {
		synchronized (items) {
			int size = items.size();
			// Any kind other than 0 or 1 skips both searches and is inserted at index 0. A contact
			// stops before the first contact whose lowercased name sorts at or after its own, so
			// it lands after the previous contact's children. With no such contact it is appended
			// at the end.
			int i = 0; // start

			// Is contact
			if (newEntry.kind == 0) {
				// place in alphabetical order among the contacts
				while (i < size && (getEntry(i).kind != 0 || getEntry(i).name.toLowerCase().compareTo(newEntry.name.toLowerCase()) < 0))
					i++;
			// mail item
			} else if (newEntry.kind == 1) {
				// find the owning contact
				while (i < size) {
					// A kind 1 entry whose contactId matches no contact runs i up to size, so it
					// is appended at the end.
					if (getEntry(i).kind == 0 && getEntry(i).contactId == newEntry.contactId) {
						getEntry(i).adjustTotal(0, 1);
						if (!expand)
							getEntry(i).setChecked(false);
						// if it's the only child, it goes right below
						if (getEntry(i).childCount == 1) {
							i++;
							break;
						}
						
						// skip over contact itself
						i++;
						
						if (!expand)
							setMailCounts(0, i);
						
						// Children whose status is not 99 come first, sorted by lowercased title,
						// and status-99 children follow, also sorted by title. An existing child
						// with the same mailId is removed only when it sits exactly where the scan
						// stops.
						if (newEntry.status != 99) {
							// stop at right one among the items whose status is not 99
							while (i <= size-1 && getEntry(i).kind == 1 && getEntry(i).status != 99) {
								if (getEntry(i).title.toLowerCase().compareTo(newEntry.title.toLowerCase()) < 0) {
									i++;
									continue;
								}
								// if already exists, delete
								if (getEntry(i).mailId == newEntry.mailId)
									items.removeElementAt(i);
								break;
							}
						} else {
							// skip over items whose status is not 99
							while (i <= size-1 && getEntry(i).kind == 1 && getEntry(i).status != 99)
								i++;
							
							while (i <= size-1 && getEntry(i).kind == 1) {
								if (getEntry(i).title.toLowerCase().compareTo(newEntry.title.toLowerCase()) < 0) {
									i++;
									continue;
								} else {
									// if already exists, delete
									if (getEntry(i).mailId == newEntry.mailId)
										items.removeElementAt(i);
									break;
								}
							}
						}
						
						break;
					}
					i++;
				}
			}
			
			// place newEntry in our place
			items.insertElementAt(newEntry, i);
			
			// only cursor manage if not selecting
			if (!select) {
				// insert cursor adjustment
				if (i <= scrollIndex)
					scrollIndex = findNext(scrollIndex);
				// Like scrollIndex just above, the selection moves forward when the new row lands
				// at or above it, so the same entry stays selected.
				if (i <= getSelected())
					selected = findNext(getSelected());
				
				updateFocus(scrollIndex);
				// selection fell below the visible area
				if (focusIndex < getSelected()) {
					scrollIndex = findNext(scrollIndex);
					updateFocus(scrollIndex);
				}
			} else {
				scrollIndex = i;
				selected = i;
				updateFocus(scrollIndex);
				// dirty makes the next paint draw top-down, so the new row shows at the top.
				dirty = true;
			}
		}
	}
	
	public void selectIndex(int state) {
		synchronized (items) {
			scrollIndex = state;
			selected = state;
			updateFocus(scrollIndex);
			dirty = true;
		}
	}
	
	/**
	 * Sets focusIndex to the last row that fits when drawing down from start. It returns true, and
	 * marks the view dirty, only when the list ends with space left over. An expanded contact
	 * takes one row and its children are stepped over. With visibleHeight 30 and rowHeight 13,
	 * space goes 30, 17, 4, -9, so focusIndex becomes start+2 and the result is false.
	 */
	public boolean updateFocus(int start) {
		synchronized (items) {
			int i = start;
			int spaceLeft = visibleHeight;
			
			// make sure there's space, and we haven't hit bottom
			while (spaceLeft > 0 && i <= items.size()-1) {
				// skip over the children of an expanded contact
				if (getEntry(i).kind == 0 && getEntry(i).childCount > 0 && getEntry(i).expanded) {
					// contact and children reach the last item
					if (i+getEntry(i).childCount == items.size()-1) {
						i++;
						spaceLeft -=rowHeight;
						// stop here
						break;
					// skip only if one more row still fits
					} else if (spaceLeft-rowHeight > 0) {
						i+=getEntry(i).childCount;
					}
				}
				
				// next item
				i++;
				spaceLeft -=rowHeight;
			}
			
			focusIndex = i-1;
		
			if (spaceLeft > 0) {
				// everything is visible
				dirty = true;
				return true;
			} else {
				// not all items are visible
				return false;
			}
		}
	}
	
	/**
	 * A new name changes the sort position, so the contact and its children are taken out and
	 * inserted again.
	 */
	public void renameEntry(String name) {
		synchronized (items) {
			canvas.currentEntry.setField(55, name);
			int idx = indexOf(canvas.currentEntry);
			Vector oldMails = new Vector();
			
			if (canvas.currentEntry.childCount > 0) {
				// Children are copied first and then removed from last to first, so the indices
				// still to be read do not shift.
				for (int k = idx+1; k <= idx+canvas.currentEntry.childCount; k++)
					oldMails.addElement(getEntry(k));
				
				for (int k = idx+canvas.currentEntry.childCount; k > idx; k--)
					remove(getEntry(k));
			}
			
			// remove/insert corrects position in list
			remove(canvas.currentEntry);
			insert(canvas.currentEntry, true, canvas.currentEntry.expanded);
			// insert the children again
			for (int k = 0; k < oldMails.size(); k++) {
				insert((ChatEntry)oldMails.elementAt(k), true, canvas.currentEntry.expanded);
			}
			
			// Puts the renamed contact at the top and selects it.
			selectIndex(indexOf(canvas.currentEntry));
		}
	}
	
	/**
	 * Only the first child with this mailId is updated, and a status argument of -1 leaves that
	 * service's field unchanged. The row is kept if it has a nickname, a mig33Name, a status other
	 * than 99 or no other service names, or if hideUnread is set. Otherwise it is dropped.
	 */
	public void updateStatus(int mailId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus, int gtalkStatus) {
		synchronized (items) {
			pendingEntry = null;
			boolean select;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 1 && getEntry(i).mailId == mailId) {
					select = false;
					pendingEntry = getEntry(i);
					
					// update the per-service status fields
					if (mig33Status != -1)
						pendingEntry.setField(58, ""+mig33Status);
					if (msnStatus != -1)
						pendingEntry.setField(60, ""+msnStatus);
					if (yahooStatus != -1)
						pendingEntry.setField(76, ""+yahooStatus);
					if (aimStatus != -1)
						pendingEntry.setField(78, ""+aimStatus);
					if (gtalkStatus != -1)
						pendingEntry.setField(80, ""+gtalkStatus);
					
					// pick the first service that is not 99, else the first one present
					byte status = 99;
					if (pendingEntry.mig33Name != null && pendingEntry.mig33Status != 99)
						status = pendingEntry.mig33Status;
					else if (pendingEntry.msnName != null && pendingEntry.msnStatus != 99)
						status = pendingEntry.msnStatus;
					else if (pendingEntry.yahooName != null && pendingEntry.yahooStatus != 99)
						status = pendingEntry.yahooStatus;
					else if (pendingEntry.gtalkName != null && pendingEntry.gtalkStatus != 99)
						status = pendingEntry.gtalkStatus;
					else if (pendingEntry.aimName != null && pendingEntry.aimStatus != 99)
						status = pendingEntry.aimStatus;
					else if (pendingEntry.mig33Name != null)
						status = pendingEntry.mig33Status;
					else if (pendingEntry.msnName != null)
						status = pendingEntry.msnStatus;
					else if (pendingEntry.yahooName != null)
						status = pendingEntry.yahooStatus;
					else if (pendingEntry.gtalkName != null)
						status = pendingEntry.gtalkStatus;
					else if (pendingEntry.aimName != null)
						status = pendingEntry.aimStatus;
						
					canvas.setMailStatus(mailId, status);
					pendingEntry.setField(69, ""+status);
					
					// Remembers whether this row was selected, so the reinsert keeps the selection
					// on it.
					if (i == getSelected())
						select = true;
						
					// move the entry to its new location, or drop it
					if (pendingEntry.nickname != null || pendingEntry.mig33Name != null || status != 99 || ((pendingEntry.msnName == null && pendingEntry.yahooName == null && pendingEntry.aimName == null && pendingEntry.gtalkName == null) || MainCanvas.hideUnread)) {
						// position properly
						remove(getEntry(i));
						insert(pendingEntry, select, pendingEntry.grouped == 1);
					} else {
						// remove entry entirely
						remove(getEntry(i));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * The header row is always re-added, so the list is never left empty here. Scroll and
	 * selection indices are not touched.
	 */
	public void reset() {
		synchronized (items) {
			items.removeAllElements();
			// add the default header entry
			items.addElement(new ChatEntry());
			// Add mail entry
			if (MainCanvas.mailService != null)
				items.addElement(new ChatEntry("Mail"));
		}
	}
	
	/**
	 * Writes sel into field 70 of the row at idx and of every kind 1 row straight after it. The
	 * do-while writes idx even when it is not kind 1, so idx must be a valid index.
	 */
	public void setMailCounts(int sel, int idx) {
		synchronized (items) {
			do {
				getEntry(idx).setField(70, ""+sel);
				idx++;
			} while (idx <= items.size()-1 && getEntry(idx).kind == 1);
		}
	}
	
	/**
	 * service 1 to 4 picks rows with an msnName, yahooName, aimName or gtalkName. Matching rows
	 * are collected first because remove and insert shift indices during a scan.
	 */
	public void refreshServices(int service, boolean added) {
		synchronized (items) {
			Vector serviceContacts = new Vector();
			boolean delete = false;
			int field = 0;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 1) {
					if (service == 1 && getEntry(i).msnName != null) {
						serviceContacts.addElement(getEntry(i));						
					} else if (service == 2 && getEntry(i).yahooName != null) {
						serviceContacts.addElement(getEntry(i));						
					} else if (service == 3 && getEntry(i).aimName != null) {
						serviceContacts.addElement(getEntry(i));						
					} else if (service == 4 && getEntry(i).gtalkName != null) {
						serviceContacts.addElement(getEntry(i));						
					}
				}
			}
			ChatEntry tmpEntry = null;
			for (int i = 0; i < serviceContacts.size(); i++) {
				tmpEntry = (ChatEntry)serviceContacts.elementAt(i);
				delete = false;
				// pick the status field of the service
				if (service == 1) {
					field = 60;
					if (tmpEntry.aimName == null && tmpEntry.yahooName == null && tmpEntry.gtalkName == null)
						delete = true;
				} else if (service == 2) {
					field = 76;
					if (tmpEntry.aimName == null && tmpEntry.msnName == null && tmpEntry.gtalkName == null)
						delete = true;
				} else if (service == 3) {
					field = 78;
					if (tmpEntry.yahooName == null && tmpEntry.msnName == null && tmpEntry.gtalkName == null)
						delete = true;
				} else if (service == 4) {
					field = 80;
					if (tmpEntry.yahooName == null && tmpEntry.msnName == null && tmpEntry.aimName == null)
						delete = true;
				}
				
				// if out of services and not mig33, remove
				tmpEntry.setField(field, "99");
				if (tmpEntry.mig33Name == null && tmpEntry.nickname == null && delete) {
					remove(tmpEntry);
				} else {
					remove(tmpEntry);
					
					// recompute the current status and add it again
					tmpEntry.setField(69, "99");
					if (tmpEntry.mig33Name != null)
						tmpEntry.setField(69, ""+tmpEntry.mig33Status);
					
					if (tmpEntry.msnName != null && tmpEntry.status == 99)
						tmpEntry.setField(69, ""+tmpEntry.msnStatus);
					if (tmpEntry.yahooName != null && tmpEntry.status == 99)
						tmpEntry.setField(69, ""+tmpEntry.yahooStatus);
					if (tmpEntry.gtalkName != null && tmpEntry.status == 99)
						tmpEntry.setField(69, ""+tmpEntry.gtalkStatus);
					if (tmpEntry.aimName != null && tmpEntry.status == 99)
						tmpEntry.setField(69, ""+tmpEntry.aimStatus);
					
					insert(tmpEntry, false, tmpEntry.grouped == 1);
				}
			}
			tmpEntry = null;
			// Selection and scroll go back to the top because rows may have moved or been removed.
			selected = 0;
			scrollIndex = 0;
			updateFocus(0);
		}
	}
	
	public int indexOfMail(int id) {
		synchronized (items) {
			int idx = -1;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 1 && getEntry(i).mailId == id) {
					idx = i;
					break;
				}
			}
			return idx;
		}
	}
	
	public int indexOfContact(int id) {
		synchronized (items) {
			int idx = -1;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 0 && getEntry(i).contactId == id) {
					idx = i;
					break;
				}
			}
			return idx;
		}
	}
	
	// get the index of the matching contact,
	// or if mails supplied, get index of that mail
	// within corresponding contact
	public int indexOf(ChatEntry entry) {
		synchronized (items) {
			// An entry of any kind other than 0 or 1 is never found.
			int idx = -1; // not found
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 0) {
					if (entry.kind == 1) {
						if (getEntry(i).contactId == entry.contactId) {
							i++; // move to first mail item
							while (i < items.size() && getEntry(i).kind == 1) {
								if (getEntry(i).mailId == entry.mailId)
									return i; // early break
								i++;
							}
						}
					} else if (entry.kind == 0) {
						if (getEntry(i).contactId == entry.contactId) {
							idx = i;
							break;
						}
					}
				}
			}
			return idx;
		}
	}
	
	public int getSelected() {
		return selected;
	}
	
	public Vector getContacts() {
		synchronized (items) {
			contacts = new Vector();
			// Starts at 1 to skip the header row at index 0. A new Vector is built on each call.
			for (int i = 1; i < items.size(); i++) {
				if (getEntry(i).kind == 0)
					contacts.addElement(getEntry(i));
			}
			return contacts;
		}
	}
	
	public ChatEntry getEntry(int idx) {
		return (ChatEntry)items.elementAt(idx);
	}
	
	public void setSelectedState(boolean state, int i) {
		// setMailCounts and updateFocus take the items lock inside as well. The child rows start at
		// i+1.
		synchronized (items) {
			getEntry(selected).setChecked(state);
			setMailCounts(state ? 1 : 0, i+1);
			
			updateFocus(scrollIndex);
		}
	}
	
	/**
	 * Rows are drawn either down from scrollIndex or up from focusIndex, so the selected row stays
	 * in view at whichever edge it was reached.
	 */
	public void paint(Graphics g) {
		synchronized (items) {
			originX = padding;
			originY = MainCanvas.titleHeight+padding+2;
			g.drawRGB(MainCanvas.loadImage(42), 0, MainCanvas.iconWidth, padding+(visibleWidth-6)/2-MainCanvas.iconWidth/2, MainCanvas.titleHeight+padding+visibleHeight/2-MainCanvas.iconHeight/2, MainCanvas.iconWidth, MainCanvas.iconHeight, true);
			
			// drawing direction: 0 draws down from scrollIndex, 1 draws up from focusIndex
			int direction = 0;
			
			// logic for controlling scroll
			if (dirty) {
				// need to redraw from top down after insertion
				setDirty(false);
			} else {
				if (scrollIndex != focusIndex) {// having more than one visible
					if (getSelected() == focusIndex) {// check if everything up to focusIndex fits
						int spaceLeft = visibleHeight;
						int i = scrollIndex;
						while (spaceLeft > 0 && i <= focusIndex) {
							if (getEntry(i).kind == 0 && getEntry(i).childCount > 0 && getEntry(i).expanded)
								i += getEntry(i).childCount;
							spaceLeft -= rowHeight;
							i++;
						}
						// If the rows from scrollIndex to the selection overflow, draw upward so
						// the selected last row sits at the bottom.
						direction = (spaceLeft > 0 ? 0 : 1);
					} else if (getSelected() != scrollIndex) {// stick to last direction
						direction = (lastScrollDir == 0 ? 0 : 1);
					}
				}
			}
			lastScrollDir = direction;
			
			// Upward drawing starts near the bottom edge, and each row is placed one rowHeight
			// above the current y.
			int y = (direction == 0 ? 0 : visibleHeight-padding-2);
			int i = (direction == 0 ? scrollIndex : focusIndex);
			
			if (direction == 0) {
				while (y < visibleHeight && i <= items.size()-1) {
					if (getEntry(i).kind == 0) {
						paintContact(originX, y+originY, i == getSelected(), getEntry(i).name, getEntry(i).expanded, g);
						if (getEntry(i).childCount > 0 && getEntry(i).expanded)
							i += getEntry(i).childCount;
					} else if (getEntry(i).kind == 1) {
						ChatEntry entry = getEntry(i);
						serviceName = "mig33"; // set to default
						
						if (entry.mig33Name == null || entry.mig33Status == 99) {
							if (entry.msnName != null && entry.msnStatus != 99) {
								serviceName = "MSN";
							} else if (entry.yahooName != null && entry.yahooStatus != 99) {
								serviceName = "Yahoo!";
							} else if (entry.gtalkName != null && entry.gtalkStatus != 99) {
								serviceName = "Google Talk";
							} else if (entry.aimName != null && entry.aimStatus != 99) {
								serviceName = "AIM";
							} else if (entry.mig33Name == null) {
								if (entry.msnName != null)
									serviceName = "MSN";
								else if (entry.yahooName != null)
									serviceName = "Yahoo!";
								else if (entry.gtalkName != null)
									serviceName = "Google Talk";
								else if (entry.aimName != null)
									serviceName = "AIM";
							}
						}
						paintMail(originX, y+originY, i == getSelected(), entry.title, entry.status, g, serviceName);
					} else
						paintHeader(originX, y+originY, i == getSelected(), getEntry(i).kind, g);
						
					i++;
					y += rowHeight;
				}
				
				// exceeded visibleHeight, draw scroll arrow
				if (y > visibleHeight) 
					MainCanvas.drawScrollDown(g, originX+visibleWidth-6, originY+visibleHeight-6);
				
				// not at index 0, draw scroll arrow
				if (scrollIndex != 0) 
					MainCanvas.drawScrollUp(g, originX+visibleWidth-6, originY+2);
			} else {
				// direction is up
				while (y > 0 && i >= 0) {
					if (getEntry(i).kind == 0) {
						paintContact(originX, originY+y-rowHeight, i == getSelected(), getEntry(i).name, getEntry(i).expanded, g);
						y-=rowHeight;
					} else if (getEntry(i).kind == 1) {
						ChatEntry entry = getEntry(i);
						serviceName = "mig33"; // set to default
						
						if (entry.mig33Name == null || entry.mig33Status == 99) {
							if (entry.msnName != null && entry.msnStatus != 99) {
								serviceName = "MSN";
							} else if (entry.yahooName != null && entry.yahooStatus != 99) {
								serviceName = "Yahoo!";
							} else if (entry.gtalkName != null && entry.gtalkStatus != 99) {
								serviceName = "Google Talk";
							} else if (entry.aimName != null && entry.aimStatus != 99) {
								serviceName = "AIM";
							} else if (entry.mig33Name == null) {
								if (entry.msnName != null)
									serviceName = "MSN";
								else if (entry.yahooName != null)
									serviceName = "Yahoo!";
								else if (entry.gtalkName != null)
									serviceName = "Google Talk";
								else if (entry.aimName != null)
									serviceName = "AIM";
							}
						}
						
						// ignore anything grouped
						if (entry.grouped == 0) {
							// Grouped children take no space when drawing upward, matching pageUp.
							paintMail(originX, originY+y-rowHeight, i == getSelected(), entry.title, entry.status, g, serviceName);
							y-=rowHeight;
						}
						entry = null;
					} else {
						paintHeader(originX, originY+y-rowHeight, i == getSelected(), getEntry(i).kind, g);
						y-=rowHeight;
					}
					i--;
				}
				
				// visible area filled, draw up arrow
				if (y <= 0)
					MainCanvas.drawScrollUp(g, originX+visibleWidth-6, originY+2);
					
				// more entries below the last visible one, draw scroll arrow
				if (focusIndex+1 <= items.size()-1) {
					if (getEntry(focusIndex+1).kind == 0) {
						MainCanvas.drawScrollDown(g, originX+visibleWidth-6, originY+visibleHeight-6);
					} else if (getEntry(focusIndex).kind == 1) {
						MainCanvas.drawScrollDown(g, originX+visibleWidth-6, originY+visibleHeight-6);
					} else if (!getEntry(focusIndex).expanded) {
						MainCanvas.drawScrollDown(g, originX+visibleWidth-6, originY+visibleHeight-6);
					// make sure the contact's children aren't the last items in list
					} else if (getEntry(focusIndex).childCount+focusIndex != items.size()-1)
						MainCanvas.drawScrollDown(g, originX+visibleWidth-6, originY+visibleHeight-6);
				}
			}
		}
	}
	
	public void paintHeader(int startX, int startY, boolean selected, int kind, Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		clippedText = MainCanvas.fitText(kind == 3 ? "Chat Rooms" : "Mail ("+MainCanvas.mailCount+")", visibleWidth-margin*2-iconSize-4, g);
		
		if (selected) {
			g.setColor(242,245,251);
			g.fillRect(startX+margin*2+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
			g.setColor(51, 85, 153);
			g.drawRect(startX+margin*2+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
		}
		
		g.setColor(0,0,0);
		g.drawString(clippedText, startX+margin*2+iconSize+2, startY+rowHeight/2-MainCanvas.fontHeight(g)/2, Graphics.LEFT | Graphics.TOP );
		// draw folder
		g.drawRGB(MainCanvas.loadImage((kind == 3 ? 40 : (MainCanvas.mailCount > 0 ? 38 : 39))), 0, 12, startX+margin, startY+rowHeight/2-6, 12, 12, true);
	}
	
	public void paintContact(int startX, int startY, boolean selected, String text, boolean expanded, Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		clippedText = MainCanvas.fitText(text, visibleWidth-margin*2-iconSize-(text != null ? 10 : 4), g);
		
		if (selected) {
			g.setColor(242,245,251);
			g.fillRect(startX+margin*2+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
			g.setColor(51, 85, 153);
			g.drawRect(startX+margin*2+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
		}
		
		g.setColor(51, 85, 153);
		g.drawString(clippedText, startX+margin*2+iconSize+2, startY+rowHeight/2-MainCanvas.fontHeight(g)/2, Graphics.LEFT | Graphics.TOP);
		g.drawRGB(expanded ? MainCanvas.loadImage(5) : MainCanvas.loadImage(4), 0, 12, startX+margin, startY+rowHeight/2-6, 12, 12, true);
	}
	
	public void paintMail(int startX, int startY, boolean selected, String title, int status, Graphics g, String service) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		clippedText = MainCanvas.fitText(title, visibleWidth-iconSize-pad*3-10, g);
		
		if (selected) {
			g.setColor(242,245,251);
			g.fillRect(startX+pad*3+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
			g.setColor(51, 85, 153);
			g.drawRect(startX+pad*3+iconSize, startY+1, g.getFont().stringWidth(clippedText)+3, rowHeight-2);
		}
		
		// first icon of the service
		if (service.equals("mig33")) {
			// service is always one of the five names chosen in paint. Any other name would keep
			// the previous iconIndex.
			iconIndex = 8;
		} else if (service.equals("MSN")) {
			iconIndex = 12;
		} else if (service.equals("Yahoo!")) {
			iconIndex = 20;
		} else if (service.equals("AIM")) {
			iconIndex = 24;
		} else if (service.equals("Google Talk")) {
			iconIndex = 16;
		}
		
		// offset by status
		if (status == 4) {
			// Each service has four consecutive icons: the base one, then status 4, status 3 and
			// status 99. Any other status uses the base icon.
			iconIndex++;
		} else if (status == 3) {
			iconIndex+=2;
		} else if (status == 99) {
			iconIndex+=3;
		}
		
		g.drawRGB(MainCanvas.loadImage(iconIndex), 0, 12, startX+pad*2, startY+rowHeight/2-6, 12, 12, true);
		g.setColor(0,0,0);
		g.drawString(clippedText, startX+pad*3+iconSize+2, startY+rowHeight/2-MainCanvas.fontHeight(g)/2, Graphics.LEFT | Graphics.TOP );
	}
	
	/**
	 * Restores the same static values as the static initializer. rowHeight, items and selected are
	 * set only by the constructor.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bv");
		padding = 2;
		margin = 3;
		spacing = 10;
		visibleHeight = MainCanvas.screenHeight-padding*2;
		visibleWidth = MainCanvas.screenWidth-padding*2;
		pad = 4;
		scrollIndex = 0;
		lastScrollDir = 0;
		iconSize = 12;
		dirty = false;
		
		pendingEntry = null;
		contacts = null;
		clippedText = null;
		iconIndex = 0;
	}
	
	/**
	 * Zeroes all statics and drops items. Afterwards, any method that locks or reads items throws
	 * until a new ChatListView is built. Layout values stay zero until staticClinitSuperClone
	 * runs, so run that before constructing.
	 */
	public static void staticSuperCleaningRoutine() {
		rowHeight = 0;
		padding = 0;
		margin = 0;
		spacing = 0;
		visibleHeight = 0;
		visibleWidth = 0;
		pad = 0;
		scrollIndex = 0;
		lastScrollDir = 0;
		iconSize = 0;
		dirty = false;
		items = null;
		selected = 0;
		
		pendingEntry = null;
		contacts = null;
		clippedText = null;
		iconIndex = 0;
	}
}
