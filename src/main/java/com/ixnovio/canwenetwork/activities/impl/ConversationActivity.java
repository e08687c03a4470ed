/*
 * Shows and sends direct messages with one other user, whose id comes from the launching Intent.
 * InflateUserTask loads the signed-in user from preferences and the other user from the users
 * database, together with a cached conversation. Its onPostExecute builds the list, asks the
 * server for the conversation, marks it read, and fetches the profile when none is cached. Server
 * replies replace the list and are serialized back into the other user's database row, while sent
 * messages appear at once and are completed by SendMessageHandler. Thread summaries in preferences
 * are updated for read state and latest sent text.
 */
package com.ixnovio.canwenetwork.activities.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.AbstractHeadingActivity;
import com.ixnovio.canwenetwork.GCMIntentService;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.adapters.ConversationListAdapter;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.Message;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.model.impl.ThreadSummary;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetConversationRequest;
import com.ixnovio.canwenetwork.network.impl.GetProfileRequest;
import com.ixnovio.canwenetwork.network.impl.MarkMessagesReadRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.network.impl.SendMessageRequest;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;
import com.ixnovio.insights.Insights;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationActivity extends AbstractHeadingActivity {

    /**
     * Intent extra keys: KEY_USER_ID carries a long, KEY_USER_NAME the header text, and the mere
     * presence of KEY_FROM_NOTIFICATION marks a push referral.
     */
    public static String KEY_USER_ID = "userId";
    public static String KEY_USER_NAME = "userName";
    public static String KEY_FROM_NOTIFICATION = "from_notification";

    /**
     * Null until the database or the profile request supplies it; saveConversation needs it set.
     */
    private User mOtherUser;
    private CurrentUser mCurrentUser;

    private EditText mInput;
    private Button mSendButton;
    private ListView mListView;

    private Long mOtherUserId;
    /**
     * Replaced as a whole by the cached conversation and by each server reply.
     */
    private ArrayList<Message> mMessages = new ArrayList<Message>();
    private ConversationListAdapter mAdapter;
    /**
     * Created in InflateUserTask's background step; both summary helpers read through it.
     */
    private SharedPrefsManager mPrefsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setMainContent(R.layout.conversation);

            // A missing KEY_USER_NAME extra makes toUpperCase throw, and the catch then skips all
            // setup below.
            setHeader(getIntent().getStringExtra(KEY_USER_NAME).toUpperCase(Locale.getDefault()));

            mListView = (ListView) findViewById(R.id.list);

            mInput = (EditText) findViewById(R.id.msg_input);
            mInput.addTextChangedListener(mTextFieldWatcher);
            mInput.setOnEditorActionListener(mTextFieldActionListener);

            mSendButton = (Button) findViewById(R.id.msg_send);

            // -1 stands for a missing extra and is passed unchanged to every lookup and request.
            mOtherUserId = getIntent().getLongExtra(KEY_USER_ID, -1);

            new InflateUserTask().execute();

            handleInsights();
        } catch (Exception error) { Logger.error("",error); }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter pushNotificationFilter = new IntentFilter(GCMIntentService.MESSAGE_RECEIVED);

            // Registered only while resumed, so pushes arriving in the background do not reload
            // this screen.
            registerReceiver(mNewMessageReceiver, pushNotificationFilter);
        } catch (Exception error) { Logger.error("onResume", error); }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(mNewMessageReceiver);
        } catch (Exception error) { Logger.error("onPause", error); }
    }

    private void handleInsights() {
        try {
            // The referrer property is added only when the notification extra is present, whatever
            // its value.
            if(getIntent().hasExtra(KEY_FROM_NOTIFICATION)) {
                Insights.addEvent("Page View - Message Detail", new String[] { "user_id", "referrer"}, new String[] { mOtherUserId + "", "notification"});
            } else {
                Insights.addEvent("Page View - Message Detail", new String[] { "user_id"}, new String[] { mOtherUserId + ""});
            }
        } catch (Exception e) { Logger.error("",e); }

    }

    private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Each push reruns the whole load: database read, new adapter, and the conversation
            // and mark-read requests.
            new InflateUserTask().execute();
        } 
    };

    private TextWatcher mTextFieldWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Trimming keeps whitespace-only input from enabling the button; for example, "  "
            // trims to length 0.
            mSendButton.setEnabled(text.toString().trim().length() > 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    private TextView.OnEditorActionListener mTextFieldActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the untrimmed length is checked here, so a send key press on "  " still calls
            // onSendClick.
            if (actionId == EditorInfo.IME_ACTION_SEND && v.getText().length() > 0) {
                onSendClick(null);
            }
            return false;
        }
    };

    private AbstractRequestHandler mProfileHandler = new AbstractRequestHandler() {

        @Override
        public void consumeData(JSONObject jsonResponse) {
            try {
                User otherUser = new User(jsonResponse);
                // An id of 0 is taken as an empty profile, which is neither kept nor stored.
                if(otherUser.getId() != 0) {
                    mOtherUser = otherUser;

                    UsersDBHelper usersHelper = new UsersDBHelper(ConversationActivity.this);  
                    // Deleting and then inserting replaces any stored row for this id with the
                    // fresh profile.
                    usersHelper.deleteUser(mOtherUser.getId());
                    usersHelper.insertUser(mOtherUser);
                    
                    Logger.debug("inserted the new profile into db??");
                }
            } catch (Exception e) { Logger.error("",e); }
        }

        public void onComplete() {
            // Runs even if the profile did not parse, using whatever mOtherUser then holds.
            new MarkThreadSummaryReadTask().execute();
        }
    };

    private AbstractRequestHandler mConversationHandler = new AbstractRequestHandler() {

        private ArrayList<Message> mNewMessages;

        @Override
        public void consumeData(JSONObject jsonResponse) {
            try {
                // A fresh list for each reply, so a later reply never mixes with an earlier one.
                mNewMessages = new ArrayList<Message>();

                JSONArray results = jsonResponse.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    mNewMessages.add(new Message(results.getJSONObject(i), mCurrentUser));
                }        
                // Persists the server list into the other user's row before onComplete swaps it
                // into the view.
                saveConversation(mNewMessages);

            } catch (Exception e) { Logger.error("",e); }
        }

        @Override
        public void onComplete() {
            mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);

            mAdapter.setList(mNewMessages);
            mMessages = mNewMessages;

            // Scrolls to the last row; for example, 12 messages select index 11.
            mListView.setSelection(mMessages.size()-1);
        } 
    };

    /**
     * Reads the current user and the cached other user off the main thread, leaving them in fields
     * that onPostExecute reads.
     */
    private class InflateUserTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                mPrefsManager = new SharedPrefsManager(ConversationActivity.this);
                mCurrentUser = mPrefsManager.getCurrentUser();

                UsersDBHelper usersHelper = new UsersDBHelper(ConversationActivity.this);                    
                mOtherUser = usersHelper.getUser(mOtherUserId);

                // An empty stored conversation leaves mMessages as it was, which is an empty list
                // on first load.
                if(mOtherUser != null && mOtherUser.getConversation().length() > 0)
                    mMessages = new JSONDeserializer<ArrayList<Message>>().deserialize(mOtherUser.getConversation());

            } catch (Exception e) { Logger.error("",e); }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                IRequestSender sender = new RequestSender();

                // No cached user means no profile yet, so fetch it and let its handler mark the
                // summary read afterwards; otherwise mark it now.
                if(mOtherUser == null) {
                    Logger.debug("Sending get profile request");

                    sender.send(new GetProfileRequest(mOtherUserId), mProfileHandler, ConversationActivity.this);
                } else {
                    new MarkThreadSummaryReadTask().execute();
                }

                // Shows the cached messages at once while the server request below is pending.
                mAdapter = new ConversationListAdapter(ConversationActivity.this, mMessages, mCurrentUser);
                mListView.setAdapter(mAdapter);
                mListView.setSelection(mMessages.size()-1);

                Logger.debug("sending GetConversationRequest");
                //you just loaded the page from the db, get more recent msgs from server
                sender.send(new GetConversationRequest("" + mOtherUserId), mConversationHandler, ConversationActivity.this);

                //mark all messages as read
                sender.send(new MarkMessagesReadRequest(mOtherUserId), null, ConversationActivity.this);
            } 
            catch (Exception error) {  Logger.error("",error); }
        }
    };

    /**
     * Stores the messages as flexjson text in mOtherUser's conversation field and writes the row
     * back; InflateUserTask reads the same field to rebuild the list.
     */
    private void saveConversation (ArrayList<Message> aMessages) {
        try {
            // each message's other user would carry the previous stored copy again
            mOtherUser.setConversation(new JSONSerializer().exclude("*.conversation").deepSerialize(aMessages));

            UsersDBHelper usersHelper = new UsersDBHelper(this);                    
            usersHelper.updateUser(mOtherUser);

        } catch (Exception e) { Logger.error("",e); }
    }

    /**
     * Sets this thread's unread count to zero in the stored summaries, off the main thread. The
     * summary is found with indexOf against a new ThreadSummary holding only mOtherUser, so the
     * match rests on ThreadSummary's equals.
     */
    private class MarkThreadSummaryReadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                ArrayList<IThreadSummary> summaries = mPrefsManager.getThreadSummaries();
                //find the mesage that was just read by current user
                IThreadSummary summary = new ThreadSummary();
                summary.setOtherUser(mOtherUser);

                int index = summaries.indexOf(summary);
                // When no summary matches, indexOf gives -1, get throws, and the catch leaves the
                // stored list as it was.
                summaries.get(index).setNum_unread_messages(0);

                mPrefsManager.saveThreadSummaries(summaries);
            } catch (Exception e) { Logger.error("",e); }
            return null;
        }
    }

    /**
     * Shows the message right away, then sends it; SendMessageHandler completes it once the server
     * answers. It is also called from the keyboard send action, with a null View.
     */
    public void onSendClick(View v) {
        try {
            Insights.addEvent("New Message Sent", new String[] { "user_id"}, new String[] { mOtherUserId + ""});

            //create a new message and add it to the view
            Message newMessage = new Message();
            newMessage.setIsHidden(false);
            newMessage.setRecipientId(mOtherUserId);
            newMessage.setOtherUser(mOtherUser);
            newMessage.setIsRead(true);
            newMessage.setText(mInput.getText().toString());
            // Until the reply arrives, the date shows the sending string resource; consumeData
            // replaces it with the current time.
            newMessage.setCreatedDate(getResources().getString(R.string.sending));
            newMessage.setSenderId(mCurrentUser.getId());
            
            IRequestSender sender = new RequestSender();

            mAdapter.add(newMessage);
            // SendMessageHandler.onComplete turns this banner off again, using type ANY.
            mBannerManager.toggleView(IBannerAnimationManager.eType.INFO, true);
            sender.send(new SendMessageRequest(newMessage), new SendMessageHandler(newMessage), this);

            // Clearing the field also disables the send button through mTextFieldWatcher.
            mInput.setText("");
            
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);     
        } catch (Exception error) {  Logger.error("onSendClick",error); }
    }

    /**
     * Holds the one message it was made for, so each send finishes its own row.
     */
    private class SendMessageHandler extends AbstractRequestHandler {

        private Message mMessage;

        public SendMessageHandler(Message aMessage) {
            this.mMessage = aMessage;
        }

        @Override
        public void consumeData(JSONObject jsonResponse) {
            try {
                mMessage.setId(jsonResponse.optLong("id"));
                // The date comes from the local clock at reply time, not from the server.
                mMessage.setCreatedDate(DateUtil.formatServerDate(new Date()));

                // Saves mMessages, the list from the last load or server reply, then moves this
                // thread to the top of the summaries.
                saveConversation(mMessages);
                updateThreadSummaries(mMessage);
            } catch (Exception e) { Logger.error("consumeData",e); }
        }

        @Override
        public void onComplete() {
            mBannerManager.toggleView(IBannerAnimationManager.eType.ANY, false);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Finds this thread's summary the same way MarkThreadSummaryReadTask does, sets its last sent
     * time and text, and reinserts it at index 0 so the most recently sent thread comes first.
     * With no match, remove(-1) throws and the catch leaves preferences unchanged.
     */
    private void updateThreadSummaries(Message aMessage) {
        //add the new message to the list of thread summaries
        try {

            IThreadSummary summary = new ThreadSummary();
            summary.setOtherUser(mOtherUser);

            ArrayList<IThreadSummary> summaries = mPrefsManager.getThreadSummaries();
            IThreadSummary oldSummary = summaries.remove(summaries.indexOf(summary));

            oldSummary.setLastTimeSent(aMessage.getCreatedDate());
            oldSummary.setText(aMessage.getText());

            summaries.add(0, oldSummary);

            mPrefsManager.saveThreadSummaries(summaries);
        } catch (Exception e) { Logger.error("",e); }
    }

}
