package ru.pelraro.logic.content.impl;

import java.util.Set;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * What analytics may tell of the accounts: an account's domain, and whether the policy keeps the
 * events back, as it does while any account keeps its personal data from processing.
 */
public class DomainPolicy {
    private final Set<String> personalDataLogins;

    public DomainPolicy(Set<String> personalDataLogins) {
        this.personalDataLogins = personalDataLogins;
    }

    /**
     * The part of the account's login after "@".
     */
    public String getDomain(MailboxProfile profile) {
        String login = profile.getLogin();
        return login.substring(login.indexOf('@') + 1);
    }

    public boolean isDomainPolicyEnabled() {
        return !personalDataLogins.isEmpty();
    }
}
