/*
 * Shows a bottom-sheet picker for adding a chart study, either as a list of study groups, as one
 * flat list of all studies with a text filter, or as the studies of one opened group.
 * DialogController owns the views and the current Mode. switchMode calls fillItems, which rebuilds
 * one StudyItem per row into the holder and the items list, and FilterWatcher hides or shows those
 * rows as the filter text changes. Opening a group or going back from it runs a slide-out
 * animation, then swaps the content when the matching slide-in starts. Picking a study either
 * opens a subscription dialog on an Activity or adds a selected copy to StudyManager and dismisses
 * the dialog.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.AnimationListenerAdapter;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;
import chart.Study;
import chart.StudyGroup;
import chart.StudyManager;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bottom Sheet dialog component to select chart study.
 * 
 * It has two main modes to work:
 * 1. Group view - good for first time selection
 * 2. List view - better to find the item quickly.
 */
public class AddStudyDialog extends BottomSheetDialog {

    /**
     * The Right link toggles between GROUPS and ALL_STUDIES; SELECTED_GROUP is reached only by
     * tapping a group row and left only through the back actions.
     */
    private static enum Mode {
        GROUPS,          // show groups    
        ALL_STUDIES,     // show all studies  (fast search)
        SELECTED_GROUP   // studies from group 
    }
    
    /**
     * Orders studies by name, with a null or empty name sorting first. Names that are the same
     * reference (including both null) compare equal before any other check, so compareTo is
     * reached only when both names are non-empty. For example, a study with name "" against one
     * named "RSI" gives -1.
     */
    private static final Comparator<Study> STUDY_COMPARATOR = new Comparator<Study>() {
        @Override
        public int compare(Study l, Study r) {
            int res;
            if (l.getName() == r.getName() ) {
                res = 0;
            } else if (LogUtils.isNullOrEmpty(l.getName()) ) {
                res = -1;
            } else if (LogUtils.isNullOrEmpty(r.getName()) ) {
                res = 1;
            } else {
                res = l.getName().compareTo(r.getName());
            }
            return res;
        }
    };
    
    /**
     * Replaced by setup, which the constructor calls and selectStudy calls again after a study is
     * added, so each setup starts a new controller in its initial mode.
     */
    private DialogController controller;

    private static final class DialogController {

        private final Animation slideLeftOut;
        private final Animation slideLeftIn;
        
        private final Animation slideRightOut;
        private final Animation slideRightIn;
        
        private final String title;
        private final EditText filterEditor;
        
        /** view layout */
        private final View rootView;
        
        private final TwsToolbar   toolbar;
        private final TextView     rightCommand;     // "Right" link on toolbar 
        private final ViewGroup    studiesHolder;    // holder for study items added to scroll as children 
        private final NestedScrollView     scrollView;
        
        /** list of study items to manage filtering */ 
        private final List<StudyItem<?>> items = new ArrayList<>();
                
        /**
         * Read by AddStudyDialog.onBackPressed to decide whether Back leaves an opened group or
         * closes the dialog.
         */
        private Mode mode = Mode.GROUPS;
        
        /** parent dialog */ 
        private final AddStudyDialog dialog;
        
        /** flag with groups availability at time of object creation. */
        private final boolean hasGroups = hasVisibleGroups();
        
        private final List<StudyGroup>  groups = buildGroups();
        
        /**
         * Created with this controller so the watcher can walk the current items list whenever the
         * filter changes.
         */
        private final FilterWatcher     filterWatcher = new FilterWatcher(this);
        
