/*
 * Pages through the user's already-seen matches from the local database, loading them into
 * mMatches in batches of NUM_MATCHES on a background thread. init starts the first load.
 * getNextSet hands out the next slice from mOffset and starts another load once every loaded match
 * has been handed out. If a load ends with no matches at all, the match history is fetched from
 * the server, stored in the database and appended, and then the callback fires. Otherwise the
 * callback fires only after a load that finishes while mOffset is still zero.
 */
package com.ixnovio.canwenetwork.matches.impl;

import android.os.AsyncTask;

import com.ixnovio.canwenetwork.MatchesActivity;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.matches.IMatchesSeenQueue;
import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.MatchData;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetMatchHistoryRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesSeenQueue implements IMatchesSeenQueue {

    private MatchesActivity mActivity;
    private IInitializedCallback mInitializedCallback;
    private UsersDBHelper mHelper;
    /**
     * Count of loaded matches already returned by getNextSet; it doubles as the database offset
     * for the next load, since loads start only when it equals the loaded size.
     */
    private int mOffset = 0;
    private ArrayList<User> mMatches = new ArrayList<>();
    /**
     * Read from shared preferences on the first load and passed to the activity.
     */
    private CurrentUser mCurrentUser;

    public MatchesSeenQueue(MatchesActivity activity, IInitializedCallback initializedCallback) {
        mActivity = activity;
        mInitializedCallback = initializedCallback;
    }

    @Override
    public void init(UsersDBHelper dbHelper) {
        // The helper must be set before any load, because the task reads it on its background
        // thread.
        mHelper = dbHelper;
        new GetCurrentMatchesTask().execute();
    }

    @Override
    public synchronized List<User> getNextSet() {
        List<User> nextSet = new ArrayList<>();
        try {
            // Returns an empty list when nothing is left to hand out, including while a load is
            // still running.
            if(hasMoreMatches()) {
                // Caps the slice at the loaded size. Example: with 30 loaded and the offset at 25,
                // endIndex is 30, the set holds 5 and the offset becomes 30; since that equals the
                // size, a load from database offset 30 starts.
                int endIndex = mMatches.size() < mOffset + NUM_MATCHES ? mMatches.size() : mOffset + NUM_MATCHES;
                // A copy, as the task started below may append to mMatches while the caller reads it.
                nextSet = new ArrayList<>(mMatches.subList(mOffset, endIndex));
                mOffset += nextSet.size();
                if (mMatches.size() == mOffset) {
                    new GetCurrentMatchesTask().execute();
                }
            }
        } catch (Exception e){
            Logger.error("", e);
        }
        return nextSet;
    }

    @Override
    public synchronized boolean hasMoreMatches() {
        return mOffset < mMatches.size();
    }

    /**
     * Each run loads one batch at the current mOffset; onPostExecute then runs on the main thread.
     */
    private class GetCurrentMatchesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try{
                Logger.debug("getting next batch of current matches");
                // Reads on a background thread and appends to a list also read on the main thread,
                // under the queue's lock, which getNextSet and hasMoreMatches also hold.
                ArrayList<User> nextBatch = mHelper.getMatches(NUM_MATCHES, mOffset);
                synchronized (MatchesSeenQueue.this) { mMatches.addAll(nextBatch); }
                // The current user is read only while none is held, normally on the first run.
                if(mCurrentUser == null){
                    SharedPrefsManager spm = new SharedPrefsManager(mActivity);
                    mCurrentUser = spm.getCurrentUser();
                    mActivity.setCurrentUser(mCurrentUser);
                }
                Logger.debug("got " + nextBatch.size() + " moar matches");
            } catch (Exception e){
                Logger.error("GetCurrentMatchesTask_doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try{
                // An empty list after a load means no match was loaded, so the history is fetched
                // from the server instead of signalling readiness.
                if(mMatches.size() == 0){
                    new RequestSender().send(new GetMatchHistoryRequest(), mMatchHistoryHandler, mActivity);
                } else if(mOffset == 0) {
                    mInitializedCallback.onInit();
                }
            } catch (Exception e){
                Logger.error("GetCurrentMatchesTask_onPostExecute", e);
            }
        }
    }

    /**
     * Turns each history entry into a User built from its "profile" object, with MatchData taken
     * from the entry's position, place and time and accuracy fixed at zero. Users are saved to the
     * database and appended only after the loop, so a parse error leaves both untouched.
     */
    private AbstractRequestHandler mMatchHistoryHandler = new AbstractRequestHandler() {

        @Override
        public void consumeData(JSONObject requestData) {
            try {
                UsersDBHelper helper = new UsersDBHelper(mActivity);
                ArrayList<User> matchesToInsert = new ArrayList<>();
                JSONArray matches = requestData.getJSONArray("results");
                Logger.debug("Got " + matches.length() + " seen matches");
                for (int i = 0; i < matches.length(); ++i) {
                    JSONObject matchJSON = matches.getJSONObject(i);
                    User match = new User(matchJSON.optJSONObject("profile"));
                    MatchData matchData = new MatchData();
                    matchData.setAccuracy(0.0F);
                    matchData.setCity(matchJSON.optString("city"));
                    matchData.setState(matchJSON.optString("state"));
                    matchData.setLat(matchJSON.optDouble("lat"));
                    matchData.setLng(matchJSON.optDouble("lng"));
                    matchData.setMatchDate(DateUtil.parseServerDate(matchJSON.optString("time")));
                    match.setMatchData(matchData);
                    matchesToInsert.add(match);
                }
                helper.insertAllUsers(matchesToInsert);
                synchronized (MatchesSeenQueue.this) { mMatches.addAll(matchesToInsert); }
                Logger.debug("after insert all seen matches");
            } catch (Exception e) {
                Logger.error("consumeData", e);
            }
        }

        @Override
        public void onComplete() {
            // Fires readiness whether or not consumeData managed to add any matches;
            // hasMoreMatches tells the two cases apart.
            mInitializedCallback.onInit();
        }
    };
}
