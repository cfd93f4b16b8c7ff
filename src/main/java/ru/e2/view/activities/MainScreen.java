/*
 * Runs the dialler screen. After permission and registration checks it builds the keypad, the
 * number field, the balance and self-number labels, a pull-down pay panel and an online/offline
 * toggle, and it starts a keep-alive service with an ongoing notification. Keypad presses build a
 * number string that drives contact suggestions. The call button places either a SIP call through
 * Receiver's engine or, when offline mode is on with no network, a phone call routed through a
 * number stored from the server. Background tasks report to onTaskComplete, which dispatches on
 * the task key and chains retries and balance refreshes. Static fields keep a single live
 * instance, the last alert dialog and a post-registration flag.
 */
package ru.e2.view.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kirill.ejemenski.SoundPlayer;
import kirill.ejemenski.StayAliveService;

import org.sipdroid.sipua.UserAgent;
import org.sipdroid.sipua.ui.Receiver;
import org.sipdroid.sipua.ui.Sipdroid;

import ru.e2.async.BalanceTask;
import ru.e2.async.ContactsSuggestionTask;
import ru.e2.async.OfflineNumberTask;
import ru.e2.async.OnTaskCompleteListener;
import ru.e2.async.PayTask;
import ru.e2.async.RegisterTask;
import ru.e2.async.SettingsTask;
import ru.e2.async.Task;
import ru.e2.async.TaskProgressListener;
import ru.e2.db.PrefManager;
import ru.e2.flags.CountryFlagsActivity;
import ru.e2.model.Result;
import ru.e2.newnarodtelefon.R;
import ru.e2.util.NetworkUtils;
import ru.e2.util.ObjectHolder;
import ru.e2.util.StringUtils;
import ru.e2.util.UiUtils;
import ru.e2.view.widget.MagicTextView;
import ru.e2.view.widget.NumPad;
import ru.e2.view.widget.Panel2;
import ru.e2.view.widget.togglebutton.CustomToggleButton;
import ru.e2.view.widget.togglebutton.OnSwipeTouchListener;

/**
 * Main screen of the application. This screen contains numpad, self balance and self phone number and other initial configurations.
 */
