/*
 * Full-screen call screen that follows the SIP engine's shared call state, Receiver.call_state,
 * and passes button presses to that engine. The layout is chosen again in onResume and whenever
 * updateState posts to each live instance's stateHandler. Answer requests go through mHandler, so
 * the state is checked again when the message runs. Keypad presses play a local DTMF tone and send
 * the digit to the engine. Caller info and the contact photo come from an async caller-info query
 * and contacts lookups. An accelerometer listener blocks the buttons while the phone is held
 * upright during a call. When the state is idle, onStop plays the end sound and finishes the
 * screen.
 */
package ru.e2.view.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kirill.ejemenski.Ringer;
import kirill.ejemenski.SoundPlayer;
import kirill.ejemenski.WindowTools;

import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.media.RtpStreamSender;
import org.sipdroid.sipua.UserAgent;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.phone.CallerInfo;
import org.sipdroid.sipua.phone.CallerInfoAsyncQuery;
import org.sipdroid.sipua.phone.Connection;
import org.sipdroid.sipua.phone.PhoneUtils;
import org.sipdroid.sipua.ui.Receiver;
import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.Constants;
import ru.e2.Strings;
import ru.e2.newnarodtelefon.R;
import ru.e2.util.ImageUtils;
import ru.e2.view.widget.NumPadButton;

