/*
 * Shows a flat list of lessons, either a keyword search (list type 0) or the favorites, optionally
 * filtered by a keyword (list type 1), with the mode, keyword and package group read from the
 * launching intent. loadLessons runs the database query on a background AsyncTask that builds a
 * LessonAdapter, and only the most recently started task may install its adapter. Submitting a new
 * keyword in the toolbar SearchView reloads the list. Tapping a lesson opens DetailActivity; its
 * returned favorite flag is applied to the shown row and passed on as this activity's own result.
 */
package ralvivex.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ralvivex.com.R;
import ralvivex.com.data.LessonSummary;
import ralvivex.com.data.PackLesson;
import ralvivex.com.data2.DatabaseHelper;

public class DetailedListActivity extends ActionBarActivity {
	/**
	 * Task currently loading the list, or null when none is running; showLessons compares itself
	 * against this field so that results of a replaced task are dropped.
	 */
	private AsyncTask<Void, Void, LessonAdapter> loadTask;
	private ListView listView;
	private SearchView searchView;
	private ProgressBar spinner;
	
	private LessonAdapter adapter;
	
	private String keyword;
	/**
	 * 0 searches lessons and builds a letter index; 1 works on favorites only. Read once from the
	 * intent, default 0.
	 */
	private int listType;
	/**
	 * Negative, the default -1, searches across all groups; otherwise search mode is limited to
	 * that group. The favorites queries do not use it.
	 */
	private int packageGroupId;
	
	/**
	 * Lesson last tapped; it is the same object the adapter holds, so changing its favorite flag
	 * changes the drawn row.
	 */
	private LessonSummary selectedLesson;
	
	/**
	 * An empty item list is shown as one message row rather than no rows, so count, id, view type
	 * and view all branch on items.size().
	 */
	private class LessonAdapter extends BaseAdapter implements SectionIndexer {
		private List<PackLesson> items;
		private LayoutInflater inflater;

		String[] sections;
		HashMap<String, Integer> sectionPositions;
		
		class ViewHolder {
			TextView title;
			TextView description;
			TextView category;
			ImageView favoriteIcon;
		}
		
		public LessonAdapter(List<PackLesson> items) {
			inflater = getLayoutInflater();
			this.items = items;

			if (listType == 0) {
				buildSectionIndex();
			}
		}
		
		/**
		 * Maps each first character of a title to the first position holding it, then keeps the
		 * characters sorted; e.g. Apple, Avocado, Banana at 0, 1, 2 give sections A and B, with A
		 * at 0 and B at 2.
		 */
		private void buildSectionIndex() {
			sectionPositions = new HashMap<String, Integer>();

			// walk backwards so each first letter ends up mapped to its earliest position
			int count = items.size();
			for (int i = count - 1; i >= 0; i--) {
				PackLesson item = items.get(i);
				String title = item.lesson.title.toString();
				String section = title.substring(0, 1);
				sectionPositions.put(section, i);
			}
			
			Iterator<String> keys = sectionPositions.keySet().iterator();
			ArrayList<String> sectionList = new ArrayList<String>();
			while(keys.hasNext()) {
				sectionList.add(keys.next());
			}
			// Sorting is by String order, so upper and lower case first letters form separate
			// sections.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		public PackLesson getLesson(int position) {
			// null stands for the message row, and the click listener uses it to ignore taps
			// there.
			return items.size() == 0? null: items.get(position);
		}
		
		public int getCount() {
			// One row is reported for an empty list so that the message row is drawn.
			return items.size() == 0? 1: items.size();
		}

		public Object getItem(int position) {
			return getLesson(position);
		}

		public long getItemId(int position) {
			// -1 marks the message row.
			return items.size() == 0? -1: items.get(position).lesson.id;
		}

