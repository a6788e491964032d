/*
 * Screen that lists warnings under a toolbar with an up arrow; WarningsPresenter loads the data
 * and drives this view through the WarningsInterface methods below, which toggle the progress bar,
 * list, error text and swipe-to-refresh state. onCreate binds the views, then builds the presenter
 * and asks for the first load. A swipe asks the presenter again. Tapping a warning's message
 * checks authorization first, then opens a private-message screen addressed to that warning's
 * moderator.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.WarningAdapter;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.WarningsInterface;
import io.meldatix.dieselmobile.models.WarningModel;
import io.meldatix.dieselmobile.presenters.WarningsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

import java.util.List;

public class WarningsActivity extends AppCompatActivity
    implements WarningsInterface, WarningAdapter.Callback {

  /**
   * Rebuilt by each showWarnings call, so each load replaces the whole list rather than adding to
   * it.
   */
  WarningAdapter adapter;
  TextView errorMessage;
  ProgressBar progressBar;
  RecyclerView recyclerView;
  Toolbar toolbar;
  SwipeRefreshLayout swipeToRefresh;
  WarningsPresenter presenter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_list_with_toolbar);

    Analytics.openView(this);

    //-- Toolbar
    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
    toolbar.setTitle(R.string.warnings);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }

    //-- Views
    errorMessage = findViewById(R.id.errorMessage);
    progressBar = findViewById(R.id.progressBar);
    swipeToRefresh = findViewById(R.id.swipeToRefreshSwipeLayout);
    recyclerView = findViewById(R.id.recyclerView);

    recyclerView.setBackgroundResource(R.color.list_background_dark);

    //-- Swipe to refresh
    swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        presenter.getWarnings();
      }
    });

    // The presenter gets this activity as its view, and receives it a second time, so the
    // presenter must exist before the first getWarnings call.
    presenter = new WarningsPresenter(this, this);
    presenter.getWarnings();
  }

  //-- Interface
  @Override public void setProgressBarVisible(boolean show) {
    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Called by the presenter with a finished list; a new adapter and layout manager replace any
   * earlier ones, and this activity is passed as the item click callback.
   */
  @Override public void showWarnings(List<WarningModel> warnings) {

    adapter = new WarningAdapter(warnings, this);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(layoutManager);
  }

  /**
   * LinkMovementMethod makes links inside the message clickable, so error text that carries links
   * can be tapped.
   */
  @Override public void showErrorMessage(CharSequence message) {
    errorMessage.setVisibility(View.VISIBLE);
    errorMessage.setText(message);
    errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override public void hideErrorMessage() {
    errorMessage.setVisibility(View.GONE);
  }

  @Override public void setRecyclerViewVisible(boolean show) {
    recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override public void setSwipeToRefreshEnabled(boolean enabled) {
    swipeToRefresh.setEnabled(enabled);
  }

  @Override public void setSwipeToRefreshRefreshing(boolean refreshing) {
    swipeToRefresh.setRefreshing(refreshing);
  }

  @Override public void onClick(WarningModel item) {

  }

  /**
   * Opening a private message needs a logged-in user, so LoginActivity.checkAuthorization decides
   * whether the message screen starts at all.
   */
  @Override public void onClickMessage(final WarningModel item) {

    LoginActivity.checkAuthorization(this, new LoginCallback() {
      @Override public void userAuthorized() {
        // ExtendedCommentActivity.RequestCode tags this launch so its result can be told apart
        // from other launches.
        startActivityForResult(
            ExtendedCommentActivity.newPrivateMessageInstance(
                WarningsActivity.this,
                item.moderatorUserName,
                item.moderatorAvatar
            ),
            ExtendedCommentActivity.RequestCode
        );
      }

      @Override public void userNotAuthorized() {

      }
    });
  }

  /**
   * The home id is the up arrow enabled in onCreate; it closes this screen, and every other item
   * goes to the default handling.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
