/*
 * Drives the networks screens end to end against SERVER: it signs in, waits for the group list,
 * opens the all-connections group, and checks paging, search and invite on its people list. The
 * lists fill asynchronously, so both tests poll with waitFor. Both tests use SERVER.calls to count
 * and inspect the GET requests to /networks/4 in the order they were made. The second test holds
 * SERVER's monitor while the details screen starts and a search is issued, so the first page's
 * answer can only arrive after the search request.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.activities.impl.MyNetworkDetailsActivity;
import com.ixnovio.canwenetwork.activities.impl.MyNetworksActivity;
import com.ixnovio.canwenetwork.groups.INetworkGroupDetailsItem;
import com.ixnovio.canwenetwork.groups.INetworkGroupItem;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MyNetworksTest extends AppTestCase {

    /**
     * Casts the adapter item at this position. Every details row is taken to be an
     * INetworkGroupDetailsItem, so any other row type here throws ClassCastException.
     */
    private static INetworkGroupDetailsItem item(ListView list, int position) {
        return (INetworkGroupDetailsItem) list.getAdapter().getItem(position);
    }

    @Test
    public void groupsThenTheirPeoplePagedSearchedAndInvited() {
        signIn(false);
        MyNetworksActivity networks = Robolectric.buildActivity(MyNetworksActivity.class).setup().get();
        ListView groups = (ListView) networks.findViewById(R.id.my_networks_list);
        // Northwind holds none of member 1's connections, so it is left out
        waitFor(() -> null != groups.getAdapter() && groups.getAdapter().getCount() == 3);
        // Row 0 is inflated straight from the adapter so its section label and group label can be
        // read without laying out the ListView.
        View first = groups.getAdapter().getView(0, null, groups);
        assertEquals("Companies", ((TextView) first.findViewById(R.id.label)).getText().toString());
        assertEquals("Brightline", ((TextView) first.findViewById(R.id.network_group_item_label)).getText().toString());
        assertEquals("Everyone", ((INetworkGroupItem) groups.getAdapter().getItem(2)).getHeadline());

        // Position 2 is the last of the three groups, the one headed "Everyone". Clicking it
        // starts the details activity, and its intent is then fed to a fresh Robolectric
        // controller.
        groups.performItemClick(null, 2, 2);
        Intent open = shadowOf(networks).getNextStartedActivity();
        MyNetworkDetailsActivity details = Robolectric.buildActivity(MyNetworkDetailsActivity.class, open)
                .setup().get();
        assertEquals("ALL CONNECTIONS", ((TextView) details.findViewById(R.id.heading)).getText().toString());
        ListView people = (ListView) details.findViewById(R.id.network_details_list);
        waitFor(() -> people.getAdapter().getCount() == 25);
        // the 9 members come first, then the first 16 of the 20 people to invite
        assertEquals("On CanWe Network", item(people, 0).getGroupHeadline());
        // Index 9 is the first row to invite because the 9 members fill indexes 0 to 8.
        assertEquals("Invite to CanWe Network", item(people, 9).getGroupHeadline());

        // scrolling to the last row asks for the next 25, which the queue already fetched
        waitFor(() -> SERVER.calls("GET", "/networks/4").size() == 2);
        // Asking for the view of row 24, the last loaded row, is what triggers the next page.
        // Idling the main looper for 500 ms lets the posted callbacks run.
        people.getAdapter().getView(24, null, people);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 9 members plus all 20 people to invite gives 29 rows. The set then checks that no
        // LinkedIn id appears twice after the pages are merged.
        waitFor(() -> people.getAdapter().getCount() == 29);
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 29; i++) {
            seen.add(item(people, i).getLinkedInId());
        }
        assertEquals(29, seen.size());
        // The second GET must start at offset 25, the size of the first page.
        assertEquals("25", SERVER.calls("GET", "/networks/4").get(1).param("offset"));

        EditText search = (EditText) details.findViewById(R.id.search);
        search.setText("grace");
        // The third GET to /networks/4 carries the typed text as its query parameter, and the list
        // is replaced by its single hit.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> people.getAdapter().getCount() == 1);
        assertEquals("grace", SERVER.calls("GET", "/networks/4").get(2).param("query"));

        View row = people.getAdapter().getView(0, null, people);
        // Invite opens the compose screen for a result. That screen is built from the captured
        // intent, and its right button sends the LinkedIn message to li-101 and then finishes.
        row.findViewById(R.id.invite).performClick();
        IntentForResult compose = shadowOf(details).getNextStartedActivityForResult();
        InviteMessageActivity screen = Robolectric.buildActivity(InviteMessageActivity.class, compose.intent)
                .setup().get();
        screen.findViewById(R.id.right_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals("li-101", waitForCalls("POST", "/social/message/linkedin", 1).get(0).param("recipient_id"));
        // Only the RESULT_OK handed back to the details screen marks the row as invited. The
        // re-inflated row then shows the check mark and hides the invite button.
        shadowOf(details).receiveResult(compose.intent, Activity.RESULT_OK, null);
        row = people.getAdapter().getView(0, null, people);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_mark).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.invite).getVisibility());

        // Cancelling the search is expected to restore the 29 rows loaded before it.
        details.findViewById(R.id.cancel).performClick();
        assertEquals(29, people.getAdapter().getCount());
    }

    @Test
    public void searchStartedWhileTheFirstPageIsAskedForShowsOnlyItsHits() {
        signIn(false);
        Intent open = new Intent(context(), MyNetworkDetailsActivity.class)
                .putExtra("url", SERVER.baseUrl() + "/networks/4").putExtra("headline", "All connections");
        MyNetworkDetailsActivity details;
        synchronized (SERVER) { // the stand-in answers the first page only after the search is asked
            details = Robolectric.buildActivity(MyNetworkDetailsActivity.class, open).setup().get();
            EditText search = (EditText) details.findViewById(R.id.search);
            search.setText("grace");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        ListView people = (ListView) details.findViewById(R.id.network_details_list);
        // Two GETs must reach the server: one for the first page and one for the search.
        waitForCalls("GET", "/networks/4", 2);
        // Each poll idles the main looper so late replies get delivered. It stops once rows exist
        // and no banner is showing, which means loading is over.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return people.getAdapter().getCount() > 0 && null == details.mBannerManager.getVisibleType();
        });
        // Only the search hit may remain. Had the late first-page reply been applied, its rows
        // would be in the list too.
        assertEquals(1, people.getAdapter().getCount());
        assertEquals("li-101", item(people, 0).getLinkedInId());
    }
}
