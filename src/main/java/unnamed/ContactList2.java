/*
 * Keeps a scrolling list of FormItem3 rows in one shared Vector and paints it into the MainCanvas2
 * content area. A kind 0 row (a group) heads a run of contactCount kind 1 rows (its contacts)
 * that follow it. When the head is collapsed, layout and the downward paint skip that run.
 * Navigation also skips kind 1 rows whose hidden is 1. Navigation, insert and remove methods
 * move topIndex and cursor, then call layoutFrom, which stores in selected the last row that fits
 * in viewHeight. paint draws either downward from topIndex or upward from selected, and all list
 * work locks on items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas2;

import calrarel.CalraRel;

public class ContactList2 {
	static {
		CalraRel.classLoaded("cz");
	}

	/**
	 * Canvas that owns the list; supplies baselineOffset and selectedGroup and receives repaint
	 * requests.
	 */
	private MainCanvas2 screen;
	/**
	 * Pixel height of every row, set by the constructor to baselineOffset + 6 and never less than
	 * iconWidth + 1 so a 12-pixel icon fits; for example, baselineOffset 4 gives 10, which is
	 * raised to 13.
	 */
	public static int rowHeight;
	public static int padding = 2;
	public static int gap = 3;
	public static int spacing = 10;
	/**
	 * Computed once from MainCanvas2 sizes when the class initialises; for example, contentHeight
	 * 200 with padding 2 gives 196. staticClinitSuperClone recomputes it.
	 */
	public static int viewHeight = MainCanvas2.contentHeight - 2 * padding;
	public static int viewWidth = MainCanvas2.screenWidth - 2 * padding;
	public static int itemPadding = 4;
	/**
	 * First row drawn when painting downward; shared by all instances because it is static.
	 */
	public static int topIndex = 0;

	/**
	 * Direction used by the previous paint (0 down, 1 up), kept when the cursor moves without a
	 * new layout.
	 */
	private static int scrollDirection = 0;
	private static int iconWidth = 12;
	/**
	 * Set after a layout change; paint clears it and then always draws downward from topIndex.
	 */
	private static boolean dirty = false;
	/**
	 * Static, so all instances share one list and each constructor replaces it; its monitor guards
	 * the list operations here.
	 */
	private static Vector items = null;
	/**
	 * Index of the highlighted row, while selected is the last row that fits on the page.
	 */
	private static int cursor = 0;
	public int selected = 0;

	private String network = "mig33";

	/**
	 * Scratch values kept in static fields rather than locals; contacts also keeps the last Vector
	 * returned by getContacts.
	 */
	private static FormItem3 found = null;
	private static Vector contacts = null;
	private static String label = null;
	private static int iconIndex = 0;

	/**
	 * Top-left corner of the list, recomputed at the start of every paint.
	 */
	private int originX = 0;
	private int originY = 0;

	/**
	 * Starts the list with a default FormItem3, plus a row built from "Mail" when a mail URL is
	 * set; reset rebuilds exactly these rows.
	 */
	public ContactList2(MainCanvas2 screen) {
		this.screen = screen;
		items = new Vector();
		cursor = 0;
		rowHeight = (this.screen.baselineOffset + 6);
		// Clamp so the 12-pixel icons never exceed the row height.
		if (rowHeight < (iconWidth + 1)) {
			rowHeight = (iconWidth + 1);
		}
		items.addElement(new FormItem3());
		if (MainCanvas2.mailUrl != null) {
			items.addElement(new FormItem3("Mail"));
		}
	}

	public void setDirty(boolean dirty) {
		ContactList2.dirty = dirty;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Moves the cursor to the last navigable row and picks topIndex so that row ends the page. A
	 * trailing block of kind 1 rows with hidden 1 is stepped over first. The backward loop charges
	 * rowHeight per row while the budget stays at or above zero, and the final i++ undoes the last
	 * step. For example, viewHeight 196, rowHeight 13 and 30 rows: 16 steps take pixels to -12 and
	 * i to 13, so topIndex is 14.
	 */
	public void scrollToBottom() {
		synchronized (items) {
			int i = items.size() - 1;
			if ((getEntry(i).kind == 1) && (getEntry(i).hidden == 1)) {
				do {
					i--;
				} while (getEntry(i).kind == 1);
			}
			selected = (cursor = i);
			int pixels = viewHeight;
			while ((pixels >= 0) && (i >= 0)) {
				if ((getEntry(i).kind == 1) && (getEntry(i).hidden == 1)) {
					do {
						i--;
					} while (getEntry(i).kind == 1);
				}
				pixels -= rowHeight;
				i--;
			}
			i++;
			topIndex = i;
		}
		((Canvas) screen).repaint();
	}

	/**
	 * Page down. If the cursor is not yet on the last visible row, the first press only moves it
	 * there. Otherwise the page starts at selected and rows are counted forward, skipping the runs
	 * of collapsed heads. If the remaining rows cannot fill viewHeight, scrollToBottom is used;
	 * otherwise cursor and selected land on the last counted row.
	 */
	public void scrollDown() {
		synchronized (items) {
			if (getCursor() != selected) {
				cursor = selected;
			} else {
				topIndex = selected;
				int px = 0;
				int i = selected;
				while ((px < viewHeight) && (i <= items.size() - 1)) {
					px += rowHeight;
					if ((getEntry(i).kind == 0) && (getEntry(i).collapsed)) {
						i += getEntry(i).contactCount;
					}
					i++;
				}
				if (px < viewHeight) {
					scrollToBottom();
				} else {
					selected = (cursor = i - 1);
				}
			}
		}
		((Canvas) screen).repaint();
	}

	/**
	 * Jumps to row 0; layoutFrom then recomputes selected for the new page.
	 */
	public void scrollToTop() {
		synchronized (items) {
			cursor = (topIndex = 0);
			layoutFrom(topIndex);
		}
		((Canvas) screen).repaint();
	}

	/**
	 * Page up. A cursor away from topIndex first moves to it. Otherwise rows are counted backward
	 * from topIndex, and kind 1 rows with hidden 1 cost nothing. If row 0 is reached with space
	 * left, scrollToTop is used. Otherwise the row after the last one counted becomes both
	 * topIndex and cursor.
	 */
	public void ensureSelectionVisible() {
		synchronized (items) {
			if (getCursor() != topIndex) {
				cursor = topIndex;
			} else {
				selected = topIndex;
				int pixels = viewHeight;
				int i = topIndex;
				while ((pixels >= 0) && (i >= 0)) {
					if (getEntry(i).kind == 1) {
						if (getEntry(i).hidden != 1) {
							pixels -= rowHeight;
						}
					} else {
						pixels -= rowHeight;
					}
					i--;
				}
				if (pixels >= 0) {
					scrollToTop();
				} else {
					i += 1;
					cursor = (topIndex = i);
				}
			}
		}
		((Canvas) screen).repaint();
	}

	/**
	 * A cursor at or past selected is at the page bottom, so the page first scrolls one row. When
	 * nextIndex returns its argument unchanged, the list has ended and the cursor wraps to the
	 * top.
	 */
	public void selectNext() {
		synchronized (items) {
			if (getCursor() >= selected) {
				if (nextIndex(selected) == selected) {
					scrollToTop();
					return;
				}
				topIndex = nextIndex(topIndex);
			}
			cursor = nextIndex(getCursor());
			layoutFrom(topIndex);
		}
	}

	/**
	 * At the page top the page scrolls up one row and dirty forces a downward repaint from the new
	 * top; at row 0 the cursor wraps to scrollToBottom.
	 */
	public void selectPrevious() {
		synchronized (items) {
			if (getCursor() > 0) {
				if (getCursor() == topIndex) {
					topIndex = previousIndex(topIndex);
					cursor = topIndex;
					setDirty(true);
				} else {
					cursor = previousIndex(getCursor());
				}
				layoutFrom(topIndex);
			} else {
				scrollToBottom();
			}
		}
		((Canvas) screen).repaint();
	}

	/**
	 * Returns the navigable row before n. An index past the end just steps back one. When the row
	 * above is kind 1, hidden-1 kind 1 rows are stepped over; for example, with rows 5 to 7 of that
	 * sort and n = 8, n drops to 5 and 4 is returned. A kind 3 row at n returns n unchanged unless
	 * a kind 1 row is above it.
	 */
	public int previousIndex(int n) {
		synchronized (items) {
			if (n > items.size() - 1) {
				n--;
				return n;
			}
			if (getEntry(n - 1).kind == 1) {
				while ((getEntry(n - 1).kind == 1) && (getEntry(n - 1).hidden == 1)) {
					n--;
				}
			} else if (getEntry(n).kind == 3) {
				return n;
			}
			n -= 1;
			return n;
		}
	}

	/**
	 * Returns the next navigable row after n, stepping over a run of kind 1 rows with hidden 1.
	 * When nothing navigable follows, the original n comes back, which selectNext treats as the
	 * end. For example, with size 10, n = 6 and rows 7 to 9 skippable, n reaches 9 and 6 is
	 * returned.
	 */
	public int nextIndex(int n) {
		synchronized (items) {
			if (n + 1 > items.size() - 1) {
				return n;
			}
			int i = n;
			if (getEntry(n + 1).kind == 1) {
				while ((n + 1 <= items.size() - 1) && (getEntry(n + 1).kind == 1)
						&& (getEntry(n + 1).hidden == 1)) {
					n++;
				}
			}
			if (n + 1 > items.size() - 1) {
				return i;
			}
			return n + 1;
		}
	}

	/**
	 * Moves an index that is past the last row back through previousIndex, keeping the
	 * cursor inside the list after a removal.
	 */
	public int adjustIndex(int n) {
		synchronized (items) {
			if (n > items.size() - 1) {
				return previousIndex(n);
			}
			return n;
		}
	}

	/**
	 * Finds the row using the rules of indexOf. Returns false and changes nothing when no row
	 * matches. After removal, topIndex and cursor step back when the removed row lay above them,
	 * and the cursor is kept inside the list. layoutFrom then recomputes selected.
	 */
	public boolean remove(FormItem3 item) {
		synchronized (items) {
			int n = indexOf(item);
			if (n != -1) {
				if (item.kind == 1) {
					// Before a kind 1 row goes, its head is looked up through a FormItem3 built
					// from the same groupId, and adjustDelta(1, 1) is called on that head.
					getEntry(indexOf(new FormItem3("", item.groupId, false, 0)))
							.adjustDelta(1, 1);
				}
				items.removeElementAt(n);
				if ((n < topIndex)
						|| ((n == topIndex) && (n == items.size()))) {
					topIndex = previousIndex(topIndex);
				}
				if ((n < getCursor())
						|| ((n == topIndex) && (n == items.size()))) {
					cursor = previousIndex(getCursor());
				}
				cursor = adjustIndex(getCursor());
				layoutFrom(topIndex);
				return true;
			}
			return false;
		}
	}

	/**
	 * Places item in sorted order. A kind 0 item goes before the first kind 0 row whose groupName
	 * is not smaller, ignoring case. A kind 1 item goes inside the run of the kind 0 row with the
	 * same groupId, or at the end if there is no such row. Any other kind goes to index 0.
	 */
	public void insert(FormItem3 item, boolean scrollTo, boolean checked) {
		synchronized (items) {
			int n = 0;
			if (item.kind == 0) {
				while ((n < items.size())
						&& ((getEntry(n).kind != 0) || (getEntry(n).groupName.toLowerCase()
								.compareTo(item.groupName.toLowerCase()) < 0))) {
					n++;
				}
			} else if (item.kind == 1) {
				while (n < items.size()) {
					if ((getEntry(n).kind == 0) && (getEntry(n).groupId == item.groupId)) {
						// The head's contactCount is raised before the position is searched, so
						// a contactCount of 1 afterwards means the run was empty and the item
						// goes straight after the head.
						getEntry(n).adjustDelta(0, 1);
						if (!checked) {
							getEntry(n).setChecked(false);
						}
						if (getEntry(n).contactCount == 1) {
							n++;
							break;
						}
						n++;
						if (!checked) {
							// An unchecked insert writes property 70 as "0" on the row at n and on
							// the kind 1 rows that follow it.
							setGroupIndex(0, n);
						}
						// Rows whose presence is not 99 come first in a run. An item of that sort
						// is placed by displayName among them. A row at that spot with the same
						// contactId is dropped, so the new item takes its place.
						if (item.presence != 99) {
							while ((n <= items.size() - 1)
									&& (getEntry(n).kind == 1)
									&& (getEntry(n).presence != 99)
									&& (getEntry(n).displayName.toLowerCase()
											.compareTo(item.displayName.toLowerCase()) < 0)) {
								n++;
							}
							if ((n <= items.size() - 1)
									&& (getEntry(n).kind == 1)
									&& (getEntry(n).presence != 99)
									&& (getEntry(n).contactId == item.contactId)) {
								items.removeElementAt(n);
							}
							break;
						}
						// An item with presence 99 skips every non-99 row and is then placed by
						// displayName among the rest, replacing a row with the same contactId.
						while ((n <= items.size() - 1) && (getEntry(n).kind == 1)
								&& (getEntry(n).presence != 99)) {
							n++;
						}
						while ((n <= items.size() - 1)
								&& (getEntry(n).kind == 1)
								&& (getEntry(n).displayName.toLowerCase()
										.compareTo(item.displayName.toLowerCase()) < 0)) {
							n++;
						}
						if ((n <= items.size() - 1) && (getEntry(n).kind == 1)
								&& (getEntry(n).contactId == item.contactId)) {
							items.removeElementAt(n);
						}
						break;
					}
					n++;
				}
			}
			items.insertElementAt(item, n);
			// Without scrollTo the view keeps its rows: topIndex and cursor advance when the
			// insert landed at or above them, and the page scrolls one more row if the cursor ends
			// up past selected. With scrollTo the page starts at the new row.
			if (!scrollTo) {
				if (n <= topIndex) {
					topIndex = nextIndex(topIndex);
				}
				if (n <= getCursor()) {
					cursor = nextIndex(getCursor());
				}
				layoutFrom(topIndex);
				if (selected < getCursor()) {
					topIndex = nextIndex(topIndex);
					layoutFrom(topIndex);
				}
			} else {
				topIndex = n;
				cursor = n;
				layoutFrom(topIndex);
				dirty = true;
			}
		}
	}

	/**
	 * Makes index both the top row and the cursor and forces a downward repaint.
	 */
	public void setSelection(int index) {
		synchronized (items) {
			cursor = (topIndex = index);
			layoutFrom(topIndex);
			dirty = true;
		}
	}

	/**
	 * Walks forward from padTop, charging rowHeight per visible row until viewHeight is used up,
	 * and stores the last row that fits in selected. The run of a collapsed head is skipped only
	 * while another row still fits. Returns true and sets dirty when the rows ran out first. For
	 * example, viewHeight 196, rowHeight 13 and 20 plain rows give selected 15 and false.
	 */
	public boolean layoutFrom(int padTop) {
		synchronized (items) {
			int b = padTop;
			int pixels = viewHeight;
			while ((pixels > 0) && (b <= items.size() - 1)) {
				if ((getEntry(b).kind == 0) && (getEntry(b).contactCount > 0) && (getEntry(b).collapsed)) {
					// When the head's run reaches the last row, only the head is counted and the
					// walk ends, so selected becomes the head.
					if (b + getEntry(b).contactCount == items.size() - 1) {
						pixels -= rowHeight;
						b++;
						break;
					}
					if (pixels - rowHeight > 0) {
						b += getEntry(b).contactCount;
					}
				}
				pixels -= rowHeight;
				b++;
			}
			selected = (b - 1);
			if (pixels > 0) {
				dirty = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Sets property 55 on screen.selectedGroup and then sorts it again. The run rows are copied
	 * first, then removed from the last one back so earlier indices stay valid. The head is
	 * reinserted with scrollTo, its rows are inserted again, and the head becomes the top row and
	 * the cursor.
	 */
	public void renameSelected(String s) {
		synchronized (items) {
			screen.selectedGroup.setProperty(55, s);
			int n = indexOf(screen.selectedGroup);
			Vector ids = new Vector();
			if (screen.selectedGroup.contactCount > 0) {
				for (int i = n + 1; i <= n + screen.selectedGroup.contactCount; i++) {
					ids.addElement(getEntry(i));
				}
				for (int i = n + screen.selectedGroup.contactCount; i > n; i--) {
					remove(getEntry(i));
				}
			}
			remove(screen.selectedGroup);
			insert(screen.selectedGroup, true, screen.selectedGroup.collapsed);
			for (int i = 0; i < ids.size(); i++) {
				insert((FormItem3) ids.elementAt(i), true,
						screen.selectedGroup.collapsed);
			}
			setSelection(indexOf(screen.selectedGroup));
			ids = null;
		}
	}

	/**
	 * Updates the first kind 1 row with this contactId, writing each argument that is not -1 to
	 * properties 58, 60, 76, 78 or 80. A type byte is derived, sent to screen.updateContactList
	 * and stored as property 69. The row is then removed and, unless it qualifies to stay hidden,
	 * inserted again; it scrolls into view if it held the cursor.
	 */
	public void updateEntry(int itemId, int ownStatus, int msnStatus,
			int yahooStatus,
			int aimStatus, int googleTalkStatus) {
		synchronized (items) {
			found = null;
			boolean cursor_ = false;

			int n = 0;
			while (n < items.size()) {
				if ((getEntry(n).kind == 1) && (getEntry(n).contactId == itemId)) {
					cursor_ = false;
					found = getEntry(n);
					if (ownStatus != -1) {
						found.setProperty(58, String.valueOf(ownStatus));
					}
					if (msnStatus != -1) {
						found.setProperty(60, String.valueOf(msnStatus));
					}
					if (yahooStatus != -1) {
						found.setProperty(76,
								String.valueOf(yahooStatus));
					}
					if (aimStatus != -1) {
						found.setProperty(78,
								String.valueOf(aimStatus));
					}
					if (googleTalkStatus != -1) {
						found.setProperty(80, String.valueOf(googleTalkStatus));
					}
					byte type = 99;
					// Takes the first of username, msnUsername, yahooUsername, gtalkUsername and
					// aimUsername that is set and whose paired status is not 99; failing that, the
					// first one set; otherwise 99. For example, username set with status 99 and
					// msnUsername set with msnStatus 2 gives 2.
					if ((found.username != null) && (found.status != 99)) {
						type = found.status;
					} else if ((found.msnUsername != null) && (found.msnStatus != 99)) {
						type = found.msnStatus;
					} else if ((found.yahooUsername != null)
							&& (found.yahooStatus != 99)) {
						type = found.yahooStatus;
					} else if ((found.gtalkUsername != null) && (found.gtalkStatus != 99)) {
						type = found.gtalkStatus;
					} else if ((found.aimUsername != null) && (found.aimStatus != 99)) {
						type = found.aimStatus;
					} else if (found.username != null) {
						type = found.status;
					} else if (found.msnUsername != null) {
						type = found.msnStatus;
					} else if (found.yahooUsername != null) {
						type = found.yahooStatus;
					} else if (found.gtalkUsername != null) {
						type = found.gtalkStatus;
					} else if (found.aimUsername != null) {
						type = found.aimStatus;
					}
					screen.updateContactList(itemId, type);
					found.setProperty(69, String.valueOf(type));
					if (n == getCursor()) {
						cursor_ = true;
					}
					// Stays out of the list when it has no mobileNumber or username, its type is
					// 99, some other field is set, and offline contacts are hidden.
					if ((found.mobileNumber == null) && (found.username == null)
							&& (type == 99)
							&& ((found.msnUsername != null) || (found.yahooUsername != null)
									|| (found.aimUsername != null) || (found.gtalkUsername != null))
							&& (!MainCanvas2.showOfflineContacts)) {
						remove(getEntry(n));
					} else {
						remove(getEntry(n));
						insert(found, cursor_, found.hidden == 1);
					}
					break;
				}
				n++;
			}
		}
	}

	/**
	 * Restores the constructor's starting rows; topIndex and cursor keep their values.
	 */
	public void reset() {
		synchronized (items) {
			items.removeAllElements();
			items.addElement(new FormItem3());
			if (MainCanvas2.mailUrl != null) {
				items.addElement(new FormItem3("Mail"));
			}
		}
	}

	/**
	 * Writes groupChecked as property 70 on the row at groupIndex and on each following kind 1
	 * row; the do-while always writes the first row, so groupIndex must lie inside the list.
	 */
	public void setGroupIndex(int groupChecked, int groupIndex) {
		synchronized (items) {
			int i = groupIndex;
			do {
				getEntry(i).setProperty(70, String.valueOf(groupChecked));
				i++;
			} while ((i <= items.size() - 1) && (getEntry(i).kind == 1));
		}
	}

	public void applyGroupStatus(int groupOption, boolean statusChecked) {
		synchronized (items) {
			// Matching rows are collected before any change, since remove and insert shift
			// indices.
			Vector tmp = new Vector();
			boolean remove_ = false;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 1) {
					if ((groupOption == 1) && (getEntry(i).msnUsername != null)) {
						tmp.addElement(getEntry(i));
					} else if ((groupOption == 2) && (getEntry(i).yahooUsername != null)) {
						tmp.addElement(getEntry(i));
					} else if ((groupOption == 3) && (getEntry(i).aimUsername != null)) {
						tmp.addElement(getEntry(i));
					} else if ((groupOption == 4) && (getEntry(i).gtalkUsername != null)) {
						tmp.addElement(getEntry(i));
					}
				}
			}
			remove_ = false;
			int pName = 0;
			for (int i = 0; i < tmp.size(); i++) {
				FormItem3 group = (FormItem3) tmp.elementAt(i);
				remove_ = false;
				if (groupOption == 1) {
					pName = 60;
					if ((group.aimUsername == null) && (group.yahooUsername == null)
							&& (group.gtalkUsername == null)) {
						remove_ = true;
					}
				} else if (groupOption == 2) {
					pName = 76;
					if ((group.aimUsername == null) && (group.msnUsername == null)
							&& (group.gtalkUsername == null)) {
						remove_ = true;
					}
				} else if (groupOption == 3) {
					pName = 78;
					if ((group.yahooUsername == null) && (group.msnUsername == null)
							&& (group.gtalkUsername == null)) {
						remove_ = true;
					}
				} else if (groupOption == 4) {
					pName = 80;
					if ((group.yahooUsername == null) && (group.msnUsername == null)
							&& (group.aimUsername == null)) {
						remove_ = true;
					}
				}
				// Sets the option's property to "99". The row is dropped when remove_ is true and
				// it has neither username nor mobileNumber; otherwise it is reinserted with
				// property 69 recomputed.
				group.setProperty(pName, "99");
				if ((group.username == null) && (group.mobileNumber == null)
						&& (remove_)) {
					remove(group);
				} else {
					remove(group);
					// Later checks overwrite earlier ones, so among fields set with presence 99
					// aimUsername wins over gtalkUsername, then yahooUsername, msnUsername and
					// username.
					group.setProperty(69, "99");
					if (group.username != null) {
						group.setProperty(69, String.valueOf(group.status));
					}
					if ((group.msnUsername != null) && (group.presence == 99)) {
						group.setProperty(69, String.valueOf(group.msnStatus));
					}
					if ((group.yahooUsername != null) && (group.presence == 99)) {
						group.setProperty(69, String.valueOf(group.yahooStatus));
					}
					if ((group.gtalkUsername != null) && (group.presence == 99)) {
						group.setProperty(69, String.valueOf(group.gtalkStatus));
					}
					if ((group.aimUsername != null) && (group.presence == 99)) {
						group.setProperty(69, String.valueOf(group.aimStatus));
					}
					insert(group, false, group.hidden == 1);
				}
			}
			tmp = null;
			// Every group change resets the view to the top of the list.
			cursor = 0;
			topIndex = 0;
			layoutFrom(topIndex);
		}
	}

	/**
	 * Index of the first kind 1 row with this contactId, or -1.
	 */
	public int indexOfContact(int id) {
		synchronized (items) {
			int n = -1;
			for (int i = 0; i < items.size(); i++) {
				if ((getEntry(i).kind == 1) && (getEntry(i).contactId == id)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Index of the first kind 0 row with this groupId, or -1.
	 */
	public int indexOfGroup(int number) {
		synchronized (items) {
			int n = -1;
			for (int i = 0; i < items.size(); i++) {
				if ((getEntry(i).kind == 0) && (getEntry(i).groupId == number)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * A kind 0 item matches a kind 0 row by groupId. A kind 1 item is searched for by contactId
	 * only within the run after a kind 0 row with the same groupId. Any other kind always gives -1.
	 */
	public int indexOf(FormItem3 item) {
		synchronized (items) {
			int n = -1;
			for (int i = 0; i < items.size(); i++) {
				if (getEntry(i).kind == 0) {
					if (item.kind == 1) {
						if (getEntry(i).groupId == item.groupId) {
							i++;
							while ((i < items.size()) && (getEntry(i).kind == 1)) {
								if (getEntry(i).contactId == item.contactId) {
									return i;
								}
								i++;
							}
						}
					} else if ((item.kind == 0) && (getEntry(i).groupId == item.groupId)) {
						return i;
					}
				}
			}
			return -1;
		}
	}

	public int getCursor() {
		return cursor;
	}

	/**
	 * Builds a new Vector of the kind 0 rows from index 1 on, so row 0 is never included.
	 */
	public Vector getContacts() {
		synchronized (items) {
			contacts = new Vector();
			for (int i = 1; i < items.size(); i++) {
				if (getEntry(i).kind == 0) {
					contacts.addElement(getEntry(i));
				}
			}
			return contacts;
		}
	}

	/**
	 * Takes no lock; Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside
	 * the list, which is why the loops here test size before calling it.
	 */
	public FormItem3 getEntry(int index) {
		return (FormItem3) items.elementAt(index);
	}

	/**
	 * Sets collapsed on the cursor row, writes property 70 (1 or 0) from index + 1 on, and relays
	 * out the page.
	 */
	public void updateSelection(boolean b, int index) {
		synchronized (items) {
			getEntry(cursor).setChecked(b);
			setGroupIndex(b ? 1 : 0, index + 1);
			layoutFrom(topIndex);
		}
	}

	public void paint(Graphics g) {
		synchronized (items) {
			int j = 0;
			// 0 draws downwards from topIndex, 1 draws upwards from selected
			int direction = 0;
			originX = padding;
			originY = (MainCanvas2.contentTop + padding + 2);

			// The logo sprite is drawn centred in the view first, so the rows are painted over it.
			g.drawRGB(MainCanvas2.getSprite(42),
							0,
							MainCanvas2.logoWidth,
							originX + (viewWidth - 6) / 2
									- MainCanvas2.logoWidth / 2,
							MainCanvas2.contentTop + padding + viewHeight / 2
									- MainCanvas2.logoHeight / 2,
							MainCanvas2.logoWidth, MainCanvas2.logoHeight,
							true);

			// After a layout the paint always goes downward. When the cursor is on selected, the
			// rows from topIndex to selected are measured; if they overflow the view, the paint
			// goes upward so the cursor row stays on screen. A cursor elsewhere keeps the previous
			// direction.
			if (dirty) {
				setDirty(false);
			} else if (topIndex != selected) {
				if (getCursor() == selected) {
					int pixels = viewHeight;
					int i = topIndex;
					while ((pixels > 0) && (i <= selected)) {
						if ((getEntry(i).kind == 0) && (getEntry(i).contactCount > 0)
								&& (getEntry(i).collapsed)) {
							i += getEntry(i).contactCount;
						}
						pixels -= rowHeight;
						i++;
					}
					direction = (pixels > 0) ? 0 : 1;
				} else if (getCursor() != topIndex) {
					direction = (scrollDirection == 0) ? 0 : 1;
				}
			}
			scrollDirection = direction;
			// The upward pass starts near the bottom of the view and places each row just above j.
			j = direction == 0 ? 0 : viewHeight - padding - 2;
			int i2 = direction == 0 ? topIndex : selected;
			FormItem3 item;
			if (direction == 0) {
				while ((j < viewHeight) && (i2 <= items.size() - 1)) {
					if (getEntry(i2).kind == 0) {
						drawContact(originX, originY + j, i2 == getCursor(),
								getEntry(i2).groupName, getEntry(i2).collapsed, g);
						if ((getEntry(i2).contactCount > 0) && (getEntry(i2).collapsed)) {
							i2 += getEntry(i2).contactCount;
						}
						j += rowHeight;
					} else if (getEntry(i2).kind == 1) {
						item = getEntry(i2);
						network = "mig33";
						// The network label comes from the first field set with a paired byte
						// other than 99, falling back to the first field set. A row whose
						// username is set with a status other than 99 keeps the default label.
						if ((item.username == null) || (item.status == 99)) {
							if ((item.msnUsername != null)
									&& (item.msnStatus != 99)) {
								network = "MSN";
							} else if ((item.yahooUsername != null)
									&& (item.yahooStatus != 99)) {
								network = "Yahoo!";
							} else if ((item.gtalkUsername != null)
									&& (item.gtalkStatus != 99)) {
								network = "Google Talk";
							} else if ((item.aimUsername != null)
									&& (item.aimStatus != 99)) {
								network = "AIM";
							} else if (item.username == null) {
								if (item.msnUsername != null) {
									network = "MSN";
								} else if (item.yahooUsername != null) {
									network = "Yahoo!";
								} else if (item.gtalkUsername != null) {
									network = "Google Talk";
								} else if (item.aimUsername != null) {
									network = "AIM";
								}
							}
						}
						drawEntry(originX, originY + j, i2 == getCursor(),
								item.displayName, item.presence, g, network);
						j += rowHeight;
					} else {
						drawHeader(originX, originY + j, i2 == getCursor(),
								getEntry(i2).kind, g);
						j += rowHeight;
					}
					i2++;
				}
				// An arrow near the bottom when the last row ran past the view, and one at the top
				// whenever topIndex is not 0.
				if (j > viewHeight) {
					MainCanvas2.drawDownArrow(g, originX + viewWidth - 6,
							originY + viewHeight - 6);
				}
				if (topIndex != 0) {
					MainCanvas2.drawUpArrow(g, originX + viewWidth - 6,
							originY + 2);
				}
			} else {
				// The upward pass does not skip runs. Kind 1 rows whose hidden is not 0 take no
				// space and are not drawn.
				while ((j > 0) && (i2 >= 0)) {
					if (getEntry(i2).kind == 0) {
						drawContact(originX, originY + j - rowHeight, i2 == getCursor(),
								getEntry(i2).groupName, getEntry(i2).collapsed, g);
						j -= rowHeight;
					} else if (getEntry(i2).kind == 1) {
						item = getEntry(i2);
						network = "mig33";
						if ((item.username == null) || (item.status == 99)) {
							if ((item.msnUsername != null)
									&& (item.msnStatus != 99)) {
								network = "MSN";
							} else if ((item.yahooUsername != null)
									&& (item.yahooStatus != 99)) {
								network = "Yahoo!";
							} else if ((item.gtalkUsername != null)
									&& (item.gtalkStatus != 99)) {
								network = "Google Talk";
							} else if ((item.aimUsername != null)
									&& (item.aimStatus != 99)) {
								network = "AIM";
							} else if (item.username == null) {
								if (item.msnUsername != null) {
									network = "MSN";
								} else if (item.yahooUsername != null) {
									network = "Yahoo!";
								} else if (item.gtalkUsername != null) {
									network = "Google Talk";
								} else if (item.aimUsername != null) {
									network = "AIM";
								}
							}
						}
						if (item.hidden == 0) {
							drawEntry(originX, originY + j - rowHeight, i2 == getCursor(),
									item.displayName, item.presence, g, network);
							j -= rowHeight;
						}
						item = null;
					} else {
						drawHeader(originX, originY + j - rowHeight, i2 == getCursor(),
								getEntry(i2).kind, g);
						j -= rowHeight;
					}
					i2--;
				}
				if (j <= 0) {
					MainCanvas2.drawUpArrow(g, originX + viewWidth - 6,
							originY + 2);
				}
				// Arrow at the bottom when rows follow selected, unless selected is a collapsed
				// head whose run ends the list.
				if (selected + 1 <= items.size() - 1) {
					if (getEntry(selected + 1).kind == 0) {
						MainCanvas2.drawDownArrow(g, originX + viewWidth - 6,
								originY + viewHeight - 6);
					} else if (getEntry(selected).kind == 1) {
						MainCanvas2.drawDownArrow(g, originX + viewWidth - 6,
								originY + viewHeight - 6);
					} else if (!getEntry(selected).collapsed) {
						MainCanvas2.drawDownArrow(g, originX + viewWidth - 6,
								originY + viewHeight - 6);
					} else if (getEntry(selected).contactCount + selected != items
							.size() - 1) {
						MainCanvas2.drawDownArrow(g, originX + viewWidth - 6,
								originY + viewHeight - 6);
					}
				}
			}
		}
	}

	public void drawHeader(int x, int y, boolean cursor, int kind, Graphics g) {
		// Proportional face, small size, bold (style 1) on the cursor row. The highlight box is
		// the truncated label width plus 3.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, cursor ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// For example, viewWidth 236 leaves 236 - 6 - 12 - 4 = 214 pixels of text. Kind 3 gets the
		// "Chat Rooms" label and sprite 40. Any other kind shows the unusedCounter count, with
		// sprite 38 when it is above 0 and 39 otherwise.
		label = MainCanvas2.truncateText(
				kind == 3 ? "Chat Rooms" : new StringBuffer("Mail (")
						.append(MainCanvas2.unusedCounter).append(")")
						.toString(),
				viewWidth - 2 * gap - iconWidth - 4, g);
		if (cursor) {
			g.setColor(242, 245, 251);
			g.fillRect(x + 2 * gap + iconWidth, y + 1,
					g.getFont().stringWidth(label) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(x + 2 * gap + iconWidth, y + 1,
					g.getFont().stringWidth(label) + 3, rowHeight - 2);
		}
		g.setColor(0, 0, 0);
		g
				.drawString(label,
								x + 2 * gap + iconWidth + 2,
								y + rowHeight / 2 - MainCanvas2.lineHeight(g) / 2,
								Graphics.LEFT | Graphics.TOP);
		g.drawRGB(MainCanvas2.getSprite((kind == 3) ? 40 : ((MainCanvas2.unusedCounter > 0) ? 38
				: 39)), 0, 12, x + gap, y + rowHeight / 2 - 6, 12, 12, true);
	}

	public void drawContact(int x, int y, boolean cursor, String title,
			boolean checked, Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, cursor ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// A non-null title reserves 10 pixels instead of 4. The icon is sprite 5 for a checked row
		// and 4 otherwise.
		label = MainCanvas2.truncateText(title, viewWidth - 2 * gap
				- iconWidth - (title != null ? 10 : 4), g);
		if (cursor) {
			g.setColor(242, 245, 251);
			g.fillRect(x + 2 * gap + iconWidth, y + 1,
					g.getFont().stringWidth(label) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(x + 2 * gap + iconWidth, y + 1,
					g.getFont().stringWidth(label) + 3, rowHeight - 2);
		}
		g.setColor(51, 85, 153);
		g
				.drawString(label,
								x + 2 * gap + iconWidth + 2,
								y + rowHeight / 2 - MainCanvas2.lineHeight(g) / 2,
								Graphics.LEFT | Graphics.TOP);
		g
				.drawRGB(
						checked ? MainCanvas2.getSprite(5) : MainCanvas2.getSprite(4), 0,
						12, x + gap, y + rowHeight / 2 - 6, 12, 12, true);
	}

	public void drawEntry(int x, int y, boolean cursor, String title,
			int status, Graphics g, String channel) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, cursor ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		label = MainCanvas2.truncateText(title, viewWidth
				- iconWidth - 3 * itemPadding - 10, g);
		if (cursor) {
			g.setColor(242, 245, 251);
			g.fillRect(x + 3 * itemPadding + iconWidth, y + 1, g.getFont()
					.stringWidth(label) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(x + 3 * itemPadding + iconWidth, y + 1, g.getFont()
					.stringWidth(label) + 3, rowHeight - 2);
		}

		// The base icon is set by network label. status 4 adds 1, 3 adds 2 and 99 adds 3; for
		// example, base 12 with status 3 draws sprite 14.
		if (channel.equals("mig33")) {
			iconIndex = 8;
		} else if (channel.equals("MSN")) {
			iconIndex = 12;
		} else if (channel.equals("Yahoo!")) {
			iconIndex = 20;
		} else if (channel.equals("AIM")) {
			iconIndex = 24;
		} else if (channel.equals("Google Talk")) {
			iconIndex = 16;
		}
		if (status == 4) {
			iconIndex++;
		} else if (status == 3) {
			iconIndex += 2;
		} else if (status == 99) {
			iconIndex += 3;
		}
		g.drawRGB(MainCanvas2.getSprite(iconIndex), 0, 12,
						x + 2 * itemPadding, y + rowHeight / 2 - 6, 12, 12, true);
		g.setColor(0, 0, 0);
		g.drawString(label, x + 3 * itemPadding + iconWidth + 2, y
				+ rowHeight / 2 - MainCanvas2.lineHeight(g) / 2,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Restores every static field to its declared value and repeats the load report; rowHeight,
	 * items and cursor keep their current values.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cz");
		padding = 2;
		gap = 3;
		spacing = 10;
		viewHeight = MainCanvas2.contentHeight - 2 * padding;
		viewWidth = MainCanvas2.screenWidth - 2 * padding;
		itemPadding = 4;
		topIndex = 0;
		scrollDirection = 0;
		iconWidth = 12;
		dirty = false;
		found = null;
		contacts = null;
		label = null;
		iconIndex = 0;
	}

	/**
	 * Zeroes or nulls every static field, including items. Until a constructor creates items
	 * again, any synchronized (items) here throws NullPointerException, and sizes stay 0 until
	 * staticClinitSuperClone runs.
	 */
	public static void staticSuperCleaningRoutine() {
		rowHeight = 0;
		padding = 0;
		gap = 0;
		spacing = 0;
		viewHeight = 0;
		viewWidth = 0;
		itemPadding = 0;
		topIndex = 0;
		scrollDirection = 0;
		iconWidth = 0;
		dirty = false;
		items = null;
		cursor = 0;
		found = null;
		contacts = null;
		label = null;
		iconIndex = 0;
	}
}
