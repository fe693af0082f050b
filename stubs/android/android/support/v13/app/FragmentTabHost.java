/*
 * Tab switches run at once, even before the host is attached to a window, and are executed
 * immediately, unlike the Support Library class, which switches only once attached and leaves its
 * commit to run later.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Working replacement for the Support Library's support-v13 FragmentTabHost, which no package
 * registry here serves. Written from MainActivty's calls: a TabHost whose tabs are native
 * android.app.Fragment classes shown in a container of the activity (R.id.realtabcontent).
 * The TabHost's own content views are empty placeholders; changing tab detaches the previous
 * tab's fragment and adds (first time) or attaches (later) the new one, then tells the caller's
 * listener.
 */
public class FragmentTabHost extends TabHost {

    /**
     * Nothing here saves or restores the current tab when the activity is recreated, unlike the
     * library class, which keeps it in its saved state.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private TabHost.OnTabChangeListener mOnTabChangeListener;
    private TabInfo mLastTab;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    public FragmentTabHost(Context context) {
        super(context);
        init();
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The host listens itself; the caller's listener is kept and called after the switch.
        super.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                showTab(tabId);
                if (mOnTabChangeListener != null) {
                    mOnTabChangeListener.onTabChanged(tabId);
                }
            }
        });
    }

    /**
     * Must precede addTab. The tab widget and tab content come from the layout
     * (@android:id/tabs, @android:id/tabcontent).
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
    }

    @Override
    public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    /**
     * Adds a tab showing a fragment of the given class, created with args when first shown.
     * The first tab added becomes the current one.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });

        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);

        // After the activity is recreated the manager has the tab's fragment again: reuse it,
        // detached until its tab is shown.
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            mFragmentManager.beginTransaction().detach(info.fragment).commit();
            mFragmentManager.executePendingTransactions();
        }

        mTabs.add(info);
        addTab(tabSpec);

        // The first tab becomes current. TabHost.addTab does that itself; Robolectric's TabHost
        // does not, so it is done here then.
        if (mLastTab == null) {
            setCurrentTab(0);
        }
    }

    private void showTab(String tabId) {
        TabInfo newTab = null;
        for (TabInfo info : mTabs) {
            if (info.tag.equals(tabId)) {
                newTab = info;
            }
        }
        if (newTab == null || newTab == mLastTab) {
            return;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mLastTab != null && mLastTab.fragment != null) {
            ft.detach(mLastTab.fragment);
        }
        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
            ft.add(mContainerId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        mLastTab = newTab;
        ft.commit();

        // done now, so findFragmentById(containerId) answers the new tab's fragment at once
        mFragmentManager.executePendingTransactions();
    }
}
