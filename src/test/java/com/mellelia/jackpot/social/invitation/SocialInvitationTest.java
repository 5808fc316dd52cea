/*
 * Checks the static share calls of SocialInvitation while an AppMain2Activity runs: the share list
 * dialog with the Unity messages its rows send, and the intent each share call starts, read back
 * one at a time through next(). Apps are faked by adding activities with matching intent filters
 * to the shadow package manager; without them LINE and Facebook fall back to store links.
 */
package com.mellelia.jackpot.social.invitation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.mellelia.magatsu.AppMain2Activity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SocialInvitation with AppMain2Activity as the current activity. */
@RunWith(RobolectricTestRunner.class)
public class SocialInvitationTest {
    private AppMain2Activity act;

    @Before
    public void setUp() {
        // Cleared after setup so only the messages sent by the test remain.
        act = Robolectric.buildActivity(AppMain2Activity.class).setup().get();
        UnityPlayer.sentMessages.clear();
    }

    private Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * The dialog is shown through the main looper, so the looper must idle before the latest
     * dialog exists.
     */
    private static AlertDialog showList() {
        SocialInvitation.showShareList("Share", "tw", "fb", "line", "mail", "other");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void shareListReportsTappedRowAndCancel() {
        // The list shows the Facebook label before the Twitter one, the reverse of the argument
        // order.
        assertArrayEquals(new CharSequence[] {"fb", "tw", "line", "mail", "other"}, shadowOf(showList()).getItems());
        List<String> got = new ArrayList<>();
        // The list is opened again for each row, and each tap sends one message.
        for (int i = 0; i < 5; i++) shadowOf(showList()).clickOnItem(i);
        showList().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        for (String[] m : UnityPlayer.sentMessages) {
            assertEquals("PlatformMessageReceiver", m[0]);
            // Every message from the list has an empty payload.
            assertEquals("", m[2]);
            got.add(m[1]);
        }
        assertEquals(Arrays.asList("SocialInvitationShareViaFacebook", "SocialInvitationShareViaTwitter",
                "SocialInvitationShareViaLine", "SocialInvitationShareViaEmail", "SocialInvitationShareViaOther",
                "SocialInvitationCancel"), got);
    }

    @Test
    public void shareIntentsReachTheirApps() throws Exception {
        SocialInvitation.shareViaTwitter("a b&c");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The text is percent-encoded: the space becomes %20 and the ampersand becomes %26.
        assertEquals("https://twitter.com/intent/tweet?text=a%20b%26c", i.getDataString());

        // Registers an activity that accepts text/plain ACTION_SEND, so the package looks
        // installed and the share intent is aimed at that component.
        for (String pkg : new String[] {"jp.naver.line.android", "com.facebook.katana"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Share");
            shadowOf(act.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataType("text/plain");
            shadowOf(act.getPackageManager()).addIntentFilterForActivity(c, f);
            if (pkg.startsWith("jp")) SocialInvitation.shareViaLine("hi " + pkg);
            else SocialInvitation.shareViaFacebook("hi " + pkg);
            i = next();
            assertEquals(c, i.getComponent());
            assertEquals(Intent.ACTION_SEND, i.getAction());
            assertEquals("hi " + pkg, i.getStringExtra(Intent.EXTRA_TEXT));
        }

        File file = new File(act.getFilesDir(), "shot.png");
        SocialInvitation.shareViaEmail("body", "subject", file.getPath());
        i = next();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("message/rfc822", i.getType());
        assertEquals("subject", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", i.getStringExtra(Intent.EXTRA_TEXT));
        // shot.png is never created: the path alone gives a content URI under the files root.
        assertEquals(Uri.parse("content://net.cynoro.magatsuTW.fileprovider/files/shot.png"),
                i.getParcelableExtra(Intent.EXTRA_STREAM));

        SocialInvitation.shareViaOther("note");
        i = next();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("note", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAppOrFileFallsBack() {
        SocialInvitation.shareViaLine("hi");
        // With no app registered for the package, the call opens its market page instead.
        assertEquals("market://details?id=jp.naver.line.android", next().getDataString());
        SocialInvitation.shareViaFacebook("hi");
        assertEquals("market://details?id=com.facebook.katana", next().getDataString());
        SocialInvitation.shareViaEmail("body", "subject", "");
        // An empty file path leaves the mail intent without an attachment.
        assertFalse(next().hasExtra(Intent.EXTRA_STREAM));
    }
}
