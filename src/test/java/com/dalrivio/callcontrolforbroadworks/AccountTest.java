package com.dalrivio.callcontrolforbroadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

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
}
