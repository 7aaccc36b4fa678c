package com.lormevan.jemrec.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import com.lormevan.jemrec.shell.AnswerMachine.State;

/** The answering machine's decisions the jobs rest on: when a ring is answered, how a message ends,
 *  when the user has taken the call, and the test call's windows. */
public class AnswerRulesTest {

    /** The call and the device as the machine sees them, on a clock of the test's. */
    static final class Phone implements AnswerMachine.Effects {
        long now = 1_000_000;
        final List<Object[]> timers = new ArrayList<>();
        final List<String> did = new ArrayList<>();
        boolean callUp, muted, greeting = true;
        int path;

        @Override public long now() { return now; }
        @Override public Object schedule(Runnable action, long delayMs) {
            Object[] timer = {now + delayMs, action};
            timers.add(timer);
            return timer;
        }
        @Override public void cancel(Object timer) { timers.remove(timer); }
        @Override public void hangUp() { did.add("hang up"); }
        @Override public boolean answer() { did.add("answer"); return true; }
        @Override public void stopGreeting() { did.add("stop greeting"); }
        @Override public void log(String message) {}
        @Override public boolean callUp() { return callUp; }
        @Override public boolean audioInCall() { return false; }
        @Override public boolean callAudioUp() { return path != 0; }
        @Override public int callPath() { return path; }
        @Override public boolean phoneCallOnMixer() { return true; }
        @Override public void setMuted(boolean muted) { this.muted = muted; }
        @Override public boolean muted() { return muted; }
        @Override public boolean otherAppCallUp() { return false; }
        @Override public boolean emergencyCallback() { return false; }
        @Override public boolean greetingPresent() { return greeting; }
        @Override public void callTaken() { did.add("taken"); }
        @Override public boolean greetingLoud() { return false; }
        @Override public void playGreeting(boolean withTone, int path) { did.add(withTone ? "greeting with tone" : "greeting"); }
        @Override public void messageStarted() {}

        /** Lets time pass, running what falls due in its order. */
        void pass(long ms) {
            long until = now + ms;
            for (Object[] next; (next = timers.stream().filter(t -> (long) t[0] <= until)
                    .min(Comparator.comparingLong(t -> (long) t[0])).orElse(null)) != null; ) {
                timers.remove(next);
                now = Math.max(now, (long) next[0]);
                ((Runnable) next[1]).run();
            }
            now = until;
        }
    }

    final Phone phone = new Phone();
    final AnswerMachine machine = new AnswerMachine(phone);

    /** A ring answered on the go-ahead, taken off hook on the call's voice path: the greeting plays. */
    void greeting(long limitMs) {
        machine.configure(true, limitMs);
        machine.ringing();
        machine.goAhead(1000, 0);
        phone.pass(1000);
        machine.offHook(true);
        phone.path = 1;
        phone.pass(AnswerMachine.AUDIO_POLL_MS);
        assertEquals(State.GREETING, machine.state());
        assertTrue(phone.muted);
    }

    void message(long limitMs) {
        greeting(limitMs);
        machine.greetingDone();
        assertEquals(State.MESSAGE, machine.state());
    }

    @Test
    public void aRingIsAnsweredItsDelayAfterTheRingOnlyWhenSwitchedOnAndFree() {
        machine.configure(true, 60000);
        machine.ringing();
        phone.pass(2500);
        machine.goAhead(3000, 0);
        assertEquals(State.ARMED, machine.state());
        phone.pass(499);
        assertFalse(phone.did.contains("answer"));
        phone.pass(1);
        assertEquals(List.of("answer"), phone.did);
        assertEquals(State.ANSWERING, machine.state());
        machine.callEnded();

        // A go-ahead that came before the ring counts for GO_AHEAD_EARLY_MS, and for one ring only.
        machine.goAhead(2000, 0);
        phone.pass(AnswerMachine.GO_AHEAD_EARLY_MS);
        machine.ringing();
        assertEquals(State.ARMED, machine.state());
        machine.idleSignal();
        machine.goAhead(2000, 0);
        phone.pass(AnswerMachine.GO_AHEAD_EARLY_MS + 1);
        machine.ringing();
        assertEquals(State.RINGING, machine.state());

        // A go-ahead for a ring that has ended since, or withdrawn, answers nothing.
        long seen = phone.now;
        phone.pass(10);
        machine.idleSignal();
        phone.pass(10);
        machine.ringing();
        machine.goAhead(1000, seen);
        assertEquals(State.RINGING, machine.state());
        machine.goAhead(1000, phone.now);
        machine.cancelGoAhead();
        assertEquals(State.RINGING, machine.state());
        machine.idleSignal();

        // Switched off, or with another call up, a ring is not answered.
        machine.configure(false, 60000);
        machine.ringing();
        machine.goAhead(0, 0);
        assertEquals(State.RINGING, machine.state());
        machine.idleSignal();
        machine.configure(true, 60000);
        phone.callUp = true;
        machine.ringing();
        assertEquals(State.IDLE, machine.state());
    }