public class MainScreen extends CoreActivity implements View.OnClickListener, View.OnLongClickListener, OnTaskCompleteListener,
        StayAliveService.OnStartListener, OnSwipeTouchListener.OnSideToggleListener {
    private MagicTextView mBalanceTextView;
    /**
     * Mirrors the text of mNumberTextView. Keypad input, deletion, contact picks and suggestion
     * taps all update both the field and the view, so code that changes one of them must also
     * change the other.
     */
    private String mPhoneNumber = "";
    private MagicTextView mSelfNumberTextView;
    private TextView mNumberTextView;
    private Button mDeleteButton;
    private LinearLayout mSuggestionsLinearLayout;
    private LinearLayout mSuggestionProgressLinearLayout;
    private LinearLayout mNumberField;
    private Panel2 mTopPanel;
    /**
     * This field is static, so the dialog is shared by all instances. call() cancels the previous
     * dialog before it shows a new one, which means at most one empty-number or not-ready dialog
     * from call() stays open at a time.
     */
    private static AlertDialog mAlertDialog;
    /**
     * Holds every live MainScreen. initAll finishes the instances already listed and then adds
     * itself, and onDestroy removes the instance again.
     */
    private static List<MainScreen> instances = new ArrayList<>();
    private PanelListener mPanelListener;
    private Typeface mDefaultFont;

    /**
     * Records the number field's text size from the layout before any scaling. The pre-draw
     * listener never grows the text past this size.
     */
    private float mDefaultTextSize;
    private FrameLayout mNumberViewWrapper;

    private CustomToggleButton mToggleSwitchButton;
    private Button mCallButton;
    private Dialog mOfflineNumberDialog;
    /**
     * Set by sideToggle. It is true only when the left side was chosen while the device had no
     * network. callOffline places a call only while this flag is true.
     */
    private boolean mIsOfflineCallModeOn;
    private EditText mOfflineNumberEditText;
    private LinearLayout mBgLayout;
    private Dialog mOfflineModeErrorDialog;

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare
     * against it; it only re-checks that all of PERMISSIONS are granted.
     */
    private int PERMISSION_ALL = 668;

    /**
     * All four permissions must be granted before initAll runs. Until then the screen has no
     * content view.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };
    /**
     * Read once in initAll from the application. In that mode an unregistered user stays on this
     * screen and registers in the background, instead of being sent to RegisterActivity.
     */
    private boolean isShortInstall;

    private View mPayScreen;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private ToneGenerator mToneGenerator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs the Play services security provider when needed. Both failure types are only
        // logged, so the screen continues to load with the existing provider.
        super.onCreate(savedInstanceState);

        // fix security exception
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("SecurityException", "GooglePlayServicesRepairableException");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        // When any permission is missing, initAll is skipped. The result callback then restarts
        // this activity once all permissions are granted, so initAll runs on the fresh instance.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            initAll();
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context or a null array,
     * as well as an empty array, gives true, because no check is made.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the whole screen. It must run only after permissions are granted, because it reads
     * device identifiers and registers receivers. If the user is not registered outside
     * short-install mode, it returns early and no layout is ever set.
     */
    private void initAll() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final Sipdroid application = (Sipdroid) getApplication();

        // The identifiers are stored only when phone-state permission is held. Otherwise the
        // application keeps whatever values it already had.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            application.setDeviceId(tm.getDeviceId());
            application.setSubscriberId(tm.getSubscriberId());
        }

        isShortInstall = Sipdroid.getContext().isShortInstall();

        // Outside short-install mode an unregistered user is handed to RegisterActivity. This
        // activity finishes before any layout or receiver is set up, so onDestroy's null checks
        // matter on this path.
        if (!isShortInstall && !isRegistered()) {
            PrefManager.setFreshStart(true);
            Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
            startActivity(i);
            finish();
            return;
        } else {
            // In short-install mode the user stays on this screen while RegisterTask runs. Its
            // result comes back through onTaskComplete under the key "task.register".
            if (isShortInstall && !PrefManager.isRegistered()) {
                register();
            }
        }

        setContentView(R.layout.main);
        setTitle("");

        mDefaultFont = Typeface.createFromAsset(getAssets(), "fonts/ArialRoundedBold.ttf");
        mBalanceTextView = (MagicTextView) findViewById(R.id.balance_text);
        mBalanceTextView.setTypeface(mDefaultFont);

        mBgLayout = (LinearLayout) findViewById(R.id.bg_layout);
        mNumberField = (LinearLayout) findViewById(R.id.number_field);

        mCallButton = (Button) findViewById(R.id.call);
        mCallButton.setOnClickListener(this);


        mToggleSwitchButton = (CustomToggleButton) findViewById(R.id.toggle);
        mToggleSwitchButton.setOnSideToggleListener(this);
        mToggleSwitchButton.setLeftEnabled(true);

        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // Registered here and unregistered in onDestroy. The null check there covers the
        // early-return and permission paths, where this line never runs.
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mTopPanel = (Panel2) findViewById(R.id.top_panel);

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content);
        // The pay panel starts hidden inside the content area. PanelListener is given the top
        // panel and this layout, and it handles showing and hiding the panel through touch and the
        // back key.
        contentLayout.setVisibility(View.GONE);

        mPayScreen = getLayoutInflater().inflate(R.layout.refill, null);
        mPayScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.addView(mPayScreen);

        mPanelListener = new PanelListener(mTopPanel, contentLayout, this);
        mTopPanel.setOnLayoutListener(mPanelListener);
        View content = findViewById(android.R.id.content);
        content.setOnTouchListener(mPanelListener);

        mPayScreen.findViewById(R.id.refill_50).setOnClickListener(this);
        mPayScreen.findViewById(R.id.refill_100).setOnClickListener(this);
        mPayScreen.findViewById(R.id.refill_200).setOnClickListener(this);
        mPayScreen.findViewById(R.id.refill_500).setOnClickListener(this);

        mSelfNumberTextView = (MagicTextView) findViewById(R.id.main_self_phone_number);
        mSelfNumberTextView.setTypeface(mDefaultFont);

        // The self number is shown only when a number should already exist. For a short install
        // that is not yet registered, the label is filled when registration succeeds in
        // onTaskComplete.
        if (!isShortInstall || PrefManager.isRegistered()) {
            setSelfNumberTextView(PrefManager.getNumber());
        }

        mSuggestionsLinearLayout = (LinearLayout) findViewById(R.id.suggestions);
        mSuggestionProgressLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.inc_suggestions_progress, null);

        mNumberViewWrapper = (FrameLayout) findViewById(R.id.number_wrapper);
        mNumberTextView = (TextView) findViewById(R.id.number);
        mNumberTextView.setTypeface(mDefaultFont);
        mDefaultTextSize = mNumberTextView.getTextSize();
        ViewTreeObserver treeObserver = mNumberTextView.getViewTreeObserver();
        if (treeObserver != null) {
            // Fits the dialled number to its wrapper before each draw. Returning false cancels the
            // current frame so that the new size is measured again. Example with a 40px default:
            // overflowing text drops to 26px (40 × 0.65). Once the text is narrower than half the
            // wrapper, it returns to 40px (26 / 0.65).
            treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final float SCALE_FACTOR = 0.65f;
                    final float REVERSE_SCALE_FACTOR = 0.5f;
                    int textWidth = mNumberTextView.getMeasuredWidth();
                    float currentTextSize = mNumberTextView.getTextSize();
                    // Shrinking is checked first, so text that is still too wide keeps shrinking
                    // by 0.65 on every pass until it fits.
                    if (textWidth >= mNumberViewWrapper.getWidth()) {
                        mNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize * SCALE_FACTOR);
                        return false;
                    } else if (currentTextSize < mDefaultTextSize && textWidth < (int) (mNumberViewWrapper.getWidth() * REVERSE_SCALE_FACTOR)) {
                        mNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize / SCALE_FACTOR);
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }

        final NumPad numPadView = (NumPad) findViewById(R.id.numpad);
        numPadView.setOnClickListener(this);
        numPadView.setOnLongClickListener(this);

        // A long press on the contacts view opens a one-item context menu that leads to
        // ContactListActivity. A plain click goes through onClick to the system contact picker
        // instead.
        registerForContextMenu(findViewById(R.id.contacts));
        mDeleteButton = (Button) findViewById(R.id.delete);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setOnLongClickListener(this);

        Uri data = getIntent().getData();
        if (data != null) {
            // Any data URI's scheme-specific part is shown here. getNumber, called at the end of
            // initAll, also copies the value into mPhoneNumber, but only for tel: URIs.
            mNumberTextView.setText(data.getSchemeSpecificPart());
        }

        // A fresh-start flag set before RegisterActivity was launched makes the first settings
        // request run in after-register mode. onTaskComplete clears this flag after a successful
        // registration.
        final boolean afterRegister = PrefManager.isFreshStart();
        taskManager.launchTask(new SettingsTask(this, this, afterRegister));
        // Notification channels exist only from Android O onward. On older versions an empty
        // channel id is passed to the compat builder.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.sym_presence_away)
                .setContentTitle("")
                .setContentText("")
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainScreen.class), 0))
                .setOngoing(true)
                .build();

        // The listener is set before the service starts, so onStartService can be called back for
        // this instance and start the SIP watchdog.
        StayAliveService.setOnStartListener(this);
        StayAliveService.start(this, notification, 177);

        // keep only one main screen instance alive
        for (MainScreen mainScreen : instances) {
            mainScreen.finish();
        }
        instances.add(this);

        getNumber();
    }

    @Override
    public void sideToggle(OnSwipeTouchListener.CustomToggleSide side) {
        mToggleSwitchButton.setSideEnabled(side);

        switch (side) {
            case LEFT:
                // While the network is up, offline mode cannot be switched on. The user is asked
                // for their own number instead, the flag stays false and the normal colours are
                // applied.
                mIsOfflineCallModeOn = !NetworkUtils.isOnline(this);
                if (!mIsOfflineCallModeOn) {
                    createOfflineNumberDialog();
                } else {
                    SharedPreferences sp = getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);

                    String myOfflineNumber = sp.getString("b.myofflinenumber", "");
                    String serverOfflineNumber = sp.getString("b.serverofflinenumber", "");

                    // Offline mode needs both stored numbers and a valid own number. If any check
                    // fails, the error dialog opens and the break skips setOfflineColor, so the
                    // colours stay unchanged.
                    if (myOfflineNumber.equals("") || (serverOfflineNumber.equals("")) || !StringUtils.isPhoneValid(myOfflineNumber)) {
                        createOfflineModeErrorDialog();
                        break;
                    }
                }
                setOfflineColor(mIsOfflineCallModeOn);
                break;
            case RIGHT:
            case CENTER:
                mIsOfflineCallModeOn = false;
                setOfflineColor(mIsOfflineCallModeOn);
                break;
        }
    }

    /**
     * Asks the user for their own number. Cancel and apply are routed to onClick through their
     * view ids. Any dismissal moves the toggle back to CENTER.
     */
    private void createOfflineNumberDialog() {
        mOfflineNumberDialog = new Dialog(this);
        mOfflineNumberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOfflineNumberDialog.setContentView(R.layout.offline_number_dialog);
        mOfflineNumberDialog.setCanceledOnTouchOutside(false);
        mOfflineNumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mToggleSwitchButton.switchToSide(OnSwipeTouchListener.CustomToggleSide.CENTER);
            }
        });
        mOfflineNumberDialog.findViewById(R.id.cancel_button).setOnClickListener(this);
        mOfflineNumberDialog.findViewById(R.id.apply_button).setOnClickListener(this);

        mOfflineNumberEditText = (EditText) mOfflineNumberDialog.findViewById(R.id.number_edit_text);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferences sp = getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);
        String myOfflineNumber = sp.getString("b.myofflinenumber", "");
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Prefills the field with the SIM's line number when the permission is held and that
            // number is non-empty. Otherwise it uses the number stored by a previous apply.
            mOfflineNumberEditText.setText(tm.getLine1Number() == null || tm.getLine1Number().equals("") ? myOfflineNumber : tm.getLine1Number());
        }

        mOfflineNumberDialog.show();
        mOfflineNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Forces the soft keyboard open when the field gains focus. requestFocus below
                // triggers this right after the dialog is shown.
                if (b)
                    mOfflineNumberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        mOfflineNumberEditText.requestFocus();
    }

    /**
     * Explains that offline mode cannot be used. Its single button dismisses the dialog, and the
     * dismiss listener moves the toggle back to CENTER.
     */
    private void createOfflineModeErrorDialog() {
        mOfflineModeErrorDialog = new Dialog(this);
        mOfflineModeErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOfflineModeErrorDialog.setContentView(R.layout.offline_mode_error_dialog);
        mOfflineModeErrorDialog.setCanceledOnTouchOutside(false);
        mOfflineModeErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mToggleSwitchButton.switchToSide(OnSwipeTouchListener.CustomToggleSide.CENTER);
            }
        });

        mOfflineModeErrorDialog.findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOfflineModeErrorDialog.dismiss();
            }
        });

        mOfflineModeErrorDialog.show();
    }

    /**
     * Switching the mode on tints the background, the toggle, and the call and delete buttons with
     * one fixed ARGB colour, and hides the balance. Switching it off clears every tint and
     * restores the normal drawables and colours.
     */
    private void setOfflineColor(boolean offlineCallModeOn) {
        if (offlineCallModeOn) {
            mBgLayout.getBackground().setColorFilter(0xff0000ff, PorterDuff.Mode.LIGHTEN);
            mToggleSwitchButton.setColorFilter(0xff0000ff);
            mCallButton.getBackground().setColorFilter(0xff0000ff, PorterDuff.Mode.LIGHTEN);
            mDeleteButton.getBackground().setColorFilter(0xff0000ff, PorterDuff.Mode.LIGHTEN);
            mSuggestionProgressLinearLayout.setBackgroundColor(getResources().getColor(R.color.main_phone_field_offline));
            mNumberField.setBackgroundColor(getResources().getColor(R.color.main_phone_field_offline));
            mBalanceTextView.setVisibility(View.GONE);
        } else {
            mBgLayout.getBackground().setColorFilter(null);
            mToggleSwitchButton.setColorFilter(0);
            mCallButton.getBackground().setColorFilter(null);
            mDeleteButton.getBackground().setColorFilter(null);
            mSuggestionProgressLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame_suggestions_top_off));
            mNumberField.setBackgroundColor(getResources().getColor(R.color.main_phone_field));
            mBalanceTextView.setVisibility(View.VISIBLE);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "my_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(0xff0000ff);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity restarts with its original intent only when every permission is now
        // granted. After a denial, nothing else happens and the screen stays without content.
        if (hasPermissions(this, PERMISSIONS)) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Copies a tel: URI's number into mPhoneNumber. For example, "tel:+123 " becomes "+123". Other
     * schemes and a missing URI leave the field as it is.
     */
    private void getNumber() {
        Intent i = getIntent();
        Uri u = i.getData();
        if (u == null)
            return;
        String scheme = u.toString().trim();
        if (scheme.startsWith("tel:"))
            mPhoneNumber = u.getSchemeSpecificPart().trim();
        else
            return;

        mNumberTextView.setText(mPhoneNumber);

    }

    @Override
    public void onStart() {
        super.onStart();

        /* register for sip-droid */
        if (!(Receiver.engine(app).isRegistered())) {
            Receiver.engine(app).registerMore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkOldVersionInstalled();
        updateBalance();
        // While a call is active, the call screen is brought to the front instead of showing this
        // dialler.
        if (Receiver.call_state != UserAgent.UA_STATE_IDLE) {
            Receiver.moveTop();
        } else {
            Receiver.onText(2, null, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This check and the one below are needed because initAll may have returned early or never
        // run, which leaves these fields null.
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
        instances.remove(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mTopPanel != null) {
            mTopPanel.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // The panel listener gets the back key first. A true result means it consumed the press,
        // so the activity is not closed.
        if (mPanelListener == null || !mPanelListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(R.string.contact_book);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every menu item opens the app's contact list. Its result comes back under request code
        // 0.
        startActivityForResult(new Intent(this, ContactListActivity.class), 0);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursor = null;

        switch (requestCode) {
            // Request 0 comes from ContactListActivity. Its result URI string is used as the
            // number directly.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    mPhoneNumber = data.getData().toString();
                    mNumberTextView.setText(mPhoneNumber);
                }
                break;

            // android contacts
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        cursor = getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            mPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        } else {
                            mPhoneNumber = "";
                        }
                        mNumberTextView.setText(mPhoneNumber);
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Digit keys parse to 0–9, which are the values of ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9.
     * "*" maps to TONE_DTMF_S, and any other non-digit, such as "#", maps to TONE_DTMF_P.
     */
    public int convertButtonToTone(String buttonText)
    {
        try
        {
            return Integer.parseInt(buttonText);
        }
        catch(NumberFormatException e)
        {
            return buttonText.equals("*") ? ToneGenerator.TONE_DTMF_S : ToneGenerator.TONE_DTMF_P;
        }
    }

    @Override
    public void onClick(View view) {
        // Only keypad keys carry a tag_def Character, so a non-null tag marks a digit press. All
        // other clicks are dispatched by view id.
        Character tag = (Character) view.getTag(R.id.tag_def);
        if (tag != null) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager !=  null) {
                    // The tone volume comes from the level of stream index 7, scaled by 14. Any
                    // failure is swallowed, so a missing tone never blocks the digit from being
                    // added.
                    int volumelevel = audioManager.getStreamVolume(7);
                    // The previous generator is released before a new one is made. Only one is
                    // ever held, and onDestroy releases the last one.
                    if (mToneGenerator != null) {
                        mToneGenerator.release();
                    }
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, volumelevel * 14);
                    mToneGenerator.stopTone();
                    mToneGenerator.startTone(convertButtonToTone(String.valueOf(tag)), 100);
                }
            } catch (Exception ex) {
                // ignore
            }

            addDigitToNumber(tag);
            showContactsHint(mPhoneNumber);
        } else {
            switch (view.getId()) {
                case R.id.call: // press CALL button
                    // When the network is up a SIP call is placed. Otherwise callOffline runs, and
                    // it does nothing unless offline mode is on and the SIM is ready.
                    if (NetworkUtils.isOnline(this)) {
                        SoundPlayer.getInstance(this).playStartCall();
                        call(mNumberTextView);
                    } else {
                        callOffline();
                    }
                    break;

                case R.id.cancel_button:
                    if (mOfflineNumberDialog != null) {
                        mOfflineNumberDialog.dismiss();
                    }
                    break;

                case R.id.apply_button:
                    // Spaces are stripped before validation. A valid number is saved locally, sent
                    // to the server, and the dialog closes. An invalid one shows a toast, and the
                    // dialog stays open.
                    String phone = mOfflineNumberEditText.getText().toString().replace(" ", "");
                    if (StringUtils.isPhoneValid(phone)) {
                        SharedPreferences sp = getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);
                        SharedPreferences.Editor spEditor = sp.edit();
                        spEditor.putString("b.myofflinenumber", phone);
                        spEditor.apply();
                        sendOfflineNumber(phone);
                        if (mOfflineNumberDialog != null) {
                            mOfflineNumberDialog.dismiss();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainScreen.this, getResources().getString(R.string.phone_not_valid), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    break;

                case R.id.delete: // press DELETE button
                    removeTailDigit(1);
                    break;

                case R.id.contacts: // press android contacts button
                    showContacts();
                    break;

                case R.id.country: // press country button
                    startActivity(new Intent(this, CountryFlagsActivity.class));
                    break;
                case R.id.refill_50:
                    pay(50);
                    break;
                case R.id.refill_100:
                    pay(100);
                    break;
                case R.id.refill_200:
                    pay(200);
                    break;
                case R.id.refill_500:
                    pay(500);
                    break;
            }
        }
    }

    /**
     * Places a phone call through the telecom package, dialling the server's offline number
     * followed by the normalized digits. Returns true whenever offline mode is on and the SIM is
     * ready, even if an empty-number dialog was shown. The caller ignores the result.
     */
    private boolean callOffline() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean simReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (mIsOfflineCallModeOn && simReady) {

            Intent intent;
            intent = new Intent(Intent.ACTION_CALL);
            intent.setPackage("com.android.server.telecom");
            // Normalizes like call(). For example, "+7 912 345" becomes "+7912345" and then
            // "8912345". "+44 20" becomes "+4420" and then "8104420".
            String s = mNumberTextView.getText().toString().replaceAll("[^0-9+]", "").replace("+7", "8").replace("+", "810");
            if (s.length() == 0) {
                mAlertDialog = new AlertDialog.Builder(MainScreen.this).setMessage(R.string.empty)
                        .setTitle(R.string.app_name).setIcon(R.drawable.logo).setCancelable(true).show();
            } else {
                SharedPreferences sp = getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);
                String serverOfflineNumber = sp.getString("b.serverofflinenumber", "");
                // The comma separates the server number from the digits that follow in the same
                // dial string.
                intent.setData(Uri.parse("tel://" + serverOfflineNumber + "," + s));
                ObjectHolder.putObject("PHONE_NUMBER", s);
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                // An amount of -1 tells removeTailDigit to clear the whole number, not just one
                // digit.
                removeTailDigit(-1);
                break;

            case R.id.number0:
                // A long press on 0 appends the key's alternative tag character in place of the
                // digit.
                addDigitToNumber((Character) v.getTag(R.id.tag_alt));
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onTaskComplete(Task task) {
        final String key = task.getKey();
        if ("task.register".equals(key)) {
            final Result result = task.getResult().getResult();
            // A failed registration is retried by calling register() again after 5 seconds. There
            // is no limit on retries.
            if (result == Result.ERROR || result == Result.EXCEPTION) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        register();
                    }
                }, 5000);
            } else {
                updateBalance();
                setSelfNumberTextView(PrefManager.getNumber());
                PrefManager.setFreshStart(false);


                if (fromGooglePlay()) {
                    PrefManager.setRegistered();
                }
                taskManager.launchTask(new SettingsTask(this, this, false));


                // The static flag makes the next successful settings result restart the SIP engine
                // with the new account.
                virgin = true;
            }
        } else if ("task.balance".equals(key)) {
            Bundle payload = task.getResult().getPayload();
            final String balanceVal = payload.getString("b.payload");
            mBalanceTextView.setText(String.format(getString(R.string.main_balance), balanceVal));

            boolean isAfterRegistration = payload.getBoolean("b.afterRegister", false);
            // balanceVal must be numeric, because Float.parseFloat throws on anything else. A zero
            // balance sends the user to RegisterPayActivity right after a registration that did
            // not come from the listed installers, or at any time while not registered.
            float balance = Float.parseFloat(balanceVal);
            if (((isAfterRegistration && !fromGooglePlay()) || !isRegistered())
                    && balance == 0) {
                Intent i = new Intent(this, RegisterPayActivity.class);
                startActivity(i);
            } else if (!isRegistered()) {
                PrefManager.setRegistered();
            }

        } else if ("task.offlinenumber".equals(key)) {
            Bundle payload = task.getResult().getPayload();
            final String number = payload.getString("number");
            SharedPreferences sp = getSharedPreferences("SoftPhone", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putString("b.serverofflinenumber", number);
            spEditor.apply();
        } else if ("task.settings".equals(key)) {
            final Result result = task.getResult().getResult();
            // Retries only when the first settings call after registration returns ERROR, or when
            // any settings call throws. The retry is a new after-register SettingsTask 5 seconds
            // later. The early return skips the version check and the balance refresh.
            if ((PrefManager.isFreshStart() && result == Result.ERROR) || result == Result.EXCEPTION) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        taskManager.launchTask(new SettingsTask(MainScreen.this, MainScreen.this, true));
                    }
                }, 5000);
                return;
            }
            // Runs once after a successful registration. It restarts the SIP engine, removes
            // dialog fragment 1, turns on the keepon and selectwifi preferences, and clears the
            // flag.
            if (virgin) {
                Receiver.engine(app).halt();
                Receiver.engine(app).StartEngine();
                removeDialogFragment(1);
                PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit()
                        .putBoolean("keepon", true)
                        .putBoolean("selectwifi", true)
                        .apply();
                virgin = false;
            }

            //check version
            String currentVersion = "";
            try {
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String newVersion = PrefManager.getNewVersion();
            // If the package lookup fails, currentVersion stays empty, so any non-empty advertised
            // version shows dialog 3. The comparison ignores case.
            if (newVersion != null && !newVersion.isEmpty() && !currentVersion.equalsIgnoreCase(newVersion)) {
                showDialogFragment(3, null);
            }
            updateBalance();
        } else if ("task.pay".equals(key)) {
            final Result result = task.getResult().getResult();
            if (result == Result.SUCCESS) {
                Bundle bundle = task.getResult().getPayload();

                Intent i = new Intent(this, PayConfirmationActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        } else if ("task.update".equals(key)) {
            final Result result = task.getResult().getResult();
            if (result == Result.SUCCESS) {
                Bundle payload = task.getResult().getPayload();
                String filePath = payload.getString("b.payload");
                // Opens the downloaded file at the payload path as an APK install request.
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void register() {
        taskManager.interruptLaunchTask(new RegisterTask(MainScreen.this, fromGooglePlay(), MainScreen.this));
    }

    private boolean fromGooglePlay() {
        // Returns true only when the installer package name is one of the two listed. Sideloaded
        // installs report a null installer and give false.
        List<String> installers = new ArrayList<String>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        return installer != null && installers.contains(installer);

    }

    /**
     * Send number to server for offline call
     *
     * @param phone Number for offline call
     */
    private void sendOfflineNumber(String phone) {
        taskManager.interruptLaunchTask(new OfflineNumberTask(this, MainScreen.this, phone));
    }

    /**
     * Static, so it outlives a single instance. It is set after a successful registration and
     * cleared by the next settings result that passes the retry check.
     */
    private static boolean virgin = false;

    /**
     * Reads server_registration first. When that is false, it falls back to the launching intent's
     * registration extra and writes the result back, false included. A later true from the extra
     * therefore persists.
     */
    private boolean isRegistered() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isRegistered = sp.getBoolean("server_registration", false);
        if (!isRegistered) {
            isRegistered = getIntent().getBooleanExtra("registration", false);
            sp.edit().putBoolean("server_registration", isRegistered).apply();
        }

        return isRegistered;
    }

    private void updateBalance() {
        updateBalance(false);
    }

    /**
     * Without an account URL no balance request is made, and the label keeps its previous text.
     */
    private void updateBalance(boolean afterRegistration) {
        if (PrefManager.getAccountUrl() != null) {
            taskManager.launchTask(new BalanceTask(afterRegistration, this, this));
        }
    }

    /**
     * Initiates a SIP call to the number shown in the given view
     *
     * @param v "Number" textview with a number
     */
    private void call(TextView v) {
        // Keeps only digits and '+'. A leading "+7" becomes "8", and any remaining '+' becomes
        // "810". For example, "+7 (912) 345" becomes "8912345". A false return from the engine
        // shows the not-ready dialog.
        String s = v.getText().toString().replaceAll("[^0-9+]", "").replace("+7", "8").replace("+", "810");
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }
        if (s.length() == 0) {
            mAlertDialog = new AlertDialog.Builder(MainScreen.this).setMessage(R.string.empty)
                    .setTitle(R.string.app_name).setIcon(R.drawable.logo).setCancelable(true).show();
        } else if (!Receiver.engine(this).call(s, true)) {
            mAlertDialog = new AlertDialog.Builder(MainScreen.this).setMessage(R.string.notfast)
                    .setTitle(R.string.app_name).setIcon(R.drawable.logo).setCancelable(true).show();
        }
    }

    /**
     * Show dialog with android contacts
     */
    private void showContacts() {
        Intent startPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(startPickContact, 1);
    }

    /**
     * Show contact suggestions by insertion number
     *
     * @param number contact dB keyword for searching
     */
    private void showContactsHint(final String number) {
        // The progress row is shown when the task launches. On completion the row is replaced by
        // up to three suggestions, or by nothing when the task does not succeed.
        TaskProgressListener progressListener = new TaskProgressListener() {
            @Override
            public void onTaskLaunch(Task task) {
                mSuggestionsLinearLayout.removeAllViews();
                mSuggestionsLinearLayout.addView(mSuggestionProgressLinearLayout);
            }

            @Override
            public void onTaskUpdate(Task task) {
            }

            @Override
            public void onTaskComplete(Task task) {
                mSuggestionsLinearLayout.removeAllViews();

                final Result result = task.getResult().getResult();
                if (result == Result.SUCCESS) {
                    Bundle bundle = task.getResult().getPayload();
                    Map<String, String> phones = (Map<String, String>) bundle.getSerializable("b.payload");
                    int limit = 3;
                    List<String> processedPhones = new ArrayList<>(limit);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each suggestion view carries its phone number as its tag. Tapping
                            // one replaces the typed number and clears the suggestion list.
                            mPhoneNumber = (String) v.getTag();
                            mNumberTextView.setText(mPhoneNumber);
                            mSuggestionsLinearLayout.removeAllViews();
                        }
                    };

                    // i counts the rows added and is passed as each row's position. The loop stops
                    // as soon as three rows exist.
                    int i = 0;
                    for (Map.Entry<String, String> me : phones.entrySet()) {
                        String phoneCode = me.getKey();
                        String name = me.getValue();
                        if (processedPhones.contains(phoneCode)) {
                            continue;
                        }
                        processedPhones.add(phoneCode);
                        mSuggestionsLinearLayout.addView(UiUtils.inflateSuggestion(MainScreen.this, getLayoutInflater(),
                                listener, name, phoneCode, mDefaultFont, i++));
                        if (i == limit) {
                            break;
                        }
                    }
                }
            }
        };
        taskManager.interruptLaunchTask(new ContactsSuggestionTask(this, progressListener, number));
    }

    private void pay(int amount)
    {
        // A successful PayTask completes under "task.pay" and opens PayConfirmationActivity with
        // its payload.
        taskManager.launchTask(new PayTask(this, this, amount));
    }

    /**
     * Sets self number of subscriber
     *
     * @param number self number of subscriber
     */
    private void setSelfNumberTextView(String number) {
        // Puts a space between characters. For example, "123" becomes "1 2 3". The number must be
        // non-empty, because for "" the length minus one is -1 and deleteCharAt throws.
        StringBuilder sb = new StringBuilder(number.length() * 2);
        for (char c : number.toCharArray()) {
            sb.append(c);
            sb.append(' ');
        }
        sb.deleteCharAt(sb.length() - 1);
        mSelfNumberTextView.setText(sb.toString());
    }

    private void addDigitToNumber(char digit) {
        // Input stops at 20 characters. mPhoneNumber is re-read from the view, so both stay in
        // step.
        if (mPhoneNumber.length() < 20) {
            mNumberTextView.append(String.valueOf(digit));
            mPhoneNumber = mNumberTextView.getText().toString();
        }
        // Typing exactly this sequence opens a LogDialog. The check runs even when the length cap
        // blocked the new digit.
        if (mPhoneNumber.equals("*564#")) {
            new LogDialog(this).show();
        }
    }

    private void removeTailDigit(int amount) {
        if (mPhoneNumber.length() > 0) {
            if (amount != -1) {
                // Removes at most the whole string. For example, "123" with amount 1 becomes "12",
                // and an amount larger than the length gives "".
                mPhoneNumber = mPhoneNumber.substring(0, mPhoneNumber.length() - Math.min(amount, mPhoneNumber.length()));
            } else {
                mPhoneNumber = "";
            }
        }
        mNumberTextView.setText(mPhoneNumber);
        // An empty field clears the suggestions instead of querying with an empty string.
        if (mPhoneNumber.length() > 0) {
            showContactsHint(mPhoneNumber);
        } else {
            mSuggestionsLinearLayout.removeAllViews();
        }
    }

    @Override
    public void onStartService() {
        // Clearing the handler first stops a second start from running two watchdog loops at once.
        final Handler handler = StayAliveService.getHandler();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (app != null && Receiver.engine(app) != null) {
                    if (!Receiver.engine(app).isRegistered()) {
                        Receiver.engine(app).registerMore();
                        Log.i(getClass().getSimpleName(), "SIP Watchdog: Start registering...");
                    } else {
                        Log.i(getClass().getSimpleName(), "SIP Watchdog: Registered");
                    }
                }

                // During a call the check runs every 60 seconds. Otherwise it runs every 3
                // seconds, so the loop continues until the handler is cleared.
                boolean onCall = Receiver.displayedState == UserAgent.UA_STATE_INCALL;
                if (onCall) {
                    handler.postDelayed(this, 60000);
                } else {
                    handler.postDelayed(this, 3000);
                }
            }
        }, 3000);
    }

    public CustomToggleButton getToggleSwitchButton() {
        return mToggleSwitchButton;
    }


    /**
     * Checks whether the fixed package named here is installed. If it is, a dialog that cannot be
     * cancelled opens the system uninstall screen for that package. The check runs on every
     * resume.
     */
    private void checkOldVersionInstalled() {
        PackageManager pm = getPackageManager();
        boolean isOldInstalled = false;
        try {
            pm.getPackageInfo("ru.e2.narodtelefon", 0);
            isOldInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (isOldInstalled) {
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.attention));
            builder.setMessage(res.getString(R.string.remove_old));
            builder.setCancelable(false);
            builder.setNegativeButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:ru.e2.narodtelefon"));
                    startActivity(intent);
                }
            });

            builder.create().show();
        }

    }

    /**
     * Wi-Fi and mobile connections both move the toggle to CENTER, which leaves offline mode.
     * Losing the connection changes nothing.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int status = NetworkUtils.getConnectivityStatus(context);
            if (status == NetworkUtils.TYPE_WIFI) {
                mToggleSwitchButton.switchToSide(OnSwipeTouchListener.CustomToggleSide.CENTER);
            } else if (status == NetworkUtils.TYPE_MOBILE) {
                mToggleSwitchButton.switchToSide(OnSwipeTouchListener.CustomToggleSide.CENTER);
            } else if (status == NetworkUtils.TYPE_NOT_CONNECTED) {

            }
        }
    }
}
