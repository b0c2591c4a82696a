package ru.pelraro.config;

import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;

/**
 * The app's configuration: a value comes from the first source that has it, in the order of
 * ConfigurationType (server configurations over the local settings file).
 */
public class Configuration {
    private final ConfigHolder holder;

    public Configuration(ConfigHolder holder) {
        this.holder = holder;
    }

    /**
     * The object named key, from the first source that has one; empty when none does.
     */
    JSONObject getObject(String key) {
        for (ConfigurationType type : ConfigurationType.values()) {
            DTORawConfiguration raw = holder.get(type);
            if (raw != null && raw.getJson().optJSONObject(key) != null) {
                return raw.getJson().optJSONObject(key);
            }
        }
        return new JSONObject();
    }

    public ConfigFlags getClickerFlags() {
        JSONObject clicker = getObject("clicker");
        return new ConfigFlags(clicker.optBoolean("enabled"), clicker.optString("url_pattern"));
    }

    /**
     * The ids of the meta-thread folders the "meta_threads" object's "enabled_folders" array names;
     * empty when it names none.
     */
    public List<Long> getEnabledMetaThreadFolders() {
        JSONArray folders = getObject("meta_threads").optJSONArray("enabled_folders");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; folders != null && i < folders.length(); i++) {
            ids.add(folders.optLong(i));
        }
        return ids;
    }

    /**
     * The "mark_spam_confirmation" object: whether marking spam asks first ("enabled"), only for
     * newsletters, whose others it then offers to remove ("newsletters_only"), and whether removing
     * the senders' other mail is ticked at first ("remove_by_default").
     */
    public boolean isMarkSpamConfirmationEnabled() {
        return getObject("mark_spam_confirmation").optBoolean("enabled");
    }

    public boolean isMarkSpamNewslettersOnly() {
        return getObject("mark_spam_confirmation").optBoolean("newsletters_only");
    }

    public boolean isMarkSpamRemoveByDefault() {
        return getObject("mark_spam_confirmation").optBoolean("remove_by_default");
    }

    /**
     * The pattern logins must match: "account_pattern" of the first source that has it, a plain
     * e-mail address when none does.
     */
    public Pattern getAccountPattern() {
        for (ConfigurationType type : ConfigurationType.values()) {
            DTORawConfiguration raw = holder.get(type);
            if (raw != null && raw.getJson().has("account_pattern")) {
                return Pattern.compile(raw.getJson().optString("account_pattern"));
            }
        }
        return Patterns.EMAIL_ADDRESS;
    }

    /**
     * The page where a user restores access to the account by a code: "restore_by_code_link" of
     * the first source that has it; empty when none does.
     */
    public String getRestoreByCodeLink() {
        return getString("restore_by_code_link");
    }

    /**
     * The logins the sign-in screen suggests: the "login_suggestions" array of the first source
     * that has one; empty when none does.
     */
    public List<String> getLoginSuggestions() {
        List<String> suggestions = new ArrayList<>();
        for (ConfigurationType type : ConfigurationType.values()) {
            DTORawConfiguration raw = holder.get(type);
            JSONArray array = raw == null ? null : raw.getJson().optJSONArray("login_suggestions");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    suggestions.add(array.optString(i));
                }
                break;
            }
        }
        return suggestions;
    }

    /**
     * The version of the license agreement the user is asked to accept.
     */
    public String getLicenseAgreement() {
        return getString("license_agreement");
    }

    public String getTermsOfUseUrl() {
        return getString("terms_of_use_url");
    }

    public String getPrivacyPolicyUrl() {
        return getString("privacy_policy_url");
    }

    /**
     * The page with the summary of the license's changes; empty when none is configured.
     */
    public String getLicenseUrl() {
        return getString("license_url");
    }

    /**
     * When the privacy agreement last changed, in milliseconds; 0 when the app has none.
     */
    public long getPrivacyAgreementDate() {
        return getLong("privacy_agreement_date", 0);
    }

    /**
     * How long a queued mail may wait before it is sent only if the user says so, in seconds; two
     * days when the configuration says nothing.
     */
    public long getOutdatedMailTimeLimit() {
        return getLong("outdated_mail_time_limit", 172800);
    }

    /**
     * The key of the settings hub's row that the configuration promotes; empty when it names none.
     */
    public String getPromotedSetting() {
        return getString("promo_setting");
    }

    /**
     * The registration agreement's page; empty when the configuration names none.
     */
    public String getAgreementUrl() {
        return getString("agreement_url");
    }

    /**
     * Whether a registration carries the device's attestation.
     */
    public boolean isJwsVerificationEnabled() {
        return Boolean.parseBoolean(getString("jws_verification_enabled"));
    }

    /**
     * Whether the "features" object turns the feature on; byDefault when it does not name it.
     */
    public boolean isFeatureEnabled(String feature, boolean byDefault) {
        return getObject("features").optBoolean(feature, byDefault);
    }

    /**
     * The scheduled send's picker: the "schedule" object's default delay (an hour when unset) and
     * the tab it opens on.
     */
    public ScheduleConfig getScheduleConfig() {
        JSONObject schedule = getObject("schedule");
        return new ScheduleConfig(schedule.optLong("default_delay_minutes", 60), schedule.optString("default_tab", "date"));
    }

    private long getLong(String key, long defaultValue) {
        String value = getString(key);
        return value.isEmpty() ? defaultValue : Long.parseLong(value);
    }

    /**
     * The string named key, from the first source that has it; empty when none does.
     */
    private String getString(String key) {
        for (ConfigurationType type : ConfigurationType.values()) {
            DTORawConfiguration raw = holder.get(type);
            if (raw != null && raw.getJson().has(key)) {
                return raw.getJson().optString(key);
            }
        }
        return "";
    }

    /**
     * Whether a feature is on, and the URL pattern it works on.
     */
    public static class ConfigFlags {
        private final boolean enabled;
        private final String urlPattern;

        ConfigFlags(boolean enabled, String urlPattern) {
            this.enabled = enabled;
            this.urlPattern = urlPattern;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getUrlPattern() {
            return urlPattern;
        }
    }

    /**
     * The scheduled send's picker defaults.
     */
    public static class ScheduleConfig {
        private final long defaultDelayMinutes;
        private final String defaultTabName;

        ScheduleConfig(long defaultDelayMinutes, String defaultTabName) {
            this.defaultDelayMinutes = defaultDelayMinutes;
            this.defaultTabName = defaultTabName;
        }

        public long getDefaultDelayMinutes() {
            return defaultDelayMinutes;
        }

        public String getDefaultTabName() {
            return defaultTabName;
        }
    }
}
