/*
 * Home screen: it waits for the expansion step started in onCreate, then loads the package groups
 * from the shared database and builds one clickable row per group, followed by a fixed set of
 * extra buttons. Until the runnable given to ExpansionManager.start runs, expansionManager stays
 * non-null. While it does, onStart and onStop keep connecting and disconnecting it and the share
 * item stays hidden. The runnable clears the field, fills the screen and rebuilds the menu. Clicks
 * on group rows go through the TaskRunner, while the extra buttons start their activities
 * directly.
 */
package ralvivex.com.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ralvivex.com.AppMode;
import ralvivex.com.R;
import ralvivex.com.data.PackGroup;
import ralvivex.com.data2.DatabaseHelper;
import ralvivex.com.data2.LicenseType;
import ralvivex.com.expansion.ExpansionManager;
import ralvivex.com.task.TaskRunner;

public class MainActivity extends ActionBarActivity {

    /**
     * Created in loadData; each group row click hands its ListActivity launch to it, so it is set
     * by the time any row exists.
     */
    private TaskRunner taskRunner;
    /**
     * Holds the groups from PackGroup.loadAll.
     */
    private List<PackGroup> packageGroups;
    /**
     * Non-null only while the expansion step is pending; onStart, onStop and onPrepareOptionsMenu
     * all test it for null, and the completion runnable sets it to null.
     */
    private ExpansionManager expansionManager;

    /**
     * Must run before populateViews, which iterates packageGroups and whose row clicks use
     * taskRunner; opening the writable database also goes through DatabaseHelper.onOpen.
     */
    private void loadData() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        packageGroups = PackGroup.loadAll(db);

        taskRunner = new TaskRunner(this);
    }

    /**
     * Appends one extra button to container, preceded by a one-pixel-high divider when addDivider
     * is true, so the first button in a list passes false and each later one passes true.
     */
    private void addMoreButton(LayoutInflater inflater,
                               LinearLayout container,
                               boolean addDivider,
                               int iconId,
                               int titleTextId,
                               int descrTextId,
                               View.OnClickListener clickListener) {
        if(addDivider) {
            View divider = new View(this);
            divider.setBackgroundColor(getResources().getColor(R.color.divider));
            container.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        }

        // Inflated without a parent, so the row gets its width and height from the addView call
        // below rather than from its layout attributes.
        View button = inflater.inflate(R.layout.main_more_button, null);
        ((ImageView) button.findViewById(R.id.more_icon)).setImageResource(iconId);
        ((TextView) button.findViewById(R.id.more_title)).setText(titleTextId);
        ((TextView) button.findViewById(R.id.more_descr)).setText(descrTextId);
        button.setOnClickListener(clickListener);
        container.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void populateViews() {
        // The layout is set here rather than in onCreate, so nothing is shown until the expansion
        // step has finished.
        setContentView(R.layout.main_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LayoutInflater inflater = getLayoutInflater();

        LinearLayout container = (LinearLayout) findViewById(R.id.main_list_group_container);
        // Dividers go only between rows: with three groups, rows two and three each get one in
        // front, giving two dividers.
        boolean first = true;
        for(final PackGroup group : packageGroups) {
            if(!first) {
                View divider = new View(this);
                divider.setBackgroundColor(getResources().getColor(R.color.divider));
                container.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }
            else {
                first = false;
            }

            TextView tv = (TextView) inflater.inflate(R.layout.package_group_item, null);
            tv.setText(group.name);
            tv.setTag(group.id);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The launch is handed to taskRunner instead of being started directly; the
                    // extras carry the group id and name under the keys the receiving screen
                    // reads.
                    taskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, ListActivity.class);
                            intent.putExtra("package_group_id", group.id);
                            intent.putExtra("package_name", group.name);
                            startActivity(intent);
                        }
                    });
                }
            });
            container.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout moreButtons = (LinearLayout)findViewById(R.id.main_more_buttons_container);
        // The first extra button gets no divider; this one and the next both open
        // DetailedListActivity and differ only by list_type, which is 1 here and 0 below.
        addMoreButton(inflater, moreButtons, false, R.drawable.ic_favorite, R.string.main_favorite_title, R.string.main_favorite_descr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, DetailedListActivity.class);
                i.putExtra("list_type", 1);
                startActivity(i);
            }
        });
        addMoreButton(inflater, moreButtons, true, R.drawable.search, R.string.main_lookup_title, R.string.main_lookup_descr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, DetailedListActivity.class);
                i.putExtra("list_type", 0);
                startActivity(i);
            }
        });
        addMoreButton(inflater, moreButtons, true, R.drawable.tips, R.string.main_articles_title, R.string.main_articles_descr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, ArticleListActivity.class);
                startActivity(i);
            }
        });
        addMoreButton(inflater, moreButtons, true, R.drawable.favorite, R.string.main_rate_app_title, R.string.main_rate_app_descr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("MainActivity", "Application Id ralvivex.com");
                try
                {
                    // The market scheme opens the store app; if no activity handles it,
                    // ActivityNotFoundException leads to the same listing opened over HTTP.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ralvivex.com")));
                }
                catch (ActivityNotFoundException exception)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ralvivex.com")));
                }
            }
        });

        // The upgrade button is added only when the app runs in STANDARD mode.
        if(AppMode.mode == LicenseType.STANDARD) {
            addMoreButton(inflater, moreButtons, true, R.drawable.ic_launcher_paid, R.string.main_upgrade_title, R.string.main_upgrade_descr, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(MainActivity.this, UpgradeInfoActivity.class);
                    startActivity(i);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Clearing the field first matters: onPrepareOptionsMenu, reached through
        // invalidateOptionsMenu, then shows the share item, and onStart and onStop stop calling
        // the manager.
        expansionManager = ExpansionManager.start(this, new Runnable() {
            @Override
            public void run() {
                expansionManager = null;

                loadData();
                populateViews();

                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The string resource id doubles as the item id, so onOptionsItemSelected and
        // onPrepareOptionsMenu can both find the item by it.
        MenuItem mi = menu.add(0, R.string.btn_share, 0, R.string.btn_share).setIcon(R.drawable.ic_share);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.string.btn_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=ralvivex.com");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.content_share));
                // The chooser offers every app that accepts plain text; the store link is the body
                // and content_share is the subject.
                startActivity(Intent.createChooser(share, getString(R.string.title_share)));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item stays hidden while the expansion step is pending.
        menu.findItem(R.string.btn_share).setVisible(expansionManager == null);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(expansionManager != null) {
            // connect here and disconnect in onStop form a pair, and both are skipped once the
            // field has been cleared.
            expansionManager.connect();
        }
    }

    @Override
    protected void onStop() {
        if(expansionManager != null) {
            expansionManager.disconnect();
        }

        super.onStop();
    }
}
