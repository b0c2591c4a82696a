package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

/**
 * Base of the mailbox fragments that keep their logic in presenters: the presenters' state is
 * saved and restored with the fragment's, and the results of the dialogs the fragment opens come
 * to onResult, and from there to the presenters.
 */
public abstract class BaseMailboxFragment extends BaseMailFragment {
    private final List<Presenter> presenters = new ArrayList<>();

    @NonNull
    public abstract Object getPresenter();

    /**
     * The activity the presenters work for.
     */
    protected BaseMailActivity getPresenterHost() {
        return (BaseMailActivity) getActivity();
    }

    /**
     * Keeps the presenter's state with the fragment's; a saved state is given back to it at once.
     */
    protected void registerPresenter(Presenter presenter, @Nullable Bundle savedInstanceState) {
        presenters.add(presenter);
        if (savedInstanceState != null) {
            presenter.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Presenter presenter : presenters) {
            presenter.onSaveState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResult(RequestCode.from(requestCode), resultCode, data);
    }

    /**
     * The result of a dialog or screen this fragment opened.
     */
    public void onResult(RequestCode requestCode, int result, Intent data) {
        for (Presenter presenter : presenters) {
            presenter.onResult(requestCode, result, data);
        }
    }

    /**
     * A presenter whose state lives as long as the fragment's.
     */
    public interface Presenter {
        void onSaveState(Bundle outState);

        void onRestoreState(Bundle savedState);

        /**
         * The result of a dialog the fragment opened for the presenter; most presenters open none.
         */
        default void onResult(RequestCode requestCode, int result, Intent data) {
        }
    }
}
