/*
 * Conversations tab. It reloads the stored conversations from MySQLiteHelper into one list shared
 * with the adapter whenever an EventBus event signals a change, and it asks AppController for a
 * server sync on every resume. Search text filters the adapter's view of that list. A conversation
 * named by a notification is opened once it appears in the list. Archiving changes the database
 * first and then reloads, so the database is always the source of the list.
 */
package com.milatra.android.tab1;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.milatra.android.BaseFragment;
import com.milatra.android.R;
import com.milatra.android.RecordsFragment;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.adapters.ConversationsAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.Conversation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Conversations tab: the conversations stored in the local database, newest first, synced with
 * the server on resume. The menu switches to the archived list and archives or unarchives all;
 * a row's context menu archives or unarchives that row.
 */
public class ConversationsFragment extends BaseFragment {

    private ListView listView;
    private EditText searchTxt;
    private ConversationsAdapter adapter;
    // filled in place, since the adapter holds this same list
    private ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
    /**
     * Chooses which database query loadConversations runs and which title the action bar shows.
     */
    private boolean viewingArchived = false;
    private EventBus eventBus;
    MySQLiteHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        // Registered in onCreate and unregistered in onDestroy, so events are handled for the
        // fragment's whole life, even while no view is shown.
        eventBus.register(this);

        db = MySQLiteHelper.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        listView = (ListView) rootView.findViewById(R.id.conversationsListView);
        searchTxt = (EditText) rootView.findViewById(R.id.searchConversationsTxt);

        // The adapter holds conversationList itself, so every reload must refill that same list
        // and not replace it.
        adapter = new ConversationsAdapter(mActivity, conversationList);
        listView.setAdapter(adapter);
        // A long press on a row opens the archive menu handled in onContextItemSelected.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the adapter's item, so a filtered list opens the row that was tapped
                openConversation(adapter.getItem(position));
            }
        });

        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke. The adapter publishes its result later, and
                // clearing the text shows the full list again.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This first load shows stored data before the sync started in onResume replies.
        loadConversations();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The updates are stored by AppController, which then posts onUpdatedConversation.
        AppController.getInstance().getAllUpdates();

        // If the notified conversation is not stored yet, this does nothing, and the call from the
        // onUpdatedConversation handler tries again after the sync.
        openNotifiedConversation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Reloads the shown list from the database and applies the search text again.
     */
    private void loadConversations() {
        if (viewingArchived) {
            // The database call refills the passed list in place. The adapter must be told
            // afterwards, or it keeps drawing stale rows.
            db.getArchivedConversations(conversationList);
        } else {
            db.getConversations(conversationList);
        }
        adapter.notifyDataSetChanged();

        // A filtered adapter shows its own copy, which is rebuilt from the reloaded list.
        if (searchTxt.getText().length() > 0) {
            adapter.getFilter().filter(searchTxt.getText());
        }
    }

    private void openConversation(Conversation conversation) {
        // The partner's id, picture path and nickname are passed as arguments, so getPartner must
        // not be null for any listed conversation.
        Fragment recordsFragment = new RecordsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversation.getId());
        bundle.putString("partnerUserId", conversation.getPartner().getId());
        bundle.putString("partnerImagePath", conversation.getPartner().getProfilePicturePath());
        bundle.putString("partnerName", conversation.getPartner().getNickname());
        recordsFragment.setArguments(bundle);
        mActivity.pushFragments(recordsFragment);
    }

    /**
     * Opens the conversation named by the notification MainActivty was started from, once it is
     * in the loaded list.
     */
    private void openNotifiedConversation() {
        // isAdded is checked because an event can arrive while the fragment is not attached, when
        // pushing a fragment would not work.
        if (mActivity.conversationId == null || !isAdded())
            return;

        for (Conversation conversation : conversationList) {
            if (conversation.getId().equals(mActivity.conversationId)) {
                openConversation(conversation);
                // Cleared after opening, so later resumes and sync events do not open the same
                // conversation again.
                mActivity.conversationId = null;
                return;
            }
        }
    }

    /*
     * EventBus events posted by the rest of the app
     */

    public void onEventMainThread(UserEvents.onStartedNewConversation event) {
        loadConversations();
    }

    public void onEventMainThread(UserEvents.onUserUploadedRecord event) {
        loadConversations();
    }

    public void onEventMainThread(UserEvents.onUpdatedConversation event) {
        // The list is reloaded first so a newly stored notified conversation can be found in it.
        loadConversations();
        openNotifiedConversation();
    }

    public void onEventMainThread(UserEvents.onRecordUpdated event) {
        loadConversations();
    }

    public void onEventMainThread(UserEvents.onUserBlocked event) {
        loadConversations();
    }

    public void onEventMainThread(UserEvents.onUserUnblocked event) {
        loadConversations();
    }

    public void onEventMainThread(UserEvents.onRecordReceived event) {
        loadConversations();
    }

    /*
     * Archiving
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        mActivity.getMenuInflater().inflate(R.menu.menu_conversations_row, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the adapter's rows, so with search text it points into the
        // filtered list, the row actually pressed.
        if (db.isArchived(adapter.getItem(info.position).getId()))
            menu.findItem(R.id.archiveConversationItem).setTitle("Unarchive");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment of the activity is offered the item; only this one's is handled here.
        if (item.getItemId() != R.id.archiveConversationItem)
            return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String id = adapter.getItem(info.position).getId();

        // The same item toggles, so one press archives an active conversation and another press
        // unarchives it.
        if (db.isArchived(id)) {
            db.unarchiveConversation(id);
        } else {
            db.archiveConversation(id);
        }
        loadConversations();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_conversations, menu);

        // This is the root of the tab, so the up arrow is hidden.
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
        mActivity.getActionBar().setHomeButtonEnabled(false);

        if (viewingArchived) {
            mActivity.getActionBar().setTitle("Archived");
            // In the archived view the switch item is labelled with the list it returns to.
            menu.findItem(R.id.action_showArchived).setTitle("Conversations");
        } else {
            mActivity.getActionBar().setTitle("Conversations");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_showArchived:
                // switches between the archived and the active list
                viewingArchived = !viewingArchived;
                // Rebuilding the menu reruns onCreateOptionsMenu, which updates the title and the
                // switch item's label.
                mActivity.invalidateOptionsMenu();
                loadConversations();
                return true;
            case R.id.action_archiveAll:
                // This changes every stored conversation, not only the filtered rows shown.
                db.archiveAllConversations();
                loadConversations();
                return true;
            case R.id.action_unarchiveAll:
                db.unarchiveAllConversations();
                loadConversations();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
