package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start and account: J01-J07. */
public class AccountTest extends AppTest {

    @Test
    public void startOpensAccountScreenWithUpgradeNotice() {
        MainActivity main = launch();
        SettingAccountActivity account = next(main, SettingAccountActivity.class);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(account.getString(R.string.upgradenotification_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void signInLoadsProfileChannelDirectoryAndSettings() throws Exception {
        MainActivity app = signIn();
        TextView name = ((NavigationView) app.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.name);
        waitFor("the name in the drawer", () -> name.getText().toString().equals("Anna Bergs"));
        waitFor("the event channel", () -> XSIEvents.getInstance(app).isConnected());
        waitFor("the directory", () -> CCBWDatabase.getInstance(app).detailsDao().countUsers("Enterprise") > 60);
        waitFor("the call logs", () -> BroadWorks.getInstance(app).mCalllogs != null && !BroadWorks.getInstance(app).mCalllogs.isEmpty());
        waitFor("the settings", () -> "+4540506070".equals(BroadworksSettings.getInstance().getAttribute("Remote Office", "remoteOfficeNumber")));
    }
}
