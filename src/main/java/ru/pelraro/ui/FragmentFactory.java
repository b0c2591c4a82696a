package ru.pelraro.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * One step of a screen's chain of fragments: the fragment it shows, its title, whether the
 * create-account button shows with it, and the step after it. The fragment carries its factory in
 * its arguments, so a restored fragment still knows its step.
 */
public abstract class FragmentFactory implements Serializable {
    private static final long serialVersionUID = -6023571905813924482L;
    private static final String ARG_FACTORY = "fragment_factory";

    public static FragmentFactory from(Fragment fragment) {
        return (FragmentFactory) fragment.getArguments().getSerializable(ARG_FACTORY);
    }

    public Fragment createFragment(Context context) {
        Fragment fragment = createFragment();
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putSerializable(ARG_FACTORY, this);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first step after this one that should be shown.
     */
    public FragmentFactory resolveNextFragmentFactory(Context context) {
        FragmentFactory next = getNextFragmentFactory();
        while (!next.shouldBeShown(context)) {
            next = next.getNextFragmentFactory();
        }
        return next;
    }

    protected abstract Fragment createFragment();

    @NonNull
    abstract FragmentFactory getNextFragmentFactory();

    public abstract int getScreenTitleRes();

    public abstract boolean isAddAccountShown();

    public abstract boolean shouldBeShown(Context context);
}
