/*
 * Shows a list of four articles and opens the tapped one in WebViewActivity. Each click maps the
 * view's id to a localized title and the name of an HTML asset file. These travel as the
 * "asset_file" and "title" extras, so WebViewActivity must read those same keys. The toolbar's
 * home arrow closes the screen.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ralvivex.com.R;

public class ArticleListActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // draw system bar backgrounds on API>=21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, hence the version check
            // around it.
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.article_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar() below returns this toolbar only once it is registered here.
        setSupportActionBar(toolbar);

        // set toolbar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.main_articles_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only these four views get this activity as listener, and onClick tells them apart by id.
        findViewById(R.id.article_rules_for_speaking).setOnClickListener(this);
        findViewById(R.id.article_grammar_for_speaking).setOnClickListener(this);
        findViewById(R.id.article_intonation).setOnClickListener(this);
        findViewById(R.id.article_vocabulary).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both stay null until a case matches, and the default case returns before they are used,
        // so the intent always carries a title and a filename.
        String label = null;
        String filename = null;
        switch (v.getId()) {
            case R.id.article_rules_for_speaking:
                label = getString(R.string.article_rules_for_speaking);
                filename = "SpeakingRules.html";
                break;
            case R.id.article_grammar_for_speaking:
                label = getString(R.string.article_grammar_for_speaking);
                filename = "GrammarSpeaking.html";
                break;
            case R.id.article_intonation:
                label = getString(R.string.article_intonation);
                filename = "Intonation.html";
                break;
            case R.id.article_vocabulary:
                label = getString(R.string.article_vocabulary);
                filename = "EnglishVocabulary.html";
                break;
            default:
                // Any other id leaves without starting an activity, so no intent is sent with null
                // extras.
                return;
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("asset_file", filename);
        intent.putExtra("title", label);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        boolean result;
        // handle menu item tap

        switch (menuItemId) {
            // The home arrow only closes this activity and builds no parent intent, so the user
            // returns to whatever screen was below.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
