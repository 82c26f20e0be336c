/*
 * Hosts a five-step story writing wizard in a SteppersView. onCreate finds the views, sets up the
 * toolbar, configures the finish and cancel actions, then builds one step per title resource. Each
 * step pairs the label at index i of mTitleResIdArray with the fragment at index i of mFragments,
 * so the two must stay in the same order and length. Cancelling starts a fresh instance of this
 * activity and finishes the current one, which restarts the wizard from the first step.
 */
package lorsanix.com.readupandroid.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import me.drozdzynski.library.steppers.OnCancelAction;
import me.drozdzynski.library.steppers.OnFinishAction;
import me.drozdzynski.library.steppers.SteppersItem;
import me.drozdzynski.library.steppers.SteppersView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.ui.fragment.WriteStoryCategoryFragment;
import lorsanix.com.readupandroid.ui.fragment.WriteStoryChaptersFragment;
import lorsanix.com.readupandroid.ui.fragment.WriteStoryCoverFragment;
import lorsanix.com.readupandroid.ui.fragment.WriteStoryResumeFragment;
import lorsanix.com.readupandroid.ui.fragment.WriteStoryTitleFragment;

public class WriteStoryActivity extends AppCompatActivity {
    private SteppersView mSteppersView;
    private View mRootView;
    /**
     * Reads the static array, which is set when the class loads, so this is 5 before any instance
     * runs; addSteps needs mFragments to hold at least this many entries.
     */
    private int mStepsCount = mTitleResIdArray.length;
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * The order here sets the step order, and entry i labels the i-th fragment added in addSteps.
     */
    private static int[] mTitleResIdArray = new int[]{R.string.write_story_title_label, R.string.write_story_resume_label,
            R.string.write_story_cover_label, R.string.write_story_category_label, R.string.write_story_chapters_label};

    /**
     * Opens the wizard from any context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, WriteStoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_story);

        getViews();

        initToolbar();
        // configSteppers uses mSteppersView from getViews, and the config is applied before
        // addSteps sets and builds the items.
        configSteppers();
        addSteps();
    }

    private void getViews() {
        mRootView = findViewById(R.id.root_view);
        mSteppersView = (SteppersView) findViewById(R.id.steppers_view);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void configSteppers() {
        SteppersView.Config steppersViewConfig = new SteppersView.Config();
        steppersViewConfig.setOnFinishAction(new OnFinishAction() {
            @Override
            public void onFinish() {
                Snackbar.make(mRootView, "Dev version, finish", Snackbar.LENGTH_SHORT).show();
            }
        });
        steppersViewConfig.setOnCancelAction(new OnCancelAction() {
            @Override
            public void onCancel() {
                // A new instance of this activity replaces the current one, so every step and
                // fragment starts over.
                WriteStoryActivity.this.startActivity(
                        new Intent(
                                WriteStoryActivity.this,
                                WriteStoryActivity.class
                        )
                );
                WriteStoryActivity.this.finish();
            }
        });
        // Gives the steppers view this activity's support fragment manager for showing each step's
        // fragment.
        steppersViewConfig.setFragmentManager(getSupportFragmentManager());

        mSteppersView.setConfig(steppersViewConfig);
    }

    private void addSteps() {
        ArrayList<SteppersItem> steps = new ArrayList<>();

        mFragments.add(WriteStoryTitleFragment.getInstance());
        mFragments.add(WriteStoryResumeFragment.getInstance());
        mFragments.add(WriteStoryCoverFragment.getInstance());
        mFragments.add(WriteStoryCategoryFragment.getInstance());
        mFragments.add(WriteStoryChaptersFragment.getInstance());
        for (int i = 0; i < mStepsCount; i++) {
            SteppersItem steppersItem = new SteppersItem();
            steppersItem.setLabel(getString(mTitleResIdArray[i]));
            // The sub label gives the position out of the total; for example, i = 0 with 5 steps
            // passes 1 and 5 to the format string.
            steppersItem.setSubLabel(getString(R.string.write_story_steps_count, i + 1, mStepsCount));
            steppersItem.setFragment(mFragments.get(i));
            // The positive button is enabled on every step.
            steppersItem.setPositiveButtonEnable(true);

            steps.add(steppersItem);
        }

        mSteppersView.setItems(steps);
        mSteppersView.build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_story, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Starts true so the home case needs no assignment; other items use the superclass result.
        boolean consumed = true;
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
