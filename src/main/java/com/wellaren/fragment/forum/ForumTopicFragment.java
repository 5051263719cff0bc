/*
 * Shows one page-by-page list of forum topics, and sometimes forum rows, for a single forum
 * module, in the display mode given by its arguments, such as browsing one forum, subscribed,
 * unread, participated, timeline, started-by, replied-by or search results. LoadTopicsTask pulls
 * each page from appContext.forumManager in the background and turns the topics into ForumListItem
 * rows for TopicAdapter. Scrolling to the end starts the next page, while refresh, pull-to-refresh
 * and a successful new-topic result clear the adapter and restart from page 0. The fields page,
 * hasMore, loading, loadTask and adapter are shared by the lifecycle callbacks and both background
 * tasks, and they carry the paging state between them. Context-menu actions share a topic or
 * toggle its subscription through ToggleSubscribeTask, and scroll gestures show or hide the
 * floating button and the host toolbar.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.udemy.free.study.courses.R;

import app.common.constant.Constants;
import app.common.data.model.Forum;
import app.common.data.model.ForumListItem;
import app.common.data.model.ForumModule;
import app.common.data.model.ForumTopic;
import app.common.forum.ForumApi;
import app.common.ui.BackgroundTask;
import app.common.ui.ColorHelper;
import app.common.ui.MenuTintHelper;
import app.common.util.ColorUtils;
import app.common.util.DateUtils;
import app.common.util.DisplayUtils;
import app.common.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    private ApplicationContext appContext;
    private MainActivity mainActivity;
    /**
     * Bound to the thread that creates the fragment. onRefresh uses it to stop the swipe spinner
     * after a fixed delay.
     */
    private final Handler handler = new Handler();
    private SearchView searchView;
    /**
     * Either 0 or 1. It is 1 when a spacer header view has been added, and list positions must
     * then be reduced by it before they index the adapter.
     */
    private int headerCount;
    private View headerView;
    private MenuItem searchItem = null;

    // UI References
    private TopicAdapter adapter;
    /**
     * Shown in place of the list when a load brings back no rows or fails with nothing already
     * loaded.
     */
    private TextView emptyView;
    private ObservableListView listView;
    private FloatingActionButton floatingButton;

    // Data
    private long moduleId;
    private ForumModule module;
    private String userName;
    private String userId;
    private String forumId;
    private String searchQuery;

    private MultiSwipeRefreshLayout swipeRefreshLayout;

    // Action
    private boolean hasMore = true;
    /**
     * True from LoadTopicsTask.onPreExecute until a successful onPostExecute. While it is set,
     * onScroll will not start another page.
     */
    private boolean loading = false;
    private View footerView;
    /**
     * Holds the most recent load. A status other than FINISHED tells refresh and scroll handlers
     * that a load is still running.
     */
    private LoadTopicsTask loadTask;
    /**
     * Index of the last page loaded. -1 means nothing has been loaded yet, so the next load asks
     * for page + 1 = 0. Every reload resets it to -1.
     */
    private int page = -1;
    /**
     * Rows requested per page. A page that comes back with fewer rows than this ends paging.
     */
    private int pageSize = 20;
    private Constants.DisplayMode displayMode;

    /**
     * Set in onCreateOptionsMenu to true only in Browse mode. It gates the button's visibility in
     * onActivityCreated and its show and hide animations while scrolling.
     */
    private boolean fabVisible = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 when the attribute has
     * no value. The TypedArray is recycled before returning because it is a pooled resource.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Maps an adapter-view position to its on-screen child. It returns null when the row is
     * scrolled out of view. For example, with the first visible position at 10, position 12 is
     * child index 2, because ListView only holds children for visible rows.
     */
    private View getChildViewAt(int position) {
        View view = null;
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                final int childIndex = position - listView.getFirstVisiblePosition();
                view = listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return view;
    }

    /**
     * Fades the progress bar out instead of hiding it at once. HideProgressListener sets it to
     * GONE only when the animation ends, so the bar stays visible during the fade. Nothing happens
     * if the fragment has no view.
     */
    private void hideProgressBar() {
        try {
            if (this.getView() != null) {
                final ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation a = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                a.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(a);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Picks the screen for a forum. Forums that are categories, or that are the parent of any
     * forum in the module, open a ForumBrowseFragment in the browse frame. Other forums, and the
     * case where the current forum id is passed back in, open a new ForumTopicFragment in Browse
     * mode in the topic frame. Both go on the back stack under their class name.
     */
    public void openForumFragment(Long moduleId, String forumId, String currForumId) {
        try {
            Bundle arguments = null;
            Fragment fragment = null;
            ForumModule module = appContext.forumManager.getModule(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            boolean isCategory = false;
            // An id the manager does not know opens nothing.
            if (forum == null) {
                return;
            }
            if (forum.isCategory) {
                isCategory = true;
            } else {
                // a forum that is the parent of other forums is browsed like a category
                for (Forum f : module.forums) {
                    if (f.parentId.equals(forumId)) {
                        isCategory = true;
                        break;
                    }
                }
            }

            if (!isCategory || currForumId == forumId) {
                fragment = new ForumTopicFragment();
                arguments = new Bundle();
                arguments.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
                arguments.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
                // Browse mode is what makes onCreateOptionsMenu show the new-topic action and the
                // floating button, and what makes the load fetch pinned and announced topics.
                arguments.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE,
                        Constants.DisplayMode.Browse);
            } else {
                fragment = new ForumBrowseFragment();
                arguments = new Bundle();
                arguments.putString("ForumId", forumId);
                arguments.putLong("ModuleId", moduleId);
            }

            fragment.setArguments(arguments);

            // The transaction runs on the parent fragment's child manager, so this fragment must
            // be nested inside another fragment. commitAllowingStateLoss lets the commit go ahead
            // even after the activity has saved its state.
            FragmentTransaction t = getParentFragment().getChildFragmentManager().beginTransaction();
            if (!isCategory || currForumId == forumId) {
                t.replace(R.id.forum_topic_root_frame, fragment, ForumTopicFragment.class.getSimpleName());
                t.addToBackStack(ForumTopicFragment.class.getSimpleName());
            } else {
                t.replace(R.id.forum_browse_root_frame, fragment, ForumBrowseFragment.class.getSimpleName());
                t.addToBackStack(ForumBrowseFragment.class.getSimpleName());
            }

            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            t.commitAllowingStateLoss();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * The position given here is already adjusted for the header. Passing "-1" as the current
     * forum id means a category forum always opens the browse screen.
     */
    private void openForumAt(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForumFragment(this.moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Only topic rows are opened. The item is stored in the shared forumState before the host
     * activity's callback runs, so the host can read the selected row from there.
     */
    private void openTopicAt(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumListItem.ItemType.Topic)
                return;
            appContext.forumState.selectedItem = item;
            listener.onTopicSelected(this.moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Connects the toolbar SearchView to the hosting activity's searchable configuration and
     * routes submit and close back to this fragment. It is called from onCreateOptionsMenu only
     * when the host is MainActivity.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // When the system search service is not available, the view keeps its hint and
            // listeners but gets no SearchableInfo.
            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Takes the raw list position from the context menu. The header is subtracted before the
     * adapter lookup, so with one header, list position 3 shares adapter item 2. The send intent
     * carries the title as subject and "title, blank line, topic URL" as the body, and the user
     * picks the target app from a chooser.
     */
    private void shareTopic(int position) {
        try {
            int adjustedPosition = position - headerCount;
            ForumListItem item = adapter.getItem(adjustedPosition);
            if (item == null)
                return;
            if (item.type != ForumListItem.ItemType.Topic)
                return;
            String linkUrl = ForumApi.getTopicUrl(module, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + linkUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error er) {
            Logger.logError(er);
        }
    }

    /**
     * Assigned in onAttach from the host activity. openTopicAt reports topic taps through it.
     */
    public OnTopicSelectedListener listener;

    // Container Activity must implement this interface
    public interface OnTopicSelectedListener {
        /**
         * Receives the module, forum and topic ids of the tapped topic row.
         */
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Unlike hideProgressBar there is no animation and no null check on the view; any failure is
     * only logged.
     */
    private void showProgressBar() {
        try {
            final ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Updates the subscribe icon of the visible row at once, before the server call. The raw
     * position finds the child view because list children include the header, and the adjusted
     * position picks the adapter item. ToggleSubscribeTask then flips the item's flag and undoes
     * both if the request fails.
     */
    private void toggleSubscribe(int position) {
        try {
            int adjustedPosition = position - headerCount;
            if (adapter.getItem(adjustedPosition).isSubscribed) {
                ImageView subscribe_icon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribe_icon.setVisibility(View.GONE);
            } else {
                ImageView subscribe_icon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribe_icon.setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(adjustedPosition).execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error er) {
            Logger.logError(er);
        }
    }

    /**
     * Runs once the view exists. It reads the arguments, wires up the list, header, footer,
     * floating button and click and scroll handlers, and then either reuses this instance's
     * finished load or starts the first one. The whole setup is wrapped so that any failure is
     * logged instead of crashing the host.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Get Argument
            final Bundle args = getArguments();
            // Argument keys that are absent give the Bundle defaults: 0 for the module id and null
            // for the strings and the display mode.
            this.moduleId = args.getLong(ARG_MODULE_ID);
            this.userName = args.getString(ARG_USER_NAME);
            this.userId = args.getString(ARG_USER_ID);
            this.searchQuery = args.getString(ARG_SEARCH_QUERY);
            // The current module is set in the module manager before this fragment's module is
            // looked up from the forum manager.
            appContext.moduleManager.setCurrentModule(moduleId);
            this.module = appContext.forumManager.getModule(moduleId);
            this.displayMode = (Constants.DisplayMode) args.getSerializable(ARG_DISPLAY_MODE);
            if (args.containsKey(ARG_FORUM_ID))
                this.forumId = args.getString(ARG_FORUM_ID);

            // Load References
            final View view = getView();
            this.emptyView = view.findViewById(R.id.empty);
            this.listView = view.findViewById(R.id.list);

            // check for forum_search_activity
            headerCount = 0;
            // A transparent spacer header keeps the first row clear of the overlaid action bar.
            // Its height is the action bar height plus 4 dp, or plus 54 dp under MainActivity
            // where extraHeight is 50. It is clickable, so taps on it do not reach the item click
            // listener.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int extraHeight = 0;
                if (getActivity() instanceof MainActivity)
                    extraHeight = 50;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, extraHeight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            listView.setScrollViewCallbacks(this);

            floatingButton = view.findViewById(R.id.float_action_button);
            try {
                // The button colours come from theme metadata. A colour string that
                // Color.parseColor cannot read is only logged and leaves the button's default
                // colours.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getMetadata().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getMetadata().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // fabVisible keeps its value on this instance, so a rebuilt view restores the button
            // state without animation.
            if (fabVisible) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            // Guests are sent to sign-in first. Signed-in users open the new-topic screen with
            // request code 4, which onActivityResult checks to reload the list.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!module.isSignedIn()) {
                        Intent i = new Intent(appContext, ForumSignInActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(i);
                    } else {
                        Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        i.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(i, 4);
                    }
                }
            });

            // Both views stay hidden until the first load decides whether there are rows to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // The position here counts the header, so it is reduced by headerCount before the
            // adapter lookup in openForumAt and openTopicAt. Forum rows open a forum; every other
            // row type goes to openTopicAt, which ignores anything that is not a topic.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });

            // OnScrollListener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A new page starts only when the last row is on screen, more pages are
                    // expected and no load is running. For example, if the first visible item is
                    // 15, 7 items are visible and there are 22 in total, then 15 + 7 == 22 and the
                    // load starts. The totals include the header and footer.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // The previous task must be FINISHED, so one page cannot be requested
                        // twice at once. Because of this, a task that was never created stops
                        // paging from starting here.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // Footer View: not selectable, so a tap on it opens nothing
            if (this.hasMore) {
                // The footer is added as not selectable. It stays until a short page sets hasMore
                // to false.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // if instance exist, then find current instance and assign to that
            if (this.loadTask != null) {
                // A load that ran on this instance before the view was rebuilt leaves its adapter
                // in the field. That adapter is attached to the new list view and the list or the
                // empty view is shown according to its row count. A load that is still running
                // attaches the adapter itself when it ends, because onPostExecute sets it on a
                // list view that has none.
                if (this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            listView.setAdapter(this.adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(this.adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(this.adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // if instance not exist, then create new instance
                this.loadTask = new LoadTopicsTask();
                // A first visit always starts at page 0, because page is still -1.
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Request code 4 is the new-topic screen started from the floating button or the menu, and
     * result code 1 from it triggers a full reload from page 0. Any other result leaves the list
     * as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == 1) {
            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    /**
     * The host activity must implement OnTopicSelectedListener. A cast failure is thrown again
     * with a message naming the activity, so a wrong host fails as soon as it attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The getUserVisibleHint check stops a fragment that is not visible from handling a menu item
     * that belongs to a sibling fragment's list. The menu info position counts the header, and the
     * helpers subtract it themselves.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (this.getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    /**
     * Runs before onActivityCreated, so appContext and mainActivity are ready for the rest of the
     * lifecycle. mainActivity stays null under any other host, which turns off the toolbar
     * handling in the scroll callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            this.mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Sets the title of the long-pressed row as the menu header. The subscribe action is hidden
     * for guests, because subscribing needs a signed-in user.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final ForumListItem item = this.adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            final MenuItem menuSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!this.module.isSignedIn()) {
                menuSubscribe.setVisible(false);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * The menu's items depend on the display mode, the sign-in state and the host. fabVisible is
     * also fixed here, so the floating button follows the same rule as the new-topic menu item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchItem = menu.findItem(R.id.menu_search);
            if (appContext.layoutSettings.getSearchStyle() == 1) {
                searchItem.setVisible(true);
            }
            // This branch sets the search item's final visibility in every case. The item is
            // hidden for guests when guest search is off, and otherwise shown only under
            // MainActivity, where its SearchView is also set up.
            if (!this.module.isSignedIn() && !this.module.isGuestSearchEnabled()) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchItem.getActionView();
                    setupSearchView();
                    searchItem.setVisible(true);
                } else {
                    searchItem.setVisible(false);
                }
            }

            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newItem = menu.findItem(R.id.menu_new_thread);
            newItem.setVisible(this.displayMode == Constants.DisplayMode.Browse);
            fabVisible = this.displayMode == Constants.DisplayMode.Browse;
            if (fabVisible) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // Icons are tinted white when white is the contrasting colour for the action bar
            // background, and grey otherwise, so they stay readable on both light and dark bars.
            if (ColorUtils.getContrastColor(appContext.themeManager.getMetadata().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tint(appContext, refreshItem, R.color.white);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tint(appContext, newItem, R.color.white);
                searchItem.setIcon(R.drawable.magnify);
                MenuTintHelper.tint(appContext, searchItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tint(appContext, refreshItem, R.color.grey600);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tint(appContext, newItem, R.color.grey600);
                searchItem.setIcon(R.drawable.magnify);
                MenuTintHelper.tint(appContext, searchItem, R.color.grey600);
            }

            // The subscribe toggle only makes sense for a single row, so it is offered through the
            // context menu and never in the options menu.
            final MenuItem menuSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuSubscribe.setVisible(false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; the container adds it later.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * New thread follows the same sign-in-or-compose rule as the floating button. Refresh is
     * ignored while a load is running. Otherwise it clears the adapter, hides both views, resets
     * page to -1 and starts a fresh load from page 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_new_thread) {
            if (!this.module.isSignedIn()) {
                Intent i = new Intent(appContext, ForumSignInActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(i);
            } else {
                Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                i.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(i, 4);
            }

        } else if (itemId == R.id.menu_refresh) {
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
                    return super.onOptionsItemSelected(item);
                }
            }

            // In Subscribed mode the manager's list of subscribed topics is cleared before
            // reloading.
            if (this.displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The refresh item is enabled again each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; only a submitted query
     * starts a search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * A submitted query opens ForumSearchActivity for this module. The expanded action view is
     * then collapsed so the toolbar goes back to normal. Returning true marks the submit as
     * handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(i);

        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        return true;
    }

    /**
     * The spinner is stopped 1000 ms after the gesture whether or not a load starts. Because the
     * timer is posted before the busy check, a refresh that is ignored still ends its spinner.
     * Otherwise it works like the refresh menu item.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask != null) {
            if (loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
                return;
            }
        }

        if (this.displayMode == Constants.DisplayMode.Subscribed) {
            appContext.forumManager.clearSubscribedTopics(moduleId);
        }

        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        page = -1;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * Each resume records a screen view and wires the activity's search header, if it has one, to
     * expand the toolbar search item. The header is shown only when the layout search style is 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(Constants.Screen.FeedArticleView);

        TextView search_header = getActivity().findViewById(R.id.app_bar_search);
        if (search_header != null) {
            search_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchItem.expandActionView();
                }
            });
            if (appContext.layoutSettings.getSearchStyle() == 2) {
                search_header.setVisibility(View.VISIBLE);
            } else {
                search_header.setVisibility(View.GONE);
            }
        }


        setMenuVisibility(true);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * An UP scroll hides the floating button and, under MainActivity, the toolbar and its overlay.
     * A DOWN scroll brings them back. The isHidden and isToolbarVisible checks make sure each
     * animation runs only on a change of state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.overlayManager.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.overlayManager.show();
                }
            }
        }
    }

    /**
     * Sets up pull-to-refresh before onActivityCreated looks up the list. The spinner is moved
     * down by the action bar height plus 50 dp, plus the start and end margins, so it appears
     * below the overlaid toolbar and the header.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int spin_offset = getActionBarHeight() + DisplayUtils.dpToPx(this.getContext(), 50);
        swipeRefreshLayout.setProgressViewOffset(false, spin_offset + startMargin, spin_offset + endMargin);

        // add swipeable child
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * One holder type serves both row layouts. Topic rows fill the topic fields, and forum rows
     * use only icon and title. getViewTypeCount keeps the two layouts in separate recycle pools,
     * so a recycled view's tag always matches its row type.
     */
    public class ViewHolder {
        TextView topicTitle;
        TextView replyNum;
        ImageView replyIcon;
        ImageView breaker;
        TextView likeNum;
        ImageView likeIcon;
        ImageView breaker3;
        TextView viewNum;
        ImageView viewIcon;
        ImageView breaker2;
        TextView topicAuthor;
        ImageView subscribeIcon;
        TextView topicTime;
        SimpleDraweeView userIcon;
        ImageView stickyIcon;
        ImageView announcementIcon;
        ImageView closeIcon;
        RelativeLayout forumTitleLayout;
        TextView forumTitle;
        TextView shortContent;

        // utk folder
        ImageView icon;
        TextView title;
    }

    /**
     * Loads the next page on a background thread. It stores the results in its own fields and
     * reads them back on the main thread in onPostExecute. success and errorMessage are only set
     * by modes that return a ForumApi.Result, while the Boolean result is false only when the
     * background work threw an exception.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        List<ForumTopic> topics;
        List<ForumTopic> pinnedTopics;
        List<ForumTopic> announcedTopics;
        List<Forum> forums;
        String errorMessage;
        boolean success = true;

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page is read once, so the page requested is fixed for this task even if page
                // changes while it runs.
                int pageToLoad = page + 1;

                // The module's config and user info are loaded when missing. The manager's refresh
                // is started only if it is not already refreshing, so concurrent loads do not run
                // it twice.
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (module.userInfo == null) {
                    if (!appContext.forumManager.isRefreshing()) {
                        appContext.forumManager.refresh(appContext.syncStore.getUserEpoch(module), appContext.syncStore.getTopicEpoch(module));
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }

                // Browse mode also fetches sticky ("TOP") and announcement ("ANN") topics for the
                // first page only, so later pages do not repeat them.
                if (displayMode == Constants.DisplayMode.Browse) {
                    if (pageToLoad == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageToLoad, pageSize, "TOP");
                        announcedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageToLoad, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageToLoad, pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageToLoad, pageSize);
                    // In Subscribed mode the first page also syncs and fetches the subscribed
                    // forums, which appear as forum rows above the topics.
                    if (pageToLoad == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Constants.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageToLoad, pageSize, userName, userId);
                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageToLoad, pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageToLoad, pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // Started-by and replied-by return everything in one request, without page
                    // arguments. hasMore is turned off, so scrolling never asks for a second page.
                    ForumApi.Result<List<ForumTopic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumApi.Result<List<ForumTopic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageToLoad, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                return false;
            }
            return true;
        }

        /**
         * Does nothing once the fragment is detached, because the views and resources it touches
         * belong to a fragment that is no longer added.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                if (!isAdded()) {
                    return;
                }

                // A failed ForumApi.Result shows the server message if there is one. Rows that are
                // already loaded stay visible; the empty view appears only when there are none.
                // page is not advanced, so the next load asks for the same page again.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // With neither topics nor forums there is nothing to add, and page stays where
                    // it was.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }

                    // page is advanced only after a successful result with data, so page 0 is the
                    // first page actually shown. For example, -1 becomes 0 on the first load and 0
                    // becomes 1 on the next.
                    page++;
                    if (page == 0) {
                        // Each pinned and announced topic is inserted at index 0 in turn, which
                        // reverses each list and puts announcements above pinned topics. Pinned
                        // [A, B] and announced [X, Y] give [Y, X, B, A, ...regular topics].
                        // Deleted ones are skipped.
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for (ForumTopic p : pinnedTopics) {
                                if (p.isDeleted) {
                                    continue;
                                }
                                p.isSticky = true;
                                topics.add(0, p);
                            }
                        }
                        if (announcedTopics != null && announcedTopics.size() > 0) {
                            for (ForumTopic p : announcedTopics) {
                                if (p.isDeleted) {
                                    continue;
                                }
                                p.isAnnouncement = true;
                                topics.add(0, p);
                            }
                        }
                    }

                    // Forum rows go first and topic rows after them, in the order built above.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();
                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.isUnread = forum.hasNewPosts;
                            items.add(item);
                        }
                    }

                    // Each ForumTopic field is copied into a flat ForumListItem, which is the only
                    // type the adapter and the context-menu handlers read.
                    for (ForumTopic topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isUnread = topic.isUnread;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorLoginName = topic.authorLoginName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canSubscribe = topic.canSubscribe;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canDelete = topic.canDelete;
                        item.canMove = topic.canMove;
                        item.canRename = topic.canRename;
                        item.canApprove = topic.canApprove;
                        items.add(item);
                    }

                    // The adapter is built once, with a dark or light row layout chosen from the
                    // current theme. Later pages are appended with addAll. The adapter is set
                    // again on a list view that has none, such as one rebuilt after the view was
                    // recreated.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page ends paging. With pageSize 20, a page of 13 topics sets hasMore
                    // to false. On page 0 the count includes the inserted pinned and announced
                    // topics.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // The loading footer is removed once no further page is expected. A reload
                    // from page 0 adds it back.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // Visibility follows the adapter's total row count, not this page's, so an
                    // empty later page keeps the earlier rows on screen.
                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // After a first page, including a reload, the list scrolls to the first row
                    // below the spacer header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    // Clearing loading here is what allows onScroll to start the next page.
                    loading = false;
                    hideProgressBar();
                } else {
                    // A false result means the background work threw; a generic error is shown and
                    // the list is hidden.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideProgressBar();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        /**
         * Runs on the main thread before the background work. It marks the load as running and
         * shows the full progress bar only when there are no rows yet, so later pages rely on the
         * footer alone.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            // A reload from page 0 expects further pages again, so the loading footer comes back.
            if (page == -1 && listView.getFooterViewsCount() == 0) {
                // hasMore is set back to true here, because a finished paging run may have turned
                // it off.
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Adapts ForumListItem rows to two layouts: forum rows, styled by theme, and topic cards,
     * whose layout is fixed when the adapter is built. Each view is bound from a ViewHolder kept
     * in the view's tag, so recycled views skip repeated findViewById calls.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {
        private ApplicationContext appContext;
        private LayoutInflater inflater;
        private int layoutResId;

        /**
         * layoutResId is the topic card layout chosen by LoadTopicsTask from the theme, and
         * getView inflates it for topic rows.
         */
        public TopicAdapter(Context context, int resource, List<ForumListItem> objects, int layoutResId) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            final ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Forum rows use a layout chosen from the theme each time one is inflated; topic rows
            // use layoutResId.
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    // If holder not exist then locate all view from UI file.
                    if (convertView == null) {
                        // inflate UI from XML file
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.icon = convertView.findViewById(R.id.icon);
                        holder.title = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        // view already defined, retrieve view holder
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumListItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);
                    // A forum row is dimmed to the footer colour only when the module supports
                    // unread state, the user is signed in and the forum has no new posts.
                    // Otherwise it gets the normal title colour. The title and the icon always
                    // share the same colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.isUnreadSupported() && module.isSignedIn() && !item.isUnread) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.isUnreadSupported() && module.isSignedIn() && !item.isUnread) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                try {
                    ViewHolder holder;
                    // If holder not exist then locate all view from UI file.
                    if (convertView == null) {
                        // inflate UI from XML file
                        convertView = inflater.inflate(layoutResId, null, false);

                        // get all UI view
                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);
                        holder.replyNum = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeNum = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewNum = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        // view already defined, retrieve view holder
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumListItem item = adapter.getItem(position);

                    // Topic titles follow the same dimming rule as forum rows: read topics are
                    // dimmed only when unread tracking is supported and the user is signed in.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.isUnreadSupported() && module.isSignedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.isUnreadSupported() && module.isSignedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared explicitly with bit operations
                    // because a recycled view keeps the flags of the row it showed before. Other
                    // paint flags are left unchanged.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author is the first non-null of name, display name and login name. If
                    // all three are null the field is cleared, so no text is left over from a
                    // recycled row.
                    String author = item.authorName;
                    if (author == null)
                        author = item.authorDisplayName;
                    if (author == null)
                        author = item.authorLoginName;

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // view number
                    if (item.viewCount > 0) {
                        // Each counter and its icon are shown only for counts above zero. Zero or
                        // negative counts hide both, which the separator logic below relies on.
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    // reply number
                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // like
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // date time
                    Date dateTime = item.lastReplyTime != null ? item.lastReplyTime : item.postTime;

                    // display post time info
                    if (dateTime != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        // The last reply time is preferred over the post time. A time on the same
                        // calendar day as now, in the default time zone, is shown as a clock time;
                        // any other day is shown as a date. With no time at all the field stays
                        // visible but empty.
                        if (DateUtils.isSameDay(dateTime, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, dateTime, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, dateTime, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    //reply excerpt
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        // An empty or null excerpt hides the line so the card closes up.
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // user icon
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        // A non-empty avatar URL is loaded by the drawee view. Otherwise a
                        // theme-matched default avatar is set so a recycled row does not keep
                        // another user's picture.
                        Uri u = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(u);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    // Counts how many of replies, views and time are visible, to decide which
                    // separators to show. With all three visible both separators show. With two,
                    // breaker shows only for replies and views without a time; any other pair
                    // shows breaker2. For example, 5 replies, 0 views and a time give i = 2, so
                    // breaker is hidden and breaker2 is shown.
                    int i = 0;

                    if (holder.replyNum.getVisibility() == View.VISIBLE)
                        i++;
                    if (holder.viewNum.getVisibility() == View.VISIBLE)
                        i++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        i++;

                    if (i == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (i == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the item's flag, which ToggleSubscribeTask flips and, on
                    // failure, flips back before notifyDataSetChanged redraws the row.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Hides the progress bar when the fade-out animation ends, so the bar stays visible while it
     * fades.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Subscribes to or unsubscribes from the topic at an adapter position that is already adjusted
     * for the header. The item's flag is flipped before the request, so the list shows the new
     * state straight away, and onPostExecute restores it if the request fails.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
        private int position;
        private ForumListItem item;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        /**
         * The progress bar is shown before the item is looked up. Cancellation is requested for a
         * missing row or a row that is not a topic.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            try {
                this.item = adapter.getItem(this.position);
                if (this.item == null) {
                    cancel(false);
                } else {
                    if (this.item.type != ForumListItem.ItemType.Topic) {
                        cancel(false);
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        /**
         * The current flag decides the direction: a subscribed topic is unsubscribed and the flag
         * cleared, otherwise it is subscribed and the flag set. An exception returns null, which
         * onPostExecute treats as a failure.
         */
        @Override
        public ForumApi.ActionResult doInBackground(Void... params) {
            try {
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult result) {
            // The progress bar is hidden first, whatever the result.
            hideProgressBar();
            // A null result means the request threw. Both null and unsuccessful results put the
            // flag and the row's icon back and, while the fragment is attached, show a toast,
            // preferring the server's message.
            if (result == null || !result.success) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (!isAdded()) {
                    return;
                }
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Keys of the arguments bundle read in onActivityCreated and written by openForumFragment. The
     * same literal strings are used as intent extras when starting the sign-in, new-topic and
     * search screens.
     */
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_USER_NAME = "ARG_USER_NAME";
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_FORUM_ID = "ARG_FORUM_ID";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
}
