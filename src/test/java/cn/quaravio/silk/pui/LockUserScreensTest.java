package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.ManageEntryTest.concat;
import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static cn.quaravio.silk.pui.ManageEntryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

/**
 * The lock's users: the list comes from the lock, a new user is built on the lock, a user is
 * deleted from the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockUserScreensTest {
    @Rule
    public final ManageLock lock = new ManageLock();

    @Test
    public void userListComesFromTheLockAndANewUserIsBuiltOnIt() {
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData("A1B2C3D4E5F6", true, 90));
        PLockUserActivity screen = Robolectric.buildActivity(PLockUserActivity.class,
                new Intent().putExtra("LockInfo", lockInfo)).setup().get();
        lock.connectTo(lockInfo.getLockSn());
        assertArrayEquals(new byte[0], lock.command(0x51));
        byte[] forbidden = user(2, "用户02");
        forbidden[2] |= 1;
        lock.answer(0x52, concat(new byte[]{0, 0, 2}, concat(user(1, "张三"), forbidden)));
        ListView list = screen.findViewById(R.id.user_list_ly);
        assertEquals(2, list.getAdapter().getCount());
        // The forbidden user's row is marked so.
        TextView mark = list.getAdapter().getView(1, null, list).findViewById(R.id.user_status);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals("已禁用", mark.getText().toString());

        screen.findViewById(R.id.add_user_or_key_icon).performClick();
        ManageLock.idle();
        EditText name = screen.findViewById(R.id.modify_name);
        // The first free default name, and its number as the new user's tentative id (张三's).
        assertEquals("用户01", name.getText().toString());
        // A name another user has: the screen says so and the lock hears nothing.
        name.setText("用户02");
        screen.findViewById(R.id.btn_confirm_modify_name).performClick();
        ManageLock.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        lock.noCommand();

        name.setText("李四");
        screen.findViewById(R.id.btn_confirm_modify_name).performClick();
        ManageLock.idle();
        assertArrayEquals(user(1, "李四"), lock.command(0x53));
        lock.answer(0x54, concat(new byte[2], user(3, "李四")));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("李四", ((LockUser) list.getAdapter().getItem(2)).getUserName());
        assertEquals("张三", ((LockUser) list.getAdapter().getItem(0)).getUserName());
    }

    @Test
    public void aUserIsDeletedOnTheLock() {
        LockUser user = new LockUser();
        user.setLockUserId(7);
        user.setUserName("王五");
        PSingleUserActivity screen = Robolectric.buildActivity(PSingleUserActivity.class,
                new Intent().putExtra("lockUser", user)).setup().get();
        lock.connectTo("A1B2C3D4E5F6");
        screen.findViewById(R.id.view_8).performClick();
        assertArrayEquals(new byte[]{7}, lock.command(0x57));
        // The lock could not delete it: the screen tells so.
        lock.answer(0x58, new byte[]{1, 0});
        assertEquals("失败删除王五", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.view_8).performClick();
        assertArrayEquals(new byte[]{7}, lock.command(0x57));
        lock.answer(0x58, new byte[]{0, 0});
        assertEquals("成功删除王五", ShadowToast.getTextOfLatestToast());
    }

    /** A user as the lock keeps it (no keys, log on), see CommandBuilder. */
    static byte[] user(int id, String name) {
        byte[] n = name.getBytes(Charset.forName("GBK"));
        return concat(new byte[]{(byte) id, 0, 4, 0, 0, 0, (byte) n.length}, n);
    }
}