    @Test
    public void aCallerWhoHangsUpDuringTheGreetingLeavesNoMessage() {
        greeting(60000);
        machine.idleSignal();
        AnswerMachine.Outcome outcome = machine.callEnded();
        assertFalse(phone.muted);
        assertTrue(outcome.isMessage() && outcome.nothingLeft());
        assertEquals("jemrec_rec_5_msgnone_in.dat", Checks.messageRecfile("jemrec_rec_5_in.dat",
                outcome.messageStart(), 1, outcome.nothingLeft(), outcome.greetingFailed));
        assertEquals(State.IDLE, machine.state());
    }

    @Test
    public void theMessageEndsAtItsLimitOrAfterSilenceWithoutOne() {
        message(30000);
        phone.pass(29999);
        assertFalse(phone.did.contains("hang up"));
        phone.pass(1);
        assertTrue(phone.did.contains("hang up"));
        machine.callEnded();
        phone.did.clear();

        message(AnswerSettings.NO_LIMIT);
        phone.pass(20000);
        // The caller speaks: 25 frames of 20 ms of sound. Speech dates from the run's start.
        long spoke = phone.now;
        for (int frame = 0; frame < 25; frame++) machine.level(5000, 20);
        phone.pass(AnswerMachine.SILENCE_HANGUP_MS - 1000);
        assertFalse(phone.did.contains("hang up"));
        phone.pass(1000);
        assertTrue(phone.did.contains("hang up"));
        AnswerMachine.Outcome outcome = machine.callEnded();
        assertEquals(spoke - 20000, outcome.messageStart());
        assertFalse(outcome.nothingLeft());
    }

    @Test
    public void theUserTakesTheCallByUnmutingOnTwoChecksInARow() {
        message(60000);
        phone.muted = false;
        phone.pass(AnswerMachine.MUTE_WATCH_MS);
        phone.muted = true;
        phone.pass(AnswerMachine.MUTE_WATCH_MS);
        assertEquals(State.MESSAGE, machine.state());

        phone.muted = false;
        phone.pass(2 * AnswerMachine.MUTE_WATCH_MS);
        assertEquals(State.TALKING, machine.state());
        assertTrue(phone.did.contains("taken"));
        AnswerMachine.Outcome outcome = machine.callEnded();
        assertFalse(outcome.isMessage());
        // Taken at a time, with no speech: the taken call starts PRE_ROLL_MS before.
        assertTrue(outcome.takenStart() > 0);

        // A hang-up asked during the message hangs up; once the user talks it does nothing.
        message(60000);
        phone.did.clear();
        machine.hangUpNow();
        assertEquals(List.of("hang up"), phone.did);
        machine.talk();
        phone.did.clear();
        machine.hangUpNow();
        assertEquals(List.of(), phone.did);
    }

    @Test
    public void aTestCallIsTheNextCallWithinItsWindow() {
        // Incoming: answered after TEST_ANSWER_MS even switched off, with the tone first.
        machine.configure(false, 60000);
        machine.armTest(true, AnswerTest.TEST_INCOMING_WINDOW_MS);
        phone.pass(AnswerTest.TEST_INCOMING_WINDOW_MS - 1);
        machine.ringing();
        assertTrue(machine.testing());
        phone.pass(AnswerMachine.TEST_ANSWER_MS);
        assertEquals(List.of("answer"), phone.did);
        machine.offHook(true);
        phone.path = 1;
        phone.pass(AnswerMachine.AUDIO_POLL_MS);
        assertEquals(List.of("answer", "greeting with tone"), phone.did);
        assertFalse("a test call is muted only after its tone", phone.muted);
        assertTrue(machine.callEnded().test);

        // After its window, a ring is no test.
        machine.armTest(true, AnswerTest.TEST_INCOMING_WINDOW_MS);
        phone.pass(AnswerTest.TEST_INCOMING_WINDOW_MS);
        machine.ringing();
        assertFalse(machine.testing());
        machine.idleSignal();

        // Outgoing: the next call dialled within the window is the test, and answered at once.
        machine.armTest(false, AnswerTest.TEST_OUTGOING_WINDOW_MS);
        phone.pass(AnswerTest.TEST_OUTGOING_WINDOW_MS - 1);
        machine.offHook(false);
        assertEquals(State.ANSWERING, machine.state());
        assertTrue(machine.testing());
        machine.callEnded();

        machine.armTest(false, AnswerTest.TEST_OUTGOING_WINDOW_MS);
        phone.pass(AnswerTest.TEST_OUTGOING_WINDOW_MS);
        machine.offHook(false);
        assertFalse(machine.testing());
        assertNull(machine.callEnded());
    }
}
