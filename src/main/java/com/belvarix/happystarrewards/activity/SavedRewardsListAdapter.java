/*
 * Feeds the saved-rewards ListView: row 0 is a logo, row 1 a heading whose text comes from the
 * tool_tips entries in SMIL's master settings, and each later row is a reward button. An empty
 * list still draws one placeholder reward row. setRewardsList swaps the data, asks SMIL for the
 * recovered prize ids that colour some buttons, and recomputes the heading. Each reward row starts
 * an image request through SMIL and puts the bitmap on its button when the callback answers; the
 * click listeners come from the owning activity and find the reward by the index stored in the
 * button tag.
 */
package com.belvarix.happystarrewards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedRewardsListAdapter extends BaseAdapter
{
    private Context ctx; 
    
    private LayoutInflater mInflater;
    
    /**
     * Never null: the constructor replaces a null list with an empty one. After setRewardsList it
     * is the caller's list object, so removals made by the caller show here once
     * notifyDataSetChanged runs.
     */
    private ArrayList<Reward> mData;
    
    /**
     * Row kinds by position: 0 is the logo, 1 the heading and 2 or more the reward rows.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_REWARD = 2;
    
    private View.OnClickListener listener;
    /**
     * Public and read only when a reward row is first inflated, so rows created before it is set
     * keep no long-click listener.
     */
    public View.OnLongClickListener longClickListener;
    
    /**
     * Recomputed from mData's size each time the data changes, and reapplied on every bind of the
     * heading row.
     */
    private String headingText;
    
    /**
     * Filled by setRewardsList from SMIL's recovered prize ids; until the first call no reward
     * shows as recovered.
     */
    private JSONObject recoveredRewards = new JSONObject();
    
    static public class ViewHolder
    {
        public TextView textView;
        public Button button;
        
        /**
         * A per-row request id taken from SMIL when the row view is created; it stays with the
         * view while it is recycled for other rewards.
         */
        public long id = 0;
    }
    
    
    /**
     * The heading text needs mData, so it is computed only after the null list has been replaced.
     */
    public SavedRewardsListAdapter( Context ctx, ArrayList<Reward> rewards, View.OnClickListener listener )
    {
    	this.ctx = ctx;
        this.listener = listener;
        mInflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if ( rewards == null )
        {
            mData = new ArrayList<Reward>();
        }
        else
        {
            mData = rewards;
        }
        setHeadingText();
    }
    
    
    /**
     * Recovered ids are requested first; SMIL answers at once from the ids it holds, so the rows
     * drawn after the swap already know them.
     */
    public void setRewardsList( ArrayList<Reward> list )
    {
        SMIL smil = SMIL.getInstance();
        // The recovered-ids request is made before the data swap; recoveredRewards changes only
        // when the callback gets a success result.
        smil.getRecoveredPrizeIds( new SMILRequestor()
        {
            public void processResult( Hashtable<String, Object> result )
            {
                if ( result.containsKey( "success" ) )
                {
                    recoveredRewards = (JSONObject) result.get( "success" );
                }
            }
        } );
        
        mData = list;
        // The heading must follow the swap because its text depends on whether the new list is
        // empty.
        setHeadingText();
        notifyDataSetChanged();
    }
    
    
    /**
     * Looks up the tool_tips array in the master settings and takes the text of the first entry
     * whose screen_id matches one code for an empty list or another for a non-empty one.
     */
    private void setHeadingText()
    {
        SMIL smil = SMIL.getInstance();
        JSONObject settings = smil.masterSettings;
        JSONArray jsonCodes = null;
        
        if ( settings != null )
        {
            jsonCodes = settings.optJSONArray( "tool_tips" );
        }
        
        String code;
        
        if ( mData.size() == 0 )
        {
            code = "00_17";
        }
        else
        {
            code = "00_18";
        }
        
        // Stays empty when there are no master settings, no tool_tips array or no matching entry.
        String result = "";
        
        if ( jsonCodes != null )
        {
            for ( int i = 0; i < jsonCodes.length(); i++ )
            {
                JSONObject jsonCode = jsonCodes.optJSONObject( i );
                if ( jsonCode != null && jsonCode.optString( "screen_id" )
                    .equals( code ) )
                {
                    result = jsonCode.optString( "text" );
                    break;
                }
            }
        }
        
        headingText = result;
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
    
    @Override
    public boolean isEnabled( int position )
    {
        // Only reward rows, including the placeholder, are selectable; the logo and heading rows
        // are not.
        return position >= 2;
    }
    
    
    @Override
    public int getCount()
    {
        // Two fixed rows plus one per reward, or three in all when the list is empty so the
        // placeholder row still appears. For 4 rewards the count is 6.
        return mData.size() > 0 ? mData.size() + 2 : 3;
    }
    
    
    @Override
    public int getItemViewType( int position )
    {
        int type = TYPE_TEXT;
        if ( position == 0 )
        {
            type = TYPE_IMAGE;
        }
        else if ( position == 1 )
        {
            type = TYPE_TEXT;
        }
        else
        {
            type = TYPE_REWARD;
        }
        
        return type;
    }
    
    
    @Override
    public int getViewTypeCount()
    {
        return 3;
    }
    
    
    @Override
    public Object getItem( int position )
    {
        // The fixed rows have no item, and reward row n maps to mData index n - 2.
        return position < 2 ? null : mData.get( position - 2 );
    }
    
    
    @Override
    public long getItemId( int position )
    {
        return position;
    }
    
    
    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        int type = getItemViewType( position );
        
        // Views are created only when there is nothing to recycle; the second switch then binds
        // data on every call, whether the view is new or reused.
        if ( convertView == null )
        {
            ViewHolder holder;
            
            switch ( type )
            {
                case TYPE_IMAGE:
                {
                    convertView = mInflater.inflate( R.layout.happystar_logo, null );
                    break;
                }
                
                case TYPE_TEXT:
                {
                    // The heading row loads its font from the app's assets and sets a 22sp size
                    // once, when the view is created.
                    holder = new ViewHolder();
                    convertView = mInflater.inflate( R.layout.my_saved_rewards_heading, null );
                    holder.textView = (TextView) convertView.findViewById( R.id.text_heading );
                    
                    // Setup the font
                    Typeface headingFont = Typeface.createFromAsset( ctx.getAssets(),
                        "fonts/ITCFranklinGothicStd-DmCd.ttf" );
                    holder.textView.setTypeface( headingFont );
                    holder.textView.setTextSize( 22f );
                    holder.textView.setText( headingText );
                    convertView.setTag( holder );
                    break;
                }
                
                case TYPE_REWARD:
                {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate( R.layout.my_saved_rewards_cell, null );
                    
                    holder.button = (Button) convertView.findViewById( R.id.btn_reward );
                    holder.button.setText( "" );
                    holder.button.setCompoundDrawablePadding( 15 );
                    // The click and long-click listeners are attached once per created view, so
                    // they are shared by whatever reward the recycled view later shows.
                    holder.button.setOnClickListener( listener );
                    holder.button.setOnLongClickListener( longClickListener );
                    holder.id = SMIL.nextSmilRequestorId(); 
                    convertView.setTag( holder );
                    break;
                }
            }
        }
        
        // Target width used to scale the left-hand drawables of reward buttons; the loaded bitmap
        // is scaled with the same 80.
        int width = 80;
        
        switch ( type )
        {
            case TYPE_IMAGE:
            {
                break;
            }
            
            case TYPE_TEXT:
            {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.textView.setText( headingText );
                break;
            }
            
            case TYPE_REWARD:
            {
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                // With no rewards the single reward row becomes a placeholder with fixed text and
                // the empty image; it gets no tag.
                if ( mData.size() == 0 )
                {
                    holder.button
                        .setText( "This slot is for your saved rewards. It could use some company. It's so lonely." );
                    Drawable d = ctx.getResources()
                        .getDrawable( R.drawable.empty );
                    holder.button.setBackgroundResource( R.drawable.reward_button );
                    ImageHelper.scaleDrawable( d, width );
                    holder.button.setCompoundDrawables( d, null, null, null );
                }
                else
                {
                    // Position 2 is the first reward, so reward index is position - 2.
                    Reward reward = mData.get( position - 2 );
                    holder.button.setEnabled( true );
                    
                    boolean expired = false;
                    if ( reward.expirationDate != null )
                    {
                        expired = reward.expirationDate.before( new Date() );
                    }
                    
                    // Background precedence: community rewards first, then expired ones, then
                    // recovered ids, then the normal button. An expired community reward still
                    // uses the community background.
                    if ( reward.source == Reward.RewardSource.COMMUNITY )
                    {
                        holder.button.setBackgroundResource( R.drawable.reward_fb_button );
                    }
                    else if ( expired )
                    {
                        holder.button.setBackgroundResource( R.drawable.reward_expired_button );
                    }
                    else if ( recoveredRewards.has( reward.id ) )
                    {
                        holder.button.setBackgroundResource( R.drawable.reward_recovered_button );
                    }
                    else
                    {
                        holder.button.setBackgroundResource( R.drawable.reward_button );
                    }
                    
                    SimpleDateFormat expiryFormat = new SimpleDateFormat( "MM/dd/yyyy" );
                    String strExp = null;
                    if ( reward.expirationDate != null )
                    {
                        strExp = expiryFormat.format( reward.expirationDate );
                    }
                    
                    CharSequence strTitle;
                    // When there is an expiry date, it goes on a second line between ## markers,
                    // and the text between them is given a red ForegroundColorSpan.
                    if ( strExp != null )
                    {
                        strTitle = new StringBuilder().append( reward.title )
                            .append( "\n##Expires " )
                            .append( strExp )
                            .append( "##" )
                            .toString();
                        strTitle = TextHelper.setSpanBetweenTokens( 
                        		strTitle, "##", 
                        		new ForegroundColorSpan( Color.RED ) 
                        	);
                    }
                    else
                    {
                        strTitle = reward.title;
                    }
                    
                    holder.button.setText( strTitle );
                    // This tag is the index the activity's click and long-click listeners use to
                    // pick the reward from its own list.
                    holder.button.setTag( Integer.valueOf( position - 2 ) );
                    
                    
                    // A loading image is shown on the left until the image request answers.
                    Drawable d = ctx.getResources()
                        .getDrawable( R.drawable.loading_text );
                    ImageHelper.scaleDrawable( d, width );
                    holder.button.setCompoundDrawables( d, null, null, null );
                    
                    String imageUrl = reward.imageUrl;
                        
                    SMIL smil = SMIL.getInstance();
                    final Button button = holder.button;
                    // The request carries this row's id; the callback captures the button itself,
                    // so it draws on whatever reward the recycled view shows by the time the
                    // answer arrives.
                    smil.getImageFromURL( imageUrl, 4, holder.id, new SMILRequestor()
                    {
                        public void processResult( Hashtable<String, Object> result )
                        {
                            // A failed image load removes the left drawable, including the loading
                            // image.
                            if ( result.containsKey( "error" ) )
                            {
                                button.setCompoundDrawables( null, null, null, null );
                            }
                            else if ( result.containsKey( "success" ) )
                            {
                                Drawable d = ImageHelper.scaledDrawableFromBitmap(
                                    (Bitmap) result.get( "success" ), 80 );
                                button.setCompoundDrawables( d, null, null, null );
                                button.invalidate();
                            }
                        }
                    } );
                }
                
                break;
            }
        }
        return convertView;
    }
}
