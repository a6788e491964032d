/*
 * Shows the receipt for one payment as a list screen. The id comes from the launching intent, and
 * a PaymentReceiptPresenter loads it into the RecyclerView. The presenter then drives the screen
 * only through the BaseListInterface methods here, switching the list, spinner, swipe refresh and
 * error text. An Upper notification closes the screen and returns its count to the caller, and the
 * home button just finishes it.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.NotificationModel;
import io.meldatix.dieselmobile.presenters.PaymentReceiptPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

/**
 * PaymentReceiptActivity.java
 * <p>
 * view for displaying payment receipt
 */
public class PaymentReceiptActivity extends BaseActivity implements BaseListInterface {
    /**
     * Builds the launch intent; the id is stored under the paymentId key that onCreate reads back.
     */
    public static Intent newInstance(final Context context, int paymentId) {
        Intent intent = new Intent(context, PaymentReceiptActivity.class);
        intent.putExtra("paymentId", paymentId);
        return intent;
    }

    Toolbar toolbar;
    RecyclerView recyclerView;
    TextView errorMessage;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeToRefresh;

    PaymentReceiptPresenter presenter;
    int paymentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_with_toolbar);
        Analytics.openView(this);

        // A missing extra yields 0, which is still passed to the presenter unchanged.
        paymentId = getIntent().getIntExtra("paymentId", 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.payment_history);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshSwipeLayout);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the same id. The presenter is assigned further down, and swipe is
                // disabled first, so a refresh can only arrive once something calls
                // setSwipeToRefreshEnabled(true).
                presenter.getReceipt(paymentId);
            }
        });
        setSwipeToRefreshEnabled(false);
        recyclerView.setBackgroundResource(R.color.list_background_light);

        // Created only after every view is bound, since getReceipt runs immediately and may call
        // back into the methods below.
        presenter = new PaymentReceiptPresenter(this, recyclerView, new LinearLayoutManager(this), this);
        presenter.getReceipt(paymentId);
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the list's space in the layout while hidden; the
        // progress bar and error text follow the same rule.
        recyclerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean enabled) {
        swipeToRefresh.setEnabled(enabled);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override
    public void showErrorMessage(CharSequence text) {
        // hideErrorMessage only hides the view and leaves the old text in place; a new error
        // overwrites it.
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(text);
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReceive(NotificationModel model) {
        if (model.getType() == NotificationModel.Type.Upper) {
            // RESULT_OK with the notification's count goes to whoever started this screen for a
            // result, then the screen closes; all other types fall through to BaseActivity.
            setResult(Activity.RESULT_OK, new Intent().putExtra("count", model.count));
            finish();
        } else {
            super.onReceive(model);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and the item is still passed to the base class to
            // produce the return value.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
