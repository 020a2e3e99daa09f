/*
 * Runs the extras screen: a menu of three entries that leads, through one ViewFlipper, to a social
 * feed with a Facebook picture page, a YouTube video list, or FAQ categories and their items.
 * onResume builds the views and adapters, and onPause drops them all. Because of that, SMIL
 * replies check an adapter or list field for null before they touch the screen. The state field
 * and its per-section substates record which flipper page is up, and onItemClick, the show methods
 * and backPressed update them. fbLoggingIn stays true while a Facebook login runs, so the pause
 * and resume that the login causes keep the current screen.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.FAQCategory;
import com.belvarix.happystarrewards.model.FAQItem;
import com.belvarix.happystarrewards.model.HappyStarLivePost;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.model.YouTubeVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Also serves as the click listener for the menu list; the video, FAQ category and feed controls
 * get their own anonymous listeners.
 */
public class ExtrasActivity extends Activity implements android.widget.AdapterView.OnItemClickListener
{
	/**
	 * Child indices of the flipper; jumpToView and setDisplayedChild use them directly, so each
	 * must match the position of its page in the extras_flipper layout.
	 */
	final private int MAIN_VIEW = 0;
	final private int SOCIAL_MEDIA = 1;
	final private int SOCIAL_MEDIA_PICTURE = 2;
	final private int YOUTUBE_VIDEOS = 3;
	final private int FAQ_CATEGORIES = 4;
	final private int FAQ_CATEGORY = 5;

	/**
	 * Which section is up; null between onPause and the next onResume, like the three substates
	 * below.
	 */
	private enum State { MAIN, SOCIALMEDIA, YOUTUBE, FAQ };
	private enum YouTubeState { VIDEOLIST, VIDEO };
	private enum FAQState { CATEGORIES, CATEGORY };
	/**
	 * ALL shows the whole feed, FACEBOOK and TWITTER a filtered part, and FACEBOOK_PICTURE the
	 * full-size picture page reached from a Facebook thumbnail.
	 */
	private enum SocialMediaState { FACEBOOK, FACEBOOK_PICTURE, TWITTER, ALL};
	private enum FlipperDirection { FORWARD, BACKWARD };

	private ViewFlipper mainFlipper;
	private BasicListAdapter mainAdapter;
	private YouTubeAdapter youTubeAdapter;
	private BasicListAdapter faqCategoryAdapter;
	private FAQItemAdapter faqItemAdapter;
	private SocialMediaAdapter socialMediaAdapter;
	private ListView youtube_list_view;
	private ListView faq_categories_list_view;
	private ListView faq_items_list_view;
	private ListView social_media_list_view;
	/**
	 * The loader most recently shown; each show replaces it, and the dismiss runnable acts on
	 * whichever one is stored when it runs.
	 */
	private LoadingBurger bLoader;
	private View mainContent;
	private LockableListView extrasCategoryListView;

	private State state;
	private YouTubeState youTubeState;
	private FAQState faqState;
	private SocialMediaState socialMediaState;

