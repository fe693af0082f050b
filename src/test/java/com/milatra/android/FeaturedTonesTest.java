/*
 * Tests the Featured tab's hashtag pager and tone lists against the test server, including runs
 * where the server is set to fail one request. openFeatured selects tab 0 and waits until the
 * pager exists and has pages. swipeToPage then makes each page current in order, either stopping
 * at the page showing a given hashtag or, with null, running to the last page. The first test
 * gives its own hashtag more tones than any other so that it must appear among the featured.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.milatra.android.tab0.FeaturedTonesFragment;
import com.milatra.android.tab0.HashtagTonesFragment;

import org.json.JSONArray;
import org.junit.Test;

public class FeaturedTonesTest extends AppTestBase {

    private static ViewPager openFeatured(MainActivty main) throws Exception {
        main.getTabHost().setCurrentTab(0);
        // The pager view may not exist until the tab's fragment has been built, hence the null
        // check before reading its adapter.
        idleUntil("the featured hashtags", () -> main.findViewById(R.id.pager) != null
                && ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() > 0);
        return (ViewPager) main.findViewById(R.id.pager);
    }

    /** Swipes to each page in turn; the page that shows this text, or null. */
    private static View swipeToPage(ViewPager pager, String text) {
        // Only laid-out pages are children of the pager, so each page is made current and idled
        // before the children are searched. A null text never matches, so every page is visited,
        // null is returned, and the last page is left current.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idleFor(1000);
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                TextView name = (TextView) page.findViewById(R.id.hashtagNameTxt);
                if (text != null && name.getText().toString().equals(text)) {
                    return page;
                }
            }
        }
        return null;
    }

    @Test
    public void featuredHashtagPageOpensItsTonesAboveTheHomeTones() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        // more tones than any hashtag other tests made, so this one is among the featured
        int most = 0;
        JSONArray featured = request(me, "featured_hashtags").getJSONArray("featured_hashtags");
        for (int i = 0; i < featured.length(); i++) {
            most = Math.max(most, featured.getJSONObject(i).getInt("tones_count"));
        }
        final String tag = unique("feat");
        final int count = most + 1;
        for (int i = 0; i < count; i++) {
            TonesTest.postTone(bob, "-1", tag);
        }
        logInApp(me);
        final MainActivty main = startMain();
        ViewPager pager = openFeatured(main);
        final FeaturedTonesFragment tab = (FeaturedTonesFragment) topFragment(main);
        idleUntil("the home tones", () -> tab.listView.getCount() > 1);
        // Calling getView with a null convertView builds the first row straight from the adapter,
        // independent of what the list has laid out.
        View row = tab.tonesAdapter.getView(0, null, tab.listView);
        assertEquals(bob.nickname, ((TextView) row.findViewById(R.id.txtUsername)).getText().toString());

        View page = swipeToPage(pager, "#" + tag);
        assertNotNull(page);
        assertEquals(String.valueOf(count),
                ((TextView) page.findViewById(R.id.tonesCountNumberTxt)).getText().toString());
        // Clicking the page's image pushes HashtagTonesFragment, whose list must show all of bob's
        // tones for this tag.
        page.findViewById(R.id.imageView).performClick();
        idleUntil("the hashtag's tones", () -> topFragment(main) instanceof HashtagTonesFragment
                && ((HashtagTonesFragment) topFragment(main)).listView.getCount() == count);
    }

    @Test
    public void swipingThroughEightFeaturedHashtagsKeepsWorking() throws Exception {
        TestUser me = newUser();
        // This makes eight tones with eight different hashtags, one tone each.
        for (int i = 0; i < 8; i++) {
            TonesTest.postTone(me, "-1", unique("slide"));
        }
        logInApp(me);
        ViewPager pager = openFeatured(startMain());
        swipeToPage(pager, null);
        // After swipeToPage with null, the pager must rest on the last page.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
    }

    private static void idleUntilUsable(final MainActivty main, final int progressBar)
            throws Exception {
        // The screen counts as usable only when the spinner is gone and the window no longer has
        // FLAG_NOT_TOUCHABLE. A hidden spinner alone would still leave touches blocked.
        idleUntil("the spinner gone", () -> main.findViewById(progressBar) != null
                && main.findViewById(progressBar).getVisibility() == View.GONE
                && (main.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    @Test
    public void eachFailedLoadLeavesTheScreenUsable() throws Exception {
        logInApp(newUser());
        MainActivty main = null;
        for (String request : new String[]{"home_tones", "featured_hashtags"}) {
            // clearFailing drops the previous round's failure, so each round has exactly one
            // failing request and a freshly started MainActivty.
            server.clearFailing();
            server.setFailing(request, true);
            main = startMain();
            main.getTabHost().setCurrentTab(0);
            idleUntilUsable(main, R.id.progressBarLoadFeatured);
        }

        server.setFailing("hashtag_tones", true);
        HashtagTonesFragment hashtag = new HashtagTonesFragment();
        Bundle args = new Bundle();
        args.putString("hashtagName", "any");
        hashtag.setArguments(args);
        // main holds the activity from the loop's last round, and the hashtag screen is pushed
        // onto it while hashtag_tones fails.
        main.pushFragments(hashtag);
        idleUntilUsable(main, R.id.progressBarLoadTones);
    }
}
