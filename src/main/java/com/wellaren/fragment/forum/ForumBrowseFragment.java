/*
 * Lists the direct child forums of one forum of a module. It loads them on a background task,
 * shows them as themed cards, and on a tap either opens a new browse list for a category or hands
 * the forum to a ForumTopicFragment. Both changes go through the parent fragment's child fragment
 * manager and onto the back stack, so this fragment must be nested in a parent that holds the
 * browse and topic frames.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.udemy.free.study.courses.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.common.constant.Constants;
import app.common.data.model.Forum;
import app.common.data.model.ForumModule;
import app.common.ui.BackgroundTask;
import app.common.util.DisplayUtils;
import app.common.util.Logger;

/**
 * The child forums of one forum ("ForumId", "-1" for the index) of a module ("ModuleId"). A tap
 * opens a category here again, and any other forum's topics in the topic frame.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private ForumModule module;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The module is looked up by the "ModuleId" argument each time the view is made.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        module = appContext.forumManager.getModule(getArguments().getLong("ModuleId"));
        // The list is built in code, not inflated, so its theme background and padding are set
        // here.
        listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        // the toolbar and the search header lie over the list's top
        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
        // Top padding equals the action bar height plus 54 dp. For example, a bar of 112 px on a
        // density-2 screen gives 112 + 108 = 220 px.
        listView.setPadding(0, TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) + DisplayUtils.dpToPx(getActivity(), 54), 0, 0);
        // With clipping off, rows scroll up under the toolbar instead of stopping below the
        // padding.
        listView.setClipToPadding(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open((Forum) parent.getItemAtPosition(position));
            }
        });
        // A missing "ForumId" argument reaches the task as null.
        new LoadForumsTask().execute(getArguments().getString("ForumId"));
        return listView;
    }

    private void open(Forum forum) {
        // A forum counts as a category if it is flagged as one or if any forum of the module names
        // it as its parent, so a parent that is not flagged still opens as a list.
        boolean isCategory = forum.isCategory;
        for (Forum f : module.forums) {
            isCategory |= forum.id.equals(f.parentId);
        }
        Fragment fragment;
        Bundle arguments = new Bundle();
        // The transaction runs in the parent's child manager, because both frames belong to the
        // parent fragment.
        FragmentTransaction t = getParentFragment().getChildFragmentManager().beginTransaction();
        if (isCategory) {
            fragment = new ForumBrowseFragment();
            arguments.putString("ForumId", forum.id);
            arguments.putLong("ModuleId", module.id);
            // Replaces this list in the browse frame, so Back returns to the level above.
            t.replace(R.id.forum_browse_root_frame, fragment);
        } else {
            fragment = new ForumTopicFragment();
            arguments.putString(ForumTopicFragment.ARG_FORUM_ID, forum.id);
            arguments.putLong(ForumTopicFragment.ARG_MODULE_ID, module.id);
            arguments.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, Constants.DisplayMode.Browse);
            // This list is removed and the topics go to the topic frame; the back stack entry puts
            // both back on Back.
            t.remove(this).replace(R.id.forum_topic_root_frame, fragment);
        }
        fragment.setArguments(arguments);
        t.addToBackStack(null).commit();
    }

    public class LoadForumsTask extends BackgroundTask<String, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(String... forumId) {
            try {
                // Its return value is not used; the children are then taken from module.forums.
                appContext.forumManager.getForum(module.id, forumId[0]);
                List<Forum> children = new ArrayList<Forum>();
                for (Forum forum : module.forums) {
                    // Only direct children are kept: forums whose parentId equals the requested
                    // id, such as "-1" for the top level.
                    if (forum.parentId.equals(forumId[0])) {
                        children.add(forum);
                    }
                }
                return children;
            } catch (Exception ex) {
                Logger.logException(ex);
                // A failure shows as an empty list, not an error.
                return new ArrayList<Forum>();
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            // The fragment may have been removed while the task ran; without this check
            // getActivity() and getResources() below could fail.
            if (!isAdded()) {
                return;
            }
            // Read once per load, so all rows of one list share a theme.
            final boolean dark = appContext.themeManager.isDarkTheme();
            // Resource 0 is passed because getView inflates its own card layout and never uses the
            // adapter's.
            listView.setAdapter(new ArrayAdapter<Forum>(getActivity(), 0, forums) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled view is reused as is; only the title text and colour are set
                    // again.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
                    }
                    TextView title = convertView.findViewById(R.id.title);
                    title.setText(getItem(position).name);
                    title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                    return convertView;
                }
            });
        }
    }
}