	/**
	 * Set just before a Facebook login starts; while true, onPause keeps every view and onResume
	 * skips the rebuild.
	 */
	private boolean fbLoggingIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are not built here but in onResume, because onPause throws them away and each
		// return must rebuild them.
		HappyStarApplication.getInstance().registerExtrasActivity(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!fbLoggingIn)
		{
			SMIL.getInstance().flushImageCache();
			// Set back to true on every full rebuild; the video list and the Facebook buttons
			// clear it just before they start another activity.
			HappyStarApplication.getInstance().appShouldFinish = true;
			
			LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainContent = mInflater.inflate(R.layout.extras_flipper, null);
			
			setContentView(mainContent);
			setContentView(R.layout.extras_flipper);
			
			extrasCategoryListView = (LockableListView) findViewById(R.id.extras_category_list);
			extrasCategoryListView.setScrollingEnabled(false);
			extrasCategoryListView.setOnItemClickListener(this);
			
			state = State.MAIN;
			youTubeState = YouTubeState.VIDEOLIST;
			faqState = FAQState.CATEGORIES;
			socialMediaState = SocialMediaState.ALL;
	
			mainFlipper = ((ViewFlipper)this.findViewById(R.id.extras_flipper));
			this.youtube_list_view = (ListView)this.findViewById(R.id.extras_youtube_list);			
			this.faq_categories_list_view = (ListView)this.findViewById(R.id.faq_categories_list);
			this.faq_items_list_view = (ListView)this.findViewById(R.id.faq_items_list);
			this.social_media_list_view = (ListView)this.findViewById(R.id.social_media_list);
	
			// The labels double as keys: onItemClick compares the picked label with these same
			// strings, so a label changed here must change there too.
			mainAdapter = new BasicListAdapter(this, new ArrayList<String>(Arrays.asList("Follow us on Facebook & Twitter", "Watch Tasty Videos", "Help")));
			// Header and footer are added before setAdapter and are not selectable; the header
			// takes position 0, so the menu items start at position 1.
			extrasCategoryListView.addHeaderView(mainAdapter.getHeaderView(), null, false);
			extrasCategoryListView.addFooterView(mainAdapter.getFooterView(), null, false);
			extrasCategoryListView.setAdapter(mainAdapter);
	
			this.mainFlipper.setInAnimation(null);
			this.mainFlipper.setOutAnimation(null);
			// Shows the menu page with no flipper animation; the flipper's parent slides in from
			// the right as a whole instead.
			this.mainFlipper.setDisplayedChild(MAIN_VIEW);
			state = State.MAIN;
			View flipperParent = (View)this.mainFlipper.getParent();
			flipperParent.clearAnimation();
			Animation animation = ViewAnimations.inFromRightAnimation();
			animation.reset();
			flipperParent.startAnimation(animation);
		}
		// Cleared on every resume, so only the one resume that follows a login start skips the
		// rebuild.
		fbLoggingIn = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The loader is dismissed even during a login pause, when the views themselves are kept.
		if(bLoader != null)
		{
			bLoader.dismiss();
		}
		if(!fbLoggingIn)
		{
			// Swaps in an empty view, then nulls every view, adapter and state field; pending SMIL
			// callbacks test these fields and drop their results.
			this.setContentView(new View(this));
			state = null;
			this.youTubeState = null;
			this.socialMediaState = null;
			this.faqState = null;
			this.mainAdapter = null;
			this.youTubeAdapter = null;
			this.faqCategoryAdapter = null;
			this.faqItemAdapter = null;
			this.socialMediaAdapter = null;
			this.youtube_list_view = null;
			this.faq_categories_list_view = null;
			this.faq_items_list_view = null;
			this.social_media_list_view = null;
			this.bLoader = null;
			this.mainContent = null;
			this.extrasCategoryListView = null;
			this.mainFlipper = null;
			SMIL.getInstance().flushImageCache();
			System.gc();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A Facebook login started from a feed row returns here; its result goes to the SMIL
		// Facebook object only when one exists.
		if (SMIL.getInstance().mFacebook != null) {
			SMIL.getInstance().mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
	{
		if(this.state == State.MAIN)
		{
			// position-1 skips the header row: tapping the third label gives position 3 and index
			// 2, which is "Help".
			String selectedOption =  mainAdapter.getItem(position-1);
			
			if(selectedOption.equals("Follow us on Facebook & Twitter"))
			{
				social_media_list_view.setSelection(0);
				this.state = State.SOCIALMEDIA;
				// The feed is requested again on every visit; only the adapter survives between
				// visits.
				handleSocialMediaSection();
			}
			else if(selectedOption.equals("Watch Tasty Videos"))
			{
				youtube_list_view.setSelection(0);
				this.state = State.YOUTUBE;
				// Videos and FAQs load once per resume; later taps just slide to the page that is
				// already filled.
				if(youTubeAdapter == null)
				{
					handleYouTubeSection();
				}
				else
				{
					jumpToView(YOUTUBE_VIDEOS, FlipperDirection.FORWARD);
				}
			}
			else if(selectedOption.equals("Help"))
			{
				this.state = State.FAQ;
				if(faqCategoryAdapter == null)
				{
					handleFAQSection();
				}
				else
				{
					jumpToView(FAQ_CATEGORIES, FlipperDirection.FORWARD);
				}
			}		
		}
	}
	
	/**
	 * Returns to the menu with no slide; like the other show methods, it uses mainFlipper
	 * directly, so it needs the views built by onResume.
	 */
	public void showMainMenu()
	{
		state = State.MAIN;
		this.mainFlipper.setInAnimation(null);
		this.mainFlipper.setOutAnimation(null);
		this.mainFlipper.setDisplayedChild(MAIN_VIEW);
	}
	
	/**
	 * Entry point used from outside: it resets the flipper to the menu without animation and then
	 * enters the feed as a menu tap would. This method and showVideos also record a page visit
	 * through SMIL.
	 */
	public void showHappyStarLive()
	{
		this.mainFlipper.setInAnimation(null);
		this.mainFlipper.setOutAnimation(null);
		this.mainFlipper.setDisplayedChild(MAIN_VIEW);
		this.state = State.SOCIALMEDIA;
		handleSocialMediaSection();
	
	    SMIL.getInstance().trackEvent("Page Visits", "Community");
	}
	
	/**
	 * Unlike a menu tap, this always fetches the video list again, even when an adapter exists.
	 */
	public void showVideos() {
		this.mainFlipper.setInAnimation(null);
		this.mainFlipper.setOutAnimation(null);
		this.mainFlipper.setDisplayedChild(MAIN_VIEW);
		this.state = State.YOUTUBE;
		handleYouTubeSection();
		
	    SMIL.getInstance().trackEvent("Page Visits", "videos");
	}
	
	public void showFAQs()
	{
		this.mainFlipper.setInAnimation(null);
		this.mainFlipper.setOutAnimation(null);
		this.mainFlipper.setDisplayedChild(MAIN_VIEW);
		this.state = State.FAQ;
		if(faqCategoryAdapter == null)
		{
			handleFAQSection();
		}
		else
		{
			jumpToView(FAQ_CATEGORIES, FlipperDirection.FORWARD);
		}
	}

	/**
	 * Steps back one page: the Facebook picture returns to the feed, an FAQ category to the
	 * category list, and the top page of any section to the menu. On the menu it does nothing.
	 */
	public void backPressed()
	{
		if(this.state == State.SOCIALMEDIA)
		{
			if(socialMediaState == SocialMediaState.FACEBOOK_PICTURE)
			{
				jumpToView(SOCIAL_MEDIA, FlipperDirection.BACKWARD);
				// Back from the picture always lands in the FACEBOOK filter state, so the next tap
				// on the Facebook header button returns to all posts.
				socialMediaState = SocialMediaState.FACEBOOK;
			}
			else
			{
				jumpToView(MAIN_VIEW, FlipperDirection.BACKWARD);
				this.state = State.MAIN;
			}
		}
		else if(this.state == State.YOUTUBE)
		{
			jumpToView(MAIN_VIEW, FlipperDirection.BACKWARD);
			this.state = State.MAIN;
		}
		else if(this.state == State.FAQ)
		{
			if(this.faqState == FAQState.CATEGORY)
			{
				jumpToView(FAQ_CATEGORIES, FlipperDirection.BACKWARD);
				this.faqState = FAQState.CATEGORIES;
			}
			else
			{
				jumpToView(MAIN_VIEW, FlipperDirection.BACKWARD);
				this.state = State.MAIN;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Menu opens the app's settings. Back is always consumed and never reaches the default
		// handler, even on the menu page.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			HappyStarApplication.getInstance().showSettings();
			handled = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			backPressed();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void jumpToView(int child, FlipperDirection direction)
	{
		// Every page change scrolls the video and feed lists to the top; both fields are set only
		// between onResume and onPause.
		this.youtube_list_view.setSelection(0);
		this.social_media_list_view.setSelection(0);
		// BACKWARD slides the new page in from the left and the old one out to the right; FORWARD
		// does the mirror image.
		if(direction == FlipperDirection.BACKWARD)
		{
			this.mainFlipper.setInAnimation(ViewAnimations.inFromLeftAnimation());
			this.mainFlipper.setOutAnimation(ViewAnimations.outToRightAnimation());		
		}
		else
		{
			this.mainFlipper.setInAnimation(ViewAnimations.inFromRightAnimation());
			this.mainFlipper.setOutAnimation(ViewAnimations.outToLeftAnimation());
		}
		this.mainFlipper.setDisplayedChild(child);
	}
	
	public void handleSocialMediaSection()
	{
		this.social_media_list_view.setSelection(0);
		// The adapter and its header are built only once per resume, because the header must be
		// added before setAdapter and must not be added twice. The loader is shown only on this
		// first build.
		if(this.socialMediaAdapter == null)
		{
			showLoadingBurgerScreen();
			// Starts with no posts; the feed reply fills it.
			socialMediaAdapter = new SocialMediaAdapter(this, null);
			this.social_media_list_view.addHeaderView(this.socialMediaAdapter.getHeaderView(), null, false);
			social_media_list_view.setAdapter(socialMediaAdapter);
		}

		// preferredBrand picks the feed. The page slides in at once, before the reply arrives, and
		// fills when the reply comes.
		SMIL.getInstance().getHappyStarLiveFeed(SMIL.getInstance().preferredBrand, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) 
			{
				// onPause nulls the adapter, so a reply that arrives after the activity has paused
				// is dropped. An error only takes the loader away.
				if(socialMediaAdapter != null && result.containsKey("error"))
				{
					dismissLoadingBurgerScreen();
				}
				if(socialMediaAdapter != null && !result.containsKey("error") && result.containsKey("success"))
				{
					dismissLoadingBurgerScreen();
					
					ArrayList<HappyStarLivePost> posts = (ArrayList<HappyStarLivePost>)result.get("success");
					// setData must come first, because setHeaderButtonListeners splits the current
					// items into Facebook and other posts.
					socialMediaAdapter.setData(posts);
					socialMediaAdapter.setHeaderButtonListeners();
				}
			}			
		});
		jumpToView(SOCIAL_MEDIA, FlipperDirection.FORWARD);
	}
	
	public void handleYouTubeSection()
	{
		this.youtube_list_view.setSelection(0);
		// A loader covers the menu while the list loads; the page changes only once the reply
		// succeeds.
		showLoadingBurgerScreen();
		SMIL.getInstance().getYouTubeVideos(SMIL.getInstance().preferredBrand, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) 
			{
				// A null list view means onPause has run, so the reply is dropped.
				if(youtube_list_view != null)
				{
					dismissLoadingBurgerScreen();
					if(!result.containsKey("error") && result.containsKey("success"))
					{
						ArrayList<YouTubeVideo> videos = (ArrayList<YouTubeVideo>)result.get("success");
						youTubeAdapter = new YouTubeAdapter(ExtrasActivity.this, videos);
						// This list has no header, so a click position maps straight to a video
						// index.
						youtube_list_view.setAdapter(youTubeAdapter);
		
						youtube_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
							{
								// Cleared before leaving for the video viewer; the next full
								// onResume sets it back to true.
								HappyStarApplication.getInstance().appShouldFinish = false;
								// The tapped video's httpVideoUrl opens in whatever app handles
								// ACTION_VIEW for it.
								Intent http_intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(youTubeAdapter.getItem(position).httpVideoUrl));
								startActivity(http_intent);
							}
						});
						
						// A user who went back while the list loaded stays where they are.
						if(state == State.YOUTUBE)
							jumpToView(YOUTUBE_VIDEOS, FlipperDirection.FORWARD);
					}
					else
					{
						// The screen never left the menu, so it takes taps again.
						state = State.MAIN;
					}
				}
			}			
		});
	}

	public void handleFAQSection()
	{
		showLoadingBurgerScreen();
		SMIL.getInstance().getFAQs(new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) 
			{
				// The reply is dropped once onPause has nulled the list.
				if(faq_categories_list_view == null)
					return;
				dismissLoadingBurgerScreen();
				if(!result.containsKey("error") && result.containsKey("success"))
				{
					final ArrayList<FAQCategory> faqs = (ArrayList<FAQCategory>)result.get("success");
					if(faqs != null)
					{
						ArrayList<String> faq_titles = new ArrayList<String>();
						for(FAQCategory category : faqs)
						{
							faq_titles.add(category.title);
						}
						// Titles are copied in feed order, so list index i, at position i+1 after
						// the header, maps back to faqs.get(i).
						faqCategoryAdapter = new BasicListAdapter(ExtrasActivity.this, faq_titles);
						faq_categories_list_view.addHeaderView(faqCategoryAdapter.getHeaderView(), null, false);
						faq_categories_list_view.addFooterView(faqCategoryAdapter.getFooterView(), null, false);
						faq_categories_list_view.setAdapter(faqCategoryAdapter);
								
						faq_categories_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
							{
								faqState = FAQState.CATEGORY;
								// position-1 undoes the header offset: the second category sits at
								// position 2 and index 1.
								FAQCategory selectedCategory = faqs.get(position-1);
								// The item adapter and its header are built on the first pick
								// only; later picks put new data and a new title into the same
								// adapter and scroll it to the top.
								if(faqItemAdapter == null)
								{
									faqItemAdapter = new FAQItemAdapter(ExtrasActivity.this, selectedCategory.items, selectedCategory.title);
									faq_items_list_view.addHeaderView(faqItemAdapter.getHeaderView(), null, false);
									faq_items_list_view.setAdapter(faqItemAdapter);
								}
								else
								{
									faqItemAdapter.setData(selectedCategory.items);
									faqItemAdapter.setTitle(selectedCategory.title);
									faqItemAdapter.notifyDataSetChanged();
									faq_items_list_view.setSelection(0);
								}

								jumpToView(FAQ_CATEGORY, FlipperDirection.FORWARD);
							}
						});
						if(state == State.FAQ)
							jumpToView(FAQ_CATEGORIES, FlipperDirection.FORWARD);
					}
				}
				else
				{
					// The screen never left the menu, so it takes taps again.
					state = State.MAIN;
				}
			}			
		});
	}
	
	/**
	 * Makes a new loader on each call, starting at frame 0, and stores it in bLoader, replacing
	 * any earlier one.
	 */
	private void showLoadingBurgerScreen()
	{
		bLoader = new LoadingBurger(this);
		bLoader.setFrame(0);
		bLoader.startAnimation();
		bLoader.setOwnerActivity(this);
		bLoader.show();
		bLoader.animateBurger(2500);
	}
	
	private void dismissLoadingBurgerScreen()
	{
		// Posts to mHandler, which was built on the thread that created the activity, so
		// finishBurger runs there even if a SMIL reply arrives on another thread.
		mHandler.post(mrDismissLoader);
	}
	
	private void showCommentDialog(String postId, SocialCommentDialog.CommentType type)
	{
		SocialCommentDialog.Builder dialog = new SocialCommentDialog.Builder(this, type, postId);
		dialog.show();
	}
	
	private void likeFacebookPost(String post_id)
	{
		// The spinner has no title and is dismissed on any reply, success or error.
		final ProgressDialog mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Liking post...");
		mSpinner.setOwnerActivity(this);
		mSpinner.show();
		SMIL.getInstance().facebookLikePost(post_id, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				mSpinner.dismiss();
			}
		});
	}

	Handler mHandler = new Handler();
	
	Runnable mrAdvanceLoader = new Runnable()
	{
		@Override
		public void run()
		{
			bLoader.advanceFrame();
		}
	};
	
    /**
     * Reads bLoader when it runs, not when it was posted.
     */
    Runnable mrDismissLoader = new Runnable()
    {
    	public void run()
    	{
    	   bLoader.finishBurger();
    	}
    };
	
	/**
	 * Each row shows a video title and a thumbnail, with a rotating spinner until the thumbnail
	 * loads.
	 */
	private class YouTubeAdapter extends CustomListAdapter<YouTubeVideo>
	{
		public YouTubeAdapter(Context cxt, ArrayList<YouTubeVideo> items)
		{
			super(cxt, items);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			System.out.println("------------------------");
			ViewHolder holder;
			// Holders are made only for new row views; a recycled view brings back its holder and
			// request id through its tag.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.extras_youtube_row, null);
				holder.textView = (TextView)convertView.findViewById(R.id.youtube_video_name);
				holder.imageView = (ImageView)convertView.findViewById(R.id.youtube_video_thumbnail);
				// A per-row key from SMIL's shared counter, passed with every image request for
				// this row, so no two rows share a key.
				holder.id = SMIL.nextSmilRequestorId();
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.textView.setText(getItem(position).title);
			final ViewHolder capturedHolder = holder;
			
			holder.imageView.setImageResource(R.drawable.spinner_black_16);
			holder.imageView.startAnimation(AnimationUtils.loadAnimation(ExtrasActivity.this, R.anim.rotate_loader));
			// The video id is added as an id query parameter, so thumbnail T and id V give the
			// request T?id=V. The reply stops the spinner and then either blanks the image or sets
			// a copy scaled by ImageHelper with 65.
			SMIL.getInstance().getImageFromURL(getItem(position).thumbnailUrl+"?id="+getItem(position).id, 1, holder.id, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) 
				{
					capturedHolder.imageView.setAnimation(null);
					if(result.containsKey("error"))
					{
						capturedHolder.imageView.setImageDrawable(null);
					}
					else if(result.containsKey("success"))
					{
						Drawable d = ImageHelper.scaledDrawableFromBitmap((Bitmap)result.get("success"), 65);
						capturedHolder.imageView.setImageDrawable(d);
					}
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder
		{
			TextView textView;
			ImageView imageView;
			long id = 0;
		}
	}

	
	/**
	 * Feed list whose header holds Facebook and Twitter filter buttons; one set of rows serves
	 * both sources, and each row is restyled for its post.
	 */
	private class SocialMediaAdapter extends CustomListAdapter<HappyStarLivePost>
	{
		Button facebook_btn;
		Button twitter_btn;
		ImageView pictureDetail;
		ArrayList<HappyStarLivePost> facebook_posts;
		ArrayList<HappyStarLivePost> twitter_posts;
		ArrayList<HappyStarLivePost> all_posts = new ArrayList<HappyStarLivePost>(); 
		
		public SocialMediaAdapter(Context cxt, ArrayList<HappyStarLivePost> items)
		{
			super(cxt, items);
			// Inflated against the feed list without attaching, so the header gets list layout
			// params; handleSocialMediaSection adds it to the list.
			header = (ViewGroup)mInflater.inflate(R.layout.extras_social_media_header, social_media_list_view, false);
			facebook_btn = (Button)header.findViewById(R.id.button_facebook);
			twitter_btn = (Button)header.findViewById(R.id.button_twitter);
			// The full-size picture view lives on the flipper's picture page, not in the list, so
			// it is looked up in the activity.
			pictureDetail = (ImageView)((ExtrasActivity)cxt).findViewById(R.id.facebook_post_image);

		}
		
		public void setHeaderButtonListeners()
		{
			// all_posts holds the full feed list itself, not a copy; filtering replaces items but
			// leaves this reference on the full list.
			this.all_posts = this.items;
			this.twitter_posts = new ArrayList<HappyStarLivePost>();
			this.facebook_posts = new ArrayList<HappyStarLivePost>();
			
			// Any source other than FACEBOOK counts as Twitter.
			for(HappyStarLivePost post : this.items)
			{
				if(post.source == HappyStarLivePost.HappyStarLiveSource.FACEBOOK)
				{
					facebook_posts.add(post);
				}
				else
				{
					this.twitter_posts.add(post);
				}
			}
			changeHeaderBGImage();
			
			facebook_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A second tap toggles back: the first tap filters to that source, the next
					// one returns to all posts. From the picture state, the first tap filters.
					if(socialMediaState != SocialMediaState.FACEBOOK)
					{
						socialMediaState = SocialMediaState.FACEBOOK;
						setData(facebook_posts);
					}
					else
					{
						socialMediaState = SocialMediaState.ALL;
						setData(all_posts);
					}
					changeHeaderBGImage();
				}
			});
			
			twitter_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(socialMediaState != SocialMediaState.TWITTER)
					{
						socialMediaState = SocialMediaState.TWITTER;
						setData(twitter_posts);
					}
					else
					{
						socialMediaState = SocialMediaState.ALL;
						setData(all_posts);
					}
					changeHeaderBGImage();
				}
			});
		}
		
		/**
		 * In ALL or FACEBOOK_PICTURE the background follows the first post shown: white when it
		 * comes from Facebook, blue otherwise, and blue for an empty list.
		 */
		private void changeHeaderBGImage()
		{
			if(socialMediaState == SocialMediaState.FACEBOOK)
			{
				getHeaderView().setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.bg_happystarlive_header_facebook));
			}
			else if(socialMediaState == SocialMediaState.TWITTER)
			{
				getHeaderView().setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.bg_happystarlive_header_twitter));
			}
			else if((items.size() > 0) && (items.get(0).source == HappyStarLivePost.HappyStarLiveSource.FACEBOOK))
			{
				getHeaderView().setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.bg_happystarlive_header_white));
			}
			else
			{
				getHeaderView().setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.bg_happystarlive_header_blue));
			}
		}
		
		/**
		 * Shared parts are set first, then the source-specific parts restyle the row, because a
		 * recycled view may have last shown a post from the other source.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.extras_social_media_row, null);

				holder.container = (RelativeLayout)convertView.findViewById(R.id.extras_social_media_container);
				holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				holder.logo = (ImageView)convertView.findViewById(R.id.social_media_logo);
				holder.fb_thumbnail = (ImageView)convertView.findViewById(R.id.facebook_post_thumbnail);
				
				holder.comment_icon = (Button)convertView.findViewById(R.id.social_media_comment_icon);
				holder.fb_like_btn = (Button)convertView.findViewById(R.id.social_media_facebook_like_icon);
				holder.main_data = (TextView)convertView.findViewById(R.id.social_media_main_data_copy);
				holder.timestamp = (TextView)convertView.findViewById(R.id.social_media_timestamp);
				// Used only for the avatar request; the post-picture requests below are made
				// without it.
				holder.id = SMIL.nextSmilRequestorId();

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			handleSharedComponents(holder, position);
			if(items.get(position).source == HappyStarLivePost.HappyStarLiveSource.FACEBOOK)
			{
				handleFacebookSpecificParts(holder, position);
			}
			else
			{
				handleTwitterSpecificParts(holder, position);
			}
			
			return convertView;
		}
		
		private void handleSharedComponents(final ViewHolder holder, final int position)
		{
			final ViewHolder capturedHolder = holder;
			final int capturedPosition = position;
			
			if(items.get(position).source == HappyStarLivePost.HappyStarLiveSource.FACEBOOK)
			{
				System.out.println("Facebook id: "+items.get(position).id);
			}
			
			holder.main_data.setText(items.get(position).postMessage);
			holder.timestamp.setText(items.get(position).timeAgo);
			
			// set the avatar image
			holder.avatar.setImageDrawable(null);
			// The avatar was blanked just above, so a reused row never shows the old post's
			// avatar. The reply sets a copy scaled with 80, or the avatar stays blank on error.
			SMIL.getInstance().getImageFromURL(items.get(position).avatarUrl, 1, holder.id, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) 
				{
					if(result.containsKey("error"))
					{
						capturedHolder.avatar.setImageDrawable(null);
					}
					else if(result.containsKey("success"))
					{
						capturedHolder.avatar.setImageDrawable(ImageHelper.scaledDrawableFromBitmap((Bitmap)result.get("success"), 80));
					}
				}
			});		
			
			// set the facebook_thumbnail image, if exists
			holder.fb_thumbnail.setImageDrawable(null);
			// The tag names the picture that this row waits for, so a reply for a post that the
			// reused row no longer shows is dropped.
			final String capturedImageUrl = items.get(position).postImageUrl;
			holder.fb_thumbnail.setTag(capturedImageUrl);
			// postImageUrl must not be null; an empty string means the post has no picture, and
			// the else branch handles it.
			if(!capturedImageUrl.equals(""))
			{
				SMIL.getInstance().getImageFromURL(capturedImageUrl, new SMILRequestor() {
					@Override
					public void processResult(Hashtable<String, Object> result) 
					{
						if(!capturedImageUrl.equals(capturedHolder.fb_thumbnail.getTag()))
							return;
						if(result.containsKey("error"))
						{
							capturedHolder.fb_thumbnail.setImageDrawable(null);
						}
						else if(result.containsKey("success"))
						{
							final Bitmap thumbnailBitmap = (Bitmap)result.get("success");
							DisplayMetrics metrics = new DisplayMetrics();
							// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so
							// the thumbnail is 100 by 100 pixels whatever the default metrics
							// hold.
							int dipValue = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 100, metrics);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dipValue, dipValue);
							capturedHolder.fb_thumbnail.setLayoutParams(layoutParams);
							capturedHolder.fb_thumbnail.setImageDrawable(ImageHelper.scaledDrawableFromBitmap(thumbnailBitmap, 100));
							capturedHolder.fb_thumbnail.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Every "s.jpg" in the picture address becomes "n.jpg", so an
									// address ending in _s.jpg turns into _n.jpg. The post is read
									// from items at tap time, using the position bound to the row.
									String full_size_url = items.get(capturedPosition).postImageUrl.replace("s.jpg", "n.jpg");
									pictureDetail.setImageResource(R.drawable.spinner_black_16);
									pictureDetail.startAnimation(AnimationUtils.loadAnimation(ExtrasActivity.this, R.anim.rotate_loader));
									SMIL.getInstance().getImageFromURL(full_size_url, new SMILRequestor()
									{
										@Override
										public void processResult(
												Hashtable<String, Object> result)
										{
											pictureDetail.setAnimation(null);
											if(result.containsKey("error"))
											{
												// On error the page falls back to the thumbnail that
												// is already loaded.
												pictureDetail.setImageBitmap(thumbnailBitmap);
											}
											else if(result.containsKey("success"))
											{
												Bitmap bm = (Bitmap)result.get("success");
												pictureDetail.setImageBitmap(bm);
											}										}										
									});
									
									// Set so that backPressed returns to the feed rather than the
									// menu.
									socialMediaState = SocialMediaState.FACEBOOK_PICTURE;
									jumpToView(SOCIAL_MEDIA_PICTURE, FlipperDirection.FORWARD);
								}								
							});
						}
					}
				});		
			}
			else
			{
				// Reset to full width and wrap height with no click handler, undoing what an
				// earlier picture post set on this recycled row.
				holder.fb_thumbnail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.fb_thumbnail.setImageDrawable(null);
				holder.fb_thumbnail.setOnClickListener(null);
			}
		}

		private void handleFacebookSpecificParts(ViewHolder holder, final int position)
		{
			final int capturedPosition = position;
			holder.container.setBackgroundColor(Color.WHITE);
			holder.logo.setImageDrawable(cxt.getResources().getDrawable(R.drawable.facebook_icon));
			holder.comment_icon.setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.btn_fb_comment));
			holder.fb_like_btn.setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.btn_fb_like));
			holder.fb_like_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With a live session the like goes out at once. Otherwise login runs first,
					// with fbLoggingIn set so the pause and resume it causes keep this screen, and
					// the like follows only on a success reply.
					if(SMIL.getInstance().facebookSessionActive()) {
						likeFacebookPost(items.get(capturedPosition).id);
					} else {
						fbLoggingIn = true;
						HappyStarApplication.getInstance().appShouldFinish = false;
						SMIL.getInstance().facebookLogIn(ExtrasActivity.this, new SMILRequestor() {
							@Override
							public void processResult(Hashtable<String, Object> result) {
								if(result.get("success") != null) {
									likeFacebookPost(items.get(capturedPosition).id);									
								}
							}		
						});
					}
				}			
			});
			// Same login-then-act flow as the like button, ending in the Facebook comment dialog.
			holder.comment_icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(SMIL.getInstance().facebookSessionActive()) {
						showCommentDialog(items.get(capturedPosition).id, SocialCommentDialog.CommentType.FACEBOOK);
					} else {
						fbLoggingIn = true;
						HappyStarApplication.getInstance().appShouldFinish = false;
						SMIL.getInstance().facebookLogIn(ExtrasActivity.this, new SMILRequestor() {
							@Override
							public void processResult(Hashtable<String, Object> result) {
								if(result.get("success") != null) {
									showCommentDialog(items.get(capturedPosition).id, SocialCommentDialog.CommentType.FACEBOOK);
								}
							}		
						});
					}
				}			
			});
		}
		
		private void handleTwitterSpecificParts(ViewHolder holder, final int position)
		{
			final int capturedPosition = position;
			
			holder.container.setBackgroundColor(Color.parseColor("#e7f7fd"));
			holder.logo.setImageDrawable(cxt.getResources().getDrawable(R.drawable.twitter_icon));
			holder.comment_icon.setBackgroundDrawable(cxt.getResources().getDrawable(R.drawable.btn_twitter_comment));
			// Clears the like button's background and click handler, which a recycled Facebook row
			// may still carry.
			holder.fb_like_btn.setBackgroundDrawable(null);
			holder.fb_like_btn.setOnClickListener(null);
			
			holder.comment_icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// The comment dialog opens at once with a live Twitter session, or after a
					// login reply that carries success.
					if(SMIL.getInstance().twitterSessionActive()) {
						showCommentDialog(items.get(capturedPosition).id, SocialCommentDialog.CommentType.TWITTER);
					} else {
						SMIL.getInstance().twitterLogIn(ExtrasActivity.this, new SMILRequestor() {
							@Override
							public void processResult(Hashtable<String, Object> result) {
								if((result.get("success") != null)) {
									showCommentDialog(items.get(capturedPosition).id, SocialCommentDialog.CommentType.TWITTER);
								} else {
									result.get("error");
								}
							}
						});
					}
				}			
			});
		}

		private class ViewHolder
		{
			RelativeLayout container;
			ImageView avatar;
			ImageView logo;
			ImageView fb_thumbnail;
			Button comment_icon;
			Button fb_like_btn;
			TextView main_data;
			TextView timestamp;
			long id = 0;
		
		}
	}
	
	private class FAQItemAdapter extends CustomListAdapter<FAQItem>
	{
		private String title;
		private TextView category_title;
		
		public FAQItemAdapter(Context cxt, ArrayList<FAQItem> items, String title)
		{
			super(cxt, items);
			// The header's first child is taken as the title view, so that view must stay at index
			// 0 in the extras_faq_header_text layout.
			header = (ViewGroup)getLayoutInflater().inflate(R.layout.extras_faq_header_text, faq_items_list_view, false);
			category_title = (TextView)header.getChildAt(0);
			setTitle(title);
		}
		
		public void setTitle(String title)
		{
			this.title = title;
			// title must not be null; it is shown upper-cased while the field keeps the text as
			// given.
			category_title.setText(title.toUpperCase());
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.extras_faq_item_row, null);
				holder.question = (TextView)convertView.findViewById(R.id.question);
				holder.answer = (TextView)convertView.findViewById(R.id.answer);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The question is upper-cased, so it must not be null; the answer is shown as given.
			holder.question.setText(getItem(position).question.toUpperCase());
			holder.answer.setText(getItem(position).answer);
			// Turns web and email addresses in the answer into links; this runs on each bind
			// because the text is set anew every time.
			Linkify.addLinks(holder.answer, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);		
			return convertView;
		}

		private class ViewHolder
		{
			TextView question;
			TextView answer;
		}
		
	}
}
