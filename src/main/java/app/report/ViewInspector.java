/*
 * Produces diagnostic text about the UI: a root-first list of view descriptions for the point a
 * touch event hits, and a truncated stack trace string. collectViewPath maps fragment ids to class
 * names, hit-tests the content root with bounded recursion, then walks parents back up, naming
 * each view by fragment, class and resource entry.
 */
package app.report;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewInspector {

    public static String describeClass(Object obj) {
        return obj.getClass().getSimpleName();
    }

    /**
     * Lists views from the outermost one below the content root down to the touched one; an event
     * outside every shown child gives an empty list.
     */
    public static ArrayList<String> collectViewPath(Activity activity, MotionEvent event) {
        final View decorView = activity.getWindow().getDecorView();
        final int id = android.R.id.content;
        ViewGroup root = (ViewGroup) decorView.findViewById(id);

        // Stays null for a host that is not a FragmentActivity or has no fragments, which skips
        // the fragment lookup below; keys are fragment.getId(), so a view with that id is prefixed
        // with the fragment's class name.
        Map<Integer, String> fragmentNames = null;
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments= ((FragmentActivity)activity).getSupportFragmentManager().getFragments();
            if (fragments!= null && !fragments.isEmpty()) {
                fragmentNames = new HashMap<>();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        String fragmentName = describeClass(fragment);
                        fragmentNames.put(fragment.getId(), fragmentName);
                    }
                }
            }
        }

        // Raw coordinates are screen-absolute, matching getLocationOnScreen in containsPoint.
        View view = findViewAt(root, (int) event.getRawX(), (int)event.getRawY(), 1);
        ArrayList<String> viewDescs = new ArrayList<>();
        // The root itself is excluded, and the walk also stops when a parent is not a View.
        while (view != null && view != root) {
            String desc;
            String fragDesc;
            if (fragmentNames != null && view.getId() != View.NO_ID) {
                fragDesc = fragmentNames.get(view.getId());
            } else {
                fragDesc = null;
            }
            desc = describeView(view, fragDesc);
            viewDescs.add(desc);
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // Collected leaf-first, then reversed so index 0 is outermost, e.g. [FrameLayout,
        // LinearLayout|list, Button|ok].
        Collections.reverse(viewDescs);
        return viewDescs;
    }


    private static final int MAX_STACK_ELEMENTS = 50;

    /**
     * Returns the message (empty if null) followed by at most 50 frames, each on a new line
     * prefixed " at "; deeper frames and causes are left out.
     */
    public static String stackTraceOf(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        StringBuilder builder = new StringBuilder(LogUtils.nullToEmpty(e.getMessage()));

        for (int i  = 0; i < trace.length && i < MAX_STACK_ELEMENTS; i++) {
            builder.append("\n at "+trace[i]);
        }

        return builder.toString();
    }


    private static final int MAX_RECURSION_LEVEL = 50;
    private static final int MAX_CHILDREN = 2000;

    /**
     * Hopefully safe and quite efficient methods to guess the view closest to the receiver of passed event.
     * @param x positive x coordinate
     * @param y positive y coordinate
     */
    private static View findViewAt(ViewGroup group, int x, int y, int depth) {
        // Depth starts at 1 from collectViewPath; past 50 nested groups this returns null, and the
        // caller keeps its shallower match.
        View result = null;
        if (depth <= MAX_RECURSION_LEVEL) {
            int count = group.getChildCount();
            if (count <= MAX_CHILDREN) {
                // Takes the lowest-index child that contains the point and descends into it; if
                // nothing deeper matches, that child itself is the result.
                for (int i = 0; i < count; i++) {
                    View child = group.getChildAt(i);
                    if (containsPoint(child, x, y)) {
                        result = child;
                        if (result instanceof ViewGroup) {
                            View deepChild = findViewAt((ViewGroup) result, x, y, depth + 1);
                            if (deepChild != null) {
                                result = deepChild;
                            }
                        }
                        break;
                    }
                }
            } else {
                // failed to scan one level of children feasibly (at least quickly), fallback to the group itself
                result = group;
            }
        }
        return result;
    }

    /**
     * Hidden views never match; Rect.contains includes the left and top edges but not the right
     * and bottom, so a zero-size view contains nothing.
     */
    private static boolean containsPoint(View view, int x, int y) {
        boolean result;
        if (view.isShown()) {
            int[] coord = new int[2];
            view.getLocationOnScreen(coord);
            int leftX = coord[0];
            int topY = coord[1];
            result = new Rect(leftX, topY, leftX + view.getWidth(), topY + view.getHeight()).contains(x, y);
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Produces "fragment|Class|entry" with absent parts dropped, e.g. "Button|ok", or just "View"
     * for an id without a resource name.
     */
    private static String describeView(View view, String fragmentName) {
        StringBuilder b = new StringBuilder();
        int vid = view.getId();
        if (LogUtils.isNotEmpty((CharSequence) fragmentName)) {
            b.append(fragmentName).append("|");
        }


        b.append(describeClass(view));
        if (vid != View.NO_ID) {
            Resources r = view.getContext().getResources();
            // only ids carrying a package part can be resolved to a resource name
            if (vid > 0 && (vid >>> 24) != 0 && r != null) {
                try {
                    String entryname = r.getResourceEntryName(vid);
                    b.append("|").append(entryname);
                } catch (Resources.NotFoundException ignore) {
                }
            }
        }
        return b.toString();
    }

}
