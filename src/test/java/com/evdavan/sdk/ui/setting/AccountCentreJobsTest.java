package com.evdavan.sdk.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.theme.AccountHomeFragment;
import com.evdavan.sdk.util.ClickUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.avatar.CropImage;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Person centre jobs: account pages, nickname, avatar, phone and e-mail binding, password. */
public class AccountCentreJobsTest extends JobTestBase {

    /** Logs a player in through the SDK's own password login. */
    private StubServer.Acc loggedIn(String name) {
        StubServer.Acc acc = server.addAccount(name, "pass-1234");
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, name, "pass-1234").getCode());
        return acc;
    }

    private Account current() {
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    /** Lets the fast-click guard's interval pass (its last click may be from an earlier test's clock). */
    private static void later() {
        while (ClickUtils.isFastClick()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(Fragment fragment, String id) {
        return (V) fragment.getView().findViewById(
                context.getResources().getIdentifier(id, "id", context.getPackageName()));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The Activity the SDK started last, by class name, without building it. */
    private static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void accountPagesShowTheServersAccountAndAskForLoginFirst() throws Exception {
        later();
        platform.startAccountManage(game);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        String loginScreen = nextStarted();
        assertTrue(loginScreen, loginScreen.contains(".ui.login."));

        StubServer.Acc acc = loggedIn("13900000011");
        acc.nick = "ServerNick";
        acc.email = "player@mail.example.com";
        later();
        platform.startAccountHome(game);
        ActivityPersonCenter home = startedActivity();
        assertTrue(top(home) instanceof AccountHomeFragment);
        view(top(home), "lib_home_setting").performClick();
        Fragment settings = top(home);
        assertTrue(settings instanceof AccountSettingFragment);
        waitFor(() -> "ServerNick".equals(text(view(settings, "lib_nickname"))));
        assertEquals("139****0011", text(view(settings, "lib_phone_number")));
        assertEquals(StringUtils.maskAccount("player@mail.example.com"), text(view(settings, "lib_email")));

        later();
        platform.startAccountManage(game);
        assertTrue(top(startedActivity()) instanceof AccountSettingFragment);
    }

    private String str(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Opens account settings as the game does. */
    private ActivityPersonCenter settings() throws Exception {
        later();
        platform.startAccountManage(game);
        ActivityPersonCenter centre = startedActivity();
        assertTrue(top(centre) instanceof AccountSettingFragment);
        return centre;
    }

    @Test
    public void newNicknameIsSavedAtTheServerAndInTheDatabase() throws Exception {
        StubServer.Acc acc = loggedIn("13900000021");
        ActivityPersonCenter centre = settings();
        Fragment settings = top(centre);
        view(settings, "lib_rl_nickname").performClick();
        Fragment modify = top(centre);
        assertTrue(modify instanceof ModifyNickFragment);

        ((EditText) view(modify, "lib_nick")).setText("Hero2024");
        view(modify, "lib_confirm").performClick();
        waitFor(() -> top(centre) == settings);

        assertEquals("Hero2024", acc.nick);
        assertEquals("Hero2024", AccountDatabase.getInstance(context).getAccount(acc.userId).getNick());
        assertEquals("Hero2024", current().getNick());
        assertEquals("Hero2024", text(view(settings, "lib_nickname")));
        assertEquals(str("lib_updating_nickname_succeed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameRulesAndLiteCodes() throws Exception {
        StubServer.Acc acc = loggedIn("13900000022");
        List<Integer> heard = new ArrayList<>();
        String[][] refused = {{"", "lib_tips_nickname_not_empty"}, {acc.nick, "lib_tips_nickname_duplicate"},
                {"abc", "lib_modify_nick_error"}, {"一二三四五六七八九", "lib_modify_nick_error"}};
        for (String[] nick : refused) {
            platform.updateNickName(context, nick[0], false, heard::add);
            idle();
            assertEquals(nick[0], str(nick[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(heard.isEmpty());

        // four spaces pass the byte rule; the server refuses a blank name: 1
        platform.updateNickName(context, "    ", false, heard::add);
        waitFor(() -> heard.size() == 1);
        // Chinese characters count two bytes: 8 of them are 16 bytes
        platform.updateNickName(context, "一二三四五六七八", false, heard::add);
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList(1, 0), heard);
        assertEquals("一二三四五六七八", acc.nick);
    }

    /** A picture file as the album hands it over. */
    private File picture(String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedAndCroppedPictureBecomesTheAvatar() throws Exception {
        StubServer.Acc acc = loggedIn("13900000031");
        ActivityPersonCenter centre = settings();

        // the album answers with the picked file; the photo selector sends it to be cropped
        Intent picked = new Intent().setData(Uri.fromFile(picture("picked.png", 400)));
        shadowOf(centre).callOnActivityResult(9, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(10, crop.requestCode);
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        waitFor(() -> acc.avatar != null);
        assertEquals(acc.avatar, current().getAvatar());
        assertEquals(acc.avatar, AccountDatabase.getInstance(context).getAccount(acc.userId).getAvatar());
        assertEquals(str("lib_uploading_succeed"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarOverOneMebibyteIsRefused() throws Exception {
        StubServer.Acc acc = loggedIn("13900000032");
        File big = new File(context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[1024 * 1024 + 1]);
        }
        List<Integer> heard = new ArrayList<>();
        platform.updateAvatarImg(context, picture("small.png", 96).getPath(), false, heard::add);
        waitFor(() -> !heard.isEmpty());
        platform.updateAvatarImg(context, big.getPath(), false, heard::add);
        Thread.sleep(500);
        idle();

        assertEquals(Arrays.asList(0), heard);
        assertTrue(acc.avatar.endsWith("small.png"));
    }
}
