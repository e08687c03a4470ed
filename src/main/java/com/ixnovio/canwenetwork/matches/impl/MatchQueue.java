/*
 * Keeps a local buffer of candidate matches fetched from the server and feeds them to
 * MatchesActivity one at a time. Either init overload starts the first fetch, by location or by
 * address. mGetNewMatchesHandler then appends the users it has not seen and, on the first
 * completion only, hands the activity its first five matches. Each getNextMatch call polls the
 * buffer. When the activity has ten or more viewed matches, or five or fewer remain queued, it
 * sends the viewed list and fetches more, and mIsRequestingMatches keeps this to one fetch at a
 * time. When the seen update completes, the users it sent are removed from the activity's viewed
 * list.
 */
package com.ixnovio.canwenetwork.matches.impl;

import android.location.Location;

import com.ixnovio.canwenetwork.MatchesActivity;
import com.ixnovio.canwenetwork.matches.IMatchQueue;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetMatchesRequest;
import com.ixnovio.canwenetwork.network.impl.UpdateMatchesSeenRequest;
import com.ixnovio.canwenetwork.utils.DateUtil;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchQueue implements IMatchQueue {

    /**
     * True until the first fetch completes; only that completion builds the initial view.
     */
    private boolean mIsFirstCall = true;
    /**
     * Set while a match fetch is pending so getNextMatch does not start a second one; it is
     * cleared when the fetch completes or fails, and also when a seen update fails.
     */
    private boolean mIsRequestingMatches = false;
    private boolean mIsSendingSeenMatches = false;

    private LinkedList<User> mQueue = new LinkedList<User>();
    private MatchesActivity mActivity;
    /**
     * Stays null when init(String) was used, so later fetches go by mAddress.
     */
    private Location mLastLocation;
    private String mAddress = "";
    private IRequest mGetMatchesRequest;
    private IRequestSender mSender;

    /** Copy of the viewed matches being sent; removed from the activity's
     *  viewed list once the update request completes.
     */
    private ArrayList<User> mSeenCopy;

    /**
     * The activity supplies the untapped and viewed match lists read here and receives the initial
     * matches; the sender carries every request.
     */
    public MatchQueue(MatchesActivity activity, IRequestSender sender) {
        mActivity = activity;
        mSender = sender;
    }

    @Override
    public void init(Location location){
        mLastLocation = location;
        // The flag is set before sending so that a getNextMatch call arriving during the first
        // fetch does not issue another.
        mIsRequestingMatches = true;
        mSender.send(new GetMatchesRequest(mLastLocation, mActivity), mGetNewMatchesHandler, mActivity);
    }

    @Override
    public void init(String address){
        mAddress = address;
        mIsRequestingMatches = true;
        mSender.send(new GetMatchesRequest(mAddress, mActivity), mGetNewMatchesHandler, mActivity);
    }

    /**
     * Shared by every match fetch, whether init or getNextMatch started it.
     */
    private AbstractRequestHandler mGetNewMatchesHandler = new AbstractRequestHandler() {

        @Override
        public void consumeData(JSONObject requestData) {
            try {
                System.out.println("consume Data");
                // Expects a top-level "results" array; if it is missing or an entry fails to
                // parse, the exception ends the loop and users already added stay queued.
                JSONArray matches = requestData.getJSONArray("results");
                for(int i = 0; i < matches.length(); ++i) {
                    User newMatch = new User(matches.getJSONObject(i));
                    // Duplicates are found with contains, so User equality decides; a user already
                    // queued or already on screen is dropped.
                    if(mQueue.contains(newMatch) || mActivity.getUntappedMatches().contains(newMatch)){
                        Logger.debug("Already have this user in the Queue or current matches list, so don't add them: " + newMatch.getFullName());
                    } else {
                        System.out.println("A new match, add them to queue: ");
                        Logger.debug("A new match, add them to queue: " + newMatch.getFullName());
                        mQueue.add(newMatch);
                    }
                }
            } catch (Exception e) {
                Logger.error("consumeData", e);
            }
        }

        @Override
        public void onComplete() {
            System.out.println("consume Data");
            mIsRequestingMatches = false;
            Logger.debug(mQueue.size() + " total matches in queue");
            // Only the first completed fetch fills the screen, taking five matches through
            // getNextMatch. That can start another fetch, because with 10 queued the fifth call
            // leaves 5.
            if(mIsFirstCall) {
                ArrayList<User> initialMatches = new ArrayList<User>();
                for(int i = 0; i < 5; ++i){
                    initialMatches.add(getNextMatch());
                }
                mActivity.initializeMatchesView(initialMatches);
                mIsFirstCall = false;
            }
        }

        @Override
        public void onError(IRequest failedRequest) {
            try {
                super.onError(failedRequest);
                // Clearing the flag after a failure lets a later getNextMatch call start a new
                // fetch.
                mIsRequestingMatches = false;
            } catch (Exception e) {
                Logger.error("mGetNewMatchesHandler", e);
            }
        }
    };

    @Override
    public User getNextMatch(){
        User nextMatch = null;
        try {
            nextMatch = mQueue.poll();
            if(mActivity.getViewedMatches().size() >= 10 || mQueue.size() <= 5) {
                if(!mIsRequestingMatches){
                    Logger.debug("Downloading more matches.");
                    // Each refill also reports the viewed list; that update's handler later trims
                    // the list, which brings the ten-viewed trigger back down.
                    sendMatchesSeen(mActivity.getViewedMatches());
                    mIsRequestingMatches = true;
                    // if we don't have a location, use the address
                    if(mLastLocation == null){
                        mSender.send(new GetMatchesRequest(mAddress, mActivity)
                                , mGetNewMatchesHandler, mActivity);
                    } else {
                        mSender.send(new GetMatchesRequest(mLastLocation, mActivity)
                                , mGetNewMatchesHandler, mActivity);
                    }
                } else if(mQueue.size() <= 5){
                    Logger.debug("need more matches but we're requesting so just chillax");
                }
            }
            Logger.debug("Matches Left in Queue: " + mQueue.size());
        } catch (Exception e){
            Logger.error("getNextMatch", e);
        }
        return nextMatch;
    }

    /**
     * Builds the seen update's JSON array text from the activity's current viewed list, one object
     * per match with id, position, city, state and server-formatted time; on any error the
     * exception is logged and no partial array is returned.
     */
    private String createMatchesSeenJSON(){
        String matchJSON = "";
        try {
            ArrayList<User> viewedMatches = mActivity.getViewedMatches();
            JSONArray matchesJSON = new JSONArray();
            for(User match : viewedMatches){
                JSONObject matchJSONObj = new JSONObject();
                matchJSONObj.put("match_id", match.getId());
                // Each viewed match needs MatchData here; a null throws and discards the whole
                // array.
                matchJSONObj.put("lat", match.getMatchData().getLat());
                matchJSONObj.put("lng", match.getMatchData().getLng());
                matchJSONObj.put("city", match.getMatchData().getCity());
                matchJSONObj.put("state", match.getMatchData().getState());
                matchJSONObj.put("time", DateUtil.formatServerDate(match.getMatchData().getMatchDate()));
                matchesJSON.put(matchJSONObj);
            }
            matchJSON = matchesJSON.toString();
        } catch (Exception e){
            Logger.error("", e);
        }
        return matchJSON;
    }

    @Override
    public void sendMatchesSeen(ArrayList<User> matchesSeen) {
        // A shallow copy fixes which users the completion handler removes, even if the activity's
        // list grows while the request is pending.
        mSeenCopy = (ArrayList<User>) matchesSeen.clone();
        mIsSendingSeenMatches = true;
        mSender.send(new UpdateMatchesSeenRequest(createMatchesSeenJSON()),
                mSendSeenMatchesHandler, mActivity);
    }

    /**
     * The response body is ignored; only completion and failure matter.
     */
    private AbstractRequestHandler mSendSeenMatchesHandler = new AbstractRequestHandler() {

        @Override
        public void consumeData(JSONObject requestData) {

        }

        @Override
        public void onComplete() {
            mIsSendingSeenMatches = false;
            // removeAll drops every viewed entry equal to one that was sent, so matches viewed
            // after the send are left for the next update.
            mActivity.getViewedMatches().removeAll(mSeenCopy);
        }

        @Override
        public void onError(IRequest failedRequest) {
            mIsSendingSeenMatches = false;
            // Also clears mIsRequestingMatches, so a later getNextMatch may start a new fetch.
            mIsRequestingMatches = false;
        }
    };

    @Override
    public LinkedList<User> getQueue() {
        return mQueue;
    }
}
