/*
 * Fills the activity's annotated view fields. The constructor looks up each id in the given root
 * view and assigns the view, cast to the field's type; unbind() sets every field back to null and
 * drops the target. The fields must not be private, because this class writes them directly from
 * the same package. Since unbind() clears target, a second call throws IllegalStateException.
 */
package com.norretec.ut33udptest;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * T accepts AudioRecordActivity or any subclass of it.
 */
public class AudioRecordActivity_ViewBinding<T extends AudioRecordActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AudioRecordActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception when the id is absent from source or the view
    // has another type, and the quoted text names the field in that message.
    target.sendBtn = Utils.findRequiredViewAsType(source, R.id.sendBtn, "field 'sendBtn'", Button.class);
    target.mSendIp = Utils.findRequiredViewAsType(source, R.id.sendIp, "field 'mSendIp'", EditText.class);
    target.mEcho = Utils.findRequiredViewAsType(source, R.id.echo, "field 'mEcho'", CheckBox.class);
    target.mSaveFile = Utils.findRequiredViewAsType(source, R.id.savefile, "field 'mSaveFile'", CheckBox.class);
    target.mSampleRateSp = Utils.findRequiredViewAsType(source, R.id.samlpe_rate, "field 'mSampleRateSp'", Spinner.class);
    target.mAec = Utils.findRequiredViewAsType(source, R.id.aec, "field 'mAec'", SeekBar.class);
    target.mAecRightText = Utils.findRequiredViewAsType(source, R.id.aec_rigth_text, "field 'mAecRightText'", TextView.class);
    target.mAgc = Utils.findRequiredViewAsType(source, R.id.agc, "field 'mAgc'", SeekBar.class);
    target.mAgcRightText = Utils.findRequiredViewAsType(source, R.id.agc_rigth_text, "field 'mAgcRightText'", TextView.class);
    target.mDoubleTalk = Utils.findRequiredViewAsType(source, R.id.doubletalk, "field 'mDoubleTalk'", SeekBar.class);
    target.mDoubleTalkRightText = Utils.findRequiredViewAsType(source, R.id.doubletalk_rigth_text, "field 'mDoubleTalkRightText'", TextView.class);
    target.mNoiseOn = Utils.findRequiredViewAsType(source, R.id.noise_on, "field 'mNoiseOn'", SeekBar.class);
    target.mNoiseOnRightText = Utils.findRequiredViewAsType(source, R.id.noise_on_rigth_Text, "field 'mNoiseOnRightText'", TextView.class);
    target.mNoiseOff = Utils.findRequiredViewAsType(source, R.id.noise_off, "field 'mNoiseOff'", SeekBar.class);
    target.mNoiseOffRightText = Utils.findRequiredViewAsType(source, R.id.noise_off_rigth_Text, "field 'mNoiseOffRightText'", TextView.class);
    target.mPga = Utils.findRequiredViewAsType(source, R.id.pga, "field 'mPga'", SeekBar.class);
    target.mPgaRightText = Utils.findRequiredViewAsType(source, R.id.pga_rigth_text, "field 'mPgaRightText'", TextView.class);
    target.mMicCnt = Utils.findRequiredViewAsType(source, R.id.mic_cnt, "field 'mMicCnt'", SeekBar.class);
    target.mMicCntRightText = Utils.findRequiredViewAsType(source, R.id.mic_cnt_text, "field 'mMicCntRightText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind() has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each view reference stops the activity object from keeping the views reachable after
    // unbinding.
    target.sendBtn = null;
    target.mSendIp = null;
    target.mEcho = null;
    target.mSaveFile = null;
    target.mSampleRateSp = null;
    target.mAec = null;
    target.mAecRightText = null;
    target.mAgc = null;
    target.mAgcRightText = null;
    target.mDoubleTalk = null;
    target.mDoubleTalkRightText = null;
    target.mNoiseOn = null;
    target.mNoiseOnRightText = null;
    target.mNoiseOff = null;
    target.mNoiseOffRightText = null;
    target.mPga = null;
    target.mPgaRightText = null;
    target.mMicCnt = null;
    target.mMicCntRightText = null;

    this.target = null;
  }
}
