package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.EnterpriseDirectory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Rules the contacts list rests on (J08, J10), without the app started. */
public class ContactsRulesTest extends AppTest {

    static String entry(String userId, String firstName, String lastName) {
        return "<directoryDetails><details><userId>" + userId + "</userId><firstName>" + firstName + "</firstName><lastName>"
                + lastName + "</lastName></details></directoryDetails>";
    }

    /** The names the list shows for a filter and sort order, as the contacts page queries them. */
    static List<String> names(Application app, String filter, String sortOrder) throws Exception {
        LiveData<List<DirectoryDetails>> rows = new DirectoryDetailsViewModel(app).getEnterpriseDirectory(filter, sortOrder);
        rows.observeForever(list -> { });
        waitFor("the rows", () -> rows.getValue() != null);
        List<String> names = new ArrayList<>();
        for (DirectoryDetails d : rows.getValue()) names.add(d.displayName);
        return names;
    }

    @Test
    public void directoryHidesServiceRowsAndSortsByEitherName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.getInstance(app);
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Enterprise xmlns=\"http://schema.broadsoft.com/xsi\">"
                + "<startIndex>1</startIndex><numberOfRecords>7</numberOfRecords><totalAvailableRecords>7</totalAvailableRecords><enterpriseDirectory>"
                + entry("ann.lee@x.example", "Ann", "Lee") + entry("bo.ahl@x.example", "Bo", "Ahl")
                + entry("hunt@x.example", "Hunt Group", "Sales") + entry("first@x.example", "1st", "Line")
                + entry("test@x.example", "Test", "_Test") + entry("4512345678@x.example", "+4512345678", "+4512345678")
                + entry("ann_VON@x.example", "Ann", "Lee")
                + "</enterpriseDirectory></Enterprise>";
        CCBWDatabase.getInstance(app).detailsDao().insertAll(new EnterpriseDirectory().new XmlParser().parse(page).enterpriseDirectory);

        // "_" last names and names that are phone numbers are hidden; "_VON@" users are not stored.
        assertEquals("[Bo Ahl, Ann Lee, 1st Line, Sales]", names(app, DirectoryDetails.AV_filter_enterprise, "LastName, FirstName").toString());
        // First name first; a name that starts with no letter goes last.
        assertEquals("[Ann Lee, Bo Ahl, Sales, 1st Line]", names(app, DirectoryDetails.AV_filter_enterprise, "Firstname, LastName").toString());
    }
}
