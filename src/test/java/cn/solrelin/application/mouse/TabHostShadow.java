package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a TabHost under Robolectric, which on a device is LocalActivityManager's:
 * each tab's activity is started from its intent with the tab host's activity as parent, its
 * window is shown in the tab content and takes focus, the current one is resumed and the one left is paused and
 * hidden, and all of them end with their parent.
 * Robolectric's own shadow only records the tab specs.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @RealObject
    private TabHost host;

    private final List<TabHost.TabSpec> specs = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> tabs = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;

    /** The tab's activity, or null while that tab was never shown. */
    public static Activity tabActivity(TabHost host, int index) {
        TabHostShadow shadow = Shadow.extract(host);
        ActivityController<? extends Activity> controller = shadow.tabs.get(index);
        return controller == null ? null : controller.get();
    }

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        super.addTab(spec);
        specs.add(spec);
        tabs.add(null);
        if (specs.size() == 1) {
            watchParent();
            setCurrentTab(0);
        }
    }

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).getTag().equals(tag)) {
                setCurrentTab(i);
                return;
            }
        }
    }

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        if (index < 0 || index >= specs.size() || tabs.get(index) == resumed && resumed != null)
            return;
        if (resumed != null) {
            resumed.pause();
            resumed.get().getWindow().getDecorView().setVisibility(View.GONE);
        }
        ActivityController<? extends Activity> controller = tabs.get(index);
        if (controller == null) {
            Intent intent = shadowOf(specs.get(index)).getContentAsIntent();
            Class<? extends Activity> type = activityClass(intent);
            controller = Robolectric.buildActivity(type, intent);
            shadowOf(controller.get()).setParent((Activity) host.getContext());
            tabs.set(index, controller);
            controller.create().start().postCreate(null).resume();
        } else {
            controller.resume();
        }
        View window = controller.get().getWindow().getDecorView();
        if (window.getParent() == null)
            ((ViewGroup) host.findViewById(android.R.id.tabcontent)).addView(window,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        window.setVisibility(View.VISIBLE);
        // as the host does, the shown content takes focus, so keys pressed on the main screen reach the tab
        window.setFocusableInTouchMode(true);
        ((ViewGroup) window).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        window.requestFocus();
        resumed = controller;
        super.setCurrentTab(index);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The children end when their parent does. */
    private void watchParent() {
        final Activity parent = (Activity) host.getContext();
        parent.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity activity) {
                if (activity != parent)
                    return;
                parent.getApplication().unregisterActivityLifecycleCallbacks(this);
                for (ActivityController<? extends Activity> controller : tabs) {
                    if (controller == null)
                        continue;
                    if (controller == resumed)
                        controller.pause();
                    controller.stop().destroy();
                }
                resumed = null;
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }
}
