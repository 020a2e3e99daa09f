/*
 * Shows a restaurant menu in three pages of a ViewFlipper: a category list, the products of a
 * chosen category, and a detail gallery for one product with arrow buttons. onResume builds the
 * whole view tree and asks SMIL for the menu of the preferred brand. processResult fills the
 * category adapter and switches the brand named on the toggle button. The state field tracks which
 * flipper page is shown, and onItemClick and backPressed move it forward and back one page at a
 * time. Product images load through two ImageRequestStack queues that each run one download at a
 * time, and onPause tears the views down so each resume rebuilds them.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.MenuCategory;
import com.belvarix.happystarrewards.model.MenuProduct;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The activity is the click listener for the change-menu button, the item listener for the
 * category list, and the requestor that receives menu results from SMIL.
 */
public class MenuActivity extends Activity implements View.OnClickListener, SMILRequestor, AdapterView.OnItemClickListener {

	private MenuCategoriesAdapter mcAdapter;
	private MenuProductsAdapter mpAdapter;
	private MenuProductDetailAdapter mpdAdapter;

	private Button btnChangeMenu;
	private ListView products_list_view;
	private CustomGallery product_detail_gallery;

	private Drawable prevArrow;
	private Drawable nextArrow;
	private ViewFlipper flipper;
	private ListView menuCategoryListView;
	/**
	 * Between requests this holds the brand whose menu is on screen. While the first request from
	 * onResume is pending it holds the opposite brand, so that the switch in processResult lands
	 * on the requested brand.
	 */
	private HappyStarApplication.Brand brand;

	/**
	 * The two pages use separate queues, so leaving one page can drop that page's pending images
	 * without touching the other.
	 */
	private ImageRequestStack product_list_image_stack = new ImageRequestStack();
	private ImageRequestStack product_detail_image_stack = new ImageRequestStack();
	private View mainContent;

	/**
	 * Tracks the flipper page: CATEGORIES is child 0, PRODUCTS the next child and PRODUCT the one
	 * after. It must change together with every showNext or showPrevious call.
	 */
	private State state;
	
	private enum State {
		CATEGORIES, PRODUCTS, PRODUCT
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pending image requests are dropped first. An empty view then replaces the inflated
		// layout so it, the adapters and the drawables can be released. onResume rebuilds all of
		// them.
		product_detail_image_stack.clear();
		product_list_image_stack.clear();

		setContentView(new View(this));

		mcAdapter = null;
		mpAdapter = null;
		mpdAdapter = null;
		btnChangeMenu = null;
		products_list_view = null;
		product_detail_gallery = null;
		prevArrow = null;
		nextArrow = null;
		flipper = null;
		menuCategoryListView = null;
		mainContent = null;

		SMIL.getInstance().flushImageCache();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SMIL.getInstance().flushImageCache();

		// The menu of the preferred brand is requested below, while brand is set to the other one.
		// Example: preferred CARLS sets brand to HARDEES; on success processResult switches it to
		// CARLS and labels the button HARDEES MENU.
		HappyStarApplication.Brand brnd = SMIL.getInstance().preferredBrand;
		SMIL.getInstance().flushImageCache();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mainContent = inflater.inflate(R.layout.menu_flipper, null);

