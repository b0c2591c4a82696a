/*
 * Tests MetaThreadCategory.from, which maps a folder id to its category, and
 * getAvailableCategories. The latter keeps only categories whose folder is both listed in the
 * SETTINGS config under meta_threads.enabled_folders and stored in the database for the active
 * account. The test expects ann, the first account added, to be that active account.
 */
package ru.pelraro.logic.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.data.dao.MailContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MetaThreadCategoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fromFindsTheCategoryOwningTheFolder() {
        // Each of the three folder ids maps to its own category; an id owned by none, such as 0,
        // gives null.
        assertEquals(MetaThreadCategory.SOCIALS, MetaThreadCategory.from(500011L));
        assertEquals(MetaThreadCategory.SALES, MetaThreadCategory.from(500012L));
        assertEquals(MetaThreadCategory.MAILINGS, MetaThreadCategory.from(500013L));
        assertNull(MetaThreadCategory.from(0L));
    }

    @Test
    public void availableAreTheEnabledFoldersTheActiveAccountHas() throws Exception {
        for (String login : new String[]{"ann@pelraro.ru", "bob@pelraro.ru"}) {
            AccountManager.get(context).addAccountExplicitly(new Account(login, "park.exchange.client.app"), "secret", null);
        }
        ConfigHolder holder = new ConfigHolder();
        // Only 500012 and 500011 are enabled. The final expectation lists SOCIALS before SALES, so
        // the result order doesn't follow this array.
        holder.put(ConfigurationType.SETTINGS, new DTORawConfiguration(new JSONObject().put("meta_threads",
                new JSONObject().put("enabled_folders", new JSONArray(Arrays.asList(500012L, 500011L))))));
        ConfigProvider.from(context).setConfiguration(holder);
        // Sales is enabled and the active account has it; mailings isn't enabled; socials is
        // another account's folder.
        addFolder(500012L, "ann@pelraro.ru");
        addFolder(500013L, "ann@pelraro.ru");
        addFolder(500011L, "bob@pelraro.ru");
        // Only SALES passes both checks: it is enabled and stored for ann.
        assertEquals(Arrays.asList(MetaThreadCategory.SALES),
                new ArrayList<>(MetaThreadCategory.getAvailableCategories(context)));

        // Once ann also has 500011, SOCIALS joins the result.
        addFolder(500011L, "ann@pelraro.ru");
        assertEquals(Arrays.asList(MetaThreadCategory.SOCIALS, MetaThreadCategory.SALES),
                new ArrayList<>(MetaThreadCategory.getAvailableCategories(context)));
    }

    private void addFolder(long folderId, String account) throws Exception {
        // Writes straight into the folder table with an explicit _id, so the folder ids match the
        // category ids under test.
        MailContentProvider.getFoldersDao(context).executeRaw("INSERT INTO folder (_id, account, name) VALUES (?, ?, ?)",
                String.valueOf(folderId), account, "Folder " + folderId);
    }
}
