/*
 * Caches notices per user in the prompts table, using notice_id to tell them apart. savePrompts
 * replaces a user's whole list: it deletes the old rows, then writes the new ones in list order,
 * so loadPrompts returns them in that order through rowid. updatePrompts only rewrites the data of
 * rows that already exist, and finds each row by the user id stored inside the Prompt.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.Prompt;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.PROMPTS;

/**
 * 本机缓存的通知列表，按用户存取，以通知 ID 区分。
 */
public class PromptStore {

    /**
     * 用户缓存的通知，按保存先后（即云端列表的顺序）
     */
    public static ArrayList<Prompt> loadPrompts(String userId) {
        // A null orderBy means rowid order, which here matches the order of the list last passed
        // to savePrompts.
        return StoreTables.query(PROMPTS, "user_id = ?", new String[]{StoreTables.text(userId)}, null, Prompt.class);
    }

    /**
     * 以新的列表替换用户缓存的通知
     */
    public static void savePrompts(String userId, ArrayList<Prompt> prompts) {
        StoreTables.delete(PROMPTS, "user_id = ?", new String[]{StoreTables.text(userId)});
        for (Prompt prompt : prompts) {
            ContentValues values = StoreTables.data(prompt);
            values.put("user_id", StoreTables.text(userId));
            values.put("notice_id", prompt.getId());
            // After the delete this normally inserts; if the list holds the same id twice, the
            // second one updates the first row, so one row remains, at the first one's position.
            StoreTables.save(PROMPTS, values, "user_id = ? and notice_id = ?",
                    new String[]{StoreTables.text(userId), String.valueOf(prompt.getId())});
        }
    }

    /**
     * 更新已缓存的通知（如已读标记），未缓存的不加入
     */
    public static void updatePrompts(ArrayList<Prompt> prompts) {
        for (Prompt prompt : prompts) {
            // update never inserts, so a prompt that is not cached is skipped without error.
            StoreTables.update(PROMPTS, StoreTables.data(prompt), "user_id = ? and notice_id = ?",
                    new String[]{StoreTables.text(prompt.getUser_id()), String.valueOf(prompt.getId())});
        }
    }
}