		setContentView(mainContent);
		menuCategoryListView = (ListView) findViewById(R.id.menu_category_list);
		menuCategoryListView.setOnItemClickListener(this);
		mcAdapter = new MenuCategoriesAdapter();
		// Header and footer are added before setAdapter, the order that older ListView versions
		// require.
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.header_image, menuCategoryListView, false);
		menuCategoryListView.addHeaderView(header, null, false);
		ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_bottom_button, menuCategoryListView, false);
		menuCategoryListView.addFooterView(footer, null, false);
		menuCategoryListView.setAdapter(mcAdapter);

		btnChangeMenu = (Button) findViewById(R.id.btn_change_menu);
		// The label stays on Requesting... until processResult replaces it on success or on error.
		btnChangeMenu.setText("Requesting...");
		btnChangeMenu.setOnClickListener(this);

		products_list_view = (ListView) findViewById(R.id.products_list);
		// This list has a footer but no header, so its positions equal product indices, which the
		// products click listener relies on.
		View disclaimer = getLayoutInflater().inflate(R.layout.menu_disclaimer, products_list_view, false);
		products_list_view.addFooterView(disclaimer, null, false);

		product_detail_gallery = (CustomGallery) findViewById(R.id.product_detail_list);

		prevArrow = getResources().getDrawable(R.drawable.arrow_red_left);
		nextArrow = getResources().getDrawable(R.drawable.arrow_red_right);
		ImageHelper.scaleDrawable(prevArrow, 25);
		ImageHelper.scaleDrawable(nextArrow, 25);

		switch (brnd) {
		case CARLS:
			brand = HappyStarApplication.Brand.HARDEES;
			break;
		case HARDEES:
			brand = HappyStarApplication.Brand.CARLS;
			break;
		}

		state = State.CATEGORIES;

		flipper = (ViewFlipper) findViewById(R.id.menu_flipper);
		state = State.CATEGORIES;
		// Clearing the animations makes the reset to the first page happen without a transition.
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		flipper.setDisplayedChild(0);
		menuCategoryListView.setSelection(0);

		/**
		 * Request the menu for the preferred brand
		 */
		SMIL.getInstance().getMenu(brnd, this);

		SMIL.getInstance().trackEvent("Page Visits", "menu");
		
		/**
		 * Run the animation for the screen
		 */
		View flipperParent = (View)flipper.getParent();
		flipperParent.clearAnimation();
		Animation animation = ViewAnimations.inFromRightAnimation();
		animation.reset();
		flipperParent.startAnimation(animation);
	}

	/**
	 * The result can arrive after onPause has nulled the views and adapters, hence the null checks
	 * before each use.
	 */
	public void processResult(Hashtable<String, Object> result) {
		if (menuCategoryListView != null) {
			// The Runnable reads the field again when it runs, which may be after onPause has set
			// it to null; the catch covers that window.
			menuCategoryListView.post(new Runnable() {
				public void run() {
					try {
						menuCategoryListView.setSelection(0);
					} catch (NullPointerException npe) {
						if (Logging.enabled)
							npe.printStackTrace();
					}
				}
			});
		}

		if (result.containsKey("success")) {
			// On success the whole category list is replaced. Then brand switches to the menu now
			// shown, and the button names the other brand.
			if (mcAdapter != null && mcAdapter.categories != null) {
				mcAdapter.categories = (ArrayList<MenuCategory>) result.get("success");
				mcAdapter.notifyDataSetChanged();
				switch (brand) {
				case CARLS:
					brand = HappyStarApplication.Brand.HARDEES;
					btnChangeMenu.setText("CARL'S JR. MENU");
					break;
				case HARDEES:
					brand = HappyStarApplication.Brand.CARLS;
					btnChangeMenu.setText("HARDEES MENU");
					break;
				}
			}
		} else if (result.containsKey("error")) {
			String errorMessage = (String) result.get("error");
			// brand flips only on success, so the button again names the menu that a tap asks for,
			// and a failed switch puts back the logo of the menu on screen.
			if (btnChangeMenu != null)
				btnChangeMenu.setText(brand == HappyStarApplication.Brand.CARLS ? "HARDEES MENU" : "CARL'S JR. MENU");
			// onClick switched the header logo to the requested brand. On failure the logo goes
			// back to brand, but only once some menu has loaded.
			if (mcAdapter != null && !mcAdapter.categories.isEmpty())
				HappyStarRewards.setHeaderLogo(brand);
		}
	}

	/**
	 * Backs the category page. processResult swaps in a whole new categories list, and addItem
	 * appends one entry and refreshes the list.
	 */
	private class MenuCategoriesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<MenuCategory> categories = new ArrayList<MenuCategory>();

		public MenuCategoriesAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(MenuCategory item) {
			categories.add(item);
			notifyDataSetChanged();
		}

		public int getCount() {
			return categories.size();
		}

		public String getItem(int position) {
			return categories.get(position).getTitle();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuCategoryViewHolder holder;
			if (convertView == null) {
				holder = new MenuCategoryViewHolder();
				convertView = mInflater.inflate(R.layout.row_category, null);
				holder.textView = (TextView) convertView.findViewById(R.id.category_name);
				convertView.setTag(holder);
			} else {
				holder = (MenuCategoryViewHolder) convertView.getTag();
			}

			holder.textView.setText(categories.get(position).getTitle());
			// The first and last rows get the top and bottom backgrounds. With a single category
			// the first test wins, so that row gets the top background.
			if (position == 0) {
				holder.textView.setBackgroundResource(R.drawable.happystar_list_item_top);
			} else if (position == categories.size() - 1) {
				holder.textView.setBackgroundResource(R.drawable.happystar_list_item_bottom);
			} else {
				holder.textView.setBackgroundResource(R.drawable.happystar_list_item_middle);
			}

			return convertView;
		}

		private class MenuCategoryViewHolder {
			TextView textView;
		}
	}

	/**
	 * Backs the products page. onItemClick hands this same list object to the detail adapter, so
	 * addItem here changes the data of both.
	 */
	private class MenuProductsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ArrayList<MenuProduct> products;

		public MenuProductsAdapter(ArrayList<MenuProduct> products) {
			this.products = products;
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			notifyDataSetChanged();
		}

		public void setData(ArrayList<MenuProduct> products) {
			this.products = products;
			notifyDataSetChanged();
		}
		
		public void addItem(MenuProduct product) {
			products.add(product);
			notifyDataSetChanged();
		}

		public int getCount() {
			return products.size();
		}

		public MenuProduct getItem(int position) {
			return products.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every bind, including a recycled row, restarts the spinner and queues the thumbnail
		 * under the holder's id. This drops the row's older queued request, so a fast scroll loads
		 * images only for the rows now shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuProductsViewHolder holder;
			if (convertView == null) {
				holder = new MenuProductsViewHolder();
				convertView = mInflater.inflate(R.layout.row_product, null);
				holder.textView = (TextView) convertView.findViewById(R.id.product_name);
				holder.imageView = (ImageView) convertView.findViewById(R.id.product_thumbnail);
				// The holder id keys the image queue, so it has to stay fixed for this recycled
				// view and differ from every other holder's.
				holder.id = SMIL.nextSmilRequestorId();
				convertView.setTag(holder);
			} else {
				holder = (MenuProductsViewHolder) convertView.getTag();
			}
			holder.textView.setText(getItem(position).name);

			// start a loader
			final MenuProductsViewHolder _holder = holder;
			_holder.imageView.setImageResource(R.drawable.spinner_black_16);
			_holder.imageView.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.rotate_loader));

			// A download already running for this row is not cancelled. Its callback still sets
			// that image, and the newer request, started only after it finishes, then overwrites
			// it.
			product_list_image_stack.queueRequest(getItem(position).photo_url, 4, holder.id, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					// The spinner animation is cleared for both outcomes; an error leaves the row
					// with no image.
					_holder.imageView.setAnimation(null);
					if (result.containsKey("error")) {
						_holder.imageView.setImageDrawable(null);
					} else if (result.containsKey("success")) {
						Drawable photo = ImageHelper.scaledDrawableFromBitmap((Bitmap) result.get("success"), 80);
						_holder.imageView.setImageDrawable(photo);
					}
				}
			});

			return convertView;
		}

		private class MenuProductsViewHolder {
			TextView textView;
			ImageView imageView;
			long id = 0;
		}
	}

	/**
	 * Backs the product gallery, one page per product with photo, nutrition values and arrow
	 * buttons that step to the neighbouring product.
	 */
	private class MenuProductDetailAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ArrayList<MenuProduct> products;

		public MenuProductDetailAdapter(ArrayList<MenuProduct> products) {
			this.products = products;
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			notifyDataSetChanged();
		}

		public void setData(ArrayList<MenuProduct> products) {
			this.products = products;
			notifyDataSetChanged();
		}

		public void addItem(MenuProduct product) {
			products.add(product);
			notifyDataSetChanged();
		}

		public int getCount() {
			return products.size();
		}

		public MenuProduct getItem(int position) {
			// A position past the end gives null instead of an index exception.
			return (position <= products.size() - 1) ? products.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final int _position = position;

			MenuProduct product = getItem(position);

			MenuProductDetailViewHolder holder;
			if (convertView == null) {
				holder = new MenuProductDetailViewHolder();
				convertView = mInflater.inflate(R.layout.row_product_detail, null);
				holder.product_name = (TextView) convertView.findViewById(R.id.product_detail_name);
				holder.left_arrow = (Button) convertView.findViewById(R.id.prev_arrow);
				holder.product_photo = (ImageView) convertView.findViewById(R.id.product_detail_photo);
				holder.right_arrow = (Button) convertView.findViewById(R.id.next_arrow);
				holder.product_description = (TextView) convertView.findViewById(R.id.product_detail_description);
				holder.serving_size_value = (TextView) convertView.findViewById(R.id.serving_size_value);
				holder.total_calories_value = (TextView) convertView.findViewById(R.id.total_calories_value);
				holder.calories_from_fat_value = (TextView) convertView.findViewById(R.id.calories_from_fat_value);
				holder.fat_value = (TextView) convertView.findViewById(R.id.fat_value);
				holder.saturated_fat_value = (TextView) convertView.findViewById(R.id.saturated_fat_value);
				holder.cholesterol_value = (TextView) convertView.findViewById(R.id.cholesterol_value);
				holder.sodium_value = (TextView) convertView.findViewById(R.id.sodium_value);
				holder.carbohydrates_value = (TextView) convertView.findViewById(R.id.carbohydrates_value);
				holder.fiber_value = (TextView) convertView.findViewById(R.id.fiber_value);
				holder.sugars_value = (TextView) convertView.findViewById(R.id.sugar_value);
				holder.protein_value = (TextView) convertView.findViewById(R.id.protein_value);

				holder.id = SMIL.nextSmilRequestorId();
				convertView.setTag(holder);
			} else {
				holder = (MenuProductDetailViewHolder) convertView.getTag();
			}

			holder.product_name.setText(product.name.toUpperCase());

			holder.product_description.setText(product.description);
			holder.serving_size_value.setText(product.serving);
			holder.total_calories_value.setText(product.calories_total);
			holder.calories_from_fat_value.setText(product.calories_fat);
			holder.fat_value.setText(product.fat_total);
			holder.saturated_fat_value.setText(product.fat_saturated);
			holder.cholesterol_value.setText(product.cholesterol);
			holder.sodium_value.setText(product.sodium);
			holder.carbohydrates_value.setText(product.carbs);
			holder.fiber_value.setText(product.fiber);
			holder.sugars_value.setText(product.sugar);
			holder.protein_value.setText(product.protein);

			final MenuProductDetailViewHolder _holder = holder;

			/**
			 * Set up the image loading spinner
			 */
			_holder.product_photo.setImageResource(R.drawable.spinner_black_16);
			_holder.product_photo.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.rotate_loader));

			// The scale here (1) and in the list (4) is passed unchanged to SMIL. As in the list,
			// a newer request for the same holder replaces any queued one.
			product_detail_image_stack.queueRequest(getItem(position).photo_url, 1, holder.id, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					if (result.containsKey("error")) {
						_holder.product_photo.setImageDrawable(null);
					} else if (result.containsKey("success")) {
						Drawable photo = ImageHelper.scaledDrawableFromBitmap((Bitmap) result.get("success"), 95);
						_holder.product_photo.setAnimation(null);
						_holder.product_photo.setImageDrawable(photo);
					}
				}
			});

			// Listeners are set again on every bind, replacing the previous ones, so a recycled
			// page always steps from the position it now shows.
			holder.left_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The previous page is selected only when the slide-out animation ends, so the
					// old page stays visible while it plays.
					if (_position - 1 >= 0) {
						Long startTime = SystemClock.uptimeMillis();
						Long endTime = SystemClock.uptimeMillis() + 400l;
						Animation anim = ViewAnimations.outToRightAnimation();
						anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								product_detail_gallery.setSelection(_position - 1, true);
								product_detail_gallery.refreshSelectedLayout();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						product_detail_gallery.setAnimationDuration(500);
						product_detail_gallery.startAnimation(anim);
					}
				}
			});
			holder.right_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Past the last item there is nothing to move to.
					if (_position + 1 > products.size() - 1) {
						return;
					}
					// Unlike the left arrow, the selection changes at once, between the two
					// animations, without waiting for an animation to end.
					product_detail_gallery.setAnimationDuration(1000);
					product_detail_gallery.startAnimation(ViewAnimations.outToLeftAnimation());
					product_detail_gallery.setSelection(_position + 1, true);
					product_detail_gallery.refreshSelectedLayout();
					product_detail_gallery.setAnimationDuration(1000);
					product_detail_gallery.startAnimation(ViewAnimations.inFromRightAnimation());
				}
			});

			// The first item hides the left arrow and the last hides the right. A one-item list
			// takes the first branch, so the right arrow stays visible; a click on it does nothing.
			if (position == 0) {
				holder.left_arrow.setBackgroundDrawable(null);
				holder.left_arrow.setClickable(false);
				holder.right_arrow.setBackgroundDrawable(nextArrow);
				holder.right_arrow.setClickable(true);
			} else if (position == products.size() - 1) {
				holder.left_arrow.setBackgroundDrawable(prevArrow);
				holder.left_arrow.setClickable(true);
				holder.right_arrow.setBackgroundDrawable(null);
				holder.right_arrow.setClickable(false);
			} else {
				holder.left_arrow.setBackgroundDrawable(prevArrow);
				holder.left_arrow.setClickable(true);
				holder.right_arrow.setBackgroundDrawable(nextArrow);
				holder.right_arrow.setClickable(true);
			}

			return convertView;
		}

		private class MenuProductDetailViewHolder {
			TextView product_name;
			Button left_arrow;
			ImageView product_photo;
			Button right_arrow;
			TextView product_description;
			TextView serving_size_value;
			TextView total_calories_value;
			TextView calories_from_fat_value;
			TextView fat_value;
			TextView saturated_fat_value;
			TextView cholesterol_value;
			TextView sodium_value;
			TextView carbohydrates_value;
			TextView fiber_value;
			TextView sugars_value;
			TextView protein_value;

			long id = 0;
		}
	}

	/**
	 * Runs at most one image download at a time. A new request first drops any queued request with
	 * the same requestor id, then goes to the front, so the row bound last loads first. Example:
	 * with a download running and queue [A id 1], queueing B id 2 gives [B, A], then C id 1 gives
	 * [C, B], and C starts next.
	 */
	private class ImageRequestStack {
		class Request {
			String url;
			int scale = 1;
			long requestor_id = 0l;
			SMILRequestor requestor;

			public Request(String url, int scale, long requestor_id, SMILRequestor requestor) {
				this.url = url;
				this.scale = scale;
				this.requestor_id = requestor_id;
				this.requestor = requestor;
			}
		}

		private ArrayList<Request> queue = new ArrayList<Request>();
		private boolean running = false;

		public void queueRequest(String url, int scale, long requestor_id, SMILRequestor requestor) {
			Request req = new Request(url, scale, requestor_id, requestor);

			for (Iterator<Request> iter = queue.iterator(); iter.hasNext();) {
				Request r = iter.next();
				if (r.requestor_id == requestor_id) {
					iter.remove();
				}
			}

			if (!running) {
				startRequest(req);
			} else {
				queue.add(0, req);
			}
		}

		/**
		 * The requestor's callback runs before the next request is taken from the front. running
		 * goes false only when a callback finds the queue empty.
		 */
		private void startRequest(final Request request) {
			running = true;

			SMIL.getInstance().getImageFromURL(request.url, request.scale, request.requestor_id, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					request.requestor.processResult(result);

					if (queue.size() > 0) {
						Request r = queue.get(0);
						queue.remove(0);
						startRequest(r);
					} else {
						running = false;
					}
				}
			});
		}

		/**
		 * Resetting running lets the next queueRequest start at once, even while an earlier
		 * download has not yet reported back.
		 */
		public void clear() {
			queue.clear();
			running = false;
		}
	}

	/**
	 * Steps back one page. Leaving the detail page drops its queued photos, and leaving the
	 * products page drops its thumbnails; then the flipper shows the previous child. On the
	 * category page it does nothing.
	 */
	public void backPressed() {
		if (state != State.CATEGORIES) {
			if (state == State.PRODUCTS) {
				
				product_list_image_stack.clear();
				state = State.CATEGORIES;
				
			} else if (state == State.PRODUCT) {

				product_detail_image_stack.clear();
				state = State.PRODUCTS;
				
			}

			showPrevPage();
		}

	}

	/**
	 * Slides the previous child in from the left; callers update state before calling.
	 */
	private void showPrevPage() {
		flipper.setInAnimation(ViewAnimations.inFromLeftAnimation());
		flipper.setOutAnimation(ViewAnimations.outToRightAnimation());
		flipper.showPrevious();
	}

	/**
	 * Slides the next child in from the right, one page per call, matching one step of state.
	 */
	private void showNextPage() {
		flipper.setInAnimation(ViewAnimations.inFromRightAnimation());
		flipper.setOutAnimation(ViewAnimations.outToLeftAnimation());
		flipper.showNext();
	}

	/**
	 * Back is always consumed, even on the category page where backPressed does nothing, so this
	 * key never reaches the default handling that would leave the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			HappyStarApplication.getInstance().showSettings();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Acts only on the category page. It loads the chosen category's products into both the list
	 * and the detail gallery, then flips forward.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (state == State.CATEGORIES) {
			state = State.PRODUCTS;

			// Both adapters are null on the first click after each resume, since onPause clears
			// them. The rebuilt list views then need setAdapter again.
			if (mpAdapter == null) {
				// position minus one skips the header view added in onResume, so header position 0
				// is never a category. The footer is not selectable either.
				mpAdapter = new MenuProductsAdapter(mcAdapter.categories.get(position - 1).getProducts());
				products_list_view.setAdapter(mpAdapter);
			} else {
				mpAdapter.setData(mcAdapter.categories.get(position - 1).getProducts());
			}
			products_list_view.setSelection(0);

			if (mpdAdapter == null) {
				// The detail adapter gets the same list object as the product list, so gallery
				// position n shows the product in list row n.
				mpdAdapter = new MenuProductDetailAdapter(mpAdapter.products);
				product_detail_gallery.setAdapter(mpdAdapter);

				// This listener is set only when the detail adapter is created, once per resume,
				// because it does not depend on the category.
				products_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						state = State.PRODUCT;
						product_detail_gallery.setSelection(position);
						showNextPage();
					}
				});
			} else {
				mpdAdapter.setData(mpAdapter.products);
			}

			showNextPage();
		}
	}

	/**
	 * Only the change-menu button uses this listener. It requests the other brand's menu and shows
	 * that brand's logo at once; processResult switches brand on success or restores the logo on
	 * failure. Example: with brand CARLS it requests HARDEES and shows the HARDEES logo.
	 */
	public void onClick(View v) {
		btnChangeMenu.setText("Requesting...");

		switch (brand) {
		case CARLS:
			SMIL.getInstance().getMenu(HappyStarApplication.Brand.HARDEES, this);
			HappyStarRewards.setHeaderLogo(HappyStarApplication.Brand.HARDEES);
			break;
		case HARDEES:
			SMIL.getInstance().getMenu(HappyStarApplication.Brand.CARLS, this);
			HappyStarRewards.setHeaderLogo(HappyStarApplication.Brand.CARLS);
			break;
		}
	}

}
