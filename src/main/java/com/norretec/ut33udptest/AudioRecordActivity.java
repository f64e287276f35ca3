/*
 * Captures microphone audio as 16-bit mono PCM, sends it through SendUtils to the address typed in
 * the text field, and plays whatever ReceiveUtils delivers on an AudioTrack. Sliders and
 * checkboxes push tuning values to the platform through AudioManager.setParameters. Setup runs in
 * init(), either straight from onCreate when the permissions are held or later from
 * onRequestPermissionsResult, and initData seeds the controls from the current parameter string
 * before any listener is attached. The send button toggles a session: initAudio and startRecording
 * start a reader thread that loops while the volatile isRecording flag is true, and stopRecording
 * followed by release() ends it.
 */
package com.norretec.ut33udptest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AudioRecordActivity extends Activity {
    private AudioRecord mAudioRecord;
    public static final String TAG = "AudioRecordActivity";
    
    private AudioTrack mAudioTrack;
    private AudioManager mAudioManager;
    /**
     * Written on the UI thread and read by the sender thread's loop; it is volatile so that the
     * loop sees the false set by stopRecording or onPause and exits.
     */
    private volatile boolean isRecording;
    private PermisionUtil permisionUtil;
    private SendUtils mSendUtils;
    private ReceiveUtils mReceiveUtils;
    @BindView(R.id.sendBtn)
    Button sendBtn;
    @BindView(R.id.sendIp)
    EditText mSendIp;
    @BindView(R.id.echo)
    CheckBox mEcho;
    @BindView(R.id.savefile)
    CheckBox mSaveFile;
    @BindView(R.id.samlpe_rate)
    Spinner mSampleRateSp;
    @BindView(R.id.agc)
    SeekBar mAgc;
    @BindView(R.id.aec)
    SeekBar mAec;
    @BindView(R.id.aec_rigth_text)
    TextView mAecRightText;
    @BindView(R.id.agc_rigth_text)
    TextView mAgcRightText;
    @BindView(R.id.doubletalk)
    SeekBar mDoubleTalk;
    @BindView(R.id.doubletalk_rigth_text)
    TextView mDoubleTalkRightText;
    @BindView(R.id.noise_on)
    SeekBar mNoiseOn;
    @BindView(R.id.noise_on_rigth_Text)
    TextView mNoiseOnRightText;
    @BindView(R.id.noise_off)
    SeekBar mNoiseOff;
    @BindView(R.id.noise_off_rigth_Text)
    TextView mNoiseOffRightText;
    @BindView(R.id.pga)
    SeekBar mPga;
    @BindView(R.id.pga_rigth_text)
    TextView mPgaRightText;
    @BindView(R.id.mic_cnt)
    SeekBar mMicCnt;
    @BindView(R.id.mic_cnt_text)
    TextView mMicCntRightText;

    /**
     * Spinner entries. onItemSelected indexes this list by position, so its order must stay the
     * same as the order given to the adapter.
     */
    private ArrayList<String> enFrameRates;
    /**
     * Sample rate in Hz that initAudio reads. The default matches index 0 of enFrameRates, which
     * init() selects.
     */
    private int mSampleFrame = 48000;
    /**
     * Delay in milliseconds, kept at 20 times the aec slider's progress, so progress 5 means 100
     * ms.
     */
    private int mEchoDelayValue;
    private int mEchoAgcValue;
    private int mEchoDoubleTalkValue;
    private int mEchoNoiseValue;
    private int mEchoOFFNoiseValue;
    /**
     * Holds "1" or "0" from the echo checkbox and is sent under the status key. If that key is
     * missing from the platform's reply, initData stores the text "null" here.
     */
    private String mEchoSwitchValue;
    /**
     * Holds the second '='-separated token of the last string passed to getParameters(String).
     */
    private String mValue = "0";
    private static final String MRAUDIO_STR_RECORD_FILE = "save_pcm";
    /**
     * Holds "1" or "0" from the save-file checkbox and is sent under the save_pcm key.
     */
    private String mSave_pcms;
    private static final String MRAUDIO_STR_AGC = "agc";
    private static final String MRAUDIO_STR_AEC_DELAY = "delayms";
    private static final String MRAUDIO_STR_DOUBLE_TALK = "double_talk";
    private static final String MRAUDIO_STR_SWITCH = "status";
    private static final String MRAUDIO_STR_PGA = "mr_aec_pga";
    private static final String MRAUDIO_STR_DENOISE_ON = "denoise_on_voice";
    private static final String MRAUDIO_STR_DENOISE_OFF = "denoise_off_voice";
    private static final String MRAUDIO_STR_MICCNT = "mic_cnt";
    /**
     * Time in milliseconds of the last click the send button accepted, used by its one-second
     * guard.
     */
    private long mClickTime = 0;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
        permisionUtil = new PermisionUtil();
        // init() runs here only when all four permissions in PermisionUtil are already granted.
        // Otherwise the request goes out with code 0, and onRequestPermissionsResult calls init()
        // once the permission is granted.
        if (!permisionUtil.isGranted(permisionUtil.PERMISSIONS_STORAGE, this))
            permisionUtil.requestPermission(permisionUtil.PERMISSIONS_STORAGE, 0, this);
        else
            init();
    }


    private void init() {
        mSendIp.setText(getIP());
        // initData throws when a key is missing or an entry has no '='. Catching it keeps the
        // listeners below installed, with the controls seeded up to the failing key and the rest
        // left at their layout defaults.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are attached only after initData, so seeding the controls does not push values
        // back through setParameters.
        mEcho.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle sends the whole parameter string, not just the status key.
                mEchoSwitchValue = isChecked ? "1" : "0";
                mAudioManager.setParameters(setParameters());

            }
        });

        mSaveFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSave_pcms = isChecked ? "1" : "0";
                mAudioManager.setParameters(setParameters());
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within 1000 ms of the last accepted one are dropped. With an accepted
                // click at 10000, a click at 10800 is ignored and one at 11001 goes through. Only
                // accepted clicks move mClickTime.
                long currTime=System.currentTimeMillis();
                if ((currTime-mClickTime)<=1000)
                    return;
                mClickTime=currTime;
                if (!isRecording) {
                    // initAudio builds objects only where the fields are null, so after release()
                    // they are rebuilt at the current spinner rate.
                    initAudio();
                    // Only a recorder in STATE_INITIALIZED starts a session; the track's state is
                    // not checked.
                    if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.d(TAG, "onClick: mAudioTrack=" + mAudioTrack);
                        startRecording();
                        sendBtn.setText("停止");
                    } else {
                        Toast.makeText(AudioRecordActivity.this, "AudioRecord初始化失败", Toast.LENGTH_SHORT).show();
                        // Freed and nulled, so the next click builds a new recorder.
                        mAudioRecord.release();
                        mAudioRecord = null;
                    }
                } else {
                    sendBtn.setText("发送");
                    // Stopping comes before release(). The sending thread keeps its own recorder
                    // and sender, so a pass still under way when they are freed just fails.
                    stopRecording();
                    release();
                }
            }
        });
        // All seven sliders share one listener, which tells them apart by view id.
        mAec.setOnSeekBarChangeListener(mSeekBarListener);
        mAgc.setOnSeekBarChangeListener(mSeekBarListener);
        mDoubleTalk.setOnSeekBarChangeListener(mSeekBarListener);
        mMicCnt.setOnSeekBarChangeListener(mSeekBarListener);
        mNoiseOn.setOnSeekBarChangeListener(mSeekBarListener);
        mNoiseOff.setOnSeekBarChangeListener(mSeekBarListener);
        mPga.setOnSeekBarChangeListener(mSeekBarListener);
        //添加采集帧率
        enFrameRates = new ArrayList<String>();
        enFrameRates.add("48000");
        enFrameRates.add("8000");
        enFrameRates.add("16000");
        enFrameRates.add("44000");
        ArrayAdapter<String> sampleRateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, enFrameRates);//创建适配器
        mSampleRateSp.setAdapter(sampleRateAdapter);
        mSampleRateSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Parses the chosen entry, so position 2 gives 16000. The new rate takes effect
                // the next time initAudio builds a recorder.
                mSampleFrame = Integer.valueOf(enFrameRates.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts on index 0, the 48000 Hz entry, which matches mSampleFrame's default.
        mSampleRateSp.setSelection(0, true);

    }

    /**
     * 读取音频参数并初始化界面
     */
    public void initData() {
        // The reply is split as "key=value;key=value", so "agc=3;delayms=100" becomes the map
        // {agc=3, delayms=100}.
        String parameters = mAudioManager.getParameters("id=other");
        String[] split = parameters.split(";");
        // An empty reply leaves every control at its layout default.
        if (TextUtils.isEmpty(parameters)) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < split.length; i++) {
            String[] strings = split[i].split("=");
            // Only the text before the first '=' and the text between the first and second '=' are
            // kept, and a repeated key keeps its later value. An entry without '=' throws here,
            // and init() catches it.
            map.put(strings[0], strings[1]);
        }
        Log.d(TAG, "onCreate: " + map.toString());
        // Integer.valueOf throws NumberFormatException when the key is absent and map.get returns
        // null.
        mEchoAgcValue = Integer.valueOf(map.get(MRAUDIO_STR_AGC));
        mAgc.setProgress(mEchoAgcValue);
        mAgcRightText.setText("" + mEchoAgcValue);
        mEchoDelayValue = Integer.valueOf(map.get(MRAUDIO_STR_AEC_DELAY));
        // The slider counts 20 ms steps, so 100 ms gives progress 5. A delay of 110 shows 110 in
        // the text but puts the slider at 5, because of integer division.
        mAec.setProgress(mEchoDelayValue / 20);
        mAecRightText.setText("" + mEchoDelayValue);
        mEchoDoubleTalkValue = Integer.valueOf(map.get(MRAUDIO_STR_DOUBLE_TALK));
        mDoubleTalk.setProgress(mEchoDoubleTalkValue);
        mDoubleTalkRightText.setText("" + mEchoDoubleTalkValue);
        mMicCntValue = Integer.valueOf(map.get(MRAUDIO_STR_MICCNT));
        // The mic_cnt slider starts at 3, so a count of 4 sets progress 1; the listener adds the 3
        // back.
        mMicCnt.setProgress(mMicCntValue - 3);
        mMicCntRightText.setText("" + mMicCntValue);
        mEchoNoiseValue = Integer.valueOf(map.get(MRAUDIO_STR_DENOISE_ON));
        mNoiseOn.setProgress(mEchoNoiseValue);
        mNoiseOnRightText.setText("" + mEchoNoiseValue);
        mEchoOFFNoiseValue = Integer.valueOf(map.get(MRAUDIO_STR_DENOISE_OFF));
        mNoiseOff.setProgress(mEchoOFFNoiseValue);
        mNoiseOffRightText.setText("" + mEchoOFFNoiseValue);
        // Concatenation turns a missing key into the text "null", which leaves the checkbox
        // unchecked.
        mEchoSwitchValue = "" + map.get(MRAUDIO_STR_SWITCH);
        mEcho.setChecked(mEchoSwitchValue.equals("1"));
        mSave_pcms = "" + map.get(MRAUDIO_STR_RECORD_FILE);
        mSaveFile.setChecked(mSave_pcms.equals("1"));
    }

    /**
     * 初始化AudioRecord和
     * AudioTrack
     */
    private void initAudio() {
        // Both buffers are twice the platform minimum for this rate in mono, 16-bit.
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleFrame, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A track or recorder left over from onPause is not null, so it is reused at the rate it
        // was built with, even if the spinner has changed since.
        if (mAudioTrack == null)
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleFrame, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
        if (mAudioRecord == null)
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleFrame, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
    }

    /**
     * 播放接收到的音频
     */
    private void play(byte[] buffer) {
        try {
            // Each received packet is queued and then play() is called. Any exception, including
            // one from a track nulled by release(), is logged and dropped.
            mAudioTrack.write(buffer, 0, buffer.length);
            mAudioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析参数字符串中的值
     */
    private void getParameters(String parameters) {
        if (!TextUtils.isEmpty(parameters)) {
            // For "mr_aec_pga=5" the first token is skipped and mValue becomes "5". Text with no
            // '=' makes the second nextToken() throw NoSuchElementException.
            StringTokenizer stringTokenizer = new StringTokenizer(parameters, "=");
            stringTokenizer.nextToken();
            mValue = stringTokenizer.nextToken();
        }
    }

    /**
     * All seekBar Listener
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.agc:
                    mAgcRightText.setText("" + progress);
                    mEchoAgcValue = progress;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                case R.id.aec:
                    // Progress counts 20 ms steps, so 7 gives 140 ms.
                    mAecRightText.setText((progress * 20) + "ms");
                    mEchoDelayValue = progress * 20;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                case R.id.doubletalk:
                    mDoubleTalkRightText.setText("" + progress);
                    mEchoDoubleTalkValue = progress;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                case R.id.mic_cnt:
                    // Progress 0 stands for a count of 3.
                    mMicCntRightText.setText("" + (progress + 3));
                    mMicCntValue = progress + 3;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                case R.id.noise_on:
                    mNoiseOnRightText.setText("" + progress);
                    mEchoNoiseValue = progress;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                case R.id.noise_off:
                    mNoiseOffRightText.setText("" + progress);
                    mEchoOFFNoiseValue = progress;
                    if (mAudioManager != null)
                        mAudioManager.setParameters(setParameters());
                    break;
                // The pga value is sent alone under its own key and is kept in no field, so the
                // combined string from setParameters() never includes it.
                case R.id.pga:
                    mPgaRightText.setText("" + progress);
                    if (mAudioManager != null)
                        mAudioManager.setParameters(MRAUDIO_STR_PGA + "=" + progress);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private int mMicCntValue;

    /**
     * 设置参数
     *
     * @return 返回参数字符串
     */
    public String setParameters() {
        Log.d(TAG, "setParameters: " + "id=other;" + MRAUDIO_STR_SWITCH + "=" + mEchoSwitchValue + ";" + MRAUDIO_STR_RECORD_FILE + "=" + mSave_pcms + ";"
                + MRAUDIO_STR_AEC_DELAY + "=" + mEchoDelayValue + ";"
                + MRAUDIO_STR_DENOISE_ON + "=" + mEchoNoiseValue + ";"
                + MRAUDIO_STR_DENOISE_OFF + "=" + mEchoOFFNoiseValue + ";"
                + MRAUDIO_STR_AGC + "=" + mEchoAgcValue + ";"
                + MRAUDIO_STR_DOUBLE_TALK + "=" + mEchoDoubleTalkValue + ";"
                + MRAUDIO_STR_MICCNT + "=" + mMicCntValue
        );
        // With echo on, saving off and the remaining values 100, 2, 3, 4, 5, 6 in this order, the
        // result is
        // "id=other;status=1;save_pcm=0;delayms=100;denoise_on_voice=2;denoise_off_voice=3;agc=4;double_talk=5;mic_cnt=6".
        return "id=other;" + MRAUDIO_STR_SWITCH + "=" + mEchoSwitchValue + ";" + MRAUDIO_STR_RECORD_FILE + "=" + mSave_pcms + ";"
                + MRAUDIO_STR_AEC_DELAY + "=" + mEchoDelayValue + ";"
                + MRAUDIO_STR_DENOISE_ON + "=" + mEchoNoiseValue + ";"
                + MRAUDIO_STR_DENOISE_OFF + "=" + mEchoOFFNoiseValue + ";"
                + MRAUDIO_STR_AGC + "=" + mEchoAgcValue + ";"
                + MRAUDIO_STR_DOUBLE_TALK + "=" + mEchoDoubleTalkValue + ";"
                + MRAUDIO_STR_MICCNT + "=" + mMicCntValue;
    }


    /**
     * 开始录音
     */
    public void startRecording() {
        // Received buffers go straight to play().
        mReceiveUtils = new ReceiveUtils(new ReceiveUtils.DataCallBack() {
            @Override
            public void callback(byte[] buffer) {
                play(buffer);
            }
        });
        String ip = mSendIp.getText().toString().trim();
        Log.d(TAG, "startRecording: " + getIP());
        // The loopback address replaces the field when the field is empty, when it equals this
        // device's own address, or when the device has no non-loopback IPv4 address.
        if (ip.equals(getIP()) || getIP() == null||TextUtils.isEmpty(ip))
            ip = "127.0.0.1";
        mSendUtils = new SendUtils(ip);
        // Recording starts and the flag is set before the thread starts, so the thread's first
        // read() finds an active recorder and a true loop condition.
        mAudioRecord.startRecording();
        isRecording = true;
        // The thread captures these locals rather than the fields, so a later click that replaces
        // or nulls the fields does not change the objects this loop uses.
        final AudioRecord audioRecord = mAudioRecord;
        final SendUtils sendUtils = mSendUtils;
        new Thread() {
            @Override
            public void run() {
                // 640 bytes hold 320 16-bit mono samples, which is 20 ms at 16000 Hz and about 6.7
                // ms at 48000 Hz.
                byte[] buffer = new byte[640];
                while (isRecording) {
                    audioRecord.read(buffer, 0, buffer.length);
                    sendUtils.sendMessage(buffer);
                }
            }
        }.start();

        // Receiving starts only after the sender thread is running.
        mReceiveUtils.receiveMessage();
    }

    /**
     * 获取ip地址
     *
     * @return 返回ip地址
     */
    public static String getIP() {
        try {
            // Interfaces and addresses are scanned in the order NetworkInterface lists them, and
            // the first non-loopback IPv4 address wins. Null comes back when there is none or when
            // the interfaces cannot be listed.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                //枚举对应网络接口下的所有的IP
                for (Enumeration<InetAddress> enumIpAddress = intf
                        .getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    //排除回环地址例如127.0.0.1
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (mAudioRecord != null) {
            // The flag is cleared first, so the sender loop exits once its current pass ends.
            isRecording = false;
            mAudioRecord.stop();
            mReceiveUtils.setStopReceiver(true);
            mReceiveUtils.release();
            mSendUtils.release();
        }
    }

    /**
     * 释放各个组件资源
     */
    public void release() {
        // Each device is stopped before it is released, and its field is nulled so that initAudio
        // builds a fresh one. The two utility fields keep their references after release.
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mReceiveUtils != null) {
            mReceiveUtils.setStopReceiver(true);
            mReceiveUtils.release();
        }
        if (mSendUtils != null) mSendUtils.release();
    }


    /**
     * activity生命周期管理
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops the devices and closes both sockets; a click after resuming opens new ones. The
        // objects stay allocated until release() runs in onDestroy.
        if (mAudioRecord != null) {
            isRecording = false;
            mAudioRecord.stop();
        }
        if (mAudioTrack != null) mAudioTrack.stop();
        if (mReceiveUtils != null) mReceiveUtils.release();
        if (mSendUtils != null) mSendUtils.release();
    }


    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }


    /**
     * 权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 0 is the code onCreate used. Only grantResults[0] decides, which is RECORD_AUDIO by
        // the array order in PermisionUtil. A grant runs init(); anything else, including an empty
        // result, finishes the activity.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
