/*
 * Builds and drives one rendered page. load parses the markup into a tree of LayoutNode objects
 * under root, going through parseChildren, parseTag and the tag-specific helpers, then lays the
 * tree out inside visibleRect, sizes the scroll bars and collects the focusable nodes in document
 * order. Parsing also fills side registries of inputs, radios, anchors, sections, scroll boxes,
 * forms, message boxes and hlinks, which the find and lookup methods later search by name.
 * Scrolling moves the whole tree by the negative offset, so node rects follow their on-screen
 * position and visibility is a direct containment test against visibleRect. Key navigation walks
 * the focusables list and clickAt hit-tests the tree; both end in setFocus, which moves focus and
 * scrolls the node into view. load must run first, because several navigation and tick methods
 * dereference root or focusables without a null check.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class HtmlPage {
	private Viewport viewport;
	private LayoutNode root;
	/**
	 * Always assigned together with focused in setFocus, so it names the same node seen as a
	 * Selectable.
	 */
	private Selectable selected;
	private ScrollBar2 vScrollBar;
	private ScrollBar2 hScrollBar;
	/**
	 * Current scroll offset of the content; scrollBy keeps it within 0..maxScrollX and
	 * 0..maxScrollY.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Upper scroll limits, recomputed from the content size in updateScrollBars and never
	 * negative.
	 */
	private int maxScrollX;
	private int maxScrollY;

	/**
	 * Links searched by name in findLink and findLinkState, switched on and off by showClickables
	 * and clearClickables, and used to rebuild animated in refreshButtons.
	 */
	protected final Vector clickables = new Vector();
	/**
	 * hlink tags kept once per name; substituteVars uses their name/value pairs.
	 */
	private final Vector hlinks = new Vector();

	/**
	 * Person nodes built from pers tags; clearClickables disposes them and empties the list.
	 */
	private final Vector forms = new Vector();
	private final Vector inputs = new Vector();
	private final Vector scrollBoxes = new Vector();
	/**
	 * Collapsible sections built by parseDiv; load calls updateState on each once layout is done.
	 */
	private final Vector sections = new Vector();
	private final Vector anchors = new Vector();
	private final Vector messageBoxes = new Vector();
	private final Vector radios = new Vector();
	/**
	 * Scratch rectangle whose location carries the tap point into findAt, and the clamped drag
	 * position in dragBy.
	 */
	private final Rect viewRect = new Rect();
	/**
	 * Copy of the visibleRect bounds, drawn before the content tree in paintContent.
	 */
	private Rect contentRect = new Rect();
	/**
	 * Screen area where content is shown; a node counts as visible only when its whole rect lies
	 * inside it.
	 */
	protected final Rect visibleRect = new Rect();

	/**
	 * -1 means no page background; otherwise paintContent fills the whole viewport with this
	 * color.
	 */
	private int bgColor = -1;

	/**
	 * Links waiting to start their animation; tick removes each one once it is animating and fully
	 * visible.
	 */
	protected final Vector animated = new Vector();
	/**
	 * Filtered result of root.collect in load; focusIndex is the focused node's position here, or
	 * -1 when indexOf does not find it.
	 */
	private Vector focusables;
	private int focusIndex;
	private LayoutNode focused;

	private Refresher refresher;
	private long lastAnimTime;
	/**
	 * Milliseconds between the checks in tick that start pending animations.
	 */
	private long animInterval = 1000;

	private String pageUrl;
	private String title;

	protected boolean hasFocusables;

	/**
	 * Shared by every page; the constructor caps it at 10, and updateScrollBars uses it to place
	 * the horizontal bar.
	 */
	private static int scrollBarWidth;

	private boolean hasButton;

	/**
	 * Shared counter that gives each parseLink call a new key; reset by
	 * staticSuperCleaningRoutine.
	 */
	private static int idCounter;

	/**
	 * One link held pressed across all pages until releasePressedLink or the next clickAt releases
	 * it.
	 */
	private static Link pressedLink;
	/**
	 * Last input parsed with focus="1"; load focuses it only when it is a direct child of root.
	 */
	private LayoutNode autoFocusInput;
	/**
	 * Gates showClickables, clearClickables and refreshButtons; it starts true.
	 */
	private boolean interactive = true;

	static {
		MultiME.classLoaded("lv");
	}

	/**
	 * Creates both scroll bars, caps the shared bar width at 10, then computes the view rectangle
	 * below the bar. updateScrollBars runs while root is still null, so it only places the bars
	 * and does not set ranges.
	 */
	public HtmlPage(Viewport viewport) {
		this.viewport = viewport;
		vScrollBar = new ScrollBar2();
		hScrollBar = new ScrollBar2(1);
		scrollBarWidth = ScrollBar2.getPreferredWidth();
		if (scrollBarWidth > 10) {
			scrollBarWidth = 10;
		}
		updateViewRect(true);
		updateScrollBars(true);
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final String getTitle() {
		return this.title;
	}

	/**
	 * Height is the viewport height minus the bar height; the top moves below the bar only when
	 * withBar is true. When the content is wider than the view, the preferred horizontal bar
	 * height plus 2 is taken off the bottom. Example: viewport height 320, bar 20, preferred bar
	 * height 6 with horizontal scrolling gives a visible height of 320 - 20 - 8 = 292.
	 */
	private void updateViewRect(boolean withBar) {
		int h = viewport.height - viewport.getBarHeight();
		int x = viewport.left + Viewport.margin;
		int y = viewport.top + (withBar ? viewport.getBarHeight() : 0);
		int w = viewport.getContentWidth();
		int sbWidth = 0;
		if (maxScrollX > 0) {
			sbWidth = ScrollBar2.getPreferredHeight() + 2;
		}
		visibleRect.setBounds(x, y, w, h - sbWidth);
		contentRect.setBounds(visibleRect.getX(), visibleRect.getY(), visibleRect.getWidth(),
			visibleRect.getHeight());
	}

	/**
	 * Replaces the page content from markup: parse, build the tree, lay out, size the scroll bars,
	 * then build the focus list and pick the initial focus.
	 */
	public final boolean load(String html, String url) {
		// Only the first element of the parsed array is used; its bgcolor attribute and its
		// children define the page.
		HtmlTag page = galaxy.HtmlParser.parse(html)[0];
		System.gc();
		pageUrl = url;
		String color = page.getAttr("bgcolor");
		if (color != null) {
			bgColor = parseColor(color);
		}
		HtmlTag[] tags = page.getChildren();
		root = new LayoutNode(viewport);
		root.setIndent(0);
		root.setWidth(viewport.getContentWidth());
		parseChildren(tags, root);
		// Layout starts at the top-left of visibleRect, so node rects begin in screen coordinates
		// with a scroll offset of zero.
		root.layout(visibleRect.getX(), visibleRect.getY(), 0);
		// Sections update their state only after layout, once their children have positions.
		for (int i = 0; i < sections.size(); i++) {
			Section section = (Section) sections.elementAt(i);
			section.updateState();
		}

		updateScrollBars(true);
		scrollBy(0, 0);
		// Once updateScrollBars has decided whether horizontal scrolling is needed, the bar height
		// is taken off visibleRect and contentRect is copied from the result.
		int sbWidth = 0;
		if (maxScrollX > 0) {
			sbWidth = ScrollBar2.getPreferredHeight() + 2;
		}
		visibleRect.setHeight(visibleRect.getHeight() - sbWidth);
		contentRect.setBounds(visibleRect.getX(), visibleRect.getY(), visibleRect.getWidth(),
			visibleRect.getHeight());

		// Keeps a collected node only if it is Selectable and not disabled; tables and scroll
		// boxes must also be clickable, and Person nodes must be interactive.
		Vector vector = new Vector();
		root.collect(vector);
		for (int i = 0; i < vector.size(); i++) {
			boolean removeElement = false;
			LayoutNode node = ((LayoutNode) vector.elementAt(i));
			if (!(node instanceof Selectable) || Link.isDisabled(node)) {
				removeElement = true;
			}
			if (node instanceof Table) {
				if (!((Table) node).isClickable()) {
					removeElement = true;
				}
			}
			if (node instanceof ScrollBox) {
				if (!((ScrollBox) node).isClickable()) {
					removeElement = true;
				}
			}
			if (node instanceof Person) {
				if (!((Person) node).isInteractive()) {
					removeElement = true;
				}
			}
			if (removeElement) {
				// Stepping i back after removal keeps the element that slid into slot i from being
				// skipped.
				vector.removeElementAt(i);
				i--;
			}
		}
		focusables = vector;
		if (!focusables.isEmpty()) {
			hasFocusables = true;
			// The first focusable is focused without force, so the page is not scrolled at load
			// time.
			setFocus((LayoutNode) focusables
				.firstElement(), false);
		}
		System.gc();
		if (autoFocusInput != null) {
			// The auto-focus input is used only if it sits directly under root; force then scrolls
			// it into view.
			for (int i = 0; i < root.childCount; i++) {
				if (root.children[i] != autoFocusInput) {
					continue;
				}
				setFocus(autoFocusInput, true);
				return false;
			}
		}
		return false;
	}

	public final String getUrl() {
		return pageUrl;
	}

	public final void relayout() {
		updateScrollBars(true);
	}

	/**
	 * Places both bars on the edges of visibleRect and, once content exists, derives the scroll
	 * limits and bar ranges from the content size.
	 */
	private void updateScrollBars(boolean initialBoxes) {
		int vTrim = 0;
		// Outside full screen the vertical bar is shortened by two thirds of the bottom bar
		// height. Example: a bottom bar of 30 gives vTrim 20, so the bar starts 22 pixels below
		// the visible top and is 24 pixels shorter than the view.
		if (!viewport.fullScreen) {
			vTrim = (viewport.bottomBar.getHeight() << 1) / 3;
		}
		int x = visibleRect.getRight();
		// The position read here is applied again after setBounds and setRange, with its sign
		// flipped.
		int oldPos = vScrollBar.getPos();
		vScrollBar.setBounds(x, visibleRect.getY() + 2 + vTrim, visibleRect.getHeight() - 4 - vTrim);

		int y = visibleRect.getBottom() - scrollBarWidth;
		hScrollBar.setBounds(visibleRect.getX(), y, visibleRect.getWidth());

		if (root != null) {
			// Scrollable height is the content height plus 2 plus the bar height. Example: content
			// 500 and bar 20 give h = 522; with a 300-pixel view and no horizontal bar, maxScrollY
			// = 222, and it is 230 when 8 pixels are kept for the horizontal bar.
			int h = root.getHeight();
			h += 2;
			h += viewport.getBarHeight();
			int w = root.rect.getWidth();

			maxScrollX = w - visibleRect.getWidth();
			if (maxScrollX < 0) {
				maxScrollX = 0;
			}
			// room for the horizontal scroll bar
			int sb = 0;
			if (maxScrollX > 0) {
				sb = 8;
			}
			maxScrollY = h - (visibleRect.getHeight() - sb);
			if (maxScrollY < 0) {
				maxScrollY = 0;
			}

			vScrollBar.setRange(visibleRect.getHeight(), h);
			hScrollBar.setRange(visibleRect.getWidth(), w);

			vScrollBar.setPosition(-oldPos);
		}
	}

	/**
	 * Releases the link pressed by the last clickAt, if any, and clears the shared reference.
	 */
	public static void releasePressedLink() {
		if( pressedLink != null ) {
			pressedLink.release();
			pressedLink = null;	
		}
	}

	/**
	 * Hit-tests a tap at (x, y). A link under the tap is pressed. A second tap on the already
	 * selected node sets focusState to 1 and returns true. Otherwise a fully visible, enabled
	 * Selectable gets focus, and any other hit sets focusState to -1. Returns whether focus moved
	 * to the tapped node.
	 */
	protected final boolean clickAt(int x, int y) {
		releasePressedLink();
		viewRect.setLocation(x, y);
		viewport.focusState = 0;
		LayoutNode element = root.findAt(viewRect);
		if (Link.isLink(element)) {
			pressedLink = (Link) element;
			pressedLink.press();
		}
		if (selected != null) {
			if (element == selected) {
				viewport.focusState = 1;
				return true;
			}
		}

		boolean focused = element != null && visibleRect.contains(element.rect);
		boolean selectable = element instanceof Selectable;
		if (selectable && Link.isDisabled(element)) {
			selectable = false;
		}
		if (focused && selectable) {
			setFocus(element, true);
		} else {
			viewport.focusState = -1;
		}
		return focused && selectable;
	}

	/**
	 * Activates the focused node only while it is fully visible. With checkFocusState, a negative
	 * focusState left by a missed tap also blocks activation. Returns whether activation happened.
	 */
	protected final boolean activateFocused(boolean checkFocusState) {
		if (focused == null) {
			return false;
		}
		boolean isVisible = true;
		ScrollBox scrollBox = null;
		// When the focused node lives in a scroll box, that box is prepared before the containment
		// test and updated right after it.
		if (focused.parent instanceof ScrollBox) {
			scrollBox = (ScrollBox) focused.parent;
		}
		if (scrollBox != null) {
			scrollBox.prepare();
		}
		if (visibleRect.contains(focused.rect)) {
			isVisible = true;
		} else {
			isVisible = false;
		}
		if (scrollBox != null) {
			scrollBox.update();
		}
		if (!isVisible) {
			return false;
		}
		if (checkFocusState) {
			isVisible = viewport.focusState < 0 ? false : true;
		}
		if (isVisible) {
			// Before a radio is activated, every radio in the same group is unchecked.
			if (CheckBox.isRadio(focused)) {
				String group = ((CheckBox) focused).getGroup();
				for (int i = 0; i < radios.size(); i++) {
					CheckBox radio = (CheckBox) radios.elementAt(i);
					if (!group.equals(radio.getGroup())) {
						continue;
					}
					radio.setChecked(false);
				}
			}
			// selected is the same node as focused, because setFocus sets both.
			selected.activate();
			return true;
		}
		return false;
	}

	protected final void paintContent(Graphics graphics) {
		// The background covers the whole viewport, bars included, and is drawn before the content
		// rectangle and the tree.
		if (bgColor != -1) {
			Rect.fillRect(graphics, viewport.left, viewport.top,
				viewport.width, viewport.height, bgColor);
		}
		contentRect.draw(graphics);
		// The clip is saved before the tree paints and restored after, so clip changes made while
		// painting nodes do not affect later drawing.
		galaxy.Painter.saveClip(graphics);
		if (root != null) {
			root.paint(graphics);
		}
		galaxy.Painter.restoreClip(graphics);
	}

	public final void paintScrollBars(Graphics graphics) {
		vScrollBar.draw(graphics);
		hScrollBar.draw(graphics);
	}

	/**
	 * Parses sibling tags in order and adds each returned node to parent; tags whose handlers add
	 * their own nodes return null and are skipped here.
	 */
	private void parseChildren(HtmlTag[] tags, LayoutNode parent) {
		for (int i = 0; i < tags.length; i++) {
			galaxy.EventLoop.process();
			HtmlTag tag = tags[i];
			// an empty paragraph right before a line break is skipped
			if (tag.name.equals("p") && tag.getText() != null) {
				// Example: a p tag with only whitespace text followed by a br tag adds nothing,
				// and the br still adds its spacer.
				if (tag.getText().trim().length() == 0
					&& (i + 1) < tags.length && tags[i + 1].name.equals("br")) {
					continue;
				}
			}

			LayoutNode node = parseTag(tags[i], parent);
			if (node != null) {
				parent.addChild(node);
			}
		}
		System.gc();
	}

	/**
	 * Dispatches on the tag name. It returns the node for the caller to add, or null when the
	 * branch has already added nodes to parent itself (p, a, img, div, rait) or creates none
	 * (hlink, msgbox, unknown tags, a scrollbox without children).
	 */
	private LayoutNode parseTag(HtmlTag tag, LayoutNode parent) {
		LayoutNode layoutNode = null;
		String value;
		if (tag.name.equals("p")) {
			layoutNode = parseParagraph(tag, parent);
		} else if (tag.name.equals("br")) {
			layoutNode = Spacer.create(viewport);
		} else if (tag.name.equals("a") || tag.name.equals("img")) {
			// An img tag is marked as an image so parseLink takes its image branch.
			if (tag.name.equals("img")) {
				tag.setAttr("image", "1");
			}
			parseLink(tag, parent);
		} else if (tag.name.equals("space")) {
			// A single percent flag serves both sizes; when h is present, its suffix decides the
			// flag.
			int w = 0;
			int h = 0;
			boolean percent = false;

			value = tag.getAttr("w");
			if (value != null) {
				percent = value.endsWith("%");
				if (percent) {
					value = value.substring(0, value.length() - 1);
				}
				w = galaxy.Painter.toInt(value);
			}
			value = tag.getAttr("h");
			if (value != null) {
				percent = value.endsWith("%");
				if (percent) {
					value = value.substring(0, value.length() - 1);
				}
				h = galaxy.Painter.toInt(value);
			}
			layoutNode = new Spacer(viewport, w, h, percent);

		} else if (tag.name.equals("hlink")) {
			registerHlink(tag);
		} else if (tag.name.equals("input")) {
			// smiles="0" turns on the quiet flag passed to the input field.
			boolean quiet = false;
			value = tag.getAttr("smiles");

			if (value != null && value.equals("0")) {
				quiet = true;
			}

			InputField field = new InputField(tag.getAttr("name"),
				tag.getAttr("value"), tag.getAttr("title"), tag.getAttr("phone"),
				tag.getAttr("format"), tag.getAttr("keyb"), tag
					.getAttr("img_name"), quiet, viewport);
			layoutNode = field;
			value = tag.getAttr("size");
			if (value != null) {
				// A size attribute that is not a number makes parseInt throw.
				int size = Integer.parseInt(value);
				field.setMaxLength(size);
			}

			// A percent width is kept as a percentage; anything else is resolved against the
			// parent's available width, and a full-width result is narrowed by 3. Example: with
			// 240 available, no w gives 237 and w="120" gives 120.
			int parentWidth = parent.getAvailWidth();
			boolean percent = false;
			value = tag.getAttr("w");
			String rawValue = value;
			if (value != null && value.endsWith("%")) {
				percent = true;
			}
			if (percent == true) {
				rawValue = rawValue.substring(0, rawValue.length() - 1);
				int percents = Integer.parseInt(rawValue);
				layoutNode.setWidthPercent(percents);
			} else {
				int width = parseLength(value, parentWidth);
				if (width == parentWidth) {
					width = width - 3;
				}
				
				layoutNode.setWidth(width);
			}
			inputs.addElement(field);
			value = tag.getAttr("focus");
			if (value != null && value.equals("1")) {
				autoFocusInput = layoutNode;
			}
		} else {
		
		if (tag.name.equals("div")) {
			parseDiv(tag, parent);
		} else if (tag.name.equals("anchor")) {
			// Anchors are registered for scrollToAnchor.
			Anchor anchor = new Anchor(tag.getAttr("name"), viewport);
			layoutNode = anchor;
			anchors.addElement(anchor);
		} else if (tag.name.equals("select")) {
			layoutNode = parseSelect(tag);
		} else if (tag.name.equals("chbox")) {
			// Check boxes and radios share the CheckBox class: type 0 is a check box, type 1 a
			// radio, and only radios go into the radios list used for group unchecking.
			boolean checked = false;
			value = tag.getAttr("checked");

			if (value != null && value.equals("1")) {
				checked = true;
			}
			layoutNode = new CheckBox(tag.getAttr("name"),
				tag.getAttr("value"), checked, 0,
				viewport);
		} else if (tag.name.equals("radio")) {
			boolean checked = false;
			value = tag.getAttr("checked");

			if (value != null && value.equals("1")) {
				checked = true;
			}
			layoutNode = new CheckBox(tag.getAttr("name"),
				tag.getAttr("value"), checked, 1,
				viewport);
			radios.addElement(layoutNode);
		} else if (tag.name.equals("msgbox")) {
			
			// Message boxes never join the tree; getMessageBoxes returns their title and text.
			MessageBox messageBox = new MessageBox(tag.getAttr("title"),
				tag.getAttr("text"), viewport);
			messageBoxes.addElement(messageBox);
			layoutNode = null;
		} else if (tag.name.equals("rait")) {
			// The ic attribute must be an integer. Each glyph markup string is parsed, and its
			// first tag becomes an image link added directly to parent.
			int ic = Integer.parseInt(tag.getAttr("ic"));
			Vector glyphs = RatingData.getIconTags(ic);
			if (!glyphs.isEmpty()) {
				for (int i = 0; i < glyphs.size(); i++) {
					String glyph = (String) glyphs.elementAt(i);
					HtmlTag[] tags = galaxy.HtmlParser.parse(glyph);
					
					LayoutNode icon = parseImageLink(tags[0]);
					if (icon != null) {
						parent.addChild(icon);
					}
				}
			}
			layoutNode = null;
		} else if (tag.name.equals("table")) {
			layoutNode = parseTable(tag, parent);
		} else if (tag.name.equals("pers")) {
			// The presence of a head attribute selects the body-part constructor; otherwise the
			// params, w and h attributes are used.
			if (tag.getAttr("head") != null) {
				int head = galaxy.Painter.toInt(tag.getAttr("head"));
				int body = galaxy.Painter.toInt(tag.getAttr("body"));
				boolean changeHead = false;
				boolean changeBody = false;
				boolean showDefault = false;
				value = tag.getAttr("change_head");
				if (value != null && value.equals("1")) {
					changeHead = true;
				}
				value = tag.getAttr("change_body");
				if (value != null && value.equals("1")) {
					changeBody = true;
				}
				value = tag.getAttr("show_default");
				if (value != null && value.equals("1")) {
					showDefault = true;
				}
				layoutNode = new Person(tag.getAttr("name"), head, body,
					changeHead, changeBody, showDefault, viewport);
			} else {
				layoutNode = new Person(tag.getAttr("params"), galaxy.Painter.toInt(tag
					.getAttr("w")), galaxy.Painter.toInt(tag.getAttr("h")), viewport);
			}
			String href = tag.getAttr("href");
			String hint = tag.getAttr("hint");
			Link link = (Link) layoutNode;

			// href or hint
			if (hint != null) {
				link.setHint(hint);
			} else if (href != null) {
				link.setHref(href, tag.getAttr("action"));
			} else {
				value = tag.getAttr("title");
				if (value != null) {
					link.setList(value, tag.getAttr("lst"), tag
						.getAttr("lst_action"));
				}
			}
			value = tag.getAttr("confirm");

			if (value != null) {
				link.setConfirm(value, tag.getAttr("btn_yes"), tag
					.getAttr("btn_no"));
			}
			Person person = (Person) layoutNode;
			// The person is initialized after all link settings are applied and then registered in
			// forms.
			person.init();
			forms.addElement(person);
		} else if (tag.name.equals("scrollbox")) {
			// Width defaults to 100% of the parent's available width minus 1. Height defaults to
			// 100%, and a percentage is taken of MathUtil.getMetric(3): for example h="50%" with a
			// metric of 400 gives 200. Children are parsed with parseTag straight into the box,
			// without parseChildren's paragraph rule.
			HtmlTag[] children = tag.getChildren();
			if (children != null) {
				int height = 0;
				boolean percent;
				value = tag.getAttr("w");
				if (value == null) {
					value = "100%";
				}
				int width = parseLength(value, parent.getAvailWidth() - 1);
				value = tag.getAttr("h");
				if (value == null) {
					height = 100;
					percent = true;
				} else {
					percent = value.endsWith("%");
					if (percent) {
						value = value.substring(0, value.length() - 1);
					}
					height = galaxy.Painter.toInt(value);
				}
				if (percent) {
					height = height * MathUtil.getMetric(3) / 100;
				}
				int delay = 0;
				value = tag.getAttr("dy");
				if (value != null) {
					delay = galaxy.Painter.toInt(value);
				}
				boolean clickable = true;
				value = tag.getAttr("clickable");
				// Only clickable="0" turns clicking off; the default is clickable.
				if (value != null && value.equals("0")) {
					clickable = false;
				}
				ScrollBox scrollBox = new ScrollBox(viewport, width, height,
					delay, tag.getAttr("action"), clickable);
				layoutNode = scrollBox;
				for (int i = 0; i < children.length; i++) {
					HtmlTag child = children[i];
					LayoutNode node = parseTag(child, scrollBox);
					if (node != null) {
						scrollBox.addChild(node);
					}
				}
				scrollBoxes.addElement(scrollBox);
			}
		} else if (tag.name.equals("refresh")) {
			// Only the most recent refresh tag is kept in the field used by startRefresh and
			// stopRefresh.
			int time = galaxy.Painter.toInt(tag.getAttr("time"));
			Refresher refresher = new Refresher(tag.getAttr("url"), time,
				viewport);
			layoutNode = refresher;
			this.refresher = refresher;
		} else if (tag.name.equals("hr")) {
			// Defaults are full width, height 1 and the color string "-1", which parseColor turns
			// into -1.
			value = tag.getAttr("w");
			if (value == null) {
				value = "100%";
			}
			int w = parseLength(value, parent.getAvailWidth());
			int h = 1;
			value = tag.getAttr("h");
			if (value == null) {
				value = "1";
			}
			h = galaxy.Painter.toInt(value);
			value = tag.getAttr("color");
			if (value == null) {
				value = "-1";
			}
			int color = parseColor(value);
			layoutNode = new Spacer(viewport, w, h, color);
		} else if (tag.name.equals("portal")) {
			int h = galaxy.Painter.toInt(tag.getAttr("h"));
			layoutNode = new Portal(tag.getAttr("colors"), h, tag
				.getAttr("rand"), viewport);
		} else if (tag.name.equals("hidden")) {
			layoutNode = new HiddenField(tag.getAttr("name"), tag.getAttr("value"), viewport);
		}
		}
		return layoutNode;
	}

	/**
	 * Turns an a or img tag into one or more link nodes and adds them to parent. A button gives
	 * one Link, an image gives one image link, and plain text is split into parts with one Link
	 * per part, all sharing a new key.
	 */
	private void parseLink(HtmlTag tag, LayoutNode parent) {
		String text = tag.getText();
		String href = tag.getAttr("href");
		String hint = tag.getAttr("hint");
		String confirm = tag.getAttr("confirm");
		String title = tag.getAttr("title");
		String list = tag.getAttr("lst");
		String listAction = tag.getAttr("lst_action");
		String action = tag.getAttr("action");
		// The action is lower-cased before it reaches any Link.
		if (action != null) {
			action = action.toLowerCase();
		}
		String value = tag.getAttr("button");
		boolean button = value != null && value.equals("1");
		value = tag.getAttr("image");
		boolean image = value != null && value.equals("1");
		value = tag.getAttr("image_anim");
		image |= value != null && value.equals("1");
		idCounter++;
		// all parts of one link share this key
		String key = new StringBuffer().append(idCounter).toString();
		// Body text comes first, then the text attribute, then the empty string.
		if (text == null) {
			text = tag.getAttr("text");
		}
		if (text == null) {
			text = "";
		}
		if (button) {
			LayoutNode buttonNode = new Link(tag.getAttr("name"), text, href, action, tag.getAttr("param"),
				tag.getAttr("cmd"), tag.getAttr("phone"), tag.getAttr("code"), tag.getAttr("sms_extra"),
				viewport);
			value = tag.getAttr("w");
			int width = 0;
			if (value != null) {
				width = parseLength(value, parent.getAvailWidth());
			}
			// A button without a w attribute gets width 0.
			buttonNode.setWidth(width);
			if (confirm != null) {
				((Link) buttonNode).setConfirm(confirm, tag.getAttr("btn_yes"), tag.getAttr("btn_no"));
			}
			parent.addChild(buttonNode);
			hasButton = true;
		} else if (image) {
			LayoutNode imageNode = parseImageLink(tag);
			if (imageNode != null) {
				parent.addChild(imageNode);
			}
		} else {
			Vector parts = new Vector();
			galaxy.HtmlParser.split(text, parts, true);
			for (int i = 0; i < parts.size(); i++) {
				HtmlTag part = (HtmlTag) parts.elementAt(i);
				LayoutNode node;
				value = part.getAttr("image");
				if (value != null && value.equals("1")) {
					// Image parts inherit the link's href, hint, title and list attributes so they
					// act like the text around them.
					if (href != null) {
						part.setAttr("href", href);
					}
					if (hint != null) {
						part.setAttr("hint", hint);
					}
					if (title != null) {
						part.setAttr("title", title);
					}
					if (list != null) {
						part.setAttr("lst", list);
					}
					if (listAction != null) {
						part.setAttr("lst_action", listAction);
					}
					node = parseImageLink(part);
				} else if (hint != null) {
					node = new Link(part.getText(), hint, viewport);
				} else if (title != null) {
					node = new Link(part.getText(), title, list, listAction, viewport);
				} else {
					node = new Link(part.getText(), href, action, viewport);
					if (confirm != null) {
						((Link) node).setConfirm(confirm, tag.getAttr("btn_yes"), tag.getAttr("btn_no"));
					}
					((Link) node).setParam(tag.getAttr("param"));
				}
				// The shared key lets navigation skip the other parts of the same link and lets
				// highlightLinks light them all together.
				if (node != null) {
					((Link) node).setKey(key);
					parent.addChild(node);
				}
			}
		}
	}

	/**
	 * Builds a collapsible Section from a div. It starts expanded unless collapse="0", and its
	 * button images, sizes and offsets default to 0. The section is added to parent before its
	 * children are parsed into it; a Spacer and a HiddenField then follow it as siblings, and the
	 * hidden field is linked to the section.
	 */
	private void parseDiv(HtmlTag tag, LayoutNode parent) {
		String value;
		String title = tag.getAttr("title");
		boolean expanded = true;
		value = tag.getAttr("collapse");
		if (value != null && value.equals("0")) {
			expanded = false;
		}
		boolean store = false;
		value = tag.getAttr("store");
		if (value != null && value.equals("1")) {
			store = true;
		}
		int textDx = 0;
		value = tag.getAttr("text_dx");
		if (value != null) {
			textDx = galaxy.Painter.toInt(value);
		}
		String buttonOpen = tag.getAttr("img_src1");
		String buttonClose = tag.getAttr("img_src2");
		int buttonWidth = 0;
		int buttonHeight = 0;
		int buttonDx = 0;
		int buttonDy = 0;
		value = tag.getAttr("img_w");
		if (value != null) {
			buttonWidth = galaxy.Painter.toInt(value);
		}
		value = tag.getAttr("img_h");
		if (value != null) {
			buttonHeight = galaxy.Painter.toInt(value);
		}
		value = tag.getAttr("img_dx");
		if (value != null) {
			buttonDx = galaxy.Painter.toInt(value);
		}
		value = tag.getAttr("img_dy");
		if (value != null) {
			buttonDy = galaxy.Painter.toInt(value);
		}
		Section section = new Section(title, expanded, buttonOpen,
			buttonClose, buttonWidth, buttonHeight, buttonDx, buttonDy,
			textDx, store, parent, viewport);
		value = tag.getAttr("w");
		// A missing w makes the section as wide as the parent's available width.
		int width = parseLength(value, parent.getAvailWidth());
		section.setWidth(width);
		parent.addChild(section);
		HtmlTag[] children = tag.getChildren();
		for (int i = 0; i < children.length; i++) {
			LayoutNode node = parseTag(children[i], section);
			if (node != null) {
				section.addChild(node);
			}
		}
		parent.addChild(Spacer.create(viewport));
		HiddenField hidden = new HiddenField(null, null, viewport);
		section.setHidden(hidden);
		parent.addChild(hidden);
		sections.addElement(section);
	}

	/**
	 * Splits the paragraph text into segments and adds each one to parent directly, so the method
	 * returns null and the caller adds nothing. Text segments become TextBlocks in the font-size
	 * index from the font attribute (default 0), and the tag's child tags are parsed into each new
	 * TextBlock.
	 */
	private TextBlock parseParagraph(HtmlTag tag, LayoutNode parent) {
		int sizeIndex = 0;
		String value;
		if ((value = tag.getAttr("font")) != null) {
			sizeIndex = Integer.parseInt(value);
		}
		try {
			value = tag.getAttr("color");
			parseColor(value);
		} catch (NullPointerException e) {
			// no color given
		}
		Vector sections = new Vector();
		galaxy.HtmlParser.split(tag.getText(), sections, true);
		LayoutNode child = null;
		for (int i = 0; i < sections.size(); i++) {
			HtmlTag aTag = (HtmlTag) sections.elementAt(i);
			boolean isImage = (value = aTag.getAttr("image")) != null
				&& value.equals("1");
			if (!isImage) {
				child = new TextBlock(aTag.getText(), sizeIndex, viewport);
				
				HtmlTag[] tagChildren = tag.getChildren();
				if (tagChildren != null && tagChildren.length > 0) {
					parseChildren(tagChildren, child);
				}
			} else {
				child = parseImageLink(aTag);
			}
			if (child != null) {
				parent.addChild(child);
			}
		}
		return null;
	}

	/**
	 * Builds an image Link from tag attributes. Width and height are parsed in order, so a missing
	 * or non-numeric w leaves both at 0, while a bad h after a good w keeps the width.
	 */
	private LayoutNode parseImageLink(HtmlTag tag) {
		int width = 0;
		int height = 0;
		String value;
		try {
			width = Integer.parseInt(tag.getAttr("w"));
			height = Integer.parseInt(tag.getAttr("h"));
		} catch (NumberFormatException e) {
		}
		String url = tag.getAttr("src");
		boolean external = false;
		// An explicit store attribute decides the external flag; without it, a cacheable src turns
		// the flag on.
		value = tag.getAttr("store");
		if (value != null) {
			if (value.equals("1")) {
				external = true;
			}
		} else if (url != null && UrlUtil.isCacheable(url)) {
			external = true;
		}
		Link link = null;
		String href = tag.getAttr("href");
		String hint = tag.getAttr("hint");
		// Either image_anim="1" or anim="1" selects the animated constructor with frame delay,
		// sequence and type.
		boolean animate = (value = tag.getAttr("image_anim")) != null
			&& value.equals("1") || (value = tag.getAttr("anim")) != null
			&& value.equals("1");
		int transparentIndex = 0;
		value = tag.getAttr("trans");
		if (value != null) {
			transparentIndex = galaxy.Painter.toInt(value);
		}
		boolean linkable = false;
		value = tag.getAttr("load");
		if (value != null && value.equals("1")) {
			linkable = true;
		}
		if (!animate) {
			link = new Link(width, height, url, tag.getAttr("delta_xy"),
				transparentIndex, external, linkable, viewport, this);
		} else {
			link = new Link(width, height, url, tag.getAttr("frames_delay"),
				tag.getAttr("frames_seq"), tag.getAttr("anim_type"),
				transparentIndex, external, linkable, viewport, this);
		}
		// href or hint
		if (hint != null) {
			link.setHint(hint);
		} else if (href != null) {
			link.setHref(href, tag.getAttr("action"));
		} else {
			value = tag.getAttr("title");
			if (value != null) {
				link.setList(value, tag.getAttr("lst"), tag.getAttr("lst_action"));
			}
		}
		
		value = tag.getAttr("confirm");
		if (value != null) {
			link.setConfirm(value, tag.getAttr("btn_yes"), tag.getAttr("btn_no"));
		}
		value = tag.getAttr("noselect");
		if (value != null && value.equals("1")) {
			link.setNoSelect(true);
		}
		link.setWaitType(tag.getAttr("wait_type"));
		link.setName(tag.getAttr("name"));
		link.setParam(tag.getAttr("param"));
		return link;
	}

	/**
	 * Builds a Table from table, tr and td tags. Table-wide attributes come first, then each row's
	 * and each cell's overrides. Alignment defaults are 0 for align and 2 for valign, and the
	 * background defaults to -1.
	 */
	private LayoutNode parseTable(HtmlTag tag, LayoutNode parent) {
		String value = tag.getAttr("bgcolor");
		int bgcolor = -1;
		if (value != null) {
			bgcolor = parseColor(value);
		}
		int align = parseAlign(tag.getAttr("align"));
		int vAlign = parseVAlign(tag.getAttr("valign"));
		Table table = new Table(tag, bgcolor, align, vAlign, viewport);
		value = tag.getAttr("w");
		int width = parseLength(value, parent.getAvailWidth());
		table.setWidth(width);
		value = tag.getAttr("padding");
		if (value != null) {
			int padding = galaxy.Painter.toInt(value);
			table.setPadding(padding);
		}
		value = tag.getAttr("padding-x");
		if (value != null) {
			int px = galaxy.Painter.toInt(value);
			table.setPaddingX(px);
		}
		value = tag.getAttr("padding-y");
		if (value != null) {
			int py = galaxy.Painter.toInt(value);
			table.setPaddingY(py);
		}
		value = tag.getAttr("border");
		if (value != null && value.equals("1")) {
			table.setBorder(true);
		}
		// Without an explicit border color, a table inside a vertical parent gets color 0.
		if ((value = tag.getAttr("bordercolor")) != null) {
			table.setBorderColor(parseColor(value));
		} else if (parent.isVertical()) {
			table.setBorderColor(0);
		}
		if ((value = tag.getAttr("margin")) != null) {
			table.setMargin(galaxy.Painter.toInt(value));
		}
		// col_bgcolor has the form column:color. Example: "1:#FF0000" colors column 1 with
		// 0xFF0000; a value whose colon is missing or first is ignored.
		if ((value = tag.getAttr("col_bgcolor")) != null) {
			int index = value.indexOf(':');
			if (index > 0) {
				int col = galaxy.Painter.toInt(value.substring(0, index));
				int color = parseColor(value.substring(index + 1, value
					.length()));
				table.setColBgColor(col, color);
			}
		}
		if ((value = tag.getAttr("clickable")) != null && value.equals("1")) {
			table.setClickable(true);
		}
		if ((value = tag.getAttr("min_col_width")) != null) {
			table.setMinColWidth(parseLength(value, parent.getAvailWidth()));
		}
		if ((value = tag.getAttr("nowrap")) != null && value.equals("1")) {
			table.setNoWrap(true);
		}
		if ((value = tag.getAttr("sel_type")) != null) {
			table.setSelType(galaxy.Painter.toInt(value));
		}
		HtmlTag[] children = tag.getChildren();
		if (children == null) {
			return table;
		}
		int rowCount = children.length;
		// Row and column indexes are positions among the children, so skipped non-tr or non-td
		// tags still use up an index.
		for (int row = 0; row < rowCount; row++) {
			HtmlTag rowTag = children[row];
			if (!rowTag.name.equals("tr")) {
				continue;
			}
			HtmlTag[] cells = rowTag.getChildren();
			if (cells == null) {
				continue;
			}
			// this tag is row
			if ((value = rowTag.getAttr("bgcolor")) != null) {
				table.setRowBgColor(row, parseColor(value));
			}
			if ((value = rowTag.getAttr("valign")) != null) {
				table.setRowVAlign(row, parseVAlign(value));
			}
			if ((value = rowTag.getAttr("align")) != null) {
				table.setRowAlign(row, parseAlign(value));
			}
			if ((value = rowTag.getAttr("h")) != null) {
				table.setRowHeight(row, galaxy.Painter.toInt(value));
			}
			if ((value = rowTag.getAttr("border")) != null) {
				if (value.equals("1")) {
					table.setRowBorder(row, true);
				} else {
					table.setRowBorder(row, false);
				}
			}
			if ((value = rowTag.getAttr("bordercolor")) != null) {
				table.setRowBorderColor(row, parseColor(value));
			}

			int colCount = cells.length;
			for (int col = 0; col < colCount; col++) {
				HtmlTag cellTag = cells[col];
				if (!cellTag.name.equals("td")) {
					continue;
				}
				LayoutNode cellNode = table.getCell(col, row);
				cellNode.setWidth(table.getAvailWidth());
				value = cellTag.getAttr("w");
				// A td without w sets its column width to 0, and a later row's td for the same
				// column overwrites the earlier value.
				width = 0;
				if (value != null) {
					width = parseLength(value, table.getAvailWidth());
				}
				table.setColWidth(col, width);
				if ((value = cellTag.getAttr("h")) != null) {
					table.setRowHeight(row, galaxy.Painter.toInt(value));
				}
				if ((value = cellTag.getAttr("bgcolor")) != null) {
					table.setCellBgColor(col, row, parseColor(value));
				}
				if ((value = cellTag.getAttr("valign")) != null) {
					table.setCellVAlign(col, row, parseVAlign(value));
				}
				if ((value = cellTag.getAttr("align")) != null) {
					table.setCellAlign(col, row, parseAlign(value));
				}
				if ((value = cellTag.getAttr("border")) != null) {
					if (value.equals("1")) {
						table.setCellBorder(col, row, true);
					} else {
						table.setCellBorder(col, row, false);
					}
				}
				if ((value = cellTag.getAttr("bordercolor")) != null) {
					table.setCellBorderColor(col, row, parseColor(value));
				}
				if ((value = cellTag.getAttr("min_col_width")) != null) {
					table.setColMinWidth(col, parseLength(value, parent
						.getAvailWidth()));
				}
				if ((value = cellTag.getAttr("nowrap")) != null) {
					if (value.equals("1")) {
						table.setColNoWrap(col, true);
					} else {
						table.setColNoWrap(col, false);
					}
				}
				// An empty cell gets a zero-size space so it still holds one child.
				HtmlTag[] cellChildren = cellTag.getChildren();
				if (cellChildren == null) {
					cellChildren = galaxy.HtmlParser.parse("<space w=\"0\" h=\"0\" />");
				}
				parseChildren(cellChildren, cellNode);
			}
		}
		return table;
	}

	/**
	 * Two passes: the first counts option children to size the arrays, the second fills text and
	 * values. The width is the widest decoded text in font 2, at least 20, plus 16. Example: a
	 * widest option of 50 gives 66, and no text at all gives 36.
	 */
	private Select parseSelect(HtmlTag tag) {
		HtmlTag[] children = tag.getChildren();
		int count = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i].name.equals("option")) {
				count++;
			}
		}
		String[] options = new String[count];
		String[] values = new String[count];
		int index = 0;
		int width = 20;
		for (int i = 0; i < children.length; i++) {
			if (children[i].name.equals("option")) {
				options[index] = FontManager.decode(children[i].getAttr("text"));
				values[index] = children[i].getAttr("value");
				if (options[index] != null) {
					int w = Viewport.getFont(2).stringWidth(options[index]);
					if (w > width) {
						width = w;
					}
				}
				index++;
			}
		}
		width += 16;
		Select select = new Select(tag.getAttr("name"),
			options, values, tag.getAttr("sel"), viewport);
		select.setWidth(width);
		return select;
	}

	/**
	 * A leading '#' means hexadecimal digits follow; anything else is read as a decimal integer.
	 * Example: "#00FF00" gives 65280 and "-1" gives -1. An empty or null string throws.
	 */
	private static int parseColor(String hexColor) {
		// string should be color value, not a color name
		if (hexColor.charAt(0) == '#') {
			int color = Integer.parseInt(hexColor.substring(1), 16);
			return color;
		}
		return Integer.parseInt(hexColor);
	}

	/**
	 * center maps to 1, top to 0, and anything else, null included, to 2.
	 */
	private static int parseVAlign(String align) {
		if (align != null) {
			if (align.equals("center")) {
				return 1;
			} else if (align.equals("top")) {
				return 0;
			}
		}
		return 2;
	}

	/**
	 * center maps to 1, right to 2, and anything else, null included, to 0.
	 */
	private static int parseAlign(String align) {
		if (align != null) {
			if (align.equals("center")) {
				return 1;
			} else if (align.equals("right")) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * null means the full parent width; a trailing '%' scales the parent width with integer
	 * division; anything else is a plain integer. Example: "50%" of 240 gives 120, "33%" of 100
	 * gives 33, and "80" gives 80.
	 */
	private static int parseLength(String value, int parentWidth) {
		if (value == null) {
			return parentWidth;
		}
		int index = value.length() - 1;
		if (value.charAt(index) == '%') {
			int percent = Integer.parseInt(value.substring(0, index));
			return percent * parentWidth / 100;
		}
		return Integer.parseInt(value);
	}

	/**
	 * Called repeatedly; returns true when root reports an animation change. At most once per
	 * animInterval, and only while the viewport is not busy, it starts each pending link that is
	 * animating and fully visible and removes it from animated. Scroll boxes are updated on every
	 * call.
	 */
	public final boolean tick() {
		boolean needScroll = false;
		if (root.updateAnimation()) {
			needScroll = true;
		}
		long time = System.currentTimeMillis();
		if (time - lastAnimTime >= animInterval) {
			if (!animated.isEmpty()) {
				if (!viewport.isBusy()) {
					for (int i = 0; i < animated.size(); i++) {
						Link link = (Link) animated.elementAt(i);
						if (!link.animating) {
							continue;
						}
						if (visibleRect.contains(link.rect)) {
							link.startAnimation();
							animated.removeElementAt(i);
							i--;
						}
					}
				}
			}
			lastAnimTime = System.currentTimeMillis();
		}
		for (int i = 0; i < scrollBoxes.size(); i++) {
            ((ScrollBox) scrollBoxes.elementAt(i)).update();
        }
		return needScroll;
	}

	/**
	 * Moves the drag point by the delta, clamps it to 0 at the low end, and pulls it to 10 pixels
	 * short of the content size once it passes that size. The page is then scrolled by the raw
	 * delta, not the clamped one.
	 */
	protected final void dragBy(int mX, int mY, boolean flag) {
		viewRect.translate(mX, mY);
        int x = viewRect.getX();
        int y = viewRect.getY();
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > root.rect.getWidth()) {
            x = root.rect.getWidth() - 10;
        }
        if (y > root.rect.getHeight()) {
        	y = root.rect.getHeight() - 10;
        }
        viewRect.setLocation(x, y);
		scrollBy(mX, mY);
	}

	/**
	 * Scrolls the content by (dX, dY) after clamping the target into 0..max on both axes. Example:
	 * scrollY 100, maxScrollY 222 and dY 150 give an actual step of 122. The tree moves the
	 * opposite way, the bars follow, and a repaint is requested.
	 */
	public final void scrollBy(int dX, int dY) {
		if (dX == 0 && dY == 0) {
			return;
		}
		// A horizontal step while a Person in mode 0 has focus activates that person and does not
		// scroll.
		if (dX != 0 && focused instanceof Person) {
			Person person = (Person) focused;
			if (person.getMode() == 0) {
				person.activate();
				return;
			}
		}
		int newDx = dX;
		int newDy = dY;
		if (scrollX + dX < 0) {
			newDx = -scrollX;
		}
		if (scrollY + dY < 0) {
			newDy = -scrollY;
		}
		if (scrollX + newDx > maxScrollX) {
			newDx = maxScrollX - scrollX;
		}
		if (scrollY + newDy > maxScrollY) {
			newDy = maxScrollY - scrollY;
		}
		if (newDx == 0 && newDy == 0) {
			return;
		}
		scrollX += newDx;
		scrollY += newDy;

		root.move(-newDx, -newDy);

		vScrollBar.setPosition(scrollY);
		hScrollBar.setPosition(scrollX);

		viewport.requestRepaint();
	}

	/**
	 * step is used only as the vertical scroll amount when no visible target is found; the list
	 * itself is walked one entry at a time.
	 */
	protected final LayoutNode findPrevious(int step) {
		return seekFocus(-1, -step);
	}

	public final LayoutNode findNext(int step) {
		return seekFocus(1, step);
	}

	private static Link asLink(LayoutNode node) {
		if (node instanceof Link && !Link.isDisabled(node)) {
			return (Link) node;
		}
		return null;
	}

	/**
	 * Returns null for an empty list or an index outside the list, which ends the walks in
	 * seekFocus.
	 */
	private LayoutNode getFocusable(int index) {
		if (focusables.isEmpty()) {
			return null;
		}
		LayoutNode next = null;
		if (index >= 0 && index < focusables.size()) {
			next = (LayoutNode) focusables
				.elementAt(index);
		}
		return next;
	}

	/**
	 * Moves focus by dX entries through focusables. It skips non-selectable nodes, nodes not fully
	 * visible, and further parts of the current link (same key). If nothing is found or the
	 * candidate does not intersect the view, the page scrolls by dY, and focus moves only to a
	 * fully visible node. Any exception ends the search with null.
	 */
	private LayoutNode seekFocus(int dX, int dY) {
		LayoutNode layoutNode = null;
		Link next = null;

		int index = focusIndex + dX;
		Link current = asLink(focused);

		String id = null;
		if (current != null) {
			id = current.getKey();
		}

		String nextKey = null;

		try {
			LayoutNode nextNode = getFocusable(index);
			if (nextNode != null && !nextNode.selectable) {
				index = index + dX;
				
				nextNode = getFocusable(index);
				while (nextNode != null && !nextNode.selectable) {
					index = index + dX;
					nextNode = getFocusable(index);
				}
			}
			if (nextNode != null) {
				nextNode = getFocusable(index);
				// skip invisible elements and further parts of the current link
				while(nextNode != null) {
					if (!visibleRect.contains(nextNode.rect)) {
						index = index + dX;
					} else if (id != null && (next = asLink(nextNode)) != null) {
						nextKey = next.getKey();
						if (nextKey != null && nextKey.equals(id)) {
							index = index + dX;
						} else {
							break;
						}
					} else {
						break;
					}
					nextNode = getFocusable(index);
				}
			}
			if (nextNode == null
				|| !Rect.intersects(visibleRect, nextNode.rect)) {
				scrollBy(0, dY);
			}
			if (nextNode != null && visibleRect.contains(nextNode.rect)) {
				setFocus(nextNode, true);
				layoutNode = nextNode;
			}
		} catch (Exception e) {
		}
		return layoutNode;
	}

	/**
	 * Blurs the old node, focuses the new one and updates focusIndex. With force, it scrolls so
	 * the node fits: up by the gap when its top is above the view, otherwise down until its bottom
	 * is 5 pixels inside, without pushing its top above the view. Example: view top 20, height
	 * 300, item at y 310 with height 30 gives bottomDiff 25, so the page scrolls 25.
	 */
	private void setFocus(LayoutNode layoutNode, boolean force) {
		selected = (Selectable) layoutNode;
		LayoutNode old = focused;
		focused = layoutNode;
		focusIndex = focusables.indexOf(focused);
		if (old != null) {
			((Selectable) old).blur();
		}
		if (focused != null) {
			((Selectable) focused).focus();
		}
		if (force) {
			int newY = focused.rect.getY();
			int topDiff = newY - visibleRect.getY();
			int itemHeight = focused.rect.getHeight();
			int bottomY = visibleRect.getBottom();
			int bottomDiff = 5 + (newY + itemHeight - bottomY);
			int dY = 0;
			if (topDiff < 0) {
				dY = topDiff;
			} else if (bottomDiff > 0) {
				dY = bottomDiff;
				int scrolledTop = focused.rect.getY() - bottomDiff;
				if (scrolledTop < visibleRect.getY()) {
					dY = visibleRect.getY() - scrolledTop;
				}
			}
			// scroll by at most a third of the visible height
			if (Math.abs(dY) > visibleRect.getHeight() / 3) {
				// Example: with a 300-pixel view, a wanted step of -150 becomes -100.
				int sign = 1;
				if (dY < 0) {
					sign = -1;
				}
				dY = visibleRect.getHeight() / 3 * sign;
			}
			scrollBy(0, dY);
		}
		// Parts of the old link are blurred before the new link's parts are highlighted, so parts
		// shared by both end up focused.
		if (focused != old && old != null) {
			highlightLinks((Selectable) old, false);
		}
		highlightLinks((Selectable) focused, true);
		viewport.requestRepaint();
	}

	/**
	 * Focuses or blurs every focusable Link with the same key as ls; nodes without a key are left
	 * alone.
	 */
	private void highlightLinks(Selectable ls, boolean activate) {
		String key = null;
		if (ls instanceof Link) {
			key = ((Link) ls).getKey();
		}
		if (key == null) {
			return;
		}
		for (int i = focusables.size() - 1; i >= 0; i--) {
			Selectable item = (Selectable) focusables.elementAt(i);
			if (item instanceof Link
				&& key.equals(((Link) item).getKey())) {
				if (activate) {
					((Link) item).focus();
				} else {
					((Link) item).blur();
				}
			}
		}
	}

	/**
	 * Returns -1 when nothing is focused or the focused node is not fully visible. Otherwise: 13
	 * for inputs, the person's own type, 14 for selects and button-like nodes, 15 for links with a
	 * menu and for sections, 14 for buttons and 12 for plain links.
	 */
	public final int getCursorType() {
		if (focused == null) {
			return -1;
		}
		int type = -1;
		if (!visibleRect.contains(focused.rect)) {
			return type;
		}
		if (focused instanceof InputField) {
			type = 13;
		} else if (focused instanceof Person) {
			Person person = (Person) focused;
			type = person.getCursorType();
		} else if (focused instanceof Select || Link.isButtonLike(focused)) {
			type = 14;
		} else if (focused instanceof Link) {
			Link link = (Link) focused;
			if (link.hasMenu()) {
				type = 15;
			} else if (link.isButton()
				|| Link.isButtonLike(focused)) {
				type = 14;
			} else {
				type = 12;
			}
		} else if (focused instanceof Section) {
			type = 15;
		}
		return type;
	}

	protected final void setInputText(String text) {
		if (focused == null) {
			return;
		}
		if (focused instanceof InputField) {
			InputField field = (InputField) focused;
			field.setText(text);
		}
	}

	protected final void pageUp() {
		// Steps a view height less 10 pixels, capped by the distance left as reported by the
		// scroll bar, then focuses the first focusable at or below the new top.
		int stepSize = visibleRect.getHeight() - 10;
		if (stepSize > vScrollBar.getScrollUp()) {
			stepSize = vScrollBar.getScrollUp();
		}
		scrollToY(-stepSize, true);
	}

	protected final void pageDown() {
		// Same step as pageUp, downward; focus then goes to the last focusable that ends above the
		// view bottom.
		int stepSize = visibleRect.getHeight() - 10;
		if (stepSize > vScrollBar.getScrollDown()) {
			stepSize = vScrollBar.getScrollDown();
		}
		scrollToY(stepSize, false);
	}

	public final void scrollHome() {
		scrollBy(-hScrollBar.getScrollUp(), -vScrollBar.getScrollUp());
		focusAtY(visibleRect.getY());
	}

	protected final void scrollEnd() {
		scrollToY(vScrollBar.getScrollDown(), false);
	}

	/**
	 * Scrolls vertically by dy, then moves focus. When offscreenAbove is true, focus goes to the
	 * earliest focusable at or below the top. Otherwise it goes to the last focusable, in list
	 * order, whose bottom is within the view; the walk stops at the first one that ends lower.
	 */
	private void scrollToY(int dy, boolean offscreenAbove) {
		if (dy != 0) {
			scrollBy(0, dy);
		}
		if (offscreenAbove) {
			focusAtY(visibleRect.getY());
		} else {
			int bottom = visibleRect.getBottom();
			LayoutNode next = null;
			LayoutNode selectable = null;
			if (!focusables.isEmpty()) {
				for (int i = 0; i < focusables.size(); i++) {
					next = (LayoutNode) focusables.elementAt(i);
					if (next.rect.getBottom() <= bottom) {
						selectable = next;
					} else {
						break;
					}
				}
				if (selectable != null && visibleRect.contains(selectable.rect)) {
					setFocus(selectable, true);
				}
			}
		}
	}

	/**
	 * Walks the list from the end while nodes start at or below startY and stops at the first one
	 * above it. The result is the earliest node of that trailing run, which is focused only if it
	 * is fully visible and not already focused.
	 */
	private LayoutNode focusAtY(int startY) {
		LayoutNode focus = null;
		LayoutNode selectable = null;
		if (focusables.isEmpty()) {
			return null;
		}
		for (int i = focusables.size() - 1; i >= 0; i--) {
			selectable = (LayoutNode) focusables.elementAt(i);
			if (selectable.rect.getY() >= startY) {
				focus = selectable;
			} else {
				break;
			}
		}
		if (focus != null && focus != focused
			&& visibleRect.contains(focus.rect)) {
			setFocus(focus, true);
		}
		return focus;
	}

	/**
	 * Counts only direct children of root, not nested nodes.
	 */
	public final int getElementCount() {
		if (root == null) {
			return 0;
		}
		return root.childCount;
	}

	public final LayoutNode getElement(int index) {
		if (root == null) {
			return null;
		}
		if (index < 0 || index >= root.childCount) {
			return null;
		}
		return root.children[index];
	}

	/**
	 * The first hlink registered under a name wins; later tags with the same name are dropped.
	 */
	private void registerHlink(HtmlTag hlink) {
		for (int i = 0; i < hlinks.size(); i++) {
			HtmlTag tag = (HtmlTag) hlinks.elementAt(i);
			if (tag.getAttr("name").equals(hlink.getAttr("name"))) {
				return;
			}
		}
		hlinks.addElement(hlink);
	}

	/**
	 * Replaces each "#name#" with the value of the matching hlink. Example: with name uid and
	 * value 42, "a?id=#uid#" becomes "a?id=42". Text without '#' is returned unchanged.
	 */
	public final String substituteVars(String template) {
		if (template.indexOf('#') < 0) {
			return template;
		}
		for (int i = 0; i < hlinks.size(); i++) {
			HtmlTag hlink = (HtmlTag) hlinks.elementAt(i);
			String var = hlink.getAttr("name");
			String val = hlink.getAttr("value");
			var = "#" + var + "#";
			template = galaxy.Painter.replace(template, var, val);
		}
		return template;
	}

	public final int getContentHeight() {
		if (root != null) {
			return root.rect.getHeight();
		}
		return 0;
	}

	/**
	 * Moves the tree by the change in top edge so the content keeps its place relative to the
	 * view, then rebuilds the view rectangle without the bar offset and refreshes the scroll bars.
	 */
	public final void resize(int newY, int newHeight) {
		int dY = newY - visibleRect.getY();
		if (root != null) {
			root.move(0, dY);
		}
		visibleRect.setHeight(newHeight);
		updateViewRect(false);
		updateScrollBars(true);
	}

	public final boolean hasButtons() {
		return hasButton;
	}

	public final boolean hasFocusables() {
		return hasFocusables;
	}

	public final void startRefresh() {
		if (refresher != null) {
			refresher.start();
		}
	}

	public final void stopRefresh() {
		if (refresher != null) {
			refresher.stop();
		}
	}

	public final boolean isRoot(LayoutNode node) {
		return node != null && node == root;
	}

	public final void showClickables() {
		if (!interactive) {
			return;
		}
		for (int i = 0; i < clickables.size(); i++) {
			Link link = (Link) clickables.elementAt(i);
			link.setActive(true);
		}
	}

	/**
	 * Deactivates and forgets all clickable links, and also disposes and forgets every Person
	 * registered in forms.
	 */
	public final void clearClickables() {
		if (!interactive) {
			return;
		}
		for (int i = 0; i < clickables.size(); i++) {
			Link link = (Link) clickables.elementAt(i);
			link.setActive(false);
		}
		clickables.removeAllElements();
		for (int i = 0; i < forms.size(); i++) {
			Person person = (Person) forms.elementAt(i);
			person.dispose();
		}
		forms.removeAllElements();
	}

	/**
	 * Returns the image of the first clickable link with this name, or null when none matches.
	 */
	public final LinkImage findLinkState(String linkName) {
		Link link = null;
		for (int i = 0; i < clickables.size(); i++) {
			link = (Link) clickables.elementAt(i);
			String name = link.getName();
			if (linkName.equals(name)) {
				break;
			}
			link = null;
		}
		if (link == null) {
			return null;
		}
		return link.getImage();
	}

	public final Link findLink(String linkName) {
		Link link = null;
		for (int i = 0; i < clickables.size(); i++) {
			link = (Link) clickables.elementAt(i);
			String name = link.getName();
			if (linkName.equals(name)) {
				break;
			}
			link = null;
		}
		return link;
	}

	public final InputField findInput(String inputName) {
		InputField input = null;
		for (int i = 0; i < inputs.size(); i++) {
			input = (InputField) inputs.elementAt(i);
			String name = input.getName();
			if (inputName.equals(name)) {
				break;
			}
			input = null;
		}
		return input;
	}

	public final Person findForm(String formName) {
		Person form = null;
		for (int i = 0; i < forms.size(); i++) {
			form = (Person) forms.elementAt(i);
			String name = form.getName();
			if (formName.equals(name)) {
				break;
			}
			form = null;
		}
		return form;
	}

	/**
	 * Looks only at direct children of root, so hidden fields nested in sections or tables are not
	 * found.
	 */
	public final HiddenField findHiddenField(String fieldName) {
		HiddenField field = null;
		for (int i = 0; i < root.childCount; i++) {
			if (root.children[i] instanceof HiddenField) {
				field = (HiddenField) root.children[i];
				if (fieldName.equals(field.getName())) {
					return field;
				}
				field = null;
			}
		}
		return field;
	}

	/**
	 * Scrolls by the anchor's offset from the view top, then focuses the first focusable at or
	 * below the new top; unknown names do nothing.
	 */
	public final void scrollToAnchor(String anchorName) {
		Anchor anchor;
		boolean ok = false;
		anchor = null;
		for (int i = 0; i < anchors.size(); i++) {
			anchor = (Anchor) anchors.elementAt(i);
			if (anchor.name.equals(anchorName)) {
				ok = true;
				break;
			}
		}
		if (ok) {
			scrollToY(-(visibleRect.getY() - anchor.rect.getY()), true);
		}
	}

	/**
	 * Returns null when there are none; otherwise each row holds a title and a text.
	 */
	public final String[][] getMessageBoxes() {
		if (messageBoxes.isEmpty()) {
			return null;
		}
		int size = messageBoxes.size();
		String[][] boxes = new String[size][2];
		for (int i = 0; i < size; i++) {
			MessageBox box = (MessageBox) messageBoxes.elementAt(i);
			boxes[i][0] = box.getTitle();
			boxes[i][1] = box.getText();
		}
		return boxes;
	}

	/**
	 * Rebuilds the animated list from all clickable links and resets each one's animation, so tick
	 * can start them again as they become visible.
	 */
	public final void refreshButtons() {
		if (!interactive) {
			return;
		}
		if (clickables.isEmpty()) {
			return;
		}
		animated.removeAllElements();
		Link link = null;
		int size = clickables.size();
		for (int i = 0; i < size; i++) {
			link = (Link) clickables.elementAt(i);
			animated.addElement(link);
			link.resetAnimation();
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("lv");
	}

	/**
	 * Resets the statics shared by all pages: bar width, link key counter and pressed link.
	 */
	public static void staticSuperCleaningRoutine() {
		scrollBarWidth = 0;
		idCounter = 0;
		pressedLink = null;
	}
}