		public int getItemViewType(int position) {
			// Type 0 is a lesson row and type 1 the message row; getViewTypeCount declares both,
			// so a recycled view is only handed back for its own type.
			return items.size() > 0? 0: 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.detailed_lesson_summary_item, null);
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.category = (TextView) convertView.findViewById(R.id.category);
					holder.description = (TextView) convertView.findViewById(R.id.descr);
					holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorite);
					convertView.setTag(holder);
				}

				ViewHolder holder = (ViewHolder) convertView.getTag();
				PackLesson item = items.get(position);
				holder.title.setText(item.lesson.title);
				// Shows the lesson's place as group name > pack name.
				holder.category.setText(item.group.name + " > " + item.pack.name);
				holder.description.setText(item.lesson.snippet);
				holder.favoriteIcon.setVisibility(item.lesson.favorite? View.VISIBLE: View.GONE);
			} else {
				// A search with no hits takes precedence over an empty favorites list. With no
				// keyword, the user is prompted to search, with or without a group.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.message_list_item, null);
				}
				TextView tv = (TextView) convertView;
				if (keyword.length() > 0) {
					tv.setText(R.string.no_search_result);
				} else if (listType == 1) {
					tv.setText(R.string.no_favorite_yet);
				} else {
					tv.setText(R.string.search_message);
				}
			}
			
			return convertView;
		}
		
		public int getViewTypeCount() {
			return 2;
		}

		public int getPositionForSection(int section) {
			// No index exists in favorites mode, so every section maps to the top.
			if (sections == null) {
				return 0;
			}
			
			String sectionLetter = sections[section];
			return sectionPositions.get(sectionLetter);
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			return sections;
		}
	}
	
	/**
	 * Cancels any running load, then starts a new one that reads keyword, listType and
	 * packageGroupId, so those fields must be set before calling.
	 */
	private void loadLessons() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new AsyncTask<Void, Void, LessonAdapter>() {
			@Override
			protected void onPreExecute() {
				// The title is the keyword if there is one, otherwise the mode's title; the list
				// stays hidden behind the spinner until results arrive.
				ActionBar actionBar = getSupportActionBar();
				if (keyword.length() > 0) {
					actionBar.setTitle(keyword);
				} else {
					actionBar.setTitle(listType == 1? R.string.main_favorite_title: R.string.main_lookup_title);
				}
				searchView.setQuery(keyword, false);
				spinner.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				super.onPreExecute();
			}
			
			protected LessonAdapter queryLessons(Void params[]) {
				// Five outcomes: all favorites or favorites matching the keyword; in search mode
				// an empty keyword gives an empty list (the search prompt row), otherwise a search
				// over all groups when packageGroupId is negative or over the one group. The
				// adapter and its section index are built here, off the main thread.
				SQLiteDatabase database = DatabaseHelper.getInstance(DetailedListActivity.this).getWritableDatabase();
				return listType == 1? 
						(keyword.length() == 0? 
								new LessonAdapter(PackLesson.loadFavorites(database)): 
								new LessonAdapter(PackLesson.searchFavorites(database, keyword))): 
						(keyword.length() == 0? 
								new LessonAdapter(new ArrayList<PackLesson>()):
								(packageGroupId < 0? 
										new LessonAdapter(PackLesson.searchLessons(database, keyword)): 
										new LessonAdapter(PackLesson.searchLessonsInGroup(database, keyword, packageGroupId)))); 
			}
			
			@Override
			protected LessonAdapter doInBackground(Void params[]) {
				return queryLessons(params);
			}
			
			protected void showLessons(LessonAdapter adapter) {
				super.onPostExecute(adapter);
				// Drops results of a task that was cancelled or replaced by a later loadLessons
				// call.
				if (loadTask == this && !isCancelled()) {
					searchView.setQuery(keyword, false);
					
					DetailedListActivity.this.adapter = adapter;
					listView.setAdapter(DetailedListActivity.this.adapter);
					spinner.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					
					AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(250);
					listView.startAnimation(fadeIn);
					
					// With the field cleared, later loadLessons and onDestroy calls have nothing
					// to cancel.
					loadTask = null;
					if (listType == 0) {
						// Fast scroll and its always-visible thumb turn on only above 50 rows: 51
						// results enable it, 50 do not, and the message row counts as one.
						listView.setFastScrollEnabled(DetailedListActivity.this.adapter.getCount() > 50);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							listView.setFastScrollAlwaysVisible(DetailedListActivity.this.adapter.getCount() > 50);
						}
						// With no keyword the search view is expanded so a query can be typed
						// straight away.
						if (searchView != null && keyword.length() == 0) {
							searchView.setIconified(false);
						}
					} else {
						listView.setFastScrollEnabled(false);
					}
				}
			}
			
			@Override
			protected void onPostExecute(LessonAdapter adapter) {
				showLessons(adapter);
			}
		};
		loadTask.execute();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1234 is the one used when a lesson is tapped.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null && selectedLesson != null) {
	        int lessonId = data.getIntExtra("lesson_id", -1);
	        boolean inFavorite = data.getBooleanExtra("favorite", false);
	        // The row is redrawn, not reloaded, so in favorites mode an unfavorited lesson stays
	        // listed with its icon hidden.
	        if (lessonId == selectedLesson.id) {
	        	selectedLesson.favorite = inFavorite;
	        	adapter.notifyDataSetChanged();
	        }
	        // The returned id and flag become this activity's result, so the activity that started
	        // this one receives the same extras; each new result replaces the previous one.
	        Intent i = new Intent();
	        i.putExtra("lesson_id", lessonId);
	        i.putExtra("favorite", inFavorite);
	        setResult(Activity.RESULT_OK, i);
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	Window window = getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
		
        Intent intent = getIntent();
        listType = intent.getIntExtra("list_type", 0);
        keyword = intent.getStringExtra("keyword");
        packageGroupId = intent.getIntExtra("package_group_id", -1);
        // A missing keyword becomes empty and a given one is trimmed, so later checks only need
        // length().
        if (keyword == null) {
        	keyword = "";
        } else {
        	keyword = keyword.trim();
        }
        
        setContentView(R.layout.detailed_list_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        setSupportActionBar(toolbar);
        
        // Created here but only placed in the toolbar by onCreateOptionsMenu; it starts collapsed
        // in favorites mode and expanded in search mode.
        searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(true);
        
        if (listType == 1) {
        	searchView.setIconified(true);
        	searchView.setIconifiedByDefault(true);
        } else {
        	searchView.setIconified(false);
        	searchView.setIconifiedByDefault(false);
        }
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus puts back the current keyword, discarding text that was typed but
				// not submitted.
				if (!hasFocus) {
					searchView.setQuery(keyword, false);
				}
			}
		});
        // When a keyword is already given, or in favorites mode, focus goes to a placeholder view
        // instead of the search field.
        if (keyword.length() > 0 || listType == 1) {
	        searchView.clearFocus();
	        findViewById(R.id.focus_dummy).requestFocus();
        }
        
        spinner = (ProgressBar) findViewById(R.id.spinner);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PackLesson item = adapter.getLesson(position); 
				// The message row shown in place of an empty list holds no lesson.
				if (item == null) {
					return;
				}
				LessonSummary lesson = item.lesson;
				// Remembered so the favorite flag returned by DetailActivity can be applied to
				// this lesson.
				selectedLesson = lesson;
				
				Intent detailIntent = new Intent(DetailedListActivity.this, DetailActivity.class);
				detailIntent.putExtra("lesson_id", lesson.id);
				detailIntent.putExtra("lesson_title", lesson.title);
				startActivityForResult(detailIntent, 1234);
			}
		});

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadLessons();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The string resource id doubles as the menu item id.
		MenuItem item = menu.add(Menu.NONE, R.string.search_title, Menu.NONE, R.string.search_title).setIcon(R.drawable.ic_search);
		
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	MenuItemCompat.setActionView(item, searchView);
    	
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Clearing focus fires the focus listener, which rewrites the query text to the
				// old keyword; onPreExecute then sets it to the new keyword if a reload starts.
				searchView.clearFocus();

				String queryString = query == null? "": query.trim();
				// Empty or unchanged queries stop here, so resubmitting the same keyword does not
				// rerun the search.
				if (queryString.length() != 0 && !queryString.equals(keyword)) {
					keyword = queryString;
					loadLessons();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; nothing is
				// searched until submit.
				return false;
			}
		});
        
        return true;
    }
	
	@Override
	public void onDestroy() {
		// A cancelled AsyncTask does not call onPostExecute, so a load still running cannot touch
		// the views after the activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Finishing hands any result set in onActivityResult back to the caller.
        	finish();
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
