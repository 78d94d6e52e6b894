/*
 * Carries one director input (a legend project model) and a Messenger reply flag through a chain
 * of activities. onCreate takes both from saved state or from the launching intent, then
 * initSXLegendModel supplies a default model and applies the stored aspect ratio.
 * onSaveInstanceState writes them back under the same keys, and startNextActivity forwards them to
 * the next activity. In the reply flow, activities are started for a result, and onActivityResult
 * hands an OK result back to Messenger.
 */
package com.elmeno.legend.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.elmeno.legend.helpers.ExportPreferencesHelper;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import timber.log.Timber;
import com.meltatia.androidbridge.models.SXDirectorInput;
import com.meltatia.androidbridge.models.SXLegendProject;

/**
 * This activity handle the Director Input and send it through other activities.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected static final String EXTRA_DIRECTOR_INPUT = "com.elmeno.legend.extras.DIRECTOR_INPUT";
    protected static final String EXTRA_IS_FB_REPLY_FLOW = "com.facebook.orca.extra.IS_REPLY";
    protected static final String EXTRA_FB_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    protected static final int REQUEST_CODE_BACK_TO_FB_MESSENGER = 10;
    protected static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1273;

    protected static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    protected static final Interpolator DECCELERATE_INTERPOLATOR = new DecelerateInterpolator();
    protected static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    
    protected ExportPreferencesHelper exportPrefHelper;
    protected SXDirectorInput<SXLegendProject> sxDirectorInput;
    protected boolean isFBMessengerReplyFlow;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before initSXLegendModel runs, because that method reads the aspect
        // ratio from this helper.
        exportPrefHelper = new ExportPreferencesHelper(this);

        if (savedInstanceState != null) {
            // Restore director input from saved instance state
            Timber.d("Load saved app data");
            // Can be null if nothing was saved under this key; initSXLegendModel then builds a
            // fresh model.
            sxDirectorInput = savedInstanceState.getParcelable(EXTRA_DIRECTOR_INPUT);
            isFBMessengerReplyFlow = savedInstanceState.getBoolean(EXTRA_IS_FB_REPLY_FLOW);

        } else {
            // Create director input from intent
            Intent intent = getIntent();
            sxDirectorInput = intent.getParcelableExtra(EXTRA_DIRECTOR_INPUT);
            // Defaults to false when the intent lacks the extra, so a plain launch is never
            // treated as a Messenger reply.
            isFBMessengerReplyFlow = intent.getBooleanExtra(EXTRA_IS_FB_REPLY_FLOW, false);
        }
        initSXLegendModel();
    }

    private void initSXLegendModel() {
        // Null when neither the saved state nor the intent held a model, as in the first activity
        // of a chain.
        if (sxDirectorInput == null) {
            sxDirectorInput = new SXDirectorInput<>(SXLegendProject.class);
        }
        // Runs on every creation, including restores, so the stored preference overwrites any
        // aspect ratio carried in the intent or the saved bundle.
        sxDirectorInput.parameters.aspect_ratio = exportPrefHelper.getAspectRatio();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save SXLegendDirectorInput
        outState.putParcelable(EXTRA_DIRECTOR_INPUT, sxDirectorInput);
        outState.putBoolean(EXTRA_IS_FB_REPLY_FLOW, isFBMessengerReplyFlow);
        // Both entries are put before calling super, under the keys onCreate reads when it
        // restores.
        super.onSaveInstanceState(outState);
    }

    /**
     * Start a new activity specified with given class
     *
     * @param activity
     * @param activityclass
     */
    public void startNextActivity(Activity activity, Class<?> activityclass) {
        Intent intent = new Intent(activity, activityclass);
        intent.putExtra(EXTRA_DIRECTOR_INPUT, sxDirectorInput);
        intent.putExtra(EXTRA_IS_FB_REPLY_FLOW, isFBMessengerReplyFlow);
        if (isFBMessengerReplyFlow) {
            // The result returns to the given activity, not to this one. If that activity is a
            // BaseActivity, its onActivityResult checks this request code.
            activity.startActivityForResult(intent, REQUEST_CODE_BACK_TO_FB_MESSENGER);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Handle case when user want to get back to FB Messenger app and send a reply message
     *
     * @param requestCode code
     * @param resultCode result
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result that is not OK, is ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_BACK_TO_FB_MESSENGER) {
            Timber.d("onActivityResult called with REQUEST_CODE_BACK_TO_FB_MESSENGER");
            // Builds the share parameters from the URI and MIME type of the returned intent, so an
            // OK result needs a non-null data intent.
            MessengerUtils.finishShareToMessenger(this, ShareToMessengerParams.newBuilder(data.getData(), data.getType()).build());
            // Passing zero for both animations suppresses the transition while control goes back
            // to Messenger.
            this.overridePendingTransition(0, 0);
        }
    }
}
