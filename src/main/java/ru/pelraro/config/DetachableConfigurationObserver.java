package ru.pelraro.config;

import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * What a screen registers with the observable configuration, which keeps it: it passes the
 * configuration on to the screen only while the screen is attached, so it never holds a screen
 * that is gone.
 */
public class DetachableConfigurationObserver implements ObservableCommand.ResultCallback<Configuration> {
    private ConfigurationObserver observer;

    public void onAttach(ConfigurationObserver observer) {
        this.observer = observer;
    }

    public void onDetach() {
        observer = null;
    }

    @Override
    public void onDone(Configuration configuration) {
        if (observer != null) {
            observer.onConfigChanged(configuration);
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(Exception e) {
        if (observer != null) {
            observer.onConfigurationLoadFailed();
        }
    }
}
