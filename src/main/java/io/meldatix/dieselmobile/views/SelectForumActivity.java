/*
 * The forum picker: the chosen path (section's forum, then its sub-forums) in one list, the choices
 * for the row tapped in another. Sections come from the main screen's list (or SectionsPresenter),
 * a section's forums from the section, a forum's sub-forums from SelectForumPresenter. "Выбрать"
 * ends the screen with the last chosen forum as the "forum" extra (a SelectForumModel).
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SelectForumActivityAdapter;
import io.meldatix.dieselmobile.adapters.SelectedForumAdapter;
import io.meldatix.dieselmobile.interfaces.SectionsInterface;
import io.meldatix.dieselmobile.interfaces.SelectForumInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;
import io.meldatix.dieselmobile.models.SelectForumModel;
import io.meldatix.dieselmobile.presenters.SectionsPresenter;
import io.meldatix.dieselmobile.presenters.SelectForumPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.StringUtils;

public class SelectForumActivity extends BaseActivity implements SelectForumInterface, SectionsInterface,
        SelectedForumAdapter.Callback, SelectForumActivityAdapter.Callback {

    Toolbar toolbar;
    RecyclerView selectedList;
    RecyclerView recyclerView;
    TextView errorMessage;
    ProgressBar progressBar;

    SelectedForumAdapter selectedAdapter;
    SelectForumActivityAdapter adapter;
    SelectForumPresenter presenter;
    /** The path row that the shown choices replace (-1: the whole path). */
    int position = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_forum);
        Analytics.openView(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.select_forum);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        selectedList = findViewById(R.id.selectedList);
        recyclerView = findViewById(R.id.recyclerView);
        errorMessage = findViewById(R.id.errorMessage);
        progressBar = findViewById(R.id.progressBar);

        selectedAdapter = new SelectedForumAdapter(this);
        selectedList.setLayoutManager(new LinearLayoutManager(this));
        selectedList.setAdapter(selectedAdapter);
        adapter = new SelectForumActivityAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAdapter.getLastItem() != null) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("forum", selectedAdapter.getLastItem()));
                    finish();
                }
            }
        });
        selectSection();
    }

    /** Shows one list of choices: sections, or forums (the adapter lists forums after any sections). */
    private void showChoices(List<SectionModel> sections, List<ForumModel> forums) {
        hideErrorMessage();
        adapter.setSections(sections);
        adapter.setForums(forums);
    }

    private void loadSubForums(int forumId) {
        showChoices(new ArrayList<SectionModel>(), new ArrayList<ForumModel>());
        if (presenter != null) presenter.onDestroy();
        presenter = new SelectForumPresenter(forumId, this, adapter, this);
        presenter.loadPage();
    }

    @Override
    public void selectSection() {
        position = -1;
        if (DataStorage.shared.sections == null) {
            new SectionsPresenter(this, this).getSections();
        } else {
            showSections(DataStorage.shared.sections);
        }
    }

    @Override
    public void selectSubForum() {
        // The placeholder row follows the chosen ones: the new choice is appended after the last.
        position = selectedAdapter.getItemCount() - 2;
        loadSubForums(selectedAdapter.getLastItem().id);
    }

    @Override
    public void onItemSelected(int position, SelectForumModel selectForumModel) {
        if (position == -1) {
            selectSection();
        } else {
            this.position = position;
            loadSubForums(selectForumModel.id);
        }
    }

    @Override
    public void onClick(int index, BaseModel baseModel) {
        if (baseModel instanceof SectionModel) {
            showChoices(new ArrayList<SectionModel>(), ((SectionModel) baseModel).forums);
        } else {
            ForumModel forum = (ForumModel) baseModel;
            SelectForumModel model = new SelectForumModel();
            model.id = forum.id;
            model.title = forum.title;
            model.can_start_new_thread = forum.can_start_new_thread;
            model.has_sub_forum = forum.has_sub_forums;
            selectedAdapter.updateItem(position, model);
            showChoices(new ArrayList<SectionModel>(), new ArrayList<ForumModel>());
        }
    }

    @Override
    public void showSections(List<SectionModel> sections) {
        showChoices(sections, new ArrayList<ForumModel>());
    }

    @Override
    public void canRefresh(String message) {
        showErrorMessage(StringUtils.clickSpannable(this, message + "\n\n" + getString(R.string.refresh),
                getString(R.string.refresh), new SimpleCallback() {
                    @Override
                    public void onCall() {
                        hideErrorMessage();
                        presenter.loadPage();
                    }
                }));
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(CharSequence message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean enabled) {
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
    }

    @Override
    public void itemsCountChanged(int count) {
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
