/*
 * Builds a sliding-drawer menu from a layout chosen by slide direction and screen position. It
 * fills the content strip with equally weighted buttons or image buttons, separated by thin black
 * dividers, and then lets callers label, show, hide, restyle, open and close those items. A
 * CreateDrawer overload must run first, because it fills slidingDrawer, buttonHandle, item and
 * dividers, which the other methods read. The drawer's own open and close listeners keep
 * isDrawerOpen up to date, and clicking an item closes the drawer.
 */
package com.quameno.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;

import com.quameno.R;
import com.quameno.views.BackgroundMaker.PredefinedGradientsMode;

/**
 * Holds one drawer at a time: calling CreateDrawer again replaces the stored drawer, handle, items
 * and dividers with those of the new layout.
 */
public class DrawerPowerMenu {

	public enum SlidingDrawerSlider {
		VERTICAL,
		HORIZONTAL
	}

	public enum SlidingDrawerPosition {
		RIGHT,
		BOTTOM_RIGHT,
		TOP_RIGHT,
		BOTTOM
	}

	public enum PredefinedSlidingDrawerItemColor {
		Gray_Blue,
		Transparent_Black,
		Transparent
	}

	/**
	 * Chosen by the CreateDrawer overload: integer resources give image buttons, while text or a
	 * bare count gives text buttons.
	 */
	enum SlidingDrawerItemsType {
		IMAGEBUTTON,
		BUTTON
	}

	private ImageButton buttonHandle;
	public SlidingDrawer slidingDrawer;

	public SlidingDrawerPosition positionType;
	public SlidingDrawerSlider sliderType;
	public PredefinedSlidingDrawerItemColor ItemColor;
	private Context contexty;

	/**
	 * Set by the drawer's open and close listeners, so it changes when those listeners fire rather
	 * than when openPowerMenu or closePowerMenu is called.
	 */
	public boolean isDrawerOpen = false;

	public DrawerPowerMenu(Context c, SlidingDrawerSlider slidertType, SlidingDrawerPosition position, PredefinedSlidingDrawerItemColor itemColor) {
		contexty = c;
		sliderType = slidertType;
		positionType = position;
		ItemColor = itemColor;
	}

	/**
	 * Defaults to a horizontal slider on the right with the Gray_Blue colour, which Create styles
	 * like any colour other than Transparent_Black.
	 */
	public DrawerPowerMenu(Context c) {
		this(c, SlidingDrawerSlider.HORIZONTAL, SlidingDrawerPosition.RIGHT, PredefinedSlidingDrawerItemColor.Gray_Blue);
	}

	/**
	 * Builds one image button per drawable resource, then sets each image in array order.
	 */
	public View CreateDrawer(int[] resources) {
		View view = this.Create(resources.length, SlidingDrawerItemsType.IMAGEBUTTON);
		this.setItemsResources(resources);
		return view;
	}

	public View CreateDrawer(String[] text) {
		View view = this.Create(text.length, SlidingDrawerItemsType.BUTTON);
		this.setItemsTexts(text);
		return view;
	}

	/**
	 * Leaves the buttons without text; setItemsTexts can label them later.
	 */
	public View CreateDrawer(int itemsCount) {
		return this.Create(itemsCount, SlidingDrawerItemsType.BUTTON);
	}

