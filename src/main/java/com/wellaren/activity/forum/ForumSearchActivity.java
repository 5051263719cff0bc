/*
 * Shows forum search results. It takes the query and module id from its intent, titles the screen
 * with the query and, on first creation only, adds a ForumTopicFragment in search mode to its
 * container. The fragment reports a chosen topic back through onTopicSelected, and the toolbar's
 * up arrow closes the screen.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.udemy.free.study.courses.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.common.constant.Constants;

/**
 * The topics that match "ARG_SEARCH_QUERY" in the module "ARG_MODULE_ID".
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The query doubles as the screen title and as the fragment's search argument.
        String query = getIntent().getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY);
        setTitle(query);
        // After recreation the fragment manager restores the earlier fragment, so adding another
        // here would stack two result lists.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // A missing module extra is passed on as 0.
            arguments.putLong(ForumTopicFragment.ARG_MODULE_ID, getIntent().getLongExtra(ForumTopicFragment.ARG_MODULE_ID, 0));
            arguments.putString(ForumTopicFragment.ARG_SEARCH_QUERY, query);
            arguments.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, Constants.DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; it just ends this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Only the module id is passed on; the forum and topic ids are not used here.
        MainActivity.openSelectedTopic(this, moduleId);
    }
}
