/*
 * Robolectric tests of the streaming loop. The shadow microphone source returns PATTERN on every
 * paced read; the activity sends it over UDP to port 9999, receives it back and writes it to an
 * AudioTrack. The listener counts writes that equal PATTERN. Fields shared with the audio and
 * receive threads are volatile. Tests wait out the send button's 1000 ms guard between clicks and
 * check that stopping, pausing or destroying frees port 9999.
 */
package com.norretec.ut33udptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The microphone is a paced ShadowAudioRecord source that gives a known pattern; the speaker is
 * a ShadowAudioTrack listener. Every run streams over loopback only.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * Byte i is (byte)(i*7+1); for example, byte 40 is 281, which truncates to 25. Only a played
     * buffer that matches all 640 bytes counts as an echo.
     */
    private static final byte[] PATTERN = new byte[640];

    static {
        for (int i = 0; i < PATTERN.length; i++)
            PATTERN[i] = (byte) (i * 7 + 1);
    }

    /**
     * While true, reads keep sleeping, so nothing new is sent.
     */
    private volatile boolean muted;
    private volatile AudioRecord microphone;
    private volatile AudioTrack speaker;
    /**
     * Counts played buffers equal to PATTERN; awaitEcho resets it before waiting.
     */
    private volatile int heard;
    /**
     * Set by ReceiveUtils' callback to the thread that delivers data.
     */
    private volatile Thread receiving;

    /**
     * Keeps the track written to most recently, so tests can compare instances and states.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        speaker = track;
        if (Arrays.equals(data, PATTERN))
            heard++;
    };
    private ActivityController<AudioRecordActivity> controller;
    private Button send;

    @Before
    public void setUp() {
        // Called for each AudioRecord built; keeping it lets tests tell a new recorder from the
        // old one.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                    // Each read waits at least 10 ms, which paces the loop, and keeps waiting
                    // while muted.
                    do
                        pause(10);
                    while (muted);
                    // The buffer is filled from the start of PATTERN, so a 640-byte read matches
                    // the listener's check.
                    System.arraycopy(PATTERN, 0, audioData, offset, size);
                    return size;
                }
            };
        });
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Screen.launch(true);
        send = controller.get().findViewById(R.id.sendBtn);
    }

    @After
    public void tearDown() {
        // Unmuting lets a reader blocked in the source return before destroy.
        muted = false;
        // Some tests have already destroyed the activity.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // The listener and source provider are static hooks; clearing them keeps them from leaking
        // into the next test.
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the send button once the 1000 ms guard since the last accepted click has passed. */
    private void clickAfterGuard() {
        // 1010 ms is the 1000 ms guard plus a 10 ms margin.
        pause(1010);
        send.performClick();
    }

    private void awaitEcho() {
        heard = 0;
        // Waits up to 500 × 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && heard == 0; i++)
            pause(10);
        assertTrue("the microphone's pattern was not played back", heard > 0);
    }

    /** The JDK lets go of a socket closed under a blocked receive once that receive has woken. */
    private static void assertPortFree() throws Exception {
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(9999).close();
                return;
            } catch (BindException e) {
                // Gives up after 101 binds, about 1 second.
                if (i == 100)
                    throw e;
                pause(10);
            }
        }
    }

    @Test
    public void startPlaysMicrophoneBackOverLoopbackAndEmptyFieldFallsBack() {
        ((EditText) controller.get().findViewById(R.id.sendIp)).setText("127.0.0.1");
        send.performClick();
        assertEquals("停止", send.getText().toString());
        awaitEcho();

        clickAfterGuard();
        ((EditText) controller.get().findViewById(R.id.sendIp)).setText("");
        // Restarting with an empty IP field still echoes over loopback.
        clickAfterGuard();
        assertEquals("停止", send.getText().toString());
        awaitEcho();
    }

    @Test
    public void chosenSampleRateBuildsRecorderAndTrack() {
        ((Spinner) controller.get().findViewById(R.id.samlpe_rate)).setSelection(2);
        // Idling the main looper lets the spinner's selection reach the activity before the click.
        shadowOf(Looper.getMainLooper()).idle();
        send.performClick();
        awaitEcho();
        // Spinner position 2 is 16000 Hz, used by both the recorder and the track.
        assertEquals(16000, microphone.getSampleRate());
        assertEquals(16000, speaker.getSampleRate());
    }

    @Test
    public void secondClickStopsAndFreesPortUnlessWithinGuard() throws Exception {
        send.performClick();
        // This click comes within the guard, so it is ignored and streaming keeps running.
        send.performClick();
        assertEquals("停止", send.getText().toString());
        awaitEcho();
        AudioRecord firstMicrophone = microphone;
        AudioTrack firstSpeaker = speaker;

        clickAfterGuard();
        assertEquals("发送", send.getText().toString());
        // Stopping releases both the old recorder and the old track.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, firstMicrophone.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstSpeaker.getState());
        assertPortFree();

        clickAfterGuard();
        awaitEcho();
        // Each start builds new recorder and track objects.
        assertNotSame(firstMicrophone, microphone);
        assertNotSame(firstSpeaker, speaker);
    }

    /** A microphone that another app holds at first: the next recorders built fail to initialise. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * How many upcoming native setups fail.
         */
        static int refusals;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Reports PATTERN.length as the minimum buffer size.
            return PATTERN.length;
        }

        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId,
                Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            // Post-decrement: with refusals=1, the first setup sees 1>0 and fails; the next sees
            // 0>0 and succeeds.
            return refusals-- > 0 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offset, int size, boolean blocking) {
            // With the native read shadowed, this paced copy of PATTERN supplies the audio.
            pause(10);
            System.arraycopy(PATTERN, 0, audioData, offset, size);
            return size;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneShowsToastAndNextClickBuildsNewRecorder() {
        BusyMicrophone.refusals = 1;
        send.performClick();
        // A failed recorder shows this toast, and the button stays in its idle label.
        assertEquals("AudioRecord初始化失败", ShadowToast.getTextOfLatestToast());
        assertEquals("发送", send.getText().toString());

        clickAfterGuard();
        assertEquals("停止", send.getText().toString());
        awaitEcho();
    }

    @Test
    public void releaseAloneEndsReceivingThread() throws Exception {
        // The callback records the thread that delivers data.
        ReceiveUtils receiver = new ReceiveUtils(data -> receiving = Thread.currentThread());
        receiver.receiveMessage();
        try (DatagramSocket peer = new DatagramSocket()) {
            // Datagrams are resent up to 100 times, since the receiving socket may not be bound
            // yet.
            for (int i = 0; i < 100 && receiving == null; i++) {
                peer.send(new DatagramPacket(PATTERN, PATTERN.length, InetAddress.getLoopbackAddress(), 9999));
                pause(10);
            }
        }
        // Only release is called; the join shows that closing the socket ends the receive loop.
        receiver.release();
        receiving.join(1000);
        assertFalse(receiving.isAlive());
    }

    @Test
    public void pauseStopsAndReleasesSocketsResumeStartsAgainDestroyReleases() throws Exception {
        send.performClick();
        awaitEcho();
        // Nothing more is sent, so no late datagram restarts the track after the pause.
        muted = true;
        // 200 ms lets datagrams already in flight arrive before the pause.
        pause(200);
        controller.pause();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, speaker.getPlayState());
        assertPortFree();

        muted = false;
        controller.resume();
        // A click after resume starts streaming again.
        clickAfterGuard();
        awaitEcho();

        controller.pause().stop().destroy();
        // Destroy releases the recorder and track, and frees the port.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());
        assertPortFree();
    }
}