	/**
	 * Inflates the layout for the current slider and position pair, wires the open and close
	 * listeners, then adds items with a divider after every item but the last, so n items give n-1
	 * dividers interleaved in the content strip.
	 */
	private View Create(int itemsCount, SlidingDrawerItemsType type) {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(contexty);
		LinearLayout.LayoutParams params;

		// Gradient direction for item backgrounds; only the horizontal top-right layout switches
		// it to top-to-bottom.
		Orientation gradOrien = Orientation.LEFT_RIGHT;
		if (sliderType == SlidingDrawerSlider.HORIZONTAL) {
			if (positionType == SlidingDrawerPosition.RIGHT) {
				view = inflater.inflate(R.layout.drawer_menu_power_right_hslide, null);
			} else if (positionType == SlidingDrawerPosition.BOTTOM_RIGHT) {
				view = inflater.inflate(R.layout.drawer_menu_power_bottomright_hslide, null);
			} else if (positionType == SlidingDrawerPosition.TOP_RIGHT) {
				view = inflater.inflate(R.layout.drawer_menu_power_topright_hslide, null);
				gradOrien = Orientation.TOP_BOTTOM;
			}
		} else if (sliderType == SlidingDrawerSlider.VERTICAL) {
			if (positionType == SlidingDrawerPosition.RIGHT) {
				view = inflater.inflate(R.layout.drawer_menu_power_right_vslide, null);
			} else if (positionType == SlidingDrawerPosition.BOTTOM_RIGHT) {
				view = inflater.inflate(R.layout.drawer_menu_power_bottomright_vslide, null);
			} else if (positionType == SlidingDrawerPosition.BOTTOM) {
				view = inflater.inflate(R.layout.drawer_menu_power_bottom_vslide, null);
			}
		}

		// The handle, content strip and drawer are looked up by the same ids in each inflated
		// layout, so every layout variant must define all three.
		this.buttonHandle = (ImageButton) view.findViewById(R.id.handle_DrawerPower);
		LinearLayout drawerContent = (LinearLayout) view.findViewById(R.id.content_DrawerPower);
		switch (this.ItemColor) {
			case Transparent_Black:
				drawerContent.setBackgroundColor(contexty.getResources().getColor(android.R.color.transparent));
				break;
			default:
				// Both branches leave the content background transparent.
				drawerContent.setBackgroundColor(Color.TRANSPARENT);
				break;
		}

		// Weight 1 with MATCH_PARENT gives each item an equal share of the strip; every item
		// except the last reuses this one params object, and the last item gets a fresh instance.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(0, 0, 0, 0);
		this.slidingDrawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer_Power);
		this.slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				isDrawerOpen = true;
			}
		});
		this.slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				isDrawerOpen = false;
			}
		});

		if (type == SlidingDrawerItemsType.IMAGEBUTTON)
			item = new ImageButton[itemsCount];
		else
			item = new Button[itemsCount];

		dividers = new View[itemsCount - 1];
		for (int i = 0; i < item.length; i++) {
			if (i == (item.length - 1)) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				params.setMargins(0, 0, 0, 0);
			}

			if (type == SlidingDrawerItemsType.IMAGEBUTTON)
				item[i] = new ImageButton(contexty);
			else {
				item[i] = new Button(contexty);
				((Button) item[i]).setTextColor(Color.WHITE);

				((Button) item[i]).setMaxLines(1);
				((Button) item[i]).setEllipsize(TruncateAt.END);
			}
			params.gravity = Gravity.CENTER_VERTICAL;
			item[i].setLayoutParams(params);
			switch (this.ItemColor) {
				case Transparent_Black:
					// Builds a state-list background from transparent and two blue colours, laid
					// out in the gradient direction chosen above.
					item[i].setBackgroundDrawable((new BackgroundMaker(contexty).createButtonStateListDrawable(android.R.color.transparent, android.R.color.transparent, android.R.color.holo_blue_light, android.R.color.holo_blue_dark, PredefinedGradientsMode.LINEAR, gradOrien)));
					break;
				default:
					item[i].setBackgroundDrawable((new BackgroundMaker(contexty).createButtonStateListDrawable(android.R.color.white, android.R.color.darker_gray, android.R.color.holo_blue_light, android.R.color.holo_blue_dark, PredefinedGradientsMode.LINEAR, gradOrien)));
					break;
			}
			// Clicking any item closes the drawer; a caller that sets its own click listener on an
			// item replaces this one.
			item[i].setOnClickListener(CloseDrawer);

			drawerContent.addView(item[i]);

			if (i < item.length - 1) {
				// Density times 32 over 4 is 8 dp, so at density 2.0 each 1 px wide divider gets
				// 16 px of margin above and below.
				int margin = (int) ((contexty.getResources().getDisplayMetrics().density * 32f) / 4f);
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
				dividerParams.topMargin = margin;
				dividerParams.bottomMargin = margin;

				dividers[i] = new View(contexty);
				dividers[i].setBackgroundColor(contexty.getResources().getColor(android.R.color.black));
				drawerContent.addView(dividers[i], dividerParams);
			}
		}

		return view;
	}

	/**
	 * Casts every item to ImageButton, so this works only on a drawer built from resources, and
	 * reads one resource per item by index.
	 */
	public void setItemsResources(int[] resources) {
		for (int i = 0; i < item.length; i++) {
			((ImageButton) item[i]).setImageResource(resources[i]);
		}
	}

	/**
	 * Items past the end of text get an empty label and extra strings are ignored; every button
	 * gets a text size of 12 sp.
	 */
	public void setItemsTexts(String[] text) {
		for (int i = 0; i < item.length; i++) {
			String t = "";
			if (i < text.length)
				t = text[i];
			((Button) item[i]).setText(t);
			((Button) item[i]).setTextSize(12);
		}
	}

	/**
	 * Replaces the handle's layout params with zero width and wrap-content height before applying
	 * the visibility; the RelativeLayout params assume the handle sits in a RelativeLayout.
	 */
	public void setHandleButtonVisibility(int visibility) {
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		buttonHandle.setLayoutParams(params);

		buttonHandle.setVisibility(visibility);
	}

	/**
	 * Shared by every item; it reads slidingDrawer at click time, so it closes whichever drawer
	 * the latest Create stored.
	 */
	View.OnClickListener CloseDrawer = new OnClickListener() {

		@Override
		public void onClick(View v) {
			slidingDrawer.close();
		}
	};

	/**
	 * Filled by Create in insertion order, with dividers[i] placed between item[i] and item[i+1].
	 */
	public View item[];
	public View[] dividers;

	/**
	 * When the drawer is open, this waits for the close to finish, reopens it, then puts back a
	 * listener that clears isDrawerOpen in place of the one-shot listener.
	 */
	public void reOpenPowerMenu() {
		// When the drawer is already closed, the else branch simply opens it.
		if (closePowerMenu())
			slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					openPowerMenu();
					slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
						@Override
						public void onDrawerClosed() {
							isDrawerOpen = false;
						}
					});

				}
			});
		else
			openPowerMenu();
	}

	/**
	 * Returns false and does nothing if the drawer is already open.
	 */
	public boolean openPowerMenu() {
		if (!slidingDrawer.isOpened()) {
			slidingDrawer.animateOpen();
			slidingDrawer.setVisibility(View.VISIBLE);
			slidingDrawer.bringToFront();
			((LinearLayout) (((LinearLayout) slidingDrawer.getParent()).getParent())).bringToFront();
			return true;
		} else
			return false;
	}

	/**
	 * Hides the drawer before starting the close animation, then reports whether a close was
	 * started.
	 */
	public boolean closePowerMenu() {
		if (slidingDrawer.isOpened()) {
			slidingDrawer.setVisibility(View.GONE);
			slidingDrawer.animateClose();
			return true;
		}
		return false;
	}

	public void setItemVisibility(boolean visible, int index) {
		int visibility;
		if (visible)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		// Item i is preceded by dividers[i-1], so hiding an item hides the divider before it and
		// item 0 has none; with three items, index 2 also hides dividers[1].
		item[index].setVisibility(visibility);
		if (index > 0 && index <= dividers.length) {
			dividers[index - 1].setVisibility(visibility);
		}
	}

	/**
	 * Swaps the first item's state-list background for a plain orange-to-red linear gradient;
	 * setItemRemoveTransparent swaps in a transparent one, and neither puts the state-list
	 * background back.
	 */
	public void setItemRemoveRed() {
		item[0].setBackgroundDrawable((new BackgroundMaker(contexty).createGradientDrawable(android.R.color.holo_orange_dark, android.R.color.holo_red_dark, PredefinedGradientsMode.LINEAR)));
	}

	public void setItemRemoveTransparent() {
		item[0].setBackgroundDrawable((new BackgroundMaker(contexty).createGradientDrawable(android.R.color.transparent, android.R.color.transparent, PredefinedGradientsMode.LINEAR)));
	}
}
