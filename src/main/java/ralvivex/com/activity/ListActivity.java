/*
 * Shows the packs of one package group as an expandable list whose children are each pack's
 * lessons, all read from the database on the main thread. The pack list is read once in onCreate;
 * a pack's lessons are read the first time it is expanded and kept on the Pack object. Tapping a
 * lesson opens DetailActivity, and submitting a search opens DetailedListActivity limited to this
 * group; both use request code 1234, and a returned favorite flag updates the last tapped lesson's
 * row.
 */
package ralvivex.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ralvivex.com.R;
import ralvivex.com.data.LessonSummary;
import ralvivex.com.data.Pack;
import ralvivex.com.data2.DatabaseHelper;

public class ListActivity extends ActionBarActivity {
	private ExpandableListView expandableListView;
	private SearchView searchView;
	private PackAdapter adapter;
	
	/**
	 * Read from the intent with default 0 and passed to searches, so a missing extra limits
	 * searches to group 0 rather than to all groups.
	 */
	private int packageGroupId;
	/**
	 * Last tapped lesson, matched by id against returned favorite results.
	 */
	private LessonSummary selectedLesson;
	
	/**
	 * Group rows are packs; child rows are lessons, which exist only for packs expanded at least
	 * once.
	 */
	public class PackAdapter extends BaseExpandableListAdapter {
		class ChildViewHolder {
			TextView title;
			TextView description;
			ImageView favoriteIcon;
		}

		class GroupViewHolder {
			TextView title;
			ImageView accessory;
		}

		private LayoutInflater inflater;
		private List<Pack> groups;
		private SQLiteDatabase database;
		/**
		 * One entry per pack, 1 while expanded and 0 while collapsed, kept in step by the
		 * listeners and read by getGroupView to pick the arrow icon; its length is fixed to the
		 * pack count at construction.
		 */
		private int expandedStates[];
		
		public PackAdapter(SQLiteDatabase database, List<Pack> groups) {
			this.database = database;
			this.inflater = getLayoutInflater();
			this.groups = groups;
			this.expandedStates = new int[this.groups.size()];
			
			// Registers on expandableListView, so that field must be assigned before an adapter is
			// built, as onCreate does.
			setupListeners();
		}
		
		private void setupListeners() {
			// lessons of a pack are loaded lazily on first expand
			expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand(int groupPosition) {
					expandedStates[groupPosition] = 1;
					Pack pack = groups.get(groupPosition);
					// null means not loaded yet; once a list is stored, later expands reuse it.
					if (pack.lessons == null) {
						pack.lessons = LessonSummary.listByPack(database, pack.packGroupId, pack.id);
						// Makes the list ask getChildrenCount again, which reported 0 before
						// loading.
						notifyDataSetChanged();
					}
				}
			});
			
			expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse(int groupPosition) {
					expandedStates[groupPosition] = 0;
				}
			});
		}
		
		/**
		 * Assumes the pack's lessons are loaded, which holds for any child that can be tapped,
		 * since unloaded packs report no children.
		 */
		public LessonSummary getLesson(int groupPosition, int childPosition) {
			Pack pack = groups.get(groupPosition);
			return pack.lessons.get(childPosition);
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			return getLesson(groupPosition, childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lesson_summary_item, null);
				ChildViewHolder holder = new ChildViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView.findViewById(R.id.descr);
				holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorite);
				convertView.setTag(holder);
			}

			Pack pack = groups.get(groupPosition);
			ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
			LessonSummary lesson = pack.lessons.get(childPosition);
			
			holder.title.setText(lesson.title);
			holder.description.setText(lesson.snippet);
			holder.favoriteIcon.setVisibility(lesson.favorite? View.VISIBLE: View.GONE);
			
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			List<LessonSummary> children = groups.get(groupPosition).lessons;
			return children == null? 0: children.size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			// Group ids are positions; the pack list does not change after construction.
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.package_item, null);
				GroupViewHolder holder = new GroupViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.accessory = (ImageView) convertView.findViewById(R.id.accessory);
				convertView.setTag(holder);
			}

			GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
			// The icon follows expandedStates rather than the isExpanded argument.
			if (expandedStates[groupPosition] == 0) {
				holder.accessory.setImageResource(R.drawable.ic_folded);
			} else {
				holder.accessory.setImageResource(R.drawable.ic_expanded);
			}
			Pack group = groups.get(groupPosition);
			holder.title.setText(group.name);
			
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Runs the pack query synchronously and replaces the adapter; the adapter keeps the database
	 * for its lazy lesson loads.
	 */
	private void loadLessons(int packageGroupId) {
		SQLiteDatabase database = DatabaseHelper.getInstance(this).getWritableDatabase();
		List<Pack> groups = Pack.loadByGroup(database, packageGroupId);

		adapter = new PackAdapter(database, groups);
        expandableListView.setAdapter(adapter);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results from DetailActivity and DetailedListActivity both arrive under 1234 with
        // lesson_id and favorite. E.g. tap lesson 7, search, then change lesson 7's favorite in
        // the search list: the forwarded result updates lesson 7 here. With no lesson tapped yet,
        // results are ignored.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null && selectedLesson != null) {
	        int lessonId = data.getIntExtra("lesson_id", -1);
	        boolean inFavorite = data.getBooleanExtra("favorite", false);
	        if (lessonId == selectedLesson.id) {
	        	selectedLesson.favorite = inFavorite;
	        	adapter.notifyDataSetChanged();
	        }
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	Window window = getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

		setContentView(R.layout.list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        setSupportActionBar(toolbar);
        
        searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(true);

        // Losing focus collapses the search view back to its icon.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					searchView.setIconified(true);
				}
			}
		});

        // Assigned before loadLessons, which builds the adapter that registers listeners on it.
        expandableListView = (ExpandableListView) findViewById(R.id.expandable_listview);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
				LessonSummary lesson = adapter.getLesson(groupPosition, childPosition);
				selectedLesson = lesson;
				
				Intent detailIntent = new Intent(ListActivity.this, DetailActivity.class);
				detailIntent.putExtra("lesson_id", lesson.id);
				detailIntent.putExtra("lesson_title", lesson.title);
				startActivityForResult(detailIntent, 1234);
				
				return true;
			}
		});

		Intent intent = getIntent();
        packageGroupId = intent.getIntExtra("package_group_id", 0);
        String packageName = intent.getStringExtra("package_name");

        ActionBar actionBar = getSupportActionBar();
        // The group name from the intent becomes the toolbar title.
        actionBar.setTitle(packageName);
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadLessons(packageGroupId);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	MenuItem item = menu.add(Menu.NONE, R.string.search_title, Menu.NONE, R.string.search_title).setIcon(R.drawable.ic_search);
    	
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	MenuItemCompat.setActionView(item, searchView);
    	
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
	            // Collapsed now and again from a posted Runnable, which runs after the current
	            // event has been handled.
	            searchView.setIconified(true);
	 			searchView.post(new Runnable() {
					public void run() {
	 	 	            searchView.setIconified(true);
					}
				});

				String queryString = query == null? "": query.trim();
				// Empty queries only collapse the view; otherwise a search list, list type 0, is
				// opened for this group.
				if (queryString.length() != 0) {
					Intent intent = new Intent(ListActivity.this, DetailedListActivity.class);
					intent.putExtra("list_type", 0);
					intent.putExtra("keyword", queryString);
					intent.putExtra("package_group_id", packageGroupId);
					// Request code 1234 routes favorite changes made in the search list back
					// through onActivityResult.
					startActivityForResult(intent, 1234);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	// The up arrow closes this screen.
        	finish();
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
