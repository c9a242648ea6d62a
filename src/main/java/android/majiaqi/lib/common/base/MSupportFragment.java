/*
 * Each FragmentManager's stack lives in the static STACKS map, while the fragment's arguments
 * Bundle carries its container id, stack number, request code and result target, so the stack and
 * a pending result can be rebuilt after re-creation. startFragment queues an add-and-hide commit
 * and then pushes the new fragment. popFragment unlinks the fragment, queues the remove and the
 * reveal of the one below, and then hands any result to the starter. updateVisible works out
 * visibility from the resumed, hidden, hint and parent flags and passes the change down to child
 * fragments. MSwipeBackActivity drives the same static helpers for its own manager.
 */
package android.majiaqi.lib.common.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.yokeyword.fragmentation.ISupportActivity;
import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportHelper;
import me.yokeyword.fragmentation.SwipeBackLayout;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Fragment base with Fragmentation-style navigation: every FragmentManager keeps a stack of
 * started fragments (start hides the starter, pop removes the top and shows the one below),
 * results go back to the starter on pop, and onSupportVisible/onSupportInvisible follow what
 * the user actually sees. The stacks are kept here, so start/pop/back work before a pending
 * commit has run.
 */
public class MSupportFragment extends RxFragment implements ISupportFragment {

    /**
     * These keys live in each fragment's arguments, which are saved and restored with the
     * fragment, so their values survive process or configuration re-creation.
     */
    private static final String ARG_CONTAINER = "fragmentation:container";
    private static final String ARG_SEQ = "fragmentation:seq";
    private static final String ARG_REQUEST = "fragmentation:request";
    private static final String ARG_TARGET = "fragmentation:target";
    /**
     * Marks "no request"; every other int, 0 and negatives included, counts as a request code.
     */
    static final int NO_REQUEST = Integer.MIN_VALUE;

    // One stack per FragmentManager; weak references so no value keeps its key alive.
    private static final Map<FragmentManager, List<WeakReference<Fragment>>> STACKS = new WeakHashMap<>();
    /**
     * A shared counter across all managers; push pre-increments it, so the first fragment pushed
     * gets 1. stackList raises it to the largest restored number, so new pushes sort after
     * restored ones (restored 3 and 5 give a next push of 6).
     */
    private static int seq;

    /**
     * Set only when the host context is an RxAppCompatActivity; otherwise it stays null.
     */
    protected RxAppCompatActivity _mActivity;

    /**
     * Set on the started fragment by startFragment and reset after delivery, so a result reaches
     * the starter at most once.
     */
    private int requestCode = NO_REQUEST;
    private Fragment resultTarget;
    /**
     * Unless setFragmentResult runs before the pop, the starter gets RESULT_CANCELED with null
     * data.
     */
    private int resultCode = RESULT_CANCELED;
    private Bundle resultData;
    /**
     * Mirrors onResume/onPause; supportVisible holds the last state reported, so callbacks fire
     * only on a change.
     */
    private boolean resumed;
    private boolean supportVisible;
    /**
     * Must be true before attachToSwipeBack runs, or the view comes back unwrapped; the layout is
     * kept so later toggles reach it.
     */
    private boolean swipeBackEnable;
    private SwipeBackLayout swipeBackLayout;

    // ---- views and context read as non-null from Kotlin ----

    @NonNull
    @Override
    public View getView() {
        // The annotation only changes how Kotlin sees the type; the value comes straight from
        // Fragment.
        return super.getView();
    }

    @NonNull
    @Override
    public Context getContext() {
        return super.getContext();
    }

    public RxAppCompatActivity get_mActivity() {
        return _mActivity;
    }

