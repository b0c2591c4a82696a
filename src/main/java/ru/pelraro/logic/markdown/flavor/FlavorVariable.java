/*
 * Path variable bound to "/build_config/flavor" that always resolves to the fixed string
 * "outlook"; the matched segments are ignored, so every match yields the same value.
 */
package ru.pelraro.logic.markdown.flavor;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.logic.markdown.variable.StringVariable;
import ru.pelraro.logic.markdown.variable.Variable;

public class FlavorVariable extends ConfigVariable {
    public FlavorVariable(Context context) {
        super("/build_config/flavor", context);
    }

    @Nullable
    @Override
    protected Variable createVariable(Matcher segments) {
        return new StringVariable("outlook");
    }
}
