/*
 * One Function1 class whose behaviour is picked by the byte given at construction: invoke switches
 * on it. Cases 0 to 13 read a time, length, direction or negated id from call-log, history or
 * tracking records. Cases 14 to 21 check notification permission, job state or process importance,
 * log a line, end a live call, or name a switch. Case 22 onward turns a string into a monitor or
 * reconcile message.
 */
package com.lormevan.jemrec.calls;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.telecom.Call;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer$Builder;

import com.lormevan.jemrec.capture.CallMonitorService;
import com.lormevan.jemrec.capture.LastCallReport;
import com.lormevan.jemrec.capture.LiveCalls;
import com.lormevan.jemrec.capture.RecorderKeepAlive;
import com.lormevan.jemrec.playback.PlaybackRules$Focus;
import com.lormevan.jemrec.recorder.DebugSwitch;

import kotlin.SynchronizedLazyImpl;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Job;

public final /* synthetic */ class CallMatch$$ExternalSyntheticLambda0 implements Function1 {
    /**
     * Values 0 to 28 select a case; any other value falls through to the default message.
     */
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ CallMatch$$ExternalSyntheticLambda0(byte classId) {
        this.$r8$classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        // Stays false unless the chosen branch sets it, so the boolean cases that return it report
        // no match by default.
        boolean matched = false;
        switch (this.$r8$classId) {
            case 0:
                CallLogLookup$Entry entry = (CallLogLookup$Entry) obj;
                // These getClass calls do nothing with their result; they make a null argument
                // throw NullPointerException before any field is read.
                entry.getClass();
                return Long.valueOf(entry.at);
            case 1:
                CallHistory$Logged logged = (CallHistory$Logged) obj;
                logged.getClass();
                return Long.valueOf(logged.at);
            case 2:
                CallHistory$Logged logged2 = (CallHistory$Logged) obj;
                logged2.getClass();
                if (logged2.kind == CallHistory$Kind.INCOMING) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
            case 3:
                CallHistory$Logged logged3 = (CallHistory$Logged) obj;
                logged3.getClass();
                return Long.valueOf(logged3.at);
            case 4:
                CallHistory$Logged logged4 = (CallHistory$Logged) obj;
                logged4.getClass();
                return Integer.valueOf(logged4.seconds);
            case 5:
                CallHistory$Logged logged5 = (CallHistory$Logged) obj;
                logged5.getClass();
                if (logged5.kind == CallHistory$Kind.INCOMING) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
            case 6:
                CallHistory$Logged logged6 = (CallHistory$Logged) obj;
                logged6.getClass();
                return Long.valueOf(logged6.at);
            case 7:
                CallHistory$Logged logged7 = (CallHistory$Logged) obj;
                logged7.getClass();
                if (logged7.kind == CallHistory$Kind.INCOMING) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
            case 8:
                CallLogLookup$Entry entry2 = (CallLogLookup$Entry) obj;
                entry2.getClass();
                return Boolean.valueOf(entry2.incoming);
            case 9:
                CallTracking$Tracked tracked = (CallTracking$Tracked) obj;
                tracked.getClass();
                // The id is negated so that ascending order on this key puts larger ids first; ids
                // 3 and 7 give -3 and -7, so 7 comes first.
                return Long.valueOf(-tracked.id);
            case 10:
                CallLogLookup$LoggedCall loggedCall = (CallLogLookup$LoggedCall) obj;
                loggedCall.getClass();
                // Unlike case 11, this returns the time as text, and text compares character by
                // character, so "900" orders after "1000".
                return String.valueOf(loggedCall.at);
            case 11:
                CallLogLookup$LoggedCall loggedCall2 = (CallLogLookup$LoggedCall) obj;
                loggedCall2.getClass();
                return Long.valueOf(loggedCall2.at);
            case 12:
                CallLogLookup$LoggedCall loggedCall3 = (CallLogLookup$LoggedCall) obj;
                loggedCall3.getClass();
                return Integer.valueOf(loggedCall3.seconds);
            case 13:
                CallLogLookup$LoggedCall loggedCall4 = (CallLogLookup$LoggedCall) obj;
                loggedCall4.getClass();
                return Boolean.valueOf(loggedCall4.incoming);
            case 14:
                NotificationManager notificationManager = (NotificationManager) obj;
                notificationManager.getClass();
                // Before API 34 the answer is always true; from 34 on, it is true only if the
                // manager reports that full-screen intents may be used.
                if (Build.VERSION.SDK_INT >= 34 && !notificationManager.canUseFullScreenIntent()) {
                    return Boolean.valueOf(matched);
                }
                matched = true;
                return Boolean.valueOf(matched);
            case 15:
                ((PlaybackRules$Focus) obj).getClass();
                return unit;
            case 16:
                Job job = (Job) obj;
                LastCallReport report = CallMonitorService.Companion;
                job.getClass();
                // isCompleted is true once the job has finished for any reason, cancellation
                // included.
                return Boolean.valueOf(job.isCompleted());
            case 17:
                String str = (String) obj;
                LastCallReport report2 = CallMonitorService.Companion;
                str.getClass();
                // Writes the string at info level under the tag "JemRec".
                Log.i("JemRec", str);
                return unit;
            case 18:
                Long callId = (Long) obj;
                callId.longValue();
                // Looks up the id in LiveCalls.live; an unknown id returns false without side
                // effects, and a found call is asked to disconnect and returns true.
                Call call = (Call) LiveCalls.live.get(callId);
                if (call != null) {
                    call.disconnect();
                    matched = true;
                }
                return Boolean.valueOf(matched);
            case 19:
                Context context = (Context) obj;
                SynchronizedLazyImpl network = RecorderKeepAlive.NETWORK$delegate;
                context.getClass();
                try {
                    // getMyMemoryState fills this object with the current process's state,
                    // including its importance.
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(runningAppProcessInfo);
                    // Lower importance numbers mean more visible; 125 is the foreground-service
                    // level, so foreground (100) and foreground-service processes return true.
                    if (runningAppProcessInfo.importance <= 125) {
                        return Boolean.TRUE;
                    }
                } catch (Throwable th) {
                    // A failed lookup counts as not in the foreground.
                }
                return Boolean.FALSE;
            case 20:
                ((ExoPlayer$Builder) obj).getClass();
                return unit;
            case 21:
                DebugSwitch debugSwitch = (DebugSwitch) obj;
                debugSwitch.getClass();
                // Returns the enum constant's declared name.
                return debugSwitch.name();
            case 22:
                String str2 = (String) obj;
                str2.getClass();
                // For example, "x" becomes "monitor: saved x".
                return "monitor: saved ".concat(str2);
            case 23:
                String str3 = (String) obj;
                str3.getClass();
                return "reconcile: " + str3 + " - hung up during the greeting";
            case 24:
                String str4 = (String) obj;
                str4.getClass();
                return "monitor: " + str4 + " was collected already";
            case 25:
                String str5 = (String) obj;
                str5.getClass();
                return "reconcile: " + str5 + " - the greeting could not be played";
            case 26:
                String str6 = (String) obj;
                str6.getClass();
                return "monitor: " + str6 + " is being saved by the reconcile";
            case 27:
                String str7 = (String) obj;
                str7.getClass();
                return "monitor: " + str7 + " was left out (the rules, or recording switched off)";
            case 28:
                String str8 = (String) obj;
                str8.getClass();
                return "monitor: " + str8 + " was never answered";
            // Covers 29 and any id not listed above.
            default:
                String str9 = (String) obj;
                str9.getClass();
                return "monitor: " + str9 + " - the caller hung up during the greeting";
        }
    }
}
