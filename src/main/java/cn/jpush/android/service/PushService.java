/*
 * Android service whose lifecycle callbacks hand their work to the cn.jiguang helpers. Every text
 * argument comes from a table of fifteen strings that the static initializer decodes once, when
 * the class loads. onCreate and onStartCommand both start by calling cn.jiguang.api.f.a(this,
 * false). Only when that returns true does onCreate build the binder and run its setup calls, and
 * only then does onStartCommand forward an intent's action and extras to m.a().a. onBind returns
 * the binder made in onCreate, onDestroy ends with e.a().c(), and every d call takes strings[5] as
 * its first argument.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.b.a_2;
import cn.jiguang.b.b.b;
import cn.jiguang.b.b.e;
import cn.jiguang.b.b.g;
import cn.jiguang.b.d.m;
import cn.jiguang.b.d.o;
import cn.jiguang.d.d;
import cn.jiguang.f.k;
import cn.jiguang.f.l;

public class PushService extends Service {

    // encoded text table, decoded once when the class loads
    private static final String[] strings;
    /**
     * Id of the thread that ran onCreate's setup; it stays 0 when the gate check in onCreate
     * fails.
     */
    private long mainThreadId;
    /**
     * Stays null unless onCreate passed its gate, and onBind hands out whatever is here, so a bind
     * after a failed check gets null.
     */
    private cn.jiguang.c.c binder = null;

    static {
        // Fifteen slots, filled in order from slot 0 to slot 14; result points at the same array
        // and becomes strings only after the last slot is written.
        String[] table = new String[15];
        String encoded = "";
        // Starting at -1 sends the first finished text to the default branch, which writes slot 0.
        int stage = -1;
        int slot = 0;
        String[] result = table;
        // Each pass of the outer loop turns one encoded text into one table entry.
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int done;
            // done is a two-state switch: 0 means decode the character at pos next, 1 means check
            // whether pos has reached the end.
            if (length <= 1) {
                pos = 0;
                done = 0;
            } else {
                pos = 0;
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    int charIndex = pos;
                    char[] source = chars;
                    while (true) {
                        char original = chars[charIndex];
                        int key;
                        // The key cycles through five values by position: pos 7 gives 7 % 5 = 2
                        // and key 72, while pos 10 gives 0 and key 90; XOR with the same key
                        // restores the text.
                        switch (pos % 5) {
                            case 0:
                                key = 90;
                                break;
                            case 1:
                                key = 64;
                                break;
                            case 2:
                                key = 72;
                                break;
                            case 3:
                                key = 60;
                                break;
                            default:
                                key = 92;
                                break;
                        }
                        chars[charIndex] = (char) (key ^ original);
                        pos++;
                        // Breaks after a single character, so each round decodes exactly one
                        // character and then sets done to 1 for the end check.
                        if (length != 0) {
                            break;
                        }
                        charIndex = length;
                        chars = source;
                    }
                    chars = source;
                    done = 1;
                    continue;
                }
                // Once every character has been processed, the text is interned and stored in the
                // current slot.
                if (length <= pos) {
                    String text = new String(chars).intern();
                    // Stage s writes slot s + 1 and then moves to stage s + 1; stage 13 fills slot
                    // 14, publishes the table as strings and leaves the outer loop.
                    switch (stage) {
                        case 0:
                            table[slot] = text;
                            encoded = "";
                            stage = 1;
                            slot = 2;
                            table = result;
                            continue outer;
                        case 1:
                            table[slot] = text;
                            encoded = "";
                            stage = 2;
                            slot = 3;
                            table = result;
                            continue outer;
                        case 2:
                            table[slot] = text;
                            encoded = "";
                            stage = 3;
                            slot = 4;
                            table = result;
                            continue outer;
                        case 3:
                            table[slot] = text;
                            slot = 5;
                            encoded = "";
                            stage = 4;
                            table = result;
                            continue outer;
                        case 4:
                            table[slot] = text;
                            slot = 6;
                            encoded = "";
                            stage = 5;
                            table = result;
                            continue outer;
                        case 5:
                            table[slot] = text;
                            slot = 7;
                            encoded = "";
                            stage = 6;
                            table = result;
                            continue outer;
                        case 6:
                            table[slot] = text;
                            slot = 8;
                            encoded = "";
                            stage = 7;
                            table = result;
                            continue outer;
                        case 7:
                            table[slot] = text;
                            slot = 9;
                            encoded = "";
                            stage = 8;
                            table = result;
                            continue outer;
                        case 8:
                            table[slot] = text;
                            slot = 10;
                            encoded = "";
                            stage = 9;
                            table = result;
                            continue outer;
                        case 9:
                            table[slot] = text;
                            slot = 11;
                            encoded = "";
                            stage = 10;
                            table = result;
                            continue outer;
                        case 10:
                            table[slot] = text;
                            slot = 12;
                            encoded = "";
                            stage = 11;
                            table = result;
                            continue outer;
                        case 11:
                            table[slot] = text;
                            slot = 13;
                            encoded = "";
                            stage = 12;
                            table = result;
                            continue outer;
                        case 12:
                            table[slot] = text;
                            slot = 14;
                            encoded = "";
                            stage = 13;
                            table = result;
                            continue outer;
                        case 13:
                            table[slot] = text;
                            strings = result;
                            break outer;
                        default:
                            table[slot] = text;
                            encoded = "";
                            stage = 0;
                            slot = 1;
                            table = result;
                            continue outer;
                    }
                }
                // Characters remain, so the next round decodes the character at pos.
                done = 0;
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Runs the d.c and b.a(this) calls on every bind, before the binder is returned.
        d.c(strings[5], strings[6]);
        b.a(this);
        return binder;
    }
    
    @Override
    public void onCreate() {
        d.e(strings[5], strings[4]);
        // Appends the id of the calling thread to table entry 3.
        d.a(strings[5], strings[3] + Long.toString(Thread.currentThread().getId()));
        // The k object is created before the gate, but its a call is reached only on the success
        // path.
        k trace = new k();
        // When this check fails, onCreate only makes the d.h call: it builds no binder, runs no
        // setup and does not reach super.onCreate.
        if ( !cn.jiguang.api.f.a(this, false) ) {
            d.h(strings[5], strings[1]);
        } else {
            b.a(this);
            mainThreadId = Thread.currentThread().getId();
            binder = new o(this);
            
            // The application context, not the service, is what p and l.a receive.
            final Context context = getApplicationContext();
            cn.jiguang.f.a.p(context);
            // These two calls are not duplicates: the cast selects the Context overload of the
            // instance's a method, and the second call picks the overload for this class's own
            // type.
            e.a().a((Context) this);
            e.a().a(this);
            // An OutOfMemoryError from l.a is caught and passed to d.g, so onCreate still reaches
            // the trace call and super.onCreate.
            try {
                l.a(context, 0L);
            } catch (OutOfMemoryError e) {
                d.g(strings[5], strings[0]);
            }
            trace.a(strings[5], strings[2]);
            super.onCreate();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // myPid returns the process id as an int, which is widened to long here.
        long currentPtr = android.os.Process.myPid();
        d.c(strings[5], strings[8] + currentPtr);
        e.a().c();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Concatenation renders a null intent as the text null, so this call never fails on a null
        // intent.
        d.d(strings[5], strings[11] + intent + strings[14]
                + a_2.c_3 + strings[10]
                + g.a_3.get());
        k trace = new k();
        b.a(this);
        String action = null;
        Bundle data = null;
        // The same gate as in onCreate; when it fails, the intent's contents are ignored.
        if ( !cn.jiguang.api.f.a(this, false) ) { 
            d.h(strings[5], strings[9]);
        } else {
            if ( intent != null ) {
                action = intent.getAction();
                data = intent.getExtras();
            }
            if ( data != null ) {
                d.a(strings[5], strings[12] + data.toString());
            }
            // Forwards only when both the action and the extras exist, so an intent that has an
            // action but no extras is dropped.
            if ( action != null && data != null ) {
                m.a().a(this, action, data);
            }
            trace.a(strings[5], strings[13]);
        }
        
        // 1 is START_STICKY: the system may recreate the service after killing it and call this
        // method with a null intent, which the null checks above allow for.
        return 1;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returns the Service default from super, which is false, so onRebind is not requested.
        d.i(strings[5], strings[7]);
        return super.onUnbind(intent);
    }
    
}
