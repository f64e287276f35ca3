/*
 * Robolectric tests that launch AudioRecordActivity with permissions granted, sometimes after
 * seeding the audio manager's parameter store. They check that the "id=other" reply sets each seek
 * bar, label and checkbox, and that moving a control writes back into that store. The store is
 * shared device-wide but cleared between tests, so each test starts empty. held() reads the store
 * after each action to see what the activity sent.
 */
package com.norretec.ut33udptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
    /**
     * Eight keys, one per control; the tests below rely on delayms and mic_cnt being stored in
     * different units from the bar positions.
     */
    private static final String SEEDED = "agc=3;delayms=130;double_talk=5;mic_cnt=4;denoise_on_voice=2;denoise_off_voice=1;status=1;save_pcm=0";

    private AudioRecordActivity activity;

    private static AudioManager audioManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /**
     * Turns a "k=v;k=v" reply into a map; an empty reply gives an empty map, not a single blank
     * entry.
     */
    private static Map<String, String> pairs(String reply) {
        Map<String, String> map = new HashMap<>();
        for (String pair : reply.isEmpty() ? new String[0] : reply.split(";"))
            map.put(pair.split("=")[0], pair.split("=")[1]);
        return map;
    }

    /** What the device's audio system holds now, key by key. */
    private static Map<String, String> held() {
        // The parameter store ignores the requested keys and answers with every pair it holds.
        return pairs(audioManager().getParameters("id=other"));
    }

    private void launch(String seed) {
        // A null seed leaves the store empty, so the activity reads an empty reply.
        if (seed != null)
            audioManager().setParameters(seed);
        // Granting permissions makes the activity read the parameters during launch.
        activity = Screen.launch(true).get();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void seededReplySetsEveryControl() {
        launch(SEEDED);
        assertEquals(3, bar(R.id.agc).getProgress());
        assertEquals("3", text(R.id.agc_rigth_text));
        // delayms=130 puts the bar at 6, while the label shows the raw 130 with no "ms" suffix.
        assertEquals(6, bar(R.id.aec).getProgress());
        assertEquals("130", text(R.id.aec_rigth_text));
        assertEquals(5, bar(R.id.doubletalk).getProgress());
        assertEquals("5", text(R.id.doubletalk_rigth_text));
        // The four microphones in the reply become bar position 1; the label keeps the count.
        assertEquals(1, bar(R.id.mic_cnt).getProgress());
        assertEquals("4", text(R.id.mic_cnt_text));
        assertEquals(2, bar(R.id.noise_on).getProgress());
        assertEquals("2", text(R.id.noise_on_rigth_Text));
        assertEquals(1, bar(R.id.noise_off).getProgress());
        assertEquals("1", text(R.id.noise_off_rigth_Text));
        // status=1 checks the echo box, and save_pcm=0 leaves the save box clear.
        assertTrue(box(R.id.echo).isChecked());
        assertFalse(box(R.id.savefile).isChecked());
    }

    @Test
    public void emptyOrMalformedReplyKeepsDefaultsAndListenersWork() {
        // "agc=" is answered back as an entry that splits into a key alone.
        String[] seeds = {null, "delayms=120;agc="};
        // Each seed launches a fresh activity. The second reply holds a valid delayms=120, yet aec
        // stays at 0 with an empty label, so a reply that fails to parse leaves every control at
        // its default.
        for (int i = 0; i < seeds.length; i++) {
            launch(seeds[i]);
            assertEquals(0, bar(R.id.agc).getProgress());
            assertEquals(0, bar(R.id.aec).getProgress());
            assertEquals("", text(R.id.aec_rigth_text));
            assertFalse(box(R.id.echo).isChecked());
            // Positions 2, then 3: the listener still updates both the label and the stored
            // double_talk.
            bar(R.id.doubletalk).setProgress(i + 2);
            assertEquals("" + (i + 2), text(R.id.doubletalk_rigth_text));
            assertEquals("" + (i + 2), held().get("double_talk"));
        }
    }

    @Test
    public void echoAndSaveTogglesSendWholeString() {
        launch(SEEDED);
        box(R.id.echo).performClick();
        // Unchecking echo stores status=0.
        assertEquals("0", held().get("status"));
        box(R.id.savefile).performClick();
        Map<String, String> expected = pairs(SEEDED);
        expected.put("status", "0");
        expected.put("save_pcm", "1");
        // After both clicks, the store equals the seed with just these two keys changed, so each
        // toggle writes every key back.
        assertEquals(expected, held());
    }

    @Test
    public void seekBarsSendScaledValuesAndLabels() {
        launch(null);
        bar(R.id.aec).setProgress(6);
        assertEquals("120ms", text(R.id.aec_rigth_text));
        // On an empty store, a single bar move writes all eight keys; bar position 6 becomes 120
        // ms.
        assertEquals(8, held().size());
        assertEquals("120", held().get("delayms"));
        bar(R.id.mic_cnt).setProgress(1);
        assertEquals("4", text(R.id.mic_cnt_text));
        // Bar position 1 sends 4 microphones, matching the seeded case above.
        assertEquals("4", held().get("mic_cnt"));
    }

    @Test
    public void pgaSendsItsValueAlone() {
        launch(null);
        bar(R.id.pga).setProgress(7);
        assertEquals("7", text(R.id.pga_rigth_text));
        // pga writes only mr_aec_pga, so the store holds that one key.
        assertEquals(pairs("mr_aec_pga=7"), held());
    }
}
