package ru.pelraro.ui.writemail;

import ru.pelraro.ui.BaseMailActivity;

/**
 * The feedback screen that "contact support" opens; the compose issue gives it its form.
 */
public class FeedbackActivity extends BaseMailActivity {
}
