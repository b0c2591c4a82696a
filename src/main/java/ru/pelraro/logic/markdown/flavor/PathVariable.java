package ru.pelraro.logic.markdown.flavor;

import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.logic.markdown.variable.Variable;

/**
 * A variable that a markdown text names by a path, e.g. "/build_config/flavor". The name is a
 * pattern that the whole path must match; its groups are the segments createVariable gets.
 */
public abstract class PathVariable {
    private final Pattern name;

    public PathVariable(String name) {
        this.name = Pattern.compile(name);
    }

    /**
     * The variable at the path, or null when the path is not this variable's.
     */
    @Nullable
    public Variable getVariable(String path) {
        Matcher segments = name.matcher(path);
        return segments.matches() ? createVariable(segments) : null;
    }

    @Nullable
    protected abstract Variable createVariable(Matcher segments);
}
