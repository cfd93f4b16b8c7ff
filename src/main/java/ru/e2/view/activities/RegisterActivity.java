/*
 * Activation-code screen. Typing restyles the field and turns the enter button on or off, delete
 * removes the last character and a long press clears it. Enter launches a RegisterTask with the
 * code and whether the app came from a listed store installer. A successful registration chains a
 * SettingsTask, and its completion opens MainScreen with a "registration" flag before this
 * activity finishes.
 */
package ru.e2.view.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.e2.Constants;
import ru.e2.async.OnTaskCompleteListener;
import ru.e2.async.RegisterTask;
import ru.e2.async.SettingsTask;
import ru.e2.async.Task;
import ru.e2.model.Result;
import ru.e2.newnarodtelefon.R;

public class RegisterActivity extends CoreActivity implements OnTaskCompleteListener {
	
	private EditText activationKey;
	private Button deleteBtn, enterBtn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.register);
				
		activationKey = (EditText) findViewById(R.id.reg_activation_code);
		activationKey.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void afterTextChanged(Editable s) {

                // Styling changes only on the switch between empty and non-empty text; the enter
                // button's enabled state serves as the flag for which style is currently applied.
                if (s.length() > 0 && !enterBtn.isEnabled()) {
                    activationKey.setTypeface(Constants.ARIAL_ROUNDED_BOLD);
                    activationKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
                    activationKey.setTextColor(Color.BLACK);
                    enableRegistration(true);
                } else if (s.length() == 0 && enterBtn.isEnabled()) {
                    activationKey.setTypeface(Constants.ARIAL_BOLD);
                    activationKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    activationKey.setTextColor(Color.WHITE);
                    activationKey.setShadowLayer(0.5f, 1, 1, Color.BLACK);
                    enableRegistration(false);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        deleteBtn = (Button)findViewById(R.id.reg_btn_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (activationKey.length() > 0) {
                    String acCode = activationKey.getText().toString();
                    // Drops the last character, e.g. "1234" becomes "123".
                    activationKey.setText(acCode.substring(0, acCode.length() - 1));
                    // Moves the cursor to the end after the text is replaced, so typing continues
                    // after the remaining digits.
                    activationKey.setSelection(activationKey.length());
                }
            }
        });
        deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                activationKey.setText("");
                // Leaving the long press unconsumed lets a click arrive on release; it finds the
                // field empty and does nothing.
                return false;
            }
        });

        enterBtn = (Button) findViewById(R.id.reg_btn_enter);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
            	if (activationKey.length() > 0) {
                    register();
                } else {
                    Bundle bundle = new Bundle(1);
                    bundle.putString("b.error", getString(R.string.reg_err_wrong_pin));
                    // Shows dialog id 2 with the wrong-PIN message when enter is clicked with an
                    // empty field.
                    showDialogFragment(2, bundle);
                }
            }
        });
        enterBtn.requestFocus();
        // Starts in the disabled state, matching the empty field, so the watcher's first non-empty
        // edit enables the button.
        enableRegistration(false);
    }
    
    private void enableRegistration(boolean enabled) {
        enterBtn.setEnabled (enabled);
        if (enabled) {
            enterBtn.setBackgroundResource(R.drawable.reg_btn_enter);
        } else {
            enterBtn.setBackgroundResource(R.drawable.reg_btn_enter_disabled);
        }
    }
    
    private void register() {
        // installers treated as an official store install
        String[] STORE_INSTALLERS = {"com.android.vending", "com.google.android.feedback"};
        List<String> installers = new ArrayList<String>(Arrays.asList(STORE_INSTALLERS));

        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // The installer name can be null when it is not known, and then it counts as not a store
        // install.
        boolean fromGooglePlay = installer != null && installers.contains(installer);

        taskManager.launchTask(new RegisterTask(RegisterActivity.this, activationKey.getText().toString(), fromGooglePlay, RegisterActivity.this));
    }
        
	@Override
	public void onTaskComplete(Task task) {
		String key = task.getKey();
		// A failed registration falls through both branches, leaving the user on this screen.
		if ("task.register".equals(key) && task.getResult().getResult() == Result.SUCCESS) {
            taskManager.launchTask(new SettingsTask(RegisterActivity.this, RegisterActivity.this, true));
        } else if ("task.settings".equals(key)) {
            removeDialogFragment(1);
            Intent intent = new Intent(getApplicationContext(), MainScreen.class);
            intent.putExtra("registration", true);
            startActivity(intent);
            finish();
        }
	}
}
