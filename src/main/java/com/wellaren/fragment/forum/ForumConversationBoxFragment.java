/*
 * Shows one forum module's conversations in a paged list and hands a tapped conversation to the
 * host activity. ConversationLoadTask asks applicationContext.forumManager for page currentPage +
 * 1 of pageSize items, then appends the items to a ConversationAdapter and advances currentPage.
 * currentPage, hasMore, loadTask and adapter are shared by the scroll listener, the refresh menu
 * item and onActivityResult; each of these starts a new task only once the previous one is
 * FINISHED. The host must implement OnConversationSelectedListener, and the arguments must carry
 * ARG_MODULE_ID before onActivityCreated runs.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.udemy.free.study.courses.R;

import app.common.data.model.ForumModule;
import app.common.forum.ForumApi;
import app.common.ui.BackgroundTask;
import app.common.ui.MenuTintHelper;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationList;
import app.common.util.ColorUtils;
import app.common.util.DateUtils;
import app.common.util.DisplayUtils;
import app.common.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	
	public ApplicationContext applicationContext;
	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and passed on to every forum
	 * request and started activity.
	 */
	public long moduleId;
	public ListView listView;
	/**
	 * Index of the last page loaded successfully; -1 means nothing is loaded yet, so the next
	 * request asks for page 0.
	 */
	public int currentPage = -1;
	public int pageSize = 20;
	public TextView emptyView;
	public View footerView;
	/**
	 * Cleared once a page returns fewer than pageSize items; it controls the loading footer and
	 * whether scrolling to the end fetches another page.
	 */
	public boolean hasMore = true;
	public ConversationAdapter adapter;
	
	public boolean loading = false;
	/**
	 * Kept across view re-creation so that onActivityCreated can tell a first start (null) from a
	 * return with data already loaded.
	 */
	public ConversationLoadTask loadTask;
	public ForumModule forumData;
	
	/**
	 * Reads actionBarSize from the activity's theme in pixels, or -1 when the theme does not
	 * define it; used to size the list's spacer header.
	 */
	public int getActionBarSize()
    {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	// openConversation reports selections through this listener, so attaching to an
        	// activity that does not implement it fails here rather than on the first tap.
        	listener = (ForumConversationBoxFragment.OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
	}
	
	/**
	 * Implemented by the host activity, which receives the module id and the id of the tapped
	 * conversation.
	 */
	public interface OnConversationSelectedListener {
		/** Called when a conversation in the list is selected */
		public void onConversationSelected(Long moduleId, String conversationId);
	}
	
	public OnConversationSelectedListener listener; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the menu callbacks below (new conversation, refresh) are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so layout parameters from the layout's root
		// element are not applied.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        
        View rootView = getView();
        
        try {
        	ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            
            // getArguments() must be set before this point; a missing bundle throws, and the catch
            // below only logs it, leaving the screen unset.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumData = applicationContext.forumManager.getModule(moduleId);

            emptyView = rootView.findViewById(R.id.empty); 
            emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            
            // Spacer below the action bar
            View view = new View(getActivity());
            // The header is as tall as the action bar plus 2 dp, so the first row starts below the
            // action bar; it also shifts every row's position by one, which openConversation
            // undoes.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(applicationContext, 2.0F)));
            view.setMinimumHeight(getActionBarSize());
            view.setClickable(true);
            listView.addHeaderView(view);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					openConversation(position);	
				}});
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    // Nothing is fetched once hasMore is false or while the list reports no items.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        // totalItemCount counts the spacer header and the footer, so this fires
                        // when the footer itself scrolls into view; for example, with 20 rows it
                        // is 22, and 15 visible items starting at 7 reach it.
                        if (firstVisibleItem + visibleItemCount == totalItemCount
                        		&& !loading
                        		&& loadTask != null
                        		&& loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        	// A new task is created per page because a finished task is not
                        	// started again here.
                        	loadTask = new ConversationLoadTask();
                        	loadTask.execute();
                        }
                    }
                }
            });
            // The footer is not selectable, so a tap on it opens no conversation.
            if (hasMore) {
	            footerView = LayoutInflater.from(getActivity()).inflate(
	                    R.layout.footer_loading, listView, false);
	            listView.addFooterView(footerView, null, false);
            }
     
            // load data
            if (loadTask != null) {
                // The view was rebuilt while loaded data still exists, so the existing adapter is
                // reattached instead of refetching; a task still running is left alone and fills
                // the list when it finishes.
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                   if (adapter != null) {
                	   if(adapter.getCount() > 0) {
                		   listView.setAdapter(adapter);
	                	   listView.setVisibility(View.VISIBLE);
	                   	   emptyView.setVisibility(View.GONE);
                	   }else {
                		   listView.setAdapter(adapter);
	                	   listView.setVisibility(View.GONE);
	                   	   emptyView.setVisibility(View.VISIBLE);
                	   }
                   }else {
                	   listView.setAdapter(adapter);
	                   listView.setVisibility(View.GONE);
	                   emptyView.setVisibility(View.VISIBLE);
                   }
                }
            }else {
            	// First start: load page 0.
            	loadTask = new ConversationLoadTask();
    			loadTask.execute();
            }
        } catch (Exception ex)
        {
        	Logger.logException(ex);
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case R.id.menu_new_conversation:
	        	// Writing needs a signed-in user, so otherwise the sign-in screen is opened for
	        	// the same module and no conversation screen starts.
	        	if (!forumData.isSignedIn()) {
	        		Intent signinIntent = new Intent(applicationContext, ForumSignInActivity.class);
	            	signinIntent.putExtra("ARG_MODULE_ID", moduleId);
	            	applicationContext.startActivity(signinIntent);
	        	}else {
		        	Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
		        	intent.putExtra("ARG_MODULE_ID", moduleId);
		        	// Request code 8 is matched in onActivityResult to reload the list after a
		        	// conversation is created.
		        	startActivityForResult(intent, 8);
	        	}
	        	break;
	        case R.id.menu_refresh:
	        	// Refresh is ignored while a load is running, so two tasks never append pages at
	        	// the same time.
	        	if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
	            	if (adapter != null) {
	            		adapter.clear();
	            		adapter.notifyDataSetChanged();
	            		listView.setVisibility(View.GONE);
	            		emptyView.setVisibility(View.GONE);
	            	}
	            	// Resetting to -1 makes the next task request page 0 and re-add the loading
	            	// footer in onPreExecute.
	            	currentPage = -1;
	            	loadTask = new ConversationLoadTask();
	            	loadTask.execute();
				}
	        	break;
    	}
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newItem = menu.findItem(R.id.menu_new_conversation);
			
			// Icons are tinted white or grey600 depending on which contrasts with the action bar
			// background color from the theme metadata.
			int color = ColorUtils.getContrastColor(applicationContext.themeManager.getMetadata().ActionBarBgColor);
			if (color == Color.WHITE) {
				 refreshItem.setIcon(R.drawable.refresh);
				 MenuTintHelper.tint(applicationContext, refreshItem, R.color.white);
				 
				 newItem.setIcon(R.drawable.pencil_outline);
				 MenuTintHelper.tint(applicationContext, newItem, R.color.white);
			}else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuTintHelper.tint(applicationContext, refreshItem, R.color.grey600);
				 
				newItem.setIcon(R.drawable.pencil_outline);
				MenuTintHelper.tint(applicationContext, newItem, R.color.grey600);
			}
		}catch (Exception e) {
			Logger.logException(e);
		}
	}
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
    	// Enabled again each time the menu is prepared.
    	refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy(); 
    }
	
	@Override
    public void onStop() {
		super.onStop();
    }
	
	@Override
    public void onActivityResult (int requestCode, int resultCode, @Nullable Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// When the screen started with request code 8 returns result code 1, the list is cleared
    	// and reloaded from page 0, in the same way as the refresh item.
    	if (requestCode == 8
    			&& resultCode == 1) {
    		if (adapter != null) {
        		adapter.clear();
        		adapter.notifyDataSetChanged();
        		listView.setVisibility(View.GONE);
        		emptyView.setVisibility(View.GONE);
        	}
        	currentPage = -1;
        	loadTask = new ConversationLoadTask();
        	loadTask.execute();
    	}
	}
    
    @Override
    public void onResume(){
      super.onResume();
      setMenuVisibility(true);
    }
    
    /**
     * Converts a list position to an adapter index; tapping the first conversation gives position
     * 1 and item 0. The conversation is stored in forumState before the listener runs.
     */
    public final void openConversation(int position) {
    	// Position 0 is the header view
    	Conversation conversation = adapter.getItem(position - 1);
    	applicationContext.forumState.selectedConversation = conversation;
    	listener.onConversationSelected(moduleId, conversation.id);
	}
    
    public final void showProgress() {
    	try {
	    	ProgressBar progressBar = getView().findViewById(R.id.progress);
	        progressBar.setVisibility(View.VISIBLE); 
		}
    	catch (Exception ex)
    	{
    		Logger.logException(ex);
    	}
    }
	
    public final void hideProgressAnimated() {
    	try {
    		// The task may finish after the view is gone, so there is nothing to hide.
    		if (getView() != null) {
		    	final ProgressBar progressBar = getView().findViewById(R.id.progress);
		    	Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
		    	// The fade changes only how the bar is drawn, so the listener sets it to GONE when
		    	// the animation ends.
		    	fadeOut.setAnimationListener(new HideProgressListener(progressBar));
		    	progressBar.startAnimation(fadeOut);
    		}
    	}
    	catch (Exception ex)
    	{
    		Logger.logException(ex);
    	}
    }
	
	/**
	 * Loads one page; onPreExecute prepares the views, doInBackground fetches, onPostExecute
	 * updates adapter and paging state.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {

        /**
         * A reload from page 0 after the footer was removed sets hasMore again and adds the footer
         * back; the empty text is hidden and the progress bar is shown.
         */
        @Override
        public void onPreExecute() {
        	// A reload from page 0 expects further pages again, so the loading footer comes back.
        	if (currentPage == -1 && listView.getFooterViewsCount() == 0) {
        		hasMore = true;
        		listView.addFooterView(footerView, null, false);
        	}
        	emptyView.setVisibility(View.GONE);
        	showProgress();
           
        }
        
        @Override
        public ForumApi.Result<ConversationList> doInBackground(Void... params) {
            try {               
            	// Exceptions are logged and turned into a null result, which onPostExecute treats
            	// as a failure.
            	return applicationContext.forumManager.getConversations(moduleId, currentPage + 1, pageSize);
            } catch (Exception ex) {
            	Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationList> result) {
        	// Views and getString need an attached fragment; a result that arrives after detaching
        	// is dropped.
        	if (!ForumConversationBoxFragment.this.isAdded()) {
        		return;
        	}
        	
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0){
            	// Only a successful fetch advances the page. With pageSize 20, pages of 20 and
            	// then 7 items leave currentPage at 1, 27 rows, hasMore false and no footer.
            	currentPage++;

               	 // display conversations
               	 if(adapter == null) {
               		if (applicationContext.themeManager.isDarkTheme()) {
               			adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
               		}else {
               			adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
               		}
                	 listView.setAdapter(adapter);
                 }else {
                	 // Later pages are appended; the adapter is set again if the list lost it when
                	 // its view was rebuilt.
                	 adapter.addAll(result.data.conversations);
                	 if(listView.getAdapter() == null) {
                		 listView.setAdapter(adapter);
                	 }
                 }
               
                 // check if there is more to load
                 if (result.data.conversations.size() < pageSize) {
                	 hasMore = false;
                 }
                 // Removing the footer stops the scroll listener from finding the end of a
                 // complete list.
                 if (!hasMore) {
                	 listView.removeFooterView(footerView);
	             }
                 // show the list or the empty text
                 if(adapter != null && adapter.getCount() != 0) {
                	 listView.setVisibility(View.VISIBLE);
	            	 emptyView.setVisibility(View.GONE);
                 }else {
                	 listView.setVisibility(View.GONE);
	            	 emptyView.setVisibility(View.VISIBLE);
                 }
                 
                 // After the first page the list is scrolled to the first row below the spacer
                 // header.
                 if (currentPage == 0) {
     	        	listView.setSelectionAfterHeaderView();
     	        }
                 loading = false;
                 hideProgressAnimated();
            }
            else {
            	 // On failure currentPage stays the same, so a retry asks for the same page; the
            	 // server's message is shown if it has one, otherwise the standard error text.
            	 listView.setVisibility(View.GONE);
            	 emptyView.setVisibility(View.VISIBLE);
 	        	 String errorText = getString(R.string.standard_error_message);
 	        	 if (result != null && result.message != null && result.message.length() > 0) {
 	        		 errorText = result.message;
 	        	 }
 	        	 Toast toast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG);
 	        	 toast.show();
            }
            hideProgressAnimated();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
	}
    
	/**
	 * Holds a row's child views in the row's tag, so a recycled row is bound without looking its
	 * views up again.
	 */
	public class ViewHolder {
        public TextView authorView;
        public TextView titleView;
        public SimpleDraweeView avatarView;
        public TextView timeView;
        public TextView contentView;
    }
	
	/**
	 * Builds one row per conversation using the card layout chosen for the current theme.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		
		public ApplicationContext applicationContext;
		public List<Conversation> conversations;
		public int itemLayoutId;
		public LayoutInflater inflater;
		
		public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> objects, int layoutId) {
			super(context, textViewResourceId, objects);
			applicationContext = (ApplicationContext)context.getApplicationContext();

			// getView reads rows by position from this list, the one passed to the constructor.
			conversations = objects;
			itemLayoutId = layoutId;
			inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		
			try {
	    		ViewHolder holder;
		    	// A new row is inflated and its views stored in a holder; a recycled row reuses
		    	// the holder from its tag.
		    	if (convertView == null) {
		    		convertView = inflater.inflate(itemLayoutId, null, false);
		            holder = new ViewHolder();
		            holder.authorView = convertView.findViewById(R.id.conversationauthor);
		            holder.timeView = convertView.findViewById(R.id.conversationtime);
		            holder.titleView = convertView.findViewById(R.id.conversationtitle);
		            holder.contentView = convertView.findViewById(R.id.shortcontent);
		            holder.avatarView = convertView.findViewById(R.id.usericon);
		            convertView.setTag(holder);
		    	}
		    	else {
		    		holder = (ViewHolder) convertView.getTag();
		    	}
		        String username = null;
		        String iconUrl = null;
		        
		        // Every field below is reset on each bind, since a recycled row still shows the
		        // previous conversation's values.
		        Conversation conversation = conversations.get(position);
		        
		        if (conversation.participants != null) {
	                if (conversation.participants.containsKey(conversation.authorId)) {
	                	// participants maps user ids to detail maps; only the author's entry is
	                	// read, for an icon URL and a name.
	                	HashMap<String, Object> data=(HashMap<String, Object>)conversation.participants.get(conversation.authorId);
	                	if (data.containsKey("icon_url")) {
	                		iconUrl = (String)data.get("icon_url");
	                	}
	                	if (data.containsKey("username")) {
	                		// The username is stored as bytes and decoded with the platform's
	                		// default charset.
	                		username  = new String((byte[])data.get("username"));
	                	}
	                }
		        }
	            if (iconUrl!=null && iconUrl.length()>0) {
	            	Uri uri = Uri.parse(iconUrl);
	            	PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
	            	builder.setAutoPlayAnimations(true);
	            	// Passing the old controller lets Fresco reuse it when the row is recycled.
	            	builder.setOldController(holder.avatarView.getController());
		            DraweeController controller = builder.build();
		            holder.avatarView.setController(controller);
	    		} else {
	    			// With no icon URL the default avatar for the current theme is shown.
	    			if (applicationContext.themeManager.isDarkTheme()) {
	    				holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
	    			} else {
	    				holder.avatarView.setImageResource(R.drawable.default_avatar_light);
	    			}
	    		}
		        
		        // Rows whose author has no username fall back to showing the author id.
		        if (username == null) {
		        	username = conversation.authorId;
		        }
		        holder.authorView.setText(username);
		        Date time = conversation.time;
		        if (time != null) {
			        holder.timeView.setVisibility(View.VISIBLE);
			        // A time from today shows only the time of day, any other day the date, both
			        // in the device's time zone.
			        if (DateUtils.isSameDay(time, new Date())){
				        holder.timeView.setText(DateUtils.formatTime(applicationContext, time, TimeZone.getDefault()));
			        }
			        else {
			        	holder.timeView.setText(DateUtils.formatDate(applicationContext, time, TimeZone.getDefault()));
			        }
		        } else {
		        	// The time view stays visible with empty text, so a recycled row does not keep
		        	// an old time.
		        	holder.timeView.setVisibility(View.VISIBLE);
	        	    holder.timeView.setText("");
		        }
		        if (applicationContext.themeManager.isDarkTheme()) {
		        	holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
		        }else {
		        	holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
		        }
		        // An empty or missing title hides the title view rather than leaving a blank line.
		        if (conversation.title != null && conversation.title.length() > 0) {
		        	holder.titleView.setVisibility(View.VISIBLE);
		        	holder.titleView.setText(conversation.title);
	        	}
	            else {
	        	   holder.titleView.setVisibility(View.GONE);
	            }
			}catch (Exception e) {
				// A failure while binding is logged and the row is returned as far as it was
				// filled.
				Logger.logException(e);
			}
		    return convertView;
		}
	}
	
	/**
	 * Ends the fade started in hideProgressAnimated by hiding the progress bar it was given.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;
		
		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Without this the bar would show again once the fade animation ends.
			progressBar.setVisibility(View.GONE); 
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}	
}