public class CallActivity extends Activity implements View.OnClickListener,
        CallerInfoAsyncQuery.OnQueryCompleteListener, SensorEventListener {

    /**
     * Every instance from onCreate until onDestroy; updateState walks this list.
     */
    private static List<CallActivity> instances = new ArrayList<CallActivity>();

    /**
     * True between onStart and onStop.
     */
    public static boolean started;

    private ToggleButton mBtnMicToggleButton;

    private ToggleButton mBtnSpeakerToggleButton;

    private Button mBtnAcceptCall;

    private Button mBtnEndCall;

    private ImageButton mKeyboardButton;

    private TextView mStatusTextView;

    private TextView mContactNumberTextView;

    private TextView mContactNameTextView;

    private ImageView mContactPhotoImageView;

    private LinearLayout mBackgroundLayout;

    private LinearLayout mDtmfKeyboard;
    public boolean isKeyboardShown;

    /**
     * Created in onCreate, so updateState skips any instance whose handler is still null.
     */
    private Handler stateHandler;

    /**
     * What codes mHandler handles; they are unrelated to the 0 that updateState sends to
     * stateHandler.
     */
    private final int MSG_ANSWER = 1;

    private final int MSG_BACK = 2;

    private Context mContext = this;

    /**
     * The photo target size, taken from the filler drawable.
     */
    private int mPhotoWidth, mPhotoHeight;

    private SensorManager mSensorManager;

    private Sensor mSensor;

    /**
     * False while the phone is upright during a call; onClick then refuses actions and shows a
     * hint instead.
     */
    private boolean buttonsEnabled = true;

    /**
     * A new generator is made on each keypad press; the last one is released in onDestroy.
     */
    private ToneGenerator mToneGenerator;


    public CallActivity() {
        // mHandler is declared further down but assigned here, so it exists before any click can
        // post to it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_ANSWER:
                        // Checked again when the message runs, so the call is not answered if it
                        // stopped ringing in the meantime.
                        if (Receiver.call_state == UserAgent.UA_STATE_INCOMING_CALL)
                            answer();
                        break;
                    case MSG_BACK:
                        moveBack();
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowTools.hideTitleBarIfHasMenuButton(this);

        setContentView(R.layout.e2_call_screen);
        setTitle(Strings.call_title);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView tvContactName = (TextView) findViewById(R.id.contact_name);
        tvContactName.setTypeface(Constants.ARIAL_BOLD);

        TextView tvContactPhone = (TextView) findViewById(R.id.contact_number);
        tvContactPhone.setTypeface(Constants.ARIAL_ROUNDED_BOLD);

        mBtnMicToggleButton = (ToggleButton) findViewById(R.id.btn_mic);
        initToggleButton(mBtnMicToggleButton);

        mBtnSpeakerToggleButton = (ToggleButton) findViewById(R.id.btn_speaker);
        initToggleButton(mBtnSpeakerToggleButton);

        mBtnEndCall = (Button) findViewById(R.id.btn_end_call);

        mKeyboardButton = (ImageButton) findViewById(R.id.dtmf_switch);

        mDtmfKeyboard = (LinearLayout) findViewById(R.id.dtmf_keyboard);

        mBtnAcceptCall = (Button) findViewById(R.id.btn_accept_call);

        mContactNumberTextView = (TextView) findViewById(R.id.contact_number);

        mContactNameTextView = (TextView) findViewById(R.id.contact_name);

        mContactPhotoImageView = (ImageView) findViewById(R.id.contact_photo_filler);

        Drawable fillerDrawable = getResources().getDrawable(
                R.drawable.call_photo_filler);

        // The target is 3 pixels larger than the filler on each axis; for example, a 120x120
        // filler gives 123x123.
        mPhotoWidth = fillerDrawable.getIntrinsicWidth() + 3;
        mPhotoHeight = fillerDrawable.getIntrinsicHeight() + 3;

        mBtnMicToggleButton.setOnClickListener(this);
        mBtnAcceptCall.setOnClickListener(this);
        mBtnEndCall.setOnClickListener(this);
        mKeyboardButton.setOnClickListener(this);
        mBtnSpeakerToggleButton.setOnClickListener(this);
        initDtmfKeyboard(mDtmfKeyboard);

        mBackgroundLayout = (LinearLayout) findViewById(R.id.linearLayout);
        mStatusTextView = new TextView(this);
        mBackgroundLayout.addView(mStatusTextView);

        // A report of 0 calls onStop directly; that finishes the screen only if the call state is
        // already idle.
        Receiver.engine(this).ua.setStatusListener(new UserAgent.StatusListener() {
            @Override
            public void onStatusChanged(int percent) {
                if (percent == 0)
                    onStop();
            }
        });

        changeColors();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Updates come at game rate; the listener is unregistered in onDestroy.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);

        // Reads call_state when the message is handled, not when it is sent. The idle state and
        // any unlisted state leave the buttons as they are.
        stateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mBtnAcceptCall != null && mBtnMicToggleButton != null
                        && mBtnSpeakerToggleButton != null) {
                    switch (Receiver.call_state) {
                        case UserAgent.UA_STATE_INCOMING_CALL:
                            mBtnAcceptCall.setVisibility(View.VISIBLE);
                            mBtnMicToggleButton.setVisibility(View.GONE);
                            mBtnSpeakerToggleButton.setVisibility(View.GONE);
                            mKeyboardButton.setVisibility(View.GONE);
                            break;
                        case UserAgent.UA_STATE_OUTGOING_CALL:
                            mBtnAcceptCall.setVisibility(View.GONE);
                            mBtnMicToggleButton.setVisibility(View.VISIBLE);
                            mBtnSpeakerToggleButton.setVisibility(View.VISIBLE);
                            mKeyboardButton.setVisibility(View.VISIBLE);
                            break;
                        case UserAgent.UA_STATE_INCALL:
                            mBtnAcceptCall.setVisibility(View.GONE);
                            mBtnMicToggleButton.setVisibility(View.VISIBLE);
                            mBtnSpeakerToggleButton.setVisibility(View.VISIBLE);
                            mKeyboardButton.setVisibility(View.VISIBLE);
                    }
                }
            }

        };

        // Registered after stateHandler exists, so updateState posts to this instance from here
        // on.
        instances.add(this);
    }

    private void changeColors() {
        mBackgroundLayout.getBackground().setColorFilter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removal from instances stops updateState from posting to a destroyed screen.
        mSensorManager.unregisterListener(this);
        if (mToneGenerator != null)
            mToneGenerator.release();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Idle leads through moveBack to onStop, which finishes the screen.
        if (Receiver.call_state == UserAgent.UA_STATE_IDLE)
            moveBack();
        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same layout choices as stateHandler, plus the idle check, so a resumed screen matches
        // the current state.
        switch (Receiver.call_state) {
            case UserAgent.UA_STATE_IDLE:
                moveBack();
                break;
            case UserAgent.UA_STATE_INCOMING_CALL:
                mBtnAcceptCall.setVisibility(View.VISIBLE);
                mBtnMicToggleButton.setVisibility(View.GONE);
                mBtnSpeakerToggleButton.setVisibility(View.GONE);
                mKeyboardButton.setVisibility(View.GONE);
                break;
            case UserAgent.UA_STATE_OUTGOING_CALL:
                mBtnAcceptCall.setVisibility(View.GONE);
                mBtnMicToggleButton.setVisibility(View.VISIBLE);
                mBtnSpeakerToggleButton.setVisibility(View.VISIBLE);
                mKeyboardButton.setVisibility(View.VISIBLE);
                break;
            case UserAgent.UA_STATE_INCALL:
                mBtnAcceptCall.setVisibility(View.GONE);
                mBtnMicToggleButton.setVisibility(View.VISIBLE);
                mBtnSpeakerToggleButton.setVisibility(View.VISIBLE);
                mKeyboardButton.setVisibility(View.VISIBLE);
                break;
        }
        // Passing null starts a caller-info lookup from the current call's earliest connection.
        if (Receiver.ccCall != null)
            showInfo(null);

    }

    /**
     * Posts an empty message to each live screen, so the buttons are redrawn on the thread that
     * created each handler.
     */
    public static void updateState() {
        for (CallActivity instance : instances) {
            if (instance.stateHandler != null) {
                instance.stateHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only an idle call finishes the screen; otherwise the activity is just stopped, for
        // example when it goes to the background.
        if (Receiver.call_state == UserAgent.UA_STATE_IDLE) {
            SoundPlayer.getInstance(this).playEndCall();
            finish();
        }
        started = false;
    }

    /**
     * Digits parse to 0 to 9, which equal ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9. "*" maps to
     * TONE_DTMF_S and any other text, such as "#", to TONE_DTMF_P. For example, "7" gives 7.
     */
    public int convertButtonToTone(String val) {
        int i;
        try {
            i = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            i = val.equals("*") ? ToneGenerator.TONE_DTMF_S : ToneGenerator.TONE_DTMF_P;
        }
        return i;
    }

    @Override
    public void onClick(View v) {
        // Any click, even a refused one, silences the ringer.
        Ringer.stop();

        if (buttonsEnabled) {

            // Keypad buttons carry a Character under tag_def, set in initDtmfKeyboard; the other
            // buttons have no such tag and are told apart by view id.
            Character keyObject = (Character) v.getTag(R.id.tag_def);
            if (keyObject != null) {
                String key = String.valueOf(keyObject);
                // 'o' is the keypad's OK key, which only hides or shows the keypad.
                if (key.equals("o")) {
                    toggleDtmfKeyboard();
                } else {
                    // Tones and digits are sent only while a call is connected.
                    if (Receiver.call_state == UserAgent.UA_STATE_INCALL) {
                        try {
                            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audio != null) {
                                // The tone volume is the ring stream's current level times 14;
                                // ring level 5 gives 70 on ToneGenerator's 0 to 100 scale.
                                int max = audio.getStreamVolume(AudioManager.STREAM_RING);
                                if (mToneGenerator != null)
                                    mToneGenerator.release();
                                mToneGenerator = new ToneGenerator(
                                        AudioManager.STREAM_MUSIC,
                                        14 * max);
                                mToneGenerator.stopTone();
                                // A 100 ms local tone is played. Any exception here is ignored, so
                                // the digit below is still sent to the engine.
                                mToneGenerator.startTone(convertButtonToTone(key), 100);

                            }
                        } catch (Exception e) {
                        }
                        Receiver.engine(Receiver.context).info(key.charAt(0), 250);
                    }
                }
            } else {
                switch (v.getId()) {
                    case R.id.btn_mic:
                        Receiver.engine(this).togglemute();
                        break;
                    case R.id.btn_speaker:
                        // A ToggleButton has already flipped when its listener runs, so checked
                        // means switch to speaker (MODE_NORMAL).
                        if (mBtnSpeakerToggleButton.isChecked()) {
                            Receiver.engine(mContext).speaker(AudioManager.MODE_NORMAL);
                        } else {
                            Receiver.engine(mContext).speaker(AudioManager.MODE_IN_CALL);
                        }
                        // The toggle is reset to the mode the receiver actually reports, so a
                        // failed switch does not leave the toggle wrong.
                        mBtnSpeakerToggleButton.setChecked(RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL);
                        break;
                    case R.id.btn_accept_call:
                        // Answering goes through mHandler so the state is checked again. The
                        // buttons switch to the in-call set at once, but the keypad button stays
                        // hidden here.
                        mHandler.sendEmptyMessage(MSG_ANSWER);

                        mBtnAcceptCall.setVisibility(View.GONE);
                        mBtnMicToggleButton.setVisibility(View.VISIBLE);
                        mBtnSpeakerToggleButton.setVisibility(View.VISIBLE);
                        mKeyboardButton.setVisibility(View.GONE);
                        break;
                    case R.id.btn_end_call:
                        reject();
                        break;
                    case R.id.dtmf_switch:
                        toggleDtmfKeyboard();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The toggles are reset to the engine's speaker and mute state, undoing the flip the
            // click just made on them.
            Toast.makeText(this, Strings.incline, Toast.LENGTH_SHORT).show();
            mBtnSpeakerToggleButton.setChecked(RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL);
            mBtnMicToggleButton.setChecked(RtpStreamSender.muted);
        }
    }

    /**
     * A char passed to setTag is boxed to Character, which is the type onClick casts to. Each key
     * sends its own character, and OK sends 'o'.
     */
    private void initDtmfKeyboard(LinearLayout dial) {
        NumPadButton number0 = (NumPadButton) dial.findViewById(R.id.number0);

        number0.setTag(R.id.tag_def, '0');
        number0.setOnClickListener(this);

        NumPadButton number1 = (NumPadButton) dial.findViewById(R.id.number1);
        number1.setTag(R.id.tag_def, '1');
        number1.setOnClickListener(this);

        NumPadButton number2 = (NumPadButton) dial.findViewById(R.id.number2);
        number2.setTag(R.id.tag_def, '2');
        number2.setOnClickListener(this);

        NumPadButton number3 = (NumPadButton) dial.findViewById(R.id.number3);
        number3.setTag(R.id.tag_def, '3');
        number3.setOnClickListener(this);

        NumPadButton number4 = (NumPadButton) dial.findViewById(R.id.number4);
        number4.setTag(R.id.tag_def, '4');
        number4.setOnClickListener(this);

        NumPadButton number5 = (NumPadButton) dial.findViewById(R.id.number5);
        number5.setTag(R.id.tag_def, '5');
        number5.setOnClickListener(this);

        NumPadButton number6 = (NumPadButton) dial.findViewById(R.id.number6);
        number6.setTag(R.id.tag_def, '6');
        number6.setOnClickListener(this);

        NumPadButton number7 = (NumPadButton) dial.findViewById(R.id.number7);
        number7.setTag(R.id.tag_def, '7');
        number7.setOnClickListener(this);

        NumPadButton number8 = (NumPadButton) dial.findViewById(R.id.number8);
        number8.setTag(R.id.tag_def, '8');
        number8.setOnClickListener(this);

        NumPadButton number9 = (NumPadButton) dial.findViewById(R.id.number9);
        number9.setTag(R.id.tag_def, '9');
        number9.setOnClickListener(this);

        NumPadButton star = (NumPadButton) dial.findViewById(R.id.star);
        star.setTag(R.id.tag_def, '*');
        star.setOnClickListener(this);

        NumPadButton sharp = (NumPadButton) dial.findViewById(R.id.sharp);
        sharp.setTag(R.id.tag_def, '#');
        sharp.setOnClickListener(this);

        NumPadButton ok = (NumPadButton) dial.findViewById(R.id.ok);
        ok.setTag(R.id.tag_def, 'o');
        ok.setOnClickListener(this);

    }

    private void toggleDtmfKeyboard() {
        // The keypad opens only during a connected call, and it can be closed at any time. For
        // example, hidden and in call gives shown; shown in any state gives hidden.
        isKeyboardShown = !isKeyboardShown && Receiver.call_state == UserAgent.UA_STATE_INCALL;
        mDtmfKeyboard.setVisibility(isKeyboardShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Ringer.stop();
        // Back does not leave the screen; it ends the call.
        reject();
    }

    private void initToggleButton(ToggleButton buttonToInit) {
        // Clears all text, so a toggle shows only its background in both states.
        buttonToInit.setText(null);
        buttonToInit.setTextOn(null);
        buttonToInit.setTextOff(null);
    }

    private Handler mHandler;

    public void reject() {
        // The call is marked disconnected and the ringtone stopped right away on the UI thread.
        // The engine's rejectcall then runs on its own thread.
        if (Receiver.ccCall != null) {
            Receiver.stopRingtone();
            Receiver.ccCall.setState(Call.State.DISCONNECTED);
        }

        new Thread() {
            public void run() {
                Receiver.engine(mContext).rejectcall();
            }
        }.start();
    }

    public void answer() {
        new Thread() {
            public void run() {
                // The engine answer runs off the UI thread, while the local call is marked active
                // at once.
                Receiver.engine(mContext).answercall();
            }
        }.start();

        if (Receiver.ccCall != null) {
            Receiver.ccCall.setState(Call.State.ACTIVE);
            // The elapsed-time base that a call duration can be measured from.
            Receiver.ccCall.base = SystemClock.elapsedRealtime();
        }
    }

    void moveBack() {
        // Leaving is only the onStop idle check, so a call that is not idle keeps the screen open.
        onStop();
    }

    private void showInfo(CallerInfo info) {
        Connection c = null;
        if (info == null) {
            Call call = Receiver.ccCall;
            if (call != null)
                c = call.getEarliestConnection();
            if (c != null) {
                // The query reports back through onQueryComplete, which calls showInfo again with
                // the result. currentInfo fills the screen in the meantime.
                info = PhoneUtils.startGetCallerInfo(
                        Sipdroid.getContext(), c, this, call).currentInfo;
            }
        }

        if (info != null) {
            mContactNumberTextView.setText(info.phoneNumber);
            mContactNumberTextView.setVisibility(View.VISIBLE);
            // The name is upper-cased in the default locale, and a null name stays null.
            mContactNameTextView.setText(info.name != null ? info.name.toUpperCase(Locale
                    .getDefault()) : null);
            mContactNameTextView.setVisibility(View.VISIBLE);
            showPhoto(info.phoneNumber);
        }
    }

    /**
     * Uses two contacts queries: a phone lookup gives the contact _ID, with "-1" kept when nothing
     * matches; then that contact's photo-type Data rows are read.
     */
    private void showPhoto(String number) {

        // here 'number' is what you are using to find the contact.
        String contactId = "-1";
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = mContext.getContentResolver().query(phoneUri, null,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id_index = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
            contactId = cursor.getInt(id_index) + "";
        }
        if (cursor != null)
            cursor.close();

        String photoData = ContactsContract.CommonDataKinds.Photo.PHOTO;
        String contact_id = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID;
        String[] projection = new String[]{photoData};
        Uri from = ContactsContract.Data.CONTENT_URI;
        String where = "(" + ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AND (" + contact_id + "='"
                + contactId + "')";
        String order = null;
        cursor = mContext.getContentResolver().query(from, projection, where,
                null, order);
        if (cursor != null && cursor.moveToFirst()) {
            // When a contact has several photo rows, the last one is used.
            cursor.moveToLast();
            byte[] data = cursor.getBlob(0);
            if (data != null) {
                // convert bytes to bitmap
                Bitmap profileBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                mContactPhotoImageView.setImageBitmap(processPhoto(profileBitmap));
            }
            // Shown even when the blob is null, in which case the view keeps its current image.
            mContactPhotoImageView.setVisibility(View.VISIBLE);
        }
        if (cursor != null)
            cursor.close();

    }

    private Bitmap processPhoto(Bitmap bitmap) {
        // Rounded to the size measured in onCreate, with corner value 45.
        return ImageUtils.getRoundedCornerBitmap(bitmap, mPhotoWidth, mPhotoHeight, 45);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfo ci) {
        showInfo(ci);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // The buttons are blocked when gravity lies mostly along the device's y axis (phone
        // upright) during an outgoing or connected call. For example, x=0, y=9.8, z=1 is blocked,
        // while lying flat with y=0.5, z=9.8 is not.
        boolean enabled = !(Math.abs(y) > Math.sqrt(x * x + z * z)
                && (Receiver.call_state == UserAgent.UA_STATE_INCALL || Receiver.call_state == UserAgent.UA_STATE_OUTGOING_CALL));

        // Backgrounds are restyled only when the state changes: half alpha (127) when blocked,
        // full (255) otherwise.
        if (buttonsEnabled != enabled) {
            View[] views = new View[]{
                    mBtnMicToggleButton,
                    mBtnSpeakerToggleButton,
                    mKeyboardButton,
                    mBtnAcceptCall,
                    mBtnEndCall
            };

            for (View v : views) {
                if(v != null) {
                    Drawable d = v.getBackground();
                    if (enabled) {
                        d.setAlpha(255);
                    } else {
                        d.setAlpha(127);
                    }
                }
            }
        }

        buttonsEnabled = enabled;
    }
}