    // ---- lifecycle ----

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RxAppCompatActivity) _mActivity = (RxAppCompatActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a re-created fragment gets its request code back from the arguments
        if (requestCode == NO_REQUEST && getArguments() != null && getArguments().containsKey(ARG_REQUEST)) {
            requestCode = getArguments().getInt(ARG_REQUEST);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        updateVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hide and show in start and pop land here, which is how the starter turns invisible
        // and the revealed fragment turns visible.
        updateVisible();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the layout with its view means later setSwipeBackEnable calls only store the
        // flag.
        swipeBackLayout = null;
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Transitions are only set when animatorOf returns non-null, so OPEN (from start) asks the
        // animator for open animations and CLOSE (from pop) for close ones; any other transit uses
        // the default.
        FragmentAnimator animator = animatorOf(getActivity());
        if (animator != null && transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return animator.createAnimation(true, enter);
        }
        if (animator != null && transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return animator.createAnimation(false, enter);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // ---- visibility ----

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    @SuppressWarnings("deprecation")
    private void updateVisible() {
        // All four must hold; for example, a resumed child inside a hidden parent stays invisible
        // because parentVisible is false.
        boolean visible = resumed && !isHidden() && getUserVisibleHint() && parentVisible();
        if (visible == supportVisible) return;
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        // Children are recomputed after supportVisible is updated, because their parentVisible
        // reads it. getChildFragmentManager throws on a fragment that is not attached, hence the
        // isAdded guard.
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof MSupportFragment) ((MSupportFragment) child).updateVisible();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean parentVisible() {
        Fragment parent = getParentFragment();
        if (parent == null) return true;
        // An MSupportFragment parent gives its computed flag; any other parent is judged by its
        // raw state.
        if (parent instanceof MSupportFragment) return ((MSupportFragment) parent).supportVisible;
        return parent.isResumed() && !parent.isHidden() && parent.getUserVisibleHint();
    }

    // ---- back ----

    /** Return true to consume the back press; otherwise the activity pops or finishes. */
    public boolean onBackPressedSupport() {
        return false;
    }

    // ---- navigation ----

    public void start(ISupportFragment to) {
        startFragment(this, to, NO_REQUEST);
    }

    public void startForResult(ISupportFragment to, int requestCode) {
        startFragment(this, to, requestCode);
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Removes this fragment from its stack and shows the fragment below it. */
    public void pop() {
        // Runs at once on the main thread; from any other thread it is posted there.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                popFragment(MSupportFragment.this, true);
            }
        });
    }

    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return findFragment(getChildFragmentManager(), fragmentClass);
    }

    /** Adds all fragments to the child container, showing only the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... fragments) {
        // These fragments are not pushed onto a stack, so pop on them returns false until one of
        // them starts another fragment.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment f = (Fragment) fragments[i];
            argsOf(f).putInt(ARG_CONTAINER, containerId);
            t.add(containerId, f, f.getClass().getName());
            // If showPosition is out of range, every fragment is hidden; with three fragments and
            // showPosition 1, numbers 0 and 2 are hidden.
            if (i != showPosition) t.hide(f);
        }
        commit(fm, t);
    }

    /** Shows one child fragment and hides another (all other children when hide is null). */
    public void showHideFragment(ISupportFragment show, ISupportFragment hide) {
        if (show == hide) return;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction t = fm.beginTransaction().show((Fragment) show);
        if (hide != null) {
            t.hide((Fragment) hide);
        } else {
            // With no hide given, every other ISupportFragment child is hidden, whichever
            // container it sits in.
            for (Fragment f : fm.getFragments()) {
                if (f != show && f instanceof ISupportFragment) t.hide(f);
            }
        }
        commit(fm, t);
    }

    // ---- swipe back ----

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        if (swipeBackLayout != null) swipeBackLayout.setSwipeEnabled(enable);
    }

    /** Wraps the view so that a drag from the left edge pops this fragment (when enabled). */
    public View attachToSwipeBack(View view) {
        // Swipe must already be enabled; CommonFragment calls setSwipeBackEnable just before this.
        if (!swipeBackEnable || view == null) return view;
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        // A view with no background gets the theme's window background, so the dragged layer
        // covers the fragment below it.
        if (view.getBackground() == null) {
            TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            view.setBackground(a.getDrawable(0));
            a.recycle();
        }
        layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnSwipeListener(new SwipeBackLayout.OnSwipeListener() {
            @Override
            public void onSwipeStart() {
                // let the fragment below show through while dragging
                View below = viewBelow();
                // start hid the fragment below, so its view is made visible for the length of the
                // drag.
                if (below != null) below.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onSwipeBack() {
                // A non-animated pop; it returns false at the root of the stack.
                return popFragment(MSupportFragment.this, false);
            }

            @Override
            public void onSwipeCancel() {
                View below = viewBelow();
                Fragment f = fragmentBelow();
                // The view is hidden again only while its fragment is still hidden, i.e. when no
                // pop took place.
                if (below != null && f != null && f.isHidden()) below.setVisibility(View.GONE);
            }
        });
        swipeBackLayout = layout;
        return layout;
    }

    @Nullable
    private Fragment fragmentBelow() {
        FragmentManager fm = managerOf(this);
        if (fm == null) return null;
        List<Fragment> stack = stackList(fm);
        int i = stack.indexOf(this);
        // The result is null when this is the root (index 0) or not in the stack (index -1).
        return i > 0 ? stack.get(i - 1) : null;
    }

    @Nullable
    private View viewBelow() {
        Fragment f = fragmentBelow();
        return f == null ? null : f.getView();
    }

    // ---- stack bookkeeping (also used by MSwipeBackActivity) ----

    static void startFragment(final Fragment from, final ISupportFragment toFragment, final int requestCode) {
        if (toFragment == null) return;
        if (!isMainThread()) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    startFragment(from, toFragment, requestCode);
                }
            });
            return;
        }
        FragmentManager fm = managerOf(from);
        // A detached fragment has no manager, and a destroyed manager takes no transactions; in
        // both cases nothing happens.
        if (fm == null || fm.isDestroyed()) return;
        Fragment to = (Fragment) toFragment;
        // A starter added some other way, e.g. by loadMultipleRootFragment, is pushed first so it
        // becomes the fragment a pop returns to.
        if (!stackList(fm).contains(from)) push(fm, from);
        // Once added, the starter's id is its container view id; before its commit runs the id is
        // 0, so the stored ARG_CONTAINER is used.
        int container = from.getId() != 0 ? from.getId() : argsOf(from).getInt(ARG_CONTAINER);
        Bundle args = argsOf(to);
        args.putInt(ARG_CONTAINER, container);
        // Only an MSupportFragment target can take a request; any other ISupportFragment gets no
        // result.
        if (requestCode != NO_REQUEST && to instanceof MSupportFragment) {
            MSupportFragment target = (MSupportFragment) to;
            target.requestCode = requestCode;
            target.resultTarget = from;
            args.putInt(ARG_REQUEST, requestCode);
            try {
                // The stored entry lets deliverResult find the starter again through the manager
                // after re-creation.
                fm.putFragment(args, ARG_TARGET, from);
            } catch (IllegalStateException ignored) {
                // starter not yet known to the manager: the in-memory reference is used
            }
        }
        FragmentTransaction t = fm.beginTransaction();
        if (animatorOf(from.getActivity()) != null) t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The class-name tag is what findFragment looks up first.
        t.add(container, to, to.getClass().getName()).hide(from);
        commit(fm, t);
        // Pushing after the commit is queued also gives the fragment its ARG_SEQ number.
        push(fm, to);
    }

    /** Pops the fragment if it lies above the root of its stack; returns whether it did. */
    static boolean popFragment(Fragment f, boolean animate) {
        FragmentManager fm = managerOf(f);
        if (fm == null || fm.isDestroyed()) return false;
        List<Fragment> stack = stackList(fm);
        int i = stack.indexOf(f);
        // Stack [A, B]: popping A returns false (root), popping B returns true; an unknown
        // fragment (-1) also returns false.
        if (i <= 0) return false;
        // The bookkeeping is updated before the commit, so a second pop right away already sees
        // the new top.
        remove(fm, f);
        SupportHelper.hideSoftInput(f.getView());
        FragmentTransaction t = fm.beginTransaction();
        if (animate && animatorOf(f.getActivity()) != null) t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        t.remove(f);
        // Only popping the top reveals the one below; popping B from [A, B, C] leaves C shown and
        // A hidden.
        if (i == stack.size() - 1) t.show(stack.get(i - 1));
        commit(fm, t);
        // The result reaches the starter at once, while the commit may still be pending.
        if (f instanceof MSupportFragment) ((MSupportFragment) f).deliverResult(fm);
        return true;
    }

    /** Pops the top of the manager's stack when it holds more than one fragment. */
    static boolean popTop(FragmentManager fm) {
        List<Fragment> stack = stackList(fm);
        // The size check keeps a back press from popping the last fragment.
        return stack.size() > 1 && popFragment(stack.get(stack.size() - 1), true);
    }

    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment root) {
        Fragment f = (Fragment) root;
        argsOf(f).putInt(ARG_CONTAINER, containerId);
        commit(fm, fm.beginTransaction().add(containerId, f, f.getClass().getName()));
        push(fm, f);
    }

    @Nullable
    static Fragment topOf(FragmentManager fm) {
        List<Fragment> stack = stackList(fm);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    static <T> T findFragment(FragmentManager fm, Class<T> c) {
        // The tag match comes first, then any added fragment of the class, then stacked fragments
        // whose add commit has not run yet.
        Fragment f = fm.findFragmentByTag(c.getName());
        if (c.isInstance(f)) return c.cast(f);
        for (Fragment x : fm.getFragments()) {
            if (c.isInstance(x)) return c.cast(x);
        }
        // started but the commit has not run yet
        for (Fragment x : stackList(fm)) {
            if (c.isInstance(x)) return c.cast(x);
        }
        return null;
    }

    /** Offers the back press to the active fragment, its visible children first. */
    static boolean dispatchBack(FragmentManager fm) {
        Fragment active = activeOf(fm);
        // a fragment whose commit has not run yet has no view to handle back with
        if (active == null || !active.isAdded() || active.getView() == null) return false;
        // The recursion offers the press to the deepest active child before its parents.
        if (dispatchBack(active.getChildFragmentManager())) return true;
        return ((ISupportFragment) active).onBackPressedSupport();
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static Fragment activeOf(FragmentManager fm) {
        Fragment top = topOf(fm);
        // The stack top wins; otherwise the last added fragment that is shown and hint-visible is
        // used, as with tabs switched by showHideFragment.
        if (top instanceof ISupportFragment) return top;
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof ISupportFragment && f.isAdded() && !f.isHidden() && f.getUserVisibleHint()) return f;
        }
        return null;
    }

    private void deliverResult(FragmentManager fm) {
        if (requestCode == NO_REQUEST) return;
        Fragment target = resultTarget;
        if (target == null && getArguments() != null) {
            try {
                // getFragment throws when the stored fragment no longer belongs to the manager.
                target = fm.getFragment(getArguments(), ARG_TARGET);
            } catch (IllegalStateException ignored) {
                // the starter is gone
            }
        }
        if (target instanceof ISupportFragment) {
            ((ISupportFragment) target).onFragmentResult(requestCode, resultCode, resultData);
        }
        resultTarget = null;
        requestCode = NO_REQUEST;
    }

    private static List<Fragment> stackList(FragmentManager fm) {
        // The map's keys are weak, so a manager's entry goes away once the manager itself is
        // collected.
        List<WeakReference<Fragment>> refs = STACKS.get(fm);
        if (refs == null) {
            // rebuilt after re-creation from the fragments that carry a stack number
            List<Fragment> found = new ArrayList<>();
            for (Fragment f : fm.getFragments()) {
                // Only fragments still carrying ARG_SEQ are taken: push sets it and remove clears
                // it, so popped fragments are left out.
                if (f.getArguments() != null && f.getArguments().containsKey(ARG_SEQ)) found.add(f);
            }
            Collections.sort(found, (a, b) -> Integer.compare(a.getArguments().getInt(ARG_SEQ), b.getArguments().getInt(ARG_SEQ)));
            refs = new ArrayList<>();
            for (Fragment f : found) {
                refs.add(new WeakReference<>(f));
                seq = Math.max(seq, f.getArguments().getInt(ARG_SEQ));
            }
            STACKS.put(fm, refs);
        }
        List<Fragment> list = new ArrayList<>();
        // Walking backwards keeps the indices valid while removing, and add(0) keeps the order
        // bottom to top. Cleared or removing entries are dropped, and the caller gets a fresh
        // list.
        for (int i = refs.size() - 1; i >= 0; i--) {
            Fragment f = refs.get(i).get();
            if (f == null || f.isRemoving()) {
                refs.remove(i);
            } else {
                list.add(0, f);
            }
        }
        return list;
    }

    private static void push(FragmentManager fm, Fragment f) {
        // Called for its side effect of creating or rebuilding the entry, so the get below finds a
        // list.
        stackList(fm);
        argsOf(f).putInt(ARG_SEQ, ++seq);
        STACKS.get(fm).add(new WeakReference<>(f));
    }

    private static void remove(FragmentManager fm, Fragment f) {
        List<WeakReference<Fragment>> refs = STACKS.get(fm);
        if (refs == null) return;
        for (int i = refs.size() - 1; i >= 0; i--) {
            // Every reference to this exact instance is removed.
            if (refs.get(i).get() == f) refs.remove(i);
        }
        // Without its stack number, the fragment is left out of any later rebuild.
        if (f.getArguments() != null) f.getArguments().remove(ARG_SEQ);
    }

    @Nullable
    private static FragmentManager managerOf(Fragment f) {
        try {
            // getParentFragmentManager throws while the fragment is not associated with a manager.
            return f.getParentFragmentManager();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private static Bundle argsOf(Fragment f) {
        Bundle args = f.getArguments();
        if (args == null) {
            // Once state is saved, the new Bundle is returned but not attached, so values written
            // to it are not kept with the fragment.
            args = new Bundle();
            // arguments can no longer be set once the state is saved
            if (!f.isStateSaved()) f.setArguments(args);
        }
        return args;
    }

    @Nullable
    private static FragmentAnimator animatorOf(@Nullable FragmentActivity activity) {
        if (!(activity instanceof ISupportActivity)) return null;
        FragmentAnimator animator = ((ISupportActivity) activity).getFragmentAnimator();
        // only an animator that animates something turns transitions on
        return animator != null && animator.createAnimation(true, true) != null ? animator : null;
    }

    private static void commit(FragmentManager fm, FragmentTransaction t) {
        // Allowing state loss lets start and pop commit even after onSaveInstanceState; a
        // destroyed manager is skipped.
        if (!fm.isDestroyed()) t.commitAllowingStateLoss();
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void runOnMain(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            // A posted runnable runs later on the main looper, after the current message.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