        public DialogController(AddStudyDialog d,View view,String title) {
            this.dialog   = d;
            this.title    = title;
            this.rootView = view;
            
            filterEditor = (EditText) view.findViewById(AppResources.ViewIds.studies_filter_editor);
            // The text is cleared before the watcher is registered, so this line does not trigger
            // a filter pass.
            filterEditor.setText("");
            
            ViewUtils.attachFilterListener(filterEditor, filterWatcher, AppResources.ViewIds.studies_filter_editor, null);
            filterEditor.addTextChangedListener(filterWatcher);
        
            toolbar = (TwsToolbar) view.findViewById(AppResources.ViewIds.window_title);
            View navPane = toolbar.getNavigationView();
            // The toolbar navigation view acts as the Back action: it closes the dialog in the two
            // top-level modes and returns to the groups view from an opened group.
            navPane.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackClicked();
                }
            });
            
            rightCommand = (TextView) view.findViewById(AppResources.ViewIds.right_cmd_txt);
            rightCommand.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onRightClicked();
                }
            });
            
            slideLeftOut = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimRes.slide_left_out);
            // All four slides use the same 200 ms duration, so an out animation and the in
            // animation that follows it take equal time.
            slideLeftOut.setDuration(200);
            
            slideLeftIn = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimRes.slide_left_in);
            slideLeftIn.setDuration(200);
            
            slideRightOut = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimRes.slide_right_out);
            slideRightOut.setDuration(200);
            
            slideRightIn = AnimationUtils.loadAnimation(dialog.getContext(), AppResources.AnimRes.slide_right_in);
            slideRightIn.setDuration(200);
            
            studiesHolder = (ViewGroup) view.findViewById(AppResources.ViewIds.studies_holder);
            scrollView = (NestedScrollView) view.findViewById(AppResources.ViewIds.scroll);

            // initial state 
            switchMode(hasGroups ? Mode.GROUPS : Mode.ALL_STUDIES, null);
        }
        
        /**
         * switch the dialog layout to new mode.
         *    
         */
        private void switchMode(Mode m,StudyGroup selectedGroup) {
            // The mode must be set before fillItems, because fillItems picks the content, toolbar
            // texts and filter visibility from it.
            this.mode = m;
            
            fillItems(selectedGroup);
           
            // Returns to the top so the new content is not shown at the previous content's scroll
            // offset.
            scrollView.scrollTo(0 /* x position */, 0  /* y position */);
           
        }

        /**
         * Toggles between the groups view and the all studies view.
         */
        private void onRightClicked() {
            if (mode == Mode.ALL_STUDIES) {
                switchMode(Mode.GROUPS, null);
            } else if (mode == Mode.GROUPS){
                switchMode(Mode.ALL_STUDIES, null);
            } else {
                // fillItems hides the Right link in SELECTED_GROUP, so this branch is reached only
                // if a click arrives in that mode.
                LogUtils.logFailure(String.format("AddStudyDialog - ignoring 'Right' link pressing since wrong mode '%s'", mode));
            }
        }

        /**
         * Closes the dialog, or goes back from a selected group to the groups view.
         */
        private void onBackClicked() {
            if (mode == Mode.ALL_STUDIES || mode == Mode.GROUPS){
                dialog.dismiss();
            } else if (mode == Mode.SELECTED_GROUP){
                // Navigation clicks stay disabled for the whole out-then-in sequence so a second
                // tap cannot start another transition; fillItems re-enables them when the groups
                // view is built.
                toolbar.getNavigationView().setClickable(false);
                slideRightOut.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each back transition installs a new listener that replaces the previous
                        // one. The groups content is swapped in when the slide-in starts, so the
                        // holder slides in already showing the groups.
                        slideRightIn.setAnimationListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                switchMode(Mode.GROUPS, null);   
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        
                        studiesHolder.startAnimation(slideRightIn);
                    }

                });
                
                studiesHolder.startAnimation(slideRightOut);
            } else {
                LogUtils.logFailure(String.format("AddStudyDialog - ignoring 'Back' link pressing since wrong mode '%s'", mode));
            }
        }
        
        /**
         * @return whether at least one group has a non-empty id.
         */
        private static boolean hasVisibleGroups() {
            // Only groups with a non-empty id count. For example, if every group's id is null or
            // empty, the result is false.
            List<StudyGroup> groups = new ArrayList<>();
            
            for (StudyGroup g : StudyManager.groups) {
                if (LogUtils.isNullOrEmpty(g.getId())) {
                    continue;
                }
                groups.add(g);
            }
            return ! groups.isEmpty();
        }
        
        /**
         * Copy all groups and related studies with id's not greater than separate chart id value. 
         */
        private static List<StudyGroup> buildGroups() {
            // Every group is copied, including groups left with no studies and groups with an
            // empty id; the copies keep only studies whose id is at or below
            // StudyManager.separateChartId. With separateChartId 50, a study with id 51 is left
            // out of its copy.
            List<StudyGroup> res = new ArrayList<>();
            
            for (StudyGroup g : StudyManager.groups) {
                StudyGroup copyGrp = new StudyGroup(g.getId(), g.getName());
                res.add(copyGrp);
                
                for (Study s : g.getStudies()) {
                    if (s.getId() <= StudyManager.separateChartId) {
                        copyGrp.addStudy(s);
                    }
                }
            }

            return res;            
        }
        
        /**
         * Collect studies for group (can be null) or for all groups
         * 
         * @param g   group to collect studies from (can be null).
         */
        private List<Study> collectStudies(StudyGroup g) {
            // The set keeps a study that belongs to several groups only once in the all-studies
            // list. This relies on Study's equals and hashCode.
            Set<Study> tempRes = new HashSet<>();
            
            for (StudyGroup group : groups) {
                // for all groups OR specified group 
                if (g == null || g.equals(group)) {
                    // For a given group, the scan stops at the first copy equal to it. If no copy
                    // is equal, the result is empty.
                    tempRes.addAll(group.getStudies());

                    if (g != null) {
                        break;
                    }
                }
            }
            
            List<Study> res = new ArrayList<>();
            
            if (! tempRes.isEmpty()) {
                res.addAll(tempRes);
                // The set has no defined order, so the list is sorted by name before any rows are
                // built.
                Collections.sort(res, STUDY_COMPARATOR);
            }
            
            return res;
        }
        
        /**
         *  Fills content for specific mode.
         *  For Groups dialog displays list of groups, for other displays list of studies - either all available or for 
         *  specific group.
         *  
         * @param g group to show studies for 
         */
        protected void fillItems(StudyGroup g) {
            LayoutInflater li = LayoutInflater.from(dialog.getContext());
            List<?> content = null;
            
            // The old rows and their filter wrappers are dropped together, so items always matches
            // the views in studiesHolder.
            studiesHolder.removeAllViews();
            items.clear();
            
            // Right link switches between Mode.GROUPS and Mode.ALL_STUDIES
            final boolean showRightCommand = hasGroups && (mode == Mode.GROUPS || mode == Mode.ALL_STUDIES);  
            rightCommand.setVisibility(showRightCommand ? View.VISIBLE : View.GONE);
            rightCommand.setClickable(showRightCommand);
            
            // re-enable back button, disabled while animating
            toolbar.getNavigationView().setClickable(true); 
            
            // filter is shown only for Mode.ALL_STUDIES mode
            filterEditor.setVisibility(mode == Mode.ALL_STUDIES ? View.VISIBLE : View.GONE);   
           
            if (mode == Mode.GROUPS) {
                content = groups;
                
                // Compose Group items.
                for (StudyGroup group : groups) {
                    // Each row is inflated without attaching to the parent and then added
                    // explicitly, so it takes the holder's layout params.
                    View v = li.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                    studiesHolder.addView(v);
                    
                    items.add(new GroupItem(v, group, this));
                }
                
                // update Toolbar components
                toolbar.setTitleText(ResourceLookup.getString(AppResources.StringRes.SELECT_GROUP));
                // In the groups view, the link label offers the sorted flat list; in the
                // all-studies view it offers groups.
                rightCommand.setText(AppResources.StringRes.SORTED);
            } else if (mode == Mode.ALL_STUDIES) {
                List<Study> list = collectStudies(null);
                content = list;

                // Compose Study items.
                for (Study study : list) {
                    View v = li.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                    studiesHolder.addView(v);
                    
                    items.add(new StudyItemView(v, study, this));
                }
                
                // update Toolbar components
                toolbar.setTitleText(ResourceLookup.getString(AppResources.StringRes.SELECT_STUDY));
                rightCommand.setText(AppResources.StringRes.GROUPS);
                
                // Re-applies any filter text already typed to the newly built rows, because the
                // watcher only reacts to later text changes.
                filterWatcher.applyFilter();
            } else if (mode == Mode.SELECTED_GROUP) {
                // With a null group, the holder stays empty, the toolbar title is not updated and
                // only a failure is logged.
                if (g != null) {
                    List<Study> list = collectStudies(g);
                    content = list;

                    // Compose Study items.
                    for (Study study : list) {
                        View v = li.inflate(AppResources.LayoutIds.studies_add_dialog_item, studiesHolder, false);
                        studiesHolder.addView(v);
                        
                        items.add(new StudyItemView(v, study, this));
                    }
                    
                    // update Toolbar components
                    toolbar.setTitleText(ResourceLookup.getString(AppResources.StringRes.SELECT_STUDY));
                } else {
                    LogUtils.logFailure("AddStudyDialog - failed to fill studies for selected group since group is null. ");
                }
            }
            
            // The content dump is logged only while a login is pending.
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue(String.format("AddStudyDialog - " + "filling studies modode='%s', selectedGroup='%s', content %s", mode, g, content), true);
            }
        }
        
        /**
         * Choose a study to be selected
         */
        public void selectStudy(Study study) {
            // A study with service ids needs a subscription, so a dialog with the study name and
            // service ids is requested from the owner Activity, or from the current Activity if no
            // owner is set; nothing is added to the chart in that case.
            if (!LogUtils.isNullOrEmpty(study.getServiceIds())) {
                Bundle b = new Bundle();
                b.putString("atws.study.name", study.getName());
                b.putString("atws.study.service_ids", study.getServiceIds());
                Activity activity = dialog.getOwnerActivity();
                if (activity == null) {
                    activity = ComponentLocator.getCurrentActivityInstance();
                }
                if (activity != null)
                    activity.showDialog(86, b);
                else
                    LogUtils.logFailure("AddStudyDialog - failed to open study - subscription dialog since no Activity found");
            } else {
                // A copy is marked selected and titled, so the study held in the groups stays
                // unchanged.
                Study copy = study.copy();
                
                copy.setSelected(true);
                
                copy.setTitle(title);
                StudyManager.addSelectedStudy(copy);
                // Rebuilds the controller on the same root view before dismissing, so the next
                // showing starts from the initial mode with groups rebuilt from StudyManager.
                dialog.setup(rootView, title);
                dialog.dismiss();
            }
        }

        /**
         * Mirrors onBackClicked with left-hand slides: the studies of the tapped group replace the
         * groups when the slide-in starts, and fillItems re-enables the navigation view.
         */
        public void openGroup(final StudyGroup group) {
            toolbar.getNavigationView().setClickable(false);
            slideLeftOut.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    slideLeftIn.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            switchMode(Mode.SELECTED_GROUP, group);   
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    
                    studiesHolder.startAnimation(slideLeftIn);
                }

            });
            
            studiesHolder.startAnimation(slideLeftOut);
        }
    }

    /**
     * Wraps one inflated row and the group or study it shows, routing a click on the row to the
     * subclass with that object and hiding or showing the row for a filter.
     */
    private static abstract class StudyItem<T> {
        protected final DialogController controller;
        protected final TextView nameView;
        private final View itemView;
        private final T item;
        /**
         * Filled on the first non-empty filter from the text the subclass constructor put into
         * nameView.
         */
        private String upperNameCache;
        
        StudyItem(View view,T item,DialogController controller) {
            this.item = item;
            this.itemView = view;
            this.controller = controller;
                    
            nameView = (TextView) view.findViewById(AppResources.ViewIds.study_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click passes the wrapped object rather than the View, so subclasses act
                    // on the group or study directly.
                    onItemClicked(StudyItem.this.item);
                }
            });
            
        }

        abstract void onItemClicked(T clicked);

        /**
         * @param upperFilter - upper-cased filter text, applie to upper-cased name as well.
         * 
         * @return true - if other info besides name matches filter 
         */
        abstract boolean matches(String upperFilter);

        /**
         *  Checks whether name matches filting criteria, if not - delegates checking to sub-class.
         */
        private void applyFilter(String filter) {
            final boolean set; 
            
            // check for empty filter
            if (LogUtils.isNullOrEmpty(filter)) {
                set = true;
            } else {
                // cache upper-case name to optimize future filtering.
                if (LogUtils.isNullOrEmpty(upperNameCache) ) {
                    upperNameCache = nameView.getText().toString().toUpperCase();
                }
                final String upperFilter = filter.toUpperCase();
                
                //Case-insensitive matching:
                set = upperNameCache.contains(upperFilter) || matches(upperFilter);
            }
            
            itemView.setVisibility(set ? View.VISIBLE : View.GONE);
        }
    }
        
    private static class GroupItem extends StudyItem<StudyGroup> {

        /**
         * A group row matches a filter only by its name.
         */
        boolean matches(String upperFilter) {
            // there are no other info to match 
            return false;
        }

        public GroupItem(View view,StudyGroup group,DialogController c) {
            super(view,group,c);
            
            nameView.setText(group.getName());            
        }
        
        void onItemClicked(StudyGroup clicked) {
            controller.openGroup(clicked);
        }

    }    

    private static class StudyItemView extends StudyItem<Study> {
        
        /** upper-cased for faster filter matching */  
        private final String upperName;
        
        boolean matches(String upperFilter) {
            return upperName.contains(upperFilter);
        }
        
        public StudyItemView(View v,Study s,DialogController c) {
            super(v, s, c);
            
            nameView.setText(s.getName());            
            // A study row also matches by its code, so the filter finds a study by code even when
            // the code is not part of its name.
            upperName = s.getCode().toUpperCase();
            
            // studies that need a subscription get a distinct color
            if (LogUtils.isNotEmpty(s.getServiceIds())) {
                final Resources r = nameView.getResources();
                
                nameView.setTextColor(r.getColor(AppResources.ColorRes.study_dlg_sudy_subscribe_text));
            }
        }
        
        public void onItemClicked(Study clicked) {
            controller.selectStudy(clicked);
        }
    }

    private static class FilterWatcher extends SimpleTextWatcher implements ViewUtils.FilterListener {
        private String filterText;
        private final DialogController controller ;
        
        FilterWatcher(DialogController ctrl) {
            this.controller = ctrl;
        }
        
        @Override
        public void afterTextChanged(Editable new_) {   
            // The text is trimmed, so leading or trailing spaces alone do not change the filter.
            String newFilter = LogUtils.nullToEmpty(new_.toString()).trim(); 
            
            // The rows are re-filtered only when the trimmed text differs from the text last
            // applied.
            if (! LogUtils.equalsIgnoreEmpty(filterText, newFilter) ) {
                filterText = newFilter;
                applyFilter();
            }
        }

        private void applyFilter() {
            // Walks the controller's current items, so the filter always applies to the rows of
            // the mode being shown.
            for (StudyItem<?> item : controller.items) {
                item.applyFilter(filterText);
            }
            
        }

        @Override
        public void onEditorAttached(EditText e) {
            // Nothing to do.
        }
    }
    
    public AddStudyDialog(Activity activity,String title,boolean isDark) {
        // The dark flag picks one of two dialog styles.
        super(activity, isDark ? AppResources.StyleRes.ChartDialogDark : AppResources.StyleRes.ChartDialog);
        // Storing the owner lets selectStudy find an Activity for the subscription dialog.
        setOwnerActivity(activity);

        LayoutInflater li = getLayoutInflater();
        View rootView = li.inflate(AppResources.LayoutIds.studies_add_dialog, null);
        
        // The controller is built before setContentView, so the rows and mode are in place when
        // the view is shown.
        setup(rootView,title);

        setContentView(rootView);
        ChartSettingsDialog.setupBottomSheet(rootView);
        setCanceledOnTouchOutside(true);
    }
    
    protected void setup(View view,String title) {
        this.controller = new DialogController(this, view, title);
    }

    /**
     * Back from a selected group returns to the groups view.
     */
    @Override
    public void onBackPressed() {
        // The system Back key leaves an opened group the same way the toolbar navigation does,
        // with its animation, and otherwise closes the dialog.
        if (controller.mode == Mode.SELECTED_GROUP) {
            controller.onBackClicked();
         } else {
            super.onBackPressed();
        }
    }
}
